/*
 * Sets up the device before the app starts: granted permissions, a simulated GPS fix and the list
 * GivenGeocoder will return. It then starts MainActivity and agrees to its licence. The remaining
 * helpers act once a screen is up. open taps a view and builds the activity it requested, list
 * waits for a RecyclerView's adapter, and the text helpers read views and toasts.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import app.data.DatabaseHelper;

/**
 * The app's start with a given device position and geocoder answer (the test declares
 * @Config(shadows = GivenGeocoder.class)), the taps from screen to screen, and what a screen shows.
 */
public final class AppStart {

    private AppStart() {
    }

    /** Starts in Toronto, where the geocoder finds King Street West. */
    public static MainActivity start() {
        // The device position and the geocoded place agree: both are 43.65, -79.38.
        return start(43.65, -79.38, place("King Street West", "Toronto", 43.65, -79.38));
    }

    /** Gives the device position and the geocoder's answer, starts the launcher activity and agrees to the licence. */
    public static MainActivity start(double lat, double lng, Address geocoded) {
        // Permissions and position are set before AppScreens.start, so they are already in place
        // when setup runs the activity's start.
        grantPermissions();
        moveTo(lat, lng);
        // List.of gives an immutable one-element list, which is returned for every lookup by name
        // or by position.
        GivenGeocoder.answer = List.of(geocoded);
        return AppScreens.start().get();
    }

    /** The permissions the app asks for at its start are granted. */
    public static void grantPermissions() {
        // Only these three are granted, so any other permission the app checks stays denied in the
        // sandbox.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Empties a table of the app's database, whose static connection outlives a test in this sandbox. */
    public static void emptyTable(String table) {
        // The field is null until the app first opens its database, and then there is nothing to
        // empty. A null where clause deletes every row.
        if (DatabaseHelper.writableDatabase != null) DatabaseHelper.writableDatabase.delete(table, null, null);
    }

    /** The device is at this position now. */
    public static void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // A current time stamp keeps this fix newer than any earlier simulated one.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // GPS is enabled first so that enabled-provider lists include it and its listeners receive
        // the simulated fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** A place as the geocoder answers it. */
    public static Address place(String street, String city, double lat, double lng) {
        // Every place is in Ontario, Canada with the same postal code, and only street, city and
        // position vary.
        Address address = new Address(Locale.CANADA);
        address.setThoroughfare(street);
        address.setLocality(city);
        address.setAdminArea("Ontario");
        address.setPostalCode("M5H 2N2");
        address.setCountryName("Canada");
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    /** Taps a view and starts the activity it asked for. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Activity from, int viewId) throws Exception {
        from.findViewById(viewId).performClick();
        // Throws a NullPointerException when the tap started nothing. The class is loaded from the
        // intent's component name, so a caller's T that does not match fails with a
        // ClassCastException where the result is used.
        Intent next = shadowOf(from).getNextStartedActivity();
        T screen = (T) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Idles after setup so that work the new screen posted while starting has run before the
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The screen's list once the server's answer filled it. */
    public static RecyclerView list(Activity screen, int listId) throws InterruptedException {
        RecyclerView list = screen.findViewById(listId);
        // Returns as soon as any adapter is set, within 10 s, and does not wait for rows.
        TestApi.await(() -> list.getAdapter() != null);
        return list;
    }

    public static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null, and this then throws, when the row at that
        // position has not been laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Whether the image shows the drawable (which may name another). */
    public static boolean shows(View image, int drawable) {
        // Compares the resource ids the two drawables were loaded from, so an alias and its target
        // compare equal.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId()
                == shadowOf(image.getContext().getDrawable(drawable)).getCreatedFromResId();
    }

    /** Taps the positive button of the dialog on screen. */
    public static void confirm() {
        // Idles before so that a dialog posted by the app is showing, and after so that the
        // button's click handler has run.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the latest toast, plain or with its own view. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Gives null when no toast was shown. A toast with its own view is read through text,
        // which ends each line with a newline, while a plain toast's text has none.
        return toast == null ? null : toast.getView() == null ? ShadowToast.getTextOfLatestToast() : text(toast.getView());
    }

    /** The texts of a view and its children, one line each. */
    public static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        // Walks depth first, and views that are neither TextView nor ViewGroup add nothing. A
        // layout with the text "A" followed by a group holding "B" gives "A\nB\n".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts.append(text(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}

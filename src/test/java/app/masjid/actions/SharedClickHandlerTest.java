package app.masjid.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import apiserver.ApiServer;
import testsupport.AppStart;
import testsupport.GivenGeocoder;
import testsupport.TestApi;

/** The actions on a masjid's row of the nearest masjids (rows: 0 Downtown, 1 North York, 2 Scarborough). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GivenGeocoder.class)
public class SharedClickHandlerTest {

    private ApiServer server;
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        server = TestApi.server();
        prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void subscribingRecordsTheMasjidAndTheServersAnswerUnsubscribingRemovesIt() throws Exception {
        prefs.putString("DEVICE_TOKEN", "token-subscribe");
        RecyclerView list = nearest();
        TestApi.await(() -> prefs.getString("registeredID").equals("token-subscribe"));

        tap(list, 0, R.id.alertButton);
        AppStart.confirm();
        TestApi.await(() -> AppStart.toast().startsWith("You will receive"));
        assertEquals("1", prefs.getString("SUBSCRIBED_MASJIDS"));
        assertEquals(Set.of(1), server.subscriptions.get("token-subscribe"));
        assertEquals("You will receive announcements from Downtown Sample Masjid.", AppStart.toast());
        assertTrue(shows(list, 0, R.id.alertButton, R.drawable.ic_bell));

        tap(list, 0, R.id.alertButton);
        AppStart.confirm();
        TestApi.await(() -> AppStart.toast().startsWith("You will no longer"));
        assertEquals("", prefs.getString("SUBSCRIBED_MASJIDS"));
        assertEquals(Set.of(), server.subscriptions.get("token-subscribe"));
        assertTrue(shows(list, 0, R.id.alertButton, R.drawable.ic_no_bell));
    }

    @Test
    public void subscriptionRefusedByTheServerOrBeyondFiveRecordsNothing() throws Exception {
        RecyclerView list = nearest();
        tap(list, 0, R.id.alertButton);
        AppStart.confirm();
        TestApi.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", prefs.getString("SUBSCRIBED_MASJIDS"));
        assertTrue(MainActivity.subscribedMasjidNames.isEmpty());
        assertTrue(shows(list, 0, R.id.alertButton, R.drawable.ic_no_bell));

        MainActivity.subscribedMasjidNames.addAll(java.util.List.of("2", "3", "4", "5", "6"));
        tap(list, 0, R.id.alertButton);
        assertEquals(list.getContext().getString(R.string.maxalertstext, "Downtown Sample Masjid"), AppStart.toast().trim());
    }

    @Test
    public void iqamahDialogShowsTheMasjidsTimes() throws Exception {
        RecyclerView list = nearest();
        tap(list, 0, R.id.expandButton);
        tap(list, 0, R.id.iqamahBtn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppStart.text(dialog.getWindow().getDecorView()).contains(
                "Iqamah Timings\nFajar\n6:15 AM\n\nDuhr\n1:30 PM\n\nAsr\n5:00 PM\n\nIsha\n9:15 PM\n"));
        // Magrib 00:00 is left out; the two Jumua rows follow
        assertEquals(6, ((RecyclerView) dialog.findViewById(R.id.sectionRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void actionsStartIntentsWithTheMasjidsData() throws Exception {
        // a mail app is installed
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), mail);
        RecyclerView list = nearest();
        Activity screen = (Activity) list.getContext();
        String address = "100+Example+Street+Toronto+Ontario,+M5H+1A1+Canada";

        tap(list, 0, R.id.callBtn);
        assertEquals("tel:416-555-0101", next(screen, Intent.ACTION_DIAL).getDataString());
        tap(list, 0, R.id.webBtn);
        assertEquals("https://downtown-masjid.example.org", next(screen, Intent.ACTION_VIEW).getDataString());
        tap(list, 0, R.id.emailBtn);
        assertArrayEquals(new String[]{"info@downtown-masjid.example.org"}, next(screen, Intent.ACTION_SEND).getStringArrayExtra(Intent.EXTRA_EMAIL));
        tap(list, 0, R.id.mapBtn);
        Intent map = next(screen, Intent.ACTION_VIEW);
        assertEquals("geo:0,0?q=" + address, Uri.decode(map.getDataString()));
        assertEquals("com.google.android.apps.maps", map.getPackage());
        // the server says this masjid opens by its coordinates
        tap(list, 2, R.id.mapBtn);
        assertEquals("geo:0,0?q=43.7731,-79.2578(Scarborough Sample Islamic Centre)", Uri.decode(next(screen, Intent.ACTION_VIEW).getDataString()));
        tap(list, 0, R.id.shareBtn);
        String shared = next(screen, Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Name: Downtown Sample Masjid\n\nAddress: 100 Example Street Toronto Ontario, M5H 1A1 Canada\n\nPhone: 416-555-0101"));
        assertTrue(shared, shared.endsWith("\n\nhttps://maps.google.com/?q=" + address));
        tap(list, 0, R.id.reportBtn);
        AppStart.confirm();
        Bundle report = shadowOf(screen).getNextStartedActivity().getExtras();
        assertEquals("Downtown Sample Masjid|100 Example Street|Toronto|Ontario|M5H 1A1|Canada|416-555-0101|43.6534", String.join("|",
                report.getString("NAME"), report.getString("ADDRESS"), report.getString("CITY"), report.getString("PROVINCE"),
                report.getString("POSTALCODE"), report.getString("COUNTRY"), report.getString("PHONE"), String.valueOf(report.getDouble("LATITUDE"))));
    }

    @Test
    public void theCoordinatesSettingOpensEveryMasjidByItsCoordinates() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("chkIsMapCoordinate", true).commit();
        RecyclerView list = nearest();
        tap(list, 0, R.id.mapBtn);
        assertEquals("geo:0,0?q=43.6534,-79.3841(Downtown Sample Masjid)",
                Uri.decode(next((Activity) list.getContext(), Intent.ACTION_VIEW).getDataString()));
    }

    private static RecyclerView nearest() throws Exception {
        MainActivity main = AppStart.start(43.65, -79.38, AppStart.place("King Street West", "Toronto", 43.65, -79.38));
        RecyclerView list = AppStart.open(main, R.id.nav_nearby_masjids).findViewById(R.id.grdSearchResult);
        TestApi.await(() -> list.getAdapter() != null);
        return list;
    }

    private static void tap(RecyclerView list, int position, int buttonId) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity screen, String action) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** Whether the row's button shows the given drawable (which may name another). */
    private static boolean shows(RecyclerView list, int position, int buttonId, int drawable) {
        View button = list.findViewHolderForAdapterPosition(position).itemView.findViewById(buttonId);
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId()
                == shadowOf(button.getContext().getDrawable(drawable)).getCreatedFromResId();
    }
}

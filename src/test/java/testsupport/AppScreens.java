/*
 * Starts MainActivity under Robolectric, presses its controls and reads what its screens, shares
 * and toasts show. Robolectric never launches a requested activity by itself. tap queues the
 * intent, started drains the application's queue for the one wanted, and open builds that screen
 * from it. start must run first because it agrees to the licence dialog. toasts counts only toasts
 * built from the app's layout with a TvToastMessage view.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.navigation.NavigationView;
import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The app's own start for a test (the launcher screen with its licence agreed to), and what a test reads off its screens. */
public final class AppScreens {

    /**
     * setup runs the activity up to resumed. confirm then taps the positive button of the latest
     * dialog, which must be an androidx AlertDialog.
     */
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppStart.confirm();
        return main;
    }

    /** Taps the main screen's button or drawer item and starts the activity it asks for. */
    public static <T extends Activity> T open(MainActivity main, int id, Class<T> screen) {
        tap(main, id);
        // The intent is looked up after the tap's posted work has been idled, so a screen
        // requested from a posted message is found too.
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    /** Taps the main screen's button, or else its drawer item. */
    public static void tap(MainActivity main, int id) {
        View button = main.findViewById(id);
        // A view on the main layout takes precedence, and the drawer menu is searched only when no
        // view has that id.
        if (button != null) button.performClick();
        else main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id));
    }

    /** The latest intent started for the screen (others started on the way, such as permission requests, are passed over). */
    public static Intent started(Class<? extends Activity> screen) {
        // Idles first so that starts posted by the tap are already queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // later calls lose the intents of other activities.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Implicit intents have no component and are skipped. When several intents match, the
            // last one wins.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found = next;
        }
        return found;
    }

    /** The text of the share started last (the chooser's, or the plain send intent's where nothing resolves the chooser). */
    public static String shared() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A chooser carries the send intent in EXTRA_INTENT, and without it the started intent
        // itself is read. started is null when nothing was started, and the call then throws.
        Intent send = started.hasExtra(Intent.EXTRA_INTENT) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        return Intent.ACTION_SEND.equals(send.getAction()) ? send.getStringExtra(Intent.EXTRA_TEXT) : null;
    }

    /** The texts of the app's layout toasts shown so far (plain toasts: ShadowToast.showedToast). */
    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Toasts made with plain text have no view and are left out.
            View message = toast.getView() == null ? null : toast.getView().findViewById(R.id.TvToastMessage);
            if (message != null) texts.add(text(message));
        }
        return texts;
    }

    public static String lastToast() {
        // Throws IndexOutOfBoundsException when no layout toast was shown. The list is built
        // twice, once only for its size.
        return toasts().get(toasts().size() - 1);
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The texts of these views of the screen, joined by "|". */
    public static String texts(Activity screen, int... ids) {
        StringBuilder texts = new StringBuilder();
        // The separator goes before every text but the first, so two views showing "A" and "B"
        // give "A|B".
        for (int id : ids) texts.append(texts.length() > 0 ? "|" : "").append(text(screen.findViewById(id)));
        return texts.toString();
    }
}

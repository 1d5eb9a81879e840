package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app's own start for a test: the launcher screen with its licence agreed to, and its buttons and drawer items. */
public final class FromMainScreen {

    private FromMainScreen() {
    }

    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog licence = ShadowDialog.getLatestDialog();
        licence.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Taps the main screen's button or drawer item and starts the activity it asks for. */
    public static <T extends Activity> T open(MainActivity main, int id, Class<T> screen) {
        View button = main.findViewById(id);
        if (button != null) {
            button.performClick();
        } else {
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id));
        }
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    /** The latest intent started for the screen (others started on the way, such as permission requests, are passed over). */
    public static Intent started(Class<? extends Activity> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found = next;
        }
        return found;
    }
}

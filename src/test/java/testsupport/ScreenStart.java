/*
 * Starts the launcher screen the way the tests need it and opens the screens it leads to, checking
 * that the app logged no caught error along the way. main starts the server, grants permissions
 * and agrees to the licence, then clears the log so that errors counts only what follows. open and
 * next build the started activity from its intent. The menu and text helpers read what a screen
 * shows.
 */
package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;


import com.talrevik.canadamosquesfinder.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The app's start for the tests, as the launcher does it: the main screen and the screens it opens. */
public final class ScreenStart {

    private ScreenStart() {
    }

    /** Starts MainActivity with the permissions granted and the licence agreed; drops the log so far. */
    public static MainActivity main() throws Exception {
        // Runs before the activity starts, so the app's configured URLs point at the local server.
        TestApi.server();
        AppStart.grantPermissions();
        MainActivity main = AppScreens.start().get();
        // Cleared so that lines logged during the start do not count against the screen opened
        // next.
        ShadowLog.clear();
        return main;
    }

    /** Taps the main screen's button or drawer item and opens the screen it starts. */
    public static <T extends Activity> T open(int id, Class<T> type) throws Exception {
        // Each call starts a new MainActivity.
        MainActivity main = main();
        AppScreens.tap(main, id);
        return next(main, type);
    }

    /** Opens the activity that `from` started, which must be `type`; opening it logs no error. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when the tap started another activity, or with a NullPointerException when it
        // started none.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Any error the app logged while the screen set up fails the test, with the messages shown
        // in the difference.
        assertEquals("", errors());
        return screen;
    }

    /** The errors the app caught and logged (it shows none of them). */
    public static String errors() {
        StringBuilder errors = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only error and assert levels from tags containing OTD count, so errors under other
            // tags pass unseen.
            if (item.type >= Log.ERROR && item.tag.contains("OTD")) errors.append(item.msg).append('\n');
        }
        return errors.toString();
    }

    /** The options menu as the phone makes it: the activity creates and prepares it. */
    public static Menu optionsMenu(Activity activity) {
        // The PopupMenu only supplies an empty Menu tied to the activity and is never shown.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        // Prepare runs after create, as on a phone, so items hidden while preparing stay hidden
        // here.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The titles of the options-menu items shown. */
    public static List<String> menu(Activity activity) {
        Menu menu = optionsMenu(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are left out, so the list is what a user would see.
            if (menu.getItem(i).isVisible()) titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** The texts shown under the view, one a line. */
    public static String texts(View view) {
        // isShown also checks ancestors, so a view under a hidden parent adds nothing, and neither
        // do its children.
        if (!view.isShown()) return "";
        // Empty TextViews add no blank line.
        String text = view instanceof TextView && ((TextView) view).length() > 0 ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += texts(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }
}

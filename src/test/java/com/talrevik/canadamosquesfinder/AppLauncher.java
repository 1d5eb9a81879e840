/*
 * Runs the app under Robolectric as one JUnit test, which main() launches and turns into an exit
 * code. start() grants location and notification permissions and may set a device position. It
 * then launches the manifest's launcher activity and, for each name in app.taps, activates a
 * dialog view, activity view, drawer item or visible options item with that id. After the launch
 * and after every tap, follow() idles the main looper and moves on to any app activity just
 * started, so the next tap acts on the newest screen. print() then reports the final screen and
 * saves a bitmap of it.
 */
package com.talrevik.canadamosquesfinder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.List;

import testsupport.ScreenStart;
import testsupport.AppStart;

/**
 * The app's start on this machine: Robolectric, as the phone would, starts the manifest's launcher
 * activity and taps the views (a shown dialog's first, android ids such as button1 too), drawer items and options-menu items named (by id name, in order) in
 * -Dapp.taps=a,b,c, following each activity they start. It then prints the screen's title and
 * visible options-menu items, texts and map markers and writes a PNG of it to -Dapp.shot (default target/screen.png).
 * -Dapp.lat/-Dapp.lng give the device position; -Dapi.baseUrl points the app at its server.
 * Not a test: surefire does not pick it up; main() runs it (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * JUnitCore runs start() in this process with the Robolectric runner. It prints each failure's
     * stack trace and exits with 0 only when the run succeeded.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the person using the phone allows what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // The position is moved only when app.lat is non-empty. app.lng must then be set too,
        // because Double.parseDouble cannot parse a missing value.
        if (!System.getProperty("app.lat", "").isEmpty()) {
            AppStart.moveTo(Double.parseDouble(System.getProperty("app.lat")), Double.parseDouble(System.getProperty("app.lng")));
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is loaded by the name in the launch intent's component and taken
        // through setup() to a resumed, visible state.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        activity = follow(activity);
        // An empty app.taps splits into a single empty name, which the skip below passes over, so
        // the launcher screen is printed untouched.
        for (String name : System.getProperty("app.taps", "").split(",")) {
            if (name.isEmpty()) continue;
            // A name is first looked up among the app's own ids. If getIdentifier returns 0, it is
            // looked up among android's ids, which is how button1 reaches a dialog button.
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog lies over the activity, so it is searched first. The activity's own
            // views are tried only when the dialog has no such view.
            View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
            if (view == null) view = activity.findViewById(id);
            NavigationView drawer = activity.findViewById(R.id.nav_view);
            MenuItem drawerItem = drawer == null ? null : drawer.getMenu().findItem(id);
            MenuItem optionsItem = ScreenStart.optionsMenu(activity).findItem(id);
            // The branch order sets the priority: a view wins over a drawer item with the same id,
            // and a drawer item wins over an options item. Hidden options items count as absent.
            if (view != null) {
                view.performClick();
            } else if (drawerItem != null) {
                ((NavigationView.OnNavigationItemSelectedListener) activity).onNavigationItemSelected(drawerItem);
            } else if (optionsItem != null && optionsItem.isVisible()) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsItem);
            } else {
                // An unmatched name ends the run. JUnit reports it as a failure, and main then
                // exits with 1.
                throw new IllegalArgumentException("nothing to tap named " + name + " on " + activity.getLocalClassName());
            }
            activity = follow(activity);
        }
        print(activity);
        // what the app caught and logged as errors on the way (it shows none of them on screen)
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.ERROR) System.out.println("LOGGED ERROR " + item.tag.trim() + " " + item.msg);
        }
    }

    /** Idles the main looper and starts the app's own activity that the current one asked for, if any. */
    private static Activity follow(Activity activity) throws Exception {
        // Forty rounds of idling, each with a 40 ms sleep, give background work about 1.6 s to
        // post its results before the started activity is checked.
        for (int i = 0; i < 40; i++) { // a second or two for the server's answers
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A null intent means nothing was started. An intent without a component, such as an
        // implicit view or share intent, cannot be built here, so it is only printed and the
        // current activity is kept.
        if (next == null || next.getComponent() == null) {
            if (next != null) System.out.println("STARTED " + next);
            return activity;
        }
        Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Recursion continues while each new activity starts another, and it returns the last one
        // reached.
        return follow(started);
    }

    private static void print(Activity activity) throws Exception {
        System.out.println("SCREEN " + activity.getLocalClassName() + ": " + activity.getTitle());
        ScreenStart.menu(activity).forEach(item -> System.out.println("  MENU " + item));
        View root = activity.getWindow().getDecorView();
        texts(root);
        // the map stand-in draws nothing: its markers are printed instead
        for (Fragment fragment : activity instanceof FragmentActivity ? ((FragmentActivity) activity).getSupportFragmentManager().getFragments() : List.<Fragment>of()) {
            // getMapAsync hands the map to a callback. The idle below lets a callback posted to
            // the main looper print its markers before the dialog check.
            if (fragment instanceof SupportMapFragment) ((SupportMapFragment) fragment).getMapAsync(map -> map.standInMarkers().forEach(
                    marker -> System.out.println("  MARKER " + marker.getTitle() + (marker.isVisible() ? "" : " (hidden)"))));
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("DIALOG");
            texts(dialog.getWindow().getDecorView());
            root = dialog.getWindow().getDecorView();
        }
        // A view that is not laid out reports 0 width or height, so the bitmap is at least 320 by
        // 480. A 1080 by 1920 window keeps its own size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 320), Math.max(root.getHeight(), 480), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String shot = System.getProperty("app.shot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // PNG is lossless and ignores the quality value. The stream is closed even if
            // compression throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG " + shot);
    }

    private static void texts(View view) {
        // A view that is not shown is skipped together with all its children, so text inside
        // hidden panels is never printed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}

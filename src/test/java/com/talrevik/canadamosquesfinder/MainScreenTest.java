/*
 * Drives MainActivity under Robolectric against the test server and checks what it shows and
 * starts. The checks cover the licence dialog per app version, the location prompt, the delayed
 * rate and install prompts, the daylight-time and new-year snackbars, the drawer and button
 * intents, and the local broadcast receiver. setUp resets the process-wide state these checks
 * read: the prayer-times database, the static prompt flags and the default time zone, which is set
 * to UTC. Every screen built by start() is kept in screens so that tearDown can close it. The
 * dialog helpers read Robolectric's record of shown dialogs, which start() clears before each new
 * screen.
 */
package com.talrevik.canadamosquesfinder;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.address.DailyPrayerTimes;
import app.data.PrayerTimesDataSource;
import app.dialogs.GpsInstallPrompt;
import app.dialogs.RatePrompt;
import app.masjid.actions.AppUtils;
import app.masjid.actions.PreferenceStore;
import tasks.MasjidSearch;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Milliseconds in a day (86,400,000). It is used to backdate the first-access time by whole
     * days.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * The controller of every screen start() built, in creation order. Tests index into it, and
     * tearDown closes each one.
     */
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        TestApi.server();
        prefs = new PreferenceStore(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // UTC never observes daylight time. A test that needs daylight time sets another zone
        // itself.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // the database and these flags outlive a test in the process
        new PrayerTimesDataSource(app).clearTimings();
        RatePrompt.promptShown = false;
        GpsInstallPrompt.promptShown = false;
        // The flag is a private static field of MainActivity, so it is reset through reflection
        // with a null target.
        Field dstShown = MainActivity.class.getDeclaredField("isDstWarningShown");
        dstShown.setAccessible(true);
        dstShown.set(null, false);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        // closing the screens takes their snackbars off the process-wide queue
        for (ActivityController<MainActivity> screen : screens) screen.pause().stop().destroy();
        // Idling after destroy lets the callbacks posted by closing the screens run before the
        // next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start() {
        // Clearing the record makes dialog(index) and latest() refer only to dialogs raised by the
        // screen about to start.
        ShadowDialog.reset();
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        // a snackbar still up on an earlier screen first slides away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return screens.get(screens.size() - 1).get();
    }

    private MainActivity agreedStart() {
        // Stores licence version 1 as accepted, so the screen skips the licence dialog while the
        // app reports version 1.
        prefs.putBoolean("OTD_EULA_1", true);
        return start();
    }

    private static AlertDialog dialog(int index) {
        return (AlertDialog) ShadowDialog.getShownDialogs().get(index);
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the handlers the button posts run before the test checks their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Appends the text of each shown TextView, depth-first, each followed by a newline. For
     * example, a dialog titled "Device Info" with one message and an OK button gives "Device
     * Info\n<message>\nOK\n".
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static String texts(android.app.Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    private String startedScreen() {
        return texts(start().getWindow().getDecorView());
    }

    @Test
    public void licenceAtFirstStartOfEachVersionAgreeStoresIt() {
        start();
        assertTrue(texts(latest()).startsWith("Canada Masjids Finder v1.0\n" + app.getString(R.string.eula_generic) + "\nI Disagree\nI Agree"));
        // The licence cannot be dismissed with back or an outside touch. Only its two buttons
        // close it.
        assertFalse(shadowOf(latest()).isCancelable());
        click(latest(), BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("OTD_EULA_1"));
        start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The package info is changed in place, so the next start() sees version 2. The stored
        // OTD_EULA_1 flag does not cover that version, and the licence shows again.
        info.versionCode = 2;
        info.versionName = "2.0";
        start();
        assertTrue(texts(latest()).startsWith("Canada Masjids Finder v2.0\n"));
    }

    @Test
    public void disagreeClosesTheAppAndTheLicenceIsAskedAgain() {
        MainActivity activity = start();
        click(latest(), BUTTON_NEGATIVE);
        // Disagreeing stores nothing, so the following start shows the version-1 licence again.
        assertTrue(activity.isFinishing());
        start();
        assertTrue(texts(latest()).startsWith("Canada Masjids Finder v1.0\n"));
    }

    @Test
    public void gpsOffPromptsToTurnOnLocation() {
        // The GPS provider is turned off before the screen starts, so its start-up check finds
        // location off.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = agreedStart();
        assertEquals("We believe your GPS and/or WIFI/Data is not on.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.TvToastMessage)).getText().toString());
        assertEquals("Your Location Services are off. For the app to run properly, you need to turn it on. Do you want to turn it on now?\nNo\nYes\n", texts(latest()));
        click(latest(), BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void rateAndGpsAppPromptsTenSecondsAfterStartOnceTheirDaysHavePassed() {
        // The first access is backdated seven days and one minute, past both the five-day rate
        // threshold and the seven-day install threshold.
        prefs.putLong("App_Main_Activity_Accessed_Millis", new Date().getTime() - 7 * DAY - 60_000);
        MainActivity activity = agreedStart();
        // start() has already idled five seconds, so no prompt is up yet. The next five seconds
        // reach the ten-second mark, where both prompts appear, install first.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("GPS Address Book\nSave and share your places with our GPS address book app. Install it now?\nLater\nNo\nInstall\n", texts(dialog(0)));
        assertEquals("Rate this app\nIf you find this app useful, please rate it. Thank you!\nLater\nNo, thanks\nRate\n", texts(dialog(1)));

        // Each positive button opens its store page and stores its own flag. The order of the two
        // clicks does not matter.
        click(dialog(1), BUTTON_POSITIVE);
        assertEquals("market://details?id=com.talrevik.canadamosquesfinder", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("App_Rated"));
        click(dialog(0), BUTTON_POSITIVE);
        assertEquals("market://details?id=com.exampledev.mygpsaddressbook", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("App_GPS_Install"));
    }

    @Test
    public void ratePromptFromFiveDaysGpsPromptFromSevenAndNoneAfterNo() {
        // Four days and one minute is under both thresholds, so nothing shows even at ten seconds.
        prefs.putLong("App_Main_Activity_Accessed_Millis", new Date().getTime() - 4 * DAY - 60_000);
        agreedStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Six days and one minute passes the five-day rate threshold but not the seven-day install
        // one, so only the rate prompt appears.
        prefs.putLong("App_Main_Activity_Accessed_Millis", new Date().getTime() - 6 * DAY - 60_000);
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(texts(latest()).startsWith("Rate this app\n"));
        click(latest(), BUTTON_NEGATIVE);

        // Clearing the static flag alone still shows nothing, because the stored refusal keeps the
        // prompt away.
        RatePrompt.promptShown = false;
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // a screen closed before the prompt's time shows none
        prefs.putBoolean("App_Rate_No", false);
        // finish() runs before the remaining five seconds reach the prompt's time.
        start().finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void dstSnackbarsWhenTheClockAndTheSettingDisagree() throws Exception {
        agreedStart(); // installed outside daylight time: the setting defaults to off
        // Calling setUp again resets the static flags, the database and the zone to UTC between
        // starts, while stored preferences stay.
        setUp();
        TimeZone dst = TimeZone.getTimeZone("America/Toronto");
        // Toronto's and Sydney's daylight periods together cover the whole year, so one of the two
        // is in daylight time on any test date.
        if (!dst.inDaylightTime(new Date())) dst = TimeZone.getTimeZone("Australia/Sydney");
        TimeZone.setDefault(dst);
        assertTrue(startedScreen().contains(app.getString(R.string.dst_notice)));
        assertFalse(startedScreen().contains("Daylight saving time")); // once per process

        setUp();
        // With the setting on, a daylight zone agrees with it and no notice appears. Switching
        // back to UTC shows the opposite notice.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chkDayLightSavingsTime", true).commit();
        TimeZone.setDefault(dst);
        assertFalse(startedScreen().contains("Daylight saving time"));
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertTrue(startedScreen().contains(app.getString(R.string.dst_back)));
    }

    @Test
    public void newYearSnackbarUntilThePrayerTimesAreLoadedAgain() throws Exception {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Storing last year as the current year makes the first start move PT_CURRENT_YEAR
        // forward. No timings are saved yet, so no nudge shows.
        prefs.putInt("PT_CURRENT_YEAR", year - 1);
        String nudge = app.getString(R.string.new_year_nudge);
        assertFalse(texts(agreedStart().getWindow().getDecorView()).contains(nudge));
        assertEquals(year, prefs.getInt("PT_CURRENT_YEAR"));

        // Once one day's timings exist, every later start shows the nudge until new timings are
        // loaded.
        new PrayerTimesDataSource(app).saveTimings(new DailyPrayerTimes(1, "06:00", "07:30", "12:30", "15:00", "15:00", "15:40", "17:00", "18:30", "1 Rajab 1447"));
        assertTrue(startedScreen().contains(nudge));
        MainActivity activity = start();
        assertTrue(texts(activity.getWindow().getDecorView()).contains(nudge));

        new MasjidSearch(activity).fetchTimings("CA", "Toronto", "Canada");
        // The fetch ends off the main thread, so the test waits for PT_NUDGE_FOR_NEW_YEAR to clear
        // before starting another screen.
        TestApi.await(() -> !prefs.getBoolean("PT_NUDGE_FOR_NEW_YEAR"));
        assertFalse(startedScreen().contains(nudge));
    }

    /**
     * Opens the drawer, performs the item and idles. It checks that the drawer closed and returns
     * the next started intent, which is null when the item started none.
     */
    private Intent tapDrawerItem(MainActivity activity, int id) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_main_layout);
        drawer.openDrawer(GravityCompat.START);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareAndPrivacyItemsAndTheWebsiteButtonStartTheirIntents() {
        MainActivity activity = agreedStart();
        Intent share = tapDrawerItem(activity, R.id.nav_share_app);
        // The share intent may come wrapped in a chooser, so the inner intent is unwrapped before
        // it is checked.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Share Masjid Finder App with your friends", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)Download the Free App! .*\n\nhttp://play.google.com/store/apps/details\\?id=com.example.masjidfinder"));

        Intent privacy = tapDrawerItem(activity, R.id.nav_privacy_policy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.developer.example/CMF/PrivacyPolicy", privacy.getDataString());

        activity.findViewById(R.id.nav_add_masjid2).performClick();
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://www.website.example", website.getDataString());
    }

    @Test
    public void deviceInfoItemShowsTheDeviceInfoDialog() {
        MainActivity activity = agreedStart();
        // The device-info item opens a dialog instead of an activity, so no intent is started.
        assertNull(tapDrawerItem(activity, R.id.nav_device_info));
        String info = AppUtils.getDeviceInfo(activity, "\n\n");
        assertTrue(info.startsWith("Version Name: 1.0\n\nVersion Code: 1\n\nOS Info: "));
        assertEquals("Device Info\n" + info + "\nOK\n", texts(latest()));
    }

    /**
     * Sends registrationComplete synchronously to every registered local receiver. It returns how
     * many log lines from receivers that handled it appeared.
     */
    private long registrationsHeard() {
        ShadowLog.clear();
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("registrationComplete"));
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains("BroadcastReceiver - Server")).count();
    }

    @Test
    public void aScreenResumedAgainHearsTheRegistrationOnceAndAClosedOneNot() {
        agreedStart();
        screens.get(0).pause().resume();
        long heard = registrationsHeard(); // with the receivers of screens other tests left open
        screens.remove(0).pause().stop().destroy();
        // Subtracting the two counts cancels out receivers left by other tests. Closing this one
        // screen removes exactly one listener, so pausing and resuming it did not register a
        // second one.
        assertEquals(1, heard - registrationsHeard());
    }
}

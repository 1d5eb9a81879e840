package com.talrevik.canadamosquesfinder;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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
import app.masjid.actions.PreferenceStore;
import tasks.MasjidSearch;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
public class MainScreenPromptsTest {

    private static final long DAY = 24 * 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        TestApi.server();
        prefs = new PreferenceStore(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // the database and these flags outlive a test in the process
        new PrayerTimesDataSource(app).clearTimings();
        RatePrompt.promptShown = false;
        GpsInstallPrompt.promptShown = false;
        Field dstShown = MainActivity.class.getDeclaredField("isDstWarningShown");
        dstShown.setAccessible(true);
        dstShown.set(null, false);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        // closing the screens takes their snackbars off the process-wide queue
        for (ActivityController<MainActivity> screen : screens) screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start() {
        ShadowDialog.reset();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(screen);
        MainActivity activity = screen.get();
        // a snackbar still up on an earlier screen first slides away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return activity;
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void licenceAtFirstStartOfEachVersionAgreeStoresIt() throws Exception {
        start();
        AlertDialog eula = latest();
        assertTrue(texts(eula).startsWith("Canada Masjids Finder v1.0\n" + app.getString(R.string.eula_generic)));
        assertFalse(shadowOf(eula).isCancelable());
        click(eula, BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("OTD_EULA_1"));

        start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        android.content.pm.PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = 2;
        info.versionName = "2.0";
        start();
        assertTrue(texts(latest()).startsWith("Canada Masjids Finder v2.0\n"));
    }

    @Test
    public void disagreeClosesTheAppAndTheLicenceIsAskedAgain() {
        MainActivity activity = start();
        click(latest(), BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(prefs.getBoolean("OTD_EULA_1"));

        start();
        assertTrue(texts(latest()).startsWith("Canada Masjids Finder v1.0\n"));
    }

    @Test
    public void gpsOffPromptsToTurnOnLocation() {
        prefs.putBoolean("OTD_EULA_1", true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = start();
        assertEquals("We believe your GPS and/or WIFI/Data is not on.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.TvToastMessage)).getText().toString());
        AlertDialog prompt = latest();
        assertTrue(texts(prompt).startsWith("Your Location Services are off. For the app to run properly, you need to turn it on. Do you want to turn it on now?\n"));
        click(prompt, BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity = start();
        click(latest(), BUTTON_NEGATIVE);
        assertFalse(latest().isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rateAndGpsAppPromptsTenSecondsAfterStartOnceTheirDaysHavePassed() {
        prefs.putBoolean("OTD_EULA_1", true);
        prefs.putLong("App_Main_Activity_Accessed_Millis", new Date().getTime() - 7 * DAY - 60_000);
        MainActivity activity = start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(2, shown.size());
        AlertDialog gps = (AlertDialog) shown.get(0), rate = (AlertDialog) shown.get(1);
        assertEquals("Rate this app\nIf you find this app useful, please rate it. Thank you!\nLater\nNo, thanks\nRate\n", texts(rate));
        assertEquals("GPS Address Book\nSave and share your places with our GPS address book app. Install it now?\nLater\nNo\nInstall\n", texts(gps));

        click(rate, BUTTON_POSITIVE);
        assertEquals("market://details?id=com.talrevik.canadamosquesfinder", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("App_Rated"));
        click(gps, BUTTON_POSITIVE);
        assertEquals("market://details?id=com.exampledev.mygpsaddressbook", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("App_GPS_Install"));
    }

    @Test
    public void ratePromptFromFiveDaysGpsPromptFromSevenAndNoneAfterNo() {
        prefs.putBoolean("OTD_EULA_1", true);
        prefs.putLong("App_Main_Activity_Accessed_Millis", new Date().getTime() - 4 * DAY - 60_000);
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        prefs.putLong("App_Main_Activity_Accessed_Millis", new Date().getTime() - 6 * DAY - 60_000);
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(texts(latest()).startsWith("Rate this app\n"));
        click(latest(), BUTTON_NEGATIVE);

        RatePrompt.promptShown = false;
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void dstSnackbarsWhenTheClockAndTheSettingDisagreeOncePerProcess() throws Exception {
        prefs.putBoolean("OTD_EULA_1", true);
        start(); // installed outside daylight time: the setting defaults to off
        setUp();
        TimeZone dst = TimeZone.getTimeZone("America/Toronto");
        if (!dst.inDaylightTime(new Date())) dst = TimeZone.getTimeZone("Australia/Sydney");
        TimeZone.setDefault(dst);
        assertTrue(texts(start().getWindow().getDecorView()).contains(app.getString(R.string.dst_notice)));
        assertFalse(texts(start().getWindow().getDecorView()).contains(app.getString(R.string.dst_notice)));

        setUp();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chkDayLightSavingsTime", true).commit();
        TimeZone.setDefault(dst);
        assertFalse(texts(start().getWindow().getDecorView()).contains("Daylight saving time"));
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertTrue(texts(start().getWindow().getDecorView()).contains(app.getString(R.string.dst_back)));
    }

    @Test
    public void newYearSnackbarUntilThePrayerTimesAreLoadedAgain() throws Exception {
        prefs.putBoolean("OTD_EULA_1", true);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        prefs.putInt("PT_CURRENT_YEAR", year - 1);
        String nudge = app.getString(R.string.new_year_nudge);
        assertFalse(texts(start().getWindow().getDecorView()).contains(nudge));
        assertEquals(year, prefs.getInt("PT_CURRENT_YEAR"));

        new PrayerTimesDataSource(app).saveTimings(new DailyPrayerTimes(1, "06:00", "07:30", "12:30", "15:00", "15:00", "15:40", "17:00", "18:30", "1 Rajab 1447"));
        MainActivity activity = start();
        assertTrue(texts(activity.getWindow().getDecorView()).contains(nudge));
        assertTrue(texts(start().getWindow().getDecorView()).contains(nudge));

        new MasjidSearch(activity).fetchTimings("CA", "Toronto", "Canada");
        TestApi.await(() -> new PrayerTimesDataSource(app).countTimings() > 300);
        assertFalse(texts(start().getWindow().getDecorView()).contains(nudge));
    }
}

/*
 * Checks that values set on the settings screens reach the code that uses them: prayer time
 * offsets, the location update interval, the static fields filled by loadPreferences, and the
 * copy-token item. Each test starts the test server and MainActivity through AppScreens.start,
 * kept as an ActivityController. Every settings change made through the screens is followed by
 * main.pause().resume() before its effect is checked. subScreen and screen open settings from the
 * main screen and return the PreferenceFragmentCompat shown in R.id.settings.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.location.LocationConstants;
import app.masjid.actions.PreferenceStore;
import tasks.MasjidSearch;
import testsupport.AppScreens;
import testsupport.AppStart;
import testsupport.PrayerDay;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
public class MySettingsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A controller rather than the activity, so tests can pause and resume MainActivity.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        TestApi.server();
        main = AppScreens.start();
    }

    @Test
    public void prayerOffsetSetInSettingsShiftsTheShownPrayerTime() throws Exception {
        // The timings are fetched for Toronto, and the test waits until PreferenceStore holds
        // PT_CITY_COUNTRY, which marks the fetch as stored.
        new MasjidSearch(main.get()).fetchTimings("CA", "Toronto", "Canada");
        TestApi.await(() -> !new PreferenceStore(app).getString("PT_CITY_COUNTRY").isEmpty());
        // the screens keep their lists in static fields, so an earlier test's city goes first
        PrayerDay.freshLists();
        // Read before any offset is set, as the baseline for the final check.
        LocalTime before = fajrShown();

        PreferenceFragmentCompat times = subScreen("prefPTSettings");
        // The Fajr offset is disabled until chkPTOffset is ticked, and the asserts before and
        // after the click pin that dependency.
        assertFalse(times.findPreference("ptOffsetFajar").isEnabled());
        times.findPreference("chkPTOffset").performClick();
        assertTrue(times.findPreference("ptOffsetFajar").isEnabled());
        ((EditTextPreference) times.findPreference("ptOffsetFajar")).setText("10");
        // Pausing and resuming MainActivity comes between the change and reading the timings
        // again.
        main.pause().resume();

        // An offset of "10" moves the shown Fajr time 10 minutes later, so 5:30 AM would become
        // 5:40 AM.
        assertEquals(before.plusMinutes(10), fajrShown());
    }

    @Test
    public void locationIntervalSetInSettingsReachesTheLocationUpdates() {
        PreferenceFragmentCompat location = subScreen("prefLocation");
        // This click turns location updates on before the interval is set to 45 seconds.
        location.findPreference("locServiceRequired").performClick();
        ((EditTextPreference) location.findPreference("locServiceRefreshInterval")).setText("45");
        main.pause().resume();

        // Fine location permission is granted only after the settings are saved and the activity
        // resumed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppStart.moveTo(43.65, -79.38);
        AppScreens.open(main.get(), R.id.nav_nearby_masjids, NearestMasjids.class);
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The interval set as "45" seconds must reach the first GPS request as 45000 milliseconds.
        assertEquals(45000, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void loadPreferencesPutsTheSettingsWhereTheAppReadsThem() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Written straight to the default preferences, with the Isha and Fajr offsets and the
        // refresh interval outside the range the app keeps.
        prefs.edit().putBoolean("chkDistanceUnit", true).putString("nearestLocationsLimit", "25").putString("mapZoomLevel", "12")
                .putBoolean("chkIsHanafi", true).putBoolean("chkDayLightSavingsTime", true).putString("lstAsrNotifications", "Hanafi")
                .putBoolean("chkPTOffset", true).putString("ptOffsetIsha", "45").putString("ptOffsetFajar", "-45")
                .putString("locServiceRefreshInterval", "3").commit();
        // loadPreferences reads the default preferences into the static fields of MainActivity and
        // LocationConstants.
        MySettingsActivity.loadPreferences(app);
        // Expected: "mi" with 1609.34 metres per unit for the distance flag, 25 and 12.0 as given,
        // and Hanafi and daylight saving both on. Out-of-range values are brought into range:
        // offsets 45 and -45 become 30 and -30, and interval 3 becomes 30.
        assertEquals("mi 1609.34 25 12.0 true Hanafi 30 -30 30", MainActivity.distanceUnit + " " + MainActivity.metersPerDistanceUnit + " "
                + MainActivity.searchResultLimit + " " + MainActivity.mapZoomLevel + " " + (MainActivity.isHanafi && MainActivity.isDstActive)
                + " " + MainActivity.asrMethod + " " + MainActivity.ishaAdjustment + " " + MainActivity.fajarAdjustment + " " + LocationConstants.intervalSeconds);
        // The raised interval is also written back to the preferences, not only to
        // LocationConstants.
        assertEquals("30", prefs.getString("locServiceRefreshInterval", ""));
    }

    @Test
    public void copyTokenItemCopiesTheRegisteredToken() throws Exception {
        // The token is stored under registeredID, where the copy item reads it.
        new PreferenceStore(app).putString("registeredID", "device-token-1");
        PreferenceFragmentCompat root = screen(AppScreens.open(main.get(), R.id.nav_settings, MySettingsActivity.class));
        // onPreferenceTreeClick is called directly with the item, the same path a tap on it would
        // take.
        root.onPreferenceTreeClick(root.findPreference("prefCopyToken"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("device-token-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast is "Copied:" followed by a blank line and then the token.
        assertTrue(ShadowToast.showedToast("Copied:\n\ndevice-token-1"));
    }

    /** The settings screen opened from the main screen, then the sub-screen its item of this key leads to. */
    private PreferenceFragmentCompat subScreen(String key) {
        // Each call opens a new settings screen from MainActivity.
        MySettingsActivity settings = AppScreens.open(main.get(), R.id.nav_settings, MySettingsActivity.class);
        // Clicking the key's item replaces the fragment in R.id.settings, so screen is looked up
        // again after the click.
        screen(settings).findPreference(key).performClick();
        return screen(settings);
    }

    private static PreferenceFragmentCompat screen(MySettingsActivity settings) {
        // Idling commits pending fragment transactions, so findFragmentById sees the current
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Today's Fajr (a day's first row) on the prayer timings screen, left with back as its list is kept until then. */
    private LocalTime fajrShown() {
        // Each call opens the prayer timings screen again.
        PrayersTimings timings = AppScreens.open(main.get(), R.id.nav_time_prayers, PrayersTimings.class);
        // A second of simulated time lets the pager create its pages and lay out their lists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int today = ((ViewPager) timings.findViewById(R.id.day_pager)).getCurrentItem();
        String time = null;
        for (Fragment page : timings.getSupportFragmentManager().getFragments()) {
            // Each page's Day argument is matched against the pager's current item to find today's
            // page.
            if (page.getArguments() != null && page.getArguments().getInt("Day") == today) {
                time = AppScreens.text(((RecyclerView) page.getView().findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.subtitleText));
            }
        }
        timings.onBackPressed();
        // The time is parsed in 12-hour form, for example "5:40 AM".
        return LocalTime.parse(time, DateTimeFormat.forPattern("h:mm a"));
    }
}

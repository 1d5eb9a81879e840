/*
 * Checks the prayer alarms against the test server. It covers the daily run that refetches the
 * city's year of timings, the run that sets today's prayer alarms for each Asr setting, the prayer
 * notification, the boot receivers, and a day with no timings. alarmsFor() picks scheduled alarms
 * by their target receiver class, and fire() sends an alarm's PendingIntent and idles, so its
 * receiver runs. dailyRun() then drives the service the daily alarm started until it stops itself.
 * Most tests first call loadOttawa(), which stores a month-old choice of city so that the daily
 * run fetches its year.
 */
package com.talrevik.canadamosquesfinder.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.data.PrayerTimesDataSource;
import app.masjid.actions.PreferenceStore;

import com.talrevik.canadamosquesfinder.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import testsupport.PrayerDay;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
public class PrayerAlarmsTest {

    private TimeZone zone;
    private Application app;
    private AlarmManager alarms;
    private PreferenceStore prefs;
    private PrayerTimesDataSource timings;
    private int month;

    @Before
    public void setUp() throws Exception {
        TestApi.server();
        // The zone returned here is restored in tearDown.
        zone = PrayerDay.midMorning();
        month = Calendar.getInstance().get(Calendar.MONTH);
        app = RuntimeEnvironment.getApplication();
        // Exact alarms are allowed, so the app's scheduling is not refused.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = app.getSystemService(AlarmManager.class);
        prefs = new PreferenceStore(app);
        timings = new PrayerTimesDataSource(app);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private List<ScheduledAlarm> alarmsFor(Class<?> receiver) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms are matched by the class name in the PendingIntent's saved intent, so several
            // receivers can be told apart.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) found.add(alarm);
        }
        return found;
    }

    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the daily alarm and runs the service it starts until the service has stopped itself. */
    private void dailyRun() throws Exception {
        fire(alarmsFor(DailyAlarmReceiver.class).get(0));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DailySchedulingService.class.getName(), started.getComponent().getClassName());
        // The service is built from the started intent and given startCommand(0, 1). The wait ends
        // when it calls stopSelf.
        DailySchedulingService service = Robolectric.buildService(DailySchedulingService.class, started).create().startCommand(0, 1).get();
        TestApi.await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** The city saved as a month-old choice, then a daily run that loads its year. */
    private void loadOttawa() throws Exception {
        prefs.putString("PT_CODE", "CA");
        prefs.putString("PT_CITY_NAME", "Ottawa");
        prefs.putString("PT_COUNTRY_NAME", "Canada");
        // (month + 11) % 12 is the previous month, with January (0) giving December (11). This
        // makes the stored fetch month older than the current one.
        prefs.putInt("PT_FETCHED_MONTH", (month + 11) % 12);
        // Scheduling the daily alarm here gives dailyRun an alarm to fire.
        new DailyAlarmReceiver().setAlarm(app);
        dailyRun();
        awaitLog("requestFinished");
    }

    private void awaitLog(String text) throws Exception {
        TestApi.await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text)));
    }

    @Test
    public void theDailyRunRefetchesTheYearOnlyInANewMonthAndKeepsItOnAServerError() throws Exception {
        loadOttawa();
        assertEquals(366, timings.countTimings());
        assertEquals("Ottawa, Canada", prefs.getString("PT_CITY_COUNTRY"));
        assertEquals(month, prefs.getInt("PT_FETCHED_MONTH"));

        // same month: nothing is fetched, even for another saved city
        prefs.putString("PT_CITY_NAME", "Toronto");
        dailyRun();
        // Nothing here can be awaited, so the pause gives any fetch time to finish before the city
        // is checked.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ottawa, Canada", prefs.getString("PT_CITY_COUNTRY"));

        // a new month and a city the server does not know: it answers 404 and the year stays
        prefs.putString("PT_CITY_NAME", "Atlantis");
        // (month + 1) % 12 differs from the current month in every case, with December (11) giving
        // 0, so the run fetches again.
        prefs.putInt("PT_FETCHED_MONTH", (month + 1) % 12);
        dailyRun();
        awaitLog("requestError");
        assertEquals(366, timings.countTimings());
        assertEquals("Ottawa, Canada", prefs.getString("PT_CITY_COUNTRY"));
    }

    @Test
    public void theScheduledRunSetsTodaysPrayersPerAsrSettingAndAPrayerAlarmNotifies() throws Exception {
        loadOttawa();
        Robolectric.buildActivity(MainActivity.class).setup();
        JSONObject today = PrayerDay.day("Ottawa", java.time.LocalDate.now());
        // Each row holds a setting value, then the Asr names expected. For Shafi and Hanafi,
        // asr[1] and the last element are the same name, so the expected map has one Asr entry;
        // for Both it has two.
        String[][] asrSettings = {{"Shafi", "Asr (Shafi)"}, {"Hanafi", "Asr (Hanafi)"}, {"Both", "Asr (Hanafi)", "Asr (Shafi)"}};
        Map<String, String> keys = Map.of("Fajar", "fajar", "Duhr", "duhr", "Asr (Shafi)", "asrShafi", "Asr (Hanafi)", "asrHanafi", "Magrib", "magrib", "Isha", "isha");
        SimpleDateFormat shown = new SimpleDateFormat("h:mm a");
        for (String[] asr : asrSettings) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lstAsrNotifications", asr[0]).commit();
            // Alarms left from the earlier setting are cancelled, so only this run's prayer alarms
            // are counted.
            for (ScheduledAlarm alarm : alarmsFor(SalahNotificationReceiver.class)) alarms.cancel(alarm.operation);
            fire(alarmsFor(PrayerTimingsReceiver.class).get(0));

            // at mid-morning Fajar is over; the rest of today's prayers are set at their times
            Map<String, String> set = new TreeMap<>();
            for (ScheduledAlarm alarm : alarmsFor(SalahNotificationReceiver.class)) {
                String name = shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.talrevik.canadamosquesfinder.SALAH_NAME_EXTRA_STR");
                // Trigger times are formatted as h:mm a, the same form PrayerDay.shown uses, so
                // the two maps compare as text.
                set.put(name, shown.format(alarm.triggerAtTime));
            }
            Map<String, String> expected = new TreeMap<>();
            for (String name : new String[]{"Duhr", "Magrib", "Isha", asr[1], asr[asr.length - 1]}) {
                expected.put(name, PrayerDay.shown(today, keys.get(name), 0));
            }
            assertEquals(asr[0], expected, set);

            // and the run itself again tomorrow at 1:30
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(alarmsFor(PrayerTimingsReceiver.class).get(0).triggerAtTime);
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
            // The minute is not zero-padded, so 1:30 prints as "1:30". A 1:05 time would print
            // "1:5".
            assertEquals("1:30", next.get(Calendar.HOUR_OF_DAY) + ":" + next.get(Calendar.MINUTE));
        }

        for (ScheduledAlarm alarm : alarmsFor(SalahNotificationReceiver.class)) {
            // Only the Magrib alarm is fired, picked by the suffix of its intent action.
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("_Magrib")) fire(alarm);
        }
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(78604);
        assertEquals("Time to pray Magrib at " + PrayerDay.shown(today, "magrib", 0), notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aBootSetsTheAlarmsAgain() throws Exception {
        loadOttawa();
        Robolectric.buildActivity(MainActivity.class).setup();
        PackageManager packages = app.getPackageManager();
        for (Class<?> boot : new Class<?>[]{PrayerTimingsBootReceiver.class, DailyBootReceiver.class}) {
            // Both boot receivers must be enabled once the screen has set up the alarms.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(new ComponentName(app, boot)));
        }
        // All alarms are cancelled, so the counts below come only from the boot broadcast.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarmsFor(PrayerTimingsReceiver.class).size());
        assertEquals(1, alarmsFor(DailyAlarmReceiver.class).size());
    }

    @Test
    public void aDayWithoutItsPrayerTimesStillSetsTomorrowsRun() throws Exception {
        // Notifications are turned on and the timings are emptied. The receiver is then called
        // directly, so it finds no prayers for today.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chkSalahNotification", true).commit();
        timings.clearTimings();
        new PrayerTimingsReceiver().onReceive(app, new Intent());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarmsFor(PrayerTimingsReceiver.class).get(0).triggerAtTime);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
    }
}

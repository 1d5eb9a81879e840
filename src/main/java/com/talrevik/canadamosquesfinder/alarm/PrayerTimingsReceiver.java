/*
 * Schedules each day's prayer notifications. A nightly alarm at 01:30 calls onReceive, which reads
 * today's timings through getSalahAlarms and sets one exact alarm per prayer aimed at
 * SalahNotificationReceiver. It then calls setAlarm to queue the next night's run, so the chain
 * renews itself one day at a time. setAlarm also enables PrayerTimingsBootReceiver and records the
 * alarm state under PT_ keys, and cancelAlarm reverses all of this, including the per-prayer
 * alarms. Request codes and action strings are shared with SalahNotificationReceiver, which
 * rebuilds the same PendingIntents to cancel them.
 */
package com.talrevik.canadamosquesfinder.alarm;

import app.address.DailyPrayerTimes;
import app.address.SalahTimeEntry;

import app.masjid.actions.AppUtils;
import app.masjid.actions.AppVersionHelper;
import app.masjid.actions.LogHelper;
import app.masjid.actions.PreferenceStore;

import org.joda.time.LocalTime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;
import com.talrevik.canadamosquesfinder.sections.MySettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.data.PrayerTimesDataSource;

public class PrayerTimingsReceiver extends BroadcastReceiver {

    private final String className = this.getClass().getSimpleName();

    /**
     * Builds today's list of SalahTimeEntry objects from PrayerTimesDataSource, keyed by day of
     * year. Each entry pairs a name with its time string and a distinct code, which later serves
     * as both PendingIntent request code and notification id. Fajar, Duhr, Magrib and Isha are
     * always added, while the two Asr entries depend on the lstAsrNotifications setting. The list
     * is raw-typed, so the callers shown cast each element back to SalahTimeEntry.
     */
    public static List getSalahAlarms(Context context) {
        List salahTimeEntries = new ArrayList();
        Calendar calendar = Calendar.getInstance();
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        PrayerTimesDataSource prayerTimesDataSource = new PrayerTimesDataSource(context);
        DailyPrayerTimes dailyPrayerTimes = prayerTimesDataSource.getTimingsForDay(dayOfYear);

        String fajarTimeString = dailyPrayerTimes.fajar;
        String duhrTimeString = dailyPrayerTimes.duhr;
        String asrShafiTimeString = dailyPrayerTimes.asrShafi;
        String asrHanafiTimeString = dailyPrayerTimes.asrHanafi;
        String magribTimeString = dailyPrayerTimes.magrib;
        String ishaTimeString = dailyPrayerTimes.isha;

        String adhanOptionAsr = MySettingsActivity.getStringPreference(context, "lstAsrNotifications");
        // An empty setting value appears in both option lists, so it schedules both Asr variants,
        // as Both does. For example, Hanafi matches only the second list and gives five entries,
        // while Both gives six.
        List<String> asrShafiOptions = Arrays.asList("", "Both", "Shafi");
        List<String> asrHanafiOptions = Arrays.asList("", "Both", "Hanafi");

        // These names go into action strings and PT_SALAH_NAME_ keys, so they must stay identical
        // to the names in SalahNotificationReceiver.cancelAllAlarms.
        salahTimeEntries.add(new SalahTimeEntry("Fajar", fajarTimeString, 78601));
        salahTimeEntries.add(new SalahTimeEntry("Duhr", duhrTimeString, 78602));
        if (AppUtils.containsIgnoreCase(asrShafiOptions, adhanOptionAsr)) {
            salahTimeEntries.add(new SalahTimeEntry("Asr (Shafi)", asrShafiTimeString, 786031));
        }
        if (AppUtils.containsIgnoreCase(asrHanafiOptions, adhanOptionAsr)) {
            salahTimeEntries.add(new SalahTimeEntry("Asr (Hanafi)", asrHanafiTimeString, 78603));
        }
        salahTimeEntries.add(new SalahTimeEntry("Magrib", magribTimeString, 78604));
        salahTimeEntries.add(new SalahTimeEntry("Isha", ishaTimeString, 78605));
        return salahTimeEntries;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // From Android 12, exact alarms need permission. Without it the method returns here,
            // which also skips the next-day rescheduling in the second try block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                LogHelper.logInfo(className, "onReceive", "Seems like we don't have permission to set exact alarm.");
                return;
            }
            Calendar triggerAt = Calendar.getInstance();
            triggerAt.setTimeInMillis(System.currentTimeMillis());

            // The setting is re-read on every run and copied into the shared static flag. When it
            // is off, no prayer alarms are set, but the next night's run is still queued below.
            MainActivity.isPrayerAlarmEnabled = MySettingsActivity.getBooleanPreference(context, "chkSalahNotification");
            String log = "";
            if (MainActivity.isPrayerAlarmEnabled) {
                PreferenceStore preferenceStore = new PreferenceStore(context);
                List salahTimeEntries = getSalahAlarms(context);
                for (Object object : salahTimeEntries) {
                    SalahTimeEntry timeEntry = (SalahTimeEntry) object;
                    // Each parsed clock time is applied to today's date in the reused triggerAt;
                    // for example, a Duhr time parsed as 13:15 gives today at 13:15:00.
                    LocalTime clockTime = AppUtils.parseTimeValue(timeEntry.getTime());
                    LogHelper.logInfo(className, "onReceive", clockTime.toString());
                    triggerAt.set(Calendar.HOUR_OF_DAY, clockTime.getHourOfDay());
                    triggerAt.set(Calendar.MINUTE, clockTime.getMinuteOfHour());
                    triggerAt.set(Calendar.SECOND, 0);
                    String triggerAtDateString = AppUtils.usDateTimeFormatter.format(triggerAt.getTime());
                    // Set PendingIntent to execute SalahNotificationReceiver
                    String message = String.format("%-8s alarm - %-13s - %s", timeEntry.getName(), triggerAt.getTimeInMillis(), triggerAtDateString);
                    // An entry is scheduled when the start millis of the difference between now
                    // and its trigger time is at least -3,600,000 ms, which is minus one hour.
                    // Entries that fail this test are only logged as NOT SET.
                    if (AppUtils.getTimeDifference(new Date(), triggerAt.getTime()).getStartMillis() >= -3600000L) {
                        Intent alarmIntent = new Intent(context, SalahNotificationReceiver.class);
                        // Intent matching compares the action and target but not extras. The name
                        // suffix plus the distinct request code therefore keep the five or six
                        // prayer alarms from replacing one another.
                        alarmIntent.setAction(context.getString(R.string.prayer_timings_action) + "_" + timeEntry.getName());
                        alarmIntent.putExtra("com.talrevik.canadamosquesfinder.SALAH_CODE_EXTRA_INT", timeEntry.getCode());
                        alarmIntent.putExtra("com.talrevik.canadamosquesfinder.SALAH_NAME_EXTRA_STR", timeEntry.getName());
                        // Millis of day fit in an int (at most 86,399,999), so the receiver can
                        // read them with getIntExtra; for example, 13:15 is 47,700,000.
                        alarmIntent.putExtra("com.talrevik.canadamosquesfinder.SALAH_TIME_EXTRA_MILLIS", clockTime.getMillisOfDay());
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, timeEntry.getCode(), alarmIntent, AppUtils.getPendingIntentFlagsLegacy());
                        // Exact and allowed while idle, so the notification comes at the prayer
                        // time even in Doze; a trigger time already past is delivered at once.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt.getTimeInMillis(), pendingIntent);
                        log += String.format("\nSET: %s", message);
                        // Records when each prayer alarm was last set; cancelAllAlarms reads these
                        // values only to log them.
                        preferenceStore.putString("PT_SALAH_NAME_" + timeEntry.getName(), String.format("%-13s - %s", triggerAt.getTimeInMillis(), triggerAtDateString));
                    } else {
                        log += String.format("\nNOT SET: %s", message);
                    }

                }
                LogHelper.logInfo(className, "onReceive", log);
            }
        } catch (Exception ex) {
            LogHelper.logError(className, "onReceive", ex);
        }
        try {
            // Set the alarm for next day, also when today's alarms failed above
            Calendar tomorrow = Calendar.getInstance();
            // Adds one calendar day to now, and setAlarm then moves the clock to 01:30; for
            // example, a run on the 14th queues the 15th at 01:30.
            tomorrow.add(Calendar.DATE, 1);
            setAlarm(context, tomorrow);
        } catch (Exception ex) {
            LogHelper.logError(className, "onReceive", ex);
        }

    }

    /**
     * Queues the next run of this receiver at 01:30 on the date of triggerAt, or today when
     * triggerAt is null, and modifies the passed Calendar in place. For example, a null triggerAt
     * at 09:00 targets 01:30 today, which has already passed, so the alarm fires at once and the
     * daily cycle starts immediately.
     */
    public void setAlarm(Context context, Calendar triggerAt) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            LogHelper.logInfo(className, "setAlarm", "Seems like we don't have permission to set exact alarm.");
            return;
        }
        if (triggerAt == null) {
            triggerAt = Calendar.getInstance();
            triggerAt.setTimeInMillis(System.currentTimeMillis());
            LogHelper.logInfo(className, "setAlarm", "Setting alarm for first time");
        }
        Intent alarmIntent = new Intent(context, PrayerTimingsReceiver.class);
        alarmIntent.setAction(context.getString(R.string.prayer_timings_action));
        // Request code 786 and this action must match cancelAlarm. Repeated calls address the same
        // PendingIntent, so a new alarm replaces the old one instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 786, alarmIntent, AppUtils.getPendingIntentFlagsLegacy());
        // Only hour and minute are set; seconds and milliseconds stay as they were in triggerAt.
        triggerAt.set(Calendar.HOUR_OF_DAY, 1);
        triggerAt.set(Calendar.MINUTE, 30);
        String triggerAtDateString = AppUtils.usDateTimeFormatter.format(triggerAt.getTime());
        // Unlike the per-prayer alarms, this one is inexact: it may be delivered somewhat after
        // 01:30, but it can still fire while the device is idle.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt.getTimeInMillis(), pendingIntent);
        PreferenceStore preferenceStore = new PreferenceStore(context);
        // The boot receiver is enabled once per set/cancel cycle; cancelAlarm clears
        // PT_IS_ALARM_BOOT_SET, so the next setAlarm enables it again.
        if (!preferenceStore.getBoolean("PT_IS_ALARM_BOOT_SET")) {
            ComponentName receiver = new ComponentName(context, PrayerTimingsBootReceiver.class);
            context.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            preferenceStore.putBoolean("PT_IS_ALARM_BOOT_SET", true);
        }
        preferenceStore.putInt("PT_ALARM_APP_VERSION", AppVersionHelper.getVersionCode(context));
        preferenceStore.putBoolean("PT_IS_ALARM_SET", true);
        preferenceStore.putString("PT_ALARM_TIME", triggerAtDateString);
        String message = String.format("Alarm - setAlarm - %s - %s", className, triggerAtDateString);
        LogHelper.logInfo(className, "setAlarm", message);
    }

    public void cancelAlarm(Context context) {
        LogHelper.logInfo(className, "cancelAlarm", "CANCEL ALARM IS TRIGGERING.....");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // All clean-up, including the flags and the per-prayer alarms, runs only when an
        // AlarmManager was obtained.
        if (alarmManager != null) {
            Intent intent = new Intent(context, PrayerTimingsReceiver.class);
            intent.setAction(context.getString(R.string.prayer_timings_action));
            PendingIntent sender = PendingIntent.getBroadcast(context, 786, intent, AppUtils.getPendingIntentFlagsLegacy());
            if (sender != null) {
                alarmManager.cancel(sender);
                sender.cancel();
            }
            // Disable the boot receiver so the alarm is not restored at boot time.
            ComponentName receiver = new ComponentName(context, PrayerTimingsBootReceiver.class);
            context.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            PreferenceStore preferenceStore = new PreferenceStore(context);
            preferenceStore.putBoolean("PT_IS_ALARM_SET", false);
            preferenceStore.putBoolean("PT_IS_ALARM_BOOT_SET", false);
            SalahNotificationReceiver salahNotificationReceiver = new SalahNotificationReceiver();
            // Also removes per-prayer alarms already scheduled for today, which would otherwise
            // still fire.
            salahNotificationReceiver.cancelAllAlarms(context);
        }
    }
}

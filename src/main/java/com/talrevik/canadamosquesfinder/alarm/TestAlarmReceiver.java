/*
 * Test path for the alarm machinery. setAlarm schedules an exact wake-up alarm aimed at this
 * receiver, and each time that alarm fires, onReceive schedules two short test notifications
 * through TestNotificationReceiver. A TEST_ALARM_COUNT counter in PreferenceStore lets onReceive
 * re-arm itself only while the stored count is below one. setAlarm also enables TestBootReceiver
 * and records the alarm state under TEST_ keys.
 */
package com.talrevik.canadamosquesfinder.alarm;

import app.masjid.actions.AppUtils;
import app.masjid.actions.AppVersionHelper;
import app.masjid.actions.LogHelper;
import app.masjid.actions.PreferenceStore;
import app.masjid.actions.ToastUtils;

import org.joda.time.LocalTime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talrevik.canadamosquesfinder.R;

import java.util.Calendar;

public class TestAlarmReceiver extends BroadcastReceiver {

    private final String className = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // On Android 12 and later, without the exact-alarm permission nothing is scheduled
            // here, not even the re-arm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                LogHelper.logInfo(className, "onReceive", "Seems like we don't have permission to set exact alarm.");
                return;
            }

            Calendar triggerAt = Calendar.getInstance();
            triggerAt.setTimeInMillis(System.currentTimeMillis());
            // Schedules two alarms, 5 s and 10 s from now. Each has its own action suffix (_1, _2)
            // and request code (10, 20), so the second does not replace the first.
            for (int index = 1; index <= 2; index++) {
                Intent alarmIntent = new Intent(context, TestNotificationReceiver.class);
                alarmIntent.setAction(context.getString(R.string.test_alarm_action) + "_" + index);
                alarmIntent.putExtra("com.talrevik.canadamosquesfinder.TEST_EXTRA_INT", index);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, index * 10, alarmIntent, AppUtils.getPendingIntentFlagsLegacy());
                triggerAt.setTimeInMillis(System.currentTimeMillis() + (index * 5000));
                // set is inexact from API 19 on, so these test alarms may arrive later than 5 or
                // 10 seconds.
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt.getTimeInMillis(), pendingIntent);
            }
            PreferenceStore preferenceStore = new PreferenceStore(context);
            // With a stored count of 0 the alarm re-arms once and the count becomes 1. After that,
            // no further re-arm happens until the key is reset.
            int setCount = preferenceStore.getInt("TEST_ALARM_COUNT");
            if (setCount < 1) {
                // The 30 seconds added here does not reach the alarm time, because setAlarm
                // replaces any non-null triggerAt with now plus 15 seconds.
                triggerAt.add(Calendar.SECOND, 30);
                setAlarm(context, triggerAt);
                preferenceStore.putInt("TEST_ALARM_COUNT", setCount + 1);
            }
        } catch (Exception ex) {
            LogHelper.logError(className, "onReceive", ex);
        }
    }

    public void setAlarm(Context context, Calendar triggerAt) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            LogHelper.logInfo(className, "setAlarm", "Seems like we don't have permission to set exact alarm.");
            return;
        }

        // A null triggerAt fires at the current time; any other value is overwritten, so a call at
        // 10:00:00 fires at 10:00:15.
        if (triggerAt == null) {
            triggerAt = Calendar.getInstance();
            triggerAt.setTimeInMillis(System.currentTimeMillis());
            LogHelper.logInfo(className, "setAlarm", "Setting alarm for first time");
        } else {
            triggerAt.setTimeInMillis(System.currentTimeMillis() + (15 * 1000L));
        }
        Intent alarmIntent = new Intent(context, TestAlarmReceiver.class);
        alarmIntent.setAction(context.getString(R.string.test_alarm_action));
        // Request code 54321 with this action identifies the alarm, so a second setAlarm replaces
        // the pending one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 54321, alarmIntent, AppUtils.getPendingIntentFlagsImmutable());
        new LocalTime();
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt.getTimeInMillis(), pendingIntent);
        ComponentName receiver = new ComponentName(context, TestBootReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // The stored and toasted time uses the short time formatter, not the date-time format the
        // other receivers store.
        String triggerAtDateString = AppUtils.timeFormatter.format(triggerAt.getTime());
        PreferenceStore preferenceStore = new PreferenceStore(context);
        preferenceStore.putInt("TEST_ALARM_APP_VERSION", AppVersionHelper.getVersionCode(context));
        preferenceStore.putBoolean("TEST_IS_ALARM_SET", true);
        preferenceStore.putString("TEST_ALARM_TIME", triggerAtDateString);
        String message = String.format("Alarm is set in setAlarm method in %s for %s", className, triggerAtDateString);
        ToastUtils.showToast(context, message);
        LogHelper.logInfo(className, "setAlarm", message);
    }
}

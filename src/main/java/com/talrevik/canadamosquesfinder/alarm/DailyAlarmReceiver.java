/*
 * Schedules, runs and cancels a once-a-day broadcast that starts DailySchedulingService. setAlarm
 * registers an inexact repeating alarm aimed back at this receiver, enables DailyBootReceiver and
 * records the alarm state in PreferenceStore. cancelAlarm rebuilds the same PendingIntent to
 * remove that alarm, disables the boot receiver and clears the flags. When the alarm fires,
 * onReceive hands the work to the service instead of doing it inside the receiver.
 */
package com.talrevik.canadamosquesfinder.alarm;

import app.masjid.actions.AppUtils;
import app.masjid.actions.AppVersionHelper;
import app.masjid.actions.LogHelper;
import app.masjid.actions.PreferenceStore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.talrevik.canadamosquesfinder.R;

import java.util.Calendar;

public class DailyAlarmReceiver extends BroadcastReceiver {

    private final String className = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent dailyService = new Intent(context, DailySchedulingService.class);
        LogHelper.logInfo(className, "onReceive", "Daily maintenance service has started.");
        // Only starts the service; the month check and any fetch run later in
        // DailySchedulingService on its own worker thread.
        context.startService(dailyService);
    }

    public void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, DailyAlarmReceiver.class);
        alarmIntent.setAction(context.getString(R.string.daily_alarm_action));
        // Request code 98745, together with this action and target class, identifies the
        // PendingIntent, so cancelAlarm must build it with the same three values or its cancel
        // will not match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 98745, alarmIntent, AppUtils.getPendingIntentFlagsLegacy());
        Calendar calendar = Calendar.getInstance();
        // First run 15 seconds from now, then once a day.
        calendar.setTimeInMillis(System.currentTimeMillis() + 15000L);
        // Inexact repeating lets the system shift each delivery to batch wakeups, so the daily run
        // has no fixed clock time; RTC_WAKEUP wakes the device when it fires.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        PreferenceStore preferenceStore = new PreferenceStore(context);
        ComponentName receiver = new ComponentName(context, DailyBootReceiver.class);
        // The boot receiver is enabled here and disabled in cancelAlarm, so it stays active only
        // while this alarm is meant to exist.
        context.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // The first trigger time, about 15 seconds ahead, is stored in US date-time format
        // together with the app version code and the set flag.
        String alarmTimeString = AppUtils.usDateTimeFormatter.format(calendar.getTime());
        preferenceStore.putInt("ALARM_APP_VERSION", AppVersionHelper.getVersionCode(context));
        preferenceStore.putBoolean("IS_ALARM_SET", true);
        preferenceStore.putString("ALARM_TIME", alarmTimeString);
    }

    public void cancelAlarm(Context context) {
        LogHelper.logInfo(className, "cancelAlarm", "CANCEL ALARM IS TRIGGERING.....");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With a null AlarmManager nothing is cancelled, the boot receiver stays enabled and both
        // flags keep their values.
        if (alarmManager != null) {
            Intent intent = new Intent(context, DailyAlarmReceiver.class);
            intent.setAction(context.getString(R.string.daily_alarm_action));
            PendingIntent sender = PendingIntent.getBroadcast(context, 98745, intent, AppUtils.getPendingIntentFlagsLegacy());
            if (sender != null) {
                alarmManager.cancel(sender);
                sender.cancel();
            }
            // Disable the boot receiver so the alarm is not restored at boot time.
            ComponentName receiver = new ComponentName(context, DailyBootReceiver.class);
            context.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            PreferenceStore preferenceStore = new PreferenceStore(context);
            preferenceStore.putBoolean("IS_ALARM_SET", false);
            preferenceStore.putBoolean("IS_ALARM_BOOT_SET", false);
        }
    }
}

/*
 * Shows a prayer notification when one of the per-prayer alarms set by PrayerTimingsReceiver
 * fires, and cancels those alarms on request. onReceive turns the intent extras (code, name,
 * millis of day) into a notification that opens PrayersTimings. cancelSalahAlarm rebuilds a
 * PendingIntent with the same action suffix and request code the scheduler used, so AlarmManager
 * can match and drop it. cancelAllAlarms applies that cancel to every prayer.
 */
package com.talrevik.canadamosquesfinder.alarm;

import app.address.SalahTimeEntry;

import app.masjid.actions.AppUtils;
import app.masjid.actions.LogHelper;
import app.masjid.actions.NotificationHelper;
import app.masjid.actions.PreferenceStore;

import org.joda.time.LocalTime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;
import com.talrevik.canadamosquesfinder.sections.MySettingsActivity;
import com.talrevik.canadamosquesfinder.sections.PrayersTimings;

import java.util.List;

public class SalahNotificationReceiver extends BroadcastReceiver {

    private final String className = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Because the setting is checked again here, alarms that are already scheduled show
            // nothing once notifications are switched off.
            MainActivity.isPrayerAlarmEnabled = MySettingsActivity.getBooleanPreference(context, "chkSalahNotification");
            if (MainActivity.isPrayerAlarmEnabled) {
                PreferenceStore preferenceStore = new PreferenceStore(context);
                // The request code becomes the notification id, so each prayer has its own
                // notification and a repeat of the same prayer replaces it; a missing extra gives
                // 0.
                int requestCode = intent.getIntExtra("com.talrevik.canadamosquesfinder.SALAH_CODE_EXTRA_INT", 0);
                int timeMillis = intent.getIntExtra("com.talrevik.canadamosquesfinder.SALAH_TIME_EXTRA_MILLIS", 0);
                String salahName = intent.getStringExtra("com.talrevik.canadamosquesfinder.SALAH_NAME_EXTRA_STR");
                String cityCountry = preferenceStore.getString("PT_CITY_COUNTRY");
                // Rebuilds the clock time from millis of day, so 47,700,000 becomes 13:15 in the
                // app's time pattern; a missing extra gives midnight.
                String message = String.format("Time to pray %s at %s", salahName, new LocalTime(0, 0, 0).withMillisOfDay(timeMillis).toString(AppUtils.timeFormatPattern));
                String bigTextMessage = String.format("View Prayer Timings for %s.", cityCountry);
                Intent resultIntent = new Intent(context, PrayersTimings.class);
                NotificationHelper notificationHelper = new NotificationHelper(context);
                notificationHelper.setSmallIcon(R.drawable.mosque_notification_icon_30x30);
                notificationHelper.setLargeIcon(R.drawable.mosque_launcher_icon);
                notificationHelper.setAutoCancel(true);
                notificationHelper.setContentText(message);
                notificationHelper.setBigText(bigTextMessage);
                notificationHelper.setContentIntent(resultIntent);
                notificationHelper.setNotificationId(requestCode);
                // Vibration follows the separate chkVibrateOnNotification setting, read at the
                // moment the notification is shown.
                notificationHelper.showNotification(MySettingsActivity.getBooleanPreference(context, "chkVibrateOnNotification"));
                LogHelper.logInfo(className, "onReceive", message);
            }
        } catch (Exception ex) {
            LogHelper.logError("SalahNotificationReceiver", "onReceive", ex);
        }
    }

    /**
     * Matches an alarm set in PrayerTimingsReceiver.onReceive only when salahName and salahCode
     * are the same pair used there. Extras take no part in the match, so they are not added again.
     */
    public void cancelSalahAlarm(Context context, String salahName, int salahCode) {
        Intent alarmIntent = new Intent(context, SalahNotificationReceiver.class);
        alarmIntent.setAction(context.getString(R.string.prayer_timings_action) + "_" + salahName);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, salahCode, alarmIntent, AppUtils.getPendingIntentFlagsLegacy());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (pendingIntent != null && alarmManager != null) {
            // Cancelling when no alarm is pending for this PendingIntent does nothing, so this can
            // be called for a prayer that was never set.
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Logs the last scheduled time stored for every prayer name. It then cancels the entries
     * getSalahAlarms returns for the current Asr setting, and both Asr alarms whatever the setting.
     */
    public void cancelAllAlarms(Context context) {
        PreferenceStore preferenceStore = new PreferenceStore(context);
        String[] allSalahs = new String[]{
                "Fajar",
                "Duhr",
                "Asr (Shafi)",
                "Asr (Hanafi)",
                "Magrib",
                "Isha"};
        for (String salahName : allSalahs) {
            String setAt = preferenceStore.getString("PT_SALAH_NAME_" + salahName);
            String message = String.format("%-10s - %s", salahName, setAt);
            LogHelper.logInfo(className, "cancelAllAlarms", message);
        }
        List salahTimeEntries = PrayerTimingsReceiver.getSalahAlarms(context);
        for (Object object : salahTimeEntries) {
            SalahTimeEntry timeEntry = (SalahTimeEntry) object;
            cancelSalahAlarm(context, timeEntry.getName(), timeEntry.getCode());
        }
        // These fixed codes repeat the ones in getSalahAlarms, so an Asr alarm set under an
        // earlier setting, for example Both before a switch to Hanafi, is still cancelled.
        cancelSalahAlarm(context, "Asr (Shafi)", 786031);
        cancelSalahAlarm(context, "Asr (Hanafi)", 78603);
    }

}

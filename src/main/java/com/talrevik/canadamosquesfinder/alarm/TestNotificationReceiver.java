/*
 * Displays a test notification each time a test alarm from TestAlarmReceiver fires. The
 * notification shows the alarm's index and the current time, and vibrates according to the
 * chkVibrateOnNotification setting.
 */
package com.talrevik.canadamosquesfinder.alarm;

import app.masjid.actions.AppUtils;
import app.masjid.actions.LogHelper;
import app.masjid.actions.NotificationHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrevik.canadamosquesfinder.R;
import com.talrevik.canadamosquesfinder.sections.MySettingsActivity;

import java.util.Calendar;

public class TestNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Holds index 1 or 2 as set by TestAlarmReceiver; a missing extra gives 0.
            int testIndex = intent.getIntExtra("com.talrevik.canadamosquesfinder.TEST_EXTRA_INT", 0);
            String title = String.format("Test Title %s", testIndex);
            String message = String.format("Test message %s - %s.", testIndex, AppUtils.usDateTimeFormatter.format(Calendar.getInstance().getTime()));
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.setSmallIcon(R.drawable.mosque_notification_icon_30x30);
            notificationHelper.setLargeIcon(R.drawable.mosque_launcher_icon);
            notificationHelper.setAutoCancel(true);
            notificationHelper.setContentText(title);
            notificationHelper.setBigText(message);
            // Math.random lies in [0, 1), so the id after truncation is 0 to 59. Two test
            // notifications usually get separate ids but may share one and replace each other.
            double randomId = 60 * Math.random();
            notificationHelper.setNotificationId((int) randomId);
            notificationHelper.showNotification(MySettingsActivity.getBooleanPreference(context, "chkVibrateOnNotification"));

        } catch (Exception ex) {
            LogHelper.logError("TestNotificationReceiver", "onReceive", ex);
        }
    }
}

/*
 * Acts only on the boot-completed action and ignores every other broadcast. A new
 * DailyAlarmReceiver is made just to call setAlarm, because AlarmManager alarms are cleared when
 * the device restarts.
 */
package com.talrevik.canadamosquesfinder.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Enabled by DailyAlarmReceiver while its alarm is set: after a reboot it sets the daily maintenance alarm again.
 */
public class DailyBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            DailyAlarmReceiver dailyAlarmReceiver = new DailyAlarmReceiver();
            dailyAlarmReceiver.setAlarm(context);
        }
    }
}

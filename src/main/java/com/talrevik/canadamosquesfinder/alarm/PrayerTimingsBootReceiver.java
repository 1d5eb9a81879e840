/*
 * Ignores every broadcast except boot completion. It then sets the alarm again through a new
 * PrayerTimingsReceiver, passing null as setAlarm's second argument, because AlarmManager alarms
 * do not survive a restart.
 */
package com.talrevik.canadamosquesfinder.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Enabled by PrayerTimingsReceiver while its alarm is set: after a reboot it sets the prayer timings alarm again.
 */
public class PrayerTimingsBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            PrayerTimingsReceiver prayerTimingsReceiver = new PrayerTimingsReceiver();
            prayerTimingsReceiver.setAlarm(context, null);
        }
    }
}

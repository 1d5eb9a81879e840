/*
 * Reacts only to the boot-completed action. A new TestAlarmReceiver sets the alarm again with null
 * as its second argument, since AlarmManager alarms are lost on restart.
 */
package com.talrevik.canadamosquesfinder.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Enabled by TestAlarmReceiver while its alarm is set: after a reboot it sets the test alarm again.
 */
public class TestBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            TestAlarmReceiver testAlarmReceiver = new TestAlarmReceiver();
            testAlarmReceiver.setAlarm(context, null);
        }
    }
}

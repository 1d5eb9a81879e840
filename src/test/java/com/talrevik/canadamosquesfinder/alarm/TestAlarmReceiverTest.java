/*
 * Robolectric tests of TestAlarmReceiver's self-renewing alarm chain, driven through the shadow
 * AlarmManager and NotificationManager. setAlarm schedules a first alarm, and firing it schedules
 * two notification alarms plus one renewal of itself. fireNext fires whichever alarm is due first
 * and reports the titles then posted. Each test sets the exact-alarm permission flag before
 * touching the receiver, because scheduling depends on it.
 */
package com.talrevik.canadamosquesfinder.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestAlarmReceiverTest {

    /**
     * JUnit builds a new instance for every test, so these services are looked up afresh each time
     * rather than shared between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Fires the earliest alarm and returns the titles of the notifications then shown. */
    private List<String> fireNext() {
        // peekNextScheduledAlarm gives the alarm with the earliest trigger time, so repeated calls
        // walk the chain in time order.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // Idling the main looper runs work the receiver posted, so notifications exist before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        // Every notification still posted is collected, so titles from earlier firings remain
        // until cancelAll clears them.
        for (Notification n : shadowOf(notifications).getAllNotifications()) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    @Test
    public void setAlarmStartsTheChainOfTwoTestNotificationsWhichRunsTwice() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        new TestAlarmReceiver().setAlarm(app, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm is set in setAlarm method in TestAlarmReceiver for "));

        // the test alarm sets the two notifications 5 and 10 seconds later, and itself again once
        assertTrue(fireNext().isEmpty());
        // The three are the notifications due 5 and 10 seconds later plus the renewed test alarm.
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(fireNext().contains("Test Title 1"));
        assertTrue(fireNext().contains("Test Title 2"));

        // Clearing here is what lets the next fireNext return an empty list.
        notifications.cancelAll();
        assertTrue(fireNext().isEmpty());
        // Only two are left because this second run of the test alarm does not renew itself again.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(fireNext().contains("Test Title 1"));
        assertTrue(fireNext().contains("Test Title 2"));
        // Nothing is left to fire, so the chain ends after exactly two rounds.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void withoutTheExactAlarmPermissionNothingIsSet() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        new TestAlarmReceiver().setAlarm(app, null);
        // Even a direct onReceive, with a null intent, schedules nothing while the permission is
        // refused.
        new TestAlarmReceiver().onReceive(app, null);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}

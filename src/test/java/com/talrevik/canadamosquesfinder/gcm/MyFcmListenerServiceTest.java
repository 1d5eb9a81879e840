/*
 * Robolectric tests of MyFcmListenerService against the shared test API server. A new token is
 * sent to the server, stored as registeredID, and broadcast locally, after which settings can copy
 * it and a masjid subscription uses it. Data messages become notifications that open MainActivity
 * or Announcements depending on the isMasjidAnnouncement flag. A CLEAR_PRAYER_TIMES message only
 * empties the stored timings. Because registration and subscription finish asynchronously, results
 * are checked only after TestApi.await has seen its condition hold.
 */
package com.talrevik.canadamosquesfinder.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;
import com.talrevik.canadamosquesfinder.sections.Announcements;
import com.talrevik.canadamosquesfinder.sections.MySettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import apiserver.ApiServer;
import app.address.DailyPrayerTimes;
import app.address.Mosque;
import app.callback.ResultLauncher;
import app.data.PrayerTimesDataSource;
import app.masjid.actions.PreferenceStore;
import app.masjid.actions.SharedClickHandler;
import app.model.ActionType;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    private ApiServer server;
    private Application app;
    private PreferenceStore prefs;
    private MyFcmListenerService service;

    @Before
    public void setUp() throws Exception {
        server = TestApi.server();
        app = RuntimeEnvironment.getApplication();
        prefs = new PreferenceStore(app);
        // The service is built and created fresh for every test, so no listener state carries over
        // between tests.
        service = Robolectric.buildService(MyFcmListenerService.class).create().get();
    }

    /** A data message as Firebase hands it to the service. */
    private static RemoteMessage push(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments are read in key/value pairs; an odd count would make the read of i + 1 run
        // past the array.
        for (int i = 0; i < keysAndValues.length; i += 2) builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        return builder.build();
    }

    private List<Notification> notifications() {
        // These are the notifications the shadow NotificationManager currently holds.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Starts MainActivity and agrees to the licence. */
    private static ActivityController<MainActivity> startMain() {
        // setup() takes the activity through create, start and resume, and the licence dialog is
        // the first dialog shown, so its positive button accepts the licence.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return main;
    }

    @Test
    public void newTokenIsRegisteredAnnouncedCopiedAndUsedForASubscription() throws Exception {
        // A one-element array lets the anonymous receiver change a count that the await lambda can
        // read.
        int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("registrationComplete"));
        service.onNewToken("token-1");
        // Waiting for exactly one broadcast also shows that registering the token announced it
        // only once.
        TestApi.await(() -> broadcasts[0] == 1);
        assertTrue(server.registrations.contains("token-1"));
        assertEquals("token-1", prefs.getString("registeredID"));

        // The settings screen reads the stored token, and its prefCopyToken preference places it
        // on the clipboard.
        MySettingsActivity settings = Robolectric.buildActivity(MySettingsActivity.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference("prefCopyToken").performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("token-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The ResultLauncher stores its first argument here, and the null check below tells when
        // the subscription reply has arrived.
        Object[] answer = new Object[1];
        Mosque masjid = new Mosque(1, "Downtown Sample Masjid", "100", "Example Street", "Toronto", "Ontario", "M5H 1A1",
                null, null, null, 43.6534, -79.3841, true, 0f);
        // ADD_ALERT first asks for confirmation, and only the dialog's positive button sends the
        // subscription for masjid 1.
        new SharedClickHandler(settings, (ResultLauncher) (type, args) -> answer[0] = args[0]).handleClick(masjid, ActionType.ADD_ALERT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApi.await(() -> answer[0] != null);
        assertEquals("You will receive announcements from Downtown Sample Masjid.", answer[0]);
        // The server keeps the masjid ids subscribed for each token, and here that is just {1}.
        assertEquals(Collections.singleton(1), server.subscriptions.get("token-1"));
    }

    @Test
    public void aTokenKeptWhileUnregisteredIsRegisteredAtTheNextStart() throws Exception {
        // A stored App_Version together with a DEVICE_TOKEN but no registeredID is the state of a
        // token that was kept while unregistered.
        prefs.putInt("App_Version", 1);
        prefs.putString("DEVICE_TOKEN", "token-2");
        startMain();
        // Registration runs when MainActivity starts, so the test waits until registeredID matches
        // the kept token.
        TestApi.await(() -> prefs.getString("registeredID").equals("token-2"));
        assertTrue(server.registrations.contains("token-2"));
    }

    @Test
    public void masjidAnnouncementIsNotifiedAndShownOnceByMainActivity() {
        // isMasjidAnnouncement=true makes the notification target MainActivity and keeps the
        // message for it to show.
        service.onMessageReceived(push("title", "Downtown Sample Masjid", "teaser", "Family night",
                "message", "Family night this Friday after Isha.", "isMasjidAnnouncement", "true"));
        Notification notification = notifications().get(0);
        assertEquals("Downtown Sample Masjid", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // After the licence is accepted, the latest dialog is the kept announcement, showing its
        // message and title.
        ActivityController<MainActivity> main = startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Family night this Friday after Isha.", ((TextView) dialog.findViewById(R.id.simpleTextView)).getText().toString());
        assertEquals("Downtown Sample Masjid", ((TextView) dialog.findViewById(R.id.titleTextView)).getText().toString());
        int shown = ShadowDialog.getShownDialogs().size();
        // Pausing and resuming must not add a dialog, which shows the kept announcement is used up
        // after one showing.
        main.pause().resume();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // without the masjid flag: nothing kept for MainActivity, and the notification opens Announcements
        service.onMessageReceived(push("title", "Welcome", "message", "Subscribe to a masjid's alerts."));
        // Without the flag, ANNOUNCEMENT_BY holds an empty string, so MainActivity has nothing to
        // show.
        assertEquals("", prefs.getString("ANNOUNCEMENT_BY"));
        assertEquals(Announcements.class.getName(), shadowOf(notifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void clearPrayerTimesPushEmptiesTheStoredTimes() {
        PrayerTimesDataSource timings = new PrayerTimesDataSource(app);
        // One row of timings is stored so that the clear can be seen to bring the count down to
        // zero.
        timings.saveTimings(new DailyPrayerTimes(1, "6:00", "7:50", "12:20", "14:40", "14:40", "15:20", "16:50", "18:30", ""));
        // Although the message also carries a title, the CLEAR_PRAYER_TIMES key makes the service
        // clear the timings and post no notification.
        service.onMessageReceived(push("CLEAR_PRAYER_TIMES", "SAMPLE", "title", "Sample"));
        assertEquals(0, timings.countTimings());
        assertTrue(notifications().isEmpty());
    }
}

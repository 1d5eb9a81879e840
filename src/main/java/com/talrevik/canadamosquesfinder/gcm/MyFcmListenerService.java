/*
 * Receives Firebase Cloud Messaging data messages and either clears stored prayer timings or turns
 * the payload fields into a notification. onMessageReceived converts the data map to JSON, sets
 * appContext, and passes five fields in a fixed order to sendNotification, which reads them by
 * position. appContext must be assigned before sendNotification runs, because the vibration
 * preference is read through it. onNewToken hands each refreshed token to DeviceRegistrar.
 */
package com.talrevik.canadamosquesfinder.gcm;

import app.masjid.actions.AppUtils;
import app.masjid.actions.LogHelper;
import app.masjid.actions.NotificationHelper;
import app.masjid.actions.PreferenceStore;
import app.data.PrayerTimesDataSource;
import app.registration.DeviceRegistrar;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;
import com.talrevik.canadamosquesfinder.sections.Announcements;
import com.talrevik.canadamosquesfinder.sections.MySettingsActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {
    private final String logTag = getClass().getSimpleName();

    Context appContext;

    /**
     * Returns "" for a missing key, so callers can use equals or isBlank on the result without
     * null checks.
     */
    private String getStringOrEmpty(JSONObject jo, String key) throws JSONException
    {
        return jo.has(key) ? jo.getString(key) : "";
    }

    private int getSmallIconRes()
    {
        return R.drawable.ic_stat_madinah;
    }

    /**
     * Create and show a notification containing the received message.
     *
     * @param message        message received.
     */
    private void sendNotification(String... message) {
        // The positions are title, teaser, message, sender and announcement flag. Blank entries
        // become null.
        if (message == null) return;
        try {
            String title = message.length > 0 && !AppUtils.isBlank(message[0]) ? message[0] : null;
            String teaser = message.length > 1 && !AppUtils.isBlank(message[1]) ? message[1] : null;
            String content = message.length > 2 && !AppUtils.isBlank(message[2]) ? message[2] : null;
            String msgFrom = message.length > 3 && !AppUtils.isBlank(message[3]) ? message[3] : null;
            String isMasjidAnnouncement = message.length > 4 && !AppUtils.isBlank(message[4]) ? message[4] : null;

            // The fallbacks run in this order so that content takes the original teaser rather
            // than the title. For example, with only a title "Eid" given, content stays null and
            // the teaser becomes "Eid".
            if (AppUtils.isBlank(content)) content = teaser;
            if (AppUtils.isBlank(teaser)) teaser = title;
            // A message without a title shows nothing and stores nothing.
            if (AppUtils.isBlank(title)) return;

            // Any non-blank flag value stores the title and content as the latest announcement
            // before the notification is built.
            if (!AppUtils.isBlank(isMasjidAnnouncement)) {
                PreferenceStore prefs = new PreferenceStore(this);
                prefs.putString("ANNOUNCEMENT_BY", title);
                prefs.putString("ANNOUNCEMENT_TEXT", content);
            }

            Intent intent = new Intent(this, AppUtils.isBlank(isMasjidAnnouncement)
                    ? Announcements.class : MainActivity.class);

            NotificationHelper mNotifyHelper = new NotificationHelper(this);

            mNotifyHelper.setSmallIcon(getSmallIconRes());
            mNotifyHelper.setLargeIcon(R.drawable.ic_launcher);
            mNotifyHelper.setAutoCancel(true);

            // The title goes in the content text line, the teaser in the notification title, and
            // the full content in the expanded text.
            mNotifyHelper.setContentText(title);
            mNotifyHelper.setBigText(content);
            mNotifyHelper.setTitle(teaser);
            mNotifyHelper.setContentIntent(intent);

            mNotifyHelper.showNotification(MySettingsActivity.getBooleanPreference(
                    appContext, "chkVibrateOnNotification"));

        } catch (Exception ex) {
            LogHelper.logError(logTag, "sendNotification", ex);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            super.onMessageReceived(message);
            message.getNotification();

            Map<String,String> data = message.getData();
            JSONObject json = new JSONObject(data);

            appContext = getApplicationContext();

            // A message whose data map is empty shows nothing.
            if (!data.isEmpty()) {
                String clearPrayerTimes = getStringOrEmpty(json, "CLEAR_PRAYER_TIMES");
                getStringOrEmpty(json, "CLEAR_REG_ID");

                LogHelper.logInfo(logTag, "onMessageReceived", "Received: " + data.toString());

                // Only the exact value "SAMPLE" clears the stored timings and suppresses the
                // notification. Any other value, including a missing key, falls through to the
                // notification.
                if (clearPrayerTimes.equals("SAMPLE")) {
                    new PrayerTimesDataSource(appContext).clearTimings();
                } else {
                    sendNotification(getStringOrEmpty(json, "title"),
                            getStringOrEmpty(json, "teaser"),
                            getStringOrEmpty(json, "message"),
                            getStringOrEmpty(json, "messageFrom"),
                            getStringOrEmpty(json, "isMasjidAnnouncement"));
                }
            }
        } catch (Exception ex) {
            // Any failure, including in the JSON conversion, is logged and the message is dropped.
            LogHelper.logError(logTag, "onMessageReceived", ex);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        appContext = getApplicationContext();
        DeviceRegistrar registrar = new DeviceRegistrar(this);
        registrar.registerToken(token);
    }

}

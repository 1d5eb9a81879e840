/*
 * Collects notification fields through setters, and showNotification then builds and posts one
 * notification. The channel depends on MainActivity.isVibrateEnabled. A tap opens the supplied
 * content intent, or MainActivity as a single-top activity when none was given. Failures while
 * building or posting are logged and not rethrown.
 */
package app.masjid.actions;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

public class NotificationHelper
{
    /**
     * notificationId defaults to 0, and a largeIconRes of 0 means no large icon. A color of 0 is
     * replaced by the primaryDark colour on the first show.
     */
    private int notificationId, iconRes, color, largeIconRes;
    private String title, bigText, contentText, subText;
    private final Context context;
    private Uri soundUri;
    private boolean autoCancel;
    private Intent contentIntent;
    public NotificationHelper(Context context)
    {
        this.context = context;
        // Notifications dismiss on tap unless setAutoCancel(false) is called.
        autoCancel = true;
    }

    public void setBigText(String bigText)
    {
        this.bigText = bigText;
    }

    public void setAutoCancel(boolean autoCancel)
    {
        this.autoCancel = autoCancel;
    }

    public void setContentIntent(Intent contentIntent)
    {
        this.contentIntent = contentIntent;
    }

    public void setLargeIcon(int largeIconRes)
    {
        this.largeIconRes = largeIconRes;
    }

    public void setNotificationId(int notificationId)
    {
        this.notificationId = notificationId;
    }

    public void setSmallIcon(int iconRes)
    {
        this.iconRes = iconRes;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setContentText(String contentText)
    {
        this.contentText = contentText;
    }

    public void showNotification(boolean notify)
    {
        try
        {
            // On Android O and later these ids must match channels registered with the system, and
            // those channels decide sound and vibration there.
            String channelId = "otd_notification";
            if (MainActivity.isVibrateEnabled)
            {
                channelId = "otd_notification_vibrate";
            }
            // The value from setContentText becomes the notification title, and the value from
            // setTitle becomes its body line.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(iconRes)
                .setContentTitle(contentText)
                .setContentText(title)
                .setAutoCancel(autoCancel)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            if (!AppUtils.isBlank(bigText))
            {
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
            }
            // Only positive resource ids are decoded.
            if (largeIconRes > 0 )
            {
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconRes));
            }

            // Stored back into the field, so the default persists for later shows.
            color = color != 0 ? color : ContextCompat.getColor(context, R.color.primaryDark);
            mBuilder.setColor(color);
            if (soundUri != null) mBuilder.setSound(soundUri);
            if (!AppUtils.isBlank(subText))
            {
                mBuilder.setGroup(subText);
            }
            // Before O, vibration is set per notification: {1000, 1000} waits one second and then
            // vibrates for one second. From O on, the channel governs vibration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && notify)
            {
                mBuilder.setVibrate(new long[]{1000, 1000});
            }
            Intent hIntent = contentIntent;
            if (hIntent == null)
            {
                hIntent = new Intent(context, MainActivity.class);
            }
            // SINGLE_TOP reuses a MainActivity already on top instead of stacking another.
            // addFlags also changes the caller's own contentIntent object.
            hIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 on every call means equal intents map to the same PendingIntent; the
            // flag handling comes from AppUtils.
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, hIntent, AppUtils.getPendingIntentFlagsLegacy());
            mBuilder.setContentIntent(mPendingIntent);
            Notification notification = mBuilder.build();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // A repeated notificationId replaces the earlier notification.
            notificationManager.notify(notificationId, notification);
        }
        catch (Exception e)
        {
            LogHelper.logError("CreateNotification", "showNotification", e);
        }
    }
}

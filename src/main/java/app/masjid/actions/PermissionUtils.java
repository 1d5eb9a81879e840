/*
 * Static checks that report whether the app currently holds the fine location,
 * notification-posting and external storage write permissions. Each compares
 * ContextCompat.checkSelfPermission against PERMISSION_GRANTED.
 */
package app.masjid.actions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public abstract class PermissionUtils {

    public static boolean hasFineLocation(Context context) {
        boolean hasFineLocationCompat = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasFineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // True only when both checks return PERMISSION_GRANTED.
        return ((hasFineLocationCompat) && (hasFineLocation));
    }

    public static boolean hasNotificationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
}

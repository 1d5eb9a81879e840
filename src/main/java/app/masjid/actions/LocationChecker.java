/*
 * Checks whether the GPS provider is on and offers a toast plus a Yes/No dialog asking the user to
 * turn location on. The constructor resolves the LocationManager and fixes the dialog text and
 * labels. promptEnableLocation casts the context to Activity, so it needs an Activity context.
 */
package app.masjid.actions;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

public class LocationChecker {

    private final Context context;
    private final LocationManager locationManager;
    private final DialogHelper dialogHelper;
    private final String message;
    private final String yesLabel;
    private final String noLabel;

    public LocationChecker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        message = "Your Location Services are off. For the app to run properly, you need to turn it on. Do you want to turn it on now?";
        yesLabel = "Yes";
        noLabel = "No";
        dialogHelper = new DialogHelper(context);
    }

    public boolean isGpsEnabled() {
        // Only the GPS provider is checked, so network-based location alone still counts as off.
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    public void promptEnableLocation() {
        ToastUtils.showLayoutToast(context, "We believe your GPS and/or WIFI/Data is not on.");
        dialogHelper.showSimpleDialog(message, true, yesLabel, noLabel, 4, 2, (Activity) context);
    }
}

// Stand-in for Google Play services' location library (com.google.android.gms.location), kept in stubs/
// because the real library only talks to the Play services app on a phone. It holds only what the app calls.
package com.google.android.gms.location;

import android.app.Activity;

/** Entry point: the clients are backed by Android's own LocationManager. */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}

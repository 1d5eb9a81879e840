// Stand-in for Google Play services' location library (com.google.android.gms.location), kept in stubs/
// because the real library only talks to the Play services app on a phone. It holds only what the app calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The settings are satisfied when LocationManager has an enabled provider other than the passive
 * one. Otherwise the task fails with an ApiException of status SETTINGS_CHANGE_UNAVAILABLE (no
 * resolution dialog is offered).
 */
public class SettingsClient {

    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The request is ignored: any enabled non-passive provider passes, while the library checks
     * what the request needs, such as a high-accuracy priority.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                return Tasks.forResult(new LocationSettingsResponse());
            }
        }
        return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
    }
}

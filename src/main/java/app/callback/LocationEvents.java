/*
 * Listener for location tracking: updates starting or stopping, services ready, permission denied,
 * each new fix, and address lookup results or errors.
 */
package app.callback;

import android.location.Address;
import android.location.Location;

public interface LocationEvents {

    void onLocationStarted();

    void onLocationStopped();

    void onServicesReady();

    void onPermissionDenied();


    void onLocationChanged(Location location);

    void onAddressResolved(Address address);

    void onAddressError(String message);

}

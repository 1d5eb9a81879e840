/*
 * Drives device location for an Activity that must also implement LocationEvents: it asks for
 * fine-location permission, checks that location is switched on and that the settings suffice,
 * then runs fused-provider updates and geocoding. As a lifecycle observer its onCreate registers
 * the permission request, whose answer feeds back into initializeLocationServices. That method
 * builds the client, request, callback and settings request in order, and only then can
 * startUpdates and stopUpdates work. Every incoming fix is merged through chooseBetterLocation
 * into lastLocation, which getCurrentLatLng and the reverse-geocoding task also read. Results and
 * failures go to the listener, and successful address lookups also store country and city in
 * preferences.
 */
package app.location;

import app.address.AddressInfo;

import app.masjid.actions.AppUtils;
import app.masjid.actions.LocationChecker;
import app.masjid.actions.LogHelper;
import app.masjid.actions.PermissionUtils;
import app.masjid.actions.PreferenceStore;
import app.masjid.actions.ToastUtils;

import app.callback.LocationEvents;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Locale;

public class LocationHandler implements DefaultLifecycleObserver {

    private final String logTag = "LocationHandler";
    /**
     * Static, so shared by every instance; holds the accuracy radius in meters of the latest
     * chosen fix and is updated whenever lastLocation is replaced from a callback.
     */
    public static float lastAccuracy;
    /**
     * Set to true only once initializeLocationServices has created the clients and request
     * objects.
     */
    public boolean isInitialized;
    public boolean permissionDenied;
    /**
     * True after updates are requested; becomes false only when the asynchronous removal task
     * completes.
     */
    public boolean isUpdating;
    private FusedLocationProviderClient fusedClient;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;
    private LocationCallback locationCallback;
    /**
     * The Activity itself, cast in the constructor; stays null if that cast fails.
     */
    LocationEvents listener;
    /**
     * Cached result of getCurrentLatLng, returned unchanged when no fix is available yet.
     */
    private LatLng lastLatLng;
    /**
     * Best fix seen so far, chosen by chooseBetterLocation from both periodic updates and
     * last-known lookups.
     */
    private Location lastLocation = null;
    private LocationChecker gpsHelper;

    private Activity activity;
    /**
     * Null until onCreate registers it, so permission requests need the lifecycle owner to have
     * been created first.
     */
    private ActivityResultLauncher<String> permissionLauncher;
    private ActivityResultRegistry resultRegistry;

    /**
     * If the Activity does not implement LocationEvents, the cast throws and the error is only
     * logged. listener, gpsHelper and resultRegistry then stay null.
     */
    public LocationHandler(Activity activity, ActivityResultRegistry resultRegistry) {
        // activity is assigned before the cast, so it is kept even when the cast throws.
        try {
            this.activity = activity;
            listener = (LocationEvents) activity;
            gpsHelper = new LocationChecker(activity);
            this.resultRegistry = resultRegistry;
        } catch (Exception e) {
            LogHelper.logError(logTag, "Constructor", e);
        }
    }

    /**
     * Must run before initializeLocationServices requests permission, because permissionLauncher
     * stays null until this registration. The result is delivered to onPermissionResult.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner lifecycleOwner) {
        // Register the location permission request with the lifecycle owner
        permissionLauncher = resultRegistry.register("KEY_LOCATION_PERMISSION", lifecycleOwner, new ActivityResultContracts.RequestPermission(), granted -> this.onPermissionResult(granted));
    }

    /**
     * Updates begin only after the settings check succeeds; initializeLocationServices must have
     * run first, or the null settings client throws inside requestUpdates and the error is just
     * logged.
     */
    public void startUpdates() {
        requestUpdates();
    }


    /**
     * Removal is asynchronous, so isUpdating stays true until the completion listener runs.
     */
    public void stopUpdates() {
        removeUpdates();
    }


    /**
     * Listeners are registered against the activity, so the Tasks API drops them when that
     * activity stops and the outcome is then not delivered.
     */
    private void requestUpdates() {
        try {
            settingsClient
                    .checkLocationSettings(settingsRequest)
                    .addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        @SuppressLint("MissingPermission")
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            // noinspection MissingPermission
                            LogHelper.logInfo(logTag, "startLocationUpdates", "All location settings are satisfied.");
                            // Permission can be revoked after initialization, and requesting
                            // updates without it would throw a SecurityException.
                            if (PermissionUtils.hasFineLocation(activity)) {
                                fusedClient.requestLocationUpdates(
                                        locationRequest, locationCallback, null);
                                isUpdating = true;
                                if (listener != null) {
                                    listener.onLocationStarted();
                                }
                            }
                        }
                    })
                    .addOnFailureListener(activity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Settings-check failures arrive as an ApiException whose status code
                            // selects the branch; status codes not handled below are silently
                            // ignored.
                            int statusCode = ((ApiException) e).getStatusCode();
                            switch (statusCode) {
                                // The user can fix the settings through a system dialog shown by
                                // the resolvable exception.
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    LogHelper.logInfo(logTag, "startLocationUpdates", "Location settings are not satisfied. Attempting to upgrade " +
                                            "location settings ");
                                    try {
                                        // Cast to a resolvable exception.
                                        ResolvableApiException resolvable = (ResolvableApiException) e;
                                        // Show the dialog by calling startResolutionForResult().
                                        resolvable.startResolutionForResult(
                                                activity,
                                                1);
                                    } catch (IntentSender.SendIntentException sie) {
                                        LogHelper.logInfo(logTag, "startLocationUpdates", "PendingIntent unable to execute request.");
                                    }
                                    break;
                                // No dialog can fix this case, so the user is only told by a
                                // toast.
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    String errorMessage = "Location settings are inadequate, and cannot be " +
                                            " fixed here. Fix in Settings.";
                                    LogHelper.logInfo(logTag, "startLocationUpdates", errorMessage);
                                    ToastUtils.showCustomToast(activity, errorMessage);
                            }

                        }
                    });
        } catch (Exception e) {
            // Also catches the null clients case when startUpdates runs before initialization.
            LogHelper.logError(logTag, "startPeriodicUpdates", e);
        }
    }

    private void removeUpdates() {
        try {
            // The completion listener fires whether removal succeeded or failed, so isUpdating
            // becomes false and the listener is notified either way.
            fusedClient.removeLocationUpdates(locationCallback).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    isUpdating = false;
                    if (listener != null) {
                        listener.onLocationStopped();
                    }
                }
            });
        } catch (Exception e) {
            LogHelper.logError(logTag, "stopPeriodicUpdates", e);
        }
    }

    /**
     * Wraps the current locationRequest, so it must run after createLocationRequest, as
     * initializeLocationServices orders it.
     */
    private void buildSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    private void createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Merges the newest fix from the batch with the previous best rather than
                // replacing it outright.
                lastLocation = chooseBetterLocation(locationResult.getLastLocation(), lastLocation);
                if (listener != null) {
                    LogHelper.logDebug(logTag, "createLocationCallback", "Location Updated...");
                    // lastAccuracy is only refreshed when a listener exists.
                    lastAccuracy = lastLocation.getAccuracy();
                    if (listener != null) {
                        listener.onLocationChanged(lastLocation);
                    }
                }

            }
        };
    }

    private void createLocationRequest() {
        // Intervals are read from LocationConstants at build time, so later changes to them do not
        // affect an existing request.
        locationRequest = new LocationRequest();

        // Seconds to milliseconds: 30 s gives a 30000 ms interval, and 20 s below gives a 20000 ms
        // fastest interval.
        locationRequest.setInterval(1000 * LocationConstants.intervalSeconds);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setFastestInterval(1000 * LocationConstants.fastestIntervalSeconds);
    }

    /**
     * Decides in order: age beyond one update interval, then accuracy, then provider. Example with
     * a 30 s interval: current fix at 0 ms with 10 m accuracy, new fix at 40000 ms with 50 m:
     * timeDelta 40000 exceeds 30000, so the new fix wins despite worse accuracy. Both callers pass
     * the lastLocation field as currentLocation, so the final return keeps the current best.
     */
    protected Location chooseBetterLocation(Location newLocation, Location currentLocation) {
        // A new location is always better than no location
        if (currentLocation == null) {
            return newLocation;
        }

        if (newLocation == null) {
            return currentLocation;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - currentLocation.getTime();
        // The window equals one update interval, 30 s giving 30000 ms in either direction.
        boolean isSignificantlyNewer = timeDelta > LocationConstants.intervalSeconds * 1000;
        boolean isSignificantlyOlder = timeDelta < -LocationConstants.intervalSeconds * 1000;
        boolean isNewer = timeDelta > 0;

        // If more than one update interval has passed since the current location, use the new location
        if (isSignificantlyNewer) {
            return newLocation;
            // If the new location is more than one update interval older, keep the current one
        } else if (isSignificantlyOlder) {
            return currentLocation;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // A loss of more than 200 m is treated as significant.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
                currentLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return newLocation;
        } else if (isNewer && !isLessAccurate) {
            return newLocation;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return newLocation;
        }
        return lastLocation;
    }


    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }


    /**
     * Does nothing without fine-location permission.
     */
    @SuppressWarnings("MissingPermission")
    public void requestLastLocation() {
        // noinspection MissingPermission
        if (PermissionUtils.hasFineLocation(activity)) {
            if (fusedClient == null) {
                // Client not created yet: initialize location services first
                initializeLocationServices();
                return;
            }
            // The last known location can be null, which onFusedLocation ignores.
            fusedClient.getLastLocation()
                    .addOnSuccessListener(activity, this::onFusedLocation);
        }
    }

    public LatLng getCurrentLatLng() {
        // With no fix yet, lastLocation is null; the exception is caught and the previous,
        // possibly null, LatLng is returned.
        try {
            lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

        } catch (Exception e) {
            LogHelper.logError(logTag, "getMyCurrentPosition", e);
        }
        return lastLatLng;
    }

    private void onFusedLocation(Location location) {
        // Null fixes and a missing listener are both ignored, leaving lastLocation unchanged.
        if (listener != null && location != null) {
            lastLocation = chooseBetterLocation(location, lastLocation);
            lastAccuracy = lastLocation.getAccuracy();
            listener.onLocationChanged(lastLocation);
        }
    }

    public void initializeLocationServices() {
        if (!PermissionUtils.hasFineLocation(activity)) {
            // Request permission first - client will be created after permission is granted
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            if (!gpsHelper.isGpsEnabled() || !PermissionUtils.hasFineLocation(activity)) {
                // No services are created in this branch, and nothing here retries after the user
                // enables location.
                gpsHelper.promptEnableLocation();
            } else {
                LogHelper.logDebug(logTag, "initializeLocationServices", "Initializing Location Services");
                // Order matters: the callback and request must exist before buildSettingsRequest
                // wraps the request.
                fusedClient = LocationServices.getFusedLocationProviderClient(activity);
                settingsClient = LocationServices.getSettingsClient(activity);
                createLocationCallback();
                createLocationRequest();
                buildSettingsRequest();
                isInitialized = true;
                // Unlike the other notifications this call is not null-checked, so the Activity
                // must implement LocationEvents.
                listener.onServicesReady();
                requestLastLocation();
            }
        }
    }


    /**
     * Runs the Geocoder on a worker thread and reports on the UI thread in onPostExecute.
     */
    private class GeocodeTask extends AsyncTask<String, Void, Address> {

        /**
         * True when the search text is empty, meaning a reverse lookup of the current fix.
         */
        boolean useCurrentLocation;

        public GeocodeTask(boolean useCurrentLocation) {
            this.useCurrentLocation = useCurrentLocation;
        }

        @Override

        protected Address doInBackground(String... params) {
            try {

                Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
                List<Address> addresses = null;
                if (useCurrentLocation) {
                    // Reads lastLocation from the worker thread and needs a fix to exist;
                    // otherwise the exception is logged and null is returned.
                    addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                } else {
                    // params[0] is the search text passed by searchAddress.
                    addresses = geocoder.getFromLocationName(params[0], 1);
                }
                // At most one result is requested, so only the first match is used.
                if (addresses != null && addresses.size() > 0) {
                    return addresses.get(0);
                }
            } catch (Exception e) {
                LogHelper.logError(logTag, "GetAddressTask - doInBackground", e);
            }

            // Null covers both no match and any failure, and onPostExecute reports it as an
            // address error.
            return null;
        }


        @Override
        protected void onPostExecute(Address address) {
            try {
                if (address == null) {
                    listener.onAddressError("Unable to find your address.");
                } else {
                    // Country and city of a successful lookup are stored under fixed preference
                    // keys.
                    AddressInfo info = AppUtils.parseAddress(address);
                    PreferenceStore preferences = new PreferenceStore(activity);
                    preferences.putString("CURRENT_COUNTRY", info.country);
                    preferences.putString("CURRENT_CITY", info.city);
                    listener.onAddressError(info.displayName);
                }
                // Called in both branches, with a null address when the lookup failed.
                listener.onAddressResolved(address);

            } catch (Exception e) {
                LogHelper.logError(logTag, "GetAddressTask - onPostExecute", e);
            }

        }
    }

    public void searchAddress(String addressText) {
        // Without a platform geocoder the user is told by a toast and no task starts.
        if (!Geocoder.isPresent()) { // no geocoder available
            ToastUtils.showToast(activity, activity.getString(2131952002));
            return;
        }

        // Empty text selects a reverse lookup of lastLocation; any other text is looked up by
        // name. The text must not be null, since isEmpty is called on it.
        GeocodeTask task = new GeocodeTask(addressText.isEmpty());
        task.execute(addressText);
    }

    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            // Rerunning initialization now passes the permission check and goes on to the GPS
            // check and client setup.
            initializeLocationServices();
        } else {
            ToastUtils.showToast(activity, "You need to allow App to access your Location.");
            // Recorded so callers can tell a refusal apart from a check that has not run yet.
            permissionDenied = true;
            listener.onPermissionDenied();
        }
    }
}

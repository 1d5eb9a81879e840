/*
 * Finds mosques near the device. A LocationHandler supplies positions through the LocationEvents
 * callbacks, and each new position sends a GET request carrying latitude, longitude and the result
 * limit. The JSON array in the reply is parsed into Mosque objects and shown in a grid of one or
 * two columns. onResume first reloads settings, then uses a stored uptime timestamp, the
 * first-resume flag and MainActivity.locationEnabled to decide whether to ask for location again.
 * Continuous updates are stopped in onPause and onStop, and updateLocation chooses between
 * initializing services, starting updates and a one-time last-location request.
 */
package com.talrevik.canadamosquesfinder.sections;

import app.address.Mosque;
import app.adapters.MasjidArrayAdapter;
import app.callback.LocationEvents;
import app.location.LocationHandler;
import app.masjid.actions.AppConfig;
import app.masjid.actions.AppUtils;
import app.masjid.actions.LogHelper;
import app.masjid.actions.MenuController;
import app.masjid.actions.PermissionUtils;
import app.masjid.actions.ActivityPreferenceStore;
import app.masjid.actions.ProgressHelper;
import app.masjid.actions.RequestManager;
import app.masjid.actions.ToastUtils;
import app.masjid.actions.ApiRequests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class NearestMasjids extends AppCompatActivity implements LocationEvents {

    /**
     * Minimum gap, in uptime milliseconds, between location refreshes on resume; it is ignored on
     * the first resume or when continuous location is enabled.
     */
    public static long refreshIntervalMs = 30000L;//in milliseconds

    public Context context;

    private final String tag = this.getClass().getSimpleName();

    /**
     * Replaced with a new list on every successful response.
     */
    public List masjids = null;
    JSONArray masjidsJson = null;

    private TextView locationText;
    private MasjidArrayAdapter adapter;
    private RecyclerView recyclerView = null;
    private LocationHandler locationHelper;
    private ProgressHelper progressHelper;

    private ActivityPreferenceStore lastAccessStore;
    /**
     * Forces the first onResume to refresh location whatever the stored timestamp says.
     */
    private boolean firstResume = true;


    /**
     * Starts an address lookup, shows the progress dialog, then queues an asynchronous request;
     * either the success callback or the error callback closes the dialog.
     */
    private void fetchNearestMasjids(Location location) {
        try {
            searchLocation();
            progressHelper.showProgress("Location detected. Nearest Masjids Loading...");

            Map<String, String> params = new HashMap<>();
            params.put("lat", String.valueOf(location.getLatitude()));
            params.put("lng", String.valueOf(location.getLongitude()));
            // The take parameter comes from MainActivity.searchResultLimit, which loadPreferences
            // fills from nearestLocationsLimit (default 10).
            params.put("take", String.valueOf(MainActivity.searchResultLimit));

            String url = AppConfig.nearestMasjidsUrl + "?" + ApiRequests.buildQuery(params);

            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<JSONArray>() {

                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                masjidsJson = response;

                                masjids = new ArrayList();
                                for (int i = 0; i < masjidsJson.length(); i++) {
                                    Mosque item = AppUtils.parseMasjid(masjidsJson.getJSONObject(i), null);
                                    masjids.add(item);
                                }

                                int totalCount = masjids.size();
                                LogHelper.logDebug(tag, "", "Total Masjids: " + totalCount);

                                // An empty reply leaves any grid from an earlier response
                                // untouched; the found-location toast is shown either way.
                                if (totalCount > 0) {
                                    recyclerView = (RecyclerView) findViewById(R.id.grdSearchResult);

                                    // One column in portrait and two in landscape.
                                    recyclerView.setLayoutManager(new GridLayoutManager(context, AppUtils.isPortrait(context) ? 1 : 2));

                                    adapter = new MasjidArrayAdapter(context, masjids, false);
                                    recyclerView.setAdapter(adapter);
                                }

                                ToastUtils.showToast(context, getString(R.string.msg_location_found));

                            } catch (Exception ex) {
                                LogHelper.logError(tag, "getNearestMasjids -- onResponse", ex);
                            } finally {
                                // The finally block clears the dialog even when parsing a mosque
                                // entry throws.
                                progressHelper.dismissProgress();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogHelper.logErrorMessage(tag, "onErrorResponse", error.getMessage());
                            progressHelper.dismissProgress();
                        }
                    }) {
                @Override
                public Map getHeaders() {
                    // Sends AppConfig.appId under the header name held in AppConfig.apiKey.
                    Map headers = new HashMap();
                    headers.put(AppConfig.apiKey, AppConfig.appId);
                    return headers;
                }
            };

            // Access the RequestQueue through your singleton class.
            RequestManager.getInstance(context).addToRequestQueue(jsonArrayRequest);

        } catch (Exception ex) {
            LogHelper.logError(tag, "getNearestMasjids", ex);
        }
    }

    /**
     * Decision order: while permission is not marked denied, a missing initialization or a missing
     * fine-location grant leads to initializing services, after which onServicesReady starts
     * updates. Otherwise, if continuous location is enabled and not yet running, updates start. In
     * every remaining case a one-time last-location request is made; updates are stopped first if
     * the setting was switched off while they ran. Example: with permissionDenied true,
     * initialization is skipped entirely, and with locationEnabled false only the last location is
     * requested.
     */
    private void updateLocation() {
        if (!locationHelper.permissionDenied && (!locationHelper.isInitialized || !PermissionUtils.hasFineLocation(context))) {
            locationHelper.initializeLocationServices();
        } else if (MainActivity.locationEnabled && !locationHelper.isUpdating) {
            locationHelper.startUpdates();
        } else {
            if (!MainActivity.locationEnabled && locationHelper.isUpdating) {
                locationHelper.stopUpdates();
                locationHelper.requestLastLocation();
            } else {
                locationHelper.requestLastLocation();
            }
        }
    }

    @Override
    public void onAddressError(String msg) {
        locationText.setText(msg);
    }

    /**
     * Requires a Geocoder backend; without one a toast is shown and no address search is made.
     */
    public void searchLocation() {
        if (!Geocoder.isPresent()) {
            ToastUtils.showToast(context, getString(R.string.err_no_geocoder));
        } else {
            String address = "";
            this.locationHelper.searchAddress(address);
        }
    }

    @Override
    public void onServicesReady() {
        try {
            if (MainActivity.locationEnabled) {
                locationHelper.startUpdates();
            }
        } catch (Exception ex) {
            LogHelper.logError(tag, "otdLocationClientConnected", ex);
        }
    }

    @Override
    public void onPermissionDenied() {
    }

    @Override
    public void onLocationStarted() {
    }

    @Override
    public void onLocationStopped() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            super.onCreate(savedInstanceState);
            context = this;
            setContentView(R.layout.activity_nearest_masjids);

            locationText = (TextView) findViewById(R.id.locationText);
            // Registered as a lifecycle observer so the handler follows this activity's lifecycle;
            // it is also given the activity result registry.
            locationHelper = new LocationHandler(this, this.getActivityResultRegistry());
            this.getLifecycle().addObserver(locationHelper);

            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.title_activity_nearest_locations);
            }

            lastAccessStore = new ActivityPreferenceStore(this);
            progressHelper = new ProgressHelper(this);

        } catch (Exception ex) {
            LogHelper.logError(tag, "onCreate", ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_nearest_masjids, menu);
            MenuController.showScreen(MenuController.MenuScreen.NEAR_YOU, menu);
        } catch (Exception ex) {
            LogHelper.logError(tag, "onCreateOptionsMenu", ex);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            // Reload asks once for the last known location instead of starting continuous updates.
            if (id == R.id.menu_reload_location) {
                locationHelper.requestLastLocation();
            }
        } catch (Exception ex) {
            LogHelper.logError(tag, "onOptionsItemSelected", ex);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        try {
            super.onPause();

            // Stopped when leaving the screen. On return, onResume restarts them, because
            // locationEnabled always forces updateLocation.
            if (locationHelper != null && MainActivity.locationEnabled) {
                locationHelper.stopUpdates();
            }

            progressHelper.dismissProgress();
        } catch (Exception ex) {
            LogHelper.logError(tag, "onPause", ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs first so locationEnabled and searchResultLimit reflect any change made in
        // settings.
        MySettingsActivity.loadPreferences(context);

        long lastAccessedTime = lastAccessStore.getLong("LOCATION_LAST_ACCESSED");

        // Example: a timestamp of 100000 and an uptime of 125000 give 25000, which is below the
        // 30000 interval, so location is refreshed only on the first resume or when continuous
        // location is on. Uptime restarts at boot, so a timestamp saved before a reboot can give a
        // negative difference, which never passes the interval test.
        long timeDiff = SystemClock.uptimeMillis() - lastAccessedTime;
        if (firstResume || timeDiff >= refreshIntervalMs || MainActivity.locationEnabled) {//check and update only if needed
            updateLocation();
        }
        firstResume = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        try {
            // Updates are stopped again here under the same condition as in onPause, and the
            // progress dialog is closed as well.
            if (locationHelper != null && MainActivity.locationEnabled) {
                locationHelper.stopUpdates();
            }
            super.onStop();
            progressHelper.dismissProgress();
        } catch (Exception ex) {
            LogHelper.logError(tag, "onStop", ex);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // The request is sent before the timestamp is written. Because the reply arrives
            // later, the timestamp is recorded whatever the request's outcome, and onResume
            // compares against it.
            this.fetchNearestMasjids(location);
            lastAccessStore.putLong("LOCATION_LAST_ACCESSED", SystemClock.uptimeMillis());
        } catch (Exception ex) {
            LogHelper.logError(tag, "myOTDLocChanged", ex);
        }
    }

    @Override
    public void onAddressResolved(Address address) {
    }
}

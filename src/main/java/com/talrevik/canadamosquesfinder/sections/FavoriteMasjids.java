/*
 * Shows the user's favorite masjids, fetched from the server by id and sorted by distance from the
 * current device location. Each resume may ask the LocationHandler for a location through
 * refreshLocation. Each location that reaches onLocationChanged does three things: it triggers
 * loadFavoriteMasjids, it starts FetchAddressIntentService with that location and an
 * AddressResultReceiver, and it stamps LOCATION_LAST_ACCESSED in the preference store. The id list
 * comes from the static MainActivity.favoriteMasjidIds. The static MainActivity.locationEnabled
 * decides whether continuous updates run or only a last-known location is requested. A progress
 * dialog covers the request and is dismissed on success, error, pause or an exception while
 * queuing.
 */
package com.talrevik.canadamosquesfinder.sections;

import app.masjid.actions.ApiRequests;
import app.masjid.actions.AppConfig;
import app.masjid.actions.ActivityPreferenceStore;
import app.masjid.actions.AppUtils;
import app.masjid.actions.LogHelper;
import app.masjid.actions.MasjidDistanceComparator;
import app.masjid.actions.MenuController;
import app.masjid.actions.PermissionUtils;
import app.masjid.actions.ProgressHelper;
import app.masjid.actions.RequestManager;
import app.masjid.actions.ToastUtils;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.content.Intent;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.address.Mosque;
import app.adapters.MasjidArrayAdapter;
import app.callback.LocationEvents;
import app.location.LocationHandler;
import com.talrevik.canadamosquesfinder.services.FetchAddressIntentService;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Activity that receives location callbacks through LocationEvents; only onLocationChanged does
 * real work, and the other callbacks at most log a debug line.
 */
public class FavoriteMasjids extends AppCompatActivity implements LocationEvents {
    /**
     * Set to this activity in onCreate and used as the Context for toasts, the service intent, the
     * request queue, the layout manager and the adapter.
     */
    public Context context;
    private MasjidArrayAdapter adapter;
    private LocationHandler locationTracker;
    private AddressResultReceiver resultReceiver;
    private ActivityPreferenceStore prefs;
    /**
     * Raw list replaced by a new ArrayList on every successful response, sorted in place and then
     * handed to the adapter.
     */
    List masjids;
    private ProgressHelper loadingDialog;

    /**
     * Simple class name, used as the tag for every log call in this class.
     */
    private final String logTag = getClass().getSimpleName();
    @SuppressWarnings({"unused"})
    private final RecyclerView recyclerView = null;
    /**
     * Stays true until the first onResume finishes, so the first resume always refreshes the
     * location whatever the stored timestamp says.
     */
    private boolean firstLoad = true;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All setup runs inside one try block; if any step throws, the exception is logged and the
        // later steps do not run.
        try {
            super.onCreate(savedInstanceState);
            context = this;
            // The no-argument Handler binds to the looper of the thread running onCreate, so
            // onReceiveResult runs there and can show a Toast.
            resultReceiver = new AddressResultReceiver(new Handler());
            setContentView(R.layout.activity_favorite_masjids);
            emptyView = (TextView) findViewById(R.id.empty_text);
            // The empty-state text stays hidden until a response comes back with zero masjids.
            emptyView.setVisibility(View.GONE);
            // The tracker gets the activity result registry and is added as a lifecycle observer,
            // so it sees this activity's lifecycle events.
            locationTracker = new LocationHandler(this, getActivityResultRegistry());
            getLifecycle().addObserver(locationTracker);
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle(R.string.my_favorites);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }

            prefs = new ActivityPreferenceStore(this);
            loadingDialog = new ProgressHelper(this);
        } catch (Exception e) {
            LogHelper.logError(logTag, "onCreate", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            this.getMenuInflater().inflate(R.menu.menu_mosque, menu);
            MenuController.showScreen(MenuController.MenuScreen.FAVORITES, menu);
        } catch (Exception e) {
            LogHelper.logError(logTag, "onCreateOptionsMenu", e);
        }

        return true;
    }

    @Override
    public void onPause() {
        try {
            // Updates are stopped only when locationEnabled is set, which matches refreshLocation
            // starting continuous updates only in that case.
            if (locationTracker != null && MainActivity.locationEnabled) {
                locationTracker.stopUpdates();
            }

            // Dismisses any dialog left by an unfinished request once the activity leaves the
            // foreground.
            loadingDialog.dismissProgress();
            super.onPause();
        } catch (Exception e) {
            LogHelper.logError(logTag, "onPause", e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The stamp written in onLocationChanged uses uptimeMillis, so it can be compared only
            // within the same boot. For example, a stamp of 100000 and a current value of 160000
            // give sinceLastAccess 60000.
            long lastAccessed = prefs.getLong("LOCATION_LAST_ACCESSED");
            long sinceLastAccess = SystemClock.uptimeMillis() - lastAccessed;

            // Because locationEnabled alone forces a refresh, the interval check matters only when
            // location is disabled and this is not the first load.
            if (firstLoad || sinceLastAccess >= NearestMasjids.refreshIntervalMs || MainActivity.locationEnabled) {
                refreshLocation();
            }

            firstLoad = false;
        } catch (Exception e) {
            LogHelper.logError(logTag, "onResume", e);
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (Exception e) {
            LogHelper.logError(logTag, "onStart", e);
        }
    }

    @Override
    public void onStop() {
        try {
            if (locationTracker != null && MainActivity.locationEnabled) {
                locationTracker.stopUpdates();
            }
            super.onStop();
        } catch (Exception e) {
            LogHelper.logError(logTag, "onStop", e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // The request is queued asynchronously, so the list updates later, while the address
            // lookup below starts right away.
            loadFavoriteMasjids(location);
            startService(new Intent(context, FetchAddressIntentService.class)
                    .putExtra("com.talrevik.canadamosquesfinder.RECEIVER", resultReceiver)
                    .putExtra("com.talrevik.canadamosquesfinder.LOCATION_DATA_EXTRA_LOC", location));
            // Records when a location last arrived; onResume reads this to decide whether to
            // refresh.
            prefs.putLong("LOCATION_LAST_ACCESSED", SystemClock.uptimeMillis());
        } catch (Exception e) {
            LogHelper.logError(logTag, "otdLocChanged", e);
        }
    }

    @Override
    public void onPermissionDenied() {
        // Do Nothing
    }

    @Override
    public void onServicesReady() {
        LogHelper.logDebug(logTag, "otdLocationClientConnected", "Location Client connected.");
    }

    @Override
    public void onLocationStarted() {
        LogHelper.logDebug(logTag, "otdLocationUpdateStarted", "Location Update Started...");
    }

    @Override
    public void onLocationStopped() {
    }

    @Override
    public void onAddressResolved(Address address) {
    }

    @Override
    public void onAddressError(String message) {
    }

    /**
     * Receives the address lookup result from FetchAddressIntentService on the Handler passed in
     * onCreate.
     */
    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle bundle) {
            String addressOutput = bundle.getString("com.talrevik.canadamosquesfinder.RESULT_DATA_KEY_ADDRESS_STR");
            Address address = (Address) bundle.getParcelable("com.talrevik.canadamosquesfinder.RESULT_DATA_KEY_ADDRESS");

            // Only result code 0 shows the address text as a long toast; any other code produces
            // no visible output.
            if (resultCode == 0) {
                Toast.makeText(context, addressOutput, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void loadFavoriteMasjids(final Location location) {
        try {
            // With no favorites, a toast is shown and no request or progress dialog starts;
            // emptyView stays as it was.
            if (MainActivity.favoriteMasjidIds.size() == 0) {
                ToastUtils.showCustomToast(context, getString(R.string.favorites_not_exist));
                return;
            }

            loadingDialog.showProgress("Favorite Masjids Loading...");
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("ids", AppUtils.join(MainActivity.favoriteMasjidIds, ","));
            String query = ApiRequests.buildQuery(dataMap);
            // The query built from the comma-joined ids is appended after a single "?" to the
            // favorites endpoint.
            String urlStr = AppConfig.favoriteMasjidsUrl + "?" + query;

            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                    Request.Method.GET, urlStr, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                // A fresh list per response, so repeated location fixes replace
                                // the shown list rather than adding to it.
                                masjids = new ArrayList<>();

                                for (int i = 0; i < response.length(); i++) {
                                    // Each masjid is parsed with the location that triggered this
                                    // request, so the sort below uses distances from that fix.
                                    Mosque mosque = AppUtils.parseMasjid(response.getJSONObject(i), location);
                                    masjids.add(mosque);
                                }

                                MasjidDistanceComparator com = new MasjidDistanceComparator();
                                Collections.sort(masjids, com);

                                if (masjids.size() > 0) {
                                    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerViewFavorites);
                                    recyclerView.setLayoutManager(
                                            new GridLayoutManager(context, AppUtils.isPortrait(context) ? 1 : 2));
                                    // A new adapter is created for every non-empty response; the
                                    // third argument is passed as true.
                                    adapter = new MasjidArrayAdapter(context, masjids, true);
                                    recyclerView.setAdapter(adapter);
                                    emptyView.setVisibility(View.GONE);
                                    ToastUtils.showToast(context, getString(R.string.mosques_found));
                                } else {
                                    ToastUtils.showCustomToast(context, getString(R.string.favorites_not_exist));
                                    emptyView.setVisibility(View.VISIBLE);
                                    emptyView.setText(getString(R.string.favorites_not_exist));
                                    emptyView.setPadding(10, 10, 10, 10);
                                    emptyView.setTextSize(16f);
                                }
                            } catch (Exception e) {
                                LogHelper.logError(logTag, "getFavoriteMasjids -- onResponse", e);
                            } finally {
                                // The finally block dismisses the dialog even when parsing or
                                // binding throws.
                                loadingDialog.dismissProgress();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or HTTP errors only close the dialog; no message is shown,
                            // and any list already bound stays in place.
                            loadingDialog.dismissProgress();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put(AppConfig.apiKey, AppConfig.appId);
                    return params;
                }
            };

            // Queued on the shared RequestManager instance; the listeners above run when Volley
            // delivers the result.
            RequestManager.getInstance(context).addToRequestQueue(jsonArrayRequest);
        } catch (Exception e) {
            LogHelper.logError(logTag, "getFavoriteMasjids", e);
            loadingDialog.dismissProgress();
        }
    }

    private void refreshLocation() {
        // Location services are set up first unless they are ready with fine-location permission
        // or the permission was denied.
        if (locationTracker.permissionDenied ||
                (locationTracker.isInitialized &&
                        PermissionUtils.hasFineLocation(context))) {
            // Once usable, there are three cases: start updates if enabled and idle; stop them and
            // take one last location if disabled while updating; otherwise just request the last
            // location.
            if (MainActivity.locationEnabled && !locationTracker.isUpdating) {
                locationTracker.startUpdates();
            } else if (!MainActivity.locationEnabled && locationTracker.isUpdating) {
                locationTracker.stopUpdates();
                locationTracker.requestLastLocation();
            } else {
                locationTracker.requestLastLocation();
            }
        } else {
            locationTracker.initializeLocationServices();
        }
    }
}

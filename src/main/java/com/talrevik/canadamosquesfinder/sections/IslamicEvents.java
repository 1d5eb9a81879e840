/*
 * Lists Islamic events fetched from the server, narrowed to the device's country when it can be
 * found. onResume starts location services when they are not ready, and onLocationChanged asks the
 * LocationHandler for an address. loadEvents is reached only from onAddressResolved, with the
 * country name and code when an address is known, or from onPermissionDenied with no country. The
 * response becomes PrayerRow entries in the static events list, which showEvents binds to the
 * RecyclerView. onResume reuses that list, so a new instance in the same process shows the
 * previous events before any new fetch.
 */
package com.talrevik.canadamosquesfinder.sections;

import app.address.PrayerRow;

import app.adapters.EventsArrayAdapter;

import app.callback.LocationEvents;

import app.location.LocationHandler;

import app.masjid.actions.ApiRequests;
import app.masjid.actions.AppConfig;
import app.masjid.actions.AppUtils;
import app.masjid.actions.LogHelper;
import app.masjid.actions.MenuController;
import app.masjid.actions.PermissionUtils;
import app.masjid.actions.ProgressHelper;
import app.masjid.actions.RequestManager;
import app.masjid.actions.ToastUtils;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.joda.time.LocalDate;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IslamicEvents extends AppCompatActivity implements LocationEvents {
    /**
     * Set to this activity in onCreate and used for toasts, the layout manager, the adapters and
     * the request queue.
     */
    public Context context;
    private LocationHandler locationTracker;
    private ProgressHelper loadingDialog;

    private final String logTag = getClass().getSimpleName();
    /**
     * Static, so the last loaded events outlive this activity instance and are shown again from
     * onResume.
     */
    public static List events;
    /**
     * Holds the raw array from the latest response; it is replaced on every successful response.
     */
    JSONArray eventsArray = null;
    /**
     * Holds the row most recently built in the response loop; each event overwrites it.
     */
    private PrayerRow currentEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            context = this;
            setContentView(R.layout.activity_events);

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                // The title string is formatted with the current year from MainActivity.calendar
                // and the year after it, for example Y and Y+1.
                int year = MainActivity.calendar.get(Calendar.YEAR);
                actionBar.setTitle(getString(R.string.events, year, year + 1));
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }

            loadingDialog = new ProgressHelper(this);
            locationTracker = new LocationHandler(this, getActivityResultRegistry());
            getLifecycle().addObserver(locationTracker);
        } catch (Exception e) {
            LogHelper.logError(logTag, "onCreate", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            this.getMenuInflater().inflate(R.menu.menu_mosque, menu);
            MenuController.showScreen(MenuController.MenuScreen.EVENTS, menu);
        } catch (Exception e) {
            LogHelper.logError(logTag, "onCreateOptionsMenu", e);
        }

        return true;
    }

    @Override
    public void onPause() {
        try {
            super.onPause();

            // Updates are stopped only when locationEnabled is set.
            if (locationTracker != null && MainActivity.locationEnabled) {
                locationTracker.stopUpdates();
            }

            loadingDialog.dismissProgress();
        } catch (Exception e) {
            LogHelper.logError(logTag, "onPause", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cached events appear straight away, before any location or network work finishes.
        if (events != null && events.size() > 0) {
            showEvents();
        }

        // Services are initialized unless permission was denied; when they are already initialized
        // with fine-location permission, nothing is started here.
        if (!locationTracker.permissionDenied &&
                (!locationTracker.isInitialized || !PermissionUtils.hasFineLocation(context))) {
            locationTracker.initializeLocationServices();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            loadingDialog.dismissProgress();
        } catch (Exception e) {
            LogHelper.logError(logTag, "onStop", e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // The location value itself is not used; events load only after the address callback
            // or a permission denial.
            locationTracker.searchAddress("");
        } catch (Exception e) {
            LogHelper.logError(logTag, "myOTDLocChanged", e);
        }
    }

    @Override
    public void onPermissionDenied() {
        // With no permission, events load without any country filter.
        loadEvents(null, null);
    }

    @Override
    public void onServicesReady() {
        //Do Nothing
    }

    @Override
    public void onLocationStarted() {
        //Do Nothing
    }

    @Override
    public void onLocationStopped() {
        //Do Nothing
    }

    @Override
    public void onAddressResolved(Address address) {
        if (address != null) {
            // A resolved address sends its country name and code; a null address falls back to an
            // unfiltered request.
            loadEvents(address.getCountryName(), address.getCountryCode());
        } else {
            loadEvents(null, null);
        }
    }

    @Override
    public void onAddressError(String message) {
        //Do Nothing
    }

    private void loadEvents(String country, String code) {
        try {
            loadingDialog.showProgress("Islamic Events Loading...");
            Map<String, String> dataMap = new HashMap<>();

            // Blank or null values are left out of the map, so a call with two nulls builds the
            // query from an empty map.
            if (!AppUtils.isBlank(country)) dataMap.put("country", country);
            if (!AppUtils.isBlank(code)) dataMap.put("code", code);

            String query = ApiRequests.buildQuery(dataMap);
            String urlStr = AppConfig.islamicEventsUrl + "?" + query;
            LogHelper.logInfo(logTag, "getEvents", String.format("Starting to fetch...%s", MainActivity.calendar.getTimeInMillis()));

            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                    Request.Method.GET, urlStr, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                LogHelper.logInfo(logTag, "onResponse", "Response received..." + response.length());
                                // Both the raw array and the events list are replaced before the
                                // loop fills the list.
                                eventsArray = response;
                                events = new ArrayList<>();
                                LocalDate today = new LocalDate();
                                for (int i = 0; i < eventsArray.length(); i++) {
                                    JSONObject obj = eventsArray.getJSONObject(i);
                                    // Every event object must have day, name, formattedDate and
                                    // eventDate. A missing key throws, stops the loop and skips
                                    // showEvents, and events keeps the rows built so far.
                                    int day = obj.getInt("day");
                                    String name = obj.getString("name");
                                    String formattedDate = obj.getString("formattedDate");
                                    String eventDateStr = obj.getString("eventDate");

                                    LocalDate eventDate = LocalDate.parse(eventDateStr, AppUtils.isoFormatHelper);
                                    // Month names always use US English, and the day is rendered
                                    // with two digits, for example 05.
                                    String currentMonth = eventDate.toString("MMMM", Locale.US);
                                    String currentDay = eventDate.toString("dd");
                                    String currentEventDate = eventDate.toString(AppUtils.dateFormatPattern);

                                    // The isEnabled flag on the date difference chooses between
                                    // the days_away and days_won_to_go strings. replaceAll removes
                                    // every hyphen from the span text, so a span containing "-3"
                                    // becomes "3".
                                    boolean negative = AppUtils.getDateDifference(today, eventDate).isEnabled();
                                    String dateDifferenceString;

                                    if (negative) {
                                        dateDifferenceString = String.format(getString(R.string.days_away), AppUtils.formatDateSpan(today, eventDate).replaceAll("-", ""));
                                    } else {
                                        dateDifferenceString = String.format(getString(R.string.days_won_to_go), AppUtils.formatDateSpan(today, eventDate).replaceAll("-", ""));
                                    }

                                    currentEvent = new PrayerRow(name, currentMonth, currentDay, formattedDate, currentEventDate, dateDifferenceString, eventDate, day);
                                    events.add(currentEvent);
                                }

                                // The list is bound once, after all rows are built, and the dialog
                                // is closed in finally whatever the outcome.
                                showEvents();
                            } catch (Exception e) {
                                LogHelper.logError(logTag, "getEvents -- onResponse", e);
                            } finally {
                                loadingDialog.dismissProgress();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Errors are logged with Volley's message, which may be null; the list
                            // already shown is left unchanged.
                            LogHelper.logErrorMessage(logTag, "onErrorResponse", error.getMessage());
                            loadingDialog.dismissProgress();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    // Each request carries one header, named by AppConfig.apiKey with the value
                    // AppConfig.appId.
                    Map<String, String> params = new HashMap<>();
                    params.put(AppConfig.apiKey, AppConfig.appId);
                    return params;
                }
            };

            RequestManager.getInstance(context).addToRequestQueue(jsonArrayRequest);
        } catch (Exception e) {
            LogHelper.logError(logTag, "getNearestMasjids", e);
        }
    }

    private void showEvents() {
        // Requires events to be non-null: onResume checks this first, and onResponse assigns the
        // list before calling.
        int totalEvents = events.size();
        LogHelper.logDebug(logTag, "", "Total Events: " + totalEvents);

        if (totalEvents > 0) {
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerViewEvents);
            recyclerView.setLayoutManager(new GridLayoutManager(context, AppUtils.isPortrait(context)?1:2));
            recyclerView.setAdapter(new EventsArrayAdapter(context, events));
        }

        // The toast is shown even when there are zero events and nothing is bound.
        ToastUtils.showToast(context, getString(R.string.next_twelve_months));
    }
}

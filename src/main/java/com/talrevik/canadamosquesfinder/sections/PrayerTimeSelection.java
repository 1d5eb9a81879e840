/*
 * Lets the user pick a country and city for prayer timings, fetches the timings for that place and
 * then schedules the prayer alarms. onResume downloads the country list as a JSON array,
 * parseCountries turns each row into a LocationGroup, and populateCountries and populateCities
 * fill the two autocomplete fields, preselecting the saved PT_* choice or else the stored
 * CURRENT_* location. The confirm button runs confirmSelection, which resolves the fields to
 * countryIndex and cityIndex and either shows an already-loaded dialog or calls fetchPrayerTimes.
 * onComplete and onError are the callbacks that close the loading dialog. onComplete may send the
 * user to the exact-alarm settings screen, and the static awaitingAlarmPermission flag lets
 * onResume finish the scheduling when the user comes back.
 */
package com.talrevik.canadamosquesfinder.sections;

import app.address.LocationGroup;

import app.masjid.actions.AppConfig;
import app.masjid.actions.AppUtils;
import app.masjid.actions.DialogHelper;
import app.masjid.actions.LogHelper;
import app.masjid.actions.MenuController;
import app.masjid.actions.PermissionUtils;
import app.masjid.actions.PreferenceStore;
import app.masjid.actions.ProgressHelper;
import app.masjid.actions.RequestManager;
import app.masjid.actions.ToastUtils;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.callback.ActionCallback;
import app.callback.BooleanCallback;
import app.callback.LocationEvents;
import app.data.PrayerTimesDataSource;
import app.location.LocationHandler;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;
import com.talrevik.canadamosquesfinder.alarm.PrayerTimingsReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tasks.MasjidSearch;

public class PrayerTimeSelection extends AppCompatActivity implements LocationEvents,  View.OnClickListener, BooleanCallback, ActionCallback {
    private final String tag = getClass().getSimpleName();
    private ArrayList<String> countryNames;
    private String[] countryArray;
    private String[] cityArray;
    /**
     * One LocationGroup per country, in the order the server sent them; countryNames is built in
     * the same order, so one countryIndex picks the entry and its name.
     */
    public List<LocationGroup> countryEntries = null;
    public List<LocationGroup> spareEntries = null;
    /**
     * countryIndex is set when a country is preselected, restored or picked from the dropdown;
     * cityIndex is recomputed from the typed city at confirm time. Both come from indexOf, so
     * either can be -1.
     */
    private int countryIndex, cityIndex;
    /**
     * The city list of the country at countryIndex once populateCities has run; parseCountries
     * also reuses it while reading rows.
     */
    private ArrayList cities;
    /**
     * parseCountries uses these as scratch while reading rows; confirmSelection overwrites them
     * with the chosen entry before fetchPrayerTimes reads them.
     */
    private String country, countryCode, city, citiesRaw;
    private LocationGroup selectedEntry;
    private AutoCompleteTextView countryInput, cityInput;
    private Button confirmButton;
    private ArrayAdapter cityAdapter, countryAdapter;
    private PreferenceStore prefs;
    private ProgressHelper loadingDialog;
    public Context context;
    /**
     * The "city, country" string stored by an earlier load, read in confirmSelection; blank means
     * no earlier load.
     */
    private String savedLocation;
    /**
     * The chosen country's Asr school flag, copied from the entry in confirmSelection.
     */
    private boolean isHanafi;
    private PrayerTimesDataSource calendarStore;
    private LocationHandler notifier;
    private JSONArray countriesJson;

    /**
     * The confirm button stays disabled while the fetch runs, so a second tap cannot start another
     * one. Only onError turns it back on. Uses countryCode, city and country as set by
     * confirmSelection.
     */
    private void fetchPrayerTimes() {
        confirmButton.setEnabled(false);
        loadingDialog.showProgress(getString(R.string.fetching_timings));

        // Only when no location was loaded before does the chosen country's Asr school become the
        // app-wide value in MainActivity; after that the existing setting is kept.
        if (AppUtils.isBlank(savedLocation)) {
            MainActivity.isHanafi = isHanafi;
        }

        MasjidSearch mTask = new MasjidSearch(context);
        mTask.fetchTimings(countryCode, city, country);
    }

    /**
     * A failed address lookup falls back to the location stored under CURRENT_COUNTRY and
     * CURRENT_CITY.
     */
    @Override
    public void onAddressError(String statusCode) {
        restoreCurrentLocation();
    }

    @Override
    public void onAddressResolved(Address address) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Try to resolve the location to country and city
        requestLocation();
    }

    /**
     * The remaining LocationEvents callbacks need no action on this screen.
     */
    @Override
    public void onLocationStarted() {
    }

    @Override
    public void onLocationStopped() {
    }

    @Override
    public void onServicesReady() {
    }

    @Override
    public void onPermissionDenied() {
    }

    /**
     * Populates the dropdown lists with country and city data.
     */
    private void populateCountries() {

        // The loop below reads countryEntries without a null check, so this must run only after
        // parseCountries has built the list.
        if (countryEntries == null || countryEntries.size() == 0) {
            ToastUtils.showLayoutToast(context, getString(R.string.loading_countries));
        }

        countryNames = new ArrayList<>();
        for (int index = 0; index < countryEntries.size(); index++) {
            countryNames.add(countryEntries.get(index).getTitle());
        }

        countryArray = countryNames.toArray(new String[countryNames.size()]);

        // Set the adapter for country dropdown
        countryAdapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, countryArray);
        countryInput.setAdapter(countryAdapter);

        // Preselection order: the place chosen for the last load, else the device's current
        // location.
        String savedCountryCode = prefs.getString("PT_CODE");
        String savedCountry = prefs.getString("PT_COUNTRY_NAME");
        String savedCity = prefs.getString("PT_CITY_NAME");

        // A blank field discards both saved values, so a saved country is never paired with a
        // current city.
        if (AppUtils.isBlank(savedCountry) || AppUtils.isBlank(savedCity)) {
            savedCountry = prefs.getString("CURRENT_COUNTRY");
            savedCity = prefs.getString("CURRENT_CITY");
        }

        // Set the initial country selection
        countryIndex = 0;
        // A missing or unlisted country preselects the first entry, index 0.
        if (countryNames.contains(savedCountry)) {
            countryIndex = countryNames.indexOf(savedCountry);
        }

        countryInput.setText(countryNames.get(countryIndex));
        // Fills the city field for the country just placed at countryIndex.
        populateCities(savedCity);
    }

    /**
     * Fills the city dropdown for countryEntries[countryIndex] and preselects savedCity if that
     * country lists it, else the first city; null, as passed after a dropdown pick, also gives the
     * first city. Example: cities [A, B, C] with savedCity "C" gives cityIndex 2 and the field
     * shows C.
     */
    private void populateCities(String savedCity) {
        // Retrieve the list of cities for the selected country
        cities = countryEntries.get(countryIndex).getItems();

        // Set the initial city selection
        cityIndex = 0;
        if (!AppUtils.isBlank(savedCity) && cities.contains(savedCity)) {
            cityIndex = cities.indexOf(savedCity);
        }

        cityArray = (String[]) cities.toArray(new String[cities.size()]);

        // Set the adapter for city dropdown
        cityAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, cityArray);
        cityInput.setAdapter(cityAdapter);
        cityInput.setText((CharSequence) cities.get(cityIndex));
    }

    /**
     * Selects the country and city based on the provided location.
     *
     * @param country The name of the country.
     * @param city The name of the city.
     */
    private void selectLocation(String country, String city) {
        // Select the country and city based on the provided location
        countryIndex = countryNames.indexOf(country);
        // Callers check that country is in countryNames first, because a -1 index would fail
        // inside populateCities.
        countryInput.setText(country);
        populateCities(city);
    }

    /**
     * If permission was already refused, or the handler is initialised and fine location is
     * granted, this starts updates when the app's location setting is on and none run, stops them
     * and asks for the last fix when the setting is off but updates run, and otherwise only asks
     * for the last fix. In every other state the location services are initialised first.
     */
    private void updateLocationUpdates(){
        if (notifier.permissionDenied || (notifier.isInitialized && PermissionUtils.hasFineLocation(context))){
            if (MainActivity.locationEnabled  && !notifier.isUpdating){
                notifier.startUpdates();
            } else if (!MainActivity.locationEnabled && notifier.isUpdating){
                notifier.stopUpdates();
                notifier.requestLastLocation();
            } else{
                notifier.requestLastLocation();
            }
        } else{
            notifier.initializeLocationServices();
        }
    }

    /**
     * when user clicks the edit text field of the country and has entered letters.
     *
     * @param view view which triggered the event.
     * @param event touch event.
     */
    private boolean onCountryFieldTouched(View view, MotionEvent event) {
        // filter(null) drops the filter from the typed text, so the full list drops down even when
        // the field already holds a name. Returning false lets the touch continue to normal focus
        // and cursor handling. Until the country list has loaded there is no adapter to drop down.
        if (countryAdapter != null && countryNames.size() > 0 && !AppUtils.isBlank(countryInput.getText().toString())) {
            countryAdapter.getFilter().filter(null);
            countryInput.showDropDown();
        }

        return false;
    }

    /**
     * when user clicks the edit text field of the city and has entered letters.
     *
     * @param view view which triggered the event.
     * @param event touch event.
     */
    private boolean onCityFieldTouched(View view, MotionEvent event) {
        // cityAdapter is set in populateCities just after cities, so a non-null adapter means
        // cities is already filled.
        if (cityAdapter != null && cities.size() > 0 && !AppUtils.isBlank(cityInput.getText().toString())) {
            cityAdapter.getFilter().filter(null);
            cityInput.showDropDown();
        }
        return false;
    }

    /**
     * Retrieves the city and country details.
     */
    public void requestLocation(){
        // Without a geocoder backend the address cannot be resolved, so the user is told and
        // nothing is requested.
        if (!Geocoder.isPresent()) {
            ToastUtils.showToast(context, getString(R.string.geocoder_unavailable));
            return;
        }
        notifier.searchAddress("");
    }

    /**
     * Applies the stored current location to the fields in four cases: none stored, country not
     * listed, country listed but city not, or both listed. Example: a listed country with an
     * unlisted city selects that country, shows its first city (populateCities falls back to index
     * 0) and asks the user to report the city.
     */
    private void restoreCurrentLocation() {
        try {
            String currentCountry = prefs.getString("CURRENT_COUNTRY");
            String currentCity = prefs.getString("CURRENT_CITY");

            if (AppUtils.isBlank(currentCountry) && AppUtils.isBlank(currentCity)) {
                ToastUtils.showLayoutToast(context, "Please select Nearest Masjids Menu first to find your location.");
            } else if (!countryNames.contains(currentCountry)) {
                ToastUtils.showLayoutToast(context, "Your Country is not in the list. Please email us with your Country and City.");
            } else if (! countryEntries.get(countryNames.indexOf(currentCountry)).getItems().contains(currentCity)) {
                selectLocation(currentCountry, currentCity);
                ToastUtils.showLayoutToast(context, "Your City is not in the list. Please email us with your City.");
            } else {
                selectLocation(currentCountry, currentCity);
                populateCities(currentCity);
            }
        } catch (Exception e) {
            LogHelper.logError(tag, "setCurrentCountryCity", e);
        }
    }

    /**
     * Closes the loading dialog and re-enables the confirm button so the user can try again.
     */
    @Override
    public void onError(String status) {
        loadingDialog.dismissProgress();
        confirmButton.setEnabled(true);
    }

    /**
     * Cancels the prayer alarm and sets it again, then closes this screen.
     */
    private void scheduleAlarmsAndFinish(){
        PrayerTimingsReceiver alarm = new PrayerTimingsReceiver();
        alarm.cancelAlarm(context);
        alarm.setAlarm(context, null);
        finish();
    }
    
    private void confirmSelection() {
        String selectedCountry = countryInput.getText().toString().trim();
        String enteredCity = cityInput.getText().toString().trim();
        // The city is matched by exact text, so a city typed exactly as listed counts even without
        // picking it from the dropdown; a misspelled or differently cased name gives -1.
        cityIndex = cities.indexOf(enteredCity);

        // Either index at -1 means the text matches no list entry, so nothing is fetched.
        if (countryIndex < 0 || cityIndex < 0) {
            ToastUtils.showToast(context, "Please select Country and City from the provided list.");
            return;
        }

        // Finalize selections
        selectedEntry = countryEntries.get(countryIndex);
        country = selectedEntry.getTitle();
        countryCode = selectedEntry.getSubtitle();
        city = (String) selectedEntry.getItems().get(cityIndex);
        isHanafi = selectedEntry.isExpanded();

        // Builds the same "city, country" form as PT_CITY_COUNTRY, e.g. "Toronto, Canada",
        // compared below without regard to case.
        String newLocationInput = String.format("%s, %s", city, country);
        savedLocation = prefs.getString("PT_CITY_COUNTRY");
        int timingsDays = calendarStore.countTimings();

        // The fetch is skipped only when the location matches the earlier load, at least 365 days
        // are stored and no Asr reload is flagged. Example: the same location with 200 stored days
        // goes straight to fetchPrayerTimes.
        if (newLocationInput.equalsIgnoreCase(savedLocation) && timingsDays >= 365 && !prefs.getBoolean("PT_ASR_RELOAD_REQUIRED")) {
            new DialogHelper(context).showConfirmDialog(getString(R.string.timings_for_location_are_already_loaded), true, null, null);
        } else {
            fetchPrayerTimes();
        }
    }

    /**
     * Handles the user's decision whether or not to proceed with the selection.
     * 
     * @param isAccepted - Confirmation
     */
    @Override
    public void onResult(boolean isAccepted) {
        // Accepting the confirm dialog starts the fetch.
        if (isAccepted){
            fetchPrayerTimes();
        }
    }

    /**
     * Static so the value outlives this instance while the user is in the settings screen;
     * onResume consumes it.
     */
    private static boolean awaitingAlarmPermission = false;
    @Override
    public void onComplete() {
        // Cancel the loading dialog
        awaitingAlarmPermission = false;
        loadingDialog.dismissProgress();
        ToastUtils.showToast(context, getString(R.string.timings_loaded));

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // If the alarm service is unavailable neither branch runs and the screen stays open.
        if (am != null) {
            // From Android 12 exact alarms need the user's grant; without it the user is sent to
            // settings instead of scheduling, and the screen stays open until onResume sees the
            // flag.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // Inform the user about the need for alarm permission
                ToastUtils.showCustomToast(context, "Please allow Alarm permissions for Masjid Finder in order to receive Prayer Notifications.");
                // Set the flag to indicate awaiting alarm permission
                awaitingAlarmPermission = true;

                // Redirect the user to the alarms and reminders screen
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                // From Android 13 the package URI is attached so the settings screen targets this
                // app.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    intent.setData(Uri.parse("package:" + getPackageName()));
                }
                startActivity(intent);
            } else {
                scheduleAlarmsAndFinish();
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Any exception while confirming is logged, leaving the screen open.
        try {
            if (view.getId() == R.id.confirm) {

                confirmSelection();

            }
        } catch (Exception e) {
            LogHelper.logError(tag, "onClick", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_time_selection);

            context = this;

            // Set up the action bar
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.select_location);
            }

            // Initialize the views
            countryInput = (AutoCompleteTextView) findViewById(R.id.countryText);
            // Suggestions appear after one typed character.
            countryInput.setThreshold(1);

            cityInput = (AutoCompleteTextView) findViewById(R.id.cityText);
            cityInput.setThreshold(1);

            countryInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int selectedIndex, long id) {
                    // selectedIndex is a position in the filtered adapter, not in countryNames, so
                    // the item is mapped back to countryIndex by its name.
                    String selectedCountry = (String) countryAdapter.getItem(selectedIndex);
                    countryIndex = countryNames.indexOf(selectedCountry);
                    // null selects the first city of the newly picked country.
                    populateCities(null);
                }
            });

            countryInput.setOnTouchListener((view, event) -> onCountryFieldTouched(view, event));
            cityInput.setOnTouchListener((view, event) -> onCityFieldTouched(view, event));

            confirmButton = (Button) findViewById(R.id.confirm);
            confirmButton.setOnClickListener(this);

            calendarStore = new PrayerTimesDataSource(context);
            prefs = new PreferenceStore(context);
            loadingDialog = new ProgressHelper(this);
            notifier = new LocationHandler(this, getActivityResultRegistry());
            // Registered as a lifecycle observer so the location handler follows this activity's
            // lifecycle.
            getLifecycle().addObserver(notifier);

        } catch (Exception e) {
            LogHelper.logError(tag, "onCreate", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_main, menu);
            MenuController.showScreen(MenuController.MenuScreen.PRAYER_TIMINGS_MENU, menu);
        } catch (Exception e) {
            LogHelper.logError(tag, "onCreateOptionsMenu", e);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle menu item click events here
            int id = item.getItemId();

            // The location result arrives through onLocationChanged, which calls requestLocation;
            // a failed lookup arrives at onAddressError, which restores the stored current
            // location.
            if (id == R.id.action_current_2) {
                updateLocationUpdates();
            }
        } catch (Exception e) {
            LogHelper.logError(tag, "onOptionsItemSelected", e);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Returning from the alarm settings screen: the flag is consumed and the permission
            // checked again, scheduling and closing when granted, otherwise telling the user and
            // closing without alarms.
            if (awaitingAlarmPermission) {
                awaitingAlarmPermission = false;
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Check permissions again
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
                    scheduleAlarmsAndFinish();
                } else {
                    ToastUtils.showLayoutToast(context, getString(R.string.alarm_permission_denied));
                    finish();
                }
            } else if (countryEntries == null || countryEntries.isEmpty()) {
                // Continue with the normal flow
                loadingDialog.showProgress(getString(R.string.loading_countries));
                // The country list is downloaded only while countryEntries is null or empty, so
                // resuming after a successful load keeps the list already built.
                String API_URL = AppConfig.allCitiesUrl;

                // GET request
                JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, API_URL, null, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        parseCountries((JSONArray) response);
                    }

                    // Each JSON object supplies country, code, a pipe-separated cities string and
                    // isHanafi; for example "cities": "A|B" becomes [A, B].
                    public void parseCountries(JSONArray response) {
                        try {
                            countriesJson = response;
                            countryEntries = new ArrayList<>();

                            for (int i = 0; i < countriesJson.length(); i++) {
                                JSONObject jsonObject = countriesJson.getJSONObject(i);

                                country = jsonObject.getString("country");
                                countryCode = jsonObject.getString("code");
                                citiesRaw = jsonObject.getString("cities");
                                // The pipe is escaped because split takes a regex, where an
                                // unescaped | is alternation.
                                String[] citiesArray = citiesRaw.split("\\|");
                                cities = new ArrayList<>(Arrays.asList(citiesArray));
                                isHanafi = jsonObject.getBoolean("isHanafi");

                                selectedEntry = new LocationGroup(country, countryCode, citiesRaw, cities, isHanafi);
                                countryEntries.add(selectedEntry);
                            }

                            // Populates the fields only after the whole list is built.
                            populateCountries();

                        } catch (Exception e) {
                            LogHelper.logError(tag, "onResume -- onResponse", e);
                        } finally {
                            // The loading dialog is closed whether parsing succeeded or threw.
                            loadingDialog.dismissProgress();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure leaves countryEntries unset, so the next onResume
                        // requests the list again.
                        LogHelper.logErrorMessage(tag,"onErrorResponse", error.getMessage());
                        loadingDialog.dismissProgress();
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        // Each request carries one header whose name and value come from
                        // AppConfig.
                        headers.put(AppConfig.apiKey, AppConfig.appId);
                        return headers;
                    }
                };
                // Volley delivers onResponse and onErrorResponse on the main thread, so they can
                // update the views directly.
                RequestManager.getInstance(context).addToRequestQueue(jsonRequest);
            }
        } catch (Exception e) {
            LogHelper.logError(tag, "onResume", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

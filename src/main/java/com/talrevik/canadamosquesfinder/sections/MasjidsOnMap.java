/*
 * Shows mosques on a Google map, fetching those inside the visible region from a server each time
 * the camera settles and adding a marker for each one returned. onCreate wires the layout and
 * helpers, then location callbacks lead through onServicesReady and getMapAsync to onMapReady,
 * which registers the map listeners; camera, marker and info-window events can only arrive after
 * that. Responses pass through processMasjidsResponse and addMarkers into the markers and
 * masjidIds lists, and findMasjid later searches markers to turn a tapped map marker back into its
 * Mosque. A marker tap sets selectedMarker and selectedMasjid and opens a fading button panel
 * whose buttons go to SharedClickHandler, and launch updates the same selection and icons
 * afterwards. Device positions and geocoded searches move the camera, update the coordinates sent
 * with each request and bounce a separate location marker.
 */
package com.talrevik.canadamosquesfinder.sections;

import app.model.ActionType;
import app.callback.LocationEvents;
import app.callback.ResultLauncher;
import app.masjid.actions.ApiRequests;
import app.masjid.actions.AppConfig;
import app.masjid.actions.LogHelper;
import app.masjid.actions.MenuController;
import app.masjid.actions.PermissionUtils;
import app.masjid.actions.ProgressHelper;
import app.masjid.actions.RequestManager;
import app.masjid.actions.SharedClickHandler;
import app.masjid.actions.AppUtils;
import app.masjid.actions.ToastUtils;
import app.location.LocationHandler;
import app.address.Mosque;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.view.Menu;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for marker clicks, camera idle, info windows, map readiness,
 * view clicks, location events and action results, so every callback below runs on this one
 * instance and shares its fields.
 */
public class MasjidsOnMap extends AppCompatActivity implements GoogleMap.OnMarkerClickListener, View.OnClickListener, LocationEvents, GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback, ResultLauncher {

    private final String tag = this.getClass().getSimpleName();
    /**
     * Clamped copy of MainActivity.mapZoomLevel set in setUpMap; onInfoWindowClick zooms to it,
     * while moveToCurrentLocation and onAddressResolved use fixed levels instead.
     */
    private float zoomLevel;
    private GoogleMap map;
    /**
     * True from the moment the progress dialog is shown until a response or error arrives; it only
     * stops the dialog being shown twice and does not stop further requests being sent.
     */
    private boolean loading;
    /**
     * Single marker for the device or searched position, created lazily by showMyLocation and
     * hidden again by hideLocationMarker.
     */
    private Marker myLocationMarker;
    private LatLng myLocation;
    /**
     * Every mosque marker placed on the map, in insertion order; findMasjid scans it to turn a map
     * marker back into its record.
     */
    private final List<MasjidMarker> markers = new ArrayList<MasjidMarker>();
    /**
     * Ids of every mosque received so far, as strings and without duplicates, sent back with each
     * bounds request as markerIDs.
     */
    private final List<String> masjidIds = new ArrayList<String>();
    /**
     * Set to this activity in onCreate and used for toasts, permission checks and the request
     * queue.
     */
    private Context context;
    /**
     * Created in onCreate and registered as a lifecycle observer; it supplies positions, address
     * searches and update control.
     */
    private LocationHandler locationHelper;
    /**
     * Map marker last tapped for a mosque; launch resolves the mosque from it again.
     */
    private Marker selectedMarker;
    /**
     * Static, so the selection is shared by all instances of this activity; set in onMarkerClick
     * and launch and read by onClick and updateButtonIcons.
     */
    private static Mosque selectedMasjid;
    /**
     * Last JSON array received from the server, kept after processing.
     */
    JSONArray masjidsArray = null;
    private LinearLayout searchPanel;
    private ImageButton toggleSearchButton;
    private EditText searchEditText;
    private LinearLayout infoPanel;
    private ImageButton callButton;
    private ImageButton webButton;
    private ImageButton emailButton;
    private ImageButton favoriteButton;
    private ImageButton reportButton;
    private ImageButton openMapButton;
    private ImageButton alertButton;
    private ImageButton shareButton;
    private ImageButton iqamahButton;
    private ImageButton announcementButton;
    /**
     * Runs the panel actions; built in onCreate with this activity passed for both arguments.
     */
    private SharedClickHandler clickHandler;
    private boolean buttonClicked;
    /**
     * Text of the last non-blank search, read by searchAddress.
     */
    private String searchText;
    /**
     * Position of the last marker looked up by findMasjid, or markers.size() when no entry
     * matched.
     */
    private int markerIndex;
    /**
     * Device position from moveToCurrentLocation; latitude and longitude start equal to it and are
     * replaced by a geocoded search in onAddressResolved, so a request can carry both where the
     * user is and where they searched.
     */
    private double originLatitude;
    private double originLongitude;
    private double latitude;
    private double longitude;
    private ProgressHelper progressDialog;

    /**
     * Posts the visible bounds to the server and adds markers for the mosques returned. The dialog
     * and loading flag are reset on both success and error, and a failed parse is logged without
     * adding any markers.
     */
    private void loadMasjidsInBounds(final LatLng northeast, final LatLng southwest) {
        if (!loading) {
            progressDialog.showProgress("Loading...");
            loading = true;
        }

        String url = AppConfig.masjidsWithinBoundsUrl;

        // Prepare request to be received JSON Array (Request body MUST be in JSONObject)
        JsonArrayRequest masjidsRequest = new JsonArrayRequest(Request.Method.POST, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // Stored in the field before processing, so it holds the response even if
                    // processing throws.
                    masjidsArray = response;
                    // Process server response
                    processMasjidsResponse(masjidsArray);
                } catch (Exception ex) {
                    LogHelper.logError(tag, "getMasjidsInBounds -- onResponse", ex);
                } finally {
                    // Runs whether processing succeeded or threw, so the dialog is dismissed after
                    // every reply.
                    progressDialog.dismissProgress();
                    loading = false;
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors get the same reset as a response but leave markers and
                // masjidIds unchanged.
                LogHelper.logErrorMessage(tag, "onErrorResponse", error.getMessage());
                progressDialog.dismissProgress();
                loading = false;
            }
        }) {
            @Override
            public byte[] getBody() {
                // Volley asks for the body when it sends the request, not when it is created, so
                // masjidIds is read at send time.
                try {
                    JSONObject jsonObject;

                    // Prepare request parameters
                    Map<String, Object> paramsMap = new HashMap<String, Object>();

                    // Known ids joined with a bar; for example ids 4 and 17 give "4|17".
                    paramsMap.put("markerIDs", AppUtils.join(masjidIds, "|"));
                    // The four coordinates are sent only when all are nonzero; until
                    // moveToCurrentLocation first runs they hold their default 0 and are left out,
                    // and a coordinate that is exactly 0 also drops all four.
                    if (originLatitude != 0 && originLongitude != 0 && latitude != 0 && longitude != 0) {
                        paramsMap.put("OrigLatitude", originLatitude);
                        paramsMap.put("OrigLongitude", originLongitude);
                        paramsMap.put("Latitude", latitude);
                        paramsMap.put("Longitude", longitude);
                    }
                    // Bounds are sent as strings, unlike the coordinates above, which go in as
                    // doubles.
                    paramsMap.put("NorthEastLat", String.valueOf(northeast.latitude));
                    paramsMap.put("NorthEastLng", String.valueOf(northeast.longitude));
                    paramsMap.put("SouthWestLat", String.valueOf(southwest.latitude));
                    paramsMap.put("SouthWestLng", String.valueOf(southwest.longitude));

                    jsonObject = ApiRequests.mapToJson(paramsMap);
                    LogHelper.logDebug(tag, "getMasjidsInBounds -- getBody", jsonObject.toString());

                    return jsonObject.toString().getBytes();
                } catch (Exception ex) {
                    LogHelper.logError(tag, "getMasjidsInBounds -- getBody", ex);
                    // On failure the request falls back to the body given to the constructor,
                    // which was null here, so the parameters are not sent.
                    return super.getBody();
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();

                // Add headers
                params.put("Content-type", "application/json");
                // Header named by AppConfig.apiKey carrying AppConfig.appId, added to every bounds
                // request.
                params.put(AppConfig.apiKey, AppConfig.appId);
                return params;
            }
        };

        // Submit request
        RequestManager.getInstance(context).addToRequestQueue(masjidsRequest);
    }

    /**
     * Asks the fragment for its map only while map is null; the map is delivered asynchronously to
     * onMapReady.
     */
    private void setUpMapIfNeeded() {
        try {
            if (map == null) {
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
            }
        } catch (Exception ex) {
            LogHelper.logError(tag, "setUpMapIfNeeded", ex);
        }
    }

    /**
     * Chooses one of four steps from the helper's state and the global location setting. Example:
     * initialized with fine permission, location enabled and not updating starts updates; location
     * disabled while updating stops them and fetches a last location instead.
     */
    private void updateLocationUpdates() {
        // Without initialization or fine-location permission, only initialization is attempted on
        // this call.
        if (!locationHelper.isInitialized || !PermissionUtils.hasFineLocation(context)) {
            // Initialize location services
            locationHelper.initializeLocationServices();
        } else if (MainActivity.locationEnabled && !locationHelper.isUpdating) {
            // Request regular location updates.
            locationHelper.startUpdates();
        } else if (!MainActivity.locationEnabled && locationHelper.isUpdating) {
            // Stop Updates
            locationHelper.stopUpdates();

            // Update Current Location
            locationHelper.requestLastLocation();
        } else {
            // Request current location.
            locationHelper.requestLastLocation();
        }
    }

    /**
     * Reads the helper's current position, resets both origin and current coordinates to it, so an
     * earlier address search no longer goes into requests, and centres the camera there at zoom
     * 14. Any failure, such as a map not yet delivered to onMapReady, is logged.
     */
    private void moveToCurrentLocation() {
        try {
            if (locationHelper != null) {
                myLocation = locationHelper.getCurrentLatLng();
                originLatitude = latitude = myLocation.latitude;
                originLongitude = longitude = myLocation.longitude;

                // Move to current location
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 14.0f));
                showMyLocation(myLocation, null);
            }
        } catch (Exception ex) {
            LogHelper.logError(tag, "initializeCurrentLocation", ex);
        }
    }

    /**
     * Runs five seconds after each showMyLocation, which creates the marker before scheduling
     * this.
     */
    private void hideLocationMarker() {
        myLocationMarker.setVisible(false);
    }

    private void processMasjidsResponse(JSONArray response) {
        // A null response leaves markers and masjidIds unchanged.
        if (response == null) return;

        List<MasjidMarker> items = new ArrayList<MasjidMarker>();
        Mosque masjid;

        try {
            // Each element is parsed into a Mosque and wrapped with its position, title and
            // snippet before any marker is placed.
            for (int j = 0; j < response.length(); j++) {
                masjid = AppUtils.parseMasjid(response.getJSONObject(j), null);

                // This id is the masjid id, the form stored in masjidIds. The map's marker id
                // is assigned later, in addMarkers.
                String masjidId = String.valueOf(masjid.id);
                // For example, streetAddress "7" and phone "123" give "7 - 123", and a blank phone
                // leaves just "7".
                String snippet = masjid.streetAddress + (AppUtils.isBlank(masjid.phone) ? "" : " - " + masjid.phone);
                LatLng latLng = new LatLng(masjid.latitude, masjid.longitude);
                // isFavorite is set from the favorites list. updateMarkerIcon and the favorite
                // button read it as "is a favorite".
                masjid.isFavorite = MainActivity.favoriteMasjidIds.contains(String.valueOf(masjid.id));

                MasjidMarker markerItem = new MasjidMarker(masjid.id,
                        latLng,
                        masjid.name,
                        snippet,
                        masjid);

                items.add(markerItem);

                // The id list stays free of duplicates, so fetching an area that was already
                // loaded does not grow it.
                if (!masjidIds.contains(masjidId))
                    masjidIds.add(masjidId);
            }

            // Markers are added only after the whole array parses, so one bad element leaves the
            // entire batch off the map. Indexes read before the bad element are already in
            // masjidIds.
            addMarkers(items);
        } catch (Exception ex) {
            LogHelper.logError(tag, "processReceivedItems", ex);
        }
    }

    private void searchAddress() {
        // Check if geocoder is available
        if (!Geocoder.isPresent()) {
            ToastUtils.showToast(context, getString(R.string.build_sdk_9orhigher));
        } else {
            // Initiate Address search
            locationHelper.searchAddress(searchText);
        }
    }

    /**
     * Picks one of four icons from isFavorite and isSunni. Both flags must be current before the
     * call, as processMasjidsResponse and launch ensure.
     */
    private void updateMarkerIcon(Mosque masjid, Marker marker) {
        // Example: a favorite that is not Sunni gets the sealed favorite icon, a Sunni
        // non-favorite gets the Sunni icon, and neither flag gives the filled icon.
        if (masjid.isFavorite && !masjid.isSunni) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_myfavoritesealed));
        } else if (masjid.isFavorite && masjid.isSunni) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_myfavoritesunni));
        } else if (masjid.isSunni) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_sunni));
        } else {
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_filled));
        }
    }

    /**
     * Configures the map once it exists: zoom controls, the built-in location layer, the three
     * listeners and the stored zoom level. Because the listeners are set here, no camera, marker
     * or info-window callback can run before onMapReady.
     */
    private void setUpMap() {
        try {
            // Enables UiSettings for the GoogleMap
            UiSettings ui = map.getUiSettings();
            ui.setZoomControlsEnabled(true);

            // The location layer is turned on when either fine or coarse permission is granted;
            // only when both are missing is it left off and logged.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                LogHelper.logInfo(tag, "setUpMap", "API is Marshmallow and above. Location Services are not allowed");
            } else {
                map.setMyLocationEnabled(true);
            }
            map.setOnMarkerClickListener(this);
            map.setOnCameraIdleListener(this);
            map.setOnInfoWindowClickListener(this);

            // Set Current Zoom, kept within the map's zoom range
            zoomLevel = MainActivity.mapZoomLevel;
            float minZoomLevel = map.getMinZoomLevel();
            float maxZoomLevel = map.getMaxZoomLevel();
            // Clamping example: a stored 25 with a map range of 2 to 21 becomes 21, while a stored
            // 10 stays 10.
            zoomLevel = Math.max(zoomLevel, minZoomLevel);
            zoomLevel = Math.min(zoomLevel, maxZoomLevel);

            // A clamped value is written back both to preferences and to MainActivity, so the
            // out-of-range setting is not read again.
            if (zoomLevel != MainActivity.mapZoomLevel) {
                MySettingsActivity.setStringPreference(context, "mapZoomLevel", String.valueOf(zoomLevel));
                // Set Zoom Level to same value
                MainActivity.mapZoomLevel = zoomLevel;
            }
        } catch (Exception ex) {
            LogHelper.logError(tag, "setUpMap", ex);
        }
    }

    /**
     * Places or moves the single location marker, titles it with cityName when not blank, shows
     * its info window, then bounces it in over 2.5 seconds and schedules it to be hidden after 5.
     */
    private void showMyLocation(LatLng pos, String cityName) {
        if (myLocationMarker == null) {
            // Add marker location
            myLocationMarker = map.addMarker(new MarkerOptions()
                    .position(pos)
                    .title("This is your approximate location.")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_green)));
        } else {
            myLocationMarker.setPosition(pos);
        }

        // A blank or null city keeps the previous title, at first the approximate-location text.
        if (!AppUtils.isBlank(cityName))
            myLocationMarker.setTitle(cityName);

        myLocationMarker.setVisible(true);
        myLocationMarker.showInfoWindow();

        // Handler and start time
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();

        // Bounce and duration
        final Interpolator interpolator = new BounceInterpolator();
        // Bounce length; the hide posted below fires at 5000 ms, so the marker rests for about 2.5
        // seconds before it disappears.
        final long duration = 2500;

        // Post a delayed handler to run at 60 FPS or so.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Calculate elapsed fraction
                long elapsed = SystemClock.uptimeMillis() - startTime;
                // Example: 1250 ms after the start the fraction is 0.5; after 2500 ms it exceeds
                // 1.
                float fraction = elapsed / (float) duration;

                // Bounce easing of the elapsed fraction
                float factor = interpolator.getInterpolation(fraction);
                // Shift the marker anchor by the remaining bounce
                float pivotY = Math.max(1f - factor, 0f);
                // The vertical anchor runs from 3 at the start, drawing the icon two heights above
                // its point, down to 1, the bottom centre, where it rests on the point. Once the
                // interpolation reaches 1, pivotY clamps to 0 and no further frame is posted.
                myLocationMarker.setAnchor(0.5f, 2f * pivotY + 1f);

                // Post again if we need to go further
                if (pivotY > 0f)
                    handler.postDelayed(this, 16);
            }
        });

        // Hide after 5 seconds from starting
        new Handler().postDelayed(() -> MasjidsOnMap.this.hideLocationMarker(), 5000);
    }

    /**
     * Shows the panel at alpha 0.9 and fades it to 0.5 over 10 seconds, after which it is set
     * GONE. Every tap on the panel or one of its buttons calls this again and starts a new fade.
     */
    private void showInfoPanel() {
        if (infoPanel.isShown()) {
            infoPanel.clearAnimation();
        }
        infoPanel.setVisibility(View.VISIBLE);
        infoPanel.setAlpha(0.9f);
        infoPanel.animate().alpha(0.5f).setDuration(10000).withEndAction(new Runnable() {
            @Override
            public void run() {
                infoPanel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Linear scan matching the map's marker id against each stored markerId, ignoring case. It
     * returns null and leaves markerIndex at markers.size() when nothing matches, as for the
     * location marker; a match in the third entry gives index 2.
     */
    private Mosque findMasjid(Marker marker) {
        // Find Masjid
        Mosque masjid = null;
        markerIndex = 0;
        for (MasjidMarker item : markers) {
            if (marker.getId().equalsIgnoreCase(item.markerId)) {
                masjid = item.getMasjid();
                break;
            }
            markerIndex++;
        }

        return masjid;
    }

    /**
     * selectedMasjid must be non-null. The favorite icon follows isFavorite, and the alert icon
     * follows whether subscribedMasjidIds holds the id as a string.
     */
    private void updateButtonIcons() {
        // Update Favorite Button Icon
        favoriteButton.setImageResource(selectedMasjid.isFavorite ? R.drawable.sealmasjid_sealed : R.drawable.sealmasjid_unsealed);
        // Update Alert Button Icon
        alertButton.setImageResource(MainActivity.subscribedMasjidIds.contains(String.valueOf(selectedMasjid.id)) ? R.drawable.alert_on : R.drawable.alert_off);
    }

    /**
     * Animates to the tapped marker at the stored zoom, facing north and tilted, and also
     * overwrites myLocation with that position.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        // Move camera
        myLocation = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
        CameraPosition cp = new CameraPosition.Builder()
                .target(myLocation)
                .zoom(zoomLevel)
                .bearing(0)       // Sets the orientation of the camera to north
                .tilt(50)      // Sets the tilt of the camera to 50 degrees
                .build();                    // Creates a CameraPosition from the builder
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
    }

    @Override
    public void onAddressError(String message) {

    }

    /**
     * Map setup waits for location services to be ready; updates start here only when location is
     * enabled in MainActivity.
     */
    @Override
    public void onServicesReady() {
        try {
            setUpMapIfNeeded();

            if (MainActivity.locationEnabled)
                locationHelper.startUpdates();
        } catch (Exception ex) {
            LogHelper.logError(tag, "otdLocationClientConnected", ex);
        }
    }

    @Override
    public void onPermissionDenied() {

    }

    /**
     * A null map leaves setup undone and no listeners set.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            map = googleMap;
            if (map != null) {
                setUpMap();
            }
        } catch (Exception ex) {
            LogHelper.logError(tag, "onMapReady", ex);
        }
    }

    @Override
    public void onLocationStarted() {

    }

    /**
     * Fires each time the camera stops after a pan, zoom or animation, so every settle sends one
     * bounds request, including the settle after the camera jumps to the device position.
     */
    @Override
    public void onCameraIdle() {
        // Log Position
        LatLngBounds screenBounds = map.getProjection().getVisibleRegion().latLngBounds;

        LogHelper.logDebug(tag, "onCameraIdle", "Camera position changed: " + screenBounds.toString());

        // Get all markers within bounds
        loadMasjidsInBounds(screenBounds.northeast, screenBounds.southwest);
    }

    @Override
    public void onLocationStopped() {

    }

    /**
     * Places a map marker for each item, records the marker id the map assigns on the item so
     * findMasjid can match taps, sets its icon, then appends the item to markers. Items must
     * arrive with isFavorite and isSunni already set.
     */
    public void addMarkers(List<MasjidMarker> items) {
        for (MasjidMarker item : items) {
            if (markers.contains(item)) continue;

            LatLng position = item.getPosition();
            String title = item.getTitle();
            String snippet = item.getSnippet();

            // Add marker
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(position)
                    .title(title)
                    .snippet(snippet));

            // Assign marker id
            item.setMarkerId(marker.getId());

            // Update marker icon on map
            updateMarkerIcon(item.getMasjid(), marker);

            markers.add(item);
        }
    }

    /**
     * Returning false lets the map also run its default marker-click handling. For the location
     * marker, or any marker with no entry in markers, findMasjid returns null, and the selection
     * and the panel stay as they are.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (findMasjid(marker) == null) return false;

        // Set Selected Marker
        selectedMarker = marker;

        // findMasjid runs a second time here and resets markerIndex again.
        try {
            // Find Masjid
            selectedMasjid = findMasjid(marker);

            // Show call buttons back in case they were hidden
            callButton.setVisibility(AppUtils.isBlank(selectedMasjid.phone) ? View.GONE : View.VISIBLE);
            webButton.setVisibility(AppUtils.isBlank(selectedMasjid.website) ? View.GONE : View.VISIBLE);
            emailButton.setVisibility(AppUtils.isBlank(selectedMasjid.email) ? View.GONE : View.VISIBLE);
            announcementButton.setVisibility(AppUtils.isBlank(selectedMasjid.announcementText) ? View.GONE : View.VISIBLE);
            iqamahButton.setVisibility(AppUtils.isBlank(selectedMasjid.iqamahText) ? View.GONE : View.VISIBLE);
            // The alert button is shown only when alertsAvailable is true, unlike the others, which
            // depend on a non-blank field.
            alertButton.setVisibility(selectedMasjid.alertsAvailable ? View.VISIBLE : View.GONE);

            // Icons are refreshed only after selectedMasjid is assigned, since updateButtonIcons
            // reads it.
            updateButtonIcons();

            // Show Call Panel
            showInfoPanel();
        } catch (Exception ex) {
            LogHelper.logError(tag, "onMarkerClick", ex);
        }

        return false;
    }

    /**
     * actionType is worked out for every view before the switch. The favorite and alert buttons
     * choose add or remove from isFavorite and isSubscribed; any other view gets UN_ASSIGNED.
     */
    @Override
    public void onClick(View view) {
        try {
            buttonClicked = true;

            int viewId = view.getId();

            // Establish action
            ActionType actionType =
                    viewId == R.id.call_button ? ActionType.CALL :
                            viewId == R.id.web_button ? ActionType.WEB :
                                    viewId == R.id.email_button ? ActionType.EMAIL :
                                            viewId == R.id.iqamah_button ? ActionType.IQAMAH :
                                                    viewId == R.id.report_button ? ActionType.REPORT :
                                                            viewId == R.id.announcement_button ? ActionType.ANNOUNCEMENT :
                                                                    viewId == R.id.favorite_button ? (selectedMasjid.isFavorite ? ActionType.DEL_FAVORITE : ActionType.ADD_FAVORITE) :
                                                                            viewId == R.id.alert_button ? (selectedMasjid.isSubscribed ? ActionType.REMOVE_ALERT : ActionType.ADD_ALERT) :
                                                                                    viewId == R.id.map_button ? ActionType.OPEN_MAP :
                                                                                            viewId == R.id.share_button ? ActionType.SHARE : ActionType.UN_ASSIGNED;

            // The switch handles the panel itself and the two search controls; all action buttons
            // fall through to default.
            switch (view.getId()) {
                case R.id.migrated_map_info_panel:
                    // Keep the info panel visible while it is tapped
                    showInfoPanel();
                    break;
                case R.id.search_toggle_button:
                    // isShown is read after the change, so the toggle shows the close icon while
                    // the panel is open and the find icon once it is hidden.
                    searchPanel.setVisibility(searchPanel.isShown() ? View.GONE : View.VISIBLE);
                    toggleSearchButton.setImageResource(searchPanel.isShown() ? R.drawable.ic_close_black_24dp : R.drawable.findmasjid_focused);
                    break;
                case R.id.search_button:
                    // Get Address Text
                    Editable editable = searchEditText.getEditableText();
                    // Blank text triggers no search.
                    searchText = editable.toString();
                    // Find Location with Geocoder and Search Address
                    if (!AppUtils.isBlank(searchText))
                        searchAddress();
                    break;
                default:
                    // Only the ten action buttons reach the handler; any other id that lands here
                    // is ignored.
                    if (viewId == R.id.call_button ||
                            viewId == R.id.web_button ||
                            viewId == R.id.email_button ||
                            viewId == R.id.favorite_button ||
                            viewId == R.id.map_button ||
                            viewId == R.id.report_button ||
                            viewId == R.id.alert_button ||
                            viewId == R.id.announcement_button ||
                            viewId == R.id.iqamah_button ||
                            viewId == R.id.share_button) {
                        // The panel is shown again first, restarting its fade, then the action
                        // computed above is passed with the current selection.
                        showInfoPanel();
                        // Handle button click
                        clickHandler.handleClick(selectedMasjid, actionType);
                    }
                    break;
            }
        } catch (Exception ex) {
            LogHelper.logError(tag, "onClick", ex);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every step sits inside one try, so a failure part way leaves the later fields null and
        // is only logged.
        try {
            super.onCreate(savedInstanceState);
            this.context = this;

            setContentView(R.layout.migrated_map_view);

            // Get Info Panel
            infoPanel = findViewById(R.id.migrated_map_info_panel);
            // The panel starts hidden and appears only after a mosque marker is tapped.
            infoPanel.setVisibility(View.GONE);
            // Buttons
            callButton = infoPanel.findViewById(R.id.call_button);
            webButton = infoPanel.findViewById(R.id.web_button);
            emailButton = infoPanel.findViewById(R.id.email_button);
            announcementButton = infoPanel.findViewById(R.id.announcement_button);
            iqamahButton = infoPanel.findViewById(R.id.iqamah_button);
            openMapButton = infoPanel.findViewById(R.id.map_button);
            favoriteButton = infoPanel.findViewById(R.id.favorite_button);
            alertButton = infoPanel.findViewById(R.id.alert_button);
            reportButton = infoPanel.findViewById(R.id.report_button);
            shareButton = infoPanel.findViewById(R.id.share_button);

            // Get three UI controls
            LinearLayout controlsPanel = findViewById(R.id.search_controls_panel);
            searchPanel = controlsPanel.findViewById(R.id.search_panel);
            toggleSearchButton = controlsPanel.findViewById(R.id.search_toggle_button);
            ImageButton searchButton = searchPanel.findViewById(R.id.search_button);
            searchEditText = searchPanel.findViewById(R.id.search_text);

            // Hide search panel
            searchPanel.setVisibility(View.GONE);

            // Set Listeners
            toggleSearchButton.setOnClickListener(this);
            // Every click target reports to onClick, which tells them apart by view id.
            searchButton.setOnClickListener(this);
            infoPanel.setOnClickListener(this);
            callButton.setOnClickListener(this);
            webButton.setOnClickListener(this);
            openMapButton.setOnClickListener(this);
            favoriteButton.setOnClickListener(this);
            alertButton.setOnClickListener(this);
            reportButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            emailButton.setOnClickListener(this);
            announcementButton.setOnClickListener(this);
            iqamahButton.setOnClickListener(this);

            // Instantiate Click Handler
            clickHandler = new SharedClickHandler(this, this);

            // Instantiate Location Helper
            locationHelper = new LocationHandler(this, getActivityResultRegistry());

            // Add observer for state changes
            getLifecycle().addObserver(locationHelper);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(R.string.title_activity_map_view);

            // Instantiate Progress Dialog
            progressDialog = new ProgressHelper(this);
        } catch (Exception ex) {
            LogHelper.logError(tag, "onCreate", ex);
        }
    }

    /**
     * Returns true even when inflation fails, so the menu is still requested to show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_map_view, menu);

            MenuController.showScreen(MenuController.MenuScreen.MASJID_MAP, menu);
        } catch (Exception ex) {
            LogHelper.logError(tag, "onCreateOptionsMenu", ex);
        }

        return true;
    }

    /**
     * Location updates are stopped in both onPause and onStop when enabled; onResume restarts them
     * through updateLocationUpdates.
     */
    @Override
    protected void onPause() {
        try {
            // Stop location updates to save battery, but don't disconnect the client.
            if (locationHelper != null && MainActivity.locationEnabled)
                locationHelper.stopUpdates();

            super.onPause();
        } catch (Exception ex) {
            LogHelper.logError(tag, "onPause", ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLocationUpdates();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        try {
            // Stop location updates to save battery, but don't disconnect the client.
            if (locationHelper != null && MainActivity.locationEnabled)
                locationHelper.stopUpdates();

            super.onStop();
        } catch (Exception ex) {
            LogHelper.logError(tag, "onStop", ex);
        }
    }

    /**
     * Each new fix re-centres the camera at zoom 14 and replays the location-marker bounce.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            moveToCurrentLocation();
        } catch (Exception ex) {
            LogHelper.logError(tag, "myOTDLocChanged", ex);
        }
    }

    /**
     * Called back after a shared action. It re-resolves the masjid from selectedMarker, so
     * selectedMarker must still be the clicked marker. Favorite actions set isFavorite and the
     * icon. Alert actions set isSubscribed and toast args[0], or "Good" when no argument is passed.
     */
    @Override
    public void launch(ActionType actionType, Object... args) {
        // Find Masjid
        selectedMasjid = findMasjid(selectedMarker);

        // Only favorite and alert actions change state here; any other action just refreshes the
        // button icons.
        if (actionType == ActionType.ADD_FAVORITE || actionType == ActionType.DEL_FAVORITE) {
            if (actionType == ActionType.ADD_FAVORITE) {
                selectedMasjid.isFavorite = true;
            } else {
                selectedMasjid.isFavorite = false;
            }

            // Update marker icon on map
            updateMarkerIcon(selectedMasjid, selectedMarker);
        } else if (actionType == ActionType.ADD_ALERT || actionType == ActionType.REMOVE_ALERT) {
            selectedMasjid.isSubscribed = actionType == ActionType.ADD_ALERT;

            // A first argument must be non-null, since toString is called on it.
            ToastUtils.showToast(context, args.length > 0 ? args[0].toString() : "Good");
        }
        // Update Button Icon
        updateButtonIcons();
    }

    /**
     * A resolved address sets only latitude and longitude, leaving the origin at the device
     * position, then centres the camera there at zoom 12.5 and moves the location marker with the
     * city as its title. A null address shows a toast and changes nothing.
     */
    @Override
    public void onAddressResolved(Address address) {
        if (address != null) {
            // Assign Lat/Lng
            latitude = address.getLatitude();
            longitude = address.getLongitude();

            // Move camera
            LatLng location = new LatLng(latitude, longitude);
            CameraPosition cp = new CameraPosition.Builder()
                    .target(location)
                    .zoom(12.5f)
                    .bearing(0)       // Sets the orientation of the camera to north
                    .tilt(50)      // Sets the tilt of the camera to 50 degrees
                    .build();                    // Creates a CameraPosition from the builder
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));

            showMyLocation(location, AppUtils.parseAddress(address).city);
        } else {
            ToastUtils.showLayoutToast(context, "The address you entered couldn't be located. Try again with complete address including City. (Also see if you are connected to Internet)");
        }
    }

    /**
     * Links one parsed mosque to its map marker: the display fields are fixed at construction, and
     * markerId is filled by addMarkers once the map has created the marker, so it is null before
     * then.
     */
    private class MasjidMarker {
        int masjidId;
        LatLng position;
        String title;
        String snippet;
        String markerId;
        Mosque masjid;

        public MasjidMarker(int masjidId, LatLng position, String title, String snippet, Mosque masjid) {
            this.masjidId = masjidId;
            this.position = position;
            this.title = title;
            this.snippet = snippet;
            this.masjid = masjid;
        }

        public LatLng getPosition() {
            return position;
        }

        public String getSnippet() {
            return snippet;
        }

        public String getTitle() {
            return title;
        }

        public void setMarkerId(String markerId) {
            this.markerId = markerId;
        }

        public Mosque getMasjid() {
            return masjid;
        }
    }
}

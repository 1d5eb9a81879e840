// Stand-in for Google Play services' maps library (com.google.android.gms.maps), kept in stubs/ because the
// real library only talks to the Play services app on a phone. It holds only what the app calls.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws nothing. It keeps the markers and the camera; a camera move calls the camera-idle listener
 * afterwards on the main looper (once for moves made in a row), and the standIn* methods let a run
 * or a test click a marker or an info window as a user would on the real map.
 */
public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2f;
    /**
     * Fixed here; on the library's map the maximum zoom varies with the map type and the location,
     * so getMaxZoomLevel can differ there.
     */
    private static final float MAX_ZOOM = 21f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean idlePending;
    private boolean myLocationEnabled;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markers.size(), options);
        markers.add(marker);
        return marker;
    }

    /**
     * Runs from any thread, while the library's map throws an IllegalStateException when called
     * off the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.position != null ? update.position : new CameraPosition(
                update.target != null ? update.target : camera.target,
                Float.isNaN(update.zoom) ? camera.zoom : update.zoom, camera.tilt, camera.bearing);
        camera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)), next.tilt, next.bearing);
        if (!idlePending) {
            idlePending = true;
            handler.post(() -> {
                idlePending = false;
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    /** Moves at once: there is no animation to wait for. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public Projection getProjection() {
        return new Projection(camera);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only records the flag: the library throws a SecurityException without a location
        // permission and draws the device's position, neither of which happens here.
        myLocationEnabled = enabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Stand-in entry for a run or a test: the markers added so far, in order. */
    public List<Marker> standInMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * Stand-in entry for a run or a test: a user taps the marker. As on the real map, when the
     * listener does not consume the click, the info window opens and the camera centres on the marker.
     */
    public void standInClickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
            animateCamera(new CameraUpdate(marker.getPosition(), Float.NaN, null));
        }
    }

    /** Stand-in entry for a run or a test: a user taps the marker's info window. */
    public void standInClickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}

// Stand-in for Google Play services' maps library (com.google.android.gms.maps), kept in stubs/ because the
// real library only talks to the Play services app on a phone. It holds only what the app calls.
package com.google.android.gms.maps.model;

/** Keeps what the app gives it: position, title, snippet, icon (null = default), anchor, visibility, info window. */
public final class Marker {

    private final String id;
    private LatLng position;
    private String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private boolean visible = true;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker, which numbers the ids "m0", "m1", ... */
    public Marker(String id, MarkerOptions options) {
        this.id = id;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void showInfoWindow() {
        // Stays set for good: the library shows one info window at a time, so opening another
        // marker's closes this one, while here each marker keeps its flag.
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Stand-in entry for a run or a test (the library has no getter): the icon last set. */
    public BitmapDescriptor standInIcon() {
        return icon;
    }
}

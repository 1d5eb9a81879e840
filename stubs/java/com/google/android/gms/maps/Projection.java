// Stand-in for Google Play services' maps library (com.google.android.gms.maps), kept in stubs/ because the
// real library only talks to the Play services app on a phone. It holds only what the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The visible region is a square around the camera target, 360 / 2^zoom degrees on a side (no
 * tilt or bearing applied).
 */
public final class Projection {

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        // Uses no view size: the library's region follows the map view's pixels and Mercator
        // scaling; here zoom 2 gives half = 180 / 4 = 45 degrees.
        double half = 180 / Math.pow(2, camera.zoom);
        LatLng target = camera.target;
        LatLng southwest = new LatLng(target.latitude - half, target.longitude - half);
        LatLng northeast = new LatLng(target.latitude + half, target.longitude + half);
        return new VisibleRegion(
                new LatLng(southwest.latitude, southwest.longitude), new LatLng(southwest.latitude, northeast.longitude),
                new LatLng(northeast.latitude, southwest.longitude), new LatLng(northeast.latitude, northeast.longitude),
                new LatLngBounds(southwest, northeast));
    }
}

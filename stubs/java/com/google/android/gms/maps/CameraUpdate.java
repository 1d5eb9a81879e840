// Stand-in for Google Play services' maps library (com.google.android.gms.maps), kept in stubs/ because the
// real library only talks to the Play services app on a phone. It holds only what the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera change: a whole position, or a target and/or zoom (NaN keeps the zoom). */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final CameraPosition position;

    CameraUpdate(LatLng target, float zoom, CameraPosition position) {
        this.target = target;
        this.zoom = zoom;
        this.position = position;
    }
}

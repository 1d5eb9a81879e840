// Stand-in for Google Play services' maps library (com.google.android.gms.maps), kept in stubs/ because the
// real library only talks to the Play services app on a phone. It holds only what the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Works with no maps initialization, unlike the library's factory, which throws until the maps
     * library is initialized.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, null);
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(null, Float.NaN, cameraPosition);
    }
}

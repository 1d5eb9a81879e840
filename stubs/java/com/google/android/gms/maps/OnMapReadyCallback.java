// Stand-in for Google Play services' maps library (com.google.android.gms.maps), kept in stubs/ because the
// real library only talks to the Play services app on a phone. It holds only what the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

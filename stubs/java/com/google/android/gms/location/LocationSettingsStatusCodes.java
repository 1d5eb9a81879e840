// Stand-in for Google Play services' location library (com.google.android.gms.location), kept in stubs/
// because the real library only talks to the Play services app on a phone. It holds only what the app calls.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {

    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}

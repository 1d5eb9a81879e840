package testsupport;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;

/**
 * The Geocoder's answer for a test (@Config(shadows = GeocoderAnswer.class)), by position and by name, for every
 * Geocoder: Robolectric's ShadowGeocoder answers per instance (the app makes one per lookup) and not by name.
 */
@Implements(Geocoder.class)
public class GeocoderAnswer {

    public static List<Address> answer = Collections.emptyList();
    public static String lastName;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onGeocode(answer);
    }

    @Implementation
    protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
                                       double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        lastName = name;
        listener.onGeocode(answer);
    }
}

package testsupport;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;

/**
 * The Geocoder's answer for the tests (@Config(shadows = GeocoderAnswer.class)). Robolectric's own
 * ShadowGeocoder keeps its answer per Geocoder instance and leaves the lookup by name unanswered,
 * while the app makes a new Geocoder for every lookup; this one gives every Geocoder the answer set here,
 * by position and by name, and keeps the last name asked for.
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

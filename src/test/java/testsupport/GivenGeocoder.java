/*
 * Replaces Geocoder's lookups with static state shared by every instance. Both lookups ignore
 * their position or name and maxResults and return the same list, and a name lookup also records
 * the name for the test to check.
 */
package testsupport;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The geocoder's answer given by a test (@Config(shadows = GivenGeocoder.class)) to every Geocoder
 * the app makes, by place name and by position alike. Robolectric's ShadowGeocoder keeps its answer
 * per instance, which a test cannot reach when the app makes its own Geocoder.
 */
@Implements(Geocoder.class)
public class GivenGeocoder {

    /**
     * Static, so it carries over from one test to the next in a sandbox until a test sets it
     * again. The same list object is returned each time, not a copy.
     */
    public static List<Address> answer = new ArrayList<>();
    /** The last place name the app looked up. */
    public static String lastName;

    @Implementation
    protected static boolean isPresent() {
        // Reports a geocoder as present, so app code that checks first goes on to look up.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return answer;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        // Overwritten on each name lookup and never cleared, so it may still hold a name from an
        // earlier test.
        lastName = locationName;
        return answer;
    }
}

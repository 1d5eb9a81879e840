/*
 * Raw Comparator that orders Mosque objects by ascending distance with Float.compare; any
 * non-Mosque argument makes the cast throw.
 */
package app.masjid.actions;

import app.address.Mosque;

import java.util.Comparator;

public class MasjidDistanceComparator implements Comparator {

    public MasjidDistanceComparator() {
    }

    public int compareByDistance(Mosque m1, Mosque m2) {
        return Float.compare(m1.distance, m2.distance);
    }

    @Override
    public int compare(Object first, Object second) {
        return compareByDistance((Mosque) first, (Mosque) second);
    }
}

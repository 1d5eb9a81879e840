/*
 * Feeds simulated device positions through Robolectric's location shadow and checks how the
 * nearest-masjids list and the map screen respond. nearestInOttawa is the shared starting point:
 * it turns on continuous location updates, places the device in Ottawa, and waits until the list
 * leads with the Ottawa masjid. Server answers arrive asynchronously, so every check polls with
 * TestApi.await instead of idling once.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.preference.PreferenceManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talrevik.canadamosquesfinder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testsupport.ScreenStart;
import testsupport.AppStart;
import testsupport.TestApi;

/** The device position reaches the screens through LocationHandler, and the map works with MasjidsOnMap. */
@RunWith(RobolectricTestRunner.class)
public class LocationAndMapTest {

    /** Nearest masjids with location updates on, once the device in Ottawa has its list. */
    private static RecyclerView nearestInOttawa() throws Exception {
        // settings: keep updating my location
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("locServiceRequired", true).commit();
        // The device is placed before the screen opens, so the screen's first list is already for
        // Ottawa.
        AppStart.moveTo(45.42, -75.70);
        RecyclerView list = ScreenStart.open(R.id.nav_nearby_masjids, NearestMasjids.class).findViewById(R.id.grdSearchResult);
        TestApi.await(() -> ScreenStart.texts(list).startsWith("Ottawa Sample Mosque\n"));
        return list;
    }

    @Test
    public void nearestMasjidsGetsThePositionFirstAndThenEachMove() throws Exception {
        RecyclerView list = nearestInOttawa();
        // A second move after the first shows that the list keeps following positions instead of
        // reading one only once.
        AppStart.moveTo(49.28, -123.12);
        TestApi.await(() -> ScreenStart.texts(list).startsWith("Vancouver Sample Masjid\n"));
    }

    @Test
    public void aMuchRougherFixRightAfterAnAccurateOneKeepsTheAccuratePosition() throws Exception {
        RecyclerView list = nearestInOttawa();
        // The first adapter is kept so the test can wait for a new adapter, which shows the rough
        // reading was handled, before asserting.
        RecyclerView.Adapter<?> first = list.getAdapter();
        Location rough = new Location(LocationManager.GPS_PROVIDER);
        rough.setLatitude(49.28);
        rough.setLongitude(-123.12);
        // An accuracy of 5000 metres makes this reading far rougher than the accurate one before
        // it, so the rebuilt list must still lead with Ottawa.
        rough.setAccuracy(5000f);
        rough.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(rough);
        TestApi.await(() -> list.getAdapter() != first);
        assertTrue(ScreenStart.texts(list).startsWith("Ottawa Sample Mosque\n"));
    }

    @Test
    public void mapBecomesReadyTakesMarkersAndReportsCameraMoves() throws Exception {
        AppStart.moveTo(43.589, -79.644);
        MasjidsOnMap screen = ScreenStart.open(R.id.nav_time_masjids_map, MasjidsOnMap.class);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        // getMapAsync fills map[0] only when the map is ready, so this wait covers readiness too,
        // and titles treats a still-null map as having no markers.
        TestApi.await(() -> titles(map[0]).contains("Mississauga Sample Masjid"));
        // The camera starts centred on the device's position.
        assertEquals(new LatLng(43.589, -79.644), map[0].getCameraPosition().target);
        // The device's own marker comes first, followed by the masjid within the first bounds.
        assertEquals(List.of("This is your approximate location.", "Mississauga Sample Masjid"), titles(map[0]));

        // the user pans the map to Ottawa: the masjids there are asked for and drawn
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.4215, -75.6972), 14f));
        // Moving the camera makes the screen request the masjids inside the new bounds.
        TestApi.await(() -> titles(map[0]).contains("Ottawa Sample Mosque"));
        // Three titles means the device and Mississauga markers are kept when the Ottawa marker is
        // added.
        assertEquals(3, titles(map[0]).size());
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        // The map may still be null before it is ready, and in that case an empty list is returned
        // instead of throwing.
        for (Marker marker : map == null ? List.<Marker>of() : map.standInMarkers()) titles.add(marker.getTitle());
        return titles;
    }
}

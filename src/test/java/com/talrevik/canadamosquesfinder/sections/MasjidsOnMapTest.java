/*
 * Checks the map screen: markers for masjids inside the camera bounds, the info panel a marker tap
 * opens and its favourite button, address search, and behaviour while the server is down. Every
 * test goes through open, which starts the app in Toronto with the geocoder set to find Main
 * Street, Mississauga, keeps the ready map, and waits for an exact marker count. The screen and
 * map fields are set by open for each test. titles lists the marker titles in order, so the
 * device's own marker comes first.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talrevik.canadamosquesfinder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;
import app.address.FavoriteItem;
import app.data.FavoritesDataSource;
import testsupport.AppStart;
import testsupport.GivenGeocoder;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GivenGeocoder.class)
public class MasjidsOnMapTest {

    /**
     * The title of the marker placed at the device's position.
     */
    private static final String DEVICE = "This is your approximate location.";
    private MasjidsOnMap screen;
    private GoogleMap map;

    /**
     * Runs before each test, so a favourite left by another test cannot change a marker's icon.
     */
    @Before
    public void setUp() throws Exception {
        TestApi.server();
        AppStart.emptyTable("FAV_LIST");
    }

    @Test
    public void cameraStopsBringMarkersOfTheNewMasjidsInTheBounds() throws Exception {
        open(2);
        assertEquals(List.of(DEVICE, "Downtown Sample Masjid"), titles());
        // The snippet joins the masjid's address and phone number with " - ".
        assertEquals("100 Example Street - 416-555-0101", map.standInMarkers().get(1).getSnippet());

        // zoomed out, the bounds hold four masjids; the one shown already is not sent again
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.65, -79.38), 9));
        // Five markers means the device plus four masjids, with the Downtown masjid not added a
        // second time.
        TestApi.await(() -> map.standInMarkers().size() == 5);
        assertEquals(List.of(DEVICE, "Downtown Sample Masjid", "Scarborough Sample Islamic Centre", "Mississauga Sample Masjid",
                "North York Sample Jafari Centre"), titles());
        // The last masjid added is not a favourite and shows mapmarker_filled, in contrast with
        // the favourite icon in the next test.
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_filled), map.standInMarkers().get(4).standInIcon());
    }

    @Test
    public void markerTapFillsThePanelWhoseFavouriteButtonMarksTheMasjid() throws Exception {
        open(2);
        Marker masjid = map.standInMarkers().get(1);
        // Clicking the marker makes the screen show its info panel together with every action
        // button checked below.
        map.standInClickMarker(masjid);
        for (int view : new int[]{R.id.migrated_map_info_panel, R.id.call_button, R.id.web_button, R.id.email_button,
                R.id.announcement_button, R.id.iqamah_button, R.id.alert_button}) {
            assertEquals(View.VISIBLE, screen.findViewById(view).getVisibility());
        }

        // The one click changes the marker's icon, changes the button's drawable and writes the
        // masjid to FAV_LIST.
        screen.findViewById(R.id.favorite_button).performClick();
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_myfavoritesunni), masjid.standInIcon());
        assertTrue(AppStart.shows(screen.findViewById(R.id.favorite_button), R.drawable.sealmasjid_sealed));
        List<FavoriteItem> favorites = new FavoritesDataSource(screen).getFavorites();
        assertEquals(1, favorites.size());
        // The tapped Downtown masjid is stored with id 1.
        assertEquals(1, favorites.get(0).getMasjidId());
    }

    @Test
    public void addressSearchMovesTheCameraThereAndInfoWindowTapZoomsToTheMasjid() throws Exception {
        // The zoom level is stored as the string "17", and after the info window tap the camera
        // zoom must be 17f.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("mapZoomLevel", "17").commit();
        open(2);
        // Opens the search bar, enters the address the geocoder resolves to 43.59, -79.64, and
        // runs the search.
        screen.findViewById(R.id.search_toggle_button).performClick();
        ((TextView) screen.findViewById(R.id.search_text)).setText("Main Street, Mississauga");
        screen.findViewById(R.id.search_button).performClick();
        // Three markers: the searched place titled by its locality where the device marker was,
        // plus two masjids.
        TestApi.await(() -> map.standInMarkers().size() == 3);
        assertEquals(new LatLng(43.59, -79.64), map.getCameraPosition().target);
        assertEquals(List.of("Mississauga", "Downtown Sample Masjid", "Mississauga Sample Masjid"), titles());

        // Tapping the Downtown masjid's info window centres the camera on its coordinates at the
        // stored zoom.
        map.standInClickInfoWindow(map.standInMarkers().get(1));
        assertEquals(new LatLng(43.6534, -79.3841), map.getCameraPosition().target);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void aServerErrorShowsNoMarkersAndNoCrash() throws Exception {
        // The port is kept so that the finally block can restart the server on it.
        int port = TestApi.server().port();
        TestApi.server().stop();
        try {
            open(1);
            // The test waits until the progress dialog has been dismissed, which shows the failed
            // request was handled.
            TestApi.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Loading...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            // Only the device's marker is present, because no masjid was loaded.
            assertEquals(List.of(DEVICE), titles());
        } finally {
            // By reflection, a new running server on the same port and data file is put into
            // TestApi's static field, so later tests still find a live server.
            Field running = TestApi.class.getDeclaredField("server");
            running.setAccessible(true);
            running.set(null, ApiServer.start(port, new File("stubs/server/data.json")));
        }
    }

    /** Starts the app in Toronto (the geocoder finds Main Street, Mississauga), opens the map and waits for its first markers. */
    private void open(int markers) throws Exception {
        // The place passed to AppStart.start is what the geocoder returns for any search on this
        // screen.
        screen = AppStart.open(AppStart.start(43.65, -79.38, AppStart.place("Main Street", "Mississauga", 43.59, -79.64)), R.id.nav_time_masjids_map);
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // The wait covers both map readiness and the first batch of markers, and the marker count
        // must match exactly.
        TestApi.await(() -> map != null && map.standInMarkers().size() == markers);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.standInMarkers()) titles.add(marker.getTitle());
        return titles;
    }
}

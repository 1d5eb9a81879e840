/*
 * Drives the nearest-masjids screen under Robolectric with a geocoder shadow and the test server.
 * The test opens the screen from the main screen and waits for the device's address to appear. It
 * then checks the list's size, order and distances. Finally it moves the device and uses the
 * reload menu item, checking that the list is rebuilt for the new position.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.AppStart;
import testsupport.GivenGeocoder;
import testsupport.TestApi;

/**
 * The shadow applies to every test in this class, and the expected address text in the first
 * assert depends on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GivenGeocoder.class)
public class NearestMasjidsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, and the list contents asserted below come from what it sets up.
        TestApi.server();
    }

    @Test
    public void listsTheNearestMasjidsInOrderWithDistancesUnderTheDevicesAddressAndReloads() throws Exception {
        NearestMasjids screen = AppStart.open(AppStart.start(), R.id.nav_nearby_masjids);
        RecyclerView list = AppStart.list(screen, R.id.grdSearchResult);
        TextView address = screen.findViewById(R.id.locationText);
        // The address and list fill in asynchronously, so the asserts wait until the address field
        // is non-empty. Checking earlier would read an empty view.
        TestApi.await(() -> address.length() > 0);

        assertTrue(address.getText().toString(), address.getText().toString().contains("King Street West Toronto, Ontario M5H 2N2, Canada"));
        assertEquals(8, list.getAdapter().getItemCount());
        // The rows are compared as one string, each row ending in a newline. Because the distances
        // rise row by row, this also checks the nearest-first order.
        assertEquals("Downtown Sample Masjid\n100 Example Street Toronto Ontario, M5H 1A1 Canada [*0.50 km]\n"
                        + "North York Sample Jafari Centre\n300 Example Drive Toronto Ontario, M2N 4D4 Canada [*12.65 km]\n"
                        + "Scarborough Sample Islamic Centre\n25 Sample Avenue Toronto Ontario, M1P 2B2 Canada [*16.85 km]\n",
                AppStart.text(AppStart.row(list, 0)) + AppStart.text(AppStart.row(list, 1)) + AppStart.text(AppStart.row(list, 2)));

        // the reload item lists the masjids near the device's new position
        AppStart.moveTo(45.42, -75.70);
        // The reload is asynchronous and row 0 may still show the old list for a while, so the new
        // first row is awaited rather than read at once.
        shadowOf(screen).clickMenuItem(R.id.menu_reload_location);
        TestApi.await(() -> AppStart.text(AppStart.row(screen.findViewById(R.id.grdSearchResult), 0)).startsWith("Ottawa Sample Mosque"));
    }
}

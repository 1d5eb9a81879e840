/*
 * Checks that the Islamic events screen lists the coming events for the country of the device's
 * position. The test grants location permission, feeds a GPS position in Karachi and makes
 * GivenGeocoder answer with a Pakistan address. It then launches IslamicEvents through
 * MainActivity's drawer. The expected events are read straight from the test server's endpoint for
 * Pakistan, and the first row's name, dates and countdown are compared with them.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import apiserver.ApiServer;
import testsupport.GivenGeocoder;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GivenGeocoder.class)
public class IslamicEventsTest {

    /**
     * Returns a row's TextView text by view id, for all the row checks below.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheComingEventsForTheDevicesCountryWithDatesAndDaysToGo() throws Exception {
        ApiServer server = TestApi.server();
        Context app = RuntimeEnvironment.getApplication();
        // The permissions and the enabled GPS provider are set before MainActivity is built, so
        // its location request can receive the simulated position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location karachi = new Location(LocationManager.GPS_PROVIDER);
        karachi.setLatitude(24.8607);
        karachi.setLongitude(67.0011);
        karachi.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(karachi);
        // the device's position resolves to Karachi, Pakistan
        Address address = new Address(Locale.US);
        address.setLocality("Karachi");
        address.setCountryName("Pakistan");
        address.setCountryCode("PK");
        address.setLatitude(karachi.getLatitude());
        address.setLongitude(karachi.getLongitude());
        // GivenGeocoder.answer is static, so every lookup during this test returns this one
        // address.
        GivenGeocoder.answer = Collections.singletonList(address);

        // the static list of an earlier test's screen would be shown before this answer arrives
        IslamicEvents.events = null;
        // Building MainActivity shows a dialog first, and the following line accepts its positive
        // button before the drawer is used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Selecting the drawer item only starts an intent, so the next line builds IslamicEvents
        // from that intent.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_islamic_events));
        IslamicEvents screen = Robolectric.buildActivity(IslamicEvents.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerViewEvents);
        // The adapter is set only once the server's answer has arrived, so the test polls for it.
        TestApi.await(() -> list.getAdapter() != null);
        // A measure and a layout at a fixed size make the RecyclerView create row views, so
        // getChildAt(0) returns the first row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);

        // the server's events for Pakistan (its Hijri dates are a day off the default calendar)
        JSONArray expected;
        // Querying the same endpoint with country=Pakistan&code=PK keeps the expected values in
        // step with whatever data the server holds.
        try (InputStream in = new URL(server.baseUrl() + "/PrayerTimes/GetIslamicEvents?country=Pakistan&code=PK").openStream()) {
            expected = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(expected.length(), list.getAdapter().getItemCount());
        JSONObject first = expected.getJSONObject(0);
        // Only the first ten characters are parsed as an ISO date, which drops any time part after
        // them.
        LocalDate date = LocalDate.parse(first.getString("eventDate").substring(0, 10));
        View row = list.getChildAt(0);
        assertEquals(first.getString("name"), text(row, R.id.event_name));
        assertEquals(first.getString("formattedDate"), text(row, R.id.event_date));
        // event_description holds the event's date in the default calendar, formatted with the
        // pattern EEE MMM d, yyyy.
        assertEquals(date.toString("EEE MMM d, yyyy"), text(row, R.id.event_description));
        // The countdown is any run of counted units followed by "to go", for example "2 Months 5
        // Days to go".
        assertTrue(text(row, R.id.event_category).matches("(\\d+ (Year|Month|Day)s? ?)* to go"));
    }
}

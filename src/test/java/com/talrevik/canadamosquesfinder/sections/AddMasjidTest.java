/*
 * Robolectric tests of the AddMasjid form. They cover adding a new masjid after geocoding its
 * typed address, refusing duplicates, reporting a listed masjid, refusing incomplete input,
 * disabling the form past the submission limit, and filling the address from the current position.
 * The GivenGeocoder shadow always answers with the single Address built in setUp and records the
 * query it was asked. The server's submissions list holds each JSON body the app sent. submit
 * types fixed city, province, postal code and e-mail values, so each test varies only the name and
 * the address.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppScreens.lastToast;
import static testsupport.AppScreens.text;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Locale;

import apiserver.ApiServer;
import app.masjid.actions.PreferenceStore;
import testsupport.AppScreens;
import testsupport.AppStart;
import testsupport.GivenGeocoder;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GivenGeocoder.class)
public class AddMasjidTest {

    private ApiServer server;
    /**
     * Built when the test instance is created, which happens before each test runs.
     */
    private final PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        server = TestApi.server();
        // Submissions are cleared first so that the size checks count only this test's posts.
        server.submissions.clear();
        Address found = new Address(Locale.CANADA);
        found.setSubThoroughfare("100");
        found.setThoroughfare("Queen St W");
        found.setLocality("Toronto");
        found.setAdminArea("Ontario");
        found.setPostalCode("M5H 2N2");
        found.setCountryName("Canada");
        // These coordinates are the ones expected in the sent Latitude and Longitude, since a new
        // masjid takes its position from the place the geocoder found.
        found.setLatitude(43.645);
        found.setLongitude(-79.395);
        GivenGeocoder.answer = Collections.singletonList(found);
        // Resetting lastName lets a test tell whether the geocoder was asked at all, because null
        // means it never was.
        GivenGeocoder.lastName = null;
        // Location access is granted because the list and the location menu item read the device
        // position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void newMasjidIsStoredWithTypedFieldsAndFoundPlaceThenExists() throws Exception {
        AddMasjid form = Robolectric.buildActivity(AddMasjid.class).setup().get();
        submit(form, "masjid al noor", "12 main st");
        // A successful add empties the name field, which marks the request as finished.
        TestApi.await(() -> text(form.findViewById(R.id.masjidName)).isEmpty());

        // The query is built from the typed fields, not from the found place: "12 main st" becomes
        // "12 Main St", "on" becomes "ON" and "m5v 1a1" becomes "M5V 1A1".
        assertEquals("12 Main St Toronto ON, M5V 1A1 Canada", GivenGeocoder.lastName);
        JSONObject sent = server.submissions.get(0);
        // Text fields come from the normalised input, with "masjid al noor" turning into "Masjid
        // Al Noor", while only the latitude and longitude come from the geocoded Address.
        // AddedFrom is "Android" and IsReported is false.
        assertEquals("Masjid Al Noor|12 Main St|Toronto|ON|M5V 1A1|Canada|Android|false|43.645|-79.395", String.join("|",
                sent.getString("Name"), sent.getString("Address"), sent.getString("City"), sent.getString("Province"), sent.getString("PostalCode"),
                sent.getString("Country"), sent.getString("AddedFrom"), sent.getString("IsReported"), sent.getString("Latitude"), sent.getString("Longitude")));
        assertEquals(1, prefs.getInt("Times_Masjids_Added"));
        assertTrue(AppScreens.toasts().contains("Masjid Al Noor added successfully."));

        // Submitting the same masjid again is refused as already existing: no new post is made and
        // the added counter stays at 1.
        submit(form, "masjid al noor", "12 main st");
        TestApi.await(() -> AppScreens.toasts().contains("Masjid Al Noor already exists."));
        assertEquals(1, server.submissions.size());
        assertEquals(1, prefs.getInt("Times_Masjids_Added"));
    }

    @Test
    public void reportFromTheListReachesServerWithReasonAndEmail() throws Exception {
        // The position is set to masjid 1's coordinates, so it appears among the nearby rows.
        AppStart.moveTo(43.6534, -79.3841);
        NearestMasjids list = AppScreens.open(AppScreens.start().get(), R.id.nav_nearby_masjids, NearestMasjids.class);
        RecyclerView rows = list.findViewById(R.id.grdSearchResult);
        TestApi.await(() -> rows.getChildCount() > 0);
        String name = text(rows.getChildAt(0).findViewById(R.id.nameView));
        rows.getChildAt(0).findViewById(R.id.reportBtn).performClick();
        // android.R.id.button1 is the dialog's positive button, and clicking it starts AddMasjid
        // in report mode.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        // The intent the list started carries the reported masjid's details into the form.
        AddMasjid form = Robolectric.buildActivity(AddMasjid.class, AppScreens.started(AddMasjid.class)).setup().get();
        assertEquals(name, text(form.findViewById(R.id.masjidName)));
        // In report mode the name is filled from the list and cannot be edited.
        assertFalse(form.findViewById(R.id.masjidName).isEnabled());
        ((TextView) form.findViewById(R.id.reasonToReport)).setText("Closed down");
        ((TextView) form.findViewById(R.id.reporterEmail)).setText("me@example.org");
        form.findViewById(R.id.btnSubmitMasjidDetails).performClick();
        TestApi.await(() -> server.submissions.size() == 1);

        JSONObject sent = server.submissions.get(0);
        // A report sends IsReported true together with the typed reason as Comment and the e-mail
        // as UserEmail. Its latitude is the listed masjid's own value.
        assertEquals(name + "|true|Closed down|me@example.org|43.6534", String.join("|", sent.getString("Name"),
                sent.getString("IsReported"), sent.getString("Comment"), sent.getString("UserEmail"), sent.getString("Latitude")));
        // A report is never geocoded, because it keeps the listed masjid's position.
        assertNull(GivenGeocoder.lastName);
    }

    @Test
    public void reportKeepsTheMasjidsCountryWhenTheListLacksIt() {
        // The COUNTRY extra is shown as given even when it is not Canada.
        Intent report = new Intent(RuntimeEnvironment.getApplication(), AddMasjid.class).putExtra("NAME", "Sample Masjid").putExtra("COUNTRY", "Pakistan");
        AddMasjid form = Robolectric.buildActivity(AddMasjid.class, report).setup().get();
        assertEquals("Pakistan", text(form.findViewById(R.id.autoCompleteCountry)));
    }

    @Test
    public void incompleteFormIsRefusedAndTheLimitDisablesTheForm() throws Exception {
        AddMasjid form = Robolectric.buildActivity(AddMasjid.class).setup().get();
        String refused = "You need to fill at least Comment, Masjid Name, Address, City and Country to add Masjid.";
        submit(form, "", "12 main st");
        assertEquals(refused, lastToast());
        // An address of a single space is refused just like an empty name, so blank text counts as
        // missing.
        submit(form, "masjid al noor", " ");
        assertEquals(refused, lastToast());
        TestApi.await(() -> true);
        assertNull(GivenGeocoder.lastName);
        assertTrue(server.submissions.isEmpty());

        // The limit check is inclusive of 10: at 10 previous additions the form stays usable, and
        // at 11 the submit button and the input fields are disabled.
        prefs.putInt("Times_Masjids_Added", 10);
        assertTrue(Robolectric.buildActivity(AddMasjid.class).setup().get().findViewById(R.id.btnSubmitMasjidDetails).isEnabled());
        prefs.putInt("Times_Masjids_Added", 11);
        AddMasjid full = Robolectric.buildActivity(AddMasjid.class).setup().get();
        assertFalse(full.findViewById(R.id.btnSubmitMasjidDetails).isEnabled() || full.findViewById(R.id.masjidName).isEnabled()
                || full.findViewById(R.id.houseNumber).isEnabled());
    }

    @Test
    public void locationItemFillsTheAddressFromThePosition() throws Exception {
        // This position matches the Address the geocoder returns, so the location item can fill it
        // in.
        AppStart.moveTo(43.645, -79.395);
        AddMasjid form = Robolectric.buildActivity(AddMasjid.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu item with this id fills the form from the current position.
        shadowOf(form).clickMenuItem(R.id.menu_search_south_asian_masjids);
        TestApi.await(() -> !text(form.findViewById(R.id.postalCode)).isEmpty());

        // The address field (houseNumber) receives the sub-thoroughfare and thoroughfare joined,
        // street receives the locality, and district receives the admin area, matching the order
        // submit types them.
        assertEquals("100 Queen St W|Toronto|Ontario|M5H 2N2|Canada",
                AppScreens.texts(form, R.id.houseNumber, R.id.street, R.id.district, R.id.postalCode, R.id.autoCompleteCountry));
        // Filling from the position only fills the form and posts nothing.
        assertTrue(server.submissions.isEmpty());
    }

    /** Types the form (city toronto, province on, postal code m5v 1a1, an e-mail) and taps submit. */
    private static void submit(AddMasjid form, String name, String address) {
        // ids and values line up by index, so houseNumber takes the address, street the city and
        // district the province.
        int[] ids = {R.id.masjidName, R.id.houseNumber, R.id.street, R.id.district, R.id.postalCode, R.id.reporterEmail};
        String[] values = {name, address, "toronto", "on", "m5v 1a1", "me@example.org"};
        for (int i = 0; i < ids.length; i++) ((TextView) form.findViewById(ids[i])).setText(values[i]);
        form.findViewById(R.id.btnSubmitMasjidDetails).performClick();
    }
}

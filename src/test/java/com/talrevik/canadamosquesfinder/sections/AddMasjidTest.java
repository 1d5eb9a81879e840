package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Toast;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import apiserver.ApiServer;
import app.masjid.actions.PreferenceStore;
import testsupport.FromMainScreen;
import testsupport.GeocoderAnswer;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswer.class)
public class AddMasjidTest {

    private ApiServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestApi.server();
        server.submissions.clear();
        GeocoderAnswer.answer = Collections.singletonList(address(43.645, -79.395));
    }

    @Test
    public void newMasjidIsStoredWithTypedFieldsAndFoundPlaceThenExists() throws Exception {
        AddMasjid form = Robolectric.buildActivity(AddMasjid.class).setup().get();
        fill(form, "masjid al noor", "12 main st", "toronto", "on", "m5v 1a1", "me@example.org");
        form.findViewById(R.id.btnSubmitMasjidDetails).performClick();
        TestApi.await(() -> text(form, R.id.masjidName).isEmpty());

        assertEquals("12 Main St Toronto ON, M5V 1A1 Canada", GeocoderAnswer.lastName);
        assertEquals(1, server.submissions.size());
        JSONObject sent = server.submissions.get(0);
        assertEquals("Masjid Al Noor|12 Main St|Toronto|ON|M5V 1A1|Canada|Android|false", String.join("|", sent.getString("Name"),
                sent.getString("Address"), sent.getString("City"), sent.getString("Province"), sent.getString("PostalCode"),
                sent.getString("Country"), sent.getString("AddedFrom"), sent.getString("IsReported")));
        assertEquals(43.645, sent.getDouble("Latitude"), 1e-9);
        assertEquals(-79.395, sent.getDouble("Longitude"), 1e-9);
        assertEquals(1, new PreferenceStore(app).getInt("Times_Masjids_Added"));
        assertTrue(toasts().contains("Masjid Al Noor added successfully."));

        fill(form, "masjid al noor", "12 main st", "toronto", "on", "m5v 1a1", "me@example.org");
        form.findViewById(R.id.btnSubmitMasjidDetails).performClick();
        TestApi.await(() -> toasts().contains("Masjid Al Noor already exists."));
        assertEquals(1, server.submissions.size());
        assertEquals(1, new PreferenceStore(app).getInt("Times_Masjids_Added"));
    }

    @Test
    public void reportFromTheListReachesServerWithReasonAndEmail() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locate(43.6534, -79.3841);
        Activity list = FromMainScreen.open(FromMainScreen.start().get(), R.id.nav_nearby_masjids, NearestMasjids.class);
        RecyclerView rows = list.findViewById(R.id.grdSearchResult);
        TestApi.await(() -> rows.getChildCount() > 0);
        String name = ((TextView) rows.getChildAt(0).findViewById(R.id.nameView)).getText().toString();
        rows.getChildAt(0).findViewById(R.id.reportBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent report = FromMainScreen.started(AddMasjid.class);

        AddMasjid form = Robolectric.buildActivity(AddMasjid.class, report).setup().get();
        assertEquals(name, text(form, R.id.masjidName));
        assertFalse(form.findViewById(R.id.masjidName).isEnabled());
        assertEquals("Report", text(form, R.id.btnSubmitMasjidDetails));
        ((TextView) form.findViewById(R.id.reasonToReport)).setText("Closed down");
        ((TextView) form.findViewById(R.id.reporterEmail)).setText("me@example.org");
        GeocoderAnswer.lastName = null;
        form.findViewById(R.id.btnSubmitMasjidDetails).performClick();
        TestApi.await(() -> server.submissions.size() == 1);

        JSONObject sent = server.submissions.get(0);
        assertTrue(sent.getBoolean("IsReported"));
        assertEquals(name, sent.getString("Name"));
        assertEquals("Closed down", sent.getString("Comment"));
        assertEquals("me@example.org", sent.getString("UserEmail"));
        assertEquals(43.6534, sent.getDouble("Latitude"), 1e-9);
        assertNull(GeocoderAnswer.lastName);
    }

    @Test
    public void incompleteFormIsRefusedAndTheLimitDisablesTheForm() throws Exception {
        AddMasjid form = Robolectric.buildActivity(AddMasjid.class).setup().get();
        String refused = "You need to fill at least Comment, Masjid Name, Address, City and Country to add Masjid.";
        fill(form, "", "12 main st", "toronto", "on", "m5v 1a1", "me@example.org");
        form.findViewById(R.id.btnSubmitMasjidDetails).performClick();
        assertEquals(refused, last(toasts()));
        fill(form, "masjid al noor", " ", "toronto", "on", "m5v 1a1", "me@example.org");
        form.findViewById(R.id.btnSubmitMasjidDetails).performClick();
        assertEquals(refused, last(toasts()));
        TestApi.await(() -> true);
        assertNull(GeocoderAnswer.lastName);
        assertTrue(server.submissions.isEmpty());

        new PreferenceStore(app).putInt("Times_Masjids_Added", 10);
        assertTrue(Robolectric.buildActivity(AddMasjid.class).setup().get().findViewById(R.id.btnSubmitMasjidDetails).isEnabled());
        new PreferenceStore(app).putInt("Times_Masjids_Added", 11);
        AddMasjid full = Robolectric.buildActivity(AddMasjid.class).setup().get();
        assertFalse(full.findViewById(R.id.btnSubmitMasjidDetails).isEnabled());
        assertFalse(full.findViewById(R.id.masjidName).isEnabled());
        assertFalse(full.findViewById(R.id.houseNumber).isEnabled());
    }

    @Test
    public void locationItemFillsTheAddressFromThePosition() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locate(43.645, -79.395);
        AddMasjid form = Robolectric.buildActivity(AddMasjid.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(form).clickMenuItem(R.id.menu_search_south_asian_masjids);
        TestApi.await(() -> !text(form, R.id.postalCode).isEmpty());

        assertEquals("100 Queen St W|Toronto|Ontario|M5H 2N2|Canada", String.join("|", text(form, R.id.houseNumber),
                text(form, R.id.street), text(form, R.id.district), text(form, R.id.postalCode), text(form, R.id.autoCompleteCountry)));
        assertTrue(server.submissions.isEmpty());
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    private static Address address(double lat, double lng) {
        Address address = new Address(Locale.CANADA);
        address.setFeatureName("100");
        address.setSubThoroughfare("100");
        address.setThoroughfare("Queen St W");
        address.setLocality("Toronto");
        address.setAdminArea("Ontario");
        address.setPostalCode("M5H 2N2");
        address.setCountryName("Canada");
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    private void locate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    private static void fill(Activity form, String name, String address, String city, String province, String postal, String email) {
        int[] ids = {R.id.masjidName, R.id.houseNumber, R.id.street, R.id.district, R.id.postalCode, R.id.reporterEmail};
        String[] values = {name, address, city, province, postal, email};
        for (int i = 0; i < ids.length; i++) ((TextView) form.findViewById(ids[i])).setText(values[i]);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the app's layout toasts shown so far (plain toasts: ShadowToast.showedToast). */
    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            TextView message = toast.getView() == null ? null : toast.getView().findViewById(R.id.TvToastMessage);
            if (message != null) texts.add(message.getText().toString());
        }
        return texts;
    }
}

/*
 * Drives the real MainActivity through AppStart into the nearby masjids list and taps buttons on
 * its rows. It then checks the preferences, dialogs, toasts, started intents and test server state
 * that result. Each test gets a fresh ApiServer from TestApi and a PreferenceStore on the
 * application, and GivenGeocoder is installed as a shadow in place of the platform geocoder. tap
 * asserts that a button is visible, clicks it and idles the main looper. Network answers arrive
 * later, and the tests wait for them with TestApi.await.
 */
package app.masjid.actions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sun.net.httpserver.HttpServer;
import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;

import apiserver.ApiServer;
import testsupport.AppStart;
import testsupport.GivenGeocoder;
import testsupport.TestApi;

/** The actions on the rows of the nearest masjids (0 Downtown, 1 North York, 2 Scarborough). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GivenGeocoder.class)
public class SharedClickHandlerTest {

    /**
     * Records what the app sent; subscriptions maps each registered token to its set of masjid
     * ids.
     */
    private ApiServer server;
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        server = TestApi.server();
        prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void subscribingRecordsTheMasjidAndTheServersAnswerUnsubscribingRemovesIt() throws Exception {
        // The token is stored before the activity starts, and the await below waits until the app
        // has registered it as registeredID.
        prefs.putString("DEVICE_TOKEN", "token-subscribe");
        RecyclerView list = nearest();
        TestApi.await(() -> prefs.getString("registeredID").equals("token-subscribe"));

        // The bell on row 0 asks for confirmation, and the subscription request is sent only after
        // confirm.
        tap(list, 0, R.id.alertButton);
        AppStart.confirm();
        TestApi.await(() -> AppStart.toast().equals("You will receive announcements from Downtown Sample Masjid."));
        // Downtown's id is 1, and SUBSCRIBED_MASJIDS holds the ids as text.
        assertEquals("1", prefs.getString("SUBSCRIBED_MASJIDS"));
        // On the server, the token now maps to a set holding id 1.
        assertEquals(Set.of(1), server.subscriptions.get("token-subscribe"));
        assertTrue(AppStart.shows(AppStart.row(list, 0).findViewById(R.id.alertButton), R.drawable.ic_bell));

        tap(list, 0, R.id.alertButton);
        AppStart.confirm();
        TestApi.await(() -> AppStart.toast().startsWith("You will no longer receive"));
        // A second tap and confirm empties both the stored text and the server's set for the
        // token.
        assertEquals("", prefs.getString("SUBSCRIBED_MASJIDS"));
        assertEquals(Set.of(), server.subscriptions.get("token-subscribe"));
        assertTrue(AppStart.shows(AppStart.row(list, 0).findViewById(R.id.alertButton), R.drawable.ic_no_bell));
    }

    @Test
    public void subscriptionRefusedByTheServerOrBeyondFiveRecordsNothing() throws Exception {
        // no registeredID: the server does not know the device
        RecyclerView list = nearest();
        tap(list, 0, R.id.alertButton);
        AppStart.confirm();
        // Waits until the latest dialog has closed, then expects the stored list and the bell icon
        // to be unchanged.
        TestApi.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", prefs.getString("SUBSCRIBED_MASJIDS"));
        assertTrue(AppStart.shows(AppStart.row(list, 0).findViewById(R.id.alertButton), R.drawable.ic_no_bell));

        // With five other ids already subscribed, tapping a sixth shows the maxalertstext toast at
        // once, with no confirm step.
        MainActivity.subscribedMasjidIds.addAll(List.of("2", "3", "4", "5", "6"));
        tap(list, 0, R.id.alertButton);
        // The toast is trimmed before it is compared with the formatted string.
        assertEquals(list.getContext().getString(R.string.maxalertstext, "Downtown Sample Masjid"), AppStart.toast().trim());
    }

    @Test
    public void iqamahAndAnnouncementDialogsShowTheMasjidsTimesAndAnnouncement() throws Exception {
        RecyclerView list = nearest();
        // The row is expanded first, because tap asserts that the iqamah and announcement buttons
        // are visible.
        tap(list, 0, R.id.expandButton);
        tap(list, 0, R.id.iqamahBtn);
        // Matches the dialog's text in order: a label, a time and a blank line for each prayer.
        assertTrue(AppStart.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
                "Iqamah Timings\nFajar\n6:15 AM\n\nDuhr\n1:30 PM\n\nAsr\n5:00 PM\n\nIsha\n9:15 PM\n"));
        // Magrib 00:00 is left out; the two Jumua rows follow
        assertEquals(6, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.sectionRecyclerView)).getAdapter().getItemCount());

        tap(list, 0, R.id.announcementBtn);
        assertEquals("The parking lot is closed on Saturday for repairs.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.simpleTextView)).getText().toString());
    }

    @Test
    public void actionsStartIntentsWithTheMasjidsData() throws Exception {
        // Registers a mail app for ACTION_SEND with type text/html, so that the email action finds
        // a handler.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), mailApp);
        RecyclerView list = nearest();
        Activity screen = (Activity) list.getContext();
        // The address as it appears in the map query after Uri.decode, with spaces shown as +.
        String address = "100+Example+Street+Toronto+Ontario,+M5H+1A1+Canada";

        tap(list, 0, R.id.callBtn);
        assertEquals("tel:416-555-0101", next(screen, Intent.ACTION_DIAL).getDataString());
        tap(list, 0, R.id.webBtn);
        assertEquals("https://downtown-masjid.example.org", next(screen, Intent.ACTION_VIEW).getDataString());
        tap(list, 0, R.id.emailBtn);
        assertArrayEquals(new String[]{"info@downtown-masjid.example.org"}, next(screen, Intent.ACTION_SEND).getStringArrayExtra(Intent.EXTRA_EMAIL));
        tap(list, 0, R.id.mapBtn);
        Intent map = next(screen, Intent.ACTION_VIEW);
        assertEquals("geo:0,0?q=" + address, Uri.decode(map.getDataString()));
        // The map intent is aimed at one named maps package.
        assertEquals("com.google.android.apps.maps", map.getPackage());
        // the server says this masjid opens by its coordinates
        tap(list, 2, R.id.mapBtn);
        // Row 2's query is latitude,longitude followed by the name in brackets.
        assertEquals("geo:0,0?q=43.7731,-79.2578(Scarborough Sample Islamic Centre)", Uri.decode(next(screen, Intent.ACTION_VIEW).getDataString()));
        tap(list, 0, R.id.shareBtn);
        String shared = next(screen, Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT);
        // shared is passed as the failure message, so a mismatch prints the whole text.
        assertTrue(shared, shared.startsWith("Name: Downtown Sample Masjid\n\nAddress: 100 Example Street Toronto Ontario, M5H 1A1 Canada\n\nPhone: 416-555-0101"));
        // The maps link percent-encodes spaces as %20 and the comma as %2C.
        assertTrue(shared, shared.endsWith("\n\nhttps://maps.google.com/?q=100%20Example%20Street%20Toronto%20Ontario%2C%20M5H%201A1%20Canada"));
        tap(list, 0, R.id.reportBtn);
        AppStart.confirm();
        // The report action needs a confirm, then starts an activity whose extras carry the
        // masjid's name and address parts.
        Bundle report = shadowOf(screen).getNextStartedActivity().getExtras();
        assertEquals("Downtown Sample Masjid|100 Example Street|Toronto|Ontario|M5H 1A1|Canada", String.join("|", report.getString("NAME"),
                report.getString("ADDRESS"), report.getString("CITY"), report.getString("PROVINCE"), report.getString("POSTALCODE"), report.getString("COUNTRY")));
    }

    @Test
    public void theCoordinatesSettingOpensEveryMasjidByItsCoordinates() throws Exception {
        // commit writes synchronously, so the setting is in place before the activity starts and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("chkIsMapCoordinate", true).commit();
        RecyclerView list = nearest();
        tap(list, 0, R.id.mapBtn);
        assertEquals("geo:0,0?q=43.6534,-79.3841(Downtown Sample Masjid)", Uri.decode(next((Activity) list.getContext(), Intent.ACTION_VIEW).getDataString()));
    }

    @Test
    public void aRequestTheServerRefusesEndsAtItsErrorListener() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort().
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            // Answers every path with 403 and a two-byte body, "{}".
            exchange.sendResponseHeaders(403, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        refusing.start();
        // A one-element array lets the error lambda store the error where the test can read it.
        VolleyError[] failed = new VolleyError[1];
        RequestManager.getInstance(RuntimeEnvironment.getApplication()).addToRequestQueue(new StringRequest(
                "http://127.0.0.1:" + refusing.getAddress().getPort() + "/", answer -> { }, error -> failed[0] = error));
        try {
            TestApi.await(() -> failed[0] != null);
        } finally {
            // Stopped in finally, so the server closes even when await fails.
            refusing.stop(0);
        }
        // Volley reports a 403 answer as AuthFailureError.
        assertTrue(failed[0] instanceof AuthFailureError);
    }

    private static RecyclerView nearest() throws Exception {
        // Starts the app, opens the nearby masjids screen from the navigation and returns its
        // result list.
        return AppStart.list(AppStart.open(AppStart.start(), R.id.nav_nearby_masjids), R.id.grdSearchResult);
    }

    /** Taps a button the row shows. */
    private static void tap(RecyclerView list, int position, int buttonId) {
        View button = AppStart.row(list, position).findViewById(buttonId);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Runs everything posted to the main looper, so the effects of the click are in place for
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity screen, String action) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next one
        // started.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }
}

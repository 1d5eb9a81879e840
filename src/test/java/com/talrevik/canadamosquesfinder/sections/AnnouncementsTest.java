/*
 * Robolectric tests of the Announcements screen fed by the test server. Opened from the drawer, it
 * lists every announcement with its source, a UTC date and per-row sharing, and its menu shares
 * the app. Opened through SharedClickHandler for one masjid, it lists only that masjid's
 * announcements, or leaves the list without an adapter and shows a custom toast when there are
 * none. loaded waits for either outcome and then lays the list out so that rows can be read. One
 * test changes the JVM default time zone, which tearDown restores.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import app.address.Mosque;
import app.callback.ResultLauncher;
import app.masjid.actions.AppUtils;
import app.masjid.actions.SharedClickHandler;
import app.model.ActionType;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {

    /**
     * The zone is captured at construction, before any test changes it, so tearDown can put it
     * back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        TestApi.server();
    }

    private static final String NONE = "There are no Announcements at the moment...";

    private static String layoutToast() {
        Toast toast = ShadowToast.getLatestToast();
        // The message is read from the custom toast layout; the result is null when no toast was
        // shown or the toast has no view.
        return toast == null || toast.getView() == null ? null : text(toast.getView(), R.id.TvToastMessage);
    }

    private static RecyclerView loaded(Announcements screen) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Either an adapter being set or the "none" toast appearing ends the wait, so the same
        // helper serves both cases.
        TestApi.await(() -> list.getAdapter() != null || NONE.equals(layoutToast()));
        // Without a measure and layout pass the RecyclerView creates no child views, and
        // getChildAt would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void listsAllAnnouncementsFromTheDrawerWithDatesAndShares() throws Exception {
        // the device's zone is another than the one the app started in (Robolectric's alarm shadow,
        // which puts its first zone back after each test, keeps the machine's own)
        AppUtils.isoFormatter.getTimeZone();
        // Both of these are touched while the original default zone is still in place, before it
        // is switched.
        RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // With Kolkata as the default, the date check below shows that dates are still written in
        // UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_announcements));
        // The drawer item only starts Announcements, so the screen is built from the intent
        // MainActivity started.
        Announcements screen = Robolectric.buildActivity(Announcements.class, shadowOf(main).getNextStartedActivity()).setup().get();

        RecyclerView list = loaded(screen);
        // The drawer view lists all six announcements the server holds.
        assertEquals(6, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Parking", text(first, R.id.announcement_name));
        assertEquals("The parking lot is closed on Saturday for repairs.", text(first, R.id.announcement_details));
        assertEquals("Downtown Sample Masjid", text(first, R.id.announcement_source));
        // Only the end of the date is checked, and it keeps UTC even though the device zone is
        // Kolkata.
        assertTrue(text(first, R.id.announcement_date).endsWith(" 12 2025 08:15 UTC"));

        first.findViewById(R.id.share_item_btn).performClick();
        Intent rowShare = shadowOf(screen).getNextStartedActivity();
        // The row's share text differs from the details shown in the row, while the title shared
        // is the announcement name.
        assertTrue(rowShare.getStringExtra(Intent.EXTRA_TEXT).startsWith("Lot closed Saturday"));
        assertEquals("Parking", rowShare.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent appShare = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, appShare.getAction());
        assertTrue(appShare.getStringExtra(Intent.EXTRA_TEXT).startsWith("Download the Free App!"));
    }

    @Test
    public void listsOneMasjidsAnnouncementsAndSaysWhenThereAreNone() throws Exception {
        // create() alone is enough for the host to start activities through SharedClickHandler.
        Announcements host = Robolectric.buildActivity(Announcements.class).create().get();
        SharedClickHandler handler = new SharedClickHandler(host, (ResultLauncher) (type, args) -> { });
        Mosque downtown = new Mosque(1, "Downtown Sample Masjid", "100", "Example Street", "Toronto", "Ontario", "M5H 1A1",
                null, null, null, 43.6534, -79.3841, true, 0f);
        // The count is set before the click, and the list loaded below holds two items.
        downtown.announcementCount = 2;
        handler.handleClick(downtown, ActionType.ALL_ANNOUNCEMENTS);
        Announcements screen = Robolectric.buildActivity(Announcements.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Opening for one masjid names it in the action-bar title.
        assertEquals("Announcements - Downtown Sample Masjid", screen.getSupportActionBar().getTitle());
        RecyclerView list = loaded(screen);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Family night", text(list.getChildAt(1), R.id.announcement_name));

        handler.handleClick(new Mosque(3, "Mississauga Sample Masjid", "7", "Placeholder Road", "Mississauga", "Ontario",
                "L5B 3C3", null, null, null, 43.589, -79.6441, true, 0f), ActionType.ALL_ANNOUNCEMENTS);
        screen = Robolectric.buildActivity(Announcements.class, shadowOf(host).getNextStartedActivity()).setup().get();
        list = loaded(screen);
        // Masjid 3 has no announcements, so no adapter is set and the "none" toast is shown
        // instead.
        assertNull(list.getAdapter());
        assertEquals(NONE, layoutToast());
    }
}

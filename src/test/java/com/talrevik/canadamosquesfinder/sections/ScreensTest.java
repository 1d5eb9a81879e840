/*
 * Opens each section through ScreenStart.open with the id of the main screen's button or drawer
 * item. It checks the action bar title, key views with their listeners or item counts, and the
 * labels of the options menu. Lists filled from the server are awaited until their adapter exists
 * before they are counted. Screens with an empty table are checked through the text of their
 * custom toast.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.ScreenStart.menu;
import static testsupport.ScreenStart.open;
import static testsupport.ScreenStart.texts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.talrevik.canadamosquesfinder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import testsupport.ScreenStart;
import testsupport.AppStart;
import testsupport.TestApi;

/** Each screen, opened from the main screen's button or drawer item, with its views bound and its menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static String title(AppCompatActivity screen) {
        // String.valueOf turns a null title into the string "null" instead of throwing, so a
        // missing title fails the equality check with a readable value.
        return String.valueOf(screen.getSupportActionBar().getTitle());
    }

    private static String text(AppCompatActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int count(AppCompatActivity screen, int id) {
        View view = screen.findViewById(id);
        // Counts a RecyclerView through its adapter and an AutoCompleteTextView through its
        // ListAdapter, and casts any other view to AdapterView. A null adapter or a view of
        // another kind throws instead of returning a count.
        return view instanceof RecyclerView ? ((RecyclerView) view).getAdapter().getItemCount()
                : view instanceof AutoCompleteTextView ? ((AutoCompleteTextView) view).getAdapter().getCount() : ((AdapterView<?>) view).getCount();
    }

    /** The latest toast's text (the app's toasts hold one TextView in a LinearLayout). */
    private static String toast() {
        // The cast chain throws if the latest toast has no custom view or if its first child is
        // not a TextView.
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void nearestMasjids() throws Exception {
        NearestMasjids screen = open(R.id.nav_nearby_masjids, NearestMasjids.class);
        assertEquals("Nearest Masjids", title(screen));
        assertEquals(List.of("Reload location"), menu(screen));
    }

    @Test
    public void masjidsOnMap() throws Exception {
        MasjidsOnMap screen = open(R.id.nav_time_masjids_map, MasjidsOnMap.class);
        assertEquals("Masjids on Map", title(screen));
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        // isShown is false when the panel or any of its ancestors is not visible.
        assertFalse(screen.findViewById(R.id.migrated_map_info_panel).isShown());
        assertTrue(screen.findViewById(R.id.search_toggle_button).hasOnClickListeners());
        assertEquals(List.of(), menu(screen));
    }

    @Test
    public void favoriteMasjids() throws Exception {
        // Emptying the favourites table first makes the screen take its no-favourites path and
        // show the toast checked below.
        AppStart.emptyTable("FAV_LIST");
        AppStart.moveTo(43.65, -79.38);
        FavoriteMasjids screen = open(R.id.nav_favorite_masjids, FavoriteMasjids.class);
        assertEquals("My Favourites", title(screen));
        assertEquals(screen.getString(R.string.favorites_not_exist), toast());
        assertEquals(List.of(), menu(screen));
    }

    @Test
    public void prayersTimingsAndPrayerTimeSelection() throws Exception {
        PrayersTimings screen = open(R.id.nav_time_prayers, PrayersTimings.class);
        assertEquals("Prayer Times", title(screen));
        assertEquals("Asr: Shafi", text(screen, R.id.asr_label));
        assertTrue(screen.findViewById(R.id.date_picker).hasOnClickListeners());
        // With no timings loaded, opening the screen shows a dialog. The check searches all text
        // under the dialog's decor view for the prompt.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Choose your city"));
        assertEquals(List.of("Today", "Change location"), menu(screen));

        shadowOf(screen).clickMenuItem(R.id.change_location);
        // ScreenStart.next is given the timings screen and the class to reach the activity that
        // the change-location item started.
        PrayerTimeSelection selection = ScreenStart.next(screen, PrayerTimeSelection.class);
        assertEquals("Choose Location", title(selection));
        // count would throw on a null adapter, so the test waits until the country field has one.
        TestApi.await(() -> selection.<AutoCompleteTextView>findViewById(R.id.countryText).getAdapter() != null);
        assertTrue(count(selection, R.id.countryText) > 0);
        assertTrue(selection.findViewById(R.id.confirm).hasOnClickListeners());
        assertEquals(List.of("Use my location"), menu(selection));
    }

    @Test
    public void addMasjid() throws Exception {
        AddMasjid screen = open(R.id.nav_add_masjid, AddMasjid.class);
        assertEquals("Add Masjid", title(screen));
        assertEquals("Canada", text(screen, R.id.autoCompleteCountry));
        // Both spinners must hold exactly three entries, and the country field must already be
        // filled in.
        assertEquals(3, count(screen, R.id.spinnerCategory));
        assertEquals(3, count(screen, R.id.spinnerMasjidOrMusalla));
        assertTrue(screen.findViewById(R.id.btnSubmitMasjidDetails).hasOnClickListeners());
        assertEquals(List.of("Use my location"), menu(screen));
    }

    @Test
    public void dateConverter() throws Exception {
        DateConverter screen = open(R.id.nav_date_converter, DateConverter.class);
        assertEquals("Date Converter", title(screen));
        // The expected year comes from Calendar in the same default zone as the screen's.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), text(screen, R.id.gregYear));
        // The Hijri text must have the form "*weekday, day month year", with a year from 1400 to
        // 1499.
        assertTrue(text(screen, R.id.hijri_date).matches("\\*\\w+, \\d+ .+ 14\\d\\d"));
        assertEquals(30, count(screen, R.id.day_spinner));
        assertEquals(12, count(screen, R.id.month_spinner));
        assertTrue(screen.findViewById(R.id.convertHijriToGreg).hasOnClickListeners());
    }

    @Test
    public void tasbih() throws Exception {
        Tasbih screen = open(R.id.nav_tasbih, Tasbih.class);
        assertEquals("Tasbih", title(screen));
        assertEquals("Tasbih 1", text(screen, R.id.textTasbihTitle));
        assertEquals("0", text(screen, R.id.textTasbihCount));
        assertTrue(screen.findViewById(R.id.buttonTasbihPlus).hasOnClickListeners());
    }

    @Test
    public void islamicEvents() throws Exception {
        AppStart.moveTo(43.65, -79.38);
        IslamicEvents screen = open(R.id.nav_islamic_events, IslamicEvents.class);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The title spans the current and the next Gregorian year, so a current year N gives the
        // suffix "N-(N+1)".
        assertEquals("Islamic Events " + year + "-" + (year + 1), title(screen));
        // The events list is filled asynchronously, so the test waits for its adapter before
        // counting.
        TestApi.await(() -> screen.<RecyclerView>findViewById(R.id.recyclerViewEvents).getAdapter() != null);
        assertTrue(count(screen, R.id.recyclerViewEvents) > 0);
    }

    @Test
    public void announcements() throws Exception {
        Announcements screen = open(R.id.nav_announcements, Announcements.class);
        assertEquals("Announcements", title(screen));
        TestApi.await(() -> screen.<RecyclerView>findViewById(R.id.recycler_view).getAdapter() != null);
        assertTrue(count(screen, R.id.recycler_view) > 0);
        assertEquals(List.of("Share app"), menu(screen));
    }

    @Test
    public void savedTasbihs() throws Exception {
        // Emptying the table first makes the screen show its no-saved-tasbih toast.
        AppStart.emptyTable("TASBIH_LIST");
        TasbihSaved screen = open(R.id.nav_saved_tasbihs, TasbihSaved.class);
        assertEquals("Saved Tasbihs", title(screen));
        assertEquals(screen.getString(R.string.toast_no_saved_tasbih), toast());
        assertEquals(List.of("New tasbih"), menu(screen));
    }

    @Test
    public void settings() throws Exception {
        MySettingsActivity screen = open(R.id.nav_settings, MySettingsActivity.class);
        assertEquals("Settings", title(screen));
        // Only needs the "Prayer times" heading somewhere in the text under the settings
        // container.
        assertTrue(texts(screen.findViewById(R.id.settings)).contains("Prayer times"));
    }

    @Test
    public void help() throws Exception {
        HelpActivity screen = open(R.id.nav_help, HelpActivity.class);
        assertEquals("Help", title(screen));
        // Help must hold exactly 22 entries, so adding or removing one changes this count.
        assertEquals(22, count(screen, R.id.recyclerViewHelp));
        assertEquals(List.of("Share app"), menu(screen));
    }

    @Test
    public void about() throws Exception {
        AboutApp screen = open(R.id.nav_about, AboutApp.class);
        assertEquals("About", title(screen));
        // Checks only the start of all text under the content root, so the rest of the about text
        // is free to change.
        assertTrue(texts(screen.findViewById(android.R.id.content)).startsWith("Canada Masjids Finder finds"));
        assertEquals(List.of("Share app"), menu(screen));
    }
}

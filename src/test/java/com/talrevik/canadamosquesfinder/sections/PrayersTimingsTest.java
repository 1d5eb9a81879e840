/*
 * Checks the prayer timings screen against the data PrayerDay gives for a city. It covers the rows
 * of the shown day's page with the preference offsets applied, the countdown to the next prayer,
 * and the accent on the next prayer's row. It also checks that picking a date in the date dialog
 * moves the pager, including when the dialog survives recreation. Rows are read by binding fresh
 * view holders instead of laid-out children, so the result does not depend on what the pager has
 * drawn.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import testsupport.PrayerDay;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
public class PrayersTimingsTest {

    /**
     * The zone returned by PrayerDay.midMorning, made the default again after each test.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        TestApi.server();
        zone = PrayerDay.midMorning();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** The shown page's rows as "label time". */
    private static List<String> rows(PrayersTimings screen) {
        // Idles the main looper for one second of simulated time, so pending pager changes and
        // fragment transactions settle before the pages are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager pager = screen.findViewById(R.id.day_pager);
        List<String> rows = new ArrayList<>();
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            // The pager also keeps neighbouring pages as fragments. Only the page whose "Day"
            // argument equals the current item is read, so the rows come from exactly one day.
            if (page.getArguments().getInt("Day") != pager.getCurrentItem()) continue;
            RecyclerView recycler = page.getView().findViewById(R.id.recycler);
            RecyclerView.Adapter adapter = recycler.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Each row is created and bound by hand through the adapter, so every item is read
                // even if the RecyclerView has not laid it out.
                RecyclerView.ViewHolder row = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                // Each entry joins title and subtitle with a single space, matching the strings
                // built by expected.
                rows.add(((TextView) row.itemView.findViewById(R.id.titleText)).getText() + " " + ((TextView) row.itemView.findViewById(R.id.subtitleText)).getText());
            }
        }
        return rows;
    }

    /**
     * Builds the seven rows in display order. Both Asr rows share one label and differ only in
     * their times. The offsets passed to PrayerDay.shown must match the preference values the
     * first test writes.
     */
    private static List<String> expected(JSONObject day) throws Exception {
        // the settings' offsets: Fajar 10 minutes later, Isha 5 earlier
        return List.of("Fajar (Dawn) " + PrayerDay.shown(day, "fajar", 10), "Shuruq (Sunrise) " + PrayerDay.shown(day, "shuruq", 0),
                "Duhr (Noon) " + PrayerDay.shown(day, "duhr", 0), "Asr (Afternoon) " + PrayerDay.shown(day, "asrShafi", 0),
                "Asr (Afternoon) " + PrayerDay.shown(day, "asrHanafi", 0), "Magrib (Evening) " + PrayerDay.shown(day, "magrib", 0),
                "Isha (Night) " + PrayerDay.shown(day, "isha", -5));
    }

    @Test
    public void showsTheDaysSevenPrayersWithTheCountdownAndMovesToAPickedDate() throws Exception {
        PrayerDay.load("Ottawa");
        // The expected rows apply these offsets, so the switch and both values are committed
        // synchronously before the screen is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("chkPTOffset", true).putString("ptOffsetFajar", "10").putString("ptOffsetIsha", "-5").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_time_prayers).performClick();
        PrayersTimings screen = Robolectric.buildActivity(PrayersTimings.class, shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals(expected(PrayerDay.day("Ottawa", LocalDate.now())), rows(screen));
        assertEquals("Time left until Duhr", ((TextView) screen.findViewById(R.id.countdown_label)).getText().toString());
        // The pattern allows hours 00 to 03 only, so the countdown must be under four hours and in
        // HH:MM:SS form.
        assertTrue(((TextView) screen.findViewById(R.id.next_prayer)).getText().toString().matches("0[0-3]:[0-5]\\d:[0-5]\\d"));
        // a row holder that showed the next prayer (Duhr) in the accent shows another prayer plainly again
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // One holder of view type 0 is reused across binds. Binding position 2 (Duhr, the next
        // prayer) must change the title colour, and rebinding to position 3 must restore the plain
        // colour, so a recycled holder never keeps the accent.
        RecyclerView.ViewHolder row = recycler.getAdapter().createViewHolder(recycler, 0);
        TextView title = row.itemView.findViewById(R.id.titleText);
        int plain = title.getCurrentTextColor();
        recycler.getAdapter().bindViewHolder(row, 2);
        assertNotEquals(plain, title.getCurrentTextColor());
        recycler.getAdapter().bindViewHolder(row, 3);
        assertEquals(plain, title.getCurrentTextColor());

        // Picks the first day of the next month, or of the previous month in December, so the date
        // stays in the current year. For example, March gives April 1, and December gives November
        // 1.
        LocalDate picked = LocalDate.now().withDayOfMonth(1).plusMonths(LocalDate.now().getMonthValue() == 12 ? -1 : 1);
        screen.findViewById(R.id.date_picker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, hence the minus one.
        dialog.updateDate(picked.getYear(), picked.getMonthValue() - 1, picked.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The page index is the day of the year minus one. For example, April 1 in a non-leap year
        // is day 91, so it is page 90.
        assertEquals(picked.getDayOfYear() - 1, ((ViewPager) screen.findViewById(R.id.day_pager)).getCurrentItem());
        assertEquals(expected(PrayerDay.day("Ottawa", picked)), rows(screen));
    }

    @Test
    public void theDatePickerOpenWhenTheScreenRotatesStillMovesToThePickedDate() throws Exception {
        PrayerDay.load("Ottawa");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_time_prayers).performClick();
        ActivityController<PrayersTimings> screen = Robolectric.buildActivity(PrayersTimings.class, shadowOf(main).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.date_picker).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Recreation happens while the dialog is open. The asserts below need the restored dialog
        // to be showing and its confirm to reach the new activity's pager.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        LocalDate picked = LocalDate.now().withDayOfMonth(1).plusMonths(LocalDate.now().getMonthValue() == 12 ? -1 : 1);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.updateDate(picked.getYear(), picked.getMonthValue() - 1, picked.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picked.getDayOfYear() - 1, ((ViewPager) screen.get().findViewById(R.id.day_pager)).getCurrentItem());
    }
}

/*
 * Exercises choosing a city for prayer times. The first test walks from the main screen through
 * the licence dialog and the "no timings" dialog into the selection screen and picks a city. It
 * checks the stored timings count, the saved city and a receiver alarm, then checks that the main
 * screen shows today's times. The other tests cover a city that is not in the list, the already
 * loaded city, and touching the fields before the countries arrive. setUp keeps the time zone that
 * PrayerDay.midMorning returns, and tearDown makes it the default again so later tests do not
 * inherit this class's clock.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import app.data.PrayerTimesDataSource;
import app.masjid.actions.PreferenceStore;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;
import com.talrevik.canadamosquesfinder.alarm.PrayerTimingsReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.TimeZone;

import testsupport.PrayerDay;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
public class PrayerTimeSelectionTest {

    /**
     * The default zone to reinstate after each test; it is set in setUp and used only in tearDown.
     */
    private TimeZone zone;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestApi.server();
        zone = PrayerDay.midMorning();
        app = RuntimeEnvironment.getApplication();
        // Lets the shadow AlarmManager permit exact alarms while these tests run.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Clicks the positive button (button1) of the latest dialog and idles the main looper so work
     * posted by the click runs. It returns the dialog so the caller can still read its message.
     */
    private static Dialog agree() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The selection screen once the server's countries are in; types the city and confirms. */
    private static void choose(PrayerTimeSelection selection, String city) throws Exception {
        AutoCompleteTextView cityText = selection.findViewById(R.id.cityText);
        // Replacing the city before the field has been filled would race the asynchronous load.
        // The wait fixes the order, so the typed city is what confirm sees.
        TestApi.await(() -> cityText.getText().length() > 0);
        cityText.setText(city);
        selection.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void choosingACityStoresItsYearAndTheMainScreenThenShowsTodaysPrayers() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        agree(); // the licence
        main.get().findViewById(R.id.nav_time_prayers).performClick();
        PrayersTimings timings = Robolectric.buildActivity(PrayersTimings.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // The second dialog after the licence carries the no-timings message. Its positive button
        // leads to the selection screen that the next line builds from the next started intent.
        Dialog noTimings = agree();
        assertEquals(app.getString(R.string.no_timings_loaded), ((TextView) noTimings.findViewById(android.R.id.message)).getText().toString());
        PrayerTimeSelection selection = Robolectric.buildActivity(PrayerTimeSelection.class, shadowOf(timings).getNextStartedActivity()).setup().get();
        choose(selection, "Ottawa");
        // Confirming starts an asynchronous fetch, so the screen's finishing is used as the signal
        // that the stores below can be checked.
        TestApi.await(selection::isFinishing);

        // The stored timings count and the saved city/country string are the persisted result of
        // the choice.
        assertEquals(366, new PrayerTimesDataSource(app).countTimings());
        assertEquals("Ottawa, Canada", new PreferenceStore(app).getString("PT_CITY_COUNTRY"));
        // Passes if any scheduled alarm's PendingIntent targets PrayerTimingsReceiver, even if
        // other alarms are scheduled too.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().anyMatch(alarm ->
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(PrayerTimingsReceiver.class.getName())));

        // The pause/resume cycle is what makes the main screen show the new city's day. The
        // expected line uses PrayerDay.shown with a zero offset for each prayer.
        main.pause().resume();
        JSONObject today = PrayerDay.day("Ottawa", LocalDate.now());
        assertEquals(String.format("Today: Duhr: %s | Asr (S): %s | Asr (H): %s | Magrib: %s | Isha: %s", PrayerDay.shown(today, "duhr", 0),
                PrayerDay.shown(today, "asrShafi", 0), PrayerDay.shown(today, "asrHanafi", 0), PrayerDay.shown(today, "magrib", 0),
                PrayerDay.shown(today, "isha", 0)), ((TextView) main.get().findViewById(R.id.txtCityCountry)).getText().toString());
    }

    @Test
    public void aCityNotInTheListOrTheLoadedCityAgainFetchesNothing() throws Exception {
        // Preloading the city makes the second choose below take the already-loaded path.
        PrayerDay.load("Ottawa");
        PrayerTimeSelection selection = Robolectric.buildActivity(PrayerTimeSelection.class).setup().get();
        // A city absent from the server's list is refused with a toast, and nothing is stored.
        choose(selection, "Atlantis");
        assertEquals("Please select Country and City from the provided list.", ShadowToast.getTextOfLatestToast());

        choose(selection, "Ottawa");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.timings_for_location_are_already_loaded), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After the already-loaded dialog, confirm stays enabled and the count and city are
        // unchanged, which shows nothing was fetched again.
        assertTrue(selection.findViewById(R.id.confirm).isEnabled());
        assertEquals(366, new PrayerTimesDataSource(app).countTimings());
        assertEquals("Ottawa, Canada", new PreferenceStore(app).getString("PT_CITY_COUNTRY"));
    }

    @Test
    public void touchingTheFieldsBeforeTheCountriesArriveDropsNothingDown() {
        // no countries yet, as while the download runs or after it failed
        PrayerTimeSelection selection = Robolectric.buildActivity(PrayerTimeSelection.class).create().start().get();
        for (int field : new int[]{R.id.cityText, R.id.countryText}) {
            // A single ACTION_DOWN at the origin goes through each field's touch handling. The
            // test passes if nothing throws and the screen stays open.
            selection.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        assertFalse(selection.isFinishing());
    }
}

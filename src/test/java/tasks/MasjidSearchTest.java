/*
 * Runs the monthly prayer-time refresh of DailySchedulingService end to end against the local API
 * server and checks what it stores. refresh stores a fetched month other than the current one,
 * names the city, starts the service and waits for the named callback in the log. The test first
 * stores a year for Toronto. It then refreshes with a city the server rejects and checks that the
 * Toronto data is still there.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.alarm.DailySchedulingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;

import app.address.DailyPrayerTimes;
import app.data.PrayerTimesDataSource;
import app.masjid.actions.PreferenceStore;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
public class MasjidSearchTest {

    /** The month's refresh by DailySchedulingService, which fetches through MasjidSearch and logs the callback. */
    private static void refresh(PreferenceStore prefs, String city, String callbackLog) throws Exception {
        // Calendar.MONTH counts from 0, so in March (2) this stores 3 and in December (11) it
        // stores 0. The stored value never equals the current month, and the assertions below
        // check that the refresh writes the current month back.
        prefs.putInt("PT_FETCHED_MONTH", (Calendar.getInstance().get(Calendar.MONTH) + 1) % 12);
        prefs.putString("PT_CITY_NAME", city);
        // startCommand passes no flags and start id 1. The callback is seen only through the log,
        // so the helper waits on ShadowLog.
        Robolectric.buildService(DailySchedulingService.class).create().startCommand(0, 1);
        TestApi.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(callbackLog)));
    }

    @Test
    public void storesAYearOfTimesAndKeepsThemWhenTheServerFails() throws Exception {
        TestApi.server();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceStore prefs = new PreferenceStore(app);
        prefs.putString("PT_CODE", "CA");
        prefs.putString("PT_COUNTRY_NAME", "Canada");
        // With this static flag set, the stored Asr must equal the Hanafi time, as the assertions
        // below check.
        MainActivity.isHanafi = true;
        refresh(prefs, "Toronto", "requestFinished");

        PrayerTimesDataSource timings = new PrayerTimesDataSource(app);
        Calendar now = Calendar.getInstance();
        // The table always holds 366 rows, while getPrayerTimings returns as many days as the
        // current year has (365 or 366).
        assertEquals(366, timings.countTimings());
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_YEAR), timings.getPrayerTimings().size());
        DailyPrayerTimes today = timings.getTimingsForDay(now.get(Calendar.DAY_OF_YEAR));
        assertNotNull(today.fajar);
        assertEquals(today.asrHanafi, today.asr);
        assertEquals("Toronto, Canada", prefs.getString("PT_CITY_COUNTRY"));
        assertEquals(now.get(Calendar.MONTH), prefs.getInt("PT_FETCHED_MONTH"));
        assertEquals(now.get(Calendar.YEAR), prefs.getInt("PT_FETCHED_YEAR"));
        assertEquals("Hanafi", prefs.getString("PT_ORIG_ASR"));

        // a city the server does not know: an error, and the stored year stays
        refresh(prefs, "Atlantis", "requestError");
        assertEquals(366, timings.countTimings());
        assertEquals("Toronto, Canada", prefs.getString("PT_CITY_COUNTRY"));
    }
}

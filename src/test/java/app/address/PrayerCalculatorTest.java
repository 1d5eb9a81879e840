/*
 * Checks which entry PrayerCalculator marks as current as the day goes on. setUp calls
 * PrayerDay.midMorning and keeps the TimeZone it returns, and tearDown restores that zone as the
 * default. The day's times are chosen around that setup. The test then reaches into the private
 * shuruqDate field by reflection to move sunrise earlier and reloads the same day to watch the
 * current flag move to the next entry.
 */
package app.address;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.masjid.actions.AppUtils;
import testsupport.PrayerDay;

@RunWith(RobolectricTestRunner.class)
public class PrayerCalculatorTest {

    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = PrayerDay.midMorning();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void onlyTheNextPrayerIsCurrentAsTheDayGoesOn() throws Exception {
        DailyPrayerTimes day = new DailyPrayerTimes();
        day.fajar = "5:00 AM"; day.shuruq = "11:30 AM"; day.duhr = "1:00 PM"; day.asrShafi = "3:00 PM";
        day.asrHanafi = "4:00 PM"; day.magrib = "6:00 PM"; day.isha = "8:00 PM";
        PrayerCalculator calculator = new PrayerCalculator(new ArrayList<>(List.of(day)));
        calculator.loadDay(0);
        // Seven flags, one per entry. With sunrise at 11:30 AM, only the second entry is current.
        assertEquals(List.of(false, true, false, false, false, false, false), current(calculator));

        // sunrise has passed (the day's times were read at the first call)
        Field shuruq = PrayerCalculator.class.getDeclaredField("shuruqDate");
        shuruq.setAccessible(true);
        // Sets sunrise to 9:00 AM on today's date, directly on the date the calculator already
        // holds.
        shuruq.set(calculator, AppUtils.parseTimeOnDate("9:00 AM", new Date()));
        // Reloading the same day now sees the earlier sunrise, so the current mark moves from the
        // second entry to the third, Duhr.
        calculator.loadDay(0);
        assertEquals("Duhr", calculator.getCurrentPrayerKey());
        assertEquals(List.of(false, false, true, false, false, false, false), current(calculator));
    }

    /**
     * Collects each entry's isCurrent in list order so one assertEquals can compare all seven. The
     * cast to PrayerEntry fails if entries holds any other type.
     */
    private static List<Boolean> current(PrayerCalculator calculator) {
        List<Boolean> flags = new ArrayList<>();
        for (Object entry : calculator.entries) flags.add(((PrayerEntry) entry).isCurrent);
        return flags;
    }
}

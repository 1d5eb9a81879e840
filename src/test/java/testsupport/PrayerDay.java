/*
 * Prepares the app's state for the prayer-time tests and reads the expected times straight from
 * the API server. freshLists clears the screens' static lists by reflection. midMorning also
 * shifts the default time zone so the clock reads about 10:30. load runs the app's fetcher for a
 * city and waits for its log line. day fetches a server row (starting the server if needed), and
 * shown turns one of its times into the text the app displays.
 */
package testsupport;

import android.app.AlarmManager;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.alarm.DailySchedulingService;
import com.talrevik.canadamosquesfinder.sections.PrayersTimings;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

import app.masjid.actions.AppUtils;
import tasks.MasjidSearch;

/** A Canadian city's prayer times as the API server gives them, and the device's state for the prayer tests. */
public final class PrayerDay {

    private PrayerDay() {
    }

    /** A fresh process: no year read into the screens' static lists yet. */
    public static void freshLists() throws Exception {
        for (Class<?> screen : new Class<?>[]{MainActivity.class, PrayersTimings.class}) {
            // The two screens name their list fields differently. Setting a static field needs no
            // instance, hence the null target.
            java.lang.reflect.Field list = screen.getDeclaredField(screen == MainActivity.class ? "prayerTimingsList" : "timingsList");
            list.setAccessible(true);
            list.set(null, null);
        }
    }

    /**
     * A fresh process (freshLists) and a device clock at about 10:30 (past Fajar and Shuruq, before
     * Duhr); returns the time zone to restore.
     */
    public static TimeZone midMorning() throws Exception {
        freshLists();
        // the app's static formatters, Joda's default zone and Robolectric's alarm shadow (which puts its zone
        // back after each test) keep the zone they first see: the machine's own
        AppUtils.isoFormatter.getTimeZone();
        DateTimeZone.getDefault();
        RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        TimeZone previous = TimeZone.getDefault();
        // Minutes since midnight UTC, since currentTimeMillis counts from the UTC epoch.
        long minuteOfDay = System.currentTimeMillis() / 60000 % 1440;
        // At 14:00 UTC, minuteOfDay is 840, and floorMod(630 - 840, 1440) gives 1230 minutes.
        long offset = Math.floorMod(10 * 60 + 30 - minuteOfDay, 1440);
        // Offsets over 12 hours are taken the other way, so 1230 becomes -210 (UTC-3:30) and 14:00
        // UTC reads 10:30. The result is only about 10:30 because the seconds are dropped.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((int) (offset > 720 ? offset - 1440 : offset) * 60)));
        return previous;
    }

    /** Stores the city's year through the app's fetcher. */
    public static void load(String city) throws Exception {
        // The service instance only serves as a context for the fetcher. create runs its onCreate,
        // but its start command never runs here.
        new MasjidSearch(Robolectric.buildService(DailySchedulingService.class).create().get()).fetchTimings("CA", city, "Canada");
        // Any requestFinished line counts, including one from an earlier fetch still held in
        // ShadowLog, unless the log was cleared.
        TestApi.await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("requestFinished")));
    }

    /** The server's row for a date (fajar, shuruq, duhr, asrShafi, asrHanafi, magrib, isha as "H:mm"). */
    public static JSONObject day(String city, LocalDate date) throws Exception {
        // Asks for Shafi times (isHanafi=false) for the date's year. The city goes into the query
        // as given, without encoding.
        JSONArray year = new JSONArray(new String(new URL(TestApi.server().baseUrl() + "/PrayerTimes/GetPrayerTimes?code=CA&country=Canada&isHanafi=false&city="
                + city + "&year=" + date.getYear()).openStream().readAllBytes(), "UTF-8"));
        // The loop has no exit but a match: a date missing from the year ends in a JSONException
        // once the index passes the end.
        for (int i = 0; ; i++) {
            if (year.getJSONObject(i).getString("date").equals(date.toString())) return year.getJSONObject(i);
        }
    }

    /** A row's time as the app shows it ("h:mm a"), moved by some minutes. */
    public static String shown(JSONObject row, String prayer, int minutes) throws Exception {
        // "5:07" moved by 10 minutes gives "5:17 AM". plusMinutes wraps past midnight, and the US
        // locale fixes the AM/PM text.
        return LocalTime.parse(row.getString(prayer), DateTimeFormatter.ofPattern("H:mm")).plusMinutes(minutes)
                .format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
    }
}

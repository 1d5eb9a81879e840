package testsupport;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

/** Today's prayer times of a Canadian city as the API server gives them, and a device clock at mid-morning. */
public final class PrayerDay {

    private PrayerDay() {
    }

    /**
     * Puts the device in a time zone where it is now about 10:30 (past Fajar and Shuruq, before
     * Duhr) and returns the zone to restore.
     */
    public static TimeZone midMorning() {
        TimeZone previous = TimeZone.getDefault();
        long minuteOfDay = System.currentTimeMillis() / 60000 % 1440;
        long offset = Math.floorMod(10 * 60 + 30 - minuteOfDay, 1440);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((int) (offset > 720 ? offset - 1440 : offset) * 60)));
        return previous;
    }

    /** The server's row for today's date (fajar, shuruq, duhr, asrShafi, asrHanafi, magrib, isha as "H:mm"). */
    public static JSONObject today(String city) throws Exception {
        LocalDate today = LocalDate.now();
        HttpURLConnection connection = (HttpURLConnection) new URL(TestApi.server().baseUrl()
                + "/PrayerTimes/GetPrayerTimes?code=CA&country=Canada&isHanafi=false&city=" + city + "&year=" + today.getYear()).openConnection();
        JSONArray year = new JSONArray(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
        for (int i = 0; ; i++) {
            if (year.getJSONObject(i).getString("date").equals(today.toString())) return year.getJSONObject(i);
        }
    }

    /** A row's time as the app shows it ("h:mm a"), moved by some minutes. */
    public static String shown(JSONObject row, String prayer, int minutes) throws Exception {
        return LocalTime.parse(row.getString(prayer), DateTimeFormatter.ofPattern("H:mm")).plusMinutes(minutes)
                .format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
    }
}

/*
 * fetchTimings turns the place and the current Asr choice into strings and hands them to a new
 * FetchTask. Its doInBackground does the HTTP GET, the JSON parse and the database and preference
 * writes off the UI thread. The result string carries the outcome back: null means the times were
 * stored, and anything else is a message for the user. onPostExecute then runs on the UI thread
 * and hands that outcome to the Context, cast to ActionCallback. The task holds the Context until
 * it finishes, so the callback reaches the same object that started the fetch.
 */
package tasks;

import app.address.DailyPrayerTimes;
import app.callback.ActionCallback;
import app.data.PrayerTimesDataSource;
import app.masjid.actions.ApiRequests;
import app.masjid.actions.AppConfig;
import app.masjid.actions.LogHelper;
import app.masjid.actions.PreferenceStore;

import android.content.Context;
import android.os.AsyncTask;

import com.talrevik.canadamosquesfinder.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches a city's prayer times for the current year from AppConfig.prayerTimesUrl in the
 * background and replaces the stored Prayer_Timings rows and PT_ preferences with them. The
 * Context passed in must implement ActionCallback: onComplete() once the times are stored, or
 * onError(message) when they are not, in which case the stored times stay as they were.
 */
public class MasjidSearch {

    /**
     * Passed on to each task, which uses it both for storage and as the callback target.
     */
    private final Context context;

    public MasjidSearch(Context context) {
        this.context = context;
    }

    /**
     * The Asr school asked for is MainActivity.isHanafi at the time of the call.
     */
    public void fetchTimings(String code, String city, String country) {
        // MainActivity.isHanafi is read on this thread, now, so changing it later does not affect
        // this fetch.
        FetchTask task = new FetchTask(context);
        // A new task is needed for every call, because an AsyncTask instance can execute only
        // once.
        task.execute(code, city, country, String.valueOf(MainActivity.isHanafi));
    }

    // AsyncTask to fetch and store the prayer times; its result is the error message, or null
    private static class FetchTask extends AsyncTask<String, Integer, String> {

        /**
         * Used for PrayerTimesDataSource and PreferenceStore in the background and for the
         * ActionCallback cast in onPostExecute.
         */
        private final Context context;
        private final String tag = this.getClass().getSimpleName();

        private FetchTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection urlConnection = null;

            try {
                String code = params[0];
                String city = params[1];
                String country = params[2];
                // AsyncTask params are all Strings, so the flag travels as text. parseBoolean
                // gives false for anything but "true".
                boolean isHanafi = Boolean.parseBoolean(params[3]);
                // One Calendar read fixes both the year asked for and the fetched day, month and
                // year stored later, so they agree even if the fetch runs past midnight.
                Calendar calendar = Calendar.getInstance();

                Map<String, String> query = new HashMap<>();
                query.put("code", code);
                query.put("city", city);
                query.put("country", country);
                query.put("isHanafi", String.valueOf(isHanafi));
                query.put("year", String.valueOf(calendar.get(Calendar.YEAR)));
                // The query is built from a HashMap, so parameter order in the URL is not fixed;
                // the server reads the values by name.
                URL url = new URL(AppConfig.prayerTimesUrl + "?" + ApiRequests.buildQuery(query));

                urlConnection = (HttpURLConnection) url.openConnection();
                // Caching is off, so the server is asked again on every fetch.
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("Accept", "application/json");
                // The same app key header that DeviceRegistrar sends.
                urlConnection.setRequestProperty(AppConfig.apiKey, AppConfig.appId);

                // getResponseCode sends the request. Any code but 200 returns here with a message
                // naming the place, for example 404 gives "... Status: 404", and the stored times
                // are left untouched.
                int status = urlConnection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    return String.format("Prayer times for %s, %s could not be loaded. Status: %s", city, country, status);
                }

                InputStream is = urlConnection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole body into memory in 8 KB chunks until read returns -1 at the end
                // of the stream.
                for (int n; (n = is.read(buffer)) != -1; ) body.write(buffer, 0, n);
                is.close();

                // One object per day in stored order: 366 rows, DAY being the day of the year and
                // Feb 29 at position 59 (DAY 999 in a common year). Every row is read before the
                // stored ones are cleared, so a bad answer leaves them as they were.
                JSONArray days = new JSONArray(body.toString("UTF-8"));
                List<DailyPrayerTimes> timings = new ArrayList<>();
                for (int i = 0; i < days.length(); i++) {
                    JSONObject day = days.getJSONObject(i);
                    // getInt and getString throw when a key is missing, so one incomplete day
                    // rejects the whole answer before anything is cleared.
                    timings.add(new DailyPrayerTimes(day.getInt("day"), day.getString("fajar"), day.getString("shuruq"),
                            day.getString("duhr"), day.getString("asr"), day.getString("asrShafi"), day.getString("asrHanafi"),
                            day.getString("magrib"), day.getString("isha"), day.getString("islamicDate")));
                }

                PrayerTimesDataSource dataSource = new PrayerTimesDataSource(context);
                // Clearing before the saves means that, once the loop ends, the table holds only
                // the rows of this answer.
                dataSource.clearTimings();
                for (DailyPrayerTimes timing : timings) {
                    dataSource.saveTimings(timing);
                }

                PreferenceStore prefs = new PreferenceStore(context);
                // For example, city "Toronto" and country "Canada" give "Toronto, Canada".
                prefs.putString("PT_CITY_COUNTRY", String.format("%s, %s", city, country));
                prefs.putString("PT_CODE", code);
                prefs.putString("PT_CITY_NAME", city);
                prefs.putString("PT_COUNTRY_NAME", country);
                // The fetch date is stored as three ints from the same Calendar that chose the
                // year.
                prefs.putInt("PT_FETCHED_DAY", calendar.get(Calendar.DAY_OF_MONTH));
                // 0-based, as DailySchedulingService compares it with Calendar.MONTH.
                prefs.putInt("PT_FETCHED_MONTH", calendar.get(Calendar.MONTH));
                prefs.putInt("PT_FETCHED_YEAR", calendar.get(Calendar.YEAR));
                // Records which Asr school these stored times were fetched with.
                prefs.putString("PT_ORIG_ASR", isHanafi ? "Hanafi" : "Shafi");
                // Both flags are set false now that a new set of times is stored.
                prefs.putBoolean("PT_ASR_RELOAD_REQUIRED", false);
                prefs.putBoolean("PT_NUDGE_FOR_NEW_YEAR", false);

                // null tells onPostExecute that the times were stored.
                return null;

            } catch (Exception error) {
                LogHelper.logError(tag, "doInBackground", error);
                // Every exception, from the URL, the network, the JSON or the database, gives this
                // one fixed message; the detail goes only to the log.
                return "Error loading prayer times...Please try again later";

            } finally {
                // Runs on every path, including the early return on a non-200 status.
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // Runs on the UI thread. It throws ClassCastException if the context does not
            // implement ActionCallback.
            ActionCallback callback = (ActionCallback) context;

            // For example, a 500 answer reaches onError with "... Status: 500", while a complete
            // answer reaches onComplete with no arguments.
            if (errorMessage == null) {
                callback.onComplete();
            } else {
                callback.onError(errorMessage);
            }
        }
    }
}

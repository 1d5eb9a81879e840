/*
 * Stores and reads one row per day in the Prayer_Timings table and turns each stored row into a
 * DailyPrayerTimes. Times are saved as given, in "H:mm" form. When read, each time is moved
 * forward an hour if daylight saving is on, then by a per-prayer minute offset if adjustments are
 * on, and then re-formatted. The constructor must run first, because it opens the database and
 * sets the static MainActivity.isDstActive flag that readTimings checks on every call.
 * getPrayerTimings rebuilds the public timings list, and getTimingsForDay reads a single row.
 */
package app.data;

import app.address.DailyPrayerTimes;

import app.masjid.actions.AppUtils;
import app.masjid.actions.LogHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.sections.MySettingsActivity;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PrayerTimesDataSource
{

    private SQLiteDatabase database;
    private DatabaseHelper  dbHelper;
    private Context         context;

    private final String tag = getClass().getSimpleName();

    /**
     * Query projection for both read methods; readTimings finds columns by name, so their order
     * here does not matter.
     */
    private final String[] columns = { "DAY", "FAJAR", "SHURUQ", "DUHR", "ASR", "ASR_HANAFI", "ASR_SHAFI", "MAGRIB", "ISHA", "DATE_ISLAMIC" };

    /**
     * A single Calendar is reused for every row; only DAY_OF_YEAR is changed, so the year comes
     * from when this object was created.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Replaced by a new list on each getPrayerTimings call and null before the first one.
     */
    public List            timings  = null;
    /**
     * Accepts hours with or without a leading zero, so both "5:07" and "13:45" parse.
     */
    DateTimeFormatter timeFormat = DateTimeFormat.forPattern("H:mm");

    public PrayerTimesDataSource(Context context)
    {
        try
        {
            this.context = context;
            dbHelper = DatabaseHelper.getInstance(context);
            database = dbHelper.getWritableDatabase();

            // The flag is static, so this read affects every later readTimings call in the
            // process, whichever instance makes it.
            MainActivity.isDstActive = MySettingsActivity.getBooleanPreference(context, "chkDayLightSavingsTime");
        }
        catch (Exception exception)
        {
            LogHelper.logError(tag, "Constructor", exception);
        }
    }

    private DailyPrayerTimes readTimings(Cursor c)
    {

        // Day of year; the value 999 is handled separately below.
        final int day = c.getInt(c.getColumnIndex("DAY"));

        final String fajar   = c.getString(c.getColumnIndex("FAJAR"));
        final String shuruq  = c.getString(c.getColumnIndex("SHURUQ"));
        final String duhr    = c.getString(c.getColumnIndex("DUHR"));
        final String asr     = c.getString(c.getColumnIndex("ASR"));
        final String asrShafi = c.getString(c.getColumnIndex("ASR_SHAFI"));
        final String asrHanafi = c.getString(c.getColumnIndex("ASR_HANAFI"));
        final String magrib  = c.getString(c.getColumnIndex("MAGRIB"));
        final String isha    = c.getString(c.getColumnIndex("ISHA"));

        // Compute the islamic date from the day of year;
        // fall back to the stored islamic date column on failure
        String islamicDateString;
        // If building the Hijri date throws, the DATE_ISLAMIC value stored in the row is used
        // instead.
        try
        {

            // the placeholder day 999 maps to day 59
            calendar.set(Calendar.DAY_OF_YEAR, (day == 999 ? 59 : day));

            islamicDateString = AppUtils.createDatePairFromCalendar(calendar).fullHijriDate;
        }
        catch (Exception exception)
        {
            islamicDateString = c.getString(c.getColumnIndex("DATE_ISLAMIC"));
        }

        // Example: fajar "5:30" with DST on and fajarAdjustment 2 gives 5:30 + 60 + 2 = 6:32.
        // LocalTime wraps at midnight, so "23:30" plus 60 becomes 00:30. A parse error is not
        // caught here and goes to the caller.
        String fajarTime   = this.timeFormat.parseLocalTime(fajar).plusMinutes(MainActivity.isDstActive ? 60 : 0).plusMinutes(MainActivity.isAdjustmentEnabled ? MainActivity.fajarAdjustment : 0).toString(AppUtils.timeFormatPattern);
        String shuruqTime  = this.timeFormat.parseLocalTime(shuruq).plusMinutes(MainActivity.isDstActive ? 60 : 0).plusMinutes(MainActivity.isAdjustmentEnabled ? MainActivity.shuruqAdjustment : 0).toString(AppUtils.timeFormatPattern);
        String duhrTime    = this.timeFormat.parseLocalTime(duhr).plusMinutes(MainActivity.isDstActive ? 60 : 0).plusMinutes(MainActivity.isAdjustmentEnabled ? MainActivity.duhrAdjustment : 0).toString(AppUtils.timeFormatPattern);
        // The three Asr variants all use asrAdjustment.
        String asrTime     = this.timeFormat.parseLocalTime(asr).plusMinutes(MainActivity.isDstActive ? 60 : 0).plusMinutes(MainActivity.isAdjustmentEnabled ? MainActivity.asrAdjustment : 0).toString(AppUtils.timeFormatPattern);
        String asrShafiTime = this.timeFormat.parseLocalTime(asrShafi).plusMinutes(MainActivity.isDstActive ? 60 : 0).plusMinutes(MainActivity.isAdjustmentEnabled ? MainActivity.asrAdjustment : 0).toString(AppUtils.timeFormatPattern);
        String asrHanafiTime = this.timeFormat.parseLocalTime(asrHanafi).plusMinutes(MainActivity.isDstActive ? 60 : 0).plusMinutes(MainActivity.isAdjustmentEnabled ? MainActivity.asrAdjustment : 0).toString(AppUtils.timeFormatPattern);
        String magribTime  = this.timeFormat.parseLocalTime(magrib).plusMinutes(MainActivity.isDstActive ? 60 : 0).plusMinutes(MainActivity.isAdjustmentEnabled ? MainActivity.magribAdjustment : 0).toString(AppUtils.timeFormatPattern);
        String ishaTime    = this.timeFormat.parseLocalTime(isha).plusMinutes((MainActivity.isDstActive ? 60 : 0)).plusMinutes(MainActivity.isAdjustmentEnabled ? MainActivity.ishaAdjustment : 0).toString(AppUtils.timeFormatPattern);

        // The constructor takes asrShafi before asrHanafi.
        return new DailyPrayerTimes(day, fajarTime, shuruqTime, duhrTime, asrTime, asrShafiTime, asrHanafiTime, magribTime, ishaTime, islamicDateString);
    }

    /**
     * Writes the raw values with no DST shift or adjustment, so those are applied only on read;
     * the insert result is not checked.
     */
    public void saveTimings(DailyPrayerTimes dpt)
    {

        try
        {
            ContentValues values = new ContentValues();

            final int day = dpt.day;

            values.put("DAY", day);
            values.put("FAJAR", dpt.fajar);
            values.put("SHURUQ", dpt.shuruq);
            values.put("DUHR", dpt.duhr);
            values.put("ASR", dpt.asr);
            values.put("ASR_SHAFI", dpt.asrShafi);
            values.put("ASR_HANAFI", dpt.asrHanafi);
            values.put("MAGRIB", dpt.magrib);
            values.put("ISHA", dpt.isha);
            values.put("DATE_ISLAMIC", dpt.islamicDate);

            database.insert("Prayer_Timings", null, values);
        }
        catch (Exception exception)
        {
            LogHelper.logError(tag, "addAsaFavorite", exception);
        }
    }

    public void clearTimings()
    {

        try
        {
            // Null selection deletes every row.
            database.delete("Prayer_Timings", null, null);
        }
        catch (Exception exception)
        {
            LogHelper.logError(tag, "deletePrayerTimings", exception);
        }
    }

    /**
     * Has no try block, so a query failure reaches the caller.
     */
    public int countTimings()
    {

        Cursor cursor = database.query("Prayer_Timings", new String[] { "DAY" }, null, null, null, null, null);

        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    public List getPrayerTimings()
    {

        try
        {

            // The table is created when missing, so the first call on a fresh database reads zero
            // rows.
            if (!this.dbHelper.tableExists("Prayer_Timings"))
                this.dbHelper.createPrayerTimingsTable();

            timings = new ArrayList();

            // There is no ORDER BY, so list positions follow the order of the query result.
            Cursor cursor = database.query("Prayer_Timings", columns, null, null, null, null, null);

            while (cursor != null && cursor.moveToNext())
            {
                DailyPrayerTimes dailyPrayerTimes = readTimings(cursor);
                timings.add(dailyPrayerTimes);
            }

            if (cursor != null && !cursor.isClosed())
                cursor.close();

            // Not a leap year: drop the entry at index 59
            if (!AppUtils.isLeapYear())
                timings.remove(59);
        }
        catch (Exception exception)
        {
            LogHelper.logError(tag, "getPrayerTimings", exception);
        }

        return timings;
    }

    public DailyPrayerTimes getTimingsForDay(int day)
    {
        // Returned unchanged, as an empty object, when no row matches or the query throws.
        DailyPrayerTimes dailyPrayerTimes = new DailyPrayerTimes();
        try
        {
            // The day is bound as text and must equal DAY exactly.
            String[] values = { String.valueOf(day) };

            String whereClause = "DAY = ?";

            Cursor cursor = database.query("Prayer_Timings", columns, whereClause, values, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                dailyPrayerTimes = readTimings(cursor);
            }
            cursor.close();
        }
        catch (Exception exception)
        {
            LogHelper.logError(tag, "getTimingsForDay", exception);
        }

        return dailyPrayerTimes;
    }
}

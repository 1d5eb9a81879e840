/*
 * Static helpers used across the app: string checks and joining, time parsing and formatting
 * through shared pattern fields and formatters, Gregorian and Islamic date pairs, date and time
 * spans, JSON-to-Mosque parsing, device and OS descriptions, PendingIntent flags and geocoder
 * address parsing. Several methods read the pattern fields declared mid-class, so changing a
 * pattern changes them too. parseMasjid relies on the private getXOrY helpers to turn missing or
 * null JSON values into defaults. formatDateSpan unpacks the PrayerTime that getDateDifference
 * builds, and getDeviceInfo builds its text with getOsInfo and join.
 */
package app.masjid.actions;

import org.joda.time.Chronology;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.chrono.IslamicChronology;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import app.address.AddressInfo;
import app.address.DateDisplay;
import app.address.DisplayTimes;
import app.address.Mosque;
import app.address.PrayerTime;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.widget.TextView;

import com.talrevik.canadamosquesfinder.MainActivity;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppUtils
{
    /**
     * Both bounds are inclusive: isInRange(1, -1, 1) is true.
     */
    public static boolean isInRange(int input, int minValue, int maxValue)
    {
        return input >= minValue && input <= maxValue;
    }

    /**
     * True for null, for the empty string (the loop never runs) and for strings made only of
     * characters that Character.isWhitespace accepts.
     */
    public static boolean isBlank(String src)
    {
        if (src == null) return true;

        StringBuilder value = new StringBuilder(src);

        for (int i = 0; i < src.length(); i++)
        {
            if (!Character.isWhitespace(value.charAt(i))) return false;
        }

        return true;
    }

    /**
     * Answers for the current calendar year in the default time zone and locale.
     */
    public static boolean isLeapYear()
    {
        Calendar now = Calendar.getInstance();
        Calendar gregorian = Calendar.getInstance();

        return ((GregorianCalendar) gregorian).isLeapYear(now.get(Calendar.YEAR));
    }

    /**
     * Both ends are inclusive, so rangeList(3, 5) gives [3, 4, 5] and rangeList(3, 2) gives an
     * empty list. An end below start - 1 makes the initial capacity negative, which ArrayList
     * rejects with IllegalArgumentException.
     */
    public static List rangeList(int start, int end)
    {
        List numbers = new ArrayList(end - start + 1);

        for (int i = start; i <= end; i++)
        {
            numbers.add(i);
        }

        return numbers;
    }

    /*
     * Joins the values with a separator after removing empty and null entries from the passed in collection.
     */
    public static String join(Collection<String> stringCollection, String separator)
    {
        Iterator<String> iterator;

        try
        {
            // removeAll changes the caller's collection. If it fails, for example on an
            // unmodifiable collection, the error is logged and joining goes on with the entries as
            // they are.
            stringCollection.removeAll(Arrays.asList("", null));
        }
        catch (Exception e)
        {
            LogHelper.logErrorMessage("OTDUtility", "otdJoin", e.getMessage());
        }

        StringBuilder joinStringBuilder = new StringBuilder();

        // Breaking before the append on the last element puts the separator only between entries:
        // ["a", "", "b"] with ", " gives "a, b".
        for (iterator = stringCollection.iterator(); iterator.hasNext(); )
        {
            joinStringBuilder.append(iterator.next());

            if (!iterator.hasNext())
            {
                break;
            }

            joinStringBuilder.append(separator);
        }

        return joinStringBuilder.toString();
    }

    /**
     * Combines the calendar day of date with a time written in timeFormatPattern, so "5:30 PM"
     * becomes that day at 17:30 in the default time zone. A time that does not match the pattern
     * raises ParseException, and the AM/PM text follows the default locale.
     */
    public static Date parseTimeOnDate(String time, Date date) throws ParseException
    {
        String timePattern = AppUtils.timeFormatPattern;

        // default to the current date
        if (date == null)
        {
            date = new Date();
        }

        // The date is formatted and then parsed again with this fixed pattern, so only its year,
        // month and day carry over.
        String isoDateFormatPattern = "yyyy.MM.dd";
        String dateString = new SimpleDateFormat(isoDateFormatPattern).format(date);
        String dateTimeValue = String.format("%s %s", dateString, time);
        String dateTimePattern = String.format("%s %s", isoDateFormatPattern, timePattern);

        return new SimpleDateFormat(dateTimePattern).parse(dateTimeValue);
    }

    /**
     * Expects text in timeFormatPattern such as "5:30 PM"; Joda throws IllegalArgumentException
     * for text that does not match.
     */
    public static LocalTime parseTimeValue(String timeToParse)
    {
        return timeHelper.parseLocalTime(timeToParse);
    }

    /**
     * Turns "17:05" into "5:05 PM" by parsing with H:mm and printing with timeFormatPattern. On
     * any failure it logs the error and returns the input unchanged.
     */
    public static String to12HourTime(String timeString24)
    {
        String timeString12 = timeString24;

        try
        {
            LocalTime clockTime = time24Helper.parseLocalTime(timeString24);
            timeString12 = clockTime.toString(AppUtils.timeFormatPattern);
        }
        catch (Exception ex)
        {
            LogHelper.logError("OTDUtility", "parseTime24", ex);
        }

        return timeString12;
    }

    /**
     * Upper-cases the first non-whitespace character of each whitespace-separated word,
     * lower-cases the rest and keeps whitespace as is. "hELLO  wORLD" becomes "Hello  World", and
     * "al-noor" becomes "Al-noor" because a hyphen does not start a new word. Null comes back as
     * null.
     */
    public static String toTitleCase(String src)
    {
        String titleCase;

        if (src == null) return src;

        StringBuilder resultStringBuilder = new StringBuilder(src);

        int strLen = src.length();
        boolean readyForUpperCase = true;

        // title-case the entire input string
        for (int i = 0; i < strLen; i++)
        {
            char currentChar = resultStringBuilder.charAt(i);

            if (readyForUpperCase)
            {
                if (Character.isWhitespace(currentChar)) continue;

                resultStringBuilder.setCharAt(i, Character.toTitleCase(currentChar));
                readyForUpperCase = false;

                continue;
            }

            if (Character.isWhitespace(currentChar))
            {
                readyForUpperCase = true;

                continue;
            }

            resultStringBuilder.setCharAt(i, Character.toLowerCase(currentChar));
        }

        titleCase = resultStringBuilder.toString();

        return titleCase;
    }

    /**
     * A negative i moves backwards; Calendar carries over month and year boundaries in the default
     * time zone.
     */
    public static Date addDays(Date date, int i)
    {
        Calendar cal = Calendar.getInstance();

        cal.setTime(date);
        cal.add(Calendar.DATE, i);

        return cal.getTime();
    }

    /**
     * Splits the span into years, months and days, with weeks folded into days, and marks it
     * enabled when end falls before start. Hours and minutes are 0 here because a Period between
     * two LocalDates has no time fields. A span of 1 month, 2 weeks and 3 days yields years 0,
     * months 1 and days 17, which formatDateSpan reads back.
     */
    public static PrayerTime getDateDifference(LocalDate start, LocalDate end)
    {
        Period d = new Period(start, end);

        int years = d.getYears();
        int dMonths = d.getMonths();
        int signedWeeks = d.getWeeks();
        int daysOnly = d.getDays();
        int weeks = Math.abs(signedWeeks);
        // weeks holds |getWeeks()| and is folded into the day count with the sign of daysOnly. For
        // example, daysOnly 3 and getWeeks() 2 give 17, and daysOnly -3 and getWeeks() -2 give -17.
        int dayDifference = daysOnly < 0 ? daysOnly - (weeks * 7) : daysOnly + (weeks * 7);
        int hours = d.getHours();
        int minutes = d.getMinutes();
        int seconds = d.getSeconds();

        // daysBetween gives the signed total, which is negative only when end precedes start; that
        // drives the enabled flag.
        Days p = Days.daysBetween(start, end);
        int totalDays = p.getDays();

        PrayerTime difference = new PrayerTime(years, dMonths, dayDifference, hours, minutes);
        difference.setEnabled(totalDays < 0);

        return difference;
    }

    /**
     * Returns value when it lies inside [minValue, maxValue]. Otherwise a value of 0 or less
     * becomes Math.max(value, minValue), so -5 with range 1..10 gives 1. A positive value outside
     * the range gives minValue when fromStart is set, else maxValue when pickStart is set, else
     * Math.min(value, maxValue); 15 with range 1..10 thus gives 1, 10 or 10. fromStart wins when
     * both flags are set.
     */
    public static int pickAdjusted(int value, int minValue, int maxValue, boolean fromStart, boolean pickStart)
    {
        if (isInRange(value, minValue, maxValue))
        {
            return value;
        }

        if (value <= 0)
        {
            return Math.max(value, minValue);
        }

        if (fromStart)
        {
            return minValue;
        }

        if (pickStart)
        {
            return maxValue;
        }

        return Math.min(value, maxValue);
    }

    public static boolean isPortrait(Context context)
    {
        return getConfiguration(context).orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * A linear scan with equalsIgnoreCase, so a null keyword never matches, because
     * equalsIgnoreCase(null) is false.
     */
    public static boolean containsIgnoreCase(List<String> stringList, String keyword)
    {
        for (int i = 0; i < stringList.size(); i++)
        {
            String str = stringList.get(i);

            if (str.equalsIgnoreCase(keyword))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Takes an ISO date with month 1 to 12 and pairs it with the same day in Joda's arithmetic
     * Islamic calendar, converting through midnight of that day.
     */
    public static DateDisplay createDatePair(int year, int month, int day)
    {
        LocalDate primaryDate = new LocalDate(year, month, day, primaryCalendar);
        LocalDate secondaryDate = new LocalDate(primaryDate.toDateTimeAtStartOfDay(), secondaryCalendar);

        return new DateDisplay(primaryDate, secondaryDate);
    }

    /**
     * The reverse of createDatePair: year, month and day are Islamic and the ISO date is derived
     * from them, but DateDisplay still receives the ISO date first.
     */
    public static DateDisplay createDatePairReversed(int year, int month, int day)
    {
        LocalDate secondaryDate = new LocalDate(year, month, day, secondaryCalendar);
        LocalDate primaryDate = new LocalDate(secondaryDate.toDateTimeAtStartOfDay(), primaryCalendar);

        return new DateDisplay(primaryDate, secondaryDate);
    }

    public static DateDisplay createDatePairFromCalendar(Calendar cal)
    {
        // Calendar.MONTH counts from 0, so Calendar.MARCH (2) becomes month 3, as createDatePair
        // expects.
        int month = cal.get(Calendar.MONTH);
        month++;

        return createDatePair(cal.get(Calendar.YEAR), month, cal.get(Calendar.DAY_OF_MONTH));
    }
    
    /**
     * Both chronologies come from getInstance and so use the default time zone, which the
     * date-pair conversions depend on.
     */
    private static final Chronology primaryCalendar = ISOChronology.getInstance();

    private static final Chronology secondaryCalendar = IslamicChronology.getInstance();
    
    /**
     * These pattern fields are not final. Reassigning timeFormatPattern changes parseTimeOnDate
     * and the output of to12HourTime, but not timeFormatter or timeHelper, which were built from
     * its value at class initialisation.
     */
    public static String timeFormatPattern = "h:mm a";
    public static String time24FormatPattern = "H:mm";
    public static String usDateTimeFormatPattern = "MM-dd-yyyy h:mm:ss a";
    public static String isoDateTimeFormatPattern = "yyyy-MM-dd'T'HH:mm:ss";
    public static String dateTimeFormatPattern = "yyyy-MM-dd HH:mm:ss";
    public static String compactDateTimeFormatPattern = "yyyyMMdd-HHmmss";
    public static String fullDateTimeFormatPattern = "EEE MMM d, yyyy HH:mm:ss";
    public static String dateFormatPattern = "EEE MMM d, yyyy";
    public static String longDateFormatPattern = "EEEE MMM d, yyyy";

    /**
     * Formatters built without a Locale use the default locale as it was at class initialisation.
     * monthFormatter is fixed to Locale.US and compactFormatter to Locale.CANADA, so their output
     * does not follow the device language.
     */
    public static SimpleDateFormat timeFormatter = new SimpleDateFormat(AppUtils.timeFormatPattern);
    public static SimpleDateFormat isoFormatter = new SimpleDateFormat(AppUtils.isoDateTimeFormatPattern);
    public static SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(AppUtils.dateTimeFormatPattern);
    public static SimpleDateFormat usDateTimeFormatter = new SimpleDateFormat(AppUtils.usDateTimeFormatPattern);
    public static SimpleDateFormat dayFormatter = new SimpleDateFormat("dd", Locale.getDefault());
    public static SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM", Locale.US);
    public static SimpleDateFormat compactFormatter = new SimpleDateFormat(AppUtils.compactDateTimeFormatPattern, Locale.CANADA);
    public static SimpleDateFormat fullFormatter = new SimpleDateFormat(AppUtils.fullDateTimeFormatPattern, Locale.getDefault());
    public static SimpleDateFormat dayOfYearFormatter = new SimpleDateFormat("E MMM dd yyyy (D)");
    public static SimpleDateFormat dateFormatter = new SimpleDateFormat(AppUtils.dateFormatPattern);
    public static SimpleDateFormat weekdayFormatter = new SimpleDateFormat("EEE", Locale.getDefault());

    /**
     * timeHelper reads 12-hour text for parseTimeValue, and time24Helper reads 24-hour text for
     * to12HourTime.
     */
    public static DateTimeFormatter isoFormatHelper = DateTimeFormat.forPattern(AppUtils.isoDateTimeFormatPattern);

    public static DateTimeFormatter timeHelper = DateTimeFormat.forPattern(AppUtils.timeFormatPattern);
    public static DateTimeFormatter time24Helper = DateTimeFormat.forPattern(AppUtils.time24FormatPattern);

    /**
     * The products are computed as int; the largest, 86,400,000 per day, stays below the int limit
     * before it is widened to long.
     */
    static long millisPerSecond = 1000;
    static long millisPerMinute = 1000 * 60;
    static long millisPerHour = 1000 * 60 * 60;
    static long millisPerDay = 1000 * 60 * 60 * 24;

    @SuppressWarnings("SameParameterValue")
    public static Mosque parseMasjid(JSONObject item, Location currentLocation) throws JSONException
    {
        int id = getIntOrZero(item, "id");

        String name = getStringOrNull(item, "name");
        String address = getStringOrNull(item, "address");
        String city = getStringOrNull(item, "city");
        String postalCode = getStringOrNull(item, "postalCode");
        String province = getStringOrNull(item, "province");
        String country = getStringOrNull(item, "country");
        String phone = getStringOrNull(item, "phone");
        String website = getStringOrNull(item, "website");
        String email = getStringOrNull(item, "email");

        double latitude = getDoubleOrZero(item, "latitude");
        double longitude = getDoubleOrZero(item, "longitude");

        boolean isSunni = getBooleanOrFalse(item, "sunni");
        boolean hasNotifications = getBooleanOrFalse(item, "hasNotifications");

        int notificationsCount = getIntOrZero(item, "totalNotifications");

        boolean openWithCoordinates = getBooleanOrFalse(item, "openWithCoordinates");
        boolean hasIqamahTimings = getBooleanOrFalse(item, "hasIqamahTimings");

        String announcement = getStringOrNull(item, "announcement");
        String iqamahTimings = getStringOrNull(item, "iqamahTimings");

        JSONObject iqamahTimingsList = item.getJSONObject("iqamahTimingsList");

        String fajarTime = getStringOrNull(iqamahTimingsList, "fajar");
        String duhrTime = getStringOrNull(iqamahTimingsList, "duhr");
        String asrTime = getStringOrNull(iqamahTimingsList, "asr");
        String magribTime = getStringOrNull(iqamahTimingsList, "magrib");
        String ishaTime = getStringOrNull(iqamahTimingsList, "isha");

        String jumuaTime = getStringOrNull(iqamahTimingsList, "jumua");
        String jumua2Time = getStringOrNull(iqamahTimingsList, "jumua2");

        boolean timingsSunni = iqamahTimingsList.getBoolean("isSunni");

        DisplayTimes displayTimes = new DisplayTimes(fajarTime, duhrTime, asrTime, magribTime, ishaTime, timingsSunni);

        // getStringOrNull already turns blank values into null, so these setters run only when the
        // server sent a non-blank Jumua time.
        if (!isBlank(jumuaTime)) displayTimes.setJumuaTime(jumuaTime);
        if (!isBlank(jumua2Time)) displayTimes.setJumua2Time(jumua2Time);

        float distance = 0;

        // Either coordinate being exactly 0 falls back to the server value. Distance is stored in
        // the chosen unit: with 1609.34 m per mile, 3218.68 m becomes 2.
        if (latitude != 0 && longitude != 0 && currentLocation != null)
        {
            float[] results = new float[3];

            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), latitude, longitude, results);
            distance = results[0] / MainActivity.metersPerDistanceUnit;
        }
        else
        {
            // The server distance is multiplied by 1000 as kilometres to metres: 5 becomes 5000 m,
            // which is about 3.11 with 1609.34 m per unit.
            distance = (float) getDoubleOrZero(item, "distance") * 1000 / MainActivity.metersPerDistanceUnit;
        }

        boolean favorite = MainActivity.favoriteMasjidIds.contains(String.valueOf(id));
        boolean subscribed = MainActivity.subscribedMasjidIds.contains(String.valueOf(id));

        // The local subclass assigns values captured from this method to inherited Mosque fields
        // that the Mosque constructor does not take. Every captured local is effectively final, as
        // Java requires.
        class MyMosque extends Mosque
        {
            public MyMosque(int id, String name, String address, String city, String postalCode, String province, String country, String phone, String website, String email, double latitude, double longitude, boolean sunni, float distance)
            {
                super(id, name, address, city, postalCode, province, country, phone, website, email, latitude, longitude, sunni, distance);

                isFavorite = favorite;
                isSubscribed = subscribed;
                alertsAvailable = hasNotifications;

                this.mapByCoordinates = openWithCoordinates;
                this.hasIqamah = hasIqamahTimings;

                this.announcementText = announcement;
                this.iqamahText = iqamahTimings;

                prayerTimes = displayTimes;
                announcementCount = notificationsCount;
            }
        }

        return new MyMosque(id, name, address, city, postalCode, province, country, phone, website, email, latitude, longitude, isSunni, distance);
    }

    /**
     * Absent keys, JSON null, blank text and the literal text null in any case all give null.
     * Other values come back trimmed, so "  NULL " gives null and " abc " gives "abc".
     */
    private static String getStringOrNull(JSONObject jsonObject, String key) throws JSONException
    {
        String str;

        if (jsonObject.isNull(key))
        {
            str = null;
        }
        else
        {
            str = jsonObject.getString(key).trim();
        }

        if (isBlank(str))
        {
            str = null;
        }
        else if (str.equalsIgnoreCase("null"))
        {
            str = null;
        }

        return str;
    }

    /**
     * JSONObject.isNull is true for a missing key as well as for JSON null, so both give 0. A
     * value that can't be read as an int raises JSONException.
     */
    private static int getIntOrZero(JSONObject jsonObject, String key) throws JSONException
    {
        int intValue = 0;

        if (!jsonObject.isNull(key))
        {
            intValue = jsonObject.getInt(key);
        }

        return intValue;
    }

    /**
     * Follows the same rule as getIntOrZero, with 0.0 as the fallback.
     */
    private static double getDoubleOrZero(JSONObject jsonObject, String key) throws JSONException
    {
        double doubleValue = 0;

        if (!jsonObject.isNull(key))
        {
            doubleValue = jsonObject.getDouble(key);
        }

        return doubleValue;
    }

    /**
     * Follows the same rule as getIntOrZero, with false as the fallback.
     */
    private static boolean getBooleanOrFalse(JSONObject jsonObject, String key) throws JSONException
    {
        boolean boolValue = false;

        if (!jsonObject.isNull(key))
        {
            boolValue = jsonObject.getBoolean(key);
        }

        return boolValue;
    }

    public static String currentDateTimeString()
    {
        return dateTimeFormatter.format(new Date());
    }

    /**
     * Collects "Label: value" entries and joins them with separator. Version name, version code
     * and OS info share one try block, so a failure there drops all three while the build fields
     * that follow are still added.
     */
    public static String getDeviceInfo(Context appContext, String separator)
    {
        List<String> jsList = new ArrayList<>();

        try
        {
            PackageInfo pInfo = AppVersionHelper.getPackageInfo(appContext);

            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;

            jsList.add(String.format("%s: %s", "Version Name", version));
            jsList.add(String.format("%s: %s", "Version Code", verCode));

            String osInfo = getOsInfo();

            jsList.add(String.format("%s: %s", "OS Info", osInfo));
        }
        catch (Exception ex)
        {
            LogHelper.logError("OTDUtility", "getDeviceInfo", ex);
        }

        jsList.add(String.format("%s: %s", "OS Version", System.getProperty("os.version") + " (" + android.os.Build.VERSION.INCREMENTAL + ")"));
        jsList.add(String.format("%s: %s", "Device", android.os.Build.DEVICE));
        jsList.add(String.format("%s: %s", "Model", android.os.Build.MODEL));
        jsList.add(String.format("%s: %s", "Product", android.os.Build.PRODUCT));
        jsList.add(String.format("%s: %s", "Manufacturer", android.os.Build.MANUFACTURER));
        jsList.add(String.format("%s: %s", "Hardware", android.os.Build.HARDWARE));
        jsList.add(String.format("%s: %s", "Display", android.os.Build.DISPLAY));
        jsList.add(String.format("%s: %s", "Host", android.os.Build.HOST));

        return join(jsList, separator);
    }

    /**
     * Splits the millisecond gap into days, hours, minutes and seconds by successive division, so
     * 90,061,000 ms gives 1, 1, 1 and 1. A negative gap gives negative parts, because Java
     * division and remainder truncate toward zero. Milliseconds below a whole second are dropped.
     */
    public static PrayerTime getTimeDifference(Date startDateTime, Date endDateTime)
    {
        long diff = endDateTime.getTime() - startDateTime.getTime();

        long days = diff / millisPerDay;
        long remainder = diff % millisPerDay;

        long hours = remainder / millisPerHour;
        remainder %= millisPerHour;

        long minutes = remainder / millisPerMinute;
        remainder %= millisPerMinute;

        long seconds = remainder / millisPerSecond;

        return new PrayerTime(diff, days, hours, minutes, seconds);
    }

    /**
     * Lists only the non-zero units, singular for -1 and 1 and plural otherwise: 1 month, 2 weeks
     * and 3 days gives "1 Month 17 Days". Equal dates give an empty string.
     */
    public static String formatDateSpan(LocalDate fromDate, LocalDate toDate)
    {
        PrayerTime difference = getDateDifference(fromDate, toDate);

        // These accessors carry years, months and days because getDateDifference passes them to
        // PrayerTime in that order.
        int totalYears = difference.getDayOffset();
        int totalMonths = (int) difference.getTimeMillis();
        int totalDays = (int) difference.getFromMillis();

        List<String> dateUnits = new ArrayList<>();

        if (totalYears != 0) dateUnits.add(String.format("%s Year%s", totalYears, isInRange(totalYears, -1, 1) ? "" : "s"));
        if (totalMonths != 0) dateUnits.add(String.format("%s Month%s", totalMonths, isInRange(totalMonths, -1, 1) ? "" : "s"));
        if (totalDays != 0) dateUnits.add(String.format("%s Day%s", totalDays, isInRange(totalDays, -1, 1) ? "" : "s"));

        return join(dateUnits, " ");
    }

    /**
     * Produces text of the form "Android <release> (<codename>) -- SDK <level>", with one codename
     * part for every VERSION_CODES field equal to SDK_INT. Any reflection error is logged, and the
     * text built up to that point is returned.
     */
    public static String getOsInfo()
    {
        StringBuilder build = new StringBuilder();

        try
        {
            // Add OS Info
            build.append("Android ").append(Build.VERSION.RELEASE);

            Field[] fields = Build.VERSION_CODES.class.getFields();

            for (Field field : fields)
            {
                String fieldName = field.getName();

                // The fields are static, so getInt ignores the object passed to it.
                int fieldValue = field.getInt(new Object());

                if (fieldValue == Build.VERSION.SDK_INT)
                {
                    build.append(" (").append(fieldName).append(") -- ").append("SDK ").append(fieldValue);
                }
            }
        }
        catch (Exception ex)
        {
            LogHelper.logError("OTDUtility", "getOSInfo", ex);
        }

        return build.toString();
    }

    /**
     * On API level S and later, Android requires each PendingIntent to state its mutability, so
     * FLAG_IMMUTABLE is added there and older levels get the base flag alone. The two methods
     * below follow the same rule with FLAG_NO_CREATE and FLAG_UPDATE_CURRENT as their base flags.
     */
    public static int getPendingIntentFlagsImmutable()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
    }

    public static int getPendingIntentFlagsMutable()
    {
        // FLAG_NO_CREATE makes a lookup return null when no matching PendingIntent exists, rather
        // than creating one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_NO_CREATE;
    }

    public static int getPendingIntentFlagsLegacy()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Reads the view's editable text; whitespace-only text becomes "" and anything else is
     * trimmed.
     */
    public static String getTrimmedText(TextView textView)
    {
        String text;

        if (isBlank(textView.getEditableText().toString()))
        {
            text = "";
        }
        else
        {
            text = textView.getEditableText().toString().trim();
        }

        return text;
    }

    public static String trimOrEmpty(String text)
    {
        String trimmed;

        if (isBlank(text))
        {
            trimmed = "";
        }
        else
        {
            trimmed = text.trim();
        }

        return trimmed;
    }

    /**
     * Unlike getTrimmedText, this does not trim the text before title-casing it.
     */
    public static String getTitleCasedText(TextView textView)
    {
        String text = textView.getEditableText().toString();

        return toTitleCase(text);
    }

    public static Configuration getConfiguration(Context context)
    {
        return context.getResources().getConfiguration();
    }

    /**
     * Flattens a geocoder Address into AddressInfo and builds one display line from the feature
     * name, the street parts, city, province, postal code and country.
     */
    public static AddressInfo parseAddress(Address address)
    {
        String featureName = AppUtils.trimOrEmpty(address.getFeatureName());
        String thoroughfare = AppUtils.trimOrEmpty(address.getThoroughfare());
        String streetNumber = AppUtils.trimOrEmpty(address.getSubThoroughfare());

        String city;
        String postalCode;

        int linesCount = address.getMaxAddressLineIndex();
        String fullAddress = "";

        if (linesCount > 0)
        {
            fullAddress = address.getAddressLine(0);
        }

        city = address.getLocality();
        postalCode = address.getPostalCode();
        String province = address.getAdminArea();
        String countryName = address.getCountryName();

        String featureAddress = "";

        // When a street part or address line exists, or the feature name is blank, the street
        // becomes "number thoroughfare". The feature name is prefixed as "feature - " unless the
        // street already contains it, ignoring case, so a feature name equal to the street number
        // adds no prefix. A blank feature name is always contained, so it never adds a prefix
        // either.
        if (AppUtils.isBlank(featureName) || !AppUtils.isBlank(thoroughfare) || !AppUtils.isBlank(streetNumber) || !AppUtils.isBlank(fullAddress))
        {
            String streetAddress = String.format("%s %s", streetNumber, thoroughfare);

            if (!streetAddress.toLowerCase().contains(featureName.toLowerCase()))
            {
                featureAddress = String.format("%s - ", featureName);
            }

            featureAddress = featureAddress + streetAddress;
        }
        else
        {
            // Only the feature name is available, so it stands alone.
            featureAddress = featureName;
        }

        String addressName = String.format("%s %s, %s %s, %s", featureAddress, city, province, postalCode, countryName);
        String phone = AppUtils.trimOrEmpty(address.getPhone());
        String website = AppUtils.trimOrEmpty(address.getUrl());

        double locationLat = address.getLatitude();
        double locationLng = address.getLongitude();

        return new AddressInfo(featureName, thoroughfare, streetNumber, featureAddress, city, postalCode, province, countryName, addressName, website, phone, locationLat, locationLng);
    }

}

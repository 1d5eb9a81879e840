/*
 * Central static settings for the app: API credentials, the server base URL and endpoint URLs
 * built from it, a log tag and logging switch, a default map position, and name tables for
 * weekdays and Islamic months.
 */
package app.masjid.actions;

public abstract class AppConfig
{
    public static String apiKey = "APIKEY";

    public static String appId = "YOUR_APP_ID";

    /**
     * Read from the api.baseUrl system property when it is set, otherwise the given default.
     */
    public static String baseUrl = System.getProperty("api.baseUrl", "https://api.mosques.example");

    /**
     * Each endpoint URL is concatenated once when the class initialises, so assigning baseUrl
     * later does not change any of these final fields.
     */
    public static final String userAddedMasjidUrl = baseUrl + "/UserAddedMasjid";

    public static final String masjidsWithinBoundsUrl = baseUrl + "/Masjids/WithinBounds";

    public static final String registrationsUrl = baseUrl + "/Registrations";

    public static final String nearestMasjidsUrl = baseUrl + "/Masjids/GetNearestMasjids";

    public static final String favoriteMasjidsUrl = baseUrl + "/Masjids/GetFavoriteMasjids";

    public static final String allCitiesUrl = baseUrl + "/PrayerTimes/GetAllCities";

    public static final String prayerTimesUrl = baseUrl + "/PrayerTimes/GetPrayerTimes";

    public static final String islamicEventsUrl = baseUrl + "/PrayerTimes/GetIslamicEvents";

    public static final String notificationsUrl = baseUrl + "/Notifications/GetNotificationsForApp";

    public static final String masjidAnnouncementsUrl = baseUrl + "/Announcement/GetMasjidAnnouncements/";

    public static final String processNotificationMasjidUrl = baseUrl + "/Registrations/ProcessNotificationMasjid";

    public static String logTag = "MyOTDUtilities";

    public static double defaultLatitude = 43.65479780786417;

    public static double defaultLongitude = -79.38805097235260;

    public static boolean loggingEnabled = false;

    public static String [] arabicWeekdayNames = new String[]{"Ithnin", "Thulatha", "Arbaa", "Khams", "Jumua", "Sabt", "Ahad"};

    /**
     * Twelve entries, with index 0 holding the first month of the Islamic year, so month number n
     * sits at index n - 1.
     */
    public static String [] islamicMonthNames = new String[]{"Muharram", "Safar", "Rabi'ul Awwal", "Rabi'ul Akhir", "Jumadal Ula", "Jumadal Akhira", "Rajab", "Sha'ban", "Ramadan", "Shawwal", "Dhul Qa'ada", "Dhul Hijja"};
}

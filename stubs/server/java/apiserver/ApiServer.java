package apiserver;

// Stand-in for the app's API server (AppConfig.baseUrl), kept in stubs/ because the real server
// can't be had on these machines. It serves the endpoints the app calls, on 127.0.0.1, from the data
// file stubs/server/data.json; submissions, registrations and subscriptions live in memory.
// It is compiled with the tests (pom.xml adds stubs/server/java to the test sources), so tests can
// start it in-process; README.md gives the command that starts it on its own.

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.chrono.IslamicChronology;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class ApiServer {

    static final String[] HIJRI_MONTHS = {"Muharram", "Safar", "Rabi'ul Awwal", "Rabi'ul Akhir", "Jumadal Ula",
            "Jumadal Akhira", "Rajab", "Sha'ban", "Ramadan", "Shawwal", "Dhul Qa'ada", "Dhul Hijja"};

    private final JSONObject data;
    private final HttpServer server;

    /** Stored bodies of POST /UserAddedMasjid. */
    public final List<JSONObject> submissions = Collections.synchronizedList(new ArrayList<>());
    /** Registered device tokens (POST /Registrations). */
    public final Set<String> registrations = Collections.synchronizedSet(new HashSet<>());
    /** Masjid ids each registered device is subscribed to (POST /Registrations/ProcessNotificationMasjid). */
    public final Map<String, Set<Integer>> subscriptions = Collections.synchronizedMap(new HashMap<>());

    private interface Handler {
        Answer handle(HttpExchange exchange, Map<String, String> query, String body) throws Exception;
    }

    private static class Answer {
        final int status;
        final String json;
        final String header;
        final String headerValue;

        Answer(int status, Object json, String header, String headerValue) {
            this.status = status;
            this.json = json.toString();
            this.header = header;
            this.headerValue = headerValue;
        }
    }

    public ApiServer(int port, File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/Masjids/GetNearestMasjids", "GET", this::nearestMasjids);
        route("/Masjids/WithinBounds", "POST", this::masjidsWithinBounds);
        route("/Masjids/GetFavoriteMasjids", "GET", this::favoriteMasjids);
        route("/PrayerTimes/GetAllCities", "GET", this::allCities);
        route("/PrayerTimes/GetPrayerTimes", "GET", this::prayerTimes);
        route("/PrayerTimes/GetIslamicEvents", "GET", this::islamicEvents);
        route("/Notifications/GetNotificationsForApp", "GET", this::appAnnouncements);
        route("/Announcement/GetMasjidAnnouncements/", "GET", this::masjidAnnouncements);
        route("/UserAddedMasjid", "POST", this::userAddedMasjid);
        route("/Registrations", "POST", this::registration);
        route("/Registrations/ProcessNotificationMasjid", "POST", this::processNotificationMasjid);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port (see {@link #port()}). */
    public static ApiServer start(int port, File dataFile) throws IOException, JSONException {
        ApiServer apiServer = new ApiServer(port, dataFile);
        apiServer.server.start();
        return apiServer;
    }

    /** Starts a server on a free port of 127.0.0.1 with stubs/server/data.json (run from the project folder). */
    public static ApiServer start() throws IOException, JSONException {
        return start(0, new File("stubs/server/data.json"));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for AppConfig.baseUrl (system property api.baseUrl). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: [port (default 8080)] [data file (default stubs/server/data.json)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        ApiServer apiServer = start(port, dataFile);
        System.out.println("API server stand-in at " + apiServer.baseUrl() + " serving " + dataFile);
    }

    private void route(String path, String method, Handler handler) {
        server.createContext(path, exchange -> {
            Answer answer;
            try {
                String requestPath = exchange.getRequestURI().getPath();
                // A context matches every path under it; only the exact path (or, for the path
                // ending in "/", one id segment below it) belongs to this handler.
                boolean exact = path.endsWith("/") ? requestPath.length() > path.length() && requestPath.indexOf('/', path.length()) < 0 : requestPath.equals(path);
                if (!exact) {
                    answer = new Answer(404, plainMessage("Not found: " + requestPath), null, null);
                } else if (!exchange.getRequestMethod().equalsIgnoreCase(method)) {
                    answer = new Answer(405, plainMessage("Use " + method), null, null);
                } else {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    answer = handler.handle(exchange, query(exchange.getRequestURI().getRawQuery()), body);
                }
            } catch (Exception ex) {
                answer = new Answer(400, plainMessage("Bad request: " + ex), null, null);
            }
            byte[] bytes = answer.json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if (answer.header != null) exchange.getResponseHeaders().set(answer.header, answer.headerValue);
            exchange.sendResponseHeaders(answer.status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) return map;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String plainMessage(String text) {
        return "{\"message\":" + JSONObject.quote(text) + "}";
    }

    private static JSONObject message(String text) throws JSONException {
        return new JSONObject().put("message", text);
    }

    private static Answer ok(Object json) {
        return new Answer(200, json, null, null);
    }

    // ---- masjids ----

    /** Great-circle distance in km (haversine, mean Earth radius 6371 km). */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private List<JSONObject> masjids() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = data.getJSONArray("masjids");
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    /** A masjid in the shape AppUtils.parseMasjid reads, with its distance in km from the given point. */
    private JSONObject masjidJson(JSONObject m, double distanceKm) throws JSONException {
        List<JSONObject> announcements = announcementsOf(m.getInt("id"));
        JSONObject iqamah = new JSONObject(m.getJSONObject("iqamah").toString());
        iqamah.put("isSunni", m.getBoolean("sunni"));
        JSONObject json = new JSONObject();
        for (String key : new String[]{"id", "name", "address", "city", "postalCode", "province", "country", "phone",
                "website", "email", "latitude", "longitude", "sunni", "hasNotifications", "openWithCoordinates", "iqamahTimings"}) {
            json.put(key, m.isNull(key) ? JSONObject.NULL : m.get(key));
        }
        json.put("hasIqamahTimings", !m.isNull("iqamahTimings"));
        json.put("totalNotifications", announcements.size());
        json.put("announcement", announcements.isEmpty() ? JSONObject.NULL : announcements.get(0).getString("message"));
        json.put("distance", Math.round(distanceKm * 100) / 100.0);
        json.put("iqamahTimingsList", iqamah);
        return json;
    }

    /** GET ?lat&lng&take: the take masjids nearest the point, nearest first. */
    private Answer nearestMasjids(HttpExchange ex, Map<String, String> q, String body) throws JSONException {
        double lat = Double.parseDouble(q.get("lat"));
        double lng = Double.parseDouble(q.get("lng"));
        int take = q.containsKey("take") ? Integer.parseInt(q.get("take")) : 10;
        List<JSONObject> list = masjids();
        list.sort((a, b) -> Double.compare(
                distanceKm(lat, lng, a.optDouble("latitude"), a.optDouble("longitude")),
                distanceKm(lat, lng, b.optDouble("latitude"), b.optDouble("longitude"))));
        JSONArray result = new JSONArray();
        for (JSONObject m : list.subList(0, Math.min(Math.max(take, 0), list.size()))) {
            result.put(masjidJson(m, distanceKm(lat, lng, m.getDouble("latitude"), m.getDouble("longitude"))));
        }
        return ok(result);
    }

    /**
     * POST {NorthEastLat, NorthEastLng, SouthWestLat, SouthWestLng (strings or numbers), markerIDs "1|2",
     * optional OrigLatitude/OrigLongitude}: the masjids inside the bounds that are not in markerIDs. A
     * bounds box crossing the antimeridian (SouthWestLng > NorthEastLng) is handled. Distances are from
     * the origin when sent, else from the box centre.
     */
    private Answer masjidsWithinBounds(HttpExchange ex, Map<String, String> q, String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        double neLat = json.getDouble("NorthEastLat");
        double neLng = json.getDouble("NorthEastLng");
        double swLat = json.getDouble("SouthWestLat");
        double swLng = json.getDouble("SouthWestLng");
        Set<String> skip = new HashSet<>();
        for (String id : json.optString("markerIDs", "").split("\\|")) skip.add(id.trim());
        double fromLat = json.has("OrigLatitude") ? json.getDouble("OrigLatitude") : (neLat + swLat) / 2;
        double fromLng = json.has("OrigLongitude") ? json.getDouble("OrigLongitude") : (neLng + swLng) / 2 + (swLng <= neLng ? 0 : 180);
        JSONArray result = new JSONArray();
        for (JSONObject m : masjids()) {
            double lat = m.getDouble("latitude");
            double lng = m.getDouble("longitude");
            boolean inLng = swLng <= neLng ? lng >= swLng && lng <= neLng : lng >= swLng || lng <= neLng;
            if (lat >= swLat && lat <= neLat && inLng && !skip.contains(String.valueOf(m.getInt("id")))) {
                result.put(masjidJson(m, distanceKm(fromLat, fromLng, lat, lng)));
            }
        }
        return ok(result);
    }

    /** GET ?ids=1,2,3: those masjids, in the order asked; unknown ids are left out. Distance 0 (no point given). */
    private Answer favoriteMasjids(HttpExchange ex, Map<String, String> q, String body) throws JSONException {
        JSONArray result = new JSONArray();
        List<JSONObject> all = masjids();
        for (String id : q.getOrDefault("ids", "").split(",")) {
            for (JSONObject m : all) {
                if (String.valueOf(m.getInt("id")).equals(id.trim())) result.put(masjidJson(m, 0));
            }
        }
        return ok(result);
    }

    // ---- places and prayer times ----

    /** GET: [{country, code, cities "A|B", isHanafi}]. */
    private Answer allCities(HttpExchange ex, Map<String, String> q, String body) throws JSONException {
        JSONArray countries = data.getJSONArray("countries");
        JSONArray result = new JSONArray();
        for (int i = 0; i < countries.length(); i++) {
            JSONObject c = countries.getJSONObject(i);
            List<String> names = new ArrayList<>();
            JSONArray cities = c.getJSONArray("cities");
            for (int j = 0; j < cities.length(); j++) names.add(cities.getJSONObject(j).getString("name"));
            result.put(new JSONObject().put("country", c.getString("country")).put("code", c.getString("code"))
                    .put("cities", String.join("|", names)).put("isHanafi", c.getBoolean("isHanafi")));
        }
        return ok(result);
    }

    /** The country with this code, else with this name (both ignoring case), or null. */
    private JSONObject findCountry(String code, String name) throws JSONException {
        JSONArray countries = data.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            if (countries.getJSONObject(i).getString("code").equalsIgnoreCase(code)) return countries.getJSONObject(i);
        }
        for (int i = 0; i < countries.length(); i++) {
            if (countries.getJSONObject(i).getString("country").equalsIgnoreCase(name)) return countries.getJSONObject(i);
        }
        return null;
    }

    /** The Hijri date of a Gregorian date, after the country's offset in days from the tabular calendar. */
    static LocalDate toHijri(LocalDate gregorian, int hijriOffset) {
        return new LocalDate(gregorian.plusDays(hijriOffset).toDateTimeAtStartOfDay(DateTimeZone.UTC),
                IslamicChronology.getInstance(DateTimeZone.UTC));
    }

    static String hijriText(LocalDate hijri) {
        return hijri.getDayOfMonth() + " " + HIJRI_MONTHS[hijri.getMonthOfYear() - 1] + " " + hijri.getYear();
    }

    /**
     * GET ?code&city&country&isHanafi=true|false&year=yyyy (year defaults to the current one): the
     * year's daily prayer times for the city, 366 objects in calendar order
     * {day, date "yyyy-MM-dd", fajar, shuruq, duhr, asr, asrShafi, asrHanafi, magrib, isha, islamicDate},
     * times "H:mm" in the city's standard time (the app adds the daylight-saving hour itself),
     * asr = asrHanafi when isHanafi is true, else asrShafi. day is the app's Prayer_Timings DAY, the
     * date's day of the year (PrayerTimingsReceiver looks a day up by Calendar.DAY_OF_YEAR); in a
     * common year the row at position 59 is a placeholder for Feb 29, day 999, repeating Feb 28's
     * times (the app drops it). Unknown city: 404 {message}.
     */
    private Answer prayerTimes(HttpExchange ex, Map<String, String> q, String body) throws JSONException {
        JSONObject country = findCountry(q.getOrDefault("code", ""), q.getOrDefault("country", ""));
        JSONObject city = null;
        if (country != null) {
            JSONArray cities = country.getJSONArray("cities");
            for (int i = 0; i < cities.length(); i++) {
                if (cities.getJSONObject(i).getString("name").equalsIgnoreCase(q.getOrDefault("city", "").trim())) city = cities.getJSONObject(i);
            }
        }
        if (city == null) {
            return new Answer(404, message("No prayer times for " + q.get("city") + ", " + q.get("country")), null, null);
        }
        boolean hanafi = Boolean.parseBoolean(q.get("isHanafi"));
        int year = q.containsKey("year") ? Integer.parseInt(q.get("year")) : LocalDate.now().getYear();
        int hijriOffset = country.optInt("hijriOffset");
        Coordinates coordinates = new Coordinates(city.getDouble("latitude"), city.getDouble("longitude"));
        CalculationParameters shafi = CalculationMethod.valueOf(country.getString("method")).getParameters();
        shafi.madhab = Madhab.SHAFI;
        CalculationParameters hanafiParams = CalculationMethod.valueOf(country.getString("method")).getParameters();
        hanafiParams.madhab = Madhab.HANAFI;
        SimpleDateFormat format = new SimpleDateFormat("H:mm");
        format.setTimeZone(new SimpleTimeZone(TimeZone.getTimeZone(city.getString("timeZone")).getRawOffset(), "STD"));

        boolean leapYear = new LocalDate(year, 1, 1).year().isLeap();
        JSONArray result = new JSONArray();
        // Walk a leap year's days (2000 was one) to get 366 rows with Feb 29 at position 59.
        for (LocalDate day = new LocalDate(2000, 1, 1); day.getYear() == 2000; day = day.plusDays(1)) {
            boolean feb29 = day.getMonthOfYear() == 2 && day.getDayOfMonth() == 29;
            LocalDate date = feb29 && !leapYear ? new LocalDate(year, 2, 28) : new LocalDate(year, day.getMonthOfYear(), day.getDayOfMonth());
            DateComponents components = new DateComponents(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
            PrayerTimes s = new PrayerTimes(coordinates, components, shafi);
            PrayerTimes h = new PrayerTimes(coordinates, components, hanafiParams);
            result.put(new JSONObject()
                    .put("day", feb29 && !leapYear ? 999 : date.getDayOfYear())
                    .put("date", date.toString())
                    .put("fajar", format.format(s.fajr))
                    .put("shuruq", format.format(s.sunrise))
                    .put("duhr", format.format(s.dhuhr))
                    .put("asr", format.format(hanafi ? h.asr : s.asr))
                    .put("asrShafi", format.format(s.asr))
                    .put("asrHanafi", format.format(h.asr))
                    .put("magrib", format.format(s.maghrib))
                    .put("isha", format.format(s.isha))
                    .put("islamicDate", hijriText(toHijri(date, hijriOffset))));
        }
        return ok(result);
    }

    /**
     * GET ?country&code (either may be missing): each event's next date from today on, soonest first,
     * {day (Hijri day of month), name, formattedDate (its Hijri date), eventDate "yyyy-MM-dd'T'00:00:00"}.
     * The Gregorian date comes from the event's Hijri month and day through the tabular Islamic calendar,
     * moved by the country's hijriOffset.
     */
    private Answer islamicEvents(HttpExchange ex, Map<String, String> q, String body) throws JSONException {
        JSONObject country = findCountry(q.getOrDefault("code", ""), q.getOrDefault("country", ""));
        int hijriOffset = country == null ? 0 : country.optInt("hijriOffset");
        LocalDate today = LocalDate.now();
        int hijriYear = toHijri(today, hijriOffset).getYear();
        IslamicChronology islamic = IslamicChronology.getInstance(DateTimeZone.UTC);
        JSONArray events = data.getJSONArray("islamicEvents");
        List<Object[]> coming = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            for (int y = hijriYear; y <= hijriYear + 1; y++) {
                LocalDate hijri = new LocalDate(y, e.getInt("month"), e.getInt("day"), islamic);
                LocalDate gregorian = new LocalDate(hijri.toDateTimeAtStartOfDay(DateTimeZone.UTC), ISOChronology.getInstanceUTC()).minusDays(hijriOffset);
                if (!gregorian.isBefore(today)) {
                    coming.add(new Object[]{gregorian, e, hijri});
                    break;
                }
            }
        }
        coming.sort((a, b) -> ((LocalDate) a[0]).compareTo((LocalDate) b[0]));
        JSONArray result = new JSONArray();
        for (Object[] c : coming) {
            JSONObject e = (JSONObject) c[1];
            result.put(new JSONObject().put("day", e.getInt("day")).put("name", e.getString("name"))
                    .put("formattedDate", hijriText((LocalDate) c[2]))
                    .put("eventDate", ((LocalDate) c[0]).toString("yyyy-MM-dd") + "T00:00:00"));
        }
        return ok(result);
    }

    // ---- announcements ----

    /** Announcements of one masjid (0: app-wide), newest first. */
    private List<JSONObject> announcementsOf(Integer masjidId) throws JSONException {
        JSONArray all = data.getJSONArray("announcements");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (masjidId == null || a.getInt("masjidId") == masjidId) list.add(a);
        }
        // dateSent is "yyyy-MM-dd'T'HH:mm:ss", so text order is time order.
        list.sort((a, b) -> b.optString("dateSent").compareTo(a.optString("dateSent")));
        return list;
    }

    private static JSONArray announcementsJson(List<JSONObject> list) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject a : list) {
            result.put(new JSONObject().put("title", a.getString("title")).put("teaser", a.getString("teaser"))
                    .put("message", a.getString("message")).put("from", a.getString("from")).put("dateSent", a.getString("dateSent")));
        }
        return result;
    }

    /** GET ?projectID=..: all announcements, app-wide and every masjid's, newest first. */
    private Answer appAnnouncements(HttpExchange ex, Map<String, String> q, String body) throws JSONException {
        return ok(announcementsJson(announcementsOf(null)));
    }

    /** GET /Announcement/GetMasjidAnnouncements/{id}: that masjid's announcements, newest first. */
    private Answer masjidAnnouncements(HttpExchange ex, Map<String, String> q, String body) throws JSONException {
        String path = ex.getRequestURI().getPath();
        int id = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
        return ok(announcementsJson(announcementsOf(id)));
    }

    // ---- stored requests ----

    /**
     * POST the MasjidSubmitter body {Name, Address, City, ..., IsReported}: header UserAdded-Response
     * EXISTS when a masjid of that name and city is served already (for an addition) or the same
     * addition or report was stored before; else the body is stored and the header is ADDED.
     */
    private Answer userAddedMasjid(HttpExchange ex, Map<String, String> q, String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        String name = json.getString("Name").trim();
        String city = json.optString("City").trim();
        boolean reported = json.optBoolean("IsReported");
        boolean exists = false;
        if (!reported) {
            for (JSONObject m : masjids()) {
                exists |= m.getString("name").equalsIgnoreCase(name) && m.getString("city").equalsIgnoreCase(city);
            }
        }
        synchronized (submissions) {
            for (JSONObject s : submissions) {
                exists |= s.getString("Name").trim().equalsIgnoreCase(name) && s.optString("City").trim().equalsIgnoreCase(city)
                        && s.optBoolean("IsReported") == reported;
            }
            if (!exists) submissions.add(json);
        }
        String result = exists ? "EXISTS" : "ADDED";
        return new Answer(200, message(name + (exists ? " exists." : " stored.")), "UserAdded-Response", result);
    }

    /**
     * POST {registeredID}: stores the device token; header Registration-Response ADDED, or EXISTS when
     * it was registered before; answer {registeredID, message}.
     */
    private Answer registration(HttpExchange ex, Map<String, String> q, String body) throws JSONException {
        String token = new JSONObject(body).getString("registeredID").trim();
        if (token.isEmpty()) return new Answer(400, message("registeredID is empty"), null, null);
        boolean added = registrations.add(token);
        return new Answer(200, message(added ? "Device registered." : "Device already registered.").put("registeredID", token),
                "Registration-Response", added ? "ADDED" : "EXISTS");
    }

    /**
     * POST {registeredID, masjidId, subscribe}: subscribes (ADDED, or EXISTS) or unsubscribes (DELETED,
     * or NOT_FOUND) the registered device to the masjid's announcements; header Registration-Response,
     * answer {message}. An unregistered device or an unknown masjid: 404 {message}.
     */
    private Answer processNotificationMasjid(HttpExchange ex, Map<String, String> q, String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        String token = json.optString("registeredID");
        int masjidId = json.getInt("masjidId");
        boolean subscribe = json.getBoolean("subscribe");
        JSONObject masjid = null;
        for (JSONObject m : masjids()) if (m.getInt("id") == masjidId) masjid = m;
        if (!registrations.contains(token)) return new Answer(404, message("This device is not registered for announcements."), null, null);
        if (masjid == null) return new Answer(404, message("No masjid with id " + masjidId + "."), null, null);
        String name = masjid.getString("name");
        Set<Integer> ids = subscriptions.computeIfAbsent(token, k -> Collections.synchronizedSet(new HashSet<>()));
        String result;
        String text;
        if (subscribe) {
            result = ids.add(masjidId) ? "ADDED" : "EXISTS";
            text = result.equals("ADDED") ? "You will receive announcements from " + name + "." : "You already receive announcements from " + name + ".";
        } else {
            result = ids.remove(masjidId) ? "DELETED" : "NOT_FOUND";
            text = result.equals("DELETED") ? "You will no longer receive announcements from " + name + "." : "You were not subscribed to " + name + ".";
        }
        return new Answer(200, message(text), "Registration-Response", result);
    }
}

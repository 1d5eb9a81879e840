/*
 * Static helpers that turn a map of request values into a JSONObject, its JSON text, or a URL
 * query string. The class is abstract, holds no state and has only static members.
 */
package app.masjid.actions;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Request bodies and query strings built from maps of request values.
 */
public abstract class ApiRequests {

    public static JSONObject mapToJson(Map<String, Object> values) {
        return new JSONObject(values);
    }

    public static String mapToJsonString(Map<String, Object> values) {
        return mapToJson(values).toString();
    }

    /**
     * Gives "key=value" pairs joined by "&", with each value URL-encoded as UTF-8. An empty map
     * gives "".
     */
    public static String buildQuery(Map<String, String> values) throws UnsupportedEncodingException {
        List<String> pairs = new ArrayList<>();

        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Only the value is encoded and the key goes in as given. For example, city "St.
            // John's" becomes "city=St.+John%27s".
            pairs.add(entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        // Pairs come in the map's iteration order, so with a HashMap the order in the query is not
        // fixed.
        return AppUtils.join(pairs, "&");
    }
}

/*
 * Two preference keys drive the flow. DEVICE_TOKEN holds the latest token, and registeredID holds
 * the last token the server accepted; comparing them decides whether a POST is needed.
 * syncRegistration sends the token as a JSON body through the shared RequestManager queue and
 * returns at once. The Volley listeners run later and call announce, which stores the outcome
 * before broadcasting it. resetRegistration clears only the outcome flag, so a later unforced sync
 * still skips a token that is already registered.
 */
package app.registration;

import app.masjid.actions.AppConfig;
import app.masjid.actions.AppUtils;
import app.masjid.actions.LogHelper;
import app.masjid.actions.PreferenceStore;
import app.masjid.actions.RequestManager;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers the device's messaging token with the server (AppConfig.registrationsUrl) and keeps it
 * as the "registeredID" preference that masjid subscriptions send. The token comes from
 * MyFcmListenerService.onNewToken and is kept as "DEVICE_TOKEN"; while none is known there is
 * nothing to register. Every answer, success or failure, is announced by the local
 * "registrationComplete" broadcast, and isRegistrationComplete() tells which it was.
 */
public class DeviceRegistrar {

    /**
     * Log tag for this class, its simple name.
     */
    private final String tag = getClass().getSimpleName();
    private final Context context;
    private final PreferenceStore prefs;

    public DeviceRegistrar(Context context) {
        this.context = context;
        this.prefs = new PreferenceStore(context);
    }

    /**
     * Keeps a new token and registers it.
     */
    public void registerToken(String token) {
        prefs.putString("DEVICE_TOKEN", token);
        syncRegistration(true);
    }

    /**
     * Registers the known token when it is not the registered one yet, or always when force is
     * true (a new app version).
     */
    public void syncRegistration(boolean force) {
        // Final so the listeners can read it. On success this value is saved as registeredID, even
        // if DEVICE_TOKEN changed while the request was in flight.
        final String token = prefs.getString("DEVICE_TOKEN");

        // A blank token sends nothing and broadcasts nothing. With force false, a DEVICE_TOKEN
        // "abc" and a registeredID "abc", it returns here; if registeredID is "old", it posts.
        if (AppUtils.isBlank(token) || (!force && token.equals(prefs.getString("registeredID")))) return;

        try {
            JSONObject postData = new JSONObject();
            postData.put("registeredID", token);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AppConfig.registrationsUrl, postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // registeredID is written only in this success path, so a failed
                            // attempt leaves the old value and the next unforced sync tries again.
                            prefs.putString("registeredID", token);
                            announce(true);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure registeredID stays as it was, and only the false outcome
                            // is stored and broadcast.
                            LogHelper.logErrorMessage(tag, "onErrorResponse", error.getMessage());
                            announce(false);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    // Volley calls this when it sends the request, so every registration POST
                    // carries the app key header.
                    headers.put(AppConfig.apiKey, AppConfig.appId);
                    return headers;
                }
            };
            // Caching is turned off so that no stored answer can stand in for the server's.
            request.setShouldCache(false);
            RequestManager.getInstance(context).addToRequestQueue(request);
        } catch (Exception ex) {
            // Catches a JSONException from put or anything thrown while building or queueing the
            // request. In that case no listener runs and no broadcast is sent.
            LogHelper.logError(tag, "syncRegistration", ex);
        }
    }

    private void announce(boolean complete) {
        // The flag is stored before the broadcast, so a receiver that calls isRegistrationComplete
        // reads this answer's outcome.
        prefs.putBoolean("REGISTRATION_COMPLETE", complete);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("registrationComplete"));
    }

    /**
     * Reads false before any answer has come and after resetRegistration.
     */
    public boolean isRegistrationComplete() {
        return prefs.getBoolean("REGISTRATION_COMPLETE");
    }

    /**
     * Clears the flag once the broadcast has been handled; the registeredID stays.
     */
    public void resetRegistration() {
        prefs.putBoolean("REGISTRATION_COMPLETE", false);
    }
}

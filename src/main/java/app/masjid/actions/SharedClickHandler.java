/*
 * Turns a user's action on a Mosque into its effect: a dialog, an external intent, a favorites
 * change, an alert subscription or the edit screen. handleClick stores the mosque and action type
 * in fields. Simple actions run at once. Removing a favorite, alert changes and reports set
 * pendingAction and show a Yes/No dialog, whose Yes button calls dispatchPending, which reads
 * those same fields. An alert change is a Volley JSON POST: its parser updates MainActivity's
 * shared subscribed-id list and the saved SUBSCRIBED_MASJIDS preference, and its listener passes
 * the server message to the ResultLauncher.
 */
package app.masjid.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import app.address.Mosque;
import app.callback.ResultLauncher;
import app.data.FavoritesDataSource;
import app.model.ActionType;
import app.model.AlertAction;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;
import com.talrevik.canadamosquesfinder.sections.AddMasjid;
import com.talrevik.canadamosquesfinder.sections.Announcements;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SharedClickHandler  {

    private final String tag = getClass().getSimpleName();
    private final Context context;
    private final FavoritesDataSource favorites;
    private final IntentHelper intents;
    private final PreferenceStore prefs;
    private final ResultLauncher listener;
    private final DialogHelper dialogHelper;
    private String responseMessage;
    /**
     * masjid, clickType and pendingAction hold the latest click; a second click before the dialog
     * is answered overwrites them, so Yes then acts on the newer one.
     */
    private Mosque masjid;
    private ActionType clickType;
    private AlertAction pendingAction;
    private final ProgressHelper progress;
    private AlertDialog dialog;

    public SharedClickHandler(Context context, Object view) {
        this.context = context;
        dialogHelper = new DialogHelper(context);
        intents = new IntentHelper(context);
        // The view must implement ResultLauncher or this cast throws.
        listener = (ResultLauncher) view;
        this.favorites = new FavoritesDataSource(context);
        this.prefs = new PreferenceStore(context);
        this.progress = new ProgressHelper(context);
    }

    /**
     * Dismisses the progress shown by updateAlertSubscription so it does not stay on screen after
     * a failed request.
     */
    private void onRequestError(VolleyError error) {
        LogHelper.logErrorMessage(tag, "onErrorResponse", error.getMessage());
        progress.dismissProgress();
    }

    private void onConfirm(DialogInterface dialog, int which) {
        dispatchPending();
    }

    private void onCancel(DialogInterface dialog, int which) {
        doNothing();
    }

    private void doNothing() {
    }

    /**
     * Called only from the dialog's Yes button; handleClick sets pendingAction before each dialog
     * is shown, so it is set here.
     */
    private void dispatchPending() {
        switch (pendingAction)  {
            case REMOVE: {
                // The id is passed as a string; the toast and the listener run only when removal
                // succeeds.
                if (favorites.removeFavorite(String.valueOf(masjid.id))) {
                    ToastUtils.showLayoutToast(context, context.getString(R.string.delfavouritetext, masjid.name));
                    listener.launch(clickType);
                }
                break;
            }
            case ADD_ALERT:
            case REMOVE_ALERT: {
                // clickType, which is ADD_ALERT or REMOVE_ALERT, decides whether the request
                // subscribes or unsubscribes.
                updateAlertSubscription(masjid, clickType);
                break;
            }
            case REPORT: {
                // Prefills the AddMasjid screen using these uppercase extra keys, which that
                // screen must read under the same names.
                Intent intent = new Intent(context, AddMasjid.class);
                intent.putExtra("NAME", masjid.name);
                intent.putExtra("ADDRESS", masjid.streetAddress);
                intent.putExtra("CITY", masjid.city);
                intent.putExtra("PROVINCE", masjid.province);
                intent.putExtra("POSTALCODE", masjid.postalCode);
                intent.putExtra("COUNTRY", masjid.country);
                intent.putExtra("PHONE", masjid.phone);
                intent.putExtra("EMAIL", masjid.email);
                intent.putExtra("WEBSITE", masjid.website);
                intent.putExtra("SECT", masjid.isSunni);
                intent.putExtra("LATITUDE", masjid.latitude);
                intent.putExtra("LONGITUDE", masjid.longitude);
                context.startActivity(intent);
                break;
            }
        }
    }

    /**
     * Shows progress, then queues the POST. Progress is dismissed by the response listener, the
     * error callback or a failure while building the request.
     */
    private void updateAlertSubscription(Mosque masjid, ActionType subscribe) {
        try {
            progress.showProgress("Processing your request");

            // If no id has been saved, the empty string from PreferenceStore is sent.
            String registeredId = prefs.getString("registeredID");
            String url = AppConfig.processNotificationMasjidUrl;
            Map<String,Object> params = new HashMap<>();
            params.put("registeredID", registeredId);
            params.put("masjidId", masjid.id);
            // True only for ADD_ALERT; for example, REMOVE_ALERT sends false.
            params.put("subscribe", (ActionType.ADD_ALERT == subscribe));
            JSONObject postData = new JSONObject(params);

            Request jsonRequest = new JsonObjectRequest(Request.Method.POST, url, postData, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        progress.dismissProgress();
                        responseMessage = response.getString("message");
                        listener.launch(subscribe, responseMessage);
                    } catch (Exception e) {
                        LogHelper.logError(tag, "onResponse", e);
                    }
                }
            }, error -> onRequestError(error)) {
                @Override
                protected Response parseNetworkResponse(NetworkResponse response) {
                    try {
                        Map<String, String> responseHeaders = response.headers;
                        String jsonString = new String(response.data);
                        String masjidId = String.valueOf(masjid.id);
                        String registrationResponse = responseHeaders.get("Registration-Response");
                        LogHelper.logInfo(tag, "parseNetworkResponse", String.format("Response:%10s", new JSONObject(jsonString)));
                        // An ADDED or EXISTS header marks the mosque subscribed; a missing header,
                        // DELETED or NOT_FOUND unsubscribes it; any other value leaves the list
                        // unchanged.
                        if((null != registrationResponse) && (AppUtils.containsIgnoreCase(Arrays.asList("ADDED", "EXISTS"), registrationResponse))) {
                            MainActivity.subscribedMasjidIds.add(masjidId);
                            // The favorite is added only when the id is absent from
                            // favoriteMasjidIds, which is a different list from the one updated
                            // above.
                            if(!MainActivity.favoriteMasjidIds.contains(masjidId)) {
                                favorites.addFavorite(masjid.id);
                            }
                        } else if ((null == registrationResponse)  || (AppUtils.containsIgnoreCase(Arrays.asList("DELETED", "NOT_FOUND"), registrationResponse))) {
                            MainActivity.subscribedMasjidIds.remove(masjidId);
                        }
                        // clean the list
                        MainActivity.subscribedMasjidIds.removeAll(Arrays.asList("", null));
                        // Saved as a comma-joined string; for example, ids 12 and 40 give "12,40".
                        prefs.putString("SUBSCRIBED_MASJIDS", AppUtils.join(MainActivity.subscribedMasjidIds, ","));
                    } catch (Exception e) {
                        LogHelper.logError(tag, "parseNetworkResponse", e);
                        progress.dismissProgress();
                    }
                    // The base parse runs even if the block above failed, so the listener still
                    // gets the body.
                    return super.parseNetworkResponse(response);
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put(AppConfig.apiKey,AppConfig.appId);
                    return params;
                }
            };
            // Caching is off, so each subscription change reaches the server.
            jsonRequest.setShouldCache(false);
            RequestManager.getInstance(context).addToRequestQueue(jsonRequest);
        } catch (Exception e) {
            LogHelper.logError(tag, "processNotificationMasjid", e);
            progress.dismissProgress();
        }
    }

    /**
     * A null intent from IntentHelper is skipped without any message.
     */
    private void launchIntent(Intent intent) {
        if (null != intent) {
            context.startActivity(intent);
        }
    }

    /**
     * Any exception in an action, such as ActivityNotFoundException from startActivity, is logged
     * and swallowed.
     */
    public void handleClick(Mosque masjid, ActionType type) {
        try {
            this.masjid = masjid;
            this.clickType = type;

            switch (type) {
                case ANNOUNCEMENT:
                    dialogHelper.showMessageDialog(masjid.announcementText, "Masjid Announcement", 20, true);
                    break;
                case IQAMAH:
                    dialogHelper.showPrayerTimesDialog("Iqamah Timings", masjid.prayerTimes);
                    break;
                case WEB:
                    launchIntent(intents.createWebIntent(masjid.website));
                    break;
                case EMAIL:
                    // A blank email address opens nothing.
                    if (!AppUtils.isBlank(masjid.email)) {
                        launchIntent(intents.createEmailIntent(new String[]{masjid.email}, "", "\n\n\nEmail Sent through Masjid Finder App by Sample Developer. Get it on Google Play Store!\n\nhttp://play.google.com/store/apps/details?id=com.example.canadamosquesfinder", ""));
                    }
                    break;
                case CALL:
                    launchIntent(intents.createDialIntent(masjid.phone));
                    break;
                case OPEN_MAP:
                    Intent mapIntent;
                    // Coordinates are used when the global flag is set or the mosque has
                    // mapByCoordinates. Otherwise the text address is used.
                    if (MainActivity.isMapCoordinate || masjid.mapByCoordinates) {
                        mapIntent = intents.createCoordinatesIntent(masjid.latitude, masjid.longitude, masjid.name);
                    } else {
                        mapIntent = intents.createMapIntent(masjid.address);
                    }
                    launchIntent(mapIntent);
                    break;
                case SUMMARY:
                    dialogHelper.showMessageDialog(masjid.buildSummary(), "Masjid Details", 0, true);
                    break;
                case SHARE:
                    launchIntent(intents.createShareIntent("Share Masjid", masjid.buildShareText()));
                    break;
                case ADD_FAVORITE: {
                    // Any result above 0 counts as success and triggers the toast and the
                    // listener.
                    if (favorites.addFavorite(masjid.id) > 0) {
                        ToastUtils.showLayoutToast(context, context.getString(R.string.addfavouritetext, masjid.name));
                        listener.launch(type);
                    }
                    break;
                }
                case DEL_FAVORITE:
                    pendingAction = AlertAction.REMOVE;
                    // Empty labels make showConfirmDialog fall back to "Yes" and "No".
                    showConfirmDialog(context.getString(R.string.delfavouriteconf, masjid.name), true, "", "");
                    break;
                case ADD_ALERT:
                    // The limit is checked against the in-memory list; with 5 ids already present,
                    // a sixth add shows the limit toast and no dialog.
                    if (MainActivity.subscribedMasjidIds.size() < 5) {
                        pendingAction = AlertAction.ADD_ALERT;
                        showConfirmDialog(context.getString(R.string.addalertconf, masjid.name), true, "", "");
                    } else {
                        ToastUtils.showLayoutToast(context, context.getString(R.string.maxalertstext, masjid.name));
                    }
                    break;
                case REMOVE_ALERT:
                    pendingAction = AlertAction.REMOVE_ALERT;
                    showConfirmDialog(context.getString(R.string.delalertconf, masjid.name), true, "", "");
                    break;
                case REPORT:
                    pendingAction = AlertAction.REPORT;
                    showConfirmDialog(context.getString(R.string.reportecontextconf, masjid.name), true, "", "");
                    break;
                case ALL_ANNOUNCEMENTS: {
                    Intent intent = new Intent(context, Announcements.class);
                    intent.putExtra("ID", masjid.id);
                    intent.putExtra("NAME", masjid.name);
                    intent.putExtra("TOTAL", masjid.announcementCount);
                    launchIntent(intent);
                    break;
                }
            }
        } catch (Exception e) {
            LogHelper.logError("SharedClickHandler", "openWebPage", e);
        }
    }

    /**
     * Blank labels fall back to Yes and No; the built dialog is kept in the dialog field.
     */
    public void showConfirmDialog(String message, boolean cancellable, String yes, String no) {
        String positive = (AppUtils.isBlank(yes)) ? "Yes" : yes;
        String negative = (AppUtils.isBlank(no)) ? "No" : no;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(cancellable);
        builder.setPositiveButton(positive, (dialog, which) -> onConfirm(dialog, which));
        builder.setNegativeButton(negative, (dialog, which) -> onCancel(dialog, which));
        dialog = builder.create();
        dialog.show();
    }
}

/*
 * Shows a list of announcements fetched from a web service each time the screen resumes. onCreate
 * must run first, because it sets the context, the list view and the progress dialog that
 * loadAnnouncements relies on. When launched with extras, onCreate also switches the request URL
 * to a per-masjid endpoint and puts the masjid name in the title. loadAnnouncements sends an
 * asynchronous GET whose success handler parses the JSON array into EventRecord objects and hands
 * them to an AnnouncementArrayAdapter. onPause closes the progress dialog, and the options menu
 * offers a share action.
 */
package com.talrevik.canadamosquesfinder.sections;

import app.masjid.actions.AppConfig;
import app.masjid.actions.AppUtils;
import app.masjid.actions.IntentHelper;
import app.masjid.actions.LogHelper;
import app.masjid.actions.MenuController;
import app.masjid.actions.ProgressHelper;
import app.masjid.actions.RequestManager;
import app.masjid.actions.ToastUtils;

import app.adapters.AnnouncementArrayAdapter;
import app.address.EventRecord;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import com.talrevik.canadamosquesfinder.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Announcements extends AppCompatActivity {
    private final String tag = this.getClass().getSimpleName();

    /**
     * Set to this activity in onCreate; the Volley listeners and toast calls read it, so it must
     * be set before loadAnnouncements runs.
     */
    public Context context;

    private RecyclerView recyclerView;
    private AnnouncementArrayAdapter adapter = null;

    /**
     * Replaced with a new list on every response, so reloading on each resume never adds
     * duplicates to older results.
     */
    private List announcements = null;
    private JSONArray jsonArray = null;
    /**
     * This field and the five string fields below hold only the most recent item while the loop
     * runs, and each iteration overwrites them.
     */
    private EventRecord announcement;

    private ProgressHelper loadingDialog;

    private String title;
    private String teaser;
    private String message;
    private String from;
    private String dateSent;

    private IntentHelper shareHelper;

    /**
     * Default feed, used when the activity starts without extras; onCreate replaces it when extras
     * are present.
     */
    private String url = AppConfig.notificationsUrl + "?projectID=YOUR_PROJECT_ID";
    private String screenTitle = "Announcements";

    /**
     * Shows the progress dialog, then queues a GET request whose success and error handlers both
     * close it. The method returns before any response arrives, and Volley normally delivers both
     * callbacks on the main thread, where the views can be updated.
     */
    private void loadAnnouncements() {
        try {
            loadingDialog.showProgress("Getting Latest Announcements...");

            JsonArrayRequest request = new JsonArrayRequest(
                    Request.Method.GET,
                    url,
                    null,
                    // Success listener receives the JSONArray response
                    new Response.Listener<JSONArray>() {

                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                jsonArray = response;

                                announcements = new ArrayList<>();
                                // The server's times are UTC.
                                AppUtils.isoFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                                // Each element must have all five string keys, or getString
                                // throws. The catch below then logs the error and the adapter is
                                // not replaced, so items already parsed in this response are never
                                // shown.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject json_data = jsonArray.getJSONObject(i);

                                    title = json_data.getString("title");
                                    teaser = json_data.getString("teaser");
                                    message = json_data.getString("message");
                                    from = json_data.getString("from");
                                    dateSent = json_data.getString("dateSent");

                                    // A dateSent value that does not match isoFormatter throws
                                    // here, with the same result as a missing key.
                                    Date dtPosted = AppUtils.isoFormatter.parse(dateSent);
                                    announcement = new EventRecord(title, teaser, message, from, dtPosted);
                                    announcements.add(announcement);
                                }

                                // An empty array only shows a toast, so the list keeps whatever
                                // adapter an earlier response set on it.
                                if(announcements.isEmpty()) {
                                    ToastUtils.showLayoutToast(context, "There are no Announcements at the moment...");
                                } else {
                                    AppUtils.isPortrait(context);

                                    // A span count of 1 lays the items out as a single column.
                                    GridLayoutManager gridLayoutManager = new GridLayoutManager(
                                            context,
                                            1
                                    );

                                    recyclerView.setLayoutManager(gridLayoutManager);
                                    adapter = new AnnouncementArrayAdapter(context, announcements);
                                    recyclerView.setAdapter(adapter);
                                }

                            } catch (Exception ex) {
                                LogHelper.logError(tag, "getAnnouncements -- onResponse", ex);
                            } finally {
                                // Placed in finally so the dialog also closes when parsing throws
                                // part way through.
                                loadingDialog.dismissProgress();
                            }
                        }
                    },
                    // Error listener receives the request failure
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // A failed request only logs and closes the dialog, leaving the
                            // current list on screen.
                            LogHelper.logErrorMessage(tag, "onErrorResponse", volleyError.getMessage());
                            loadingDialog.dismissProgress();
                        }
                    }
            ) {
                // Adds one header to the request, named by AppConfig.apiKey with AppConfig.appId
                // as its value.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put(AppConfig.apiKey, AppConfig.appId);

                    return params;
                }
            };

            RequestManager.getInstance(context).addToRequestQueue(request);
        } catch (Exception ex) {
            LogHelper.logError(tag, "getAnnouncements", ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            context = this;

            setContentView(R.layout.announcements);

            shareHelper = new IntentHelper(this);

            screenTitle = getString(R.string.title_section2);

            Bundle bundle = getIntent().getExtras();

            // Extras come from the launching screen. ID selects the per-masjid URL, and
            // Bundle.getInt returns 0 for a missing key. NAME goes into the title, and TOTAL is
            // shown in a toast.
            if (bundle != null && !bundle.isEmpty()) {
                url = AppConfig.masjidAnnouncementsUrl + bundle.getInt("ID");
                screenTitle = String.format("Announcements - %s", bundle.getString("NAME"));

                int announcementCount = bundle.getInt("TOTAL");
                ToastUtils.showToast(context, getString(R.string.msg_latest_announcements_count, announcementCount));
            }

            recyclerView = findViewById(R.id.recycler_view);

            // Created here, before onResume calls loadAnnouncements, which shows it right away.
            loadingDialog = new ProgressHelper(this);

            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(screenTitle);
            }
        } catch (Exception ex) {
            LogHelper.logError(tag, "onCreate", ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.common_options_menu, menu);
            MenuController.showScreen(MenuController.MenuScreen.ANNOUNCEMENTS, menu);
        } catch (Exception ex) {
            LogHelper.logError(tag, "onCreateOptionsMenu", ex);
        }
        // Returning true lets the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareMsg;
        String shareSubject;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                shareSubject = "Share Masjid Finder App with your friends";
                shareMsg = "Download the Free App! It is a great App to find nearest Masjids, Masjid Directory, Map and Prayer Timings. Search Masjid Finder on Google Play store or download from the link:\n\nhttp://play.google.com/store/apps/details?id=com.example.masjidfinder";
                // The intent comes from IntentHelper, and afterwards the item still goes on to the
                // super call below.
                Intent shareIntent = shareHelper.createShareIntent(shareSubject, shareMsg);

                startActivity(shareIntent);

                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();

            // Closes the dialog so it does not stay up while the screen is paused. A later
            // response will call dismissProgress again from its own handlers.
            loadingDialog.dismissProgress();
        } catch (Exception ex) {
            LogHelper.logError(tag, "onPause", ex);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // Reloads on every resume, including a return from the share chooser, so the list is
            // refetched each time.
            loadAnnouncements();
        } catch (Exception ex) {
            LogHelper.logError(tag, "onResume", ex);
        }
    }
}

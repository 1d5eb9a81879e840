/*
 * Collects a masjid's trimmed form fields into a map and posts it as JSON to
 * AppConfig.userAddedMasjidUrl on an AsyncTask, showing a progress dialog until it finishes. The
 * server's UserAdded-Response header decides the result: ADDED gives true, while EXISTS, any other
 * value and any exception give false. Each case has its own message. The message is shown as a
 * toast and the boolean is passed to the context, which must implement OnSubmitListener because
 * onPreExecute casts it.
 */
package app.submit;

import app.masjid.actions.AppConfig;
import app.masjid.actions.ApiRequests;
import app.masjid.actions.LogHelper;
import app.masjid.actions.ToastUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MasjidSubmitter {

    private final Context context;

    public MasjidSubmitter(Context context) {
        this.context = context;
    }

    /**
     * Every String argument is trimmed, so a null one throws NullPointerException on the calling
     * thread before any task starts.
     */
    public void submitMasjid(String name, String address, String city, String postalCode, String province,
                             String country, String phone, String website, String email, double latitude, double longitude,
                             boolean isSunni, String addedFrom, String userName, String userEmail, String comment, boolean isRequestFromReportMasjid) {

        Map<String, Object> masjidItem = new HashMap<>(); // MasjidObject
        masjidItem.put("Name", name.trim());
        masjidItem.put("Address", address.trim());
        masjidItem.put("City", city.trim());
        masjidItem.put("PostalCode", postalCode.trim());
        masjidItem.put("Province", province.trim());
        masjidItem.put("Country", country.trim());
        masjidItem.put("Phone", phone.trim());
        masjidItem.put("Email", email.trim());
        masjidItem.put("Website", website.trim());
        masjidItem.put("Latitude", latitude);
        masjidItem.put("Longitude", longitude);
        masjidItem.put("Sunni", isSunni);
        // The user name is sent under the "Action" key.
        masjidItem.put("Action", userName.trim());
        masjidItem.put("Comment", comment.trim());
        masjidItem.put("UserEmail", userEmail.trim());
        masjidItem.put("AddedFrom", addedFrom.trim());
        masjidItem.put("IsReported", isRequestFromReportMasjid);

        // A new task is created per call because an AsyncTask instance can run only once.
        SubmitTask task = new SubmitTask(context);
        task.execute(masjidItem);

    }

    // AsyncTask to add a masjid
    private class SubmitTask extends AsyncTask<Map<String, Object>, Integer, Boolean> {

        private final Context context;
        private ProgressDialog progressDialog;
        private final String tag = this.getClass().getSimpleName();
        private String resultMessage;
        private String masjidName;
        private OnSubmitListener listener;
        private boolean isReported;
        /**
         * Stays false unless the header reads ADDED; doInBackground returns it.
         */
        private boolean added = false;

        private SubmitTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Map<String, Object>... masjidItem) {

            URL url;
            HttpURLConnection urlConnection = null;

            try {

                Map<String, Object> json = masjidItem[0];
                masjidName = String.valueOf(json.get("Name"));
                // Parsing the string form turns the Boolean stored by submitMasjid back into the
                // same value.
                isReported = Boolean.parseBoolean(String.valueOf(json.get("IsReported")));
                url = new URL(AppConfig.userAddedMasjidUrl);

                LogHelper.logDebug(tag, "doInBackground", ApiRequests.mapToJsonString(masjidItem[0]));
                // The body bytes are built once so their exact length can set the streaming mode
                // below.
                byte[] outputInBytes = ApiRequests.mapToJson(masjidItem[0]).toString().getBytes();

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                // The fixed length must equal the bytes written; a mismatch fails the request.
                urlConnection.setFixedLengthStreamingMode(outputInBytes.length);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Content-type", "application/json");
                urlConnection.setRequestProperty(AppConfig.apiKey, AppConfig.appId);

                OutputStream os = urlConnection.getOutputStream();
                os.write(outputInBytes);
                os.close();

                int status = urlConnection.getResponseCode();
                String responseHeader = urlConnection.getHeaderField("UserAdded-Response");

                // A missing header becomes "" so the equals checks cannot throw and the failure
                // branch is taken.
                if(responseHeader == null) { responseHeader = ""; }

                LogHelper.logInfo(tag, "addMasjidOnServer", "Response Header:" + responseHeader);

                if (responseHeader.equals("ADDED")) {
                    // Example: isReported true and name "X" gives "X reported successfully.".
                    String action = !isReported ? "added" : "reported";
                    resultMessage = String.format("%s %s successfully.", masjidName.trim(), action);
                    added = true;

                } else if (responseHeader.equals("EXISTS")) {
                    String action = !isReported ? "exists" : "reported";
                    resultMessage = String.format("%s already %s.", masjidName, action);

                } else {
                    // Example: status 500 with no header gives "Post Failure. Status: 500 | ".
                    resultMessage = String.format("Post Failure. Status: %s | %s", status, responseHeader);
                }

            } catch (MalformedURLException error) {
                resultMessage = "Error adding Masjid...Please try again later";
                LogHelper.logError(tag, "addMasjidOnServer", error);

            } catch (Exception error) {
                resultMessage = "Error adding Masjid...Please try again later";
                LogHelper.logError(tag, "addMasjidOnServer - doInBackground", error);

            } finally {
                // Runs on success and on every caught error.
                if (urlConnection != null) urlConnection.disconnect();
            }

            return added;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Throws ClassCastException on the main thread if the context does not implement
            // OnSubmitListener.
            listener = (OnSubmitListener) context;
            // Creating a progress dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Processing...Please wait");
            // Cancelling only dismisses the dialog; the task keeps running and still posts.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        protected void showResult(Boolean result) {

            progressDialog.dismiss();
            ToastUtils.showLayoutToast(context, resultMessage);

            // true only for ADDED; EXISTS and every failure report false.
            listener.onSubmitResult(result);
        }

    }

    public interface OnSubmitListener {

        void onSubmitResult(boolean result);
    }

}

/*
 * Shows a license dialog that cannot be cancelled, once per app version code, and records
 * acceptance in preferences. showEulaDialog builds a key from a prefix plus the version code and
 * does nothing if that key is stored as true. Otherwise it joins an optional custom text with the
 * generic text and shows both. Agreeing stores the key as true; disagreeing finishes the activity,
 * so the dialog appears again on the next launch.
 */
package app.dialogs;

import app.masjid.actions.AppVersionHelper;
import app.masjid.actions.PreferenceStore;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;

import androidx.appcompat.app.AlertDialog;

import com.talrevik.canadamosquesfinder.R;

public class EulaDialog {

    private final Activity activity;
    private final String eulaKeyPrefix = "OTD_EULA_";
    private final String logTag = this.getClass().getSimpleName();

    public EulaDialog(Activity parentActivity) {
        activity = parentActivity;
    }

    public void showEulaDialog() {
        // Get package info
        PackageInfo info = AppVersionHelper.getPackageInfo(activity);

        // Generate EULA preference key using version number
        int eula_version = info.versionCode;
        // For example, version code 12 gives the key OTD_EULA_12, so a new version code asks again
        // even after an earlier acceptance.
        String version_key = eulaKeyPrefix + eula_version;

        // Check if EULA has been accepted.
        PreferenceStore prefs = new PreferenceStore(activity);
        // Only a stored true for this version's key skips the dialog.
        if (!prefs.getBoolean(version_key)) {

            // Show the EULA dialog.
            String title = activity.getString(R.string.app_name) + " v" + info.versionName;
            String custom_message = activity.getString(R.string.eula_custom);
            String message = activity.getString(R.string.eula_generic);
            // An empty custom string adds nothing; otherwise a blank line separates it from the
            // generic text.
            custom_message = (!custom_message.equals("") ? custom_message + "\n\n" : "");
            message = (custom_message + message);
            final PreferenceStore final_prefs = prefs;
            final String final_version_key = version_key;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // With setCancelable(false), the back key and taps outside do not dismiss the dialog,
            // so the user must pick one of the two buttons.
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // When the user clicks "I Agree", save in the preferences that the EULA was agreed upon.
                            final_prefs.putBoolean(final_version_key, true);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("I Disagree", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}

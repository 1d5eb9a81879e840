/*
 * Decides when to ask the user to rate the app and reacts to the answer, using flags kept in
 * PreferenceStore. checkAndShow saves a first-access time if none is stored and compares it with
 * MainActivity.calendar through AppUtils.getTimeDifference. If that result's getFromMillis value
 * is at least 5 and no rated or decline flag is set, it schedules a dialog ten seconds later.
 * DialogHelper gets this object as its listener; its callbacks set flags, and onClear also opens
 * this app's store page. prefs is assigned only in checkAndShow, so checkAndShow must run before
 * any callback.
 */
package app.dialogs;

import app.address.PrayerTime;
import app.callback.LifecycleCallbacks;
import app.masjid.actions.AppUtils;
import app.masjid.actions.DialogHelper;
import app.masjid.actions.PreferenceStore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import java.util.Calendar;
import java.util.Date;

public class RatePrompt implements LifecycleCallbacks {

    private Context context;
    private Activity activity;
    private RatePrompt listener;
    private final String logTag = this.getClass().getSimpleName();

    private PreferenceStore prefs;
    /**
     * Static and shared by all instances for the process. It is set true when the prompt is
     * scheduled and cleared only when the screen finishes during the wait.
     */
    public static boolean promptShown = false;

    public RatePrompt(Context context) {
        activity = (Activity) context;
        this.context = context;
        listener = this;
    }

    private void scheduleDelayedPrompt() {

        promptShown = true;
        // new Handler() binds to the calling thread's looper, so checkAndShow must run on a thread
        // with one. The 10000 ms delay is ten seconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen closed during the wait shows nothing; the next one may prompt again.
                if (activity.isFinishing()) {
                    promptShown = false;
                    return;
                }
                String title = activity.getString(R.string.promptRateAppTitle);
                String message = activity.getString(R.string.promptRateAppMessage);
                String yes = activity.getString(R.string.promptRateAppYes);
                String no = activity.getString(R.string.promptRateAppNo);
                String later = activity.getString(R.string.promptRateAppLater);
                DialogHelper dialogHelper = new DialogHelper(context);
                dialogHelper.setListener(listener);
                dialogHelper.showActionDialog(title, message, yes, no, later);
            }
        }, 10000);
    }

    @Override
    public void onStart() {
        // Stores App_Rate_No, which checkAndShow reads as denied, so the prompt is not scheduled
        // again.
        prefs.putBoolean("App_Rate_No", true);
    }

    @Override
    public void onStop() {
        prefs.putBoolean("App_Rate_Later", true);
    }

    @Override
    public void onClear() {
        // Stores App_Rated before opening the store, so the prompt stays off even if the store
        // cannot be opened.
        prefs.putBoolean("App_Rated", true);
        // Builds the market URI from this app's own package name. NO_HISTORY keeps the store
        // screen off the back stack.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.exampledev.canadamosquesfinder")));
        }
    }

    public void checkAndShow() {
        prefs = new PreferenceStore(activity);
        // A stored value of zero means no time has been saved yet, so the current
        // MainActivity.calendar time becomes the first-access time. On that first run the
        // difference is between an instant and itself.
        if (prefs.getLong("App_Main_Activity_Accessed_Millis") == 0) {
            prefs.putLong("App_Main_Activity_Accessed_Millis",
                                MainActivity.calendar.getTimeInMillis());
            }
        long timeMillis = prefs.getLong("App_Main_Activity_Accessed_Millis");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        Date date1 = calendar.getTime();
        Date date2 = MainActivity.calendar.getTime();
        // Despite its name, this variable holds the App_Rated flag.
        boolean installed = prefs.getBoolean("App_Rated");
        boolean denied = prefs.getBoolean("App_Rate_No");
        boolean later = prefs.getBoolean("App_Rate_Later");
        PrayerTime prayerTime = AppUtils.getTimeDifference(date1, date2);

        // All five checks must pass. A rated or decline flag, an earlier scheduling still in
        // effect, or a finishing activity each stop the prompt.
        if (!installed &&
                (prayerTime.getFromMillis() >= 5) &&
                !promptShown &&
                !denied &&
                !activity.isFinishing()) {
            scheduleDelayedPrompt();
        }
    }
}

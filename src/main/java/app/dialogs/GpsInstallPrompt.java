/*
 * Decides whether to offer a companion app and reacts to the user's answer, using flags kept in
 * PreferenceStore. checkAndShow saves a first-access time if none is stored and compares it with
 * MainActivity.calendar through AppUtils.getTimeDifference. If that result's getFromMillis value
 * is at least 7 and no install or decline flag is set, it schedules a dialog ten seconds later.
 * DialogHelper gets this object as its listener; the onStart, onStop and onClear callbacks set
 * flags, and onClear also opens the store page. prefs is assigned only in checkAndShow, so
 * checkAndShow must run before any callback.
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

public class GpsInstallPrompt implements LifecycleCallbacks {

    private Context context;
    private Activity activity;
    private GpsInstallPrompt listener;
    private final String logTag = this.getClass().getSimpleName();

    private PreferenceStore prefs;
    /**
     * Static, so all instances share it for the life of the process. Once set true it blocks
     * further scheduling, and nothing in this class sets it back to false.
     */
    public static boolean promptShown = false;

    public GpsInstallPrompt(Context context) {
        activity = (Activity) context;
        this.context = context;
        listener = this;
    }

    private void scheduleDelayedPrompt() {

        promptShown = true;
        // new Handler() binds to the calling thread's looper, so checkAndShow must run on a thread
        // that has one, such as the main thread. The 10000 ms delay is ten seconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String title = activity.getString(R.string.promptGpsInstallTitle);
                String message = activity.getString(R.string.promptGpsInstallMessage);
                String yes = activity.getString(R.string.promptGpsInstallYes);
                String no = activity.getString(R.string.promptGpsInstallNo);
                String later = activity.getString(R.string.promptGpsInstallLater);
                DialogHelper dialogHelper = new DialogHelper(context);
                dialogHelper.setListener(listener);
                dialogHelper.showActionDialog(title, message, yes, no, later);
            }
        }, 10000);
    }

    @Override
    public void onStart() {
        // Stores App_GPS_No, which checkAndShow reads as denied, so the prompt is not scheduled
        // again.
        prefs.putBoolean("App_GPS_No", true);
    }

    @Override
    public void onStop() {
        prefs.putBoolean("App_GPS_Later", true);
    }

    @Override
    public void onClear() {
        prefs.putBoolean("App_GPS_Install", true);
        // The market scheme opens the store app. NO_HISTORY keeps the opened screen off the back
        // stack.
        Uri uri = Uri.parse("market://details?id=com.exampledev.mygpsaddressbook");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.exampledev.mygpsaddressbook")));
        }
    }

    public void checkAndShow() {
        prefs = new PreferenceStore(activity);
        // A stored value of zero means no time has been saved yet, so the current
        // MainActivity.calendar time becomes the first-access time. On that first run both dates
        // are the same instant.
        if (prefs.getLong("App_Main_Activity_Accessed_Millis") == 0) {
            prefs.putLong("App_Main_Activity_Accessed_Millis",
                    MainActivity.calendar.getTimeInMillis());
        }
        long timeMillis = prefs.getLong("App_Main_Activity_Accessed_Millis");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        Date date1 = calendar.getTime();
        Date date2 = MainActivity.calendar.getTime();
        boolean installed = prefs.getBoolean("App_GPS_Install");
        boolean denied = prefs.getBoolean("App_GPS_No");
        boolean later = prefs.getBoolean("App_GPS_Later");
        PrayerTime prayerTime = AppUtils.getTimeDifference(date1, date2);

        // All five checks must pass. A saved install or decline flag, an earlier scheduling in
        // this process, or a finishing activity each stop the prompt.
        if (!installed &&
                (prayerTime.getFromMillis() >= 7) &&
                !promptShown &&
                !denied &&
                !activity.isFinishing()) {
            scheduleDelayedPrompt();
        }
    }
}

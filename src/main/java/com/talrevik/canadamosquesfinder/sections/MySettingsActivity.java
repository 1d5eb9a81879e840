/*
 * Reads the app's default SharedPreferences and copies the values, parsed and given defaults, into
 * static fields on MainActivity and LocationConstants, which other screens then read;
 * NearestMasjids.onResume, for example, runs loadPreferences before it relies on those fields. The
 * same class hosts the settings UI. onCreate places HeaderFragment in R.id.settings, and
 * onPreferenceStartFragment swaps in the nested screens chosen there and pushes them on the back
 * stack. The title is kept in step through onSaveInstanceState, the back-stack listener and
 * onSupportNavigateUp, while small static getters and setters give other code direct access to
 * single keys.
 */
package com.talrevik.canadamosquesfinder.sections;

import app.masjid.actions.AppUtils;
import app.masjid.actions.LogHelper;
import app.masjid.actions.PreferenceStore;
import app.masjid.actions.ToastUtils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import app.location.LocationConstants;

import java.util.Calendar;

/**
 * Settings screen whose static helpers also copy stored preferences into the static fields on
 * MainActivity and LocationConstants.
 */
public class MySettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Holds the Asr notification choice, read from lstAsrNotifications each time the settings
     * screen is created; loadPreferences reads the same key separately into
     * MainActivity.asrMethod.
     */
    public static String asrNotifications;

    /**
     * Each value is read with a default, so a missing key still yields a usable setting. All
     * parsing runs inside one try. A stored string that is not a number (say "abc" for
     * mapZoomLevel) makes parseInt or parseFloat throw, and the error is logged. Every assignment
     * after the failing line is then skipped for this call, and those static fields keep whatever
     * they held before.
     */
    public static void loadPreferences(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String nearestLimit = prefs.getString("nearestLocationsLimit", "10");
            // The checkbox is stored as "use miles", so it is inverted here: the default false
            // gives kilometres.
            boolean unitKm = !prefs.getBoolean("chkDistanceUnit", false);
            String mapZoomStr = prefs.getString("mapZoomLevel", "15");
            boolean locServiceReq = prefs.getBoolean("locServiceRequired", false);
            String locRefreshStr = prefs.getString("locServiceRefreshInterval", "30");

            // set vibrate on notification preference
            MainActivity.isVibrateEnabled = prefs.getBoolean("chkVibrateOnNotification", true);

            // set is DST preference
            MainActivity.isDstActive = prefs.getBoolean("chkDayLightSavingsTime", false);

            //set hanafi preference
            MainActivity.isHanafi = prefs.getBoolean("chkIsHanafi", false);

            MainActivity.isMapCoordinate = prefs.getBoolean("chkIsMapCoordinate", false);


            // set is alarm enabled for a prayer
            MainActivity.isPrayerAlarmEnabled = prefs.getBoolean("chkSalahNotification", true);

            MainActivity.asrMethod = prefs.getString("lstAsrNotifications", "");

            MainActivity.useTestValues = prefs.getBoolean("debugUseTestValues", false);

            MainActivity.overrideDailyPtFetch = prefs.getBoolean("debugOverrideDailyPTFetch", false);

            // daily alarm interval
            String tmpDailyAlarmIntervalMs = prefs.getString("dailyAlarmInterval", String.valueOf(60000L));
            // A blank stored value falls back to 60000 ms, the same figure used when the key is
            // absent.
            MainActivity.dailyAlarmIntervalMs = AppUtils.isBlank(tmpDailyAlarmIntervalMs) ? 60000L : Long.parseLong(tmpDailyAlarmIntervalMs);


            //load prayer alarm offset
            MainActivity.isAdjustmentEnabled = prefs.getBoolean("chkPTOffset", false);


            String ptOffsetFajar = prefs.getString("ptOffsetFajar", "0");
            String ptOffsetShuruq = prefs.getString("ptOffsetShuruq", "0");
            String ptOffsetDuhr = prefs.getString("ptOffsetDuhr", "0");
            String ptOffsetAsr = prefs.getString("ptOffsetAsr", "0");
            String ptOffsetMagrib = prefs.getString("ptOffsetMagrib", "0");
            String ptOffsetIsha = prefs.getString("ptOffsetIsha", "0");
            // All six offsets follow the same pattern: blank text gives 0, otherwise the parsed
            // minute count is passed to AppUtils.pickAdjusted with the bounds -30 and 30, and the
            // result is stored on MainActivity.
            int ptOffsetInMin_Fajar = AppUtils.isBlank(ptOffsetFajar) ? 0 : AppUtils.pickAdjusted(Integer.parseInt(ptOffsetFajar), -30, 30, false, false);
            MainActivity.fajarAdjustment = ptOffsetInMin_Fajar;
            int ptOffsetInMin_Shuruq = AppUtils.isBlank(ptOffsetShuruq) ? 0 : AppUtils.pickAdjusted(Integer.parseInt(ptOffsetShuruq), -30, 30, false, false);
            MainActivity.shuruqAdjustment = ptOffsetInMin_Shuruq;
            int ptOffsetInMin_Duhr = AppUtils.isBlank(ptOffsetDuhr) ? 0 : AppUtils.pickAdjusted(Integer.parseInt(ptOffsetDuhr), -30, 30, false, false);
            MainActivity.duhrAdjustment = ptOffsetInMin_Duhr;
            int ptOffsetInMin_Asr = AppUtils.isBlank(ptOffsetAsr) ? 0 : AppUtils.pickAdjusted(Integer.parseInt(ptOffsetAsr), -30, 30, false, false);
            MainActivity.asrAdjustment = ptOffsetInMin_Asr;
            int ptOffsetInMin_Magrib = AppUtils.isBlank(ptOffsetMagrib) ? 0 : AppUtils.pickAdjusted(Integer.parseInt(ptOffsetMagrib), -30, 30, false, false);
            MainActivity.magribAdjustment = ptOffsetInMin_Magrib;
            int ptOffsetInMin_Isha = AppUtils.isBlank(ptOffsetIsha) ? 0 : AppUtils.pickAdjusted(Integer.parseInt(ptOffsetIsha), -30, 30, false, false);
            MainActivity.ishaAdjustment = ptOffsetInMin_Isha;
            // end load prayer alarm offset


            if (unitKm) {
                MainActivity.metersPerDistanceUnit = 1000.0F;
                MainActivity.distanceUnit = "km";
            } else {
                MainActivity.metersPerDistanceUnit = 1609.34F;
                MainActivity.distanceUnit = "mi";
            }

            MainActivity.locationEnabled = locServiceReq;
            MainActivity.searchResultLimit = AppUtils.isBlank(nearestLimit) ? 10 : Integer.parseInt(nearestLimit);
            MainActivity.mapZoomLevel = AppUtils.isBlank(mapZoomStr) ? 15.0F : Float.parseFloat(mapZoomStr);

            // Example: a stored "3" is below the 5-second floor, so it becomes 30 and the
            // corrected "30" is written back, which means the settings screen and later calls see
            // the repaired value; "12" passes through unchanged.
            int refreshSec = AppUtils.isBlank(locRefreshStr) ? 30 : Integer.parseInt(locRefreshStr);
            if (refreshSec < 5) {
                refreshSec = 30;
                prefs.edit().putString("locServiceRefreshInterval", "30").apply();
            }

            // The normal and the fastest update intervals are both given the same number of
            // seconds.
            LocationConstants.intervalSeconds = refreshSec;
            LocationConstants.fastestIntervalSeconds = refreshSec;

        } catch (Exception ex) {
            LogHelper.logError("MySettingsActivity", "GetPreferences", ex);
        }
    }

    /**
     * Returns false when the key has never been written.
     */
    public static boolean getBooleanPreference(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, false);
    }

    /**
     * Returns the stored text, or the empty default when the key is absent.
     */
    public static String getStringPreference(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, "");
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Reading each flag with its default and writing it straight back stores that default when the
     * key is missing and leaves an existing value as it was. The daylight-saving flag works
     * differently: it is recomputed from MainActivity.calendar on every call, so any value the
     * user chose is overwritten.
     */
    public static void setDefaultPreferences(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            boolean notify = prefs.getBoolean("chkVibrateOnNotification", true);
            prefs.edit().putBoolean("chkVibrateOnNotification", notify).apply();

            boolean salah = prefs.getBoolean("chkSalahNotification", true);
            prefs.edit().putBoolean("chkSalahNotification", salah).apply();

            // A positive DST_OFFSET means the calendar's time zone is currently on daylight time.
            boolean dst = MainActivity.calendar.get(Calendar.DST_OFFSET) > 0;
            prefs.edit().putBoolean("chkDayLightSavingsTime", dst).apply();
        } catch (Exception ex) {
            LogHelper.logError("MySettingsActivity", "setDefaultPreferences", ex);
        }
    }

    public static void setStringPreference(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(key, value).apply();
    }


    /**
     * Builds the fragment class named by the clicked preference through the fragment factory. It
     * hands that fragment the preference's extras as arguments and the calling screen as target,
     * then swaps it into the settings container. Adding the transaction to the back stack is what
     * lets back or up return to the caller. Returning true tells the preference library that the
     * navigation has been handled.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        Bundle args = pref.getExtras();
        Fragment frag = getSupportFragmentManager().getFragmentFactory().instantiate(this.getClassLoader(), pref.getFragment());
        frag.setArguments(args);
        frag.setTargetFragment(caller, 0);
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, frag).addToBackStack(null).commit();
        setTitle(pref.getTitle());
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Popping the fragment back stack first means up leaves a nested settings page before it
        // leaves the activity; default up navigation runs only when nothing was popped.
        boolean popped = getSupportFragmentManager().popBackStackImmediate();
        return popped || super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // On a fresh start the header screen is added. After recreation the fragment manager
        // restores the fragments itself, so only the title saved in onSaveInstanceState is put
        // back.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, new HeaderFragment()).commit();
        } else {
            setTitle(savedInstanceState.getCharSequence(getString(R.string.title_activity_settings)));
        }

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Once the stack is empty the header screen is showing again, so the title is
                // reset to the app-settings string.
                if (MySettingsActivity.this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    MySettingsActivity.this.setTitle(R.string.title_activity_app_settings);
                }
            }
        });

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_settings);
        }

        asrNotifications = getStringPreference(this, "lstAsrNotifications");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The resource string serves as the bundle key, matching the lookup in onCreate.
        outState.putCharSequence(this.getString(R.string.title_activity_settings), this.getTitle());
    }

    /**
     * Root settings screen, loaded from R.xml.preferences; it also copies the stored device token
     * to the clipboard when the matching entry is tapped.
     */
    public static class HeaderFragment extends PreferenceFragmentCompat implements EditTextPreference.OnBindEditTextListener {

        private Context context;
        private ClipboardManager clipboardManager;
        private PreferenceStore registrationStore;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            this.setPreferencesFromResource(R.xml.preferences, rootKey);
            try {
                // The debug entry is hidden from view, but loadPreferences still reads its keys.
                Preference debugFlag = this.findPreference("prefDebug");
                if (debugFlag != null) {
                    debugFlag.setVisible(false);
                }

                // If getContext or the service lookup throws, the exception is logged and the
                // remaining fields stay null; a later copy-token tap then fails inside its own try
                // and is only logged.
                context = getContext();
                clipboardManager = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                registrationStore = new PreferenceStore(context);

            } catch (Exception ex) {
                LogHelper.logErrorMessage("MySettingsActivity", "onCreatePreferences", ex.getMessage());
            }

            EditTextPreference nearestLimit = findPreference("nearestLocationsLimit");
            if (nearestLimit != null) {
                nearestLimit.setOnBindEditTextListener(this);
            }

        }

        /**
         * This listener is registered only for nearestLocationsLimit, whose text loadPreferences
         * passes to Integer.parseInt.
         */
        @Override
        public void onBindEditText(EditText editText) {
            // Limits entry to digits.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference pref) {

            try {
                // A preference without a key returns null from getKey, which throws here; the
                // catch logs it and the click still reaches super.
                if (pref.getKey().equalsIgnoreCase("prefCopyToken")) {
                    // The token is read from PreferenceStore under registeredID, copied as plain
                    // text and echoed back in a toast.
                    String token = registrationStore.getString("registeredID");
                    ClipData clip = ClipData.newPlainText("Device Token", token);
                    clipboardManager.setPrimaryClip(clip);
                    LogHelper.logInfo("MySettingsActivity", "onPreferenceTreeClick", "Device token copied");
                    ToastUtils.showToast(context, "Copied:\n\n" + token);
                }
            } catch (Exception ex) {
                LogHelper.logErrorMessage("MySettingsActivity", "onPreferenceTreeClick", ex.getMessage());
            }

            // Calling super on every click keeps the library's default handling, including
            // fragment navigation, for all other entries.
            return super.onPreferenceTreeClick(pref);
        }

    }
}

/*
 * Runs the app's home screen: eight image buttons and a navigation drawer open the other screens,
 * and the screen itself shows the Hijri date and today's stored prayer times. onCreate builds the
 * helper objects, handles a changed app version, prepares the database and default settings, binds
 * the views and asks for notification permission. onResume then reloads settings, keeps the
 * notification channels and the prayer and daily alarms in place, refreshes the date and prayer
 * display, and shows any one-off notices. Many public static fields hold state shared with other
 * classes, and calendar, taken once in onCreate, is the instant the date, DST and new-year steps
 * read.
 */
package com.talrevik.canadamosquesfinder;

import app.address.DateDisplay;
import app.address.FavoriteItem;
import app.address.PrayerCalculator;
import app.address.ReminderSettings;
import app.callback.ActionCallback;
import app.callback.BooleanCallback;
import app.data.DatabaseCopier;
import app.data.FavoritesDataSource;
import app.data.PrayerTimesDataSource;
import app.dialogs.EulaDialog;
import app.dialogs.GpsInstallPrompt;
import app.dialogs.RatePrompt;
import app.masjid.actions.AnimationHelper;
import app.masjid.actions.AppConfig;
import app.masjid.actions.AppUtils;
import app.masjid.actions.AppVersionHelper;
import app.masjid.actions.DatabaseBackup;
import app.masjid.actions.DeviceFeatures;
import app.masjid.actions.ActivityPreferenceStore;
import app.masjid.actions.IntentHelper;
import app.masjid.actions.LocationChecker;
import app.masjid.actions.LogHelper;
import app.masjid.actions.MenuController;
import app.masjid.actions.NetworkChecker;
import app.masjid.actions.PermissionUtils;
import app.masjid.actions.PreferenceStore;
import app.masjid.actions.SnackbarHelper;
import app.masjid.actions.ToastUtils;
import app.model.MainSection;
import app.registration.DeviceRegistrar;
import app.startup.StartupInitializer;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.talrevik.canadamosquesfinder.alarm.DailyAlarmReceiver;
import com.talrevik.canadamosquesfinder.alarm.PrayerTimingsReceiver;
import com.talrevik.canadamosquesfinder.sections.AboutApp;
import com.talrevik.canadamosquesfinder.sections.AddMasjid;
import com.talrevik.canadamosquesfinder.sections.Announcements;
import com.talrevik.canadamosquesfinder.sections.DateConverter;
import com.talrevik.canadamosquesfinder.sections.FavoriteMasjids;
import com.talrevik.canadamosquesfinder.sections.HelpActivity;
import com.talrevik.canadamosquesfinder.sections.IslamicEvents;
import com.talrevik.canadamosquesfinder.sections.MasjidsOnMap;
import com.talrevik.canadamosquesfinder.sections.MySettingsActivity;
import com.talrevik.canadamosquesfinder.sections.NearestMasjids;
import com.talrevik.canadamosquesfinder.sections.PrayersTimings;
import com.talrevik.canadamosquesfinder.sections.Tasbih;
import com.talrevik.canadamosquesfinder.sections.TasbihSaved;
import com.talrevik.canadamosquesfinder.sections.TouchToShareApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/*+--------------------------------------------------------------------------------------
 *  This is main activity of the app
 *  This class sets up Most important intial configurations like Global variables
 *  User Interface, Shared Preferences, Arraylists etc
 *--------------------------------------------------------------------------------------*/
public class MainActivity extends AppCompatActivity implements View.OnClickListener, ActionCallback, BooleanCallback, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set to this near the start of onCreate. Every helper built afterwards, and every method
     * below, uses it as its Context, so nothing that touches context may run before that
     * assignment.
     */
    public Context context;
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Created in onCreate, registered for the "registrationComplete" action in onResume and
     * unregistered in onPause, so it only hears that local broadcast while the activity is
     * resumed.
     */
    private BroadcastReceiver serverReceiver;

    /**
     * Bound in bindViews. All eight use this activity as their click listener, and onClick tells
     * them apart by view id. websiteButton is bound to nav_add_masjid2, which opens a web page
     * instead of a screen.
     */
    private ImageButton addButton, websiteButton, mapButton, favoritesButton, nearbyButton, prayersButton, tasbihButton, dateConverterButton;
    public static boolean isLocationResolved = false;
    private DeviceFeatures deviceCapabilities;
    private NfcAdapter nfcAdapter;

    private IntentHelper shareHelper;
    private NetworkChecker connectivityChecker;
    private TextView prayerTimeText, cityCountryText;
    private AnimationHelper buttonStyler;
    public static boolean isVibrateEnabled = true;
    /**
     * Read by schedulePrayerAlarms and verifyAsrMethodChange. When false, an existing prayer alarm
     * is cancelled and no new one is set.
     */
    public static boolean isPrayerAlarmEnabled = true;
    /**
     * Compared case-insensitively with MySettingsActivity.asrNotifications in
     * verifyAsrMethodChange. A difference makes that method rebuild the prayer alarm.
     */
    public static String asrMethod = "";

    /**
     * Static, so other classes reading it after onCreate see the same Calendar instance. It is
     * replaced with a fresh Calendar.getInstance() each time this activity is created, not on each
     * resume.
     */
    public static Calendar calendar;
    /**
     * Compared with the calendar's DST_OFFSET in checkDstChange and with the stored ORIG_DST flag
     * in schedulePrayerAlarms. This class only reads it.
     */
    public static boolean isDstActive = false;
    private static boolean isUiLoaded = false;
    public static boolean isRefreshing = false;
    /**
     * 1000 * 60 * 1 = 60000 milliseconds.
     */
    public static long dailyAlarmIntervalMs = 1000 * 60 * 1; // 1 minute
    private static boolean isPaused = false;
    /**
     * Static guard that limits checkDstChange to one snackbar per process, whichever of its two
     * notices is shown.
     */
    private static boolean isDstWarningShown = false;
    public static boolean isLocationUpdated = false;
    public static boolean originalDebugValue = false;
    public static boolean isSubscribed = false;
    /**
     * Both id lists are rebuilt on every onResume by loadSubscribedMasjids. The raw List types
     * hold String ids.
     */
    public static List subscribedMasjidIds;
    public static List favoriteMasjidIds;
    public static boolean isAdjustmentEnabled = false;
    public static int fajarAdjustment, shuruqAdjustment, duhrAdjustment, asrAdjustment, magribAdjustment, ishaAdjustment;
    public static boolean locationEnabled = false;
    public static boolean isMapCoordinate = false;
    public static boolean isHanafi = false;
    public static boolean useTestValues = false;
    public static boolean overrideDailyPtFetch = false;
    public static boolean isSyncing = false;
    public static MainSection currentSection;
    private DeviceRegistrar deviceRegistrar;

    private PrayerTimesDataSource prayerTimingsRepository;
    private String currentCityCountry;
    public static int sectionCount = 0;
    public static int tickCount = 0;
    public static int retryCount = 0;
    public static int refreshCount = 0;
    public static int lastPrayerIndex = 0;
    public static int lastDayOfYear = 0;

    private ActivityPreferenceStore flagPreferences;
    private PreferenceStore preferenceStore;
    private boolean isNudgeShown;
    /**
     * Counts schedulePrayerAlarms runs in this process that got past the empty-table check. While
     * it is 0, a stored ORIG_DST that differs from isDstActive is not treated as a DST change.
     */
    private static int prayerAlarmCount = 0;
    private static int dailyAlarmCount = 0;
    /**
     * Static cache of the yearly prayer rows loaded in updatePrayerTimesDisplay. It outlives the
     * activity and is reloaded only when the stored city changes or the cache is null or empty.
     */
    private static List prayerTimingsList;
    /**
     * Pairs with distanceUnit: 1000 metres make one km.
     */
    public static float metersPerDistanceUnit = 1000f;
    public static String distanceUnit = "km";
    public static int searchResultLimit = 10;
    public static float mapZoomLevel = 15f;
    private DrawerLayout drawerLayout;

    /**
     * Both launchers are registered as field initializers because registerForActivityResult must
     * be called before the activity reaches STARTED. Each one forwards the granted flag to its
     * handler method below.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    result -> onNotificationPermissionResult(result)
            );

    private final ActivityResultLauncher<String> storagePermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    result -> onStoragePermissionResult(result)
            );

    /*+--------------------------------------------------------------------------------------
     *  This method is called on startup
     *--------------------------------------------------------------------------------------*/
    private void initializeApp() {
        try {
            // Prepares the app database before any screen reads from it. If this throws, the
            // exception is logged and the preference step below is skipped.
            DatabaseCopier.getInstance(context).createDatabase();

            // The INITIALIZED_PREFERENCES flag makes writing the default settings a one-time step.
            // The flag is set only after setDefaultPreferences returns, so an exception there
            // leaves it unset and the defaults are tried again on the next launch.
            if (!preferenceStore.getBoolean("INITIALIZED_PREFERENCES")) {
                MySettingsActivity.setDefaultPreferences(context);
                preferenceStore.putBoolean("INITIALIZED_PREFERENCES", true);
            }
        } catch (Exception e) {
            LogHelper.logError(logTag, "InitializeAppForStartup", e);
        } finally {
            // Placed in finally so the buttons and text views are bound and clickable even when
            // database or preference setup throws.
            bindViews();
        }
    }
    /*+--------------------------------------------------------------------------------------
     * This method is called in onCreate() (if app does not have Notification permission).
     * It asks for Notification Access
     *--------------------------------------------------------------------------------------*/
    private void askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33, TIRAMISU). On
        // older versions this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (PermissionUtils.hasNotificationPermission(context)) {
                return;
            }
            LogHelper.logInfo(
                    logTag,
                    "askNotificationPermission",
                    "Looking for permission: Granted"
            );

            // shouldShowRequestPermissionRationale returns true after the user has denied the
            // permission once without choosing not to be asked again. In that case an explanation
            // dialog is shown; otherwise the system request is launched directly.
            if (shouldShowRequestPermissionRationale(
                    android.Manifest.permission.POST_NOTIFICATIONS)) {

                new app.masjid.actions.DialogHelper(context).showMessageDialog(
                        getString(R.string.notification_permission_rationale),
                        "Notifications Permission", 0, true,
                        "Yes",
                        "No, Thanks"
                );

            } else {
                requestNotificationPermission();
            }
        }
    }
    /**
     * On success the toast shows backup.backupPath, which is read after backupAttachedDatabase
     * returns; on failure a fixed message is shown. Called from the backup menu item when storage
     * permission is already held, or from onStoragePermissionResult once it is granted.
     */
    private void backupDatabase() {
        DatabaseBackup backup = new DatabaseBackup(context);

        if (backup.backupAttachedDatabase()) {
            ToastUtils.showLayoutToast(context, backup.backupPath);
        } else {
            ToastUtils.showLayoutToast(context, "Unable to backup DB.");
        }
    }
    /*+--------------------------------------------------------------------------------------
     * This method checks if DST has changed, and shows relevant notifications
     *--------------------------------------------------------------------------------------*/
    private void checkDstChange() {
        preferenceStore.getBoolean("IS_DST_CONFIRMED");

        // DST_OFFSET is the daylight saving offset in milliseconds and is 0 outside DST. Example:
        // an offset of 3600000 with isDstActive false shows dst_notice, and an offset of 0 with
        // isDstActive true shows dst_back. When the two states match, nothing is shown.
        if (!isDstWarningShown && calendar.get(Calendar.DST_OFFSET) > 0
                && !isDstActive) {

            // The indefinite duration keeps the notice on screen until it is dismissed, for
            // example through its OK action.
            SnackbarHelper s = new SnackbarHelper(context,
                    getString(R.string.dst_notice),
                    getString(R.string.ok_text));
            s.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
            s.setTextColor(Color.BLACK);
            s.setTextSize(15);
            s.setDuration(Snackbar.LENGTH_INDEFINITE);
            s.show();

            isDstWarningShown = true;
        } else if (!isDstWarningShown && calendar.get(Calendar.DST_OFFSET) == 0
                && isDstActive) {

            // Colours are swapped compared with the notice above: black background with
            // accent-coloured text.
            SnackbarHelper s = new SnackbarHelper(context,
                    getString(R.string.dst_back),
                    getString(R.string.ok_text));
            s.setBackgroundColor(Color.BLACK);
            s.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            s.setTextSize(15);
            s.setDuration(Snackbar.LENGTH_INDEFINITE);
            s.show();

            isDstWarningShown = true;
        }
    }
    /**
     * Notifications have to have its Notification Channel created. This created two notification channels if they
     * don't already exists.
     */
    private void createNotificationChannels() {
        // Builds two channel specs: "otd_notification" with a cyan light, and
        // "otd_notification_vibrate" with vibration and no light colour set here.
        List<ReminderSettings> channelList = new ArrayList<>();
        ReminderSettings reminder = new ReminderSettings("otd_notification", getString(R.string.notification_channel_1_name), getString(R.string.notification_channel_1_info));
        reminder.setLightColor(Color.CYAN);
        channelList.add(reminder);
        reminder = new ReminderSettings("otd_notification_vibrate", getString(R.string.notification_channel_2_name), getString(R.string.notification_channel_2_info));
        reminder.setVibrate(true);
        channelList.add(reminder);

        // Create the NotificationChannel, but only on API 26+ because the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            for (ReminderSettings ch : channelList) {
                // getChannelId() supplies the channel id, getChannelName() the visible name and
                // getDescription() the description. Once created, a channel's id must stay stable; a
                // new id makes a separate channel with its own user settings.
                NotificationChannel channel = new NotificationChannel(ch.getChannelId(), ch.getChannelName(), importance);
                channel.setDescription(ch.getDescription());
                channel.enableLights(true);
                // Falls back to green whenever no colour is stored (zero).
                channel.setLightColor(ch.getLightColor() != 0 ? ch.getLightColor() : Color.GREEN);
                if (ch.isVibrate()) {
                    channel.enableVibration(true);
                    // Vibration patterns alternate off and on durations, starting with a delay:
                    // wait 1000 ms, vibrate 500 ms, pause 1000 ms, vibrate 500 ms.
                    channel.setVibrationPattern(new long[]{1000, 500, 1000, 500});
                }
                // Register the channel with the system. You can't change the importance or other notification behaviors after this.
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                // This runs on every onResume. Creating a channel whose id already exists does not
                // reset its importance or the user's changes, so repeated calls leave an existing
                // channel's user settings in place.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    /*+--------------------------------------------------------------------------------------
     * This method sets UI of buttons on UI
     *--------------------------------------------------------------------------------------*/
    private void styleButtons() {
        List<ImageButton> buttons = Arrays.asList(
                nearbyButton,
                websiteButton,
                mapButton,
                favoritesButton,
                prayersButton,
                addButton,
                dateConverterButton,
                tasbihButton
        );

        // Each button is passed to AnimationHelper.startSpinner, in the list order above.
        for (ImageButton button : buttons) {
            buttonStyler.startSpinner(button);
        }
    }
    /*+--------------------------------------------------------------------------------------
     * This method Initializes the app after Update. This method will be called when the
     * app version has changed for the first time.
     *--------------------------------------------------------------------------------------*/
    private void onAppUpdated(int versionCode) {
        LogHelper.logInfo(logTag, "initializeAfterUpdate", "App version changed. Hence we need to do new registration and store it on server.");

        // Passes true here, while the normal startup path in onCreate passes false.
        deviceRegistrar.syncRegistration(true);

        PrayerTimingsReceiver prayerTimingsReceiver = new PrayerTimingsReceiver();
        // Cancels the existing prayer alarm, so the scheduling in onResume after a version change
        // starts without it.
        prayerTimingsReceiver.cancelAlarm(context);
        // Stored last. If an earlier step throws, the exception reaches onCreate's catch, the
        // stored version stays old, and this update path runs again on the next creation.
        preferenceStore.putInt("App_Version", versionCode);
    }
    /*+--------------------------------------------------------------------------------------
     * This method loads the Masjid Subscribed ids from Shared_Preferences and Masjid Ids
     * from database.
     *--------------------------------------------------------------------------------------*/
    private void loadSubscribedMasjids() {
        String subscribedIds = this.preferenceStore.getString("SUBSCRIBED_MASJIDS");
        // split drops trailing empty strings but keeps inner ones, and removeAll clears the rest.
        // Example: "12,,7," gives ["12", "", "7"], then ["12", "7"]; an empty preference gives
        // [""], then an empty list. The ArrayList copy is needed because the fixed-size list from
        // Arrays.asList rejects removeAll when there is something to remove.
        subscribedMasjidIds = new ArrayList<>(Arrays.asList(subscribedIds.split(",")));
        subscribedMasjidIds.removeAll(Arrays.asList("", null));

        // Rebuilt from the favorites table each time, so a favorite removed elsewhere is gone
        // after the next resume.
        favoriteMasjidIds = new ArrayList<>();

        FavoritesDataSource favoritesDataSource = new FavoritesDataSource(context);
        List<FavoriteItem> favoriteItems = favoritesDataSource.getFavorites();

        for (FavoriteItem favoriteItem : favoriteItems) {
            // Ids come from the favorites table, not from the subscriptions preference. The two lists are
            // not position-aligned.
            favoriteMasjidIds.add(String.valueOf(favoriteItem.getMasjidId()));
        }

        favoriteMasjidIds.removeAll(Arrays.asList("", null));
    }
    private void onNotificationPermissionResult(@NonNull Boolean granted) {

        // Both flags are written whatever the answer. ASKED records that the request ran, and
        // GRANTED holds the latest result.
        preferenceStore.putBoolean(
                "NOTIFICATION_PERMISSION_ASKED",
                true
        );

        preferenceStore.putBoolean(
                "NOTIFICATION_PERMISSION_GRANTED",
                granted
        );

        if (!granted) {
            ToastUtils.showLayoutToast(
                    context,
                    "No worries. You can turn on later in Device Settings."
            );
        }
    }

    private void onStoragePermissionResult(@NonNull Boolean granted) {

        preferenceStore.putBoolean(
                "STORAGE_PERMISSION_ASKED",
                true
        );

        preferenceStore.putBoolean(
                "STORAGE_PERMISSION_GRANTED",
                granted
        );

        // A grant goes straight on to the backup, since this launcher is only started from the
        // backup menu item.
        if (granted) {
            backupDatabase();
        } else {
            ToastUtils.showLayoutToast(
                    context,
                    "No worries. You can turn on later in Device Settings."
            );
        }
    }
    private void requestNotificationPermission() {
        // The result arrives asynchronously in onNotificationPermissionResult through the launcher
        // field.
        notificationPermissionLauncher.launch(
                Manifest.permission.POST_NOTIFICATIONS
        );
    }
    /*+--------------------------------------------------------------------------------------
     * This method puts View to the corresponding Objects
     *--------------------------------------------------------------------------------------*/
    private void bindViews() {
        try {
            // Every id must exist in main_screen. A missing one leaves a null field, the first
            // setOnClickListener on it throws, and the catch logs the error, leaving the buttons
            // after it without listeners.
            nearbyButton = findViewById(R.id.nav_nearby_masjids);
            websiteButton = findViewById(R.id.nav_add_masjid2);
            mapButton = findViewById(R.id.nav_time_masjids_map);
            favoritesButton = findViewById(R.id.nav_favorite_masjids);
            prayersButton = findViewById(R.id.nav_time_prayers);
            addButton = findViewById(R.id.nav_add_masjid);
            tasbihButton = findViewById(R.id.nav_tasbih);
            dateConverterButton = findViewById(R.id.nav_date_converter);
            prayerTimeText = findViewById(R.id.txtShowTime);
            cityCountryText = findViewById(R.id.txtCityCountry);

            nearbyButton.setOnClickListener(this);
            websiteButton.setOnClickListener(this);
            mapButton.setOnClickListener(this);
            favoritesButton.setOnClickListener(this);
            prayersButton.setOnClickListener(this);
            addButton.setOnClickListener(this);
            tasbihButton.setOnClickListener(this);
            dateConverterButton.setOnClickListener(this);

            // isUiLoaded is static and is set only here. After the first successful bind in a
            // process, styleButtons is skipped whenever the activity is recreated.
            if (!isUiLoaded) {
                this.styleButtons();
                isUiLoaded = true;
            }
        } catch (Exception e) {
            LogHelper.logError(logTag, "loadUserInterFace", e);
        }
    }
    /*+--------------------------------------------------------------------------------------
     * This method checks if Daily Alarm is Set and will set it if required
     *--------------------------------------------------------------------------------------*/
    private void scheduleDailyAlarm() {
        DailyAlarmReceiver dailyAlarmReceiver = new DailyAlarmReceiver();
        flagPreferences.getBoolean("ORIG_DEBUG_VALUE");
        // checkAndResetFlag is given the IS_ALARM_SET flag and the ALARM_APP_VERSION key. Its
        // result decides whether an existing alarm is checked (true) or a new one is set straight
        // away (false).
        boolean alarmSet = AppVersionHelper.checkAndResetFlag(context, "IS_ALARM_SET", "ALARM_APP_VERSION");

        if (alarmSet) {
            Intent intentCheck = new Intent(context, DailyAlarmReceiver.class);
            intentCheck.setAction(context.getString(R.string.daily_alarm_action));

            // PendingIntent matching compares the request code and the intent's action, component,
            // data, type and categories, but not extras. So request code 98745 and
            // daily_alarm_action must equal the values used when the alarm was scheduled. A null
            // return is taken to mean no matching alarm exists.
            PendingIntent doesIntentExist = PendingIntent.getBroadcast(context, 98745, intentCheck, AppUtils.getPendingIntentFlagsMutable());
            alarmSet = doesIntentExist != null;
            LogHelper.logInfo(logTag, "setDailyAlarm", String.format("Pending Intent exists? %s", alarmSet));

            // When the flag said set but no matching intent was found, cancelAlarm runs first.
            // Because alarmSet is now false, the block below then sets the alarm again.
            if (!alarmSet) {
                dailyAlarmReceiver.cancelAlarm(context);
            }
        }

        // Reached with alarmSet false either from the flag or from the failed lookup above.
        if (!alarmSet) {
            dailyAlarmReceiver.setAlarm(context);
        }

        // ALARM_TIME is logged on every call, whether or not this call set an alarm.
        String alarmMessage = String.format("Daily alarm was set at - %s", preferenceStore.getString("ALARM_TIME"));
        LogHelper.logInfo(logTag, "setAlarm", alarmMessage);
        flagPreferences.putBoolean("ORIG_DEBUG_VALUE", originalDebugValue);
        dailyAlarmCount++;
    }
    /*+--------------------------------------------------------------------------------------
     * This method reads shared_preferences for Set/Not set the Prayer Timings Alarm
     *--------------------------------------------------------------------------------------*/
    private void schedulePrayerAlarms() {
        int prayers = prayerTimingsRepository.countTimings();

        // With no stored timings there is nothing to schedule. The method returns before any
        // alarm, ORIG_DST or counter change.
        if (!(prayers > 0)) {
            return;
        }

        // Six names, matching the loop bound below. Each Asr variant has its own PT_SALAH_NAME_
        // key.
        final String[] prayerNames = { "Fajar", "Duhr", "Asr (Shafi)", "Asr (Hanafi)", "Magrib",  "Isha" };
        PrayerTimingsReceiver prayerTimingsReceiver = new PrayerTimingsReceiver();
        boolean existingDst = flagPreferences.getBoolean("ORIG_DST");

        // Example: ORIG_DST stored false, isDstActive now true and one earlier run in this process
        // give dstChanged true. On the first run in a process prayerAlarmCount is 0, so the same
        // difference is ignored.
        boolean dstChanged = (existingDst != isDstActive) && prayerAlarmCount > 0;
        boolean alarmSet = AppVersionHelper.checkAndResetFlag(context, "PT_IS_ALARM_SET", "PT_ALARM_APP_VERSION");

        // A DST change cancels the current alarm and forces alarmSet to false, so the enable check
        // below sets it again.
        if (dstChanged && alarmSet) {
            prayerTimingsReceiver.cancelAlarm(context);
            alarmSet = false;
        }

        if (alarmSet) {
            Intent tempIntent = new Intent(context, PrayerTimingsReceiver.class);
            tempIntent.setAction(context.getString(R.string.prayer_timings_action));
            // Same matching rule as the daily alarm: request code 786 and prayer_timings_action must
            // equal the values of the scheduled prayer intent.
            PendingIntent alarmTest = PendingIntent.getBroadcast(context, 786, tempIntent, AppUtils.getPendingIntentFlagsMutable());
            alarmSet = alarmTest != null;
            LogHelper.logInfo(logTag, "setPrayerTimeAlarm", String.format("Pending Intent exists? %s", alarmSet));

            if (!alarmSet) {
                prayerTimingsReceiver.cancelAlarm(context);
            }
        }

        // Four cases: enabled without an alarm sets one, and disabled with an alarm cancels it.
        // Enabled with an alarm, and disabled without one, change nothing.
        if (isPrayerAlarmEnabled && !alarmSet) {
            prayerTimingsReceiver.setAlarm(context, null);
        } else if (!isPrayerAlarmEnabled && alarmSet) {
            prayerTimingsReceiver.cancelAlarm(context);
        }

        // The stored DST state is what the next run compares against to detect a change.
        flagPreferences.putBoolean("ORIG_DST", isDstActive);
        prayerAlarmCount++;

        if (isPrayerAlarmEnabled) {
            String alertTimeText = preferenceStore.getString("PT_ALARM_TIME");
            LogHelper.logInfo(logTag, "setPrayerTimeAlarm", alertTimeText);

            // The text read from PT_ALARM_TIME is logged first. The variable is then reused to
            // build a table of the six stored per-prayer times.
            alertTimeText = "";
            for(int i = 0; i < 6; i++) {
                // %-7s left-justifies each name and pads it to seven characters, so "Fajar"
                // becomes "Fajar  ". Longer names such as "Asr (Shafi)" print in full. Each entry
                // starts on a new line.
                alertTimeText = alertTimeText + String.format("\n%-7s - %s", prayerNames[i], preferenceStore.getString("PT_SALAH_NAME_" + prayerNames[i]));
            }

            LogHelper.logInfo(logTag, "setPrayerTimeAlarm", alertTimeText);
        }
    }
    /*+--------------------------------------------------------------------------------------
     * This method shows the Hijri date and today's prayer timings on main screen
     *--------------------------------------------------------------------------------------*/
    private void updatePrayerTimesDisplay() {
        DateDisplay today = AppUtils.createDatePairFromCalendar(calendar);
        // The Hijri date comes from the calendar captured in onCreate.
        prayerTimeText.setText(today.fullHijriDate);

        String cityCountry = preferenceStore.getString("PT_CITY_COUNTRY");

        // A city change is detected only when both the stored value and the previously shown value
        // are non-blank and differ, ignoring case. The cached rows are then dropped, so the block
        // below reloads them for the new city.
        if (!AppUtils.isBlank(cityCountry) && !AppUtils.isBlank(currentCityCountry) && !cityCountry.equalsIgnoreCase(currentCityCountry)) {
            prayerTimingsList = null;
            LogHelper.logInfo(logTag, "", String.format("Previous City: %-20s New City: %s", currentCityCountry, cityCountry));
        }

        currentCityCountry = cityCountry;
        cityCountryText.setVisibility(!currentCityCountry.isEmpty() ? View.VISIBLE : View.GONE);

        // Loads from the database only when a city is stored and the static cache is null or
        // empty, so later resumes reuse the cached rows.
        if (!currentCityCountry.isEmpty() && (prayerTimingsList == null || prayerTimingsList.size() == 0)) {
            PrayerTimesDataSource prayersRepository = new PrayerTimesDataSource(context);
            prayerTimingsList = prayersRepository.getPrayerTimings();
            LogHelper.logInfo(logTag, "", String.format("Prayer List size is: %s", prayerTimingsList.size()));

            // Fewer than 365 rows counts as an incomplete year. The city preference is blanked,
            // the text is hidden and the stored timings are deleted, so later calls see no city
            // until timings are stored again. The short list stays cached, so the display check
            // below skips it.
            if (prayerTimingsList.size() < 365) {
                preferenceStore.putString("PT_CITY_COUNTRY", "");
                cityCountryText.setVisibility(View.GONE);
                prayersRepository.clearTimings();
                LogHelper.logInfo(logTag, "", "Deleted Prayer Timings because of abnormal size.");
            }
        }

        if (!currentCityCountry.isEmpty() && prayerTimingsList != null && prayerTimingsList.size() >= 365) {
            PrayerCalculator prayer = new PrayerCalculator(prayerTimingsList);
            // DAY_OF_YEAR is 1-based, while loadDay takes a 0-based row index: 1 February gives 32
            // - 1 = 31.
            prayer.loadDay(calendar.get(Calendar.DAY_OF_YEAR) - 1);
            String todaysPrayersList = AppUtils.join(prayer.entryLabels, " | ");
            // Labels are joined with " | ", so three labels A, B and C show as "A | B | C". An
            // empty label list shows no_prayer_timings instead.
            cityCountryText.setText(prayer.entryLabels.size() > 0 ? getString(R.string.prayers_for_today, todaysPrayersList) : getString(R.string.no_prayer_timings));
        }
    }
    /*+--------------------------------------------------------------------------------------
     * This method verifies if the Asr Method is changed in settings and if changed, will reset
     * the alarm so that Prayer alarm can be rescheduled.
     *--------------------------------------------------------------------------------------*/
    private void verifyAsrMethodChange() {
        if (prayerTimingsRepository.countTimings() > 0 && isPrayerAlarmEnabled && !AppUtils.isBlank(MySettingsActivity.asrNotifications) && !asrMethod.equalsIgnoreCase(MySettingsActivity.asrNotifications)) {
            LogHelper.logInfo(logTag, "verifyAsrMethodChange", String.format("Original:%-10s New:%-5s", MySettingsActivity.asrNotifications, asrMethod));
            // Copying asrMethod into asrNotifications makes the condition false on later calls
            // until the two differ again, so the rebuild happens once per change.
            MySettingsActivity.asrNotifications = asrMethod;

            PrayerTimingsReceiver prayerTimingsReceiver = new PrayerTimingsReceiver();
            // Cancel first, then set, so the prayer alarm scheduled before the Asr change is
            // replaced.
            prayerTimingsReceiver.cancelAlarm(context);
            prayerTimingsReceiver.setAlarm(context, null);
        }
    }

    @Override
    public void onResult(boolean confirm) {
        if (confirm) {
            requestNotificationPermission();
        }
    }

    @Override
    public void onError(String strCallingActivity) {

    }

    @Override
    public void onComplete() {

    }
    /*+--------------------------------------------------------------------------------------
     * This method shows a Snackbar alert in the Start of the New year
     *--------------------------------------------------------------------------------------*/
    public void showNewYearNudge() {
        // A new calendar year turns the persisted nudge flag on. Loading the prayer times again
        // (MasjidSearch) clears it; until then each new activity instance shows the nudge again.
        if (preferenceStore.getInt("PT_CURRENT_YEAR") != calendar.get(Calendar.YEAR)) {
            // Storing the current year makes this branch run once per calendar year, turning the
            // nudge flag on.
            preferenceStore.putInt("PT_CURRENT_YEAR", calendar.get(Calendar.YEAR));
            preferenceStore.putBoolean("PT_NUDGE_FOR_NEW_YEAR", true);
        }

        // Requires stored timings. isNudgeShown stops repeats across resumes of the same activity
        // instance.
        if (!isNudgeShown && preferenceStore.getBoolean("PT_NUDGE_FOR_NEW_YEAR") && prayerTimingsRepository.countTimings() > 0) {
            SnackbarHelper s = new SnackbarHelper(context,
                    getString(R.string.new_year_nudge),
                    getString(R.string.ok_text),
                    ContextCompat.getColor(context, R.color.colorAccent),
                    Color.BLACK, 15,
                    Snackbar.LENGTH_INDEFINITE);
            s.show();

            isNudgeShown = true;
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, so Back only leaves the screen when the drawer is
        // already closed.
        DrawerLayout drawer = findViewById(R.id.drawer_main_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /*+--------------------------------------------------------------------------------------
     * This method is called when one of the buttons is clicked on UI
     *--------------------------------------------------------------------------------------*/
    @Override
    public void onClick(View view) {
        try {
            // Each screen button first stores its MainSection in the shared static currentSection,
            // then starts the matching activity. Any exception from a launch is logged and the
            // click is dropped.
            switch (view.getId()) {
                case R.id.nav_nearby_masjids:
                    MainActivity.currentSection = MainSection.NEARYOU;
                    // FLAG_ACTIVITY_SINGLE_TOP reuses NearestMasjids when it is already at the top
                    // of the task, so no second copy is started.
                    Intent intent = new Intent(context, NearestMasjids.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                case R.id.nav_time_prayers:
                    MainActivity.currentSection = MainSection.PRAYERS;
                    startActivity(new Intent(context, PrayersTimings.class));
                    break;
                case R.id.nav_add_masjid:
                    MainActivity.currentSection = MainSection.ADD;
                    startActivity(new Intent(context, AddMasjid.class));
                    break;
                case R.id.nav_favorite_masjids:
                    MainActivity.currentSection = MainSection.FAVORITES;
                    startActivity(new Intent(context, FavoriteMasjids.class));
                    break;
                case R.id.nav_time_masjids_map:
                    MainActivity.currentSection = MainSection.MAP;
                    startActivity(new Intent(context, MasjidsOnMap.class));
                    break;
                case R.id.nav_date_converter:
                    MainActivity.currentSection = MainSection.DATECONVERTER;
                    startActivity(new Intent(context, DateConverter.class));
                    break;
                case R.id.nav_tasbih:
                    MainActivity.currentSection = MainSection.TASBIH;
                    startActivity(new Intent(context, Tasbih.class));
                    break;
                case R.id.nav_add_masjid2:
                    // The website button opens a page through IntentHelper and leaves
                    // currentSection unchanged.
                    Intent browserIntent = shareHelper.createWebIntent("https://www.website.example");
                    startActivity(browserIntent);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogHelper.logError(logTag, "onClick", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // setContentView must run before any findViewById here or in bindViews. context is
            // assigned next because every helper below is built with it.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main_screen);
            context = this;
            calendar = Calendar.getInstance();
            LocationChecker locationProvider = new LocationChecker(this);

            buttonStyler = new AnimationHelper(context, 0);
            EulaDialog eulaDialog = new EulaDialog(this);
            // showEulaDialog is called on every creation of this activity.
            eulaDialog.showEulaDialog();

            shareHelper = new IntentHelper(this);
            connectivityChecker = new NetworkChecker(this);

            // When GPS is off, LocationChecker's prompt to enable location is shown.
            if (!locationProvider.isGpsEnabled()) {
                locationProvider.promptEnableLocation();
            }

            deviceCapabilities = new DeviceFeatures(context);

            // Receives the "registrationComplete" broadcast and logs the registration result.
            serverReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Builds its own DeviceRegistrar from the broadcast's Context, reads the
                    // completion flag, then resets it before logging the value it read.
                    DeviceRegistrar deviceRegistrar = new DeviceRegistrar(context);
                    boolean flag = deviceRegistrar.isRegistrationComplete();
                    deviceRegistrar.resetRegistration();
                    LogHelper.logInfo("OTD-Debug", "onReceive", String.format("BroadcastReceiver - Server - %s", flag));
                }
            };

            // AppConfig.loggingEnabled is a static flag, so device info is logged only on the
            // first creation in a process.
            if (!AppConfig.loggingEnabled) {
                LogHelper.logInfo(logTag, "onCreate", AppUtils.getDeviceInfo(context, "\n"));
                AppConfig.loggingEnabled = true;
            }

            // The stores below must exist before the version check and initializeApp, because both
            // read or write preferences.
            StartupInitializer.initialize(context);
            deviceRegistrar = new DeviceRegistrar(this);
            prayerTimingsRepository = new PrayerTimesDataSource(context);
            flagPreferences = new ActivityPreferenceStore(this);
            preferenceStore = new PreferenceStore(this);

            // A changed app version runs onAppUpdated and clears the DST confirmation and the
            // warning count. An unchanged version only syncs registration with false.
            if (!AppVersionHelper.isAppVersionCurrent(context)) {
                PackageInfo packageInfo = AppVersionHelper.getPackageInfo(this);
                onAppUpdated(packageInfo.versionCode);
                preferenceStore.putBoolean("IS_DST_CONFIRMED", false);
                preferenceStore.putInt("TIMES_DST_WARNING", 0);
            } else {
                deviceRegistrar.syncRegistration(false);
            }

            // Runs after preferenceStore is created because it reads INITIALIZED_PREFERENCES.
            initializeApp();

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            drawerLayout = findViewById(R.id.drawer_main_layout);
            // The toggle ties the toolbar's navigation icon to the drawer. syncState sets the icon
            // to match whether the drawer is open or closed.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // Comes last, so the permission prompt starts only when the rest of onCreate
            // succeeded. An earlier exception skips it.
            askNotificationPermission();
        } catch (Exception e) {
            LogHelper.logError(logTag, "onCreate", e);
        }
    }

    /*+--------------------------------------------------------------------------------------
     *  This method creates the options menu items for this Activity during startup
     *--------------------------------------------------------------------------------------*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.main_menu, menu);
            MenuController.showScreen(MenuController.MenuScreen.MAIN, menu);

            MenuItem nfcItem = menu.findItem(R.id.action_nfc);
            MenuItem backupItem = menu.findItem(R.id.action_backup);

            // The NFC item stays visible only when the device has NFC and
            // DeviceFeatures.isSupported is true; otherwise it is hidden.
            if (deviceCapabilities.hasNfc() && deviceCapabilities.isSupported()) {
                nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            } else {
                nfcItem.setVisible(false);
            }

            // The backup item is hidden every time the menu is created here.
            backupItem.setVisible(false);

        } catch (Exception e) {
            LogHelper.logError(logTag, "onCreateOptionsMenu", e);
        }

        // Returns true even after an exception, so the menu is still shown with whatever was
        // inflated.
        return true;
    }

    /*+--------------------------------------------------------------------------------------
     * This method checks if which menu item is selected by user.
     *--------------------------------------------------------------------------------------*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_nfc) {
            startActivity(new Intent(context, TouchToShareApp.class));
        } else if (id == R.id.action_announcements) {
            startActivity(new Intent(context, Announcements.class));
        } else if (id == R.id.action_backup) {
            // Without storage permission, the request goes through storagePermissionLauncher, and
            // onStoragePermissionResult runs the backup if permission is granted. With the
            // permission already held, the backup runs now.
            if (!PermissionUtils.hasStoragePermission(context)) {
                storagePermissionLauncher.launch(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );
            } else {
                backupDatabase();
            }
        }

        // The return value comes from the superclass, including for items handled above.
        return super.onOptionsItemSelected(item);
    }
    /*+--------------------------------------------------------------------------------------
     *  This method is called when the activity is paused
     *--------------------------------------------------------------------------------------*/
    @Override
    protected void onPause() {
        try {
            isPaused = true;
            super.onPause();
            // onResume registers the receiver again.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(serverReceiver);
        } catch (Exception e) {
            LogHelper.logError(logTag, "onPause", e);
        }
    }
    /*+--------------------------------------------------------------------------------------
     * This method is called when the app is resumed
     *--------------------------------------------------------------------------------------*/
    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Settings are read again first, so the alarm and display steps below run with current
            // values.
            MySettingsActivity.loadPreferences(context);

            if (!connectivityChecker.isOnline()) {
                ToastUtils.showLayoutToast(this, getString(R.string.no_internet_access));
            } else if (!((Activity) context).isFinishing()) {
                // Prompts are not shown offline or on an activity that is already finishing.
                new GpsInstallPrompt(context).checkAndShow();
                new RatePrompt(context).checkAndShow();
            }

            // Registered here and unregistered in onPause, giving one registration for each
            // resume.
            LocalBroadcastManager.getInstance(this).registerReceiver(serverReceiver, new IntentFilter("registrationComplete"));
            // Channels are created before alarms are scheduled, because notifications posted on
            // API 26 and later need their channel to exist.
            createNotificationChannels();
            // schedulePrayerAlarms runs before verifyAsrMethodChange, and both can cancel and set
            // the prayer alarm during a single resume.
            schedulePrayerAlarms();
            verifyAsrMethodChange();
            scheduleDailyAlarm();

            updatePrayerTimesDisplay();
            checkDstChange();

            showNewYearNudge();
            loadSubscribedMasjids();

            // A stored announcement is read, both keys are blanked, and then the dialog is shown.
            // Each stored announcement is therefore displayed once, even if the screen resumes
            // again.
            if (!AppUtils.isBlank(preferenceStore.getString("ANNOUNCEMENT_BY"))) {
                String announcementBy = preferenceStore.getString("ANNOUNCEMENT_BY");
                String announcementText = preferenceStore.getString("ANNOUNCEMENT_TEXT");
                preferenceStore.putString("ANNOUNCEMENT_BY", "");
                preferenceStore.putString("ANNOUNCEMENT_TEXT", "");

                new app.masjid.actions.DialogHelper(context).showMessageDialog(announcementText, announcementBy, 20, true);
            }
        } catch (Exception e) {
            LogHelper.logError(logTag, "onResume", e);
        }
    }
    /*+--------------------------------------------------------------------------------------
     *  This method is called to save the instance state of the activity
     *--------------------------------------------------------------------------------------*/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    /*+--------------------------------------------------------------------------------------
     *  This method is called when the activity is started
     *--------------------------------------------------------------------------------------*/
    @Override
    public void onStart() {
        super.onStart();
    }
    /*+--------------------------------------------------------------------------------------
     *  This method is called when the activity is Stopped
     *--------------------------------------------------------------------------------------*/
    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Exception e) {
            LogHelper.logError(logTag, "onStop", e);
        }
    }

    /*
     * This interface method, gets called when one of navigation menus are selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Items with no matching id still close the drawer. Returning true marks the chosen item
        // as selected.
        int itemId = item.getItemId();
        if (itemId == R.id.nav_help) {
            startActivity(new Intent(context, HelpActivity.class));
        }  else if (itemId == R.id.nav_device_info) {
            String s = AppUtils.getDeviceInfo(context, "\n\n");
            app.masjid.actions.DialogHelper dialogHelper = new app.masjid.actions.DialogHelper(context);
            dialogHelper.showMessageDialog(s, "Device Info", 0, true);
        } else if (itemId == R.id.nav_about) {
            startActivity(new Intent(context, AboutApp.class));
        } else if (itemId == R.id.nav_share_app) {
            // Builds a share intent with a fixed title and a message that includes a store link.
            Intent shareIntent = shareHelper.createShareIntent(
                    "Share Masjid Finder App with your friends",
                    "Download the Free App! It is a great App to find nearest Masjids, Masjid Directory, Map and Prayer Timings. Search Masjid Finder on Google Play store or download from the link:\n\nhttp://play.google.com/store/apps/details?id=com.example.masjidfinder"
            );
            startActivity(shareIntent);
        } else if (itemId == R.id.nav_privacy_policy) {
            Intent browserIntent = shareHelper.createWebIntent("https://www.developer.example/CMF/PrivacyPolicy");
            startActivity(browserIntent);
        } else if (itemId == R.id.nav_islamic_events) {
            startActivity(new Intent(context, IslamicEvents.class));
        } else if (itemId == R.id.nav_saved_tasbihs) {
            startActivity(new Intent(context, TasbihSaved.class));
        } else if (itemId == R.id.nav_announcements) {
            startActivity(new Intent(context, Announcements.class));
        } else if (itemId == R.id.nav_settings) {
            startActivity(new Intent(context, MySettingsActivity.class));
        }

        // The drawer is closed after every choice, whether or not its id matched a branch above.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }
}

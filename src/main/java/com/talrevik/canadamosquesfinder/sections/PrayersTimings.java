/*
 * Shows the stored prayer timings one day per ViewPager page, with a countdown to the next prayer
 * that refreshes every second. onResume refreshes today and calendar, then loadTimings reads the
 * PT_* preferences and showTimings loads the timings once from PrayerTimesDataSource into the
 * static timingsList and PrayerCalculator. The static DayPagerAdapter and DailyTimingsFragment
 * read those same static fields, so the list must be loaded before the pager adapter is set.
 * Setting timingsList to null on back or before opening PrayerTimeSelection forces a reload on the
 * next visit. A Handler tick started in onAttachedToWindow calls updateRemainingTime on
 * whole-second boundaries until the window detaches.
 */
package com.talrevik.canadamosquesfinder.sections;

import app.address.DailyPrayerTimes;
import app.address.PrayerCalculator;

import app.adapters.PrayerArrayAdapter;

import app.callback.BooleanCallback;
import app.callback.DateCallback;

import app.data.PrayerTimesDataSource;

import app.masjid.actions.AppUtils;
import app.masjid.actions.DatePickerFragment;
import app.masjid.actions.DialogHelper;
import app.masjid.actions.LogHelper;
import app.masjid.actions.MenuController;
import app.masjid.actions.PreferenceStore;
import app.masjid.actions.ToastUtils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Shows the loaded prayer timings day by day, with a countdown to the next prayer.
 */
public class PrayersTimings extends AppCompatActivity implements View.OnClickListener, DateCallback, BooleanCallback {
    /**
     * Static so the static nested adapter and fragment, which have no outer instance, can reach
     * them.
     */
    private static Context context;
    private static Calendar calendar;
    private static PrayerCalculator timeCalculator;
    private static TextClock clockView;
    private static TextView countdownView, nextPrayerView, asrMethodView;
    /**
     * One DailyPrayerTimes per day, indexed by day of year minus one.
     */
    private static List timingsList;
    private static Date today;
    private static String tag, countdownFormat;
    private ViewPager pager;
    /**
     * currentDay is a 1-based day of year; dayCount is the number of loaded days and sets the page
     * count.
     */
    private static int currentDay, dayCount;
    /**
     * Static, so the Asr toast appears once per process rather than once per visit.
     */
    private static boolean asrWarningShown;
    private String location;
    /**
     * Set when the window detaches; the tick runnable checks it and stops re-posting itself.
     */
    private boolean detached;
    private Handler handler;
    private Runnable tickRunnable;
    private TextView dateView, dayView, hijriDateView;

    /**
     * Loads the day at position into the shared calculator, asks it for the next prayer, then
     * shows the current prayer key in the countdown label and the calculator's remaining time. On
     * an exception the remaining-time text is cleared.
     */
    public static void updateRemainingTime(int position) {
        try {
            if (timingsList == null || timingsList.isEmpty()) {
                // Skip the method if the timingsList is null or empty
                return;
            }

            // The calculator is shared with the day fragments, so loadDay must come right before
            // getNextPrayerTime to compute from this day.
            timeCalculator.loadDay(position);
            timeCalculator.getNextPrayerTime();
            countdownView.setText(String.format(countdownFormat, timeCalculator.getCurrentPrayerKey()));
            nextPrayerView.setText(timeCalculator.remainingTime);
        } catch (Exception e) {
            LogHelper.logError(tag, "calculateRemainingTime", e);
            nextPrayerView.setText("");
        }
    }

    /**
     * View pager adapter that shows one page of timings per day of the year.
     */
    public static class DayPagerAdapter extends FragmentStatePagerAdapter {

        public DayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            try {
                DailyTimingsFragment fragment = new DailyTimingsFragment();

                // Set the arguments
                Bundle bundle = new Bundle();
                // The day travels in the arguments Bundle, which the fragment still has when the
                // system recreates it.
                bundle.putInt("Day", position);
                fragment.setArguments(bundle);
                return fragment;
            } catch (Exception e) {
                LogHelper.logError("PrayerTimingsPagerAdapter", "getItem", e);
            }
            return null;
        }

        @Override
        public int getCount() {
            return dayCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            Calendar calendar = Calendar.getInstance();
            // Position 0 is January 1 of the current year; position 59 is day 60, March 1 in a
            // common year or February 29 in a leap year.
            calendar.set(Calendar.DAY_OF_YEAR, position + 1);
            return AppUtils.dayOfYearFormatter.format(calendar.getTime());
        }
    }

    public static class DailyTimingsFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = null;
            try {

                view = inflater.inflate(R.layout.fragment_daily_timings, container, false);
                // Retrieve the arguments
                int position = getArguments().getInt("Day");
                // Needs timingsList loaded; with an exception the inflated view is returned as it
                // stands, or null if inflation failed.
                DailyPrayerTimes day = (DailyPrayerTimes) timingsList.get(position);

                TextView label = (TextView) view.findViewById(R.id.day_label);
                label.setText(day.islamicDate);

                RecyclerView recycler = (RecyclerView) view.findViewById(R.id.recycler);
                // One column in portrait, two otherwise.
                recycler.setLayoutManager(new GridLayoutManager(context, AppUtils.isPortrait(context) ? 1 : 2));

                // loadDay must run before entries is read, since entries reflects the last loaded
                // day.
                timeCalculator.loadDay(position);
                RecyclerView.Adapter adapter = new PrayerArrayAdapter(context, timeCalculator.entries);
                recycler.setAdapter(adapter);
            } catch (Exception e) {
                LogHelper.logError("DailyPrayersTimings", "onCreateView", e);
            }
            return view;
        }
    }

    private void loadTimings() {

        PreferenceStore prefs = new PreferenceStore(context);

        location = prefs.getString("PT_CITY_COUNTRY");
        String origAsr = prefs.getString("PT_ORIG_ASR");

        // Any stored value other than "Hanafi" (ignoring case) is shown as Shafi.
        asrMethodView.setText(context.getString(R.string.prayer_nwth_type, !origAsr.equalsIgnoreCase("Hanafi") ? "Shafi" : "Hanafi"));

        // An empty PT_CITY_COUNTRY means no location was ever loaded, so the user is offered the
        // selection screen.
        if (location.isEmpty()) {
            showNoLocationDialog();
        } else {
            showTimings();

            // A pending Asr reload only triggers a reminder; the existing timings are still shown.
            boolean reload =  prefs.getBoolean("PT_ASR_RELOAD_REQUIRED");
            if (reload) {
                ToastUtils.showLayoutToast(context, getString(R.string.required_timings_reload));
            }

            if (!asrWarningShown) {
                ToastUtils.showToast(context, getString(R.string.asr_shadow));
                asrWarningShown = true;
            }

            if (MainActivity.isAdjustmentEnabled) {
                String adjusted;
                // Create a list to store the non-zero adjustment messages
                List<String> adjustmentsList = new ArrayList<>();

                // Each non-zero offset contributes its prayer's name and each zero contributes an
                // empty string; the single asrAdjustment drives both Asr entries.
                adjustmentsList.add((MainActivity.fajarAdjustment == 0) ? "" : "Fajar");
                adjustmentsList.add((MainActivity.shuruqAdjustment == 0) ? "" : "Shuruq");
                adjustmentsList.add((MainActivity.duhrAdjustment == 0) ? "" : "Duhr");
                adjustmentsList.add((MainActivity.asrAdjustment == 0) ? "" : "Asr (Hanafi)");
                adjustmentsList.add((MainActivity.asrAdjustment == 0) ? "" : "Asr (Shafi)");
                adjustmentsList.add((MainActivity.magribAdjustment == 0) ? "" : "Magrib");
                adjustmentsList.add((MainActivity.ishaAdjustment == 0) ? "" : "Isha");

                String list = AppUtils.join(adjustmentsList, ", ");

                // A non-blank list is wrapped in parentheses after two line breaks; a blank one is
                // passed on as it is.
                adjusted = (!AppUtils.isBlank(list)) ? String.format("\n\n(%s)", list) : list;

                ToastUtils.showLayoutToast(context, getString(R.string.auto_adjustment, adjusted));
            }
        }
    }

    private void showTimings(){
        // Reads the database only when nothing is cached, so returning to this screen reuses the
        // list.
        if (timingsList == null || timingsList.isEmpty()) {
            PrayerTimesDataSource dataSource = new PrayerTimesDataSource(context);
            timingsList = dataSource.getPrayerTimings();
            timeCalculator = new PrayerCalculator(timingsList);
        }

        if (timingsList == null || timingsList.isEmpty()) {
            showNoLocationDialog();
        } else {
            // Retrieve the total number of days from the timings.
            dayCount = timingsList.size();
            currentDay = calendar.get(Calendar.DAY_OF_YEAR);

            dateView.setText(String.format("%s", AppUtils.dateFormatter.format(today)));
            dayView.setText(String.format("(Day %s)", currentDay));
            // Day of year is 1-based, so January 1 (day 1) reads index 0.
            hijriDateView.setText(((DailyPrayerTimes) timingsList.get(currentDay - 1)).islamicDate);

            // Assign an Adapter to the view pager for it to work
            pager.setAdapter(new DayPagerAdapter(getSupportFragmentManager()));
            // Selecting today's page is posted 500 ms after setting the adapter, and reads the day
            // of year when it runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(calendar.get(Calendar.DAY_OF_YEAR) - 1);
                }
            }, 500);

            TextView locationLabel = (TextView) findViewById(R.id.location_label);
            // Appends "(DST)" after the location while MainActivity reports daylight saving time.
            locationLabel.setText(String.format("%s %s", location, MainActivity.isDstActive ?  "(DST)" : ""));
        }
    }

    private void showNoLocationDialog() {
        DialogHelper dialogHelper = new DialogHelper(context);
        String dlgMsg = getString(R.string.no_timings_loaded);

        dialogHelper.showConfirmDialog(dlgMsg, true, "", "");
    }

    /**
     * Handles the user's decision whether or not to proceed with the selection.
     *
     * @param isAccepted -  Confirmation
     */
    @Override
    public void onResult(boolean isAccepted) {
        // Accepting clears the cache so the new location's timings are read on return; declining
        // only shows a toast.
        if (isAccepted) {
            timingsList = null;
            Intent intent = new Intent(context, PrayerTimeSelection.class);
            startActivity(intent);
        } else {
            ToastUtils.showToast(context, getString(R.string.exit_failure));
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        handler = new Handler();
        // Each run updates the countdown for currentDay, then schedules itself at the next whole
        // second of uptime. Example: at uptime 12345 ms the next run is at 13000 ms.
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (detached) {
                    // After detaching, an already-posted run still fires once but stops here
                    // without re-posting.
                    return;
                } else {
                    updateRemainingTime(currentDay - 1);
                    long now = SystemClock.uptimeMillis();
                    long next = now + (1000 - now % 1000);
                    handler.postAtTime(tickRunnable, next);
                }
            }
        };
        tickRunnable.run();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the cache so the next visit reads the timings again.
        timingsList = null;
    }

    @Override
    public void onClick(View view) {
        try {
            if (view.getId() == R.id.date_picker) {

                // Use the current date as the default date in the picker
                final Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DATE);

                DatePickerFragment selectDate = new DatePickerFragment(context);
                DatePickerDialog datePicker = new DatePickerDialog(context, selectDate, year, month, day);
                selectDate.setDialog(datePicker);

                // The string is the fragment's tag in the fragment manager.
                selectDate.show(getSupportFragmentManager(), "Please Select...");
            }
        } catch (Exception e) {
            LogHelper.logError(tag, "onClick", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Set here because tag is static and shared with updateRemainingTime.
            tag = getClass().getSimpleName();
            context = this;
            setContentView(R.layout.activity_prayer_timings);

            LinearLayout timingsContainer = (LinearLayout) findViewById(R.id.timings_container);
            pager = (ViewPager) timingsContainer.findViewById(R.id.day_pager);

            clockView = (TextClock) timingsContainer.findViewById(R.id.clock_label);

            dateView = (TextView) timingsContainer.findViewById(R.id.date_label);
            dayView = (TextView) timingsContainer.findViewById(R.id.day_number);
            hijriDateView = (TextView) timingsContainer.findViewById(R.id.weekday_label);
            nextPrayerView = (TextView) timingsContainer.findViewById(R.id.next_prayer);
            countdownView = (TextView) timingsContainer.findViewById(R.id.countdown_label);
            asrMethodView = (TextView) timingsContainer.findViewById(R.id.asr_label);

            ImageView calendarTrigger = (ImageView) timingsContainer.findViewById(R.id.date_picker);
            calendarTrigger.setOnClickListener(this);

            // Set up the action bar
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.prayer_timings_label);
            }

            // Read once and used by updateRemainingTime to format the current prayer key.
            countdownFormat = getString(R.string.countdown_label);
        } catch (Exception e) {
            LogHelper.logError(tag, "onCreate", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_main, menu);
            MenuController.showScreen(MenuController.MenuScreen.PRAYER_TIMINGS, menu);
        } catch (Exception e) {
            LogHelper.logError(tag, "onCreateOptionsMenu", e);
        }

        return true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle action bar item clicks here.
            int id = item.getItemId();

            if (id == R.id.current_day) {
                // Jump to today's day of the year
                currentDay = calendar.get(Calendar.DAY_OF_YEAR);
                pager.setCurrentItem(currentDay - 1);
                updateRemainingTime(currentDay - 1);
            } else if (id == R.id.change_location) {
                // Clears the cache so the timings for the newly chosen location are read on
                // return.
                timingsList = null;
                Intent intent = new Intent(context, PrayerTimeSelection.class);
                startActivity(intent);
            }
        } catch (Exception e) {
            LogHelper.logError(tag, "onOptionsItemSelected", e);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        // Refreshed before loadTimings because showTimings reads today and calendar.
        today = new Date();
        calendar = Calendar.getInstance();
        loadTimings();
        super.onResume();
    }

    @Override
    public void onDateSelected(Calendar selectedDate) {
        // Only the day of year is kept, so the year picked is ignored; the countdown follows the
        // new currentDay on its next tick. Example: March 1 in a leap year gives day 61 and page
        // 60.
        currentDay = selectedDate.get(Calendar.DAY_OF_YEAR);
        pager.setCurrentItem(selectedDate.get(Calendar.DAY_OF_YEAR) - 1);
    }
}

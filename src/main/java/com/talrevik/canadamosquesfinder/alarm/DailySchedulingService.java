/*
 * Background job started by each daily alarm that refreshes the stored prayer timings once the
 * calendar month has moved on. onHandleIntent reads the month last fetched and the saved location
 * from PreferenceStore. If the month differs, it passes that location to
 * MasjidSearch.fetchTimings. The ActionCallback methods only log completion or failure.
 */
package com.talrevik.canadamosquesfinder.alarm;

import app.masjid.actions.LogHelper;
import app.masjid.actions.PreferenceStore;
import app.callback.ActionCallback;
import tasks.MasjidSearch;

import android.app.IntentService;
import android.content.Intent;

import java.util.Calendar;

public class DailySchedulingService extends IntentService implements ActionCallback {

    public DailySchedulingService() {
        // IntentService needs a name for its worker thread; it handles queued intents one at a
        // time and stops itself when the queue is empty.
        super("DailySchedulingService");
        LogHelper.logInfo("DailySchedulingService", "Constructor", "Service Initialized...");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            LogHelper.logInfo("DailySchedulingService", "onHandleIntent", "Running Daily Service.");
            PreferenceStore preferenceStore = new PreferenceStore(this);
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based, with January as 0, so PT_FETCHED_MONTH must be stored
            // on the same scale for the comparison below to hold.
            int currentMonth = calendar.get(Calendar.MONTH);
            int storedMonth = preferenceStore.getInt("PT_FETCHED_MONTH");
            int day = preferenceStore.getInt("PT_FETCHED_DAY");
            int year = preferenceStore.getInt("PT_FETCHED_YEAR");
            String zipcode = preferenceStore.getString("PT_CODE");
            String cityname = preferenceStore.getString("PT_CITY_NAME");
            String countryname = preferenceStore.getString("PT_COUNTRY_NAME");
            String cityCountry = preferenceStore.getString("PT_CITY_COUNTRY");
            String message = String.format("Current Month: %s | Saved Month: %s | Saved Day: %s | Saved Year: %s\n %s | %s | %s",
                    currentMonth, storedMonth, day, year, zipcode, cityname, countryname);
            // Refresh the prayer timings once the month has changed.
            if (currentMonth != storedMonth) {
                // For example, a stored 2 (March) and a current 3 (April) trigger a fetch with the
                // saved postal code, city and country; equal values skip it.
                MasjidSearch search = new MasjidSearch(this);
                search.fetchTimings(zipcode, cityname, countryname);
            }
        } catch (Exception ex) {
            // Any failure, including one thrown inside fetchTimings, is caught and only its
            // message is logged, so the service finishes without a retry.
            LogHelper.logErrorMessage("DailySchedulingService", "onHandleIntent", ex.getMessage());
        }
    }

    @Override
    public void onComplete() {
        LogHelper.logInfo("DailySchedulingService", "requestFinished", "Completed");
    }

    @Override
    public void onError(String errorMessage) {
        LogHelper.logErrorMessage("DailySchedulingService", "requestError", "Error out.");
    }


}

/*
 * Works out, for one entry in a list of DailyPrayerTimes, which prayer comes next and how long
 * remains until it. loadDay builds seven PrayerEntry rows and parses their times with
 * AppUtils.parseTimeOnDate, caching both per day index, then measures each time against now with
 * AppUtils.getTimeDifference. determineCurrentPrayer picks the first time whose start value is not
 * negative, so it relies on loadDay having set those PrayerTime fields. The chosen case then sets
 * the public key, time, label list and remaining-time text that callers read after loadDay
 * returns.
 */
package app.address;

import app.masjid.actions.AppUtils;
import app.masjid.actions.LogHelper;
import app.model.PrayerName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PrayerCalculator {

    /**
     * Read by index and cast to DailyPrayerTimes on each read, so every element must be of that
     * type.
     */
    private final List days;

    public List entries;

    private Date fajarDate, shuruqDate, duhrDate, asrHanafiDate, asrShafiDate,
            maghribDate, ishaDate;
    private PrayerTime fajarTime, shuruqTime, duhrTime, asrHanafiTime, asrShafiTime,
            maghribTime, ishaTime;
    private PrayerTime nextTime;

    public PrayerName currentPrayer;
    public String currentPrayerKey;
    public String nextPrayerTime;

    public String remainingTime;
    public List entryLabels;

    /**
     * currentIndex is the first entry copied into entryLabels; highlightIndex falls from 5 before
     * Fajar to 1 at Isha.
     */
    private int currentIndex;
    private int highlightIndex;
    /**
     * -1 matches no list index, so the first loadDay call always builds the entries.
     */
    private int cachedDay = -1;

    public PrayerCalculator(List days) {
        this.days = days;
    }

    /**
     * Checks the prayers in the day's order and returns the first whose start value is not
     * negative, Shafi Asr before Hanafi Asr, or NEXT_DAY if none qualifies. Call only after
     * loadDay, because the PrayerTime fields stay null until it sets them.
     */
    public PrayerName determineCurrentPrayer() {
        if (fajarTime.getStartMillis() >= 0) {
            currentPrayer = PrayerName.FAJAR;
        } else if (shuruqTime.getStartMillis() >= 0) {
            currentPrayer = PrayerName.SHURUQ;
        } else if (duhrTime.getStartMillis() >= 0) {
            currentPrayer = PrayerName.DUHR;
        } else if (asrShafiTime.getStartMillis() >= 0) {
            currentPrayer = PrayerName.ASR_SHAFI;
        } else if (asrHanafiTime.getStartMillis() >= 0) {
            currentPrayer = PrayerName.ASR_HANAFI;
        } else if (maghribTime.getStartMillis() >= 0) {
            currentPrayer = PrayerName.MAGRIB;
        } else if (ishaTime.getStartMillis() >= 0) {
            currentPrayer = PrayerName.ISHA;
        } else {
            currentPrayer = PrayerName.NEXT_DAY;
        }

        return currentPrayer;
    }

    public PrayerTime loadDay(int dayIndex) {

        try {
            // Entries and parsed dates are rebuilt only when the day index changes. The
            // differences below are recomputed on every call because now moves, and so is the
            // isCurrent flag of the entries kept from an earlier call.
            if (cachedDay != dayIndex) {
                // An out-of-range dayIndex throws here; the catch below logs it, and the method
                // returns whatever nextTime held before.
                DailyPrayerTimes daily = (DailyPrayerTimes) days.get(dayIndex);

                // icons are drawable resource ids
                entries = new ArrayList();
                // The double-brace body is an anonymous subclass that sets highlighted on the
                // Fajar row when it is created; the Isha row gets isLast the same way.
                entries.add(new PrayerEntry(dayIndex, 2131230917,
                        "Fajar (Dawn)", daily.fajar, "Fajar") {{ highlighted = true; }});
                entries.add(new PrayerEntry(dayIndex, 2131231141,
                        "Shuruq (Sunrise)", daily.shuruq, "Shuruq"));
                entries.add(new PrayerEntry(dayIndex, 2131230915,
                        "Duhr (Noon)", daily.duhr, "Duhr"));
                // The two Asr rows share an icon and label and differ only in key and altKey.
                entries.add(new PrayerEntry(dayIndex, 2131230896,
                        "Asr (Afternoon)", daily.asrShafi, "Asr (S)", "Shafi"));
                entries.add(new PrayerEntry(dayIndex, 2131230896,
                        "Asr (Afternoon)", daily.asrHanafi, "Asr (H)", "Hanafi"));
                entries.add(new PrayerEntry(dayIndex, 2131230958,
                        "Magrib (Evening)", daily.magrib, "Magrib"));
                entries.add(new PrayerEntry(dayIndex, 2131230952,
                        "Isha (Night)", daily.isha, "Isha")
                {{
                    isLast = true;
                }});

                fajarDate = AppUtils.parseTimeOnDate(daily.fajar, null);
                shuruqDate = AppUtils.parseTimeOnDate(daily.shuruq, null);
                duhrDate = AppUtils.parseTimeOnDate(daily.duhr, null);
                asrShafiDate = AppUtils.parseTimeOnDate(daily.asrShafi, null);
                asrHanafiDate = AppUtils.parseTimeOnDate(daily.asrHanafi, null);
                maghribDate = AppUtils.parseTimeOnDate(daily.magrib, null);
                ishaDate = AppUtils.parseTimeOnDate(daily.isha, null);

                cachedDay = dayIndex;
            }

            Date now = new Date();

            fajarTime = AppUtils.getTimeDifference(now, fajarDate);
            shuruqTime = AppUtils.getTimeDifference(now, shuruqDate);

            duhrTime = AppUtils.getTimeDifference(now, duhrDate);
            asrShafiTime = AppUtils.getTimeDifference(now, asrShafiDate);
            asrHanafiTime = AppUtils.getTimeDifference(now, asrHanafiDate);
            maghribTime = AppUtils.getTimeDifference(now, maghribDate);
            ishaTime = AppUtils.getTimeDifference(now, ishaDate);

            // A new label list is made on each call, so a caller holding the previous list keeps
            // the old labels.
            entryLabels = new ArrayList();
            currentIndex = 0;
            highlightIndex = 0;
            for (Object entry : entries) {
                ((PrayerEntry) entry).isCurrent = false;
            }

            PrayerName prayerName = determineCurrentPrayer();
            switch (prayerName) {
                case FAJAR:
                case NEXT_DAY:
                    // FAJAR and NEXT_DAY share this branch: both mark row 0 as current and use
                    // Fajar's key. beforeFajar tells them apart. Before Fajar, the countdown is to
                    // today's Fajar. After Isha, the time comes from the next day's entry.
                    boolean beforeFajar = currentPrayer == PrayerName.FAJAR;

                    currentPrayerKey = ((PrayerEntry) entries.get(0)).key;
                    nextPrayerTime = ((PrayerEntry) entries.get(0)).time;
                    ((PrayerEntry) entries.get(0)).isCurrent = true;
                    // Before Fajar highlightIndex is 5 and after Isha it is 0.
                    highlightIndex = !beforeFajar ? 0 : 5;
                    currentIndex = beforeFajar ? 0 : 7; // 7: all of today's prayers are over, none is listed

                    if (beforeFajar) {
                        nextTime = fajarTime;
                    } else {
                        int tomorrowIndex = dayIndex + 1;
                        // The list wraps at its end, e.g. dayIndex 29 in a 30-entry list reads
                        // tomorrow's Fajar from index 0, parsed onto now plus one day.
                        if (tomorrowIndex >= days.size()) {
                            tomorrowIndex = 0;
                        }
                        DailyPrayerTimes daily = (DailyPrayerTimes) days.get(tomorrowIndex);
                        nextPrayerTime = daily.fajar;
                        Date tomorrow = AppUtils.addDays(now, 1);
                        nextTime = AppUtils.getTimeDifference(now,
                                AppUtils.parseTimeOnDate(nextPrayerTime, tomorrow));
                    }
                    break;
                case SHURUQ:
                    nextTime = shuruqTime;
                    currentPrayerKey = ((PrayerEntry) entries.get(1)).key;
                    nextPrayerTime = ((PrayerEntry) entries.get(1)).time;
                    ((PrayerEntry) entries.get(1)).isCurrent = true;
                    currentIndex = 1;
                    highlightIndex = 4;
                    break;
                case DUHR:
                    nextTime = duhrTime;
                    currentPrayerKey = ((PrayerEntry) entries.get(2)).key;
                    nextPrayerTime = ((PrayerEntry) entries.get(2)).time;
                    ((PrayerEntry) entries.get(2)).isCurrent = true;
                    currentIndex = 2;
                    highlightIndex = 4;
                    break;
                case ASR_SHAFI:
                    nextTime = asrShafiTime;
                    currentPrayerKey = ((PrayerEntry) entries.get(3)).key;
                    nextPrayerTime = ((PrayerEntry) entries.get(3)).time;
                    ((PrayerEntry) entries.get(3)).isCurrent = true;
                    currentIndex = 3;
                    highlightIndex = 3;
                    break;
                case ASR_HANAFI:
                    nextTime = asrHanafiTime;
                    currentPrayerKey = ((PrayerEntry) entries.get(4)).key;
                    nextPrayerTime = ((PrayerEntry) entries.get(4)).time;
                    ((PrayerEntry) entries.get(4)).isCurrent = true;
                    currentIndex = 4;
                    highlightIndex = 3;
                    break;
                case MAGRIB:
                    nextTime = maghribTime;
                    currentPrayerKey = ((PrayerEntry) entries.get(5)).key;
                    nextPrayerTime = ((PrayerEntry) entries.get(5)).time;
                    ((PrayerEntry) entries.get(5)).isCurrent = true;
                    currentIndex = 5;
                    highlightIndex = 2;
                    break;
                case ISHA:
                    nextTime = ishaTime;
                    currentPrayerKey = ((PrayerEntry) entries.get(6)).key;
                    nextPrayerTime = ((PrayerEntry) entries.get(6)).time;
                    ((PrayerEntry) entries.get(6)).isCurrent = true;
                    currentIndex = 6;
                    highlightIndex = 1;
                    break;
            }

            // Lists the current row and every later row, e.g. currentIndex 5 gives "Magrib:
            // <time>" and "Isha: <time>".
            for (int i = currentIndex; i < entries.size(); i++) {
                entryLabels.add(String.format("%s: %s",
                        ((PrayerEntry) entries.get(i)).key,
                        ((PrayerEntry) entries.get(i)).time));
            }

            // The three values print as two-digit fields joined by colons, e.g. 1, 5 and 9 give
            // 01:05:09; Locale.getDefault() makes the digits follow the device locale.
            if (nextTime != null) {
                this.remainingTime = String.format(Locale.getDefault(),
                        "%02d:%02d:%02d",
                        nextTime.getToMillis(),
                        nextTime.getEndMillis(),
                        nextTime.getAdjustMillis());
            }
        } catch (Exception ex) {
            // Any exception is logged and swallowed; fields set before the failure keep their new
            // values.
            LogHelper.logError("PrayerTimeHelper", "CalculateTimeRemaining", ex);
        }
        return nextTime;
    }

    public String getCurrentPrayerKey() {
        return currentPrayerKey;
    }

    /**
     * Holds the value from the last loadDay call that set it, and null before any call has.
     */
    public PrayerTime getNextPrayerTime() {
        return nextTime;
    }
}

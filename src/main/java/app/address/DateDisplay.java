package app.address;

import calendar.HijriCalendar;
import app.masjid.actions.AppConfig;
import app.masjid.actions.AppUtils;

public class DateDisplay {

    public int gregorianDay;
    public int gregorianMonth;
    public int gregorianYear;
    public int dayOfWeek;
    public String weekdayEnglish;
    public String fullHijriDate;
    public String fullDateWithName;
    public String shortHijriDate;
    public String gregorianLabel;

    public String weekdayName;
    public String monthName;
    public int hijriDay;
    public int hijriMonth;
    public int hijriYear;

    public HijriCalendar gregorianDate;
    public HijriCalendar hijriDate;

    /**
     * fillGregorian must run first, because fillHijri reads dayOfWeek and weekdayEnglish, which
     * only fillGregorian sets.
     */
    public DateDisplay(HijriCalendar gregDate, HijriCalendar hijriDate) {
        this.gregorianDate = gregDate;
        this.hijriDate = hijriDate;

        fillGregorian(gregDate);
        fillHijri(hijriDate);
    }

    private void fillGregorian(HijriCalendar greg) {
        gregorianDay = greg.getDay();
        gregorianMonth = greg.getMonth();
        gregorianYear = greg.getYear();

        dayOfWeek = greg.getDayOfWeek();
        weekdayEnglish = greg.format("EEEE");

        gregorianLabel = String.format("*%s", greg.format(AppUtils.longDateFormatPattern));

    }

    private void fillHijri(HijriCalendar hijri) {
        hijriDay = hijri.getDay();
        hijriMonth = hijri.getMonth();
        hijriYear = hijri.getYear();

        // dayOfWeek and hijriMonth are 1-based, so hijriMonth 1 reads islamicMonthNames[0]. A
        // value outside the array's range throws ArrayIndexOutOfBoundsException.
        weekdayName = AppConfig.arabicWeekdayNames[dayOfWeek - 1];
        monthName = AppConfig.islamicMonthNames[hijriMonth - 1];

        fullHijriDate = String.format("*%s, %s %s %s",
                weekdayName, hijriDay, monthName, hijriYear);

        fullDateWithName = String.format("*%s, %s %s %s",
                weekdayEnglish, hijriDay, monthName, hijriYear);

        shortHijriDate = String.format("*%s %s %s",
                hijriDay, monthName, hijriYear);

    }
}

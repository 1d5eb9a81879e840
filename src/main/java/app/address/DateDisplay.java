/*
 * Builds display fields for one day from a Gregorian LocalDate and a second LocalDate that carries
 * the Hijri day, month and year. The constructor fills the Gregorian fields first because the
 * Hijri step reads dayOfWeek, which is set there, to pick the weekday name. Each formatted string
 * begins with an asterisk.
 */
package app.address;

import org.joda.time.LocalDate;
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

    public LocalDate gregorianDate;
    public LocalDate hijriDate;

    public DateDisplay(LocalDate gregDate, LocalDate hijriDate) {
        this.gregorianDate = gregDate;
        this.hijriDate = hijriDate;

        fillGregorian(gregDate);
        fillHijri(hijriDate);
    }

    private void fillGregorian(LocalDate greg) {
        gregorianDay = greg.getDayOfMonth();
        gregorianMonth = greg.getMonthOfYear();
        gregorianYear = greg.getYear();

        dayOfWeek = greg.getDayOfWeek();
        weekdayEnglish = greg.toString("EEEE");

        gregorianLabel = String.format("*%s", greg.toString(AppUtils.longDateFormatPattern));

    }

    private void fillHijri(LocalDate hijri) {
        hijriDay = hijri.getDayOfMonth();
        hijriMonth = hijri.getMonthOfYear();
        hijriYear = hijri.getYear();

        // dayOfWeek is Joda's ISO value, 1 for Monday through 7 for Sunday, so index 0 of
        // arabicWeekdayNames is read for Monday; hijriMonth 1 likewise reads index 0 of
        // islamicMonthNames.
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

/*
 * Holds the texts of one event row (name, month, day, subtitle, detail and extra) plus a date and
 * a position. All are final and set once by the constructor, and only getters are offered, so a
 * row never changes after it is built.
 */
package app.address;

import org.joda.time.LocalDate;

/**
 * One display row of an Islamic event. date and position are stored but have no getters, so only this
 * class reads them.
 */
public class PrayerRow {

    private final String eventName;
    private final String monthText;
    private final String dayText;
    private final String subtitle;
    private final String detail;
    private final String extra;

    private final LocalDate date;

    private final int position;

    /**
     * Arguments are stored as given, so a null string comes back from its getter as null.
     */
    public PrayerRow(String eventName, String monthText, String dayText, String subtitle, String detail, String extra, LocalDate date, int position) {
        this.eventName = eventName;
        this.monthText = monthText;
        this.dayText = dayText;
        this.subtitle = subtitle;
        this.detail = detail;
        this.extra = extra;
        this.date = date;
        this.position = position;
    }

    public String getDayText() {

        return dayText;
    }

    public String getExtra() {
        return extra;
    }

    public String getEventName() {
        return eventName;
    }

    public String getDetail() {
        return detail;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getMonthText() {
        return monthText;
    }
}

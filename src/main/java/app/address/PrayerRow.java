package app.address;

import org.joda.time.LocalDate;

/**
 * One display row of prayer text. date and position are stored but have no getters, so only this
 * class reads them.
 */
public class PrayerRow {

    private final String weekdayText;
    private final String timeText;
    private final String nameText;
    private final String subtitle;
    private final String detail;
    private final String extra;

    private final LocalDate date;

    private final int position;

    /**
     * Every argument is stored as given, with no null checks or copying of the calendar.
     */
    public PrayerRow(String weekdayText, String timeText, String nameText, String subtitle, String detail, String extra, LocalDate date, int position) {
        this.weekdayText = weekdayText;
        this.timeText = timeText;
        this.nameText = nameText;
        this.subtitle = subtitle;
        this.detail = detail;
        this.extra = extra;
        this.date = date;
        this.position = position;
    }

    public String getNameText() {

        return nameText;
    }

    public String getExtra() {
        return extra;
    }

    public String getWeekdayText() {
        return weekdayText;
    }

    public String getDetail() {
        return detail;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTimeText() {
        return timeText;
    }
}

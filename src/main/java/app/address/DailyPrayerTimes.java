/*
 * Carries one day's prayer times as plain public text fields. MasjidSearch builds one per JSON day
 * object and saves it, and tests build an empty one and set its fields directly.
 */
package app.address;

/**
 * One row of Prayer_Timings: the day of the year, the day's times and its Islamic date. The
 * no-argument constructor leaves day at 0 and every text null.
 */
public class DailyPrayerTimes {

    /**
     * Matches the DAY column, so in a common year the Feb 29 row holds 999 here.
     */
    public int day;
    /**
     * Times stay as the server's text, for example "5:00 AM" in the tests, and are parsed only by
     * whoever reads them.
     */
    public String fajar;
    public String shuruq;
    public String duhr;
    public String asr;
    public String asrShafi;
    public String asrHanafi;
    public String magrib;
    public String isha;
    public String islamicDate;

    public DailyPrayerTimes() {

    }

    public DailyPrayerTimes(int day, String fajar, String shuruq, String duhr, String asr,
                            String asrShafi, String asrHanafi, String magrib, String isha,
                            String islamicDate) {
        this.day = day;
        this.fajar = fajar;
        this.shuruq = shuruq;
        this.duhr = duhr;
        this.asr = asr;
        this.asrShafi = asrShafi;
        this.asrHanafi = asrHanafi;
        this.magrib = magrib;
        this.isha = isha;
        this.islamicDate = islamicDate;
    }
}

/*
 * Holds a group of millisecond and offset values that AppUtils.getTimeDifference returns to the
 * prayer code. Fields are plain, with getters and setters and no checks. The first constructor
 * sets dayOffset, timeMillis, fromMillis, toMillis and endMillis; the second sets startMillis,
 * fromMillis, toMillis, endMillis and adjustMillis. Any field a constructor skips stays 0, and
 * enabled starts false.
 */
package app.address;

public class PrayerTime {
    private long startMillis;
    private int dayOffset;
    private long timeMillis;
    private long fromMillis;
    private long toMillis;
    private long endMillis;
    private long adjustMillis;
    private boolean enabled;

    /**
     * toMillis and endMillis take int here and widen to long when stored.
     */
    public PrayerTime(int dayOffset, long timeMillis, long fromMillis, int toMillis, int endMillis) {
        setDayOffset(dayOffset);
        setTimeMillis(timeMillis);
        setFromMillis(fromMillis);
        setToMillis(toMillis);
        setEndMillis(endMillis);
    }

    /**
     * The first argument here is startMillis, not dayOffset as in the other constructor, though
     * both take five numbers.
     */
    public PrayerTime(long startMillis, long fromMillis, long toMillis, long endMillis, long adjustMillis) {
        setStartMillis(startMillis);
        setFromMillis(fromMillis);
        setToMillis(toMillis);
        setEndMillis(endMillis);
        setAdjustMillis(adjustMillis);
    }

    public long getFromMillis() {
        return fromMillis;
    }
    public long getToMillis() {
        return toMillis;
    }
    public long getStartMillis() {
        return startMillis;
    }
    public long getEndMillis() {
        return endMillis;
    }
    public long getTimeMillis() {
        return timeMillis;
    }
    public long getAdjustMillis() {
        return adjustMillis;
    }
    public int getDayOffset() {
        return dayOffset;
    }
    public boolean isEnabled() {
        return enabled;
    }


    public void setFromMillis(long millis) {
        this.fromMillis = millis;
    }
    public void setToMillis(long millis) {
        this.toMillis = millis;
    }
    public void setStartMillis(long millis) {
        this.startMillis = millis;
    }
    public void setEndMillis(long millis) {
        this.endMillis = millis;
    }
    public void setTimeMillis(long millis) {
        this.timeMillis = millis;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public void setAdjustMillis(long adjustMillis) {
        this.adjustMillis = adjustMillis;
    }
    public void setDayOffset(int dayOffset) {
        this.dayOffset = dayOffset;
    }
}

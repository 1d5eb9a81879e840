/*
 * One row of the prayer list: a day index, an icon resource id, a label, a time text, a key and an
 * optional alternate key, plus display flags that callers set after construction. The constructors
 * chain, each adding one more field.
 */
package app.address;

public class PrayerEntry {
    public int index;
    public int iconResId;
    public String label;
    public String time;
    public String key;
    public String altKey;

    public boolean highlighted;
    public boolean isLast;
    public boolean isCurrent;

    public PrayerEntry(int index, int iconResId, String label, String time) {
        this.index = index;
        this.iconResId = iconResId;
        this.label = label;
        this.time = time;
    }

    public PrayerEntry(int index, int iconResId, String label, String time, String key) {
        this(index, iconResId, label, time);
        this.key = key;
    }

    public PrayerEntry(int index, int iconResId, String label, String time, String key,
                       String altKey) {
        this(index, iconResId, label, time, key);
        this.key = key;
        this.altKey = altKey;
    }
}

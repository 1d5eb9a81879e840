package app.address;

/**
 * The constructor leaves notify false and minutesBefore 0. These two fields are package-private,
 * so classes in this package can also set them directly.
 */
public class ReminderSettings {

    private String name;
    boolean notify;
    int minutesBefore;

    private String address;
    private String iconName;

    public ReminderSettings(String name, String address, String iconName) {
        this.name = name;

        this.address = address;
        this.iconName = iconName;
    }

    public String getIconName() {
        return iconName;
    }

    public String getName() {
        return name;
    }

    public int getMinutesBefore() {
        return minutesBefore;
    }
    public String getAddress() {
        return address;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setMinutesBefore(int minutesBefore) {
        this.minutesBefore = minutesBefore;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }
}

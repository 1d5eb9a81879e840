package app.address;

/**
 * The constructor leaves vibrate false and lightColor 0. These two fields are package-private,
 * so classes in this package can also set them directly.
 */
public class ReminderSettings {

    private String channelId;
    boolean vibrate;
    int lightColor;

    private String channelName;
    private String description;

    public ReminderSettings(String channelId, String channelName, String description) {
        this.channelId = channelId;

        this.channelName = channelName;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getLightColor() {
        return lightColor;
    }
    public String getChannelName() {
        return channelName;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setLightColor(int lightColor) {
        this.lightColor = lightColor;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }
}

package app.address;

import app.masjid.actions.AppUtils;

import java.io.Serializable;

/**
 * The constructor never sets titleText and subtitleText. They stay null until their setters run,
 * and until then their normalized getters pass null to AppUtils.to12HourTime.
 */
public class DisplayTimes implements Serializable {

    private String titleText;
    private String subtitleText;
    private String timeText;
    private String dateText;
    private String nameText;
    private String address;
    private String phoneText;
    private boolean sunni;

    public DisplayTimes(String timeText, String dateText, String nameText, String address, String phoneText, boolean sunni) {
        this.timeText = timeText;
        this.dateText = dateText;
        this.nameText = nameText;
        this.address = address;
        this.phoneText = phoneText;
        this.sunni = sunni;
    }

    public String getNameText() {
        return nameText;
    }

    /**
     * Each normalized getter converts the raw text again on every call. Nothing is cached.
     */
    public String getNormalizedNameText() {
        return AppUtils.to12HourTime(nameText);
    }

    public String getDateText() {
        return dateText;
    }

    public String getNormalizedDateText() {
        return AppUtils.to12HourTime(dateText);
    }

    public String getTimeText() {
        return timeText;
    }

    public String getNormalizedTimeText() {
        return AppUtils.to12HourTime(timeText);
    }

    public String getPhoneText() {
        return phoneText;
    }

    public String getNormalizedPhoneText() {
        return AppUtils.to12HourTime(phoneText);
    }

    public String getTitleText() {
        return titleText;
    }

    public String getSubtitleText() {
        return subtitleText;
    }

    public String getNormalizedSubtitleText() {
        return AppUtils.to12HourTime(subtitleText);
    }

    public String getNormalizedTitleText() {
        return AppUtils.to12HourTime(titleText);
    }

    public String getAddress() {
        return address;
    }

    public boolean isSunni() {
        return sunni;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setSubtitleText(String subtitleText) {
        this.subtitleText = subtitleText;
    }
}

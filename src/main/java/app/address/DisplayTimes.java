/*
 * Holds one mosque's five daily prayer times as given strings, a sunni flag, and two Jumua times
 * that arrive later through setters. Each time except magrib has a raw getter and a normalized
 * getter that converts through AppUtils.to12HourTime. Magrib has only the raw getter.
 */
package app.address;

import app.masjid.actions.AppUtils;

import java.io.Serializable;

/**
 * The constructor never sets jumuaTime and jumua2Time. They stay null until their setters run,
 * and until then their normalized getters pass null to AppUtils.to12HourTime.
 */
public class DisplayTimes implements Serializable {

    private String jumuaTime;
    private String jumua2Time;
    private String fajarTime;
    private String duhrTime;
    private String asrTime;
    private String magribTime;
    private String ishaTime;
    /**
     * sunni is fixed at construction; there is no setter for it.
     */
    private boolean sunni;

    public DisplayTimes(String fajarTime, String duhrTime, String asrTime, String magribTime, String ishaTime, boolean sunni) {
        this.fajarTime = fajarTime;
        this.duhrTime = duhrTime;
        this.asrTime = asrTime;
        this.magribTime = magribTime;
        this.ishaTime = ishaTime;
        this.sunni = sunni;
    }

    public String getAsrTime() {
        return asrTime;
    }

    /**
     * The conversion runs on every call and its result is not kept, so the stored string stays
     * exactly as passed to the constructor.
     */
    public String getNormalizedAsrTime() {
        return AppUtils.to12HourTime(asrTime);
    }

    public String getDuhrTime() {
        return duhrTime;
    }

    public String getNormalizedDuhrTime() {
        return AppUtils.to12HourTime(duhrTime);
    }

    public String getFajarTime() {
        return fajarTime;
    }

    public String getNormalizedFajarTime() {
        return AppUtils.to12HourTime(fajarTime);
    }

    public String getIshaTime() {
        return ishaTime;
    }

    public String getNormalizedIshaTime() {
        return AppUtils.to12HourTime(ishaTime);
    }

    public String getJumuaTime() {
        return jumuaTime;
    }

    public String getJumua2Time() {
        return jumua2Time;
    }

    public String getNormalizedJumua2Time() {
        return AppUtils.to12HourTime(jumua2Time);
    }

    public String getNormalizedJumuaTime() {
        return AppUtils.to12HourTime(jumuaTime);
    }

    public String getMagribTime() {
        return magribTime;
    }

    public boolean isSunni() {
        return sunni;
    }

    /**
     * Once set, the value feeds both getJumuaTime and getNormalizedJumuaTime; setJumua2Time works
     * the same way for the second Jumua.
     */
    public void setJumuaTime(String jumuaTime) {
        this.jumuaTime = jumuaTime;
    }

    public void setJumua2Time(String jumua2Time) {
        this.jumua2Time = jumua2Time;
    }
}

package app.address;

import java.util.Date;

/**
 * Holds one event's name, place and date, set only by the constructor. getEventDate returns the
 * stored Date object itself, so a caller who changes it changes this record.
 */
public class EventRecord {

    private Date eventDate;

    private String name;
    private String city;
    private String country;
    private String region;

    public EventRecord(String name, String city, String country, String region, Date eventDate) {
        this.name = name;
        this.city = city;
        this.country = country;
        this.region = region;
        this.eventDate = eventDate;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getName() {
        return name;
    }
}

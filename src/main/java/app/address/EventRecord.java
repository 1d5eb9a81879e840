package app.address;

import java.util.Date;

/**
 * Holds one announcement's name, teaser, message, sender and date, set only by the constructor.
 * getEventDate returns the stored Date object itself, so a caller who changes it changes this
 * record.
 */
public class EventRecord {

    private Date eventDate;

    private String name;
    private String teaser;
    private String message;
    private String sender;

    public EventRecord(String name, String teaser, String message, String sender, Date eventDate) {
        this.name = name;
        this.teaser = teaser;
        this.message = message;
        this.sender = sender;
        this.eventDate = eventDate;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public String getSender() {
        return sender;
    }

    public String getTeaser() {
        return teaser;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }
}

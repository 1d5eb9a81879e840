/*
 * Immutable triple that the constructor sets once and the getters read. Nothing here checks or
 * parses the time text, so the caller gets it exactly as stored.
 */
package app.address;

/**
 * One prayer alarm: the prayer's name, its time text as stored for the day and the request code
 * of its alarm.
 */
public class SalahTimeEntry {

    private String name;
    private String time;
    private int code;

    public SalahTimeEntry(String name, String time, int code) {
        this.name = name;
        this.time = time;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public int getCode() {
        return code;
    }
}

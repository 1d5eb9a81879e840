/*
 * Holds a saved entry's id, title, count, and created and modified dates as strings, with a getter
 * and a setter for each. It can be built empty and filled through the setters, or built whole by
 * the five-argument constructor; implementing Serializable lets Java serialization write it.
 */
package app.address;

import java.io.Serializable;

public class SavedPlace implements Serializable {

    private int id;
    private String title;
    private int count;
    private String createdDate;

    private String modifiedDate;

    /**
     * Leaves id and count at 0 and the strings null until their setters run.
     */
    public SavedPlace() {

    }

    public int getCount() {
        return count;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public int getId() {
        return id;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public String getTitle() {
        return title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Takes values in field order: id, title, count, created date, modified date. The date strings
     * are stored as given, not parsed.
     */
    public SavedPlace(int id, String title, int count, String createdDate, String modifiedDate) {
        this.id = id;
        this.title = title;
        this.count = count;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
    }
}

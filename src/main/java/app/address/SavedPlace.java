package app.address;

import java.io.Serializable;

/**
 * Filled either by the no-argument constructor and the setters, or by the full constructor.
 */
public class SavedPlace implements Serializable {

    private int id;
    private String title;
    private int zoom;
    private String state;

    private String country;

    /**
     * Leaves id and zoom at 0 and the strings null until their setters run.
     */
    public SavedPlace() {

    }

    public int getZoom() {
        return zoom;
    }

    public String getState() {
        return state;
    }

    public int getId() {
        return id;
    }

    public String getCountry() {
        return country;
    }

    public String getTitle() {
        return title;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public void setState(String state) {
        this.state = state;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setCountry(String country) {
        this.country = country;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public SavedPlace(int id, String title, int zoom, String state, String country) {
        this.id = id;
        this.title = title;
        this.zoom = zoom;
        this.state = state;
        this.country = country;
    }
}

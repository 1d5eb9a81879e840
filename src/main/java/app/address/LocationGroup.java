/*
 * Holds a titled group of items with a subtitle, a code and an expanded flag, all fixed at
 * construction. code has no getter, and getItems returns the stored list itself, so changes by
 * callers show here.
 */
package app.address;

import java.util.ArrayList;

public class LocationGroup {

    private String title;
    private String subtitle;

    private String code;

    private ArrayList items;
    private boolean expanded;

    public LocationGroup(String title, String subtitle, String code, ArrayList items, boolean expanded) {
        this.title = title;
        this.subtitle = subtitle;
        this.code = code;
        this.items = items;
        this.expanded = expanded;
    }

    public ArrayList getItems() {
        return items;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public boolean isExpanded() {
        return expanded;
    }
}

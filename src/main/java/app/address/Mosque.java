/*
 * Holds one mosque's contact details, coordinates, sect, distance and display state, and builds
 * texts from them. The constructor composes address and distanceText once. updateAddress and
 * updateDistanceText redo that work from the current public fields, and buildSummary and
 * buildShareText call them first, so field edits made after construction appear in their output.
 */
package app.address;

import app.masjid.actions.AppUtils;

import android.net.Uri;

import com.talrevik.canadamosquesfinder.MainActivity;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Mosque implements Serializable {

    public String name;
    public String address;
    public String streetAddress;
    public String city;
    public String postalCode;
    public String province;
    public String country;
    public String phone;
    public String website;
    public String email;
    public double latitude;
    public double longitude;
    public boolean isSunni;
    public float distance = 0f;
    public String distanceText;
    public String announcementText;
    public boolean mapByCoordinates;
    public boolean isFavorite;
    public boolean alertsAvailable;
    public boolean isSubscribed;
    public boolean hasIqamah;
    public String iqamahText;

    /**
     * Pattern 0.00 always prints two decimals, so a distance of 2 shows as 2.00 and 3.456 as 3.46.
     */
    private final DecimalFormat distanceFormat = new DecimalFormat("0.00");

    public int id = 0;
    public int announcementCount = 0;
    public DisplayTimes prayerTimes;

    public boolean actionsCollapsed = true;

    public Mosque(int id, String name, String streetAddress, String city, String postalCode,
                  String province, String country, String phone, String website,
                  String email, double latitude, double longitude, boolean isSunni,
                  float distance) {

        this.id = id;
        this.name = name;
        this.streetAddress = streetAddress;
        this.city = city;
        this.postalCode = postalCode;
        this.province = province;
        this.country = country;
        this.phone = phone;
        this.website = website;
        this.email = email;
        this.latitude = latitude;
        this.longitude = longitude;
        this.isSunni = isSunni;
        this.distance = distance;

        this.address = String.format("%s %s %s, %s %s",
                streetAddress, city, province, postalCode, country);

        // A coordinate of exactly 0.0 on either axis counts as no location, so latitude 45.4 with
        // longitude 0.0 gives an empty string; otherwise distance 3.456 with a unit of km gives
        // "[*3.46 km]".
        this.distanceText = (latitude != 0.0 && longitude != 0.0)
                ? "[*" + distanceFormat.format(this.distance) + " " + MainActivity.distanceUnit + "]"
                : "";

        this.actionsCollapsed = true;
    }

    /**
     * Leaves address and distanceText null until updateAddress and updateDistanceText, or
     * buildSummary, run; distanceFormat is still set by its field initializer.
     */
    public Mosque() {

    }

    /**
     * Phone, website and email lines appear only when AppUtils.isBlank reports them as not blank;
     * name, address, distance and sect always appear, and lines are joined with a blank line
     * between them.
     */
    public String buildSummary() {
        updateAddress();
        updateDistanceText();
        List<String> lines = new ArrayList<>();
        lines.add(String.format("Name: %s", name));
        lines.add(String.format("Address: %s", address));
        if (!AppUtils.isBlank(phone)) lines.add(String.format("Phone: %s", phone));
        if (!AppUtils.isBlank(website)) lines.add(String.format("Website: %s", website));
        if (!AppUtils.isBlank(email)) lines.add(String.format("Email: %s", email));
        lines.add(String.format("Distance: %s", distanceText));
        lines.add(String.format("Sect: %s", isSunni ? "Sunni" : "Shia"));
        return AppUtils.join(lines, "\n\n");
    }

    public String buildShareText() {
        // The address is refreshed first and encoded whole, so "12 Main St" becomes "12%20Main%20St"
        // and a "#" or "&" stays part of the query.
        updateAddress();
        String mapUrl = String.format("https://maps.google.com/?q=%s", Uri.encode(address));
        return String.format("%s\n\n%s", buildSummary(), mapUrl);
    }

    /**
     * A null part prints as the text null, e.g. a null postalCode gives "12 Main St Ottawa ON,
     * null Canada".
     */
    public void updateAddress() {
        address = String.format("%s %s %s, %s %s",
                streetAddress, city, province, postalCode, country);
    }

    public void updateDistanceText() {
        distanceText = (latitude != 0.0 && longitude != 0.0)
                ? "[*" + distanceFormat.format(distance) + " " + MainActivity.distanceUnit + "]"
                : "";
    }

}

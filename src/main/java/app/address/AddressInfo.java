/*
 * Holds one geocoded address as public fields that callers read and change directly. The
 * constructor sets each field once, and nothing here checks or parses the values.
 */
package app.address;

/**
 * The parts of a geocoded address that AppUtils.parseAddress builds. Only the parts read by its
 * callers are kept.
 */
public class AddressInfo {

    public String street;
    public String city;
    public String province;
    public String postalCode;
    public String country;
    public String displayName;
    public String website;
    public String phone;

    public AddressInfo(String featureName, String thoroughfare, String streetNumber, String street,
                       String city, String postalCode, String province, String country,
                       String displayName, String website, String phone, double latitude,
                       double longitude) {

        // Each kept field is copied straight from the argument of the same name, with no trimming
        // or null check, so a part passed as null stays null.
        this.street = street;
        this.city = city;
        this.province = province;
        this.postalCode = postalCode;
        this.country = country;
        this.displayName = displayName;
        this.website = website;
        this.phone = phone;
    }
}

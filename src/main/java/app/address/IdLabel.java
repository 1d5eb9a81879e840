/*
 * Pairs an integer id with a text label in public, mutable fields.
 */
package app.address;

public class IdLabel {
    public String label;
    public int id;

    public IdLabel(int id, String label) {
        this.id = id;
        this.label = label;
    }
}

/*
 * Holds one string resource id constant, assigned in a static initializer.
 */
package app.res;

public abstract class StringResIds {

    public static final int stringId;

    static {
        // Resource id
        stringId = 2132018337;
    }
}

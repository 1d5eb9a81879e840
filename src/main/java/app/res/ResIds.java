/*
 * Holds one resource id constant, assigned in a static initializer.
 */
package app.res;

public abstract class ResIds {

    public static final int styleId;

    static {
        // Resource ids
        styleId = 2130968928;
    }
}

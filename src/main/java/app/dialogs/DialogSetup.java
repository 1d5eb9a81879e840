/*
 * Declares an abstract class with an empty static initialize method.
 */
package app.dialogs;

public abstract class DialogSetup {

    public static void initialize() {
    }
}

/*
 * Reports one true-or-false result through a single callback method.
 */
package app.callback;

public interface BooleanCallback {
    void onResult(boolean result);
}

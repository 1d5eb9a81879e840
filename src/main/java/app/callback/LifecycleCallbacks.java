/*
 * Three no-argument hooks for reacting to start, stop and clear.
 */
package app.callback;

public interface LifecycleCallbacks {
    void onStart();
    void onStop();
    void onClear();
}

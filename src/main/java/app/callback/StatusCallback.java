/*
 * Receives text messages, plus notice of an open and of a close.
 */
package app.callback;

public interface StatusCallback {
    void onMessage(String message);
    void onOpen();
    void onClose();
}

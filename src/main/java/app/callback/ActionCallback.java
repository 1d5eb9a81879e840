package app.callback;

/**
 * Only two outcomes are reported: a cancellation, or an error with its message.
 */
public interface ActionCallback {
    void onCancel();
    void onError(String message);
}

package app.callback;

/**
 * Only two outcomes are reported: a completion, or an error with its message.
 */
public interface ActionCallback {
    void onComplete();
    void onError(String message);
}

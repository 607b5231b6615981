package uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks;

/**
 * Retry callback interface.
 */
public interface RetryCallback {

    /**
     * Called when the user asks to repeat a failed action.
     */
    void onRetry();
}

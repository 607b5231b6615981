package app.analytics.transport;

/**
 * The body argument is the reply body (the JSON text); the tag argument is the object the request
 * was made with, or null.
 */
public interface RequestListener {
    /**
     * Called when the server returns a response to the request
     *
     * @param requestType the type of the request
     * @param body the reply body
     * @param tag the tag the request was made with
     */
    void onResponse(final RequestType requestType, final String body, final Object tag);

    /**
     * Called if the request failed
     *
     * @param requestType the type of the request
     * @param body the error body, "TIMEOUT_EXCEPTION" on a timeout, or empty
     * @param tag the tag the request was made with
     */
    void onFailure(final RequestType requestType, final String body, final Object tag);

}

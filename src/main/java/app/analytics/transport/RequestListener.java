package app.analytics.transport;

/**
 * The url argument identifies which request a response belongs to when one type is used for
 * several URLs.
 */
public interface RequestListener {
    /**
     * Called when the server returns a response to the request
     *
     * @param requestType the type of the request
     * @param response the response data
     */
    void onResponse(final RequestType requestType, final String url, final Object response);

    /**
     * Called if the request failed
     *
     * @param requestType the type of the request
     * @param error the error details
     */
    void onFailure(final RequestType requestType, final String url, final Object error);

}

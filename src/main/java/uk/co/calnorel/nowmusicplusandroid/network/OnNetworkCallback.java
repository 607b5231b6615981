/*
 * Adapts the transport's RequestListener callbacks to a success/failure pair. A screen implements
 * only onSuccess and onFailed. The default methods forward each transport call to them with its
 * type, body and tag unchanged.
 */
package uk.co.calnorel.nowmusicplusandroid.network;

import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;

/**
 * RequestListener under the names the Kotlin screens use: onSuccess for onResponse, onFailed for
 * onFailure.
 */
public interface OnNetworkCallback extends RequestListener {

    void onSuccess(RequestType type, String response, Object tag);

    void onFailed(RequestType type, String response, Object tag);

    @Override
    default void onResponse(RequestType type, String response, Object tag) {
        onSuccess(type, response, tag);
    }

    @Override
    default void onFailure(RequestType type, String response, Object tag) {
        onFailed(type, response, tag);
    }
}

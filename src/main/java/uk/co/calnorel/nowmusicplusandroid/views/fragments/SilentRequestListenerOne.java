/*
 * Request listener whose constructor ignores the fragment it is given. Its response and failure
 * callbacks are empty, so requests using it complete without effect.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;

class SilentRequestListenerOne implements RequestListener {

    SilentRequestListenerOne(UserSettingsFragment userSettingsFragment) {
    }

    @Override
    public void onResponse(RequestType type, String body, Object tag) {
    }

    @Override
    public void onFailure(RequestType type, String body, Object tag) {
    }
}

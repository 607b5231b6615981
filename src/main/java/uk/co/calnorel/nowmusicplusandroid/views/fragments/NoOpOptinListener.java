/*
 * Request listener that ignores both the success and the failure of an opt-in update. The settings
 * fragment passed to the constructor is not kept.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;

class NoOpOptinListener implements RequestListener {
    NoOpOptinListener(UserSettingsFragment userSettingsFragment) {
    }

    @Override
    public void onResponse(RequestType requestType, String response, Object tag) {}

    @Override
    public void onFailure(RequestType requestType, String response, Object tag) {}
}

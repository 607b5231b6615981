/*
 * Starts GCMRegistrationIntentService to fetch and save a fresh token whenever the instance ID
 * reports a token refresh.
 */
package uk.co.calnorel.nowmusicplusandroid.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMTokenRefreshListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);
        startService(intent);
    }
}

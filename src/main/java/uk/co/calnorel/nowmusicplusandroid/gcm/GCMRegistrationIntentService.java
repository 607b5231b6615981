/*
 * Fetches a GCM instance-ID token in the background, saves it through NowMusicApi and reports the
 * outcome as a local broadcast. Each start request runs registerWithGcm once on the IntentService
 * worker thread.
 */
package uk.co.calnorel.nowmusicplusandroid.gcm;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;

import app.analytics.NowMusicApi;

import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;

public class GCMRegistrationIntentService extends IntentService {

    public GCMRegistrationIntentService() {
        // The empty string is only the name given to the worker thread.
        super("");
    }

    /**
     * Sends the token to the push-tokens URL and always broadcasts one local result,
     * "RegistrationSuccess" with the token or "RegistrationError" on any exception.
     */
    private void registerWithGcm() {
        String token = null;
        Intent registrationComplete = null;
        try {
            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            // getToken blocks on network work, which is why it runs on the worker thread.
            token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
            NOWLog.logDebug("GCMRegIntentService token received");
            new NowMusicApi(this).savePushToken(token);

            registrationComplete = new Intent("RegistrationSuccess");
            registrationComplete.putExtra("token", token);
        } catch (Exception e) {
            NOWLog.logDebug("GCMRegIntentService Registration error");
            registrationComplete = new Intent("RegistrationError");
        }
        // LocalBroadcastManager delivers only to receivers in this app's process that registered
        // with it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        registerWithGcm();
    }
}

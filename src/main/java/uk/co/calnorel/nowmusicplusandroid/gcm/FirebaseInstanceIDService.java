package uk.co.calnorel.nowmusicplusandroid.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.analytics.NowMusicApi;

import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;

/**
 * Hands each push message to GCMPushReceiverService (RemoteMessage.toIntent as the GCM receive intent),
 * which shows its notification, and sends each new token to the push-tokens URL.
 */
public class FirebaseInstanceIDService extends FirebaseMessagingService {

        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            super.onMessageReceived(remoteMessage);
            startService(remoteMessage.toIntent().setAction("com.google.android.c2dm.intent.RECEIVE").setClass(this, GCMPushReceiverService.class));
        }

        @Override
        public void onNewToken(String s) {
            super.onNewToken(s);
            NOWLog.logDebug("TOKEN received");
            new NowMusicApi(this).savePushToken(s);
        }
   
}

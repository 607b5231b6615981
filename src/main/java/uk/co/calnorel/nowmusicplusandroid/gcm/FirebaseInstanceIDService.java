package uk.co.calnorel.nowmusicplusandroid.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.b_2;

import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;

/**
 * Only adds a debug log when a new token arrives; messages go to the parent unchanged.
 */
public class FirebaseInstanceIDService extends FirebaseMessagingService {

        @Override
        public void a(b_2 remoteMessage) {
            super.a(remoteMessage);
        }

        @Override
        public void b(String s) {
            super.b(s);
            NOWLog.logDebug("TOKEN received");
        }
   
}

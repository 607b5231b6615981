// Stand-in for com.google.android.gms.gcm.GcmListenerService (play-services-gcm; not served by the registry). A
// downstream message arrives as an intent with action com.google.android.c2dm.intent.RECEIVE whose extras are the
// message ("from" and the data keys; RemoteMessage.toIntent() gives this form); onMessageReceived(from, data) runs on
// a worker thread, then the service stops.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Only RECEIVE intents are handled; the real service also dispatches deleted-message and
        // send-result events to onDeletedMessages, onMessageSent and onSendError.
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        final String from = data.getString("from");
        data.remove("from");
        new Thread(() -> {
            try {
                onMessageReceived(from, data);
            } finally {
                stopSelf(startId);
            }
        }, "GcmListenerService").start();
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}

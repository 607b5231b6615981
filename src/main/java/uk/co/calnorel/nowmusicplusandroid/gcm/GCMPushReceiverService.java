package uk.co.calnorel.nowmusicplusandroid.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.h_2;
import androidx.core.app.n;

import com.google.android.gms.gcm.GcmListenerService;

import app.prefs.UserPreferences;
import app.analytics.AnalyticsTracker;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.SplashScreenActivity;

public class GCMPushReceiverService extends GcmListenerService {

    /**
     * Static, so a CTA from an earlier push carries into later notifications that lack one.
     */
    private static String mpCta = null;

    /**
     * Goes to BaseActivity when already running, else to the splash screen.
     */
    private static Intent createLaunchIntent(Context context) {
        Intent intent;
        if (BaseActivity.isRunning) {
            intent = new Intent(context, BaseActivity.class);
        } else {
            intent = new Intent(context, SplashScreenActivity.class);
        }
        // NEW_TASK is needed to start from a service context; SINGLE_TOP reuses the top instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (mpCta != null && !mpCta.isEmpty()) {
            intent.putExtra("mp_cta", mpCta);
        }
        return intent;
    }

    private void showNotification(String message) {
        String packageName = getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        n stackBuilder = n.a(this);
        stackBuilder.a(launchIntent);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        h_2.e_2 notificationBuilder = new h_2.e_2(this, "default");

        // Keeps the lower 28 bits of the time as the request code so successive PendingIntents
        // differ and FLAG_UPDATE_CURRENT does not overwrite older ones.
        int requestID = (int) System.currentTimeMillis();
        requestID &= 0xfffffff;

        notificationBuilder.b(getApplicationContext().getString(R.string.app_name));
        notificationBuilder.a((CharSequence) message);
        notificationBuilder.e(R.drawable.notification_icon);
        notificationBuilder.f(Notification.PRIORITY_HIGH);
        notificationBuilder.a(defaultSoundUri);
        notificationBuilder.a(true);

        PendingIntent pIntent = PendingIntent.getActivity(this, requestID, createLaunchIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.a(pIntent);
        Notification notification = notificationBuilder.a();

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id, so each new push replaces the previous notification.
        notificationManager.notify(6732, notification);

        AnalyticsTracker.getInstance().trackUiInteraction("push_notification", "Remote Notification", "Tap");

    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message;
        // Prefers "mp_message" and falls back to "message"; with neither, message is null.
        if (data.containsKey("mp_message")) {
            message = data.getString("mp_message");
        } else {
            message = data.getString("message");
        }
        if (data.containsKey("mp_cta")) {
            mpCta = data.getString("mp_cta");
        }

        UserPreferences userPreferences = new UserPreferences(getApplicationContext());

        // The CTA is stored even when notifications are disabled.
        if (userPreferences.isEnabledPushNotifications())
            showNotification(message);
    }
}

/*
 * Turns an incoming GCM push bundle into a system notification when the user has push
 * notifications enabled. onMessageReceived takes the text from mp_message, or else message, and
 * stores any mp_cta in a static field. showNotification builds and posts the notification, and
 * createLaunchIntent copies that field as an extra onto the intent that opens BaseActivity or
 * SplashScreenActivity.
 */
package uk.co.calnorel.nowmusicplusandroid.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.gcm.GcmListenerService;

import app.prefs.UserPreferences;
import app.analytics.AnalyticsTracker;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.SplashScreenActivity;

public class GCMPushReceiverService extends GcmListenerService {

    /**
     * Static and kept between messages, so a message without mp_cta leaves the earlier value in
     * place.
     */
    private static String mpCta = null;

    private static Intent createLaunchIntent(Context context) {
        Intent intent;
        // Opens BaseActivity straight away when it reports it is running; otherwise the app starts
        // from the splash screen.
        if (BaseActivity.isRunning) {
            intent = new Intent(context, BaseActivity.class);
        } else {
            intent = new Intent(context, SplashScreenActivity.class);
        }
        // NEW_TASK is needed to start an activity from a notification outside any activity.
        // SINGLE_TOP reuses the instance already on top instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (mpCta != null && !mpCta.isEmpty()) {
            intent.putExtra("mp_cta", mpCta);
        }
        return intent;
    }

    private void showNotification(String message) {
        String packageName = getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(launchIntent);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default");

        int requestID = (int) System.currentTimeMillis();
        // Keeps the low 28 bits of the time in milliseconds, so the request code is between 0 and
        // 268435455 and differs between pushes, giving each notification its own PendingIntent.
        requestID &= 0xfffffff;

        notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.app_name));
        notificationBuilder.setContentText((CharSequence) message);
        notificationBuilder.setSmallIcon(R.drawable.notification_icon);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setAutoCancel(true);

        // UPDATE_CURRENT refreshes the extras of a matching PendingIntent, and IMMUTABLE stops the
        // extras from being changed later.
        PendingIntent pIntent = PendingIntent.getActivity(this, requestID, createLaunchIntent(this), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pIntent);
        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a notification needs a channel, so the "default" channel the
            // builder names is created here; creating one that already exists changes nothing.
            notificationManager.createNotificationChannel(new NotificationChannel("default",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // The fixed id means each new push replaces the notification already shown.
        notificationManager.notify(6732, notification);

        // Recorded when the notification is posted.
        AnalyticsTracker.getInstance().trackUiInteraction("push_notification", "Remote Notification", "Tap");

    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message;
        // mp_message takes priority when both keys are present; if neither is present, message is
        // null.
        if (data.containsKey("mp_message")) {
            message = data.getString("mp_message");
        } else {
            message = data.getString("message");
        }
        if (data.containsKey("mp_cta")) {
            mpCta = data.getString("mp_cta");
        }

        // The preference is read again for each message, so changes apply to the next push.
        UserPreferences userPreferences = new UserPreferences(getApplicationContext());

        if (userPreferences.isEnabledPushNotifications())
            showNotification(message);
    }
}

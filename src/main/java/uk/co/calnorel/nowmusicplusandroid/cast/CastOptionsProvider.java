/*
 * Supplies the Cast framework's configuration: the receiver application id comes from a string
 * resource, the media options carry no notification options, and no extra session providers are
 * declared.
 */
package uk.co.calnorel.nowmusicplusandroid.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        // The built notification options are not used; media notifications are disabled below.
        new NotificationOptions.Builder()
                .setTargetActivityClassName(BaseActivity.class.getName())
                .build();

        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(null)
                .build();

        // The receiver id is read through the passed Context on each call.
        return new CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.cast_app_id))
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returns null rather than a list, so no session providers are added beyond the
        // framework's own.
        return null;
    }
}

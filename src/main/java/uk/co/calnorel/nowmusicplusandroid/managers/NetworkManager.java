/*
 * Wraps NowMusicApi for the Kotlin screens. Instances can be made with or without a Context, and
 * the static methods forward to NowMusicApi's own statics for the current user, the connection
 * check and the timeout message.
 */
package uk.co.calnorel.nowmusicplusandroid.managers;

import android.app.Activity;
import android.content.Context;

import app.analytics.NowMusicApi;
import app.analytics.transport.RequestListener;
import uk.co.calnorel.nowmusicplusandroid.objects.User;

/**
 * The API client NowMusicApi under the name the Kotlin screens use; it shares NowMusicApi's state.
 */
public class NetworkManager extends NowMusicApi {

    /**
     * Leaves construction to NowMusicApi's no-argument constructor.
     */
    public NetworkManager() {
    }

    public NetworkManager(Context context) {
        super(context);
    }

    /**
     * Returns this, so a screen can set the listener and make a request in one chain.
     */
    public NetworkManager setNetworkListener(RequestListener listener) {
        setResponseListener(listener);
        return this;
    }

    /**
     * These are static forwards, so callers need no instance.
     */
    public static User getUser() {
        return getCurrentUser();
    }

    public static boolean isOnline(Context context) {
        return hasInternet(context);
    }

    public static void showTimeoutMessage(Activity activity) {
        showTimeoutError(activity);
    }
}

/*
 * Accepts only a Context; its application context supplies the device id and name in requests.
 */
package app.music.player.core.analytics;

import android.content.Context;

import app.analytics.NowMusicApi;

/**
 * The API client NowMusicApi under the name its callers here use; it shares NowMusicApi's state.
 */
public class NetworkManager extends NowMusicApi {

    public NetworkManager(Context context) {
        super(context);
    }
}

/*
 * Both constructors reach NowMusicApi's settings step; the no-argument one has no context, so its
 * requests omit the device fields.
 */
package app.core.common.lib.managers;

import android.content.Context;

import app.analytics.NowMusicApi;

/**
 * The API client NowMusicApi under the name its callers here use; it shares NowMusicApi's state.
 */
public class StreamApi extends NowMusicApi {

    public StreamApi() {
    }

    public StreamApi(Context context) {
        super(context);
    }
}

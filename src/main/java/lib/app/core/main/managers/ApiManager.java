/*
 * Gives callers a Context constructor for NowMusicApi; construction passes straight to NowMusicApi
 * and nothing else is added.
 */
package lib.app.core.main.managers;

import android.content.Context;

import app.analytics.NowMusicApi;

/**
 * The API client NowMusicApi under the name its callers here use; it shares NowMusicApi's state.
 */
public class ApiManager extends NowMusicApi {

    public ApiManager(Context context) {
        super(context);
    }
}

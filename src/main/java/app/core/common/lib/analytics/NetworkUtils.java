package app.core.common.lib.analytics;

import app.analytics.NowMusicApi;

/**
 * The API client NowMusicApi under the name its callers here use; it shares NowMusicApi's state.
 */
public class NetworkUtils extends NowMusicApi {
}

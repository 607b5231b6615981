package app.core.base.modules.helpers;

import app.analytics.NowMusicApi;

/**
 * The API client NowMusicApi under the name its callers here use; it shares NowMusicApi's state.
 */
public class ApiClient extends NowMusicApi {
}

package app.analytics;

/**
 * The API client NowMusicApi under the name its callers here use; it shares NowMusicApi's state.
 */
public class NetworkHelper extends NowMusicApi {
}

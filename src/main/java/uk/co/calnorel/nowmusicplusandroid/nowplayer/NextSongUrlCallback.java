/*
 * Handles the stream-URL answer for a song that MediaPlayerHelper.cacheNextSong is pre-caching. A
 * URL starts a SongCacheTask that downloads it, with NextSongCacheCallback as listener. Timeout,
 * connection and other errors call cacheNextSong again while the player's urlRetryCount is below
 * 2.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;

import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;

class NextSongUrlCallback implements RequestListener {

    final long songId;
    final MediaPlayerHelper player;

    NextSongUrlCallback(MediaPlayerHelper player, long songId) {

        this.player = player;
        this.songId = songId;
    }

    @Override
    public void onResponse(RequestType requestType, String message, Object tag) {

        ApiResponse response = new ApiResponse(requestType, message);
        NOWLog.logDebug("service debug --- onSuccess ");

        if (requestType == RequestType.GET_URL_TO_STREAM) {

            String streamUrl = response.getStreamUrl();
            // Any URL answer resets the shared retry count, even one with an empty URL.
            player.urlRetryCount = 0;

            if (streamUrl != null && !streamUrl.isEmpty()) {

                SongCacheTask cache = new SongCacheTask(String.valueOf(songId), player.context, new NextSongCacheCallback(this, streamUrl));
                cache.execute(streamUrl);
            }
        }
    }

    @Override
    public void onFailure(RequestType requestType, String message, Object tag) {

       ApiResponse response = new ApiResponse(requestType, message);

       switch (response.getError()) {

            case TIMEOUT_EXCEPTION:
            case CANNOT_CONNECT_TO_HOST:
            case OTHER_ERROR:

                // cacheNextSong raises the count before each request, so the first request is
                // count 1 and allows one retry at count 2; a second failure stops the pre-cache.
                if (player.urlRetryCount < 2) {

                    if (player.nextSong != null) NOWLog.logError(
                            NextSongUrlCallback.class.getSimpleName()
                                    + "Cache next song Failed getting url for "
                                    + player.nextSong.getTitle()
                    );

                    player.cacheNextSong(songId);
                }

                break;

            default:

                break;
        }
    }
}

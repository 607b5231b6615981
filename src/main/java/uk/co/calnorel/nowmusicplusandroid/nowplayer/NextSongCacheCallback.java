/*
 * Receives the result of pre-caching the next song. A hit stores the song id in the player's
 * lastCachedSongId through the owning NextSongUrlCallback, and a miss is only logged.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import java.io.FileInputStream;

import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;

class NextSongCacheCallback implements CacheCallback {

    final String url;
    final NextSongUrlCallback owner;

    NextSongCacheCallback(NextSongUrlCallback owner, String url) {

        this.owner = owner;
        this.url = url;
    }

    @Override
    public void onCacheUnavailable() {

        NOWLog.logDebug(NextSongCacheCallback.class.getSimpleName() + "Cache next song not found in cache " + url);
    }

    @Override
    public void onStreamReady(FileInputStream inputStream) {

        NOWLog.logError(NextSongCacheCallback.class.getSimpleName() + "Cache Next Song Successfully in advance url for " + url);
        owner.player.lastCachedSongId = owner.songId;
    }
}

/*
 * Receives either a ready song stream or notice that no cached stream could be provided.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import java.io.FileInputStream;

interface CacheCallback {

    void onStreamReady(FileInputStream stream);
    void onCacheUnavailable();
}

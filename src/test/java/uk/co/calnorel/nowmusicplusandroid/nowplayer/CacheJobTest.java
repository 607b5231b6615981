/*
 * Plays the first song as a premium user and waits in real time until the queue's second song is
 * in the disk cache. It then skips to that song and checks that the player reads it from a file
 * URI.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import uk.co.calnorel.nowmusicplusandroid.objects.Song;

/** After a minute of listening the next song is cached, and it then plays from the cache. */
public class CacheJobTest extends PlayerTestBase {

    @Test
    public void nextSongIsCachedAndPlaysFromTheCache() throws Exception {
        playFirstSong(logIn(true));
        MediaPlayerHelper player = app.player.getPlayer();
        List<Song> queue = player.getPlaylist();
        // Built only to ask whether a song id is already cached.
        SongCacheTask cache = new SongCacheTask(app.player);
        // The listening counter ticks each real second while the song plays; at 60 s the next song is fetched into the
        // disk cache. The server's songs last 5 s, so the app's clock is held meanwhile: the first song keeps playing.
        long end = System.currentTimeMillis() + 80000;
        // Waits up to 80 s of wall time, idling the main looper every 20 ms so that posted work
        // runs; the loop ends as soon as the song is cached.
        while (!cache.isCached(String.valueOf(queue.get(1).getId())) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(cache.isCached(String.valueOf(queue.get(1).getId())));

        tapNotificationAction("next");
        assertTrue(playUntil(() -> player.getPlayingSong() == queue.get(1) && player.isPlaying()
                && player.getExoPlayer().getCurrentPosition() > 500));
        // A file scheme means the media item points at the cached copy, not at the server's URL.
        assertEquals("file", player.getExoPlayer().getCurrentMediaItem().localConfiguration.uri.getScheme());
    }
}

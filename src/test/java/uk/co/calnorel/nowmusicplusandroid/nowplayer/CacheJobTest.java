package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

import uk.co.calnorel.nowmusicplusandroid.objects.Song;

/** After a minute of listening the next song is cached, and it then plays from the cache. */
public class CacheJobTest extends PlayerTestBase {

    @Test
    public void nextSongIsCachedAndPlaysFromTheCache() throws Exception {
        playFirstSong(logIn(true));
        MediaPlayerHelper player = app.player.getPlayer();
        List<Song> queue = player.getPlaylist();
        SongCacheTask cache = new SongCacheTask(app.player);
        // The listening counter ticks each real second while the song plays (it stands at one position: the test's
        // clock is not moving); at 60 s the next song is fetched into the disk cache.
        assertTrue(app.waitUntil(() -> cache.isCached(String.valueOf(queue.get(1).getId())), 80000));

        tapNotificationAction("next");
        assertTrue(playUntil(() -> player.getPlayingSong() == queue.get(1) && player.isPlaying()
                && player.getExoPlayer().getCurrentPosition() > 500));
        assertEquals("file", player.getExoPlayer().getCurrentMediaItem().localConfiguration.uri.getScheme());
    }
}

/*
 * Lets a free user's shuffled songs end on their own and checks that the third end brings an ad
 * item into ExoPlayer, with no ad before it.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

/** Songs a free user plays to their end count towards AdsManager's cadence as skips do: the third one's end brings an ad. */
public class PlayedSongsAdJobTest extends PlayerTestBase {

    @Test
    public void thirdPlayedSongBringsAnAd() throws Exception {
        BaseActivity main = logIn(false);
        playShuffled(main);
        // Two natural song changes, each judged against the song captured before waiting, with no
        // ad after either.
        for (int i = 0; i < 2; i++) {
            Song playing = player().getPlayingSong();
            assertTrue(playUntil(() -> player().getPlayingSong() != playing && player().isPlaying()));
            assertFalse(player().isAdPlayingNow());
        }
        assertTrue(playUntil(() -> player().isAdPlayingNow() && player().isPlaying()));
        // The ad is recognised by the URI ExoPlayer loaded, served by the test backend.
        assertEquals(app.backend.url() + "/ads/media/ad-audio-1.mp3", playingUri());
    }
}

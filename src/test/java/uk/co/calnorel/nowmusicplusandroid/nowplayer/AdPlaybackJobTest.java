package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

/**
 * A free user's skips reach the ad cadence AdsManager checks: the player asks OblenoSDK for an ad, plays it, its tracking
 * reaches the ad server in order, and the song it held back plays after it.
 */
public class AdPlaybackJobTest extends PlayerTestBase {

    @Test
    public void thirdSkipPlaysATrackedAdThenTheSong() throws Exception {
        BaseActivity main = logIn(false);
        skipThrice(main);
        assertTrue(playUntil(() -> player().isAdPlayingNow() && player().isPlaying()));
        assertEquals(app.backend.url() + "/ads/media/ad-audio-1.mp3", playingUri());
        Song song = player().getPlayingSong();

        assertTrue(playUntil(() -> !player().isAdPlayingNow() && player().isPlaying() && player().getExoPlayer().getCurrentPosition() > 0));
        assertEquals(song, player().getPlayingSong());
        assertEquals(app.backend.url() + "/media/" + song.getId() + ".mp3", playingUri());
        assertFalse(main.shouldPlayAd);

        assertTrue(playUntil(() -> adServerPings().contains("event=complete")));
        String pings = adServerPings();
        int asked = pings.lastIndexOf("GET /www/delivery/swfIndex.php?");
        int impression = pings.indexOf("/ads/track?ad=ad-audio-1&event=impression\n");
        int start = pings.indexOf("/ads/track?ad=ad-audio-1&event=start\n");
        assertTrue(pings, impression > asked && start > asked); // fired together, on two threads
        int last = Math.max(impression, start);
        for (String event : new String[] {"firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            int at = pings.indexOf("/ads/track?ad=ad-audio-1&event=" + event + "\n");
            assertTrue(pings, at > last);
            last = at;
        }
    }
}

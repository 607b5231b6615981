/*
 * Sets the ad server to answer the next ad request with an empty VAST and makes an ad due with
 * three skips. It then checks that the player stays on the song's stream and that no impression is
 * ever tracked.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.analytics.AdsManager;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

/** An ad falls due, the ad server answers an empty VAST: no ad plays and the song goes on. */
public class EmptyAdAnswerJobTest extends PlayerTestBase {

    @Test
    public void anEmptyAnswerLeavesTheSongPlaying() throws Exception {
        BaseActivity main = logIn(false);
        assertTrue(app.waitUntil(() -> AdsManager.getInstance().getAdResponse() != null, 10000)); // home's ad, loaded at start
        assertEquals(204, app.request("POST", "/ads/answer-as?zone=empty", null, "").code);
        // split with limit -1 yields one piece more than the number of requests; only the rise in
        // that count matters, so the extra one cancels out.
        int asked = adServerPings().split("/www/delivery/swfIndex.php", -1).length;

        skipThrice(main);
        // A higher count proves the ad was asked for after the skips, so the empty answer was
        // really handled.
        assertTrue(playUntil(() -> adServerPings().split("/www/delivery/swfIndex.php", -1).length > asked));
        assertTrue(playUntil(() -> !main.shouldPlayAd && player().isPlaying() && player().getExoPlayer().getCurrentPosition() > 0));
        assertFalse(player().isAdPlayingNow());
        assertEquals(app.backend.url() + "/media/" + player().getPlayingSong().getId() + ".mp3", playingUri());
        assertFalse(adServerPings().contains("event=impression"));
    }
}

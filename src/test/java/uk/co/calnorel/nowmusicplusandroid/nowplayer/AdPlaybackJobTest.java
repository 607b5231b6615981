/*
 * Drives a free user's playback through the player service and checks ad behaviour from the
 * outside: which URI the player is on, whether it plays, and the ordered log of requests the ad
 * server received. Each test logs in as a free user. The list-end tests share
 * toTheListsLastSongWithAnAdDue, which brings the shuffled list to its last song and backdates the
 * quarter-hour session, so the next move past the end brings an ad.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.List;

import app.analytics.PlayerController;
import app.prefs.UserPreferences;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.NowRadioFragment;

/**
 * A free user's skips reach the ad cadence AdsManager checks: the player asks OblenoSDK for an ad, plays it, its tracking
 * reaches the ad server in order, and the song it held back plays after it. An ad due at a list's end (repeat off) plays
 * through, and the list's first song then waits paused; a station started or a song tapped during that ad plays after it.
 */
public class AdPlaybackJobTest extends PlayerTestBase {

    @Test
    public void thirdSkipPlaysATrackedAdThenTheSong() throws Exception {
        BaseActivity main = logIn(false);
        skipThrice(main);
        assertTrue(playUntil(() -> player().isAdPlayingNow() && player().isPlaying()));
        assertEquals(app.backend.url() + "/ads/media/ad-audio-1.mp3", playingUri());
        // The song held back while the ad plays; once the ad is over, this same object must be the
        // one playing.
        Song song = player().getPlayingSong();

        // A position above zero shows the song really started again, not only that the ad flag
        // cleared.
        assertTrue(playUntil(() -> !player().isAdPlayingNow() && player().isPlaying() && player().getExoPlayer().getCurrentPosition() > 0));
        assertEquals(song, player().getPlayingSong());
        assertEquals(app.backend.url() + "/media/" + song.getId() + ".mp3", playingUri());
        assertFalse(main.shouldPlayAd);

        // The final tracking event comes last, so waiting for it first means every earlier ping is
        // already in the log.
        assertTrue(playUntil(() -> adServerPings().contains("event=complete")));
        String pings = adServerPings();
        // lastIndexOf takes the newest ad request, because the ad loaded for home at start may
        // have asked earlier.
        int asked = pings.lastIndexOf("GET /www/delivery/swfIndex.php?");
        int impression = pings.indexOf("/ads/track?ad=ad-audio-1&event=impression\n");
        int start = pings.indexOf("/ads/track?ad=ad-audio-1&event=start\n");
        assertTrue(pings, impression > asked && start > asked); // fired together, on two threads
        int last = Math.max(impression, start);
        // Each event must appear after the one before it; the trailing newline makes each search
        // match a whole event name at the end of its line.
        for (String event : new String[] {"firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            int at = pings.indexOf("/ads/track?ad=ad-audio-1&event=" + event + "\n");
            assertTrue(pings, at > last);
            last = at;
        }
    }

    @Test
    public void anAdDueAtTheListsEndPlaysThroughAndTheFirstSongWaitsPaused() throws Exception {
        BaseActivity main = logIn(false);
        List<Song> order = toTheListsLastSongWithAnAdDue(main);
        serviceAction("next"); // past the list's end: the ad plays
        // More than a second into the ad shows it is playing through, not being skipped at once.
        assertTrue(playUntil(() -> player().isAdPlayingNow() && player().getExoPlayer().getCurrentPosition() > 1000));
        assertTrue(playUntil(() -> !player().isAdPlayingNow() && player().getPlayingSong() == order.get(0)
                && !player().getExoPlayer().getPlayWhenReady()));
        // assertFalse on playUntil means that neither resuming nor moving off the first song may
        // happen at any point during the whole wait.
        assertFalse(playUntil(() -> player().isPlaying() || player().getPlayingSong() != order.get(0)));
    }

    @Test
    public void aStationStartedDuringTheAdAtTheListsEndPlaysAfterIt() throws Exception {
        BaseActivity main = logIn(false);
        toTheListsLastSongWithAnAdDue(main);
        NowRadioFragment radio = radioPage(main);
        assertTrue(playUntil(() -> player().isAdPlayingNow())); // the last song's end brings the ad
        // Clicked while the ad is still playing, so the station has to wait until the ad ends.
        radio.getView().findViewById(R.id.ib_play_station).performClick();
        assertTrue(playUntil(() -> PlayerController.isFromCategory(FromCategory.FROM_RADIO) && !player().isAdPlayingNow()
                && player().isPlaying() && songStarted()));
        ImageView button = radio.getView().findViewById(R.id.ib_play_station);
        // The station button's icon must switch to the drawable created from ic_pause.
        assertTrue(playUntil(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause));
    }

    @Test
    public void aSongTappedDuringTheAdAtTheListsEndPlaysAfterIt() throws Exception {
        BaseActivity main = logIn(false);
        toTheListsLastSongWithAnAdDue(main);
        main.onBackPressed();
        RecyclerView rows = openRelease(main, 3).getView().findViewById(R.id.playingRecyclerView); // NOW 1, open to a free user's choice
        assertTrue(playUntil(() -> player().isAdPlayingNow())); // the last song's end brings the ad
        tapRow(rows, 4);
        // The tapped row's song, not the list's next one, must be what follows the ad.
        assertTrue(playUntil(() -> !player().isAdPlayingNow() && player().getPlayingSong().getTitle().equals("Northern Skies")
                && songStarted() && offers("pause")));
    }

    /**
     * NOW Party (five songs) shuffled with repeat off, taken to its last song (two skips at most, then songs' ends), with an
     * ad due at the list's end.
     */
    private List<Song> toTheListsLastSongWithAnAdDue(BaseActivity main) throws Exception {
        // Worked example: five songs with the second one playing give moves = 5 - 1 - 1 = 3, that
        // is two skips and then one wait for a song's natural end, which leaves the fifth song
        // playing.
        List<Song> order = playShuffled(main, 2, 1);
        // two of each come before an ad is due
        for (int moves = order.size() - 1 - order.indexOf(player().getPlayingSong()), i = 0; i < moves; i++) {
            Song before = player().getPlayingSong();
            if (i < 2) serviceAction("next");
            assertTrue(playUntil(() -> player().getPlayingSong() != before && player().isPlaying()));
        }
        // a quarter-hour without an ad has passed: the list's end, by a skip or the last song's end, brings one
        new UserPreferences(main).setStartQuarterHourSessionTime(String.valueOf(System.currentTimeMillis() - 16 * 60000));
        return order;
    }
}

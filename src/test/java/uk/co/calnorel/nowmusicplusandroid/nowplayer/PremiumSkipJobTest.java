/*
 * Skips seven times from the notification as a premium user with repeat all, waiting each time for
 * a new song to play and checking no ad came. Afterwards neither the skip-limit flag nor the
 * fragment tagged freemium may exist.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

/** A user made premium by the test's own call skips past the free skip limit: no skip-limit dialog and no ads. */
public class PremiumSkipJobTest extends PlayerTestBase {

    @Test
    public void premiumUserSkipsPastTheFreeLimit() throws Exception {
        BaseActivity main = logIn(true);
        header(playFirstSong(main)).findViewById(R.id.headerRepeatBtn).performClick(); // repeat all: the six-song release goes round
        // Seven skips over a six-song release mean at least one wrap past its end, which only
        // repeat all allows.
        for (int i = 0; i < 7; i++) {
            Song before = player().getPlayingSong();
            serviceAction("next");
            // Each skip must reach a different playing song before the next one is sent.
            assertTrue(playUntil(() -> player().getPlayingSong() != before && player().isPlaying()));
            assertFalse(player().isAdPlayingNow());
        }
        assertFalse(main.isSkipLimitReached());
        // The lookup goes through getFragmentManager, the activity's platform fragment manager,
        // for the tag freemium.
        assertNull(main.getFragmentManager().findFragmentByTag("freemium"));
    }
}

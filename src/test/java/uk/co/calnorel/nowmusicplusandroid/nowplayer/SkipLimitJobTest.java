/*
 * Checks the free tier's skip limit: one release is played shuffled, next is sent through the
 * player service until the activity reports the limit, and one more next must open the "freemium"
 * dialog with its title. The loop waits after each skip for playback to resume outside an ad, so
 * each next counts against the limit as a skip.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

/** A free user's skips stop at the skip limit, which shows the skip-limit dialog with its words. */
public class SkipLimitJobTest extends PlayerTestBase {

    @Test
    public void skippingPastTheLimitShowsTheSkipLimitDialog() throws Exception {
        BaseActivity main = logIn(false);
        RecyclerView rows = openRelease(main, 0).getView().findViewById(R.id.playingRecyclerView);
        // The free tier's shuffle control in the header starts playback.
        header(rows).findViewById(R.id.header_controls_freemium_shuffle).performClick();
        assertTrue(playUntil(() -> app.player.getPlayer().isPlaying()));

        // The loop sends at most twenty nexts and stops as soon as the limit is reached; the
        // assert after it fails if the limit was never reached.
        for (int i = 0; i < 20 && !main.isSkipLimitReached(); i++) {
            serviceAction("next");
            // The wait's result is ignored; it only keeps the next skip until a song, not an ad,
            // is playing.
            playUntil(() -> app.player.getPlayer().isPlaying() && !app.player.getPlayer().isAdPlayingNow());
        }
        assertTrue(main.isSkipLimitReached());
        // Reaching the limit shows no dialog; only the next skip past it does.
        assertNull(main.getFragmentManager().findFragmentByTag("freemium"));
        serviceAction("next");
        // The dialog fragment must exist and have a view before its title is read.
        assertTrue(app.waitUntil(() -> main.getFragmentManager().findFragmentByTag("freemium") != null
                && main.getFragmentManager().findFragmentByTag("freemium").getView() != null, 5000));
        TextView title = main.getFragmentManager().findFragmentByTag("freemium").getView().findViewById(R.id.freemium_dialog_title);
        assertTrue(title.isShown());
        assertEquals("You have no skips left.", title.getText().toString());
    }
}

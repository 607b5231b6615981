/*
 * Drives one premium user's queue end to end: a release's song is played, then the header's
 * buttons and the notification's actions pause, resume, step next and back, shuffle and cycle
 * repeat, and a second release is played. Each step acts through the screen or the service, and
 * playUntil runs the app until the player shows the result. Later checks rest on earlier ones:
 * queue and afterCurrent are captured once and compared by identity, so the same Song objects must
 * stay in the player's lists. The private helpers check that the player bar shows the playing song
 * and read a header button's art.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.List;
import java.util.Set;

import app.analytics.PlayerController;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.StartJobsTest;

/** Pause, resume, next, previous, shuffle and repeat act on the queue; a new list's shuffled queue starts with its own song. */
public class QueueJobTest extends PlayerTestBase {

    @Test
    public void pauseResumeNextPreviousShuffleAndRepeatActOnTheQueue() throws Exception {
        // Logs in as a premium user, so no ads or skip limit come between the taps and their
        // results.
        BaseActivity main = logIn(true);
        RecyclerView rows = playFirstSong(main);
        MediaPlayerHelper player = app.player.getPlayer();
        List<Song> queue = player.getPlaylist();
        // The queue is read once here; the next and previous steps below expect its first two
        // songs by position.
        assertEquals(queue.get(0), player.getPlayingSong());

        header(rows).findViewById(R.id.headerPauseBtn).performClick();
        // Both the helper's own flag and ExoPlayer's playWhenReady must agree, so a pause that
        // reaches only one of them fails.
        assertTrue(playUntil(() -> !player.isPlaying() && !player.getExoPlayer().getPlayWhenReady()));
        // The play button's art is kept so the check below can show the header swapped to a
        // different pause button.
        Object play = art(rows, R.id.headerPlayBtn);
        header(rows).findViewById(R.id.headerPlayBtn).performClick();
        assertTrue(playUntil(() -> player.isPlaying() && player.getExoPlayer().getPlayWhenReady()));
        assertNotEquals(play, art(rows, R.id.headerPauseBtn));

        tapNotificationAction("next");
        // == compares identity: next must play the very Song object held at index 1 of the
        // captured queue.
        assertTrue(playUntil(() -> player.getPlayingSong() == queue.get(1) && player.isPlaying()));
        tapNotificationAction("last");
        assertTrue(playUntil(() -> player.getPlayingSong() == queue.get(0) && player.isPlaying()));

        // Shuffle on: next follows the shuffled order.
        Object shuffleOff = art(rows, R.id.headerShuffleBtn);
        header(rows).findViewById(R.id.headerShuffleBtn).performClick();
        assertTrue(PlayerController.isUnlocked());
        assertNotEquals(shuffleOff, art(rows, R.id.headerShuffleBtn));
        barShowsPlayingSong(main);
        List<Song> shuffled = player.getShuffledPlaylist();
        // The expected song is read from the shuffled list before next is sent. For example, if
        // the playing song sits at index 2, the song at index 3 must play next.
        Song afterCurrent = shuffled.get(shuffled.indexOf(player.getPlayingSong()) + 1);
        tapNotificationAction("next");
        assertTrue(playUntil(() -> player.getPlayingSong() == afterCurrent && player.isPlaying()));

        // Repeat: off -> all -> one; with repeat one the song that ends plays again.
        Object repeatOff = art(rows, R.id.headerRepeatBtn);
        header(rows).findViewById(R.id.headerRepeatBtn).performClick();
        Object repeatAll = art(rows, R.id.headerRepeatBtn);
        header(rows).findViewById(R.id.headerRepeatBtn).performClick();
        // Two presses from off reach the third state the existing comment names, and the
        // controller reports it as 3.
        assertEquals(3, PlayerController.getRepeatMode());
        // A set of three ConstantStates has size 3 only if off, all and one each show different
        // art.
        assertEquals(3, Set.of(repeatOff, repeatAll, art(rows, R.id.headerRepeatBtn)).size());
        barShowsPlayingSong(main);
        // Playing past four seconds and then back under two while still playing shows that the
        // song ended and started again.
        assertTrue(playUntil(() -> player.getExoPlayer().getCurrentPosition() > 4000));
        assertTrue(playUntil(() -> player.isPlaying() && player.getExoPlayer().getCurrentPosition() < 2000));
        // Under repeat one the song that restarted is still the one next moved to, not the song
        // after it.
        assertEquals(afterCurrent, player.getPlayingSong());
        barShowsPlayingSong(main);

        // A new list (NOW 2, none of NOW 3's songs): its shuffled queue starts with one of its own songs.
        main.onBackPressed();
        // Leaves the list, then plays the first row of the release at index 1.
        tapRow(openRelease(main, 1).getView().findViewById(R.id.playingRecyclerView), 1);
        assertTrue(playUntil(() -> player.isPlaying() && player.getPlaylist().contains(player.getPlayingSong())));
        // The shuffled queue must be rebuilt from the new list, so its first song belongs to the
        // new playlist.
        assertTrue(player.getPlaylist().contains(player.getShuffledPlaylist().get(0)));
    }

    /** The player bar shows the playing song's title and artist. */
    private void barShowsPlayingSong(BaseActivity main) {
        View bar = playerPage(main);
        assertEquals(player().getPlayingSong().getTitle(), StartJobsTest.seen(bar.findViewById(R.id.itemSongTitle), 1));
        assertEquals(player().getPlayingSong().getArtistName(), StartJobsTest.seen(bar.findViewById(R.id.artist_name), 1));
    }

    /** A header button on screen at a finger's size (its word is in its art); answers its art's state. */
    private Object art(RecyclerView rows, int id) throws Exception {
        ImageView button = header(rows).findViewById(id);
        // The button must be visible and at least 48dp tall; at a density of 2.0 that means 96
        // pixels or more.
        assertTrue(button.isShown() && button.getHeight() >= 48 * button.getResources().getDisplayMetrics().density);
        // Drawables loaded from one resource share a ConstantState, so equal states mean the same
        // art and different states mean the art changed.
        return button.getDrawable().getConstantState();
    }
}

package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.List;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

/**
 * Tapping a song of a release plays it: the player bar shows it and its position advances. The app started again while it
 * plays shows it in the new screen's bar, and its end moves on to the next song. The release played to its end with repeat
 * off, its page closed, stops on its first song, paused, and the next list plays.
 */
public class PlaySongJobTest extends PlayerTestBase {

    @Test
    public void tappedSongPlaysInThePlayerBar() throws Exception {
        BaseActivity main = logIn(true);
        RecyclerView songs = openRelease(main, 0).getView().findViewById(R.id.playingRecyclerView);
        // a premium user's save control beside the song's title on its row (its word in its art), at a finger's size
        songs.scrollToPosition(1);
        assertTrue(app.waitUntil(() -> songs.findViewHolderForAdapterPosition(1) != null, 5000));
        View save = songs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.itemSongSavedIcon);
        android.graphics.Rect drawn = new android.graphics.Rect();
        View title = songs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.itemSongTitle);
        View beside = (View) save.getParent();
        assertTrue(save.isShown() && save.getGlobalVisibleRect(drawn) && drawn.height() >= 48 * save.getResources().getDisplayMetrics().density
                && beside.getLeft() >= title.getRight() && beside.getTop() < title.getBottom());
        tapRow(songs, 1);
        MediaPlayerHelper player = app.player.getPlayer();
        assertTrue(app.waitUntil(() -> player.getPlayingSong() != null, 10000));
        Song song = player.getPlayingSong();
        assertTrue(playUntil(() -> player.getExoPlayer().getCurrentPosition() > 1000));

        View bar = playerPage(main);
        assertEquals(song.getTitle(), ((TextView) bar.findViewById(R.id.itemSongTitle)).getText().toString());
        // the bar's artwork is loading (its placeholder shows meanwhile)
        assertTrue(((ImageView) bar.findViewById(R.id.artist_image)).getDrawable() != null);

        app.launch(500);
        assertTrue(app.waitUntil(() -> app.current instanceof BaseActivity && app.current != main, 10000));
        BaseActivity again = (BaseActivity) app.current;
        assertTrue(playUntil(() -> again.getPlayerPagerAdapter().getSongs().contains(song)));
        assertTrue(playUntil(() -> player.getPlayingSong() != song && player.isPlaying()));

        // The release's last song (repeat off) ends with its page closed: its first song is loaded and left paused, and stays
        // so; the next list started from its own page then plays.
        RecyclerView rows = openRelease(again, 1).getView().findViewById(R.id.playingRecyclerView);
        tapRow(rows, rows.getAdapter().getItemCount() - 2);
        List<Song> queue = player.getPlaylist();
        assertTrue(playUntil(() -> player.getPlayingSong() == queue.get(queue.size() - 1) && player.isPlaying()));
        again.onBackPressed();
        assertTrue(playUntil(() -> player.getPlayingSong() == queue.get(0) && !player.getExoPlayer().getPlayWhenReady()));
        assertFalse(playUntil(() -> player.isPlaying() || player.getExoPlayer().getPlayWhenReady() || player.getPlayingSong() != queue.get(0)));
        RecyclerView next = openRelease(again, 2).getView().findViewById(R.id.playingRecyclerView);
        tapRow(next, 2);
        assertTrue(playUntil(() -> !queue.contains(player.getPlayingSong()) && player.getExoPlayer().getCurrentPosition() > 1000));
        assertTrue(player.isPlaying() && header(next).findViewById(R.id.headerPauseBtn).isShown());
    }
}

package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;


import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

/** The full-screen player shows the song's title and artist and the lyrics the server holds; a tapped line seeks to its time (premium: allowed). */
public class LyricsJobTest extends PlayerTestBase {

    @Test
    public void fullScreenPlayerShowsLyricsAndATappedLineSeeks() throws Exception {
        BaseActivity main = logIn(true);
        // "NOW Summer" (not a freemium-unrestricted release: those play in offline mode, where the code refuses seeks)
        // holds "Golden Hour", whose lyrics the server has.
        RecyclerView rows = openRelease(main, 4).getView().findViewById(R.id.playingRecyclerView);
        int row = 1;
        while (!songTitleAt(rows, row).equals("Golden Hour")) {
            row++;
        }
        tapRow(rows, row);
        assertTrue(playUntil(() -> app.player.getPlayer().isPlaying()));
        assertEquals("Golden Hour", app.player.getPlayer().getPlayingSong().getTitle());
        main.getPlayerPagerAdapter().getFragmentAt(main.getPlayerPager().getCurrentItem()).getView().performClick();

        RecyclerView[] lyrics = new RecyclerView[1];
        assertTrue(app.waitUntil(() -> {
            View page = main.getPlayerPagerAdapter().getFragmentAt(main.getPlayerPager().getCurrentItem()).getView();
            lyrics[0] = page == null ? null : page.findViewById(R.id.rv_lyrics);
            return lyrics[0] != null && lyrics[0].isShown() && lyrics[0].findViewHolderForAdapterPosition(1) != null;
        }, 10000));
        View page = main.getPlayerPagerAdapter().getFragmentAt(main.getPlayerPager().getCurrentItem()).getView();
        TextView title = page.findViewById(R.id.item_player_song_name);
        assertTrue(title.isShown() && title.getHeight() > 0);
        assertEquals("Golden Hour", title.getText().toString());
        assertEquals("Ella Marsh", ((TextView) page.findViewById(R.id.item_player_artist)).getText().toString());
        // the artwork sits below the title, artist and label lines
        assertTrue(page.findViewById(R.id.headerPackshotCardView).getTop() >= page.findViewById(R.id.ll_info_container).getBottom());
        assertEquals("Across the roofs and windowpanes",
                ((TextView) lyrics[0].findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_lyrics_line)).getText().toString());

        lyrics[0].findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(app.player.getPlayer().getExoPlayer().getCurrentPosition() >= 4900); // the line at 5.2 s (the track is 5 s)
    }

    private String songTitleAt(RecyclerView rows, int row) throws Exception {
        rows.scrollToPosition(row);
        assertTrue(app.waitUntil(() -> rows.findViewHolderForAdapterPosition(row) != null, 5000));
        return ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.itemSongTitle)).getText().toString();
    }
}

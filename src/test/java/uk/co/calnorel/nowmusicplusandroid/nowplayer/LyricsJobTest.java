/*
 * One long scenario in the full-screen player across a free session and then a premium one, drawn
 * with native graphics so sizes and screen positions are real. fullScreenLyrics opens the player
 * and waits until the lyrics list shows for the current song early in its play. reopen closes the
 * player and opens it again, and skipTo uses notification actions until a given song id plays.
 * onScreen turns a view into its on-screen rectangle for the overlap checks.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;


import app.analytics.NowMusicApi;
import app.billing.BillingManager;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.MoneyJobsTest;
import uk.co.calnorel.nowmusicplusandroid.views.activities.StartJobsTest;

/** The full-screen player shows the song's title and artist and the lyrics the server holds; a tapped line seeks to its
 *  time for a premium user, also in a release whose songs play unrestricted ("NOW That's What I Call Music! 1", which
 *  the code plays in its offline mode); a free user's tap is refused; reopened, it shows the lines or the artwork of the
 *  song it opens on, and in lyrics mode for a song without lyrics says so (native graphics: sizes are the drawn ones). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LyricsJobTest extends PlayerTestBase {

    @Test
    public void fullScreenPlayerShowsLyricsAndATappedLineSeeksForAPremiumUser() throws Exception {
        BaseActivity free = logIn(false);
        RecyclerView rows = MoneyJobsTest.openRelease(app, free, 301).getView().findViewById(R.id.playingRecyclerView);
        tapRow(rows, 1);
        assertTrue(playUntil(() -> app.player.getPlayer().isPlaying()));
        assertEquals("Golden Hour", app.player.getPlayer().getPlayingSong().getTitle());
        RecyclerView lyrics = fullScreenLyrics(free);
        View page = playerPage(free);
        TextView title = page.findViewById(R.id.item_player_song_name);
        // Under native graphics, a shown title with a height above zero proves it was really laid
        // out.
        assertTrue(title.isShown() && title.getHeight() > 0);
        assertEquals("Golden Hour", title.getText().toString());
        assertEquals("Ella Marsh", ((TextView) page.findViewById(R.id.item_player_artist)).getText().toString());
        // the artwork, centred on the page, is clear of the title, artist and label lines
        Rect art = onScreen(page.findViewById(R.id.headerPackshotCardView));
        for (int line : new int[] {R.id.item_player_song_name, R.id.item_player_artist, R.id.artist_song_info}) {
            // Each text line's rectangle must not overlap the artwork's rectangle.
            assertFalse(Rect.intersects(art, onScreen(page.findViewById(line))));
        }
        assertEquals("Across the roofs and windowpanes",
                ((TextView) lyrics.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_lyrics_line)).getText().toString());
        lyrics.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The track is 5 s and the tapped line sits at its end, so a position still under 4.9 s
        // shows that no seek happened.
        assertTrue(app.player.getPlayer().getExoPlayer().getCurrentPosition() < 4900); // a free user's tap is refused
        app.settle(300);
        // The refused tap leaves a fragment tagged freemium, found through the framework fragment
        // manager, not the support one.
        assertNotNull(free.getFragmentManager().findFragmentByTag("freemium"));

        // made premium (the test's own add-subscription call), the app's next start logs in again; the list plays on
        MoneyJobsTest.call(app, "/api/v1/users/me/add-subscription", NowMusicApi.bearerToken.toString(), "{}");
        // A new launch followed by the wait below picks up a new BaseActivity instance rather than
        // the free user's.
        app.launch(500);
        assertTrue(app.waitUntil(() -> app.current instanceof BaseActivity && app.current != free, 10000));
        BaseActivity main = (BaseActivity) app.current;
        assertTrue(BillingManager.isCancelledSubscriber());
        // The same tap on the same line, now as a premium user, must seek.
        fullScreenLyrics(main).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(app.player.getPlayer().getExoPlayer().getCurrentPosition() >= 4900); // its second line, at 5 s or later (the track is 5 s)

        // reopened, it follows the song it opens on: Northern Skies (no lyrics) its artwork, then Golden Hour its lines
        skipTo("next", 107);
        // Waits for the song's lyrics status to reach 3 before reopening, so the page opens with
        // the status the next checks rely on.
        assertTrue(app.waitUntil(() -> player().getPlayingSong().realmGet$songLyricsStatus() == 3, 5000));
        View reopened = reopen(main);
        assertTrue(reopened.findViewById(R.id.headerPackshotCardView).isShown());
        assertFalse(reopened.findViewById(R.id.lyrics_container).isShown());
        main.setLyricsAvailable(true); // lyrics mode, as found lyrics set it: the page says the song has none
        app.settle(300);
        TextView none = reopened.findViewById(R.id.tv_lyrics_status);
        assertEquals("This song has no lyrics", StartJobsTest.seen(none, 16));
        StartJobsTest.readable(none);
        main.closePlayer();
        skipTo("last", 104);
        reopened = reopen(main);
        assertTrue(reopened.findViewById(R.id.rv_lyrics).isShown());
        assertFalse(reopened.findViewById(R.id.headerPackshotCardView).isShown());
    }

    /** Closes the full-screen player (Back can't here: the panel's slide is never drawn) and opens it from the bar. */
    private View reopen(BaseActivity main) throws Exception {
        main.closePlayer();
        app.settle(300);
        playerPage(main).performClick();
        app.settle(300);
        return playerPage(main);
    }

    /** Opens the full-screen player; answers its lyrics once they show for the song playing, early in the song. */
    private RecyclerView fullScreenLyrics(BaseActivity main) throws Exception {
        // Clicking the bar's page opens the full-screen player.
        playerPage(main).performClick();
        RecyclerView[] lyrics = new RecyclerView[1];
        assertTrue(app.waitUntil(() -> {
            View page = playerPage(main);
            lyrics[0] = page == null ? null : page.findViewById(R.id.rv_lyrics);
            // The list, its second row, a title matching the playing song and a position under 3 s
            // must all hold together, so a later seek to 5 s stands out from normal play.
            return lyrics[0] != null && lyrics[0].isShown() && lyrics[0].findViewHolderForAdapterPosition(1) != null
                    && ((TextView) page.findViewById(R.id.item_player_song_name)).getText().toString().equals(player().getPlayingSong().getTitle())
                    && player().getExoPlayer().getCurrentPosition() < 3000;
        }, 10000));
        return lyrics[0];
    }

    /** Skips with the notification's action until the song with that id plays. */
    private void skipTo(String action, long id) throws Exception {
        // At most eight actions; the assertEquals after the loop fails the test if the id was not
        // reached.
        for (int i = 0; i < 8 && player().getPlayingSong().getId() != id; i++) {
            // Compares ids, not objects, because each step only needs the song to change.
            long before = player().getPlayingSong().getId();
            tapNotificationAction(action);
            assertTrue(playUntil(() -> player().getPlayingSong().getId() != before && player().isPlaying()));
        }
        assertEquals(id, player().getPlayingSong().getId());
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Built from the on-screen origin plus the view's size, so rectangles of views with
        // different parents can be compared.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }
}

/*
 * Starts a song from a release, opens the full-screen player by tapping its bar, and follows the
 * menu to the track options dialog and its share button. The panel only expands while frames are
 * drawn, so the wait draws the decor view on each poll. The shared link is checked against the
 * release fragment's id argument and the playing song's id.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.playing.PlaylistFragment;
import uk.co.calnorel.nowmusicplusandroid.views.activities.StartJobsTest;

/** The full-screen player's menu shares the playing song's link (the release it plays from) in a share intent. */
public class PlayerShareJobTest extends PlayerTestBase {

    @Test
    public void fullScreenMenuSharesThePlayingSongsLink() throws Exception {
        BaseActivity main = logIn(true);
        PlaylistFragment release = openRelease(main, 0);
        tapRow(release.getView().findViewById(R.id.playingRecyclerView), 1);
        assertTrue(playUntil(() -> player().isPlaying()));
        playerPage(main).performClick();
        // The panel slides up over the frames the screen draws.
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        assertTrue(app.waitUntil(() -> {
            main.getWindow().getDecorView().draw(frame);
            return main.slidingLayout.getPanelState() == PanelState.EXPANDED;
        }, 10000));

        TextView menu = main.findViewById(R.id.player_menu);
        int[] at = new int[2];
        menu.getLocationOnScreen(at);
        // at[1] is the top on screen, so top plus height within the decor view's height keeps the
        // menu's bottom edge on screen.
        assertTrue(menu.isShown() && at[1] + menu.getHeight() <= main.getWindow().getDecorView().getHeight());
        assertEquals("Track options", StartJobsTest.seen(menu, 48));
        menu.performClick();
        // Idling the main looper lets the dialog's fragment transaction run before it is looked up
        // by tag.
        ShadowLooper.idleMainLooper();
        DialogFragment options = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("add_to_playlist");
        assertEquals(player().getPlayingSong().getTitle(),
                ((TextView) options.requireView().findViewById(R.id.addToPlaylistTitleText)).getText().toString());

        options.requireView().findViewById(R.id.shareTrackBtn).performClick();
        ShadowLooper.idleMainLooper();
        // The started intent carries the send intent in its EXTRA_INTENT extra, as a chooser does.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // EXTRA_TEXT is itself a URL, and its link query parameter holds the playlist path built
        // from the release's id argument and the playing song's id.
        assertEquals("https://www.tunebox.example/playlists/" + release.getArguments().getLong("id") + "/" + player().getPlayingSong().getId(),
                Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT)).getQueryParameter("link"));
    }
}

/*
 * Runs the radio station through the player in three scenarios: a premium station fetched again
 * once its list is stale, a station skipped round past its end while casting and then replaced by
 * a release, and a free user's station that starts after an ad. Each test acts through the radio
 * page's play button, the player service's actions and the Cast listener, and playUntil runs the
 * app until the player reaches the expected state. frames draws the window repeatedly so the
 * sliding panel can animate, and shows checks the song title in the collapsed bar and then in the
 * full-screen player.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.analytics.MusicLibrary;
import app.analytics.PlayerController;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.NowRadioFragment;

/** A premium user's station fetched while one of its songs played (its list leaves that one out) is paused by its button, and once its list is half an hour old it is fetched again as it plays on; the bar and the full-screen player go on showing the song playing. A station goes round past its last song playing, on a Cast device too. */
public class RadioRefillJobTest extends PlayerTestBase {

    @Test
    @Config(instrumentedPackages = "uk.co.calnorel.nowmusicplusandroid.views.fragments.NowRadioFragment") // its clock is the app's
    public void aStationPausedByItsButtonIsFetchedAgainWhenStale() throws Exception {
        BaseActivity main = logIn(true);
        // "NOW Summer"'s last song, 109, is one of station 2's eight (106, 108, 109, 112, 115, 103, 102, 116)
        tapRow(openRelease(main, 4).getView().findViewById(R.id.playingRecyclerView), 13);
        // Row 13 of that release is its last song, and 109 must be playing before the station is
        // chosen, so the station's fetch runs while that song plays.
        assertTrue(playUntil(() -> player().isPlaying() && player().getPlayingSong().getId() == 109));
        NowRadioFragment radio = radioPage(main);
        ((RecyclerView) radio.getView().findViewById(R.id.rv_radio_carousel)).scrollToPosition(1); // the second station in the middle
        // Lets the carousel settle so the centred station is the one the play button starts.
        app.settle(300);
        radio.getView().findViewById(R.id.ib_play_station).performClick();

        // Station 2's list leaves out the song that was playing when it was fetched, so its first
        // song cannot be 109.
        assertTrue(playUntil(() -> PlayerController.isFromCategoryWithId(FromCategory.FROM_RADIO, 2) && player().isPlaying()
                && player().getPlayingSong().getId() != 109));
        ImageView play = radio.getView().findViewById(R.id.ib_play_station);
        // The play button's art is checked by the resource it was built from; ic_pause means the
        // station counts as playing.
        assertTrue(playUntil(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause));
        play.performClick();
        // Waits for playWhenReady to turn false: pausing must stop playback and must not trigger a
        // fetch.
        assertTrue(playUntil(() -> !player().getExoPlayer().getPlayWhenReady())); // paused, not fetched again
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30)); // half an hour on, its list is stale
        serviceAction("play"); // the notification's Play
        Song playing = player().getPlayingSong();
        // fetched again as it plays on: the fresh list leaves it out
        assertTrue(playUntil(() -> !MusicLibrary.getInstance().getSongList(2).contains(playing)));
        // the bar and the full-screen player show the song playing, and again at the next song
        shows(main, playing);
        // Moves on through the service as the notification would, and the bar must follow the new
        // song.
        serviceAction("next");
        assertTrue(playUntil(() -> player().isPlaying() && player().getPlayingSong() != playing));
        shows(main, player().getPlayingSong());
    }

    @Test
    public void aStationPlaysOnPastItsLastSongAndAReleaseAfterItPlays() throws Exception {
        BaseActivity main = logIn(true);
        openRelease(main, 0);
        NowRadioFragment radio = radioPage(main);
        radio.getView().findViewById(R.id.ib_play_station).performClick();
        assertTrue(playUntil(() -> PlayerController.isFromCategory(FromCategory.FROM_RADIO) && player().isPlaying() && songStarted()));
        CastJobTest.StandInCastSession cast = new CastJobTest.StandInCastSession(main); // cast to a device
        CastJobTest.castListener(main).onSessionStarted(cast, "session-1");
        // Next up to and past the station's last song (repeat off): it goes round to its first song, which plays on
        long first = player().getPlayingSong().getId();
        // songs == 0 forces at least one next before the id check. With eight songs the loop ends
        // after eight presses, and the assert inside caps it at ten.
        for (int songs = 0; songs == 0 || player().getPlayingSong().getId() != first; songs++) {
            assertTrue(songs < 10);
            Song before = player().getPlayingSong();
            serviceAction("next");
            // Every press must change the playing Song object before the next press is sent.
            assertTrue(playUntil(() -> player().getPlayingSong() != before));
        }
        // After wrapping, playback moves past one second with playWhenReady still set, so the
        // station did not stop at its end.
        assertTrue(playUntil(() -> player().getExoPlayer().getCurrentPosition() > 1000 && player().getExoPlayer().getPlayWhenReady()));
        // The Cast device must have been given the wrapped song, and its last load must have
        // autoplay set.
        assertTrue(CastJobTest.loaded(cast, player().getPlayingSong()) && CastJobTest.lastLoad(cast).getAutoplay()); // and on the device
        ImageView button = radio.getView().findViewById(R.id.ib_play_station);
        assertEquals(R.drawable.ic_pause, shadowOf(button.getDrawable()).getCreatedFromResId()); // the station's button offers Pause

        // a release started after it plays: the station's end left nothing to pause it
        main.navigationViewPager.setCurrentItem(2, false);
        // Plays the first row of the release at index 2 while the station is still playing.
        tapRow(openRelease(main, 2).getView().findViewById(R.id.playingRecyclerView), 1);
        // The release replaces the station and keeps playing past one second, so nothing from the
        // station's end paused it.
        assertTrue(playUntil(() -> !PlayerController.isFromCategory(FromCategory.FROM_RADIO) && songStarted()
                && player().getExoPlayer().getCurrentPosition() > 1000 && player().getExoPlayer().getPlayWhenReady()));
    }

    @Test
    public void aFreeUsersStationShowsTheBarWithItsSong() throws Exception {
        // A free user, so the station is preceded by an ad.
        BaseActivity main = logIn(false);
        playShuffled(main); // the bar shows a release's song
        NowRadioFragment radio = radioPage(main);
        radio.getView().findViewById(R.id.ib_play_station).performClick();
        assertTrue(playUntil(() -> player().isAdPlayingNow())); // a free user's station starts after an ad
        assertTrue(playUntil(() -> PlayerController.isFromCategory(FromCategory.FROM_RADIO) && player().isPlaying() && !player().isAdPlayingNow()
                && songStarted()));
        frames(main);
        // After the frames are drawn the panel must have settled in its collapsed state, not
        // expanded or hidden.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, main.slidingLayout.getPanelState());
        // The tab container's bottom edge must sit at or above the panel's top edge, so the bar
        // does not cover the tabs.
        assertTrue(main.findViewById(R.id.menu_button_container).getBottom() <= main.findViewById(R.id.player_panel).getTop()); // the tabs above it
        shows(main, player().getPlayingSong());

        // paused by its button (the bar hides), then played again by it: the bar is back with the song
        Song first = player().getPlayingSong(); // paused at its next song's start, so no five-second song ends while the bar is checked
        assertTrue(playUntil(() -> player().getPlayingSong() != first && player().isPlaying() && songStarted()));
        // The full-screen player is closed first so the radio page's button is the one tapped.
        main.closePlayer();
        radio.getView().findViewById(R.id.ib_play_station).performClick();
        // A tap on the station's button while it plays pauses it.
        assertTrue(playUntil(() -> !player().getExoPlayer().getPlayWhenReady()));
        frames(main);
        // A second tap plays the station again, and the bar must come back collapsed with the
        // current song.
        radio.getView().findViewById(R.id.ib_play_station).performClick();
        assertTrue(playUntil(() -> player().isPlaying()));
        frames(main);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, main.slidingLayout.getPanelState());
        shows(main, player().getPlayingSong());
    }

    /** The screen drawn frame by frame for a second (its panel slides as it is drawn). */
    private void frames(BaseActivity main) throws Exception {
        // The off-screen 1080×1920 bitmap only gives the decor view a canvas to draw into; the
        // pixels are never read.
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            // A condition that is already true lets the app's loop run a step, so animations and
            // posted work move on before each draw.
            playUntil(() -> true);
            main.getWindow().getDecorView().draw(frame);
        }
    }

    private void shows(BaseActivity main, Song song) throws Exception {
        // Checks the collapsed bar first and then the full-screen player; the title's view id
        // differs between the two pages.
        for (boolean big : new boolean[] {false, true}) {
            if (big) main.openFullScreenPlayer(); else main.closePlayer();
            app.settle(300);
            View page = playerPage(main);
            assertEquals(song.getTitle(), ((TextView) page.findViewById(big ? R.id.item_player_song_name : R.id.itemSongTitle)).getText().toString());
        }
    }
}

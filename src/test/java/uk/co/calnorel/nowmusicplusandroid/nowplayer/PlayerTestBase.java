/*
 * Shared ground for the player job tests: each test gets a fresh AppDriver in setUp and stops it
 * in tearDown. Its helpers drive the app the way a user or the system would. Navigation helpers
 * wait for lists to fill before returning, so their results can be tapped at once. playUntil
 * advances Robolectric's main looper so ExoPlayer can make progress while a condition is polled.
 * Notification helpers read the posted notification through the shadow NotificationManager and
 * hand action intents straight to the service. playShuffled sets the static
 * PlayerController.repeatMode before the list opens, and that static persists for the JVM.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.analytics.PlayerController;
import uk.co.calnorel.nowmusicplusandroid.AppDriver;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.MoneyJobsTest;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.NowRadioFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.playing.PlaylistFragment;

/**
 * The player's jobs from the app's start: a logged-in user opens a release from home and plays from it. One job a
 * class, since each class has a JVM of its own and the player keeps process-wide state (PlayerController's statics).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTransportControls.class, ShadowTransportControls.ShadowSession.class})
public abstract class PlayerTestBase {

    // Set anew for each test in setUp; every helper below reads it, so none may run before setUp.
    protected AppDriver app;

    @Before
    public void setUp() {
        app = AppDriver.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Registers a user (premium through the test's own add-subscription call when asked), logs in from the start. */
    protected BaseActivity logIn(boolean premium) throws Exception {
        return MoneyJobsTest.logIn(app, premium);
    }

    /** Taps a release of home's "latest" row; answers the release screen once its songs are listed. */
    protected PlaylistFragment openRelease(BaseActivity main, int position) throws Exception {
        RecyclerView row = main.findViewById(R.id.homePlaylistsRecyclerView);
        // The home row must have laid-out children before a position in it can be tapped.
        assertTrue(app.waitUntil(() -> row.getChildCount() > 0, 10000));
        tapRow(row, position);
        // A one-element array, because the lambda cannot assign a local variable.
        PlaylistFragment[] found = new PlaylistFragment[1];
        assertTrue(app.waitUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Child fragments are read only from added fragments, since
                // getChildFragmentManager throws on a fragment not attached to a host.
                for (Fragment c : f.isAdded() ? f.getChildFragmentManager().getFragments() : List.<Fragment>of()) {
                    if (c instanceof PlaylistFragment) found[0] = (PlaylistFragment) c;
                }
                // Top-level fragments are checked as well; when several match, the last one found
                // wins.
                if (f instanceof PlaylistFragment) found[0] = (PlaylistFragment) f;
            }
            // A fragment whose view is not yet created keeps the wait going instead of failing.
            if (found[0] == null || found[0].getView() == null) return false;
            RecyclerView songs = found[0].getView().findViewById(R.id.playingRecyclerView);
            // More than two items means the header plus at least two songs, so rows 1 and 2, which
            // the tests tap, exist.
            return songs.getAdapter() != null && songs.getAdapter().getItemCount() > 2;
        }, 10000));
        return found[0];
    }

    /** Scrolls the list to a row, as a user would, and taps it. */
    protected void tapRow(RecyclerView list, int position) throws Exception {
        MoneyJobsTest.tapRow(app, list, position);
    }

    /**
     * Runs the app with its clock moving (50 ms a turn: Robolectric's clock stands still otherwise, and ExoPlayer's
     * playback thread keeps time by it) until the condition holds; false after 10 s.
     */
    protected boolean playUntil(BooleanSupplier condition) throws Exception {
        return app.waitUntil(() -> {
            // Each poll moves the clock by 50 ms before testing; e.g. a position above 1000 ms
            // needs at least 20 polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, 10000);
    }

    /** Answers the header row of the release's list (its play, pause, shuffle and repeat buttons). */
    protected View header(RecyclerView rows) throws Exception {
        // The scroll makes sure row 0 is bound, because findViewHolderForAdapterPosition answers
        // null for rows that are not laid out.
        rows.scrollToPosition(0);
        assertTrue(app.waitUntil(() -> rows.findViewHolderForAdapterPosition(0) != null, 5000));
        return rows.findViewHolderForAdapterPosition(0).itemView;
    }

    /** The player's notification (id 1879), as the status bar shows it. */
    protected Notification notification() {
        NotificationManager manager = (NotificationManager) app.player.getSystemService(Context.NOTIFICATION_SERVICE);
        // Answers null until the service has posted under that id, which is why callers null-check
        // first.
        return shadowOf(manager).getNotification(1879);
    }

    /** Sends the audio service an action intent ("next", "play"), as the notification's buttons do. */
    protected void serviceAction(String action) {
        // Calls onStartCommand on the running service directly, with flags 0 and start id 1,
        // instead of starting the service through a Context.
        app.player.onStartCommand(new Intent(app.player, AudioPlayerService.class).setAction(action), 0, 1);
    }

    /** The notification offers the action ("play", "pause") among its buttons. */
    protected boolean offers(String action) {
        // The shadow unwraps each action's PendingIntent to the Intent it was made from; an action
        // matches when that Intent's action string equals the argument.
        return Arrays.stream(notification().actions).anyMatch(a -> action.equals(shadowOf(a.actionIntent).getSavedIntent().getAction()));
    }

    /** Taps one of the notification's actions: the system delivers its intent to the audio service. */
    protected void tapNotificationAction(String action) {
        for (Notification.Action a : notification().actions) {
            Intent intent = shadowOf(a.actionIntent).getSavedIntent();
            if (action.equals(intent.getAction())) {
                // Only the first action with a matching Intent is delivered.
                app.player.onStartCommand(intent, 0, 1);
                return;
            }
        }
        // Reached when no action matches, e.g. asking for "play" while the notification offers
        // only pause.
        throw new AssertionError("no notification action " + action);
    }

    /** Back from the release, then the radio page with its four stations laid out. */
    protected NowRadioFragment radioPage(BaseActivity main) throws Exception {
        main.onBackPressed();
        main.navigationViewPager.setCurrentItem(0);
        // Page 0 of the navigation pager is taken to be the radio fragment; the cast fails
        // otherwise.
        NowRadioFragment radio = (NowRadioFragment) main.pageAdapter.getItem(0);
        RecyclerView stations = radio.getView().findViewById(R.id.rv_radio_carousel);
        // Exactly four stations must be listed; the settle that follows gives their layout time to
        // finish.
        assertTrue(app.waitUntil(() -> stations.getAdapter() != null && stations.getAdapter().getItemCount() == 4, 10000));
        app.settle(500);
        return radio;
    }

    /** Plays the first song of home's first release; answers the release's list once the song plays. */
    protected RecyclerView playFirstSong(BaseActivity main) throws Exception {
        RecyclerView rows = openRelease(main, 0).getView().findViewById(R.id.playingRecyclerView);
        tapRow(rows, 1);
        // Requires a position above 0 as well as isPlaying, so the stream has really started.
        assertTrue(playUntil(() -> app.player.getPlayer().isPlaying() && app.player.getPlayer().getExoPlayer().getCurrentPosition() > 0));
        return rows;
    }

    /** The player page on show: the bar's, or the full-screen player's once it is open. */
    protected static View playerPage(BaseActivity main) {
        // Reads the fragment at the player pager's current item, so it follows whichever page is
        // shown.
        return main.getPlayerPagerAdapter().getFragmentAt(main.getPlayerPager().getCurrentItem()).getView();
    }

    protected MediaPlayerHelper player() {
        return app.player.getPlayer();
    }

    protected String playingUri() {
        // The current media item's URI, which is an ad's URI while an ad plays.
        return player().getExoPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** The playing song's own stream has started (not an ad's, nor the last item's position). */
    protected boolean songStarted() {
        // Example: for song id 42 the URI must end in /media/42.mp3; an ad URI under /ads/media/
        // does not match.
        return player().getExoPlayer().getCurrentPosition() > 0 && playingUri().endsWith("/media/" + player().getPlayingSong().getId() + ".mp3");
    }

    /** What the ad server has received, one request a line. */
    protected String adServerPings() {
        try {
            // The IOException is turned into an AssertionError so callers need not declare it.
            return app.request("GET", "/ads/pings", null, null).body;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Plays home's first release shuffled, as a free user does (a free user's tap on a song row opens the freemium pop-up). */
    protected void playShuffled(BaseActivity main) throws Exception {
        // repeat all (a setting kept from premium days): the shuffle starts at a random one of the release's six songs,
        // and with repeat off the list's end would leave its first song paused before the test's songs have played
        playShuffled(main, 0, 2);
    }

    /** Plays a release of home's "latest" row shuffled, with PlayerController's repeat mode (1 off, 2 all); answers the shuffled order. */
    protected List<Song> playShuffled(BaseActivity main, int position, int repeatMode) throws Exception {
        // Set before the list is opened and played, because the static is read by the player and
        // lasts for the rest of the JVM.
        PlayerController.repeatMode = repeatMode;
        RecyclerView rows = openRelease(main, position).getView().findViewById(R.id.playingRecyclerView);
        // The header's freemium shuffle button starts the shuffled play.
        header(rows).findViewById(R.id.header_controls_freemium_shuffle).performClick();
        assertTrue(playUntil(() -> player().isPlaying()));
        // The shuffled order is read only after playback has begun.
        return player().getShuffledPlaylist();
    }

    /** Plays shuffled, as a free user does, and skips three songs from the player notification (the third without waiting). */
    protected void skipThrice(BaseActivity main) throws Exception {
        playShuffled(main);
        for (int i = 0; i < 3; i++) {
            Song before = player().getPlayingSong();
            // No ad may be playing before any skip, including the first.
            assertFalse(player().isAdPlayingNow());
            serviceAction("next");
            // The third skip is not awaited, so callers can check what it triggers, such as an ad
            // or a dialog.
            if (i < 2) {
                // the next song is playing (so the third skip isn't raced by a song's natural end)
                assertTrue(playUntil(() -> player().getPlayingSong() != before && songStarted()));
            }
        }
    }
}

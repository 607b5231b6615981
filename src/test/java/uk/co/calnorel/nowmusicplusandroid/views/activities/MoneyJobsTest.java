/*
 * Checks what a free account may not do and what a paid one may: seeking, playing a release's full
 * list, saving songs offline, and the paywall's purchase and restore. logIn registers an account
 * through the server API, optionally adds a subscription with the token from that registration,
 * and then logs in through the UI. openRelease and tapRow then drive home's release row and a
 * release's song list. Every helper asserts as it goes, so a broken step fails where it happens
 * and not in a later check. The subscription is added before the app launches, so the login
 * already meets the paid account.
 */
package uk.co.calnorel.nowmusicplusandroid.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import app.analytics.MusicLibrary;
import app.analytics.NowMusicApi;
import app.analytics.PlayerController;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestType;
import app.billing.BillingManager;
import app.dialogs.AddToPlaylistDialog;
import app.search.adapters.PlayingAdapter;
import app.search.adapters.ReleaseAdapter2;
import uk.co.calnorel.nowmusicplusandroid.AppDriver;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Release;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.playing.PlaylistFragment;

/** Free-tier rules, paywall and billing, from the app's start against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {

    private AppDriver app;

    @Before
    public void setUp() {
        app = AppDriver.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Registers a user (premium only through this test's own add-subscription call) and logs in from the start. */
    public static BaseActivity logIn(AppDriver app, boolean premium) throws Exception {
        // The registration reply's data.access_token.id is the bearer token the subscription call
        // needs.
        JsonObject reg = call(app, "/api/v1/register", null, "{\"name\":\"Sam\",\"email\":\"sam@example.com\","
                + "\"password\":\"password1\",\"birth_date\":\"1990-01-01\",\"gender\":\"U\"}");
        if (premium) {
            call(app, "/api/v1/users/me/add-subscription",
                    reg.getAsJsonObject("data").getAsJsonObject("access_token").get("id").getAsString(), "{}");
        }
        app.launch(500);
        LoginActivity login = app.waitFor(LoginActivity.class, 10000);
        ((EditText) login.findViewById(R.id.login_email)).setText("sam@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("password1");
        login.findViewById(R.id.login_button).performClick();
        BaseActivity main = app.waitFor(BaseActivity.class, 10000);
        assertNotNull(main);
        // Lets the app finish loading after home appears, before the billing state is read.
        app.settle(1000);
        // A free account must read false and a subscribed one true, so a tier mismatch fails here,
        // before any test step.
        assertEquals(premium, BillingManager.isCancelledSubscriber());
        return main;
    }

    /**
     * Fails on any status of 300 or more; otherwise the body must be a JSON object or parsing
     * throws.
     */
    public static JsonObject call(AppDriver app, String path, String token, String body) throws Exception {
        AppDriver.Reply reply = app.request("POST", path, token, body);
        assertTrue(reply.code < 300);
        return JsonParser.parseString(reply.body).getAsJsonObject();
    }

    /** Taps a release of home's first row; answers its screen once the songs are listed. */
    @SuppressWarnings("unchecked")
    public static PlaylistFragment openRelease(AppDriver app, BaseActivity main, long id) throws Exception {
        RecyclerView row = main.findViewById(R.id.homePlaylistsRecyclerView);
        assertTrue(app.waitUntil(() -> row.getChildCount() > 0, 10000));
        // The adapter keeps its releases in a private field, read by reflection to find the
        // position of the wanted id.
        java.lang.reflect.Field field = ReleaseAdapter2.class.getDeclaredField("releases");
        field.setAccessible(true);
        List<Release> releases = (List<Release>) field.get(row.getAdapter());
        int at = 0;
        // Linear search; if the id is not in the row, get runs past the end and throws
        // IndexOutOfBoundsException.
        while (releases.get(at).getId() != id) {
            at++;
        }
        tapRow(app, row, at);
        // A one-element array, because the lambda can capture only effectively final locals yet
        // must hand back what it found.
        PlaylistFragment[] found = new PlaylistFragment[1];
        assertTrue(app.waitUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Playlist screens sit as child fragments of the activity's fragments; only added
                // fragments are searched for children.
                for (Fragment c : f.isAdded() ? f.getChildFragmentManager().getFragments() : List.<Fragment>of()) {
                    if (c instanceof PlaylistFragment) found[0] = (PlaylistFragment) c;
                }
            }
            if (found[0] == null || found[0].getView() == null) return false;
            RecyclerView songs = found[0].getView().findViewById(R.id.playingRecyclerView);
            // More than two items means the songs have arrived, since the list also holds a header
            // row and a footer row.
            return songs.getAdapter() != null && songs.getAdapter().getItemCount() > 2;
        }, 10000));
        return found[0];
    }

    public static void tapRow(AppDriver app, RecyclerView list, int position) throws Exception {
        // RecyclerView creates holders only for rows in view, so the row is scrolled in and
        // awaited before it is tapped.
        list.scrollToPosition(position);
        assertTrue(app.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Drags the player's seek bar from its start to the middle. */
    private void dragSeekBar(SeekBar bar) throws Exception {
        // All three events share one down time; the move and the up follow 10 and 20 ms later, at
        // half height, so the touch stays on the bar.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // The touch starts 1 px from the left edge, the bar's start, then moves to half the width:
        // on a 400 px bar that is x 200.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        // Lets the player react to the drag before its progress is read.
        app.settle(300);
    }

    /** The save star of a list's third row, on screen, its tap finger-sized. */
    private View star(RecyclerView list) throws Exception {
        // Position 2 is the third row. The star's parent is what the finger taps, so the parent's
        // height is what must reach 48 dp.
        list.scrollToPosition(2);
        assertTrue(app.waitUntil(() -> list.findViewHolderForAdapterPosition(2) != null, 5000));
        View star = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.itemSongSavedIcon);
        assertTrue(star.isShown() && ((View) star.getParent()).getHeight() >= 48 * star.getResources().getDisplayMetrics().density);
        return star;
    }

    private static View freemiumDialog(BaseActivity main) {
        // The dialog is a framework fragment, looked up on the framework fragment manager by tag;
        // null when it was never shown.
        android.app.Fragment dialog = main.getFragmentManager().findFragmentByTag("freemium");
        return dialog == null ? null : dialog.getView();
    }

    @Test
    public void freeUserCannotSeek() throws Exception {
        BaseActivity main = logIn(app, false);
        SeekBar bar = main.findViewById(R.id.player_seek_bar);
        dragSeekBar(bar);
        // Progress must stay at 0 after the drag, and the freemium dialog must appear instead.
        assertEquals(0, bar.getProgress());
        assertNotNull(freemiumDialog(main));
    }

    @Test
    public void freeListEndsInTheFreemiumFooterAndItsSongsOpenThePopUp() throws Exception {
        BaseActivity main = logIn(app, false);
        RecyclerView songs = openRelease(app, main, 302).getView().findViewById(R.id.playingRecyclerView);
        // The footer is the last adapter position.
        int footer = songs.getAdapter().getItemCount() - 1;
        assertEquals(11, footer); // "NOW Summer" holds 13 songs: the header row, 10 songs, then the footer
        // one Shuffle, the list header's (the page's own is a tablet's), and it plays this list
        assertFalse(((View) songs.getParent()).findViewById(R.id.playingPlaylistFreemiumControls).isShown());
        View shuffle = songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.header_controls_freemium_shuffle);
        assertTrue(shuffle.isShown() && shuffle.getHeight() >= 48 * shuffle.getResources().getDisplayMetrics().density);
        // Shuffle on the header row must start this release, which the player reports by category
        // and id 302.
        shuffle.performClick();
        assertTrue(app.waitUntil(() -> PlayerController.isFromCategoryWithId(FromCategory.FROM_NOW_PLAYLISTS, 302), 5000));
        // Position 1 is the first song after the header; tapping a song of a free list opens the
        // bottom pop-up instead of playing it.
        tapRow(app, songs, 1);
        app.settle(300);
        assertTrue(main.freemiumPopupOpen);
        assertEquals(main.getString(R.string.start_freemium_subtitle), ((TextView) main.findViewById(R.id.bottom_popup_text)).getText().toString());
        // Closed, the pop-up comes again on another restricted song.
        View close = ((View) main.findViewById(R.id.bottom_popup_text).getParent()).findViewById(R.id.close_btn);
        assertEquals("Close", StartJobsTest.seen(close, 48));
        close.performClick();
        app.settle(300);
        // Once closed, the pop-up's text view is gone from the activity entirely, not merely
        // hidden.
        assertNull(main.findViewById(R.id.bottom_popup_text));
        tapRow(app, songs, 2);
        app.settle(300);
        // A second restricted song brings the pop-up back with the same subtitle.
        assertEquals(main.getString(R.string.start_freemium_subtitle), StartJobsTest.seen(main.findViewById(R.id.bottom_popup_text), 0));
        // Its Show me opens "What is shuffle play?" with its animation, and the app goes on.
        main.findViewById(R.id.show_me_btn).performClick();
        app.settle(1500);
        // The tutorial dialog is read as the latest dialog shown, after a longer settle so its
        // animation has loaded.
        Dialog education = ShadowDialog.getLatestDialog();
        assertEquals("What is shuffle play?", StartJobsTest.seen(education.findViewById(R.id.tutorial_text), 0));
        LottieAnimationView animation = education.findViewById(R.id.lottie_animation);
        assertNotNull(animation.getComposition());
        assertTrue(animation.isAnimating() || animation.getProgress() > 0); // it plays on from its first frame
        // Dismisses the tutorial so that the footer can be reached afterwards.
        education.findViewById(R.id.got_it_btn).performClick();

        songs.scrollToPosition(footer);
        assertTrue(app.waitUntil(() -> songs.findViewHolderForAdapterPosition(footer) != null, 5000));
        View row = songs.findViewHolderForAdapterPosition(footer).itemView;
        // For a free user the footer row shows its freemium layout, and its try button leads to
        // the paywall.
        assertEquals(View.VISIBLE, row.findViewById(R.id.freemium_item_layout).getVisibility());
        row.findViewById(R.id.freemium_footer_try_button).performClick();
        assertNotNull(app.waitFor(PayWallActivity.class, 5000));
    }

    @Test
    public void freeUsersSaveOfflineFromTheTrackMenuOpensThePaywallAndDownloadsNothing() throws Exception {
        BaseActivity main = logIn(app, false);
        // Fetches release 302 straight from the server with the app's current bearer token and
        // parses it with the app's own response class, to get the Song object the menu expects.
        Song song = new ApiResponse(RequestType.GET_SPECIFIC_RELEASE_DETAILS, app.read("GET", "/api/v1/releases/302",
                NowMusicApi.bearerToken.toString(), null)).getRelease().playList.getTracks().get(0);
        main.showSongMenu(song);
        assertTrue(app.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("add_to_playlist") != null, 5000));
        app.settle(300);
        ((AddToPlaylistDialog) main.getSupportFragmentManager().findFragmentByTag("add_to_playlist")).getView()
                .findViewById(R.id.saveOfflineBtn).performClick();
        PayWallActivity paywall = app.waitFor(PayWallActivity.class, 5000);
        assertNotNull(paywall);
        TextView subscribe = paywall.findViewById(R.id.pay_wall_subscribe_btn);
        assertTrue(subscribe.isShown() && subscribe.getHeight() > 0 && subscribe.getText().length() > 0);
        // The long settle gives any download time to start before the test checks that none did.
        app.settle(1000);
        // A download would show in three places: the queue, the library's saved count, and a file
        // named song plus the id in app storage.
        assertTrue(main.getDownloadQueue().isEmpty());
        assertEquals(0, MusicLibrary.getInstance().getSavedSongCount());
        assertFalse(new File(main.getFilesDir(), "song" + song.getId()).exists());
    }

    @Test
    public void subscribeOpensThePaywallWherePurchaseEndsUnpaidAndRestoreFindsNone() throws Exception {
        BaseActivity main = logIn(app, false);
        // Screen 29 is the settings screen that holds the subscribe button.
        main.openScreen(29);
        app.settle(500);
        main.findViewById(R.id.btn_subscribe).performClick();
        PayWallActivity paywall = app.waitFor(PayWallActivity.class, 5000);
        assertNotNull(paywall);

        // The purchase must end without payment: the account stays unsubscribed and the paywall
        // stays open.
        paywall.findViewById(R.id.pay_wall_subscribe_btn).performClick();
        app.settle(2000);
        assertFalse(BillingManager.isCancelledSubscriber());
        assertFalse(paywall.isFinishing());

        paywall.findViewById(R.id.pay_wall_restore_btn).performClick();
        app.settle(500);
        // Restore with nothing bought shows only a toast and changes no subscription state.
        assertEquals(paywall.getString(R.string.money_paywall_nothing_to_restore), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.isCancelledSubscriber());
        // Its X, a second paywall's X, then one Back closes the settings under them.
        paywall.findViewById(R.id.pay_wall_close_btn).performClick();
        main.findViewById(R.id.btn_subscribe).performClick();
        // A new paywall instance must become current, distinct from the first one, which was
        // closed.
        assertTrue(app.waitUntil(() -> app.current != paywall, 5000));
        app.current.findViewById(R.id.pay_wall_close_btn).performClick();
        main.onBackPressed();
        app.settle(300);
        // No active session and a gone sub-screen container mean the single Back also closed
        // settings.
        assertNull(main.getActiveSession());
        assertEquals(View.GONE, main.findViewById(R.id.sub_screen_container).getVisibility());
        // Settings opened over a closed paywall: one Back closes it.
        android.app.Activity second = app.current;
        // Code 21 opens the paywall, awaited as a new current activity.
        main.openScreen(21);
        assertTrue(app.waitUntil(() -> app.current != second, 5000));
        app.current.findViewById(R.id.pay_wall_close_btn).performClick();
        main.openScreen(29);
        app.settle(300);
        main.onBackPressed();
        app.settle(300);
        assertNull(main.getActiveSession());
        assertEquals(View.GONE, main.findViewById(R.id.sub_screen_container).getVisibility());
    }

    @Test
    public void premiumUserSeeksAndPlaysWholeLists() throws Exception {
        BaseActivity main = logIn(app, true);
        SeekBar bar = main.findViewById(R.id.player_seek_bar);
        dragSeekBar(bar);
        // This is the same drag as in the free test, but here progress moves and no freemium
        // dialog is shown.
        assertTrue(bar.getProgress() > 0);
        assertNull(freemiumDialog(main));

        RecyclerView songs = openRelease(app, main, 302).getView().findViewById(R.id.playingRecyclerView);
        int footer = songs.getAdapter().getItemCount() - 1;
        assertEquals(14, footer); // all 13 songs after the header
        // A row's save star saves its song (stored, listed on the saved-songs page); a second tap takes it off.
        Song song = ((PlayingAdapter) songs.getAdapter()).getItems().get(2);
        // The star starts unselected, since this fresh account has no saved song yet.
        assertFalse(star(songs).isSelected());
        ((View) star(songs).getParent()).performClick();
        // Saving runs asynchronously; it is done when the song is flagged saved and its file
        // exists in app storage.
        assertTrue(app.waitUntil(() -> song.isSaved() && new File(main.getFilesDir(), "song" + song.getId()).exists(), 5000));
        // Page 1 holds the saved-songs fragment, and the newly saved song must be first in its
        // list.
        main.navigationViewPager.setCurrentItem(1, false);
        app.settle(300);
        assertEquals(song.getId(), main.pageAdapter.getSavedSongsFragment().getSongAdapter().getRealSongs().get(0).getId());
        // Back on page 2 the release list is checked again, and there the star now shows selected.
        main.navigationViewPager.setCurrentItem(2, false);
        app.settle(300);
        assertTrue(star(songs).isSelected());
        ((View) star(songs).getParent()).performClick();
        app.settle(300);
        // The second tap undoes all three: the flag, the star and the file; the library's count
        // drops back to 0.
        assertFalse(song.isSaved() || star(songs).isSelected() || new File(main.getFilesDir(), "song" + song.getId()).exists());
        assertEquals(0, MusicLibrary.getInstance().getSavedSongCount());
        songs.scrollToPosition(footer);
        assertTrue(app.waitUntil(() -> songs.findViewHolderForAdapterPosition(footer) != null, 5000));
        // A premium list's footer hides its freemium layout.
        assertEquals(View.GONE, songs.findViewHolderForAdapterPosition(footer).itemView.findViewById(R.id.freemium_item_layout).getVisibility());
        // Tapping a song plays it directly, with no pop-up and no dialog.
        tapRow(app, songs, 1);
        app.settle(300);
        assertFalse(main.freemiumPopupOpen);
        assertNull(freemiumDialog(main));
    }
}

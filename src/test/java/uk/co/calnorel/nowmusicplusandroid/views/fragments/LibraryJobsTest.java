/*
 * End-to-end Robolectric tests run the whole app through AppDriver and use it as a user would.
 * Each test starts with an emptied local database, registers a fresh account over HTTP and logs in
 * through the login form, then acts on BaseActivity's pages and dialogs. Helpers send
 * authenticated calls to the server and read playlists back as JSON, to check what the app synced.
 * Layout helpers assert that views do not overlap, that touch targets are at least 40dp and that
 * dialog text has enough contrast. The state shared across steps is the AppDriver, the current
 * BaseActivity and the MusicLibrary and Realm data, which outlive one test. The activity is
 * replaced after every relaunch or re-login, so later steps must look views up again.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.analytics.MusicLibrary;
import app.analytics.NowMusicApi;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestType;
import app.dialogs.AddToPlaylistDialog;
import app.dialogs.NewPlaylistDialog;
import app.dialogs.PlaylistsDialog;
import app.prefs.CredentialCipher;
import app.realm.RealmManager;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.MediaPlayerHelper;
import app.search.adapters.OnlinePlaylistAdapter;
import app.search.adapters.SavedSongsAdapter;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.chart.SavedSongsFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.playing.PlaylistFragment;
import uk.co.calnorel.nowmusicplusandroid.AppDriver;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.OnlinePlaylist;
import uk.co.calnorel.nowmusicplusandroid.objects.Release;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.objects.User;
import uk.co.calnorel.nowmusicplusandroid.objects.UserPlaylist;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.LoginActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.MoneyJobsTest;
import uk.co.calnorel.nowmusicplusandroid.views.activities.StartJobsTest;

/** The library jobs, from the app's start, logged in, against the backend replacement (native graphics: sizes are the drawn ones). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryJobsTest {

    /**
     * Drives the app for one test: created in setUp and stopped in tearDown.
     */
    private AppDriver app;
    /**
     * The current main activity. Every relaunch or re-login makes a new one, so helpers reassign
     * this field, and views or fragments taken from an older activity must be fetched again.
     */
    private BaseActivity main;

    /**
     * The order matters: the database is emptied and the account registered before launch, so the
     * app meets an empty phone and an account that already exists.
     */
    @Before
    public void setUp() throws Exception {
        app = AppDriver.start();
        // A new phone: the local database (the Realm stand-in keeps it for the JVM) starts empty.
        RealmManager.getRealm().executeTransaction(r -> {
            // Playlists, songs and users are all deleted in one transaction, so nothing saved by
            // an earlier test in the JVM is linked to the new user.
            r.delete(OnlinePlaylist.class);
            r.delete(Song.class);
            r.delete(User.class);
        });
        send("POST", "/api/v1/register", "{\"name\":\"Lib\",\"email\":\"lib@example.com\",\"password\":\"password1\","
                + "\"birth_date\":\"1990-01-01\",\"gender\":\"U\"}");
        // The login screen must come up first; its email and password fields are filled in
        // directly and its button clicked, as a user submits the form.
        app.launch(500);
        LoginActivity login = app.waitFor(LoginActivity.class, 10000);
        ((EditText) login.findViewById(R.id.login_email)).setText("lib@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("password1");
        login.findViewById(R.id.login_button).performClick();
        // The click must lead to BaseActivity within 10 s; the assert stops the test early
        // otherwise, and a 500 ms settle follows before any test body runs.
        main = app.waitFor(BaseActivity.class, 10000);
        assertNotNull(main);
        app.settle(500);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * For calls whose body does not matter: a POST carries the empty JSON object "{}" and any
     * other method a null body, e.g. http("GET", "/api/v1/releases/302") sends null.
     */
    private String http(String method, String path) throws Exception {
        return send(method, path, method.equals("POST") ? "{}" : null);
    }

    /**
     * Every call carries the bearer token NowMusicApi holds at that moment, so after a log-out and
     * log-in the calls act for the newly logged-in user. toString is called on the token, so it
     * must be set.
     */
    private String send(String method, String path, String body) throws Exception {
        return app.read(method, path, NowMusicApi.bearerToken.toString(), body);
    }

    /** Makes the logged-in user premium through the test-only call, then starts the app again to pick it up. */
    private void becomePremium() throws Exception {
        http("POST", "/api/v1/users/me/add-subscription");
        // main is reassigned to the activity of the new launch; anything taken from the old
        // activity must be looked up again.
        app.launch(500);
        main = app.waitFor(BaseActivity.class, 10000);
        app.settle(500);
    }

    /** Logs out through Settings and logs in as the given user, as a user does on the same phone. */
    private void logOutAndIn(String email) throws Exception {
        // logOut leaves the app on the login screen, which StartJobsTest.logIn then fills with the
        // shared password.
        logOut();
        StartJobsTest.logIn(app, app.waitFor(LoginActivity.class, 10000), email, "password1");
        main = app.waitFor(BaseActivity.class, 10000);
        assertNotNull(main);
        app.settle(500);
    }

    /** Logs out through Settings, opened by a finger's tap on the library page's settings icon (clear of its cards, finger-sized). */
    private void logOut() throws Exception {
        // The library page must be current first: the tap below is sent to the window at the
        // icon's position, so the icon has to be laid out and visible.
        page(6);
        View library = main.pageAdapter.getLibraryFragment().getView(), settings = library.findViewById(R.id.librarySettingsIcon);
        // The icon is checked to be finger-sized and clear of both cards before the tap, since a
        // tap at its centre could otherwise land on a card.
        apart(1, library.findViewById(R.id.libraryOfflineCardView), library.findViewById(R.id.libraryOnlineCardView), settings);
        // Window coordinates of the icon's top-left corner. The touch goes to the root view, so
        // the position must be in window terms, not in the icon's own.
        int[] at = new int[2];
        settings.getLocationInWindow(at);
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at the icon's centre make a tap; e.g. an icon at (900, 100) that is 96
        // by 96 pixels is touched at (948, 148). Dispatching to the root lets the hierarchy choose
        // the view that receives the touch, as with a real finger.
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            settings.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, at[0] + settings.getWidth() / 2f, at[1] + settings.getHeight() / 2f, 0));
        }
        app.settle(500);
        // The tap must have moved the activity to screen 29 before the logout button is looked up
        // on it.
        assertEquals(29, main.getCurrentScreen());
        // Logout asks for confirmation in a MaterialDialog, and its positive button confirms. The
        // cast fails if the latest dialog is of another type.
        main.findViewById(R.id.button_logout).performClick();
        app.settle(300);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The view is on the user's screen: shown, laid out with a size, inside the window. */
    private static boolean onScreen(View view) {
        // getGlobalVisibleRect is false when no part of the view shows in the window; the width
        // and height checks also reject an empty rectangle, e.g. a view laid out at 0 by 0.
        android.graphics.Rect seen = new android.graphics.Rect();
        return view.isShown() && view.getGlobalVisibleRect(seen) && seen.width() > 0 && seen.height() > 0;
    }

    /** The views are on screen side by side, none drawn over another; the last taps of them are finger-sized (40dp). */
    private static void apart(int taps, View... views) {
        // Each view's visible rectangle is compared with every earlier one, so n views make
        // n(n-1)/2 overlap checks. Only the last taps views get the size check: with four views
        // and taps 1, only index 3 must measure 40dp on both sides, which is 105 pixels at density
        // 2.625. With taps 0 no view is checked for size.
        android.graphics.Rect[] seen = new android.graphics.Rect[views.length];
        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            seen[i] = new android.graphics.Rect();
            assertTrue(view + " on screen", onScreen(view) && view.getGlobalVisibleRect(seen[i]));
            // density converts dp to pixels, so the 40dp threshold scales with the screen.
            float dp = view.getResources().getDisplayMetrics().density;
            assertTrue(view + " " + seen[i], i < views.length - taps || seen[i].width() >= 40 * dp && seen[i].height() >= 40 * dp);
            for (int j = 0; j < i; j++) {
                // Rect.intersects is true only when the rectangles share an area, so two views
                // that merely touch at an edge pass.
                assertTrue(view + " over " + views[j], !android.graphics.Rect.intersects(seen[i], seen[j]));
            }
        }
    }

    /** A dialog's words sit on an opaque panel of its own, readable on it (contrast 4.5:1 or more). */
    private static void onAPanel(TextView words) {
        // The panel is the background of the words' direct parent, so the text view must sit
        // straight on the panel view. A null background, a non-colour drawable or a translucent
        // colour fails the first assert.
        android.graphics.drawable.Drawable panel = ((View) words.getParent()).getBackground();
        assertTrue(words + " on " + panel, panel instanceof android.graphics.drawable.ColorDrawable && panel.getOpacity() == android.graphics.PixelFormat.OPAQUE);
        // The ratio adds 0.05 to each relative luminance and divides the larger by the smaller.
        // Black on white gives 1.05 / 0.05 = 21; text of luminance 0.2 on white gives 1.05 / 0.25
        // = 4.2, which fails.
        double a = android.graphics.Color.luminance(((android.graphics.drawable.ColorDrawable) panel).getColor()) + 0.05;
        double b = android.graphics.Color.luminance(words.getCurrentTextColor()) + 0.05;
        assertTrue(words + " contrast " + a / b, Math.max(a, b) / Math.min(a, b) >= 4.5);
    }

    /** The collapsing header of the saved-songs page or an open playlist: its words and its buttons apart. */
    private static void headerApart(View page, int... words) {
        // The array holds the given word views first and the six header controls last, so apart(5,
        // ...) checks only the last five controls for size, and the search bar before them only
        // for overlap. E.g. three word ids make nine views, of which indexes 4 to 8, from the back
        // button to the repeat button, must be 40dp.
        View[] views = new View[words.length + 6];
        for (int i = 0; i < words.length; i++) views[i] = page.findViewById(words[i]);
        int[] taps = {R.id.search_bar_offline, R.id.backButton, R.id.menu_edit_container, R.id.headerPlayBtn, R.id.headerShuffleBtn, R.id.headerRepeatBtn};
        for (int i = 0; i < taps.length; i++) views[words.length + i] = page.findViewById(taps[i]);
        apart(5, views);
    }

    /** A song row shows its artwork, title, artist and menu control side by side; the control ("Options", 48dp) opens the track menu. */
    private AddToPlaylistDialog rowMenu(View row) throws Exception {
        // The four row parts must not overlap, and the options control, which comes last, must be
        // at least 40dp. StartJobsTest.seen must then give "Options" for it.
        View options = row.findViewById(R.id.arrow_add_to_playlist);
        apart(1, row.findViewById(R.id.itemSongPackshot), row.findViewById(R.id.itemSongTitle), row.findViewById(R.id.itemSongArtistName), options);
        assertEquals("Options", StartJobsTest.seen(options, 48));
        // After the click the track menu appears as a fragment tagged add_to_playlist, which
        // dialog() waits for.
        options.performClick();
        return dialog(AddToPlaylistDialog.class, "add_to_playlist");
    }

    /**
     * Fetches a release from the server and parses it through the app's own ApiResponse, so tests
     * work with the ids and titles the app would show. Release 302 is the one every test uses.
     */
    private Release release(long id) throws Exception {
        return new ApiResponse(RequestType.GET_SPECIFIC_RELEASE_DETAILS, http("GET", "/api/v1/releases/" + id)).getRelease();
    }

    /**
     * Switches the pager without animation, so the page is current at once, then settles 300 ms
     * before the caller reads its views.
     */
    private void page(int page) throws Exception {
        main.navigationViewPager.setCurrentItem(page, false);
        app.settle(300);
    }

    /**
     * Waits up to 5 s for a fragment with the tag that is also of the wanted type, so the cast
     * cannot fail on a different fragment. The lookup is done again after settling, so the
     * returned fragment is the one present then.
     */
    private <T extends Fragment> T dialog(Class<T> type, String tag) throws Exception {
        assertTrue(app.waitUntil(() -> type.isInstance(main.getSupportFragmentManager().findFragmentByTag(tag)), 5000));
        app.settle(300);
        return type.cast(main.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /**
     * The playlists sit under data.playlists in the reply; a reply without those members throws,
     * which the polling callers count as not yet.
     */
    private JsonArray serverPlaylists() throws Exception {
        JsonObject o = JsonParser.parseString(http("GET", "/api/v1/users/me/playlists")).getAsJsonObject();
        return o.getAsJsonObject("data").getAsJsonArray("playlists");
    }

    /**
     * Takes the library page from empty to one recently played release, then follows the playlists
     * card for a free user and for a premium user.
     */
    @Test
    public void libraryPageShowsRecentlyPlayedAndItsCards() throws Exception {
        page(6);
        View library = main.pageAdapter.getLibraryFragment().getView();
        // On a fresh account nothing has been played, so the empty-state text is visible.
        assertEquals(View.VISIBLE, library.findViewById(R.id.libraryNoRecentlyText).getVisibility());
        View saved = library.findViewById(R.id.libraryOfflineCardView);
        assertTrue(onScreen(saved) && onScreen(library.findViewById(R.id.libraryOfflineTotalText)));
        assertEquals("Saved songs", StartJobsTest.seen(saved, 40));
        android.view.ViewGroup card = library.findViewById(R.id.libraryOnlineCardView);
        assertTrue(onScreen(card));
        // The card's first child must be its label.
        assertEquals("Playlists", ((android.widget.TextView) card.getChildAt(0)).getText().toString());
        card.performClick();
        app.settle(300);
        // For a free user the playlists card leads to screen 21, not to the playlists page.
        assertEquals(21, main.getCurrentScreen());

        // Opening release 302 from home records it as recently played; the wait polls the
        // activity's list until it holds exactly one release.
        main.pageAdapter.getHomeFragment().openPlaylistFragment(release(302), true);
        assertTrue(app.waitUntil(() -> main.getRecentlyPlayedReleases().size() == 1, 5000));
        // Going to page 2 and back enters the library page afresh; its recycler must then be
        // visible with one item.
        page(2);
        page(6);
        RecyclerView recent = library.findViewById(R.id.libraryRecentlyRecyclerView);
        assertEquals(View.VISIBLE, recent.getVisibility());
        assertEquals(1, recent.getAdapter().getItemCount());
        // The release opened from Recently Played shows over the page.
        MoneyJobsTest.tapRow(app, recent, 0);
        // A one-element array lets the lambda hand back the fragment it found, since a lambda may
        // only capture effectively final locals. The wait also requires the fragment's view,
        // because the next assert reads it.
        Fragment[] opened = new Fragment[1];
        assertTrue(app.waitUntil(() -> (opened[0] = main.pageAdapter.getLibraryFragment().getChildFragmentManager()
                .findFragmentByTag("now_playlists_fragment")) != null && opened[0].getView() != null, 5000));
        app.settle(500);
        assertTrue(onScreen(opened[0].getView().findViewById(R.id.playingRecyclerView)));

        // Becoming premium relaunches the app, so the library view is fetched from the new
        // activity, not reused.
        becomePremium();
        page(6);
        main.pageAdapter.getLibraryFragment().getView().findViewById(R.id.libraryOnlineCardView).performClick();
        app.settle(300);
        // A premium user's card opens pager page 7 instead of screen 21.
        assertEquals(7, main.navigationViewPager.getCurrentItem());
        // With no playlists the page says so below its Back button.
        View none = main.pageAdapter.getOnlinePlaylistsFragment().getChildFragmentManager().findFragmentByTag("no_playlists").getView();
        // The message is the placeholder's second child, below the first.
        TextView empty = (TextView) ((android.view.ViewGroup) none).getChildAt(1);
        assertTrue(onScreen(empty));
        assertEquals("You have no playlists yet.", StartJobsTest.seen(empty, 16));
        // One Back leaves the empty page for home, as from the other pages; the placeholder is there on the next visit.
        main.onBackPressed();
        app.settle(300);
        // Back lands on page 2. The same TextView is on screen again at page 7, so the placeholder
        // is kept between visits.
        assertEquals(2, main.navigationViewPager.getCurrentItem());
        page(7);
        assertTrue(onScreen(empty));
        page(6);
        main.pageAdapter.getLibraryFragment().getView().findViewById(R.id.libraryOfflineCardView).performClick();
        app.settle(300);
        // The saved-songs card leads to pager page 1.
        assertEquals(1, main.navigationViewPager.getCurrentItem());
    }

    /**
     * Creates a playlist from the track menu, then adds, reorders, removes, renames, relaunches
     * and deletes, checking the server's copy after each step by polling.
     */
    @Test
    public void playlistFromTheTrackMenuIsEditedAndSynced() throws Exception {
        becomePremium();
        Release release = release(302);
        List<Song> tracks = release.playList.getTracks();
        main.showSongMenu(tracks.get(0));
        // The menu's add button opens the playlist picker, where row 0 starts a new playlist while
        // the user has none.
        AddToPlaylistDialog menu = dialog(AddToPlaylistDialog.class, "add_to_playlist");
        menu.getView().findViewById(R.id.addToPlaylistBtn).performClick();
        PlaylistsDialog picker = dialog(PlaylistsDialog.class, "PlaylistsDialog");
        RecyclerView list = picker.getView().findViewById(R.id.playlists_recycler);
        // The recycler is measured and laid out by hand at 1000 by 2000 so that its first view
        // holder exists; with no layout there are no holders to find.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        NewPlaylistDialog create = dialog(NewPlaylistDialog.class, "CreatePlaylistDialog");
        EditText name = create.getView().findViewById(R.id.et_playlist_name);
        name.setText("Road trip");
        // The keyboard's Done action submits the name. The server is then polled for up to 5 s
        // until it lists one playlist, and an exception counts as not yet.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(app.waitUntil(() -> {
            try {
                return serverPlaylists().size() == 1;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        assertEquals("Road trip", serverPlaylists().get(0).getAsJsonObject().get("title").getAsString());

        // A second song from the track menu: the picker's playlist row adds it.
        main.showSongMenu(tracks.get(1));
        dialog(AddToPlaylistDialog.class, "add_to_playlist").getView().findViewById(R.id.addToPlaylistBtn).performClick();
        picker = dialog(PlaylistsDialog.class, "PlaylistsDialog");
        list = picker.getView().findViewById(R.id.playlists_recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Row 0 is now the existing playlist, reached through its title view, and the song is
        // appended. The server must list the first and second tracks in that order, e.g. "[11,12]"
        // for ids 11 and 12.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.playlist_title).performClick();
        assertTrue(waitForServer("[" + tracks.get(0).getId() + "," + tracks.get(1).getId() + "]"));

        // Online playlists page: the playlist opens; a drag reorders it.
        page(7);
        OnlinePlaylistsFragment playlists = main.pageAdapter.getOnlinePlaylistsFragment();
        RecyclerView rows = playlists.getView().findViewById(R.id.rv_online_playlists);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(app.waitUntil(() -> playlists.getPlaylistFragment() != null && playlists.getPlaylistFragment().getView() != null, 5000));
        OnlinePlaylistFragment open = playlists.getPlaylistFragment();
        RecyclerView songs = open.getView().findViewById(R.id.rv_online_playlist_songs);
        OnlinePlaylistAdapter adapter = (OnlinePlaylistAdapter) songs.getAdapter();
        // onItemMove moves the row and onItemMoved ends the move; both are called for positions 0
        // and 1, and the server's order must be swapped.
        adapter.onItemMove(0, 1);
        adapter.onItemMoved(0, 1);
        assertTrue(waitForServer("[" + tracks.get(1).getId() + "," + tracks.get(0).getId() + "]"));

        // Remove from the playlist through the track menu.
        main.openAddToPlaylist(open.getPlaylist().getTracks().get(0), false, true, "Road trip", false, null);
        dialog(AddToPlaylistDialog.class, "add_to_playlist").getView().findViewById(R.id.addToPlaylistBtn).performClick();
        assertTrue(waitForServer("[" + tracks.get(0).getId() + "]"));

        // Rename through the editor.
        open.getView().findViewById(R.id.menu_edit_container).performClick();
        app.settle(300);
        // The edit button adds an EditOnlinePlaylistFragment among the playlists page's child
        // fragments, where it is found by type.
        assertTrue(playlists.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof EditOnlinePlaylistFragment));
        EditOnlinePlaylistFragment edit = (EditOnlinePlaylistFragment) playlists.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EditOnlinePlaylistFragment).findFirst().get();
        edit.getView().findViewById(R.id.tv_rename_playlist).performClick();
        app.settle(300);
        // The rename form is a plain Dialog, the latest one shown.
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.choose_playlist_title_field)).setText("Long drive");
        rename.findViewById(R.id.create_playlist_btn).performClick();
        app.settle(300);
        // The local list must change at once, while the server's title is polled until it matches.
        assertEquals("Long drive", main.getOnlinePlaylists().get(0).getName());
        assertTrue(app.waitUntil(() -> {
            try {
                return serverPlaylists().get(0).getAsJsonObject().get("title").getAsString().equals("Long drive");
            } catch (Exception e) {
                return false;
            }
        }, 5000));

        // A second app start sees the same playlist.
        app.launch(500);
        main = app.waitFor(BaseActivity.class, 10000);
        app.settle(500);
        assertEquals(1, main.getOnlinePlaylists().size());
        assertEquals("Long drive", main.getOnlinePlaylists().get(0).getName());

        // Delete through the editor.
        page(7);
        OnlinePlaylistsFragment again = main.pageAdapter.getOnlinePlaylistsFragment();
        // This time the editor is opened through the playlist controller with the playlist's UUID,
        // not through the edit button.
        main.getNavigator().getPlaylistController().openPlaylistEditor(main.getOnlinePlaylists().get(0).getUUID());
        app.settle(300);
        edit = (EditOnlinePlaylistFragment) again.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EditOnlinePlaylistFragment).findFirst().get();
        edit.getView().findViewById(R.id.tv_delete_playlist).performClick();
        app.settle(300);
        // The dialog's texts go through StartJobsTest.seen with 16 for the words and 48 for the
        // buttons, and the question is also checked for contrast against its panel.
        assertEquals("Are you sure you want to delete this playlist?", StartJobsTest.seen(ShadowDialog.getLatestDialog().findViewById(R.id.delete_playlist_or_tracks_tv), 16));
        assertEquals("It will be removed from your account on all your devices.", StartJobsTest.seen(ShadowDialog.getLatestDialog().findViewById(R.id.explanation_tv), 16));
        onAPanel(ShadowDialog.getLatestDialog().findViewById(R.id.delete_playlist_or_tracks_tv));
        assertEquals("Cancel", StartJobsTest.seen(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button), 48));
        assertEquals("Delete", StartJobsTest.seen(ShadowDialog.getLatestDialog().findViewById(R.id.yes_or_delete_container), 48));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_or_delete_container).performClick();
        app.settle(300);
        // Delete empties the local list at once; the server's list must follow within 5 s.
        assertEquals(0, main.getOnlinePlaylists().size());
        assertTrue(app.waitUntil(() -> {
            try {
                return serverPlaylists().size() == 0;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    /**
     * A playlist created over HTTP, not in the app, must appear after the next log-in for its
     * owner and for no other user.
     */
    @Test
    public void playlistsMadeOnTheServerAreListedAtLogInForTheirUserOnly() throws Exception {
        becomePremium();
        // release(302) is called twice, so the two songs come from separate parses; only their ids
        // and titles are used.
        Song song = release(302).playList.getTracks().get(0), next = release(302).playList.getTracks().get(1);
        // The server takes a title, a client UUID and the songs' ids as library_resource_ids, e.g.
        // [11,12].
        send("POST", "/api/v1/users/me/playlists", "{\"title\":\"Made elsewhere\",\"client_uuid\":\"uuid-elsewhere\","
                + "\"library_resource_ids\":[" + song.getId() + "," + next.getId() + "]}");
        // The playlist exists only on the server, so the app must pick it up at this log-in.
        logOutAndIn("lib@example.com");

        // The library's playlists card opens the playlists page, which lists it; opened, it shows its songs' rows under its header.
        page(6);
        main.pageAdapter.getLibraryFragment().getView().findViewById(R.id.libraryOnlineCardView).performClick();
        app.settle(300);
        assertEquals(7, main.navigationViewPager.getCurrentItem());
        OnlinePlaylistsFragment playlists = main.pageAdapter.getOnlinePlaylistsFragment();
        RecyclerView rows = playlists.getView().findViewById(R.id.rv_online_playlists);
        // The rows appear after a load, so the wait polls the recycler's child count.
        assertTrue(app.waitUntil(() -> rows.getChildCount() == 1, 5000));
        TextView name = rows.getChildAt(0).findViewById(R.id.playlist_title);
        assertTrue(onScreen(name));
        assertEquals("Made elsewhere", name.getText().toString());
        rows.getChildAt(0).performClick();
        assertTrue(app.waitUntil(() -> playlists.getPlaylistFragment() != null && playlists.getPlaylistFragment().getView() != null, 5000));
        RecyclerView songs = playlists.getPlaylistFragment().getView().findViewById(R.id.rv_online_playlist_songs);
        assertTrue(app.waitUntil(() -> songs.getChildCount() == 2, 5000));
        TextView title = songs.getChildAt(0).findViewById(R.id.itemSongTitle);
        assertTrue(onScreen(title) && onScreen(songs.getChildAt(1).findViewById(R.id.itemSongArtistName)));
        assertEquals(song.getTitle(), title.getText().toString());
        View open = playlists.getPlaylistFragment().getView();
        // In the open playlist's header, three word views and six controls must be apart.
        headerApart(open, R.id.title, R.id.header_title, R.id.libraryOfflineTotalText);
        assertEquals("Made elsewhere", ((TextView) open.findViewById(R.id.header_title)).getText().toString());
        assertEquals("Edit", StartJobsTest.seen(open.findViewById(R.id.menu_edit_container), 40));
        AddToPlaylistDialog menu = rowMenu(songs.getChildAt(0));
        // Inside a playlist, the row menu's add button reads "Remove from Playlist".
        assertEquals("Remove from Playlist", ((TextView) menu.getView().findViewById(R.id.addToPlaylistBtnText)).getText().toString());
        menu.dismiss();
        app.settle(300);

        // Another user on the same phone does not see it.
        StartJobsTest.register(app, "other@example.com", "password1");
        logOutAndIn("other@example.com");
        assertEquals(0, main.getOnlinePlaylists().size());
    }

    /** Saves a song through its track menu and waits for its download. */
    private void save(Song song) throws Exception {
        // Every test that calls this makes the user premium first. The wait polls MusicLibrary for
        // up to 5 s until it lists a song with the same id.
        main.showSongMenu(song);
        dialog(AddToPlaylistDialog.class, "add_to_playlist").getView().findViewById(R.id.saveOfflineBtn).performClick();
        assertTrue(app.waitUntil(() -> MusicLibrary.getInstance().getSavedSongs().stream().anyMatch(s -> s.getId() == song.getId()), 5000));
    }

    /** Lets the app's clock run on by ms (the main looper's delayed tasks fall due). */
    private void later(long ms) throws Exception {
        // idleMainLooper runs every main-looper task that falls due within ms, e.g. later(6500)
        // runs anything posted with a delay of up to 6500 ms.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        app.settle(300);
    }

    /**
     * Lays the saved list out at 1000 by 3000 so the holders for the first positions exist before
     * one is looked up.
     */
    private RecyclerView savedList() {
        RecyclerView list = main.pageAdapter.getSavedSongsFragment().getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /** Each song's row is on the saved-songs page as the user sees it (scrolled to as a user scrolls), with its title. */
    private void assertSavedOnScreen(Song... songs) throws Exception {
        // Each poll scans the rows now attached; if the title is not on screen it swipes up once
        // and reports false, so every poll scrolls further down. Songs are sought in the order
        // given, and a row already scrolled past is not scrolled back to, so callers pass them in
        // list order.
        RecyclerView list = main.pageAdapter.getSavedSongsFragment().getRecyclerView();
        for (Song song : songs) {
            assertTrue(app.waitUntil(() -> {
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView title = list.getChildAt(i).findViewById(R.id.itemSongTitle);
                    if (title != null && title.getText().toString().equals(song.getTitle()) && onScreen(title)) {
                        return true;
                    }
                }
                swipeUp(list);
                return false;
            }, 5000));
        }
    }

    /** A finger's short drag upwards on the view, held before it lifts (no fling), as a user scrolls a list. */
    private static void swipeUp(View view) {
        // The finger goes down 5 px above the view's bottom and moves up 6 px every 10 ms,
        // reaching 60 px at 100 ms. It then holds at 60 px until 300 ms and lifts at 310 ms, so
        // the last samples show no movement.
        long t = android.os.SystemClock.uptimeMillis();
        float y = view.getHeight() - 5;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, 10, y - 6 * i, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_MOVE, 10, y - 60, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 310, android.view.MotionEvent.ACTION_UP, 10, y - 60, 0));
    }

    /**
     * Reads the ids from the adapter's getRealSongs in display order, so the list reflects
     * filtering, reordering and removal as the page shows them.
     */
    private List<Long> savedIds() {
        List<Long> ids = new ArrayList<>();
        for (Song s : main.pageAdapter.getSavedSongsFragment().getSongAdapter().getRealSongs()) ids.add(s.getId());
        return ids;
    }

    /**
     * A free user's save is refused first. Then, as premium, three songs are saved, shown,
     * filtered, reordered and removed with undo, kept across log-in, played offline and all
     * removed.
     */
    @Test
    public void savedSongsDownloadPlayOfflineAndAreEdited() throws Exception {
        Release release = release(302);
        List<Song> tracks = release.playList.getTracks();
        // Saving from a release's song row is paid-only: a free user is sent to the subscription screen.
        main.pageAdapter.getHomeFragment().openPlaylistFragment(release, false);
        assertTrue(app.waitUntil(() -> main.pageAdapter.getHomeFragment().getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof PlaylistFragment && f.getView() != null), 5000));
        app.settle(500);
        Fragment releasePage = main.pageAdapter.getHomeFragment().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PlaylistFragment).findFirst().get();
        RecyclerView rows = releasePage.getView().findViewById(R.id.playingRecyclerView);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        // Position 1 holds the release's first track; the list has one row before its songs.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.itemSongSavedContainer).performClick();
        app.settle(300);
        assertEquals(21, main.getCurrentScreen());

        becomePremium();
        save(tracks.get(0));
        // The download is stored in the app's files directory as "song" followed by the id, e.g.
        // song11, and it must decrypt with CredentialCipher.
        File file = new File(main.getFilesDir(), "song" + tracks.get(0).getId());
        assertTrue(file.exists());
        assertTrue(CredentialCipher.decryptFile(file) != null);
        save(tracks.get(1));
        save(tracks.get(2));
        page(1);
        SavedSongsFragment saved = main.pageAdapter.getSavedSongsFragment();
        // The saved page lists songs in the order they were saved.
        assertEquals(List.of(tracks.get(0).getId(), tracks.get(1).getId(), tracks.get(2).getId()), savedIds());
        headerApart(saved.getView(), R.id.playlist_name_in_offline, R.id.libraryOfflineTotalText);
        assertEquals("Saved songs", ((TextView) saved.getView().findViewById(R.id.playlist_name_in_offline)).getText().toString());
        assertEquals("Remove all", StartJobsTest.seen(saved.getView().findViewById(R.id.menu_edit_container), 40));
        // Adapter position 0 is the disclaimer, so song rows start at position 1; that is why the
        // drag and the removal below use positions 1 and 2.
        View disclaimer = saved.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.saved_songs_top_container);
        assertEquals("Saved songs play without an internet connection while your subscription is active.", StartJobsTest.seen(disclaimer, 16));
        assertEquals("Ok", StartJobsTest.seen(disclaimer.findViewById(R.id.ok_text), 48));
        assertSavedOnScreen(tracks.get(0), tracks.get(2));
        // rowMenu checks the first song row's layout and label, then the menu is closed unused.
        rowMenu(saved.getRecyclerView().findViewHolderForAdapterPosition(1).itemView).dismiss();
        app.settle(300);

        // The track menu of a saved song (as the server sends it again) offers to remove it, not to save it.
        main.showSongMenu(release(302).playList.getTracks().get(2));
        AddToPlaylistDialog menu = dialog(AddToPlaylistDialog.class, "add_to_playlist");
        assertEquals("Remove From Offline", ((TextView) menu.getView().findViewById(R.id.saveOfflineBtnText)).getText().toString());
        menu.dismiss();
        app.settle(300);

        // Filter by title.
        EditText search = saved.getView().findViewById(R.id.search_bar_offline);
        // Filtering by the second title leaves only that song; text that matches nothing shows the
        // no-results layout, and clearing the text brings all three back.
        search.setText(tracks.get(1).getTitle());
        app.settle(300);
        assertEquals(List.of(tracks.get(1).getId()), savedIds());
        search.setText("no such song");
        app.settle(300);
        assertEquals("No saved songs match your search.", StartJobsTest.seen(saved.getView().findViewById(R.id.no_results_layout), 16));
        search.setText("");
        app.settle(300);
        assertEquals(3, savedIds().size());

        // Reorder: the first song dragged below the second.
        SavedSongsAdapter adapter = saved.getSongAdapter();
        // Positions count the disclaimer, so moving 1 to 2 swaps the first two songs, giving
        // second, first, third.
        adapter.onItemMove(1, 2);
        adapter.onItemMoved(1, 2);
        app.settle(300);
        assertEquals(List.of(tracks.get(1).getId(), tracks.get(0).getId(), tracks.get(2).getId()), savedIds());

        // Swipe-remove, undo, then swipe-remove for good.
        adapter.scheduleRemoval(1);
        app.settle(300);
        savedList().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.undo_layout).performClick();
        later(6500);
        assertEquals(3, savedIds().size());
        adapter.scheduleRemoval(1);
        later(6500);
        assertEquals(List.of(tracks.get(0).getId(), tracks.get(2).getId()), savedIds());

        // After log-out and log-in the saved songs are listed again.
        logOutAndIn("lib@example.com");
        page(1);
        saved = main.pageAdapter.getSavedSongsFragment();
        assertEquals(List.of(tracks.get(0).getId(), tracks.get(2).getId()), savedIds());
        assertSavedOnScreen(tracks.get(0), tracks.get(2));

        // With the network off a saved song plays from its file.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        savedList().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.front).performClick();
        MediaPlayerHelper player = app.player.getPlayer();
        assertTrue(app.waitUntil(() -> player.getPlayingSong() != null && player.getPlayingSong().getId() == tracks.get(0).getId(), 5000));
        // The app's clock moves 50 ms a turn (ExoPlayer's playback thread keeps time by it).
        assertTrue(app.waitUntil(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // Playback must pass one second of position within 10 s, which shows it runs with no
            // network.
            return player.getExoPlayer().getCurrentPosition() > 1000;
        }, 10000));
        // The network is restored as connected Wi-Fi before the next steps, which use the server
        // again.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Remove all.
        saved.getView().findViewById(R.id.menu_edit_container).performClick();
        app.settle(300);
        onAPanel(ShadowDialog.getLatestDialog().findViewById(R.id.delete_playlist_or_tracks_tv));
        assertEquals("Cancel", StartJobsTest.seen(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button), 48));
        assertEquals("Yes", StartJobsTest.seen(ShadowDialog.getLatestDialog().findViewById(R.id.yes_or_delete_container), 48));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_or_delete_container).performClick();
        later(5500);
        assertEquals(0, savedIds().size());
        assertEquals(0, MusicLibrary.getInstance().getSavedSongCount());
        assertEquals("You have no saved songs yet. Save a song from its menu to play it offline.", StartJobsTest.seen(saved.getView().findViewById(R.id.no_offline_songs), 16));
    }

    /**
     * Songs saved or taken off from elsewhere, a release row or the track menu, must change the
     * saved page, even while it is filtered, and across a reorder and a relaunch.
     */
    @Test
    public void songsTakenOffElsewhereLeaveTheSavedPage() throws Exception {
        becomePremium();
        // With none saved the page says so clear of its header's title and total.
        page(1);
        View page = main.pageAdapter.getSavedSongsFragment().getView();
        // With taps 0, the empty text and the header words are checked only for overlap, not for
        // size.
        apart(0, page.findViewById(R.id.playlist_name_in_offline), page.findViewById(R.id.libraryOfflineTotalText), page.findViewById(R.id.no_offline_songs));
        Release release = release(302);
        List<Song> tracks = release.playList.getTracks();
        save(tracks.get(1));
        save(tracks.get(2));
        save(tracks.get(3));
        // A release row's "Save" control saves its song; its second tap takes it off.
        main.pageAdapter.getHomeFragment().openPlaylistFragment(release, false);
        assertTrue(app.waitUntil(() -> main.pageAdapter.getHomeFragment().getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof PlaylistFragment && f.getView() != null), 5000));
        app.settle(500);
        RecyclerView rows = main.pageAdapter.getHomeFragment().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PlaylistFragment).findFirst().get().getView().findViewById(R.id.playingRecyclerView);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        // Position 1 of the release list is its first track; it is saved here last, so it comes
        // fourth on the saved page.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.itemSongSavedContainer).performClick();
        assertTrue(app.waitUntil(() -> MusicLibrary.getInstance().getSavedSongs().stream().anyMatch(s -> s.getId() == tracks.get(0).getId()), 5000));
        page(1);
        SavedSongsFragment saved = main.pageAdapter.getSavedSongsFragment();
        assertEquals(List.of(tracks.get(1).getId(), tracks.get(2).getId(), tracks.get(3).getId(), tracks.get(0).getId()), savedIds());
        // Taken off while the page is filtered to another song, it stays off once the search is cleared.
        EditText search = saved.getView().findViewById(R.id.search_bar_offline);
        // The filter is set, the pager moves to page 0, and the release row still held is clicked
        // a second time to take its song off.
        search.setText(tracks.get(1).getTitle());
        page(0);
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.itemSongSavedContainer).performClick();
        app.settle(300);
        page(1);
        search.setText("");
        app.settle(300);
        // With the search cleared the list must hold the three other songs, and the banner
        // recycler three items too.
        assertEquals(List.of(tracks.get(1).getId(), tracks.get(2).getId(), tracks.get(3).getId()), savedIds());
        assertEquals(3, ((RecyclerView) saved.getView().findViewById(R.id.banner)).getAdapter().getItemCount());
        // The saved page's own Options: "Remove From Offline" takes the row off at once.
        assertSavedOnScreen(tracks.get(1));
        swipeUp(saved.getRecyclerView());
        app.settle(300);
        AddToPlaylistDialog menu = rowMenu(saved.getRecyclerView().findViewHolderForAdapterPosition(1).itemView);
        menu.getView().findViewById(R.id.saveOfflineBtn).performClick();
        app.settle(300);
        assertEquals(List.of(tracks.get(2).getId(), tracks.get(3).getId()), savedIds());
        assertEquals(2, ((RecyclerView) saved.getView().findViewById(R.id.banner)).getAdapter().getItemCount());
        // A drag-reorder keeps the removed songs out of the saved library.
        saved.getSongAdapter().onItemMove(1, 2);
        saved.getSongAdapter().onItemMoved(1, 2);
        app.settle(300);
        assertEquals(List.of(tracks.get(3).getId(), tracks.get(2).getId()), savedIds());
        List<Long> library = new ArrayList<>();
        for (Song s : MusicLibrary.getInstance().getSavedSongs()) library.add(s.getId());
        assertEquals(List.of(tracks.get(3).getId(), tracks.get(2).getId()), library);
        assertSavedOnScreen(tracks.get(3), tracks.get(2));
        // and after a new start
        app.launch(500);
        main = app.waitFor(BaseActivity.class, 10000);
        app.settle(500);
        page(1);
        assertEquals(2, savedIds().size());
        assertSavedOnScreen(tracks.get(3), tracks.get(2));
    }

    /**
     * Builds by hand the local data a user had before online playlists, then checks that log-in
     * uploads the playlist and that taking off the saved song deletes its cached file.
     */
    @Test
    public void anOldPhonesPlaylistMovesOnlineAtLogInAndARemovedSongLeavesNoCachedFile() throws Exception {
        // MoneyJobsTest.call returns the new account's data, whose access token id authorises the
        // subscription call; the app itself is still logged in as the setUp user.
        JsonObject reg = MoneyJobsTest.call(app, "/api/v1/register", null, "{\"name\":\"Old\",\"email\":\"old@example.com\","
                + "\"password\":\"password1\",\"birth_date\":\"1990-01-01\",\"gender\":\"U\"}").getAsJsonObject("data");
        MoneyJobsTest.call(app, "/api/v1/users/me/add-subscription", reg.getAsJsonObject("access_token").get("id").getAsString(), "{}");
        // The song is fetched before logging out, while the app's bearer token is still valid.
        Song song = release(302).playList.getTracks().get(0);
        logOut();
        // The phone as the app before online playlists left it: the user's offline playlist and saved song in the
        // local database, and settings that know of no move online.
        RealmManager.getRealm().executeTransaction(r -> {
            // The user row is keyed by the server's user id so the app, logging in as that
            // account, finds it. The song is linked both ways, from user to song and from song to
            // user.
            User user = r.createObject(User.class, reg.getAsJsonObject("user").get("id").getAsInt());
            Song stored = r.copyToRealmOrUpdate(song);
            user.getSavedSongs().add(stored);
            stored.getSavedByUsers().add(user);
            UserPlaylist old = r.createObject(UserPlaylist.class);
            old.setPlaylistTitle("Old favourites");
            old.getPlaylistRealmSongs().add(stored);
            user.getOfflineUserPlaylists().add(old);
        });
        // commit writes synchronously, so the cleared preferences are stored before the log-in
        // starts.
        main.getSharedPreferences("uk.co.calnorel.nowmusicplusandroidENCRYPT_SHARED_PREFS", 0).edit().clear().commit();
        StartJobsTest.logIn(app, app.waitFor(LoginActivity.class, 10000), "old@example.com", "password1");
        main = app.waitFor(BaseActivity.class, 10000);
        app.settle(500);

        // At log-in the playlist goes to the server with its song, and is listed.
        assertTrue(waitForServer("[" + song.getId() + "]"));
        assertEquals("Old favourites", serverPlaylists().get(0).getAsJsonObject().get("title").getAsString());
        assertTrue(app.waitUntil(() -> main.getOnlinePlaylists().size() == 1, 5000));
        assertEquals("Old favourites", main.getOnlinePlaylists().get(0).getName());

        // The saved song, taken off through the saved page's Options, leaves no cached file.
        File cached = new File(android.os.Environment.getExternalStorageDirectory(), NowMusicApi.sessionId + "old@example.com/" + song.getId());
        // mkdirs and createNewFile both return false when the path already exists, so this assert
        // needs a folder and file that are new.
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        page(1);
        assertSavedOnScreen(song);
        swipeUp(main.pageAdapter.getSavedSongsFragment().getRecyclerView());
        app.settle(300);
        // Position 1 is the one song row below the disclaimer; its menu's save button takes the
        // song off.
        rowMenu(main.pageAdapter.getSavedSongsFragment().getRecyclerView().findViewHolderForAdapterPosition(1).itemView).getView().findViewById(R.id.saveOfflineBtn).performClick();
        app.settle(300);
        assertTrue(!cached.exists() && savedIds().isEmpty());
    }

    /**
     * Checks two limits: a save past 200 saved songs shows a toast and queues nothing, and a new
     * playlist past 50 is refused with an alert.
     */
    @Test
    public void savingPastALimitShowsItsMessage() throws Exception {
        becomePremium();
        Song song = release(302).playList.getTracks().get(0);

        // 200 saved songs, as the library loads them from the database: one more is refused.
        List<Song> stored = new ArrayList<>();
        // Ids 10001 to 10200 make 200 locally built songs; they are there only to fill the count.
        for (int i = 1; i <= 200; i++) stored.add(new Song(String.valueOf(10000 + i)));
        MusicLibrary.getInstance().loadSavedSongs(stored);
        main.showSongMenu(song);
        dialog(AddToPlaylistDialog.class, "add_to_playlist").getView().findViewById(R.id.saveOfflineBtn).performClick();
        app.settle(300);
        assertEquals(main.getString(R.string.start_offline_limit_reached), ShadowToast.getTextOfLatestToast());
        // The download queue stays empty, so the refused save starts no download.
        assertTrue(main.getDownloadQueue().isEmpty());
        MusicLibrary.getInstance().loadSavedSongs(new ArrayList<>()); // the next test in this JVM starts with none

        // 50 playlists: the track menu's "new playlist" is refused with its message.
        for (int i = 1; i <= 50; i++) main.addSongToNewPlaylist(song, "Playlist " + i);
        // The ternary turns the wait into a message: null when the server reaches 50, otherwise
        // the server and local counts, so a failure shows both.
        assertEquals(null, app.waitUntil(() -> {
            try {
                return serverPlaylists().size() == 50;
            } catch (Exception e) {
                return false;
            }
        }, 10000) ? null : serverPlaylists().size() + " on the server, " + main.getOnlinePlaylists().size() + " here");
        main.showSongMenu(song);
        dialog(AddToPlaylistDialog.class, "add_to_playlist").getView().findViewById(R.id.addToPlaylistBtn).performClick();
        RecyclerView list = dialog(PlaylistsDialog.class, "PlaylistsDialog").getView().findViewById(R.id.playlists_recycler);
        list.measure(0, 0);
        // A layout 100000 px tall lets all 51 rows be laid out. Position 50, the row after the 50
        // playlists, is the one that starts a new playlist.
        list.layout(0, 0, 1000, 100000);
        list.scrollToPosition(50);
        app.settle(300);
        list.findViewHolderForAdapterPosition(50).itemView.performClick();
        app.settle(300);
        Dialog refused = ShadowDialog.getLatestDialog();
        // The refusal is a platform AlertDialog whose title is read through its shadow; the local
        // count must stay at 50.
        assertTrue(refused instanceof android.app.AlertDialog);
        assertEquals(main.getString(R.string.too_many_playlists_title), shadowOf((android.app.AlertDialog) refused).getTitle().toString());
        assertEquals(50, main.getOnlinePlaylists().size());
    }

    /**
     * Joins the first server playlist's track ids into a bracketed list, e.g. ids 11 and 12 give
     * "[11,12]", and compares it with the expected text. It also requires exactly one playlist.
     * With no playlists all.get(0) throws, which counts as not yet, so polling goes on until 5 s
     * pass.
     */
    private boolean waitForServer(String tracks) throws Exception {
        return app.waitUntil(() -> {
            try {
                JsonArray all = serverPlaylists();
                StringBuilder ids = new StringBuilder();
                for (JsonElement t : all.get(0).getAsJsonObject().getAsJsonArray("tracks")) {
                    ids.append(ids.length() == 0 ? "[" : ",").append(t.getAsJsonObject().get("id").getAsLong());
                }
                return all.size() == 1 && ids.append("]").toString().equals(tracks);
            } catch (Exception e) {
                return false;
            }
        }, 5000);
    }
}

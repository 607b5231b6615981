/*
 * Drives the logged-in app through its home, chart, release, search, radio and offline screens,
 * and checks what each screen shows and what it queues for playback. Every test starts from a
 * freshly started app with a registered account already logged in, and stops that app afterwards.
 * Lists load asynchronously, so the helpers poll with run() until views and adapters are filled. A
 * newly opened screen is found as the newest matching child fragment of the page that hosts it,
 * and rows are scrolled into view before they are inspected so that their holders exist.
 * imageRequests() adds a handler to the backend's HTTP server that records artwork paths, and
 * tests then match those paths against expected prefixes.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.analytics.PlayerController;
import app.search.adapters.PlayingAdapter;
import app.search.adapters.SearchAdapter;
import uk.co.calnorel.nowmusicplusandroid.AppDriver;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.LoginActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.StartJobsTest;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.chart.ChartFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.playing.PlaylistFragment;

/** Browse screens from the app's start, logged in as a free user against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    /**
     * The driver every helper goes through; setUp creates a new one for each test and tearDown
     * stops it, so no app state carries from one test to the next.
     */
    private AppDriver app;
    /**
     * The main activity reached after login; tests move its pager and read its page adapter and
     * player from it.
     */
    private BaseActivity main;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.start();
        // The account must exist before launch, and the same credentials are used to log in once
        // the login screen has appeared.
        StartJobsTest.register(app, "sam@example.com", "password1");
        app.launch(500);
        StartJobsTest.logIn(app, app.waitFor(LoginActivity.class, 10000), "sam@example.com", "password1");
        // Each wait is bounded at ten seconds; a null activity fails setup here rather than
        // failing every test later in an obscure way.
        main = app.waitFor(BaseActivity.class, 10000);
        assertNotNull(main);
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so the next test's start() never meets a
        // running app.
        app.stop();
    }

    /** Runs the app (main looper and its clock) until the condition holds. */
    private boolean run(BooleanSupplier condition, long timeoutMs) throws Exception {
        // Every caller wraps the result in assertTrue, so a condition that does not hold in time
        // fails at the call site instead of hanging the run.
        return app.waitUntil(condition, timeoutMs);
    }

    private static int count(RecyclerView list) {
        // A list with no adapter attached yet counts as zero rows, so callers can poll count()
        // before setup without a NullPointerException.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The laid-out row at this position, scrolled into view. */
    private View row(RecyclerView list, int position) throws Exception {
        // scrollToPosition only asks for a scroll; the row's view holder exists only after a
        // layout pass, which is why the next line waits for it.
        list.scrollToPosition(position);
        assertTrue(run(() -> list.findViewHolderForAdapterPosition(position) != null, 5000));
        // This relies on the wait above having passed, otherwise the lookup would return null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private <T extends Fragment> T opened(Fragment host, Class<T> type) throws Exception {
        // The wait requires both the fragment and its view, because a fragment that has been added
        // but not yet created has a null view and later findViewById calls would fail.
        assertTrue(run(() -> last(host, type) != null && last(host, type).getView() != null, 10000));
        return last(host, type);
    }

    private static <T extends Fragment> T last(Fragment host, Class<T> type) {
        T found = null;
        // Every child is scanned so that the last match wins; when a second chart is opened over
        // the first, the newer fragment is returned, and the chart test depends on that.
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) found = type.cast(f);
        }
        return found;
    }

    private HomeFragment home() throws Exception {
        HomeFragment home = main.pageAdapter.getHomeFragment();
        View root = home.getView();
        // Home counts as ready only once the series row has items, so every test that uses home()
        // begins with catalogue data loaded.
        assertTrue(run(() -> count(root.findViewById(R.id.homeNowSeriesRecyclerView)) > 0, 10000));
        return home;
    }

    /** The search page, opened in the pager and laid out. */
    private SearchFragment searchPage() throws Exception {
        // The search fragment is taken from the page adapter, so it exists even before its view is
        // laid out; the wait below covers that gap.
        main.navigationViewPager.setCurrentItem(5);
        SearchFragment search = main.pageAdapter.getSearchFragment();
        assertTrue(run(() -> search.getView() != null, 5000));
        return search;
    }

    /** The paths the app asks the image host for from now on (answered with no image). */
    private List<String> imageRequests() {
        List<String> paths = new CopyOnWriteArrayList<>();
        // Only requests under "/images/" made after this call are recorded, so callers install
        // this before they open any screen. The list is copy-on-write because the server thread
        // adds paths while the test thread streams over them.
        app.backend.httpServer().createContext("/images/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            // A length of -1 tells the HTTP server to send no body, so the app gets a 404 with
            // nothing to decode.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        return paths;
    }

    /** A view's top and bottom edges on the screen. */
    private static int top(View view) {
        int[] at = new int[2];
        // The array is filled as x then y, so index 1 is the vertical edge. For example, a row
        // whose top is 300 passes a check against a field whose bottom is 280.
        view.getLocationInWindow(at);
        return at[1];
    }

    private static int bottom(View view) {
        return top(view) + view.getHeight();
    }

    /**
     * The input order is kept, so a result can be compared as listed or sorted first when only the
     * members matter.
     */
    private static List<Long> ids(List<Song> songs) {
        List<Long> ids = new ArrayList<>();
        for (Song s : songs) ids.add(s.getId());
        return ids;
    }

    @Test
    public void homeShowsGreetingPromosAndCatalogueRows() throws Exception {
        View root = home().getView();
        assertTrue(run(() -> root.findViewById(R.id.greetingTextView).getVisibility() == View.VISIBLE, 5000));
        // Only the prefix is checked, so the assertion holds for whichever part of the day the
        // greeting names.
        assertTrue(((TextView) root.findViewById(R.id.greetingTextView)).getText().toString().startsWith("Good "));
        assertTrue(((ViewPager2) root.findViewById(R.id.promoPackshotsViewpager)).getAdapter().getItemCount() > 0);
        // a promo page shows its image alone (its title and description are a tablet's)
        View promo = ((ViewGroup) ((ViewGroup) root.findViewById(R.id.promoPackshotsViewpager)).getChildAt(0)).getChildAt(0);
        assertTrue(promo.findViewById(R.id.item_packshot).isShown());
        assertFalse(promo.findViewById(R.id.tv_title).isShown() || promo.findViewById(R.id.tv_description).isShown());
        // release tiles: more than two to a screen, with no title or sash outside recently played
        View tile = row(root.findViewById(R.id.homeNowSeriesRecyclerView), 0);
        // A tile narrower than half the root width leaves room for more than two tiles side by
        // side.
        assertTrue(tile.getWidth() > 0 && tile.getWidth() < root.getWidth() / 2);
        assertFalse(tile.findViewById(R.id.recently_played_playlist_title).isShown() || tile.findViewById(R.id.itemSashText).isShown());
        // its options control (its word in its art) at a finger's size
        View options = tile.findViewById(R.id.playlists_album_button);
        // The 48 dp minimum is converted to pixels through the screen density; at a density of 2.0
        // the control must be at least 96 px tall.
        assertTrue(options.isShown() && options.getHeight() >= 48 * tile.getResources().getDisplayMetrics().density);
        // categories[2] (NOW Series) and [6] (Latest NOWs) of the server's collection, each with 8 releases
        assertEquals(8, count(root.findViewById(R.id.homeNowSeriesRecyclerView)));
        assertEquals(8, count(root.findViewById(R.id.homePlaylistsRecyclerView)));
        // the two spotlight lenses
        assertEquals(2, count(root.findViewById(R.id.homePopularCategoryRecyclerView)));
        // a free user gets no artists row
        assertEquals(View.GONE, root.findViewById(R.id.homeArtistsPlaylistsCategoryContainer).getVisibility());
    }

    @Test
    public void releaseOpensFromHomeAndListsItsSongs() throws Exception {
        // The recorder is installed before home loads so that artwork fetched for the opened
        // release is captured.
        List<String> images = imageRequests();
        HomeFragment home = home();
        // third tile of the series row: "NOW That's What I Call Music! 1" (release 301, 8 songs)
        row(home.getView().findViewById(R.id.homeNowSeriesRecyclerView), 2).findViewById(R.id.container).performClick();
        PlaylistFragment release = opened(home, PlaylistFragment.class);
        assertTrue(run(() -> release.getAdapter() != null && release.getAdapter().getCurrentList().size() == 8, 10000));
        // Compared unsorted: this is the order in which the release lists its songs.
        assertEquals(List.of(104L, 110L, 101L, 107L, 113L, 116L, 111L, 105L), ids(release.getAdapter().getCurrentList()));
        assertEquals("NOW THAT'S WHAT I CALL MUSIC! 1", ((TextView) release.getView().findViewById(R.id.titleText)).getText().toString());
        // the first song row's artwork (song 104's image, 2002)
        row(release.getView().findViewById(R.id.playingRecyclerView), 1);
        assertTrue(run(() -> images.stream().anyMatch(path -> path.startsWith("/images/2002/200.")), 10000));

        // this release allows free playback: its play button queues the release's songs
        row(release.getView().findViewById(R.id.playingRecyclerView), 0).findViewById(R.id.headerPlayBtn).performClick();
        // The player's source is read through static PlayerController state, polled until it names
        // this release.
        assertTrue(run(() -> PlayerController.isFromCategoryWithId(FromCategory.FROM_NOW_PLAYLISTS, 301), 5000));
        List<Long> queued = ids(main.getPlayer().getCurrentList());
        // Sorting with a null comparator uses natural Long order, so the queue is compared only by
        // its members and not by its shuffled order.
        queued.sort(null);
        // (a free user's queue is shuffled)
        assertEquals(List.of(101L, 104L, 105L, 107L, 110L, 111L, 113L, 116L), queued);
        // the now-playing mark is on the playing song's row alone
        RecyclerView songs = release.getView().findViewById(R.id.playingRecyclerView);
        // The current song's adapter position; song rows run from 1 to 8 after the header.
        int at = release.getAdapter().findPositionById(main.getPlayer().getCurrentSong().getId());
        // The message names the row, so a failure shows which row had the mark shown or missing.
        for (int p = 1; p <= 8; p++) assertEquals("row " + p, p == at, row(songs, p).findViewById(R.id.itemAnimation).isShown());
    }

    @Test
    public void chartsRowOpensTrendingChartAndMyChartFreeTierState() throws Exception {
        List<String> images = imageRequests();
        HomeFragment home = home();
        RecyclerView charts = home.getView().findViewById(R.id.homeChartsRecycler);
        // the server's three charts, then My Chart
        assertTrue(run(() -> count(charts) == 4, 10000));
        // chart tiles side by side, as wide as a release tile
        View first = row(charts, 0), second = row(charts, 1);
        // The second tile must start at or after the first one's right edge and end inside the
        // list's width.
        assertTrue(second.getLeft() >= first.getRight() && second.getRight() <= charts.getWidth());
        assertEquals(row(home.getView().findViewById(R.id.homeNowSeriesRecyclerView), 0).getWidth(), first.getWidth());

        // Position 1 is the trending chart that the assertions below expect.
        row(charts, 1).performClick();
        ChartFragment trending = opened(home, ChartFragment.class);
        assertTrue(run(() -> trending.getAdapter() != null && trending.getAdapter().getCurrentList().size() == 6, 10000));
        assertEquals(List.of(116L, 118L, 112L, 102L, 117L, 108L), ids(trending.getAdapter().getCurrentList()));
        assertEquals("TRENDING NOW", ((TextView) trending.getView().findViewById(R.id.titleText)).getText().toString());
        // the first song row's artwork (song 116's image, 2006)
        row(trending.getView().findViewById(R.id.playingRecyclerView), 1);
        assertTrue(run(() -> images.stream().anyMatch(path -> path.startsWith("/images/2006/200.")), 10000));

        row(charts, 3).performClick();
        // My Chart opens a second ChartFragment, so the wait continues until last() returns an
        // instance other than the trending one and that instance has a view.
        assertTrue(run(() -> last(home, ChartFragment.class) != trending && last(home, ChartFragment.class).getView() != null, 10000));
        ChartFragment myChart = last(home, ChartFragment.class);
        RecyclerView list = myChart.getView().findViewById(R.id.playingRecyclerView);
        // free tier: no songs, the premium prompt instead
        assertTrue(run(() -> list.findViewById(R.id.chartBtnPremium) != null, 10000));
        // The prompt stands in place of songs, so the adapter's list is empty.
        assertEquals(0, ((PlayingAdapter) list.getAdapter()).getCurrentList().size());
    }

    @Test
    public void moreTilesOpenSeriesAndLatestLists() throws Exception {
        HomeFragment home = home();
        // Position 7 is the last of the eight series tiles, which opens the full series list.
        row(home.getView().findViewById(R.id.homeNowSeriesRecyclerView), 7).performClick();
        NowSeriesFragment series = opened(home, NowSeriesFragment.class);
        assertTrue(run(() -> series.getAdapter() != null, 10000));
        RecyclerView seriesList = series.getView().findViewById(R.id.playlistsCategoriesRecyclerView);
        // The fragment's adapter must be the very one attached to its list, not a separate copy.
        assertEquals(seriesList.getAdapter(), series.getAdapter());
        assertTrue(series.getAdapter().getItemCount() >= 8);
        // its tiles start under its title; a tile is its artwork (its Play is a tablet's)
        assertTrue(top(row(seriesList, 0)) >= bottom(series.getView().findViewById(R.id.titleText)));
        assertFalse(row(seriesList, 0).findViewById(R.id.itemPlayBtn).isShown());

        row(home.getView().findViewById(R.id.homePlaylistsRecyclerView), 7).performClick();
        PlaylistsFragment latest = opened(home, PlaylistsFragment.class);
        assertTrue(run(() -> latest.getAdapter() != null && latest.getAdapter().getItemCount() >= 8, 10000));
        // isShown() is false if the view or any of its parents is hidden, so this covers the
        // scroll area being hidden at any level.
        assertFalse(latest.getView().findViewById(R.id.nowSeriesScroll).isShown());
        assertFalse(row(latest.getView().findViewById(R.id.playlistsCategoriesRecyclerView), 0).findViewById(R.id.itemPlayBtn).isShown());
    }

    @Test
    public void searchShowsTrendingSuggestsFindsRemembersAndHasAnEmptyState() throws Exception {
        SearchFragment search = searchPage();
        View root = search.getView();
        assertFalse(root.findViewById(R.id.did_you_mean_text).isShown());
        RecyclerView terms = root.findViewById(R.id.recent_search_results_recycler);
        // the two headers and the server's three most popular searches
        assertTrue(run(() -> count(terms) == 5, 10000));
        // Position 2 is the first term after the headers.
        assertEquals("Ella Marsh", ((SearchAdapter) terms.getAdapter()).getItem(2));

        EditText input = search.getSearchInput();
        assertTrue(input.requestFocus());
        // Focus is taken first; typing then triggers suggestions for the partial query.
        input.setText("gol");
        RecyclerView suggestions = root.findViewById(R.id.recycler_view_suggestions);
        // Exactly one suggestion matches this prefix.
        assertTrue(run(() -> count(suggestions) == 1, 10000));
        TextView suggestion = row(suggestions, 0).findViewById(R.id.suggestion_row);
        assertTrue(suggestion.getText().toString().startsWith("Golden Hour"));

        suggestion.performClick();
        RecyclerView results = root.findViewById(R.id.search_recycler_view);
        assertTrue(run(() -> count(results) > 0 && results.getVisibility() == View.VISIBLE, 10000));
        assertTrue(top(row(results, 0)) >= bottom(input));
        // The last search is kept in the "recent_search" preferences under the account's login
        // key, with "" as the default when nothing is stored.
        assertEquals("Golden Hour", main.getSharedPreferences("recent_search", Context.MODE_PRIVATE).getString("sam@example.com", ""));
        // clearing the field shows the recent searches above the trending ones
        root.findViewById(R.id.close_search_icon).performClick();
        // After clearing, the recent term sits at position 1, directly under its header and above
        // the trending terms.
        assertEquals("Golden Hour", ((SearchAdapter) terms.getAdapter()).getItem(1));
        assertEquals(View.VISIBLE, terms.getVisibility());
        // a frame passes (the cleared field's layout transition) before the next search
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        input.requestFocus();
        input.setText("zzqx");
        // This submits from the keyboard's search action, a different path from tapping a
        // suggestion.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(run(() -> root.findViewById(R.id.layout_no_search_results).getVisibility() == View.VISIBLE, 10000));
        // The empty state repeats the query that found nothing.
        assertTrue(((TextView) root.findViewById(R.id.no_results_text)).getText().toString().contains("zzqx"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapAfterAKeyboardSearchShowsTheTermsOnTheirOwn() throws Exception {
        SearchFragment search = searchPage();
        RecyclerView terms = search.getView().findViewById(R.id.recent_search_results_recycler);
        assertTrue(run(() -> count(terms) == 5, 10000));
        EditText input = search.getSearchInput();
        assertTrue(input.requestFocus());
        // the visit's first search, from the keyboard (the field's own action: it leaves the terms' container shown)
        input.setText("Ella Marsh");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = search.getView().findViewById(R.id.search_recycler_view);
        assertTrue(run(() -> count(results) > 0 && results.isShown(), 10000));
        // a tap in the field and new letters: the recent and trending terms are drawn over the page, not over the results
        long t = SystemClock.uptimeMillis();
        // One ACTION_DOWN at (5, 5), inside the field's corner, with equal down and event times,
        // stands for a tap.
        input.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        input.setText("el");
        assertTrue(run(() -> count(search.getView().findViewById(R.id.recycler_view_suggestions)) > 0, 10000));
        // the trending terms, first and last
        for (int position : new int[] {count(terms) - 3, count(terms) - 1}) {
            TextView term = row(terms, position).findViewById(R.id.layout_trending_item_title);
            assertEquals(((SearchAdapter) terms.getAdapter()).getItem(position), StartJobsTest.seen(term, 1));
            StartJobsTest.readable(term);
        }
    }

    @Test
    public void searchWithoutResultsShowsTheTopSuggestionAsDidYouMean() throws Exception {
        SearchFragment search = searchPage();
        View root = search.getView();
        EditText input = search.getSearchInput();
        assertTrue(input.requestFocus());
        input.setText("golden h");
        // A single suggestion must be present before submitting, so the keyboard search has a top
        // suggestion to fall back on.
        assertTrue(run(() -> count(root.findViewById(R.id.recycler_view_suggestions)) == 1, 10000));
        // submitted from the keyboard: "golden h" names no song, so the top suggestion is searched instead
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView didYouMean = root.findViewById(R.id.did_you_mean_text);
        assertTrue(run(() -> didYouMean.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Did you mean Golden Hour?", didYouMean.getText().toString());
        // The notice must sit below the input and have a real height, not merely be marked
        // visible.
        assertTrue(top(didYouMean) >= bottom(input) && didYouMean.getHeight() > 0);
        // Results are shown for the suggested term, not for the typed one.
        assertTrue(count(root.findViewById(R.id.search_recycler_view)) > 0);
    }

    @Test
    public void lensOpensItsCategoryResults() throws Exception {
        SearchFragment search = searchPage();
        RecyclerView lenses = search.getView().findViewById(R.id.search_categories_recyclerview);
        // two spotlight lenses and four others, with their two headers
        assertTrue(run(() -> count(lenses) == 8, 10000));
        // The click goes to the row's shape view, which carries the tap.
        row(lenses, 1).findViewById(R.id.layout_category_item_shape).performClick();
        CategorySearchFragment lens = opened(search, CategorySearchFragment.class);
        RecyclerView list = lens.getView().findViewById(R.id.charts_collection_recycler);
        // lens 21 "Summer": one chart, two NOW playlists and one album
        assertTrue(run(() -> count(list) == 4, 10000));
        assertEquals("SUMMER", ((TextView) lens.getView().findViewById(R.id.category_collection_title)).getText().toString());
        // The lens page starts at the same screen height as the search page and covers more than
        // half of it.
        assertEquals(top(search.getView()), top(lens.getView()));
        assertTrue(lens.getView().getHeight() > search.getView().getHeight() / 2);
        // its tiles are their artwork (a tile's Play is a tablet's)
        assertFalse(row(list, 0).findViewById(R.id.itemPlayBtn).isShown());
        // its album (206, premium) lists its songs to a free user with no now-playing mark on their artwork
        row(list, 3).findViewById(R.id.itemPackshot).performClick();
        PlaylistFragment album = opened(search, PlaylistFragment.class);
        assertTrue(run(() -> album.getAdapter() != null && album.getAdapter().getCurrentList().size() > 2, 10000));
        View song = row(album.getView().findViewById(R.id.playingRecyclerView), 1);
        assertTrue(song.findViewById(R.id.itemSongPackshot).isShown());
        assertFalse(song.findViewById(R.id.itemAnimation).isShown());
    }

    @Test
    public void radioShowsStationsAndStartingOneQueuesItsSongs() throws Exception {
        main.navigationViewPager.setCurrentItem(0);
        // The pager's first page is taken from the page adapter and cast, so a different page type
        // there fails with a ClassCastException.
        NowRadioFragment radio = (NowRadioFragment) main.pageAdapter.getItem(0);
        assertTrue(run(() -> radio.getView() != null, 5000));
        RecyclerView stations = radio.getView().findViewById(R.id.rv_radio_carousel);
        assertTrue(run(() -> count(stations) == 4, 10000));
        // The pauses let the carousel settle before and after the scroll, so the indicator
        // reflects the first station.
        app.settle(500);
        stations.scrollToPosition(0); // the first station in the middle
        app.settle(300);
        View name = row(radio.getView().findViewById(R.id.rv_radio_indicator), 0).findViewById(R.id.tv_radio_name);
        assertEquals("Hits Radio", StartJobsTest.seen(name, 10));

        View play = radio.getView().findViewById(R.id.ib_play_station);
        // The same 48 dp minimum as the home tile's options control.
        assertTrue(play.isShown() && play.getHeight() >= 48 * play.getResources().getDisplayMetrics().density);
        play.performClick();
        PlayerController player = main.getPlayer();
        assertTrue(run(() -> PlayerController.isFromCategory(FromCategory.FROM_RADIO) && !player.getCurrentList().isEmpty(), 10000));
        // The station id is read from static PlayerController state and is expected to be 1 for
        // the first station.
        assertEquals(1, PlayerController.categoryId);
        List<Long> queued = ids(player.getCurrentList());
        queued.sort(null);
        // station 1 "Hits Radio"
        assertEquals(List.of(101L, 104L, 105L, 110L, 111L, 113L, 116L, 118L), queued);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anOfflineTabShowsTheOfflinePageUnderItsOwnTitle() throws Exception {
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // with no network a tab's page is the offline page, under that tab's title, readable
        shadowOf(network).setActiveNetworkInfo(null);
        main.findViewById(R.id.tab_search).performClick();
        app.settle(300);
        // While offline the search tab leaves the pager on page 3.
        assertEquals(3, main.navigationViewPager.getCurrentItem());
        // One offline fragment serves every tab, so this same title view is read again after
        // switching to radio.
        TextView title = main.pageAdapter.getOfflineFragment().getView().findViewById(R.id.bar_title);
        assertEquals("SEARCH", StartJobsTest.seen(title, 1));
        StartJobsTest.readable(title);
        main.findViewById(R.id.tab_radio).performClick();
        app.settle(300);
        // Compared against the resource string, so the check follows whatever text that string
        // holds.
        assertEquals(main.getString(R.string.radio_title), StartJobsTest.seen(title, 1));
    }
}

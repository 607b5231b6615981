/*
 * Backs an eight-page pager and builds one fragment per named page when it is constructed. getItem
 * hands out those fragments, and position 4 or any unlisted position gets a fresh BlankFragment.
 * instantiateItem swaps each field for the fragment the superclass returns, so the getters point
 * at the page the pager actually holds. The other methods are accessors, some under a second name,
 * plus search helpers that guard against a missing or detached search page.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.HomeFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.NowRadioFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.OfflineFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.OnlinePlaylistsFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.SearchFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BlankFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.chart.LibraryFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.chart.SavedSongsFragment;

public class NavigationPageAdapter extends FragmentTrackingPagerAdapter {
    private OfflineFragment offlineFragment;
    private NowRadioFragment radioFragment;
    private SavedSongsFragment savedSongsFragment;
    private HomeFragment homeFragment;
    private SearchFragment searchFragment;
    private LibraryFragment libraryFragment;
    private OnlinePlaylistsFragment onlinePlaylistsFragment;
    /**
     * Used only to reach the activity's song analytics; the offline argument is read once in the
     * constructor.
     */
    private BaseActivity activity;

    /**
     * Creates every named page up front so each getter returns a fragment before the pager has
     * instantiated that position; only the offline page gets an argument, read from the activity
     * at this moment.
     */
    public NavigationPageAdapter(FragmentManager fm, BaseActivity activity) {
        super(fm);
        this.activity = activity;
        offlineFragment = OfflineFragment.newInstance(activity.getOfflineFragmentArgument());
        radioFragment = NowRadioFragment.newInstance();
        savedSongsFragment = SavedSongsFragment.newInstance();
        homeFragment = HomeFragment.newInstance();
        searchFragment = SearchFragment.newInstance();
        libraryFragment = LibraryFragment.newInstance();
        onlinePlaylistsFragment = OnlinePlaylistsFragment.newInstance();
    }

    @Override
    public int getCount() {
        // Includes the blank slot at position 4, so positions 0 to 7 are all valid.
        return 8;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each cast below assumes the superclass returns the page type that getItem supplies for
        // that position; a different type at positions 0 to 3 or 5 to 7 throws ClassCastException.
        Fragment f = (Fragment) super.instantiateItem(container, position);
        switch (position) {
            case 0:
                radioFragment = (NowRadioFragment) f;
                break;
            case 1:
                savedSongsFragment = (SavedSongsFragment) f;
                break;
            case 2:
                homeFragment = (HomeFragment) f;
                break;
            case 3:
                offlineFragment = (OfflineFragment) f;
                break;
            case 5:
                searchFragment = (SearchFragment) f;
                break;
            case 6:
                libraryFragment = (LibraryFragment) f;
                break;
            case 7:
                onlinePlaylistsFragment = (OnlinePlaylistsFragment) f;
                break;
            default:
                // For position 4 the blank fragment from super is returned as is.
                break;
        }

        return f;
    }

    @Override
    public BaseFragment getItem(int position) {
        switch (position) {
            case 0:
                return radioFragment;
            case 1:
                return savedSongsFragment;
            case 2:
                return homeFragment;
            case 3:
                return offlineFragment;
            case 5:
                return searchFragment;
            case 6:
                return libraryFragment;
            case 7:
                return onlinePlaylistsFragment;
        }
        return BlankFragment.newInstance();
    }

    public HomeFragment getHomeFragment() {
        return homeFragment;
    }

    /** The home page under the name the release and chart adapters use. */
    public HomeFragment getFeaturedFragment() {
        return getHomeFragment();
    }

    /** The search page, host of the search drill-downs. */
    public SearchFragment getSearchHostFragment() {
        return getSearchFragment();
    }

    /** The online playlists page, which also manages the playlists' tracks. */
    public OnlinePlaylistsFragment getPlaylistsFragment() {
        return getOnlinePlaylistsFragment();
    }

    /**
     * Second name for the online playlists page, the same instance as getPlaylistsFragment and
     * getOnlinePlaylistsFragment.
     */
    public OnlinePlaylistsFragment getPlaylistManager() {
        return getOnlinePlaylistsFragment();
    }

    /**
     * Delegates to the activity on every call, so the result reflects whatever the activity holds
     * at that moment.
     */
    public BaseActivity.SongAnalytics getSongAnalytics() {
        return activity.getSongAnalytics();
    }

    public LibraryFragment getLibraryFragment() {
        return libraryFragment;
    }

    public OfflineFragment getOfflineFragment() {
        return offlineFragment;
    }

    public OnlinePlaylistsFragment getOnlinePlaylistsFragment() {
        return onlinePlaylistsFragment;
    }

    public NowRadioFragment getRadioFragment() {
        return radioFragment;
    }

    public SavedSongsFragment getSavedSongsFragment() {
        return savedSongsFragment;
    }

    public SearchFragment getSearchFragment() {
        return searchFragment;
    }

    /**
     * True only when the search page has a view and its recent list is visible; with no fragment
     * or no view yet it answers false.
     */
    public boolean isSearchBackAllowed() {
        if (searchFragment != null && searchFragment.getView() != null) {
            return searchFragment.isRecentVisible();
        }
        return false;
    }

    /**
     * Skips the reset while the search page is not added, unlike clearSearch, which checks only
     * for null.
     */
    public void clearSearchIfAdded() {
        if (searchFragment != null && searchFragment.isAdded()) {
            searchFragment.showContentLensesCollection();
        }
    }

    /**
     * Resets to the content lenses collection whenever a search page exists, whether or not it is
     * attached.
     */
    public void clearSearch() {
        if (searchFragment != null) {
            searchFragment.showContentLensesCollection();
        }
    }
}

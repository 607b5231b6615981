/*
 * Provides three pages to a ViewPager2: the first, second and third sign-up screen fragments, all
 * built once in the constructor. createFragment hands back those same instances by position. The
 * getters first search the activity's fragment manager for an attached fragment of the matching
 * class and fall back to the held instance, so callers receive the fragment that is actually
 * attached when one exists.
 */
package app.search.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import org.jetbrains.annotations.NotNull;

import uk.co.calnorel.nowmusicplusandroid.views.fragments.SignUpFirstScreenFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.SignUpSecondScreenFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.SignUpThirdScreenFragment;

public final class SearchPagerAdapter extends FragmentStateAdapter {

    /**
     * The fixed page count; createFragment handles only positions 0 to 2.
     */
    private final int pageCount = 3;

    @NotNull
    private SignUpFirstScreenFragment featuredFragment;

    @NotNull
    private SignUpSecondScreenFragment albumsFragment;

    @NotNull
    private SignUpThirdScreenFragment playlistsFragment;

    @NotNull
    private final FragmentActivity activity;

    /**
     * Returns the first fragment of the given class in the activity's fragment manager, in the
     * manager's order, or the fallback if none is attached. This can differ from the held field
     * when the manager holds another instance, for example one restored after recreation.
     */
    private <T extends Fragment> T findAttached(Class<T> type, T fallback) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return fallback;
    }

    @NotNull
    public final SignUpFirstScreenFragment getFeaturedFragment() {
        return findAttached(SignUpFirstScreenFragment.class, this.featuredFragment);
    }

    @NotNull
    public final SignUpThirdScreenFragment getPlaylistsFragment() {
        return findAttached(SignUpThirdScreenFragment.class, this.playlistsFragment);
    }

    /**
     * Returns the pre-built instance for the position instead of creating a new one on each call.
     */
    @Override
    @NotNull
    public Fragment createFragment(int position) {
        Fragment fragment = null;
        switch(position) {
            case 0:
                fragment = featuredFragment;
                break;
            case 1:
                fragment = albumsFragment;
                break;
            case 2:
                fragment = playlistsFragment;
                break;
        }

        if (fragment != null) {
            return fragment;
        } else {
            // Any position outside 0 to 2 reaches this throw.
            throw new NullPointerException();
        }
    }

    @Override
    public int getItemCount() {
        return pageCount;
    }

    /**
     * The fragments are created before any page is requested, so the getters have a fallback from
     * the start.
     */
    public SearchPagerAdapter(@NotNull FragmentActivity fa) {
        super(fa);
        activity = fa;
        featuredFragment = new SignUpFirstScreenFragment();
        albumsFragment = new SignUpSecondScreenFragment();
        playlistsFragment = new SignUpThirdScreenFragment();
    }
}

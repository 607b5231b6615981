/*
 * instantiateItem records each page's fragment by position, destroyItem forgets it, and
 * setPrimaryItem tracks the page on screen. Hosts read these records through getFragmentAt and
 * getCurrentFragment.
 */
package app.media.player.core.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pager adapter that remembers the fragment instantiated at each position and the one currently
 * shown, so hosts can reach the live page fragments.
 */
public abstract class BaseFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private final SparseArray<Fragment> fragments = new SparseArray<>();
    private Fragment currentFragment;

    public BaseFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        fragments.put(position, (Fragment) item);
        return item;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // A fragment is removed only when it is the one being destroyed, so a different fragment
        // already recorded at that position survives.
        if (fragments.get(position) == object) {
            fragments.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Stays null until the pager first calls setPrimaryItem.
        currentFragment = (Fragment) object;
        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public Fragment getFragmentAt(int position) {
        // Returns null for any position that is not currently instantiated.
        return fragments.get(position);
    }
}

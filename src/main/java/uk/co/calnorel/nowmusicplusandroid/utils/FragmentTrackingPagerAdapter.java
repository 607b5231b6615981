/*
 * Only forwards the FragmentManager to BaseFragmentPagerAdapter; because the class is abstract,
 * subclasses still supply the pages.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import androidx.fragment.app.FragmentManager;

import app.media.player.core.adapters.BaseFragmentPagerAdapter;

/**
 * NavigationPageAdapter's name for BaseFragmentPagerAdapter.
 */
public abstract class FragmentTrackingPagerAdapter extends BaseFragmentPagerAdapter {

    public FragmentTrackingPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}

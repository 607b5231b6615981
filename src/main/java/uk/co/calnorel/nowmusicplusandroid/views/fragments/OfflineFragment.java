/*
 * Hosts an OfflineView built for one pager position and keeps that position across recreation. On
 * first creation the position is the view pager's current item. After recreation it comes from the
 * saved state, so the view is rebuilt for the same position even if the pager has moved.
 * Visibility is refreshed on every resume and on demand through refresh.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.calnorel.nowmusicplusandroid.customviews.OfflineView;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;

public class OfflineFragment extends BaseFragment {

    private OfflineView offlineView;

    /**
     * The pager position handed to OfflineView. It is written in onCreateView and saved under the
     * "lastFragment" key.
     */
    private int lastFragment;

    public static OfflineFragment newInstance(int lastFragment) {

        OfflineFragment fragment = new OfflineFragment();
        Bundle args = new Bundle();
        args.putInt("lastFragment", lastFragment);
        return fragment;
    }

    /**
     * Null-checked because this can be called before onCreateView has built the view. onResume
     * needs no check, since it runs after the view exists.
     */
    public void refresh() {
        if (offlineView != null) {
            offlineView.refreshVisibility();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            lastFragment = savedInstanceState.getInt("lastFragment");
        } else {
            lastFragment = activity.getViewPager().getCurrentItem();
        }
        offlineView = new OfflineView(lastFragment, activity);
        return offlineView.getView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("lastFragment", lastFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        offlineView.refreshVisibility();

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            // The screen is recorded only when the fragment becomes visible and the analytics
            // object exists. The class name override is passed as null.
            if (activity != null && activity.getFirebaseAnalytics() != null) {
                activity.getFirebaseAnalytics()
                        .setCurrentScreen(activity, "Offline Screen", null);
            }
        }
    }


}

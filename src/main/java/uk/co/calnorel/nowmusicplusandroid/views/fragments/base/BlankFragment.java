/*
 * Supplies an empty page: newInstance takes no arguments, and the view is a bare FrameLayout built
 * in code.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The empty page of the navigation pager (position 4).
 */
public class BlankFragment extends BaseFragment {

    public static BlankFragment newInstance() {
        return new BlankFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout resource is used; the container is not attached to, and the view has no
        // children.
        return new FrameLayout(inflater.getContext());
    }
}

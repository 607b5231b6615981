/*
 * Shows the empty state for online playlists and records the screen name. It also wires a back
 * button that steps back one level, or goes home, but only when the host is a BaseActivity.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsTracker;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

public class NoPlaylistsFragment extends Fragment {


    public NoPlaylistsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_no_playlists, container, false);
        View rootView = v.findViewById(R.id.no_playlists_root);
        AnalyticsTracker.getInstance().trackScreenName("No Online Playlists");

        // Guarded because findViewById returns null when the inflated layout has no view with that
        // id.
        if (rootView != null) {
            rootView.setOnClickListener(null); // makes the root clickable so it consumes touches
        }
        // Outside a BaseActivity the back button gets no listener from this code.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {

            v.findViewById(R.id.backButton).setOnClickListener(view -> {
                // The activity's back stack size decides the path, but the pop is done on the
                // child fragment manager of the pager's current fragment. With an empty stack the
                // user is sent home instead.
                if (((BaseActivity) getActivity()).getBackStack().size() > 0) {
                    ((BaseActivity) getActivity()).getPagerAdapter().getCurrentFragment().getChildFragmentManager().popBackStack();
                } else {
                    ((BaseActivity) getActivity()).navigateToHome();
                }
            });
        }

        return v;

    }

}

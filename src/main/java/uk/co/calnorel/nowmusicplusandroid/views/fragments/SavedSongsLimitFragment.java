/*
 * Shown when the user reaches the saved-songs limit, offering to open saved songs or close. The
 * go-to button switches the pager to page 1, shows the saved-songs info unless already shown,
 * removes this fragment through the activity's support fragment manager and notifies the activity.
 * The close button only removes it. onCreateView inflates the phone or tablet layout and refreshes
 * the current screen when something is playing.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import app.prefs.UserPreferences;
import app.analytics.AnalyticsTracker;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;

public class SavedSongsLimitFragment extends BaseFragment implements View.OnClickListener {

    public static SavedSongsLimitFragment newInstance() {
        return new SavedSongsLimitFragment();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.view_saved_songs_btn:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_go_to_saved_songs", "Saved Songs Limit", "Tap");
                // Switches to pager page 1 without animation; the saved-songs info appears only
                // while the preference says it has not been shown.
                activity.getViewPager().setCurrentItem(1, false);
                if (!new UserPreferences(activity).isSavedSongsInfoLimitShown()) {
                    activity.getPagerAdapter().getSavedSongsFragment().showSavedSongsInfo();
                }
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(this);
                transaction.commit();
                // Called after the removal commit is scheduled, so the activity is notified once
                // this overlay is on its way out.
                activity.onSavedSongsOpened();
                break;
            case R.id.close_btn:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_close", "Saved Songs Limit", "Tap");
                transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(this);
                transaction.commit();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.isTablet(getActivity()) ?
                R.layout.tablet_fragment_saved_songs_limit : R.layout.fragment_saved_songs_limit, container, false);

        // The screen refresh and screen report run only when the player exists and has a current
        // item.
        if (activity.getPlayer().player != null && activity.getPlayer().player.getCurrentItem() != null) {
            activity.refreshCurrentScreen();
            activity.getFirebaseAnalytics().setCurrentScreen(activity,
                    SavedSongsLimitFragment.class.getSimpleName(),
                    SavedSongsLimitFragment.class.getSimpleName());
        }
        RelativeLayout viewSavedSongsButton = view.findViewById(R.id.view_saved_songs_btn);
        viewSavedSongsButton.setOnClickListener(this);

        RelativeLayout closeButton = view.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

    }
}

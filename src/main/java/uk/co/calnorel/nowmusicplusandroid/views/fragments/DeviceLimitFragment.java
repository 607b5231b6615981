/*
 * Shows the too-many-devices notice, choosing a tablet or phone layout and logging the screen when
 * its view is built. Each way out removes this fragment in its own transaction: the close button
 * only removes it, the manage button also opens screen 16, and a retry removes it and hides the
 * sub screen. During view creation the fragment registers itself as the activity's retry callback,
 * so onCreate must set the activity field before onCreateView runs.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

import app.analytics.AnalyticsTracker;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks.RetryCallback;

public class DeviceLimitFragment extends BaseFragment implements View.OnClickListener, RetryCallback {
    private View rootView;

    public static DeviceLimitFragment newInstance() {
        return new DeviceLimitFragment();
    }

    @Override
    public void onRetry() {
        // commit only schedules the removal, so the fragment actually leaves on the fragment
        // manager's next pass, after hideSubScreen has been called.
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commit();
        activity.hideSubScreen();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both close ids share one branch because only one of them exists in the inflated
            // layout, depending on whether the tablet or the phone layout was used.
            case R.id.close_btn_tablet:
            case R.id.close_btn:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_close", "My Devices", "Tap");
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.remove(this);
                ft.commit();
                break;
            case R.id.manage_my_devices_btn:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_manage_devices", "My Devices", "Tap");
                FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(this);
                fragmentTransaction.commit();
                // The removal is committed before screen 16 is requested, so one tap both
                // dismisses the notice and navigates.
                activity.openScreen(16);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity field is filled here so that onCreateView can register the retry callback.
        // The cast throws if the host is not a BaseActivity, and requireNonNull throws if there is
        // no host.
        activity = (BaseActivity) getActivity();
        // BaseFragment.player is the progress dialog (as BaseFragment.onCreate sets it)
        player = Objects.requireNonNull(activity).getProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout and the close-button id are chosen together: the tablet layout carries
        // close_btn_tablet and the phone layout carries close_btn. Looking up the other id would
        // return null.
        if (Utils.isTablet(getActivity())) {
            rootView = inflater.inflate(R.layout.tablet_fragment_device_limit, container, false);
            RelativeLayout closeLayout = rootView.findViewById(R.id.close_btn_tablet);
            closeLayout.setOnClickListener(this);
        } else {
            rootView = inflater.inflate(R.layout.fragment_device_limit, container, false);
            RelativeLayout closeLayout = rootView.findViewById(R.id.close_btn);
            closeLayout.setOnClickListener(this);
        }

        AnalyticsTracker.getInstance().trackScreenName("Limit Of Devices");
        AnalyticsTracker.getInstance().trackTooManyDevices();

        // The manage button is looked up in whichever layout was inflated, so both layouts must
        // contain this id.
        RelativeLayout manageMyDevices = rootView.findViewById(R.id.manage_my_devices_btn);
        manageMyDevices.setOnClickListener(this);

        // Until the activity drops this registration, its retry action reaches onRetry.
        activity.registerRetryCallback(this);

        return rootView;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            // Only runs when the fragment becomes visible and the mini player is showing. In that
            // case the player is hidden and refreshed and the screen name is recorded. If the mini
            // player was already hidden, the screen is not logged here.
            if (activity != null && activity.getMiniPlayer() != null && activity.getMiniPlayer().isVisible()) {
                activity.hideMiniPlayer();
                activity.refreshMiniPlayer();
                activity.getFirebaseAnalytics().setCurrentScreen(activity, "Limit Of Devices", "Limit Of Devices");
            }
        }
    }
}

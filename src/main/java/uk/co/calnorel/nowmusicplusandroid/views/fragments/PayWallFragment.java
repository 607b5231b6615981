/*
 * Acts as a hop to PayWallActivity. When it is created with an attached activity, it removes
 * itself through the support fragment manager and starts PayWallActivity with FROM_BASE_ACTIVITY
 * set to true. The inflated subscriptions layout is still returned to the framework.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.activities.PayWallActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;

public class PayWallFragment extends BaseFragment {

    public static PayWallFragment newInstance() {
        PayWallFragment fragment = new PayWallFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mn_layout_subscriptions, container, false);
        // Without an activity nothing is started, and only the layout is returned.
        if(activity != null) {
            Intent payWallActivityIntent = new Intent(getActivity(), PayWallActivity.class);
            payWallActivityIntent.putExtra("FROM_BASE_ACTIVITY", true);
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.remove(this);
            // Committed with state loss so the removal is accepted even if the host state was
            // already saved.
            ft.commitAllowingStateLoss();
            // The removal is committed before the activity starts.
            activity.startActivity(payWallActivityIntent);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}

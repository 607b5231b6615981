/*
 * Loads the user's devices when the view is created, lists them, and deletes one through the
 * server on request. Both API calls use this fragment as listener, so onResponse and onFailure
 * tell answers apart by RequestType. A failed delete reloads the whole list; any other failure
 * shows the connection error.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import app.analytics.AnalyticsTracker;
import app.analytics.NowMusicApi;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;
import app.search.adapters.UserDevicesAdapter;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.UserDevices;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;

/**
 * My devices (screen 16): the account's devices (GET_CURRENT_USER_DEVICES) in UserDevicesAdapter;
 * a row's delete icon removes that device on the server (POST_DELETE_DEVICE).
 */
public class DevicesFragment extends BaseFragment implements RequestListener {

    private ListView devicesList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_devices, container, false);
        devicesList = rootView.findViewById(R.id.devicesListView);
        // The back button closes this sub-screen through the hosting activity inherited from
        // BaseFragment.
        rootView.findViewById(R.id.devicesBackBtn).setOnClickListener(v -> activity.hideSubScreen());
        AnalyticsTracker.getInstance().trackScreenName("My Devices");
        loadDevices();
        return rootView;
    }

    private void loadDevices() {
        // The connection is checked before the progress dialog is shown, so when offline the
        // dialog never appears.
        if (!NowMusicApi.hasInternet(getActivity())) {
            showConnectionError();
            return;
        }
        if (progressDialog != null) {
            progressDialog.showSafely();
        }
        NowMusicApi api = new NowMusicApi(getActivity());
        api.setResponseListener(this);
        api.getUserDevices();
    }

    /** Called by UserDevicesAdapter, which drops the row itself. */
    public void removeDevice(int id) {
        // Each delete uses a fresh NowMusicApi with this fragment as listener.
        NowMusicApi api = new NowMusicApi(getActivity());
        api.setResponseListener(this);
        api.deleteDevice(id);
    }

    @Override
    public void onResponse(RequestType requestType, String body, Object tag) {
        // Runs for every answer, including a successful delete, which leaves the list as the
        // adapter left it.
        resetState();
        // isAdded skips answers that arrive after the fragment has left its activity, when
        // requireActivity would throw; a null device list is shown as an empty one.
        if (requestType == RequestType.GET_CURRENT_USER_DEVICES && isAdded()) {
            ArrayList<UserDevices> devices = new ApiResponse(requestType, body).getDevices();
            devicesList.setAdapter(new UserDevicesAdapter(requireActivity(), R.layout.item_devices_listview,
                    devices != null ? devices : new ArrayList<>(), this));
        }
    }

    @Override
    public void onFailure(RequestType requestType, String body, Object tag) {
        resetState();
        if (requestType == RequestType.POST_DELETE_DEVICE) {
            // the row is gone from the list but not from the server: show the server's list again
            loadDevices();
        } else {
            // Every failed fetch ends here, including a failed reload after a delete.
            showConnectionError();
        }
    }
}

/*
 * Shows the user's online playlists in a list and swaps child screens into one container: an
 * empty-state screen, a single playlist's detail screen, or an edit screen. onCreateView builds
 * the adapter, takes the playlist list from the host activity and registers this fragment as the
 * response listener of a NowMusicApi instance, so the list-setting methods have no effect on the
 * list until the view exists. updatePlaylistTracks marks a stored Realm playlist unsynced and
 * sends a create request. onResponse later copies the server's backend id and name onto that
 * playlist and marks it synced again. The playlistFragment field holds the opened detail screen,
 * which refreshFragments and the refresh and sync helpers act on.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;
import app.analytics.NowMusicApi;
import app.analytics.PlayerController;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;
import app.dialogs.NewPlaylistDialog;
import app.realm.RealmManager;
import app.search.adapters.OnlinePlaylistListAdapter;

import io.realm.ImportFlag;
import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.OnlinePlaylist;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;

/**
 * Online playlists fragment
 */

public class OnlinePlaylistsFragment extends BaseFragment implements OnlinePlaylistListAdapter.OnlinePlaylistClickListener,
        RequestListener {

    /**
     * Null until onCreateView reads it from the activity, which is why setMenuVisibility returns
     * early when it is null.
     */
    private List<OnlinePlaylist> playlists;
    private OnlinePlaylistListAdapter adapter;
    /**
     * Created in onCreateView, so deleteRemotePlaylist and updatePlaylistTracks rely on the view
     * having been created first.
     */
    private NowMusicApi syncManager;
    /**
     * Stays null until a playlist is first clicked, then keeps the last detail fragment opened so
     * the refresh and sync calls can reach it.
     */
    private OnlinePlaylistFragment playlistFragment;

    // Lifecycle
    public static OnlinePlaylistsFragment newInstance() {
        return new OnlinePlaylistsFragment();
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if (menuVisible) {
            activity.setCurrentTab(7);
            if (playlists == null)
                return;

            // With an empty list the placeholder is added only when the child manager holds no
            // fragments, so repeated visibility changes never stack copies. With a non-empty list
            // the screen is tracked and any placeholder is popped.
            if (playlists.size() == 0) {
                if (getChildFragmentManager().getFragments().size() == 0) {
                    NoPlaylistsFragment fragment = new NoPlaylistsFragment();
                    FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                    trans.add(R.id.container_fragments_online_playlists, fragment, "no_playlists");
                    trans.addToBackStack("NoPlaylistsFragment");
                    trans.commitAllowingStateLoss();
                }
            } else {
                AnalyticsTracker.getInstance().trackScreenName("Online Playlists");
                popNoPlaylistsFragment();
            }
        }
    }

    // Playlist operations
    public void reloadPlaylists() {
        // Without an adapter there is no view yet, so only refreshFragments runs. A null or empty
        // list is first fetched again from the activity before it goes to the adapter.
        if (adapter != null) {
            if (playlists == null || playlists.isEmpty()) {
                loadPlaylists();
            }
            adapter.setPlaylists(playlists);
        }
        refreshFragments();
    }

    /**
     * Before onCreateView has made the adapter, the given list is not stored at all.
     */
    public void setPlaylists(List<OnlinePlaylist> playlists) {
        if (this.adapter != null) {
            this.playlists = playlists;
            adapter.setPlaylists(this.playlists);
        }
        refreshFragments();
    }

    @Override
    public void onResponse(RequestType type, String body, Object tag) {
        ApiResponse response = new ApiResponse(type, body);
        NOWLog.logDebug("OnlinePlaylistsFragment - onSuccess " + body);
        // Only create or update responses change local data. The Realm write runs as an
        // asynchronous transaction started on the UI thread, so the parsed response is captured by
        // the lambda.
        if (type == RequestType.CREATE_OR_UPDATE_PLAYLIST) {
            activity.runOnUiThread(() -> RealmManager.getRealm().executeTransactionAsync(realm -> {
                OnlinePlaylist remotePlaylist = response.getPlaylist();
                RealmQuery<OnlinePlaylist> query = realm.where(OnlinePlaylist.class);
                query.equalTo("UUID", remotePlaylist.getUUID());
                OnlinePlaylist localPlaylist = query.findFirst();
                // A response whose UUID has no local playlist is ignored.
                if (localPlaylist == null) {
                    return;
                }
                // The server data is applied only when the UUID is non-empty and the index is not
                // -1. This step is the one that sets synced back to true after
                // updatePlaylistTracks cleared it.
                if (remotePlaylist.getUUID() != null && !remotePlaylist.getUUID().isEmpty() && remotePlaylist.getIndex() != -1) {
                    localPlaylist.setPlaylistBackEndId(remotePlaylist.getPlaylistBackEndId());
                    localPlaylist.setSynced(true);
                    localPlaylist.setName(remotePlaylist.getName());
                    realm.copyToRealmOrUpdate(localPlaylist);
                }
            }));
        }
    }

    @Override
    public void onFailure(RequestType type, String body, Object tag) {
        ApiResponse response = new ApiResponse(type, body);
        NOWLog.logDebug("OnlinePlaylistsFragment - onFailed " + body);
        if (type == RequestType.CREATE_OR_UPDATE_PLAYLIST) {

        }
    }

    @Override
    public void onPlaylistClicked(OnlinePlaylist playlist, int position) {
        // The tag check stops a second detail screen from being added on repeated taps while one
        // is showing.
        if (getChildFragmentManager().findFragmentByTag("online_playlist_fragment") == null) {
            playlistFragment = OnlinePlaylistFragment.newInstance(playlist.getUUID(), position);
            FragmentTransaction trans = activity.getPagerAdapter().getCurrentFragment().getChildFragmentManager().beginTransaction();
            trans.add(R.id.container_fragments_online_playlists, playlistFragment, "online_playlist_fragment");
            trans.addToBackStack("OnlinePlaylistFragment");
            trans.commitAllowingStateLoss();
        }
    }

    /**
     * The list position goes straight to the API. Results come back through onResponse and
     * onFailure, which act only on create or update requests.
     */
    void deleteRemotePlaylist(int position) {
        syncManager.deletePlaylist(position);
    }

    public void onPlaylistDeleted(final String playlistId) {
    }

    @Override
    public void onListRefreshed() {
        // Adapter callback that opens the new-playlist dialog on the activity's fragment manager.
        NewPlaylistDialog dialog = new NewPlaylistDialog();
        dialog.show(activity.getSupportFragmentManager(), "CreatePlaylistDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NOWLog.logDebug("OnlinePlaylistsFragment - onCreateView");
        View view = inflater.inflate(R.layout.fragment_online_playlists, container, false);

        RecyclerView rvPlaylists = view.findViewById(R.id.rv_online_playlists);
        // A zero change duration makes item updates redraw at once instead of animating.
        if (rvPlaylists.getItemAnimator() != null) {
            rvPlaylists.getItemAnimator().setChangeDuration(0L);
        }
        adapter = new OnlinePlaylistListAdapter(this);


        // Tablets get a vertical two-column grid and phones a single-column list.
        if (Utils.isTablet(getActivity())) {
            rvPlaylists.setLayoutManager(new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false));
        } else {
            rvPlaylists.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        rvPlaylists.setAdapter(adapter);
        // The adapter receives the same list object that is held in the playlists field.
        playlists = activity.getOnlinePlaylists();
        adapter.setPlaylists(playlists);

        View backButton = view.findViewById(R.id.backButton);
        if (backButton != null) {
            backButton.setOnClickListener(v -> activity.onBackButtonPressed());
        }

        // This fragment receives the results of its own create and delete requests through
        // onResponse and onFailure.
        syncManager = new NowMusicApi(getContext());
        // Registering this fragment makes its own create and delete results arrive at onResponse
        // and onFailure.
        syncManager.setResponseListener(this);

        return view;
    }

    public void refreshPlaylistFragment() {
        // Does nothing until a playlist has been opened.
        if (playlistFragment != null)
            playlistFragment.refreshSongs();
    }

    void clearPlaylistFragment() {
        // Asks the open detail screen to sync its playlist. It does nothing when no playlist has
        // been opened.
        if (playlistFragment != null) {
            playlistFragment.syncPlaylist();
        }
    }

    private void refreshFragments() {
        // The now-playing label is reset when playback comes from online playlists and either no
        // detail screen exists or its playlist index differs from the playing one. For example, if
        // index 3 is playing while the detail screen shows index 5, the bar is updated, but if the
        // screen shows index 3 it is left alone.
        if (PlayerController.isFromCategory(FromCategory.FROM_ONLINE_PLAYLISTS) &&
                (playlistFragment == null ||
                        (playlistFragment.getPlaylist() != null && !PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, playlistFragment.getPlaylist().getIndex())))) {
            activity.getNowPlayingBar().setPlayingFrom(activity.getCategoryLabel(PlayerController.categoryId),
                    PlayerController.categoryId,
                    PlayerController.categoryTitle);
        }

        if (playlistFragment != null) {
            playlistFragment.refreshPlaylist();
        }
    }

    void showEditFragment(String playlistUUID) {
        // Uses replace rather than add, so the edit screen takes the container's place. The tag
        // check prevents duplicates.
        if (getChildFragmentManager().findFragmentByTag("edit_online_playlist_fragment") == null) {
            EditOnlinePlaylistFragment fragment = EditOnlinePlaylistFragment.newInstance(playlistUUID);
            FragmentTransaction trans = activity.getPagerAdapter().getCurrentFragment().getChildFragmentManager().beginTransaction();
            trans.replace(R.id.container_fragments_online_playlists, fragment, "edit_online_playlist_fragment");
            trans.addToBackStack("EditOnlinePlaylistFragment");
            trans.commitAllowingStateLoss();
        }
    }

    public void updatePlaylistTracks(final String playlistId, long[] tracks) {
        Realm realm = RealmManager.getRealm();
        RealmQuery<OnlinePlaylist> query = realm.where(OnlinePlaylist.class);
        query.equalTo("UUID", playlistId);
        OnlinePlaylist onlinePlaylist = query.findFirst();

        // Returns without sending any request when the UUID has no stored playlist or that
        // playlist's UUID is empty.
        if (onlinePlaylist == null || onlinePlaylist.getUUID().isEmpty()) {
            return;
        }
        // The name is read before the write transaction so the request carries the stored name.
        final String playlistName = onlinePlaylist.getName();

        // The playlist is marked unsynced before the create request goes out. A successful
        // CREATE_OR_UPDATE_PLAYLIST response in onResponse sets it back to synced.
        realm.executeTransaction((Realm realm1) -> {
            onlinePlaylist.setSynced(false);
            realm1.copyToRealmOrUpdate(onlinePlaylist, new ImportFlag[0]);
        });
        syncManager.createPlaylist(playlistName, playlistId, tracks);
        // Refreshes the adapter and the detail screen right away, while the server response is
        // still pending.
        reloadPlaylists();
    }

    public void popNoPlaylistsFragment() {
        // Pops only when the first child fragment is the empty-state placeholder. popBackStack
        // removes the top back-stack entry.
        if (isAdded() && getChildFragmentManager().getFragments().size() > 0 && getChildFragmentManager().getFragments().get(0) != null
                && getChildFragmentManager().getFragments().get(0) instanceof NoPlaylistsFragment) {
            getChildFragmentManager().popBackStack();
        }
    }

    public void loadPlaylists() {
        // Does nothing while no activity is attached. Otherwise the activity reloads the playlists
        // and this fragment then takes the activity's list.
        if (activity != null) {
            activity.loadOnlinePlaylists(false);
            playlists = new ArrayList<>();
            playlists = activity.getOnlinePlaylists();
        }
    }

    public OnlinePlaylistFragment getPlaylistFragment() {
        // Null until a playlist has been clicked.
        return playlistFragment;
    }

}

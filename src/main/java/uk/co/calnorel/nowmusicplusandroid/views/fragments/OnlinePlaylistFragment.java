/*
 * Shows one online playlist, looked up in Realm by the UUID passed in its arguments: the
 * playlist's songs in a reorderable list, a header with play, pause, shuffle and repeat controls,
 * a search bar that filters the list, and a banner of song packshots. onCreateView finds the
 * playlist, wires every view and listener, and either computes the playlist length or asks the
 * server for a fresh copy through ApiClient. Server replies come back through onResponse, which
 * merges them into the stored playlist inside a Realm transaction and then refreshes the playlist
 * list. EventBus is registered in onResume and unregistered in onDestroy, and the search text
 * watcher is added in onResume and removed in onPause. Most view fields are set only when
 * onCreateView reaches its valid-playlist branch, so the other methods assume that branch has run.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.ImportFlag;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.radio.ui.touch.DragStartListener;
import app.radio.ui.touch.RadioItemTouchCallback;
import app.search.adapters.OnlinePlaylistAdapter;
import app.playlist.adapters.SongPackshotAdapter;
import app.analytics.AnalyticsTracker;
import app.analytics.PlayerController;
import app.common.shared.core.helpers.ApiClient;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;
import app.billing.BillingManager;
import app.realm.RealmManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.PlaybackEvent;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.PlaybackSessionStub;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.RepeatModeEvent;
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.OnlinePlaylist;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;

/**
 * Acts as four listeners at once: clicks on the header buttons, drag starts from list rows,
 * request callbacks from its own ApiClient, and text changes in the search bar.
 */
public class OnlinePlaylistFragment extends BaseFragment implements View.OnClickListener,
        DragStartListener, RequestListener, TextWatcher {

    /**
     * Key read from the arguments; used for the first lookup, for later re-lookups, and inside the
     * response transactions to find the stored playlist again.
     */
    private String playlistUuid;
    /**
     * Stays -1 until onCreateView finds the playlist, then holds its index; getPlaylistIndex
     * returns it.
     */
    private int playlistIndex = -1;
    private RecyclerView songsRecyclerView;
    private OnlinePlaylistAdapter songAdapter;
    private ItemTouchHelper itemTouchHelper;
    private RelativeLayout offlineControls;
    private ImageView shuffleButton, repeatButton, playButton, pauseButton, hollowButton;
    private NowTextView titleText, totalText, headerTitleText;
    private ProgressBar progressBar;
    private ConstraintLayout noOnlineSongsLayout;
    private ApiClient networkHelper;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private RelativeLayout playlistBanner;
    private RecyclerView bannerRecyclerView;
    /**
     * Realm-managed object that can become invalid while the fragment lives, which is why so many
     * methods check isManaged and isValid before touching it.
     */
    private OnlinePlaylist playlist;
    private View headerBottomLine;
    private EditText searchBar;
    private View noResultsLayout;
    /**
     * Guards the search-bar reveal animation so it runs on only the first settling scroll;
     * collapseSearchBar clears it so the next settling scroll animates again.
     */
    private boolean hasAnimatedHeader = false;
    private View lineAboveRecycler;

    /**
     * The bundle keys must match the ones onCreateView reads; the colour id is later used as the
     * image resource of the static background.
     */
    public static OnlinePlaylistFragment newInstance(String UUID, int backgroundColorId) {
        NOWLog.logDebug("OnlinePlaylistFragment = new instance, playlist uuid: " + UUID);
        OnlinePlaylistFragment onlinePlaylistFragment = new OnlinePlaylistFragment();
        Bundle bundle = new Bundle();
        bundle.putString("playlistUUID", UUID);
        bundle.putInt("backgroundColorId", backgroundColorId);
        onlinePlaylistFragment.setArguments(bundle);
        return onlinePlaylistFragment;
    }

    /**
     * Matches case-insensitively on artist name or title as a substring, over a fresh copy from
     * getSongs; for example the query "ABBA" matches the artist "Abba" because both sides are
     * lowercased. An empty query hands the adapter back its full list through refreshSongs instead
     * of filtering.
     */
    private void filterSongs(String query) {
        if (!query.isEmpty()) {
            final ArrayList<Song> adapterSongs = new ArrayList<>();
            // getSongs may close the screen and return an empty list when the playlist is no
            // longer valid, which leads to the no-results view here.
            for (Song song : getSongs()) {
                if (song.getArtistName().toLowerCase().contains(query.toLowerCase()) || song.getTitle().toLowerCase().contains(query.toLowerCase())) {
                    adapterSongs.add(song);
                }
            }
            songAdapter.setSongs(adapterSongs);
            // With no matches the no-results view is shown and, on tablets, the divider above the
            // list is hidden; the else branch undoes both.
            if (adapterSongs.size() == 0) {
                noResultsLayout.setVisibility(View.VISIBLE);
                if (Utils.isTablet(activity)) {
                    lineAboveRecycler.setVisibility(View.GONE);
                }
            } else {
                noResultsLayout.setVisibility(View.GONE);
                if (Utils.isTablet(activity)) {
                    lineAboveRecycler.setVisibility(View.VISIBLE);
                }
            }
        } else {
            songAdapter.refreshSongs();

        }
    }

    private void resetPosition(int exception) {
    }

    /**
     * Sets the search bar's height to zero and clears hasAnimatedHeader, so the scroll listener in
     * onCreateView will grow it back to 40dp on the next settling scroll.
     */
    private void collapseSearchBar() {
        hasAnimatedHeader = false;
        ViewGroup.LayoutParams lp = searchBar.getLayoutParams();
        lp.height = 0;
        searchBar.setLayoutParams(lp);
        searchBar.invalidate();
    }

    /**
     * Builds the banner from at most the first 16 tracks. The grid is horizontal, so the span
     * counts rows: 20 tracks give 16 items in 2 rows, 10 tracks give 2 rows, 7 tracks give 1 row.
     * Each call installs a new adapter and layout manager.
     */
    private void setupBanner() {
        int bannerSize = playlist.getTracks().size();
        if (bannerSize > 16) {
            bannerSize = 16;
        }
        // The new ArrayList holds its own list of the first bannerSize Song references, so the
        // adapter does not share the subList view of the tracks.
        ArrayList<Song> songs = new ArrayList<>(playlist.getTracks().subList(0, bannerSize));
        SongPackshotAdapter mAdapter = new SongPackshotAdapter(activity, songs, true);
        int span = 2;
        if (songs.size() < 10) {
            span = 1;
        }
        GridLayoutManager layoutManager = new GridLayoutManager(activity, span, GridLayoutManager.HORIZONTAL, false);
        bannerRecyclerView.setLayoutManager(layoutManager);
        bannerRecyclerView.setAdapter(mAdapter);
    }

    /**
     * A backend id of -1 marks a playlist that has no server copy yet, as syncPlaylist also treats
     * it, so there is nothing to fetch.
     */
    private void requestSync() {
        if (playlist.getPlaylistBackEndId() != -1) {
            // we have a playlist on the server, sync with it
            networkHelper.getOnlinePlaylist(playlist.getPlaylistBackEndId(), true);
        }
    }

    /**
     * itemTouchHelper is created in onCreateView; a drag started before that would find it null.
     */
    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }


    /**
     * The response is parsed once on the calling thread, then handled on the UI thread only while
     * the activity is alive and not finishing. Only the two request types below are acted on; any
     * other type is ignored.
     */
    @Override
    public void onResponse(RequestType type, String response, Object requestObject) {
        final ApiResponse apiResponse = new ApiResponse(type, response);
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                if (type == RequestType.GET_SPECIFIC_ONLINE_PLAYLIST) {
                    // Only a Boolean request object equal to true allows the merge; null or any
                    // other object skips it.
                    final boolean saveRequest = (requestObject instanceof Boolean && (boolean) requestObject);
                    if (saveRequest) {
                        // executeTransaction runs synchronously here on the UI thread, so the
                        // merge finishes before the lambda returns.
                        RealmManager.getRealm().executeTransaction(realm -> {
                            if (playlistUuid == null || playlistUuid.isEmpty()) {
                                return;
                            }
                            RealmQuery<OnlinePlaylist> query = realm.where(OnlinePlaylist.class);
                            query.equalTo("UUID", playlistUuid);
                            OnlinePlaylist currentPlaylist = query.findFirst();
                            if (currentPlaylist == null) {
                                return;
                            }
                            OnlinePlaylist newPlaylist = apiResponse.getPlaylist();
                            // A reply without a UUID or with index -1 leaves the stored playlist
                            // untouched.
                            if (newPlaylist.getUUID() == null || newPlaylist.getUUID().isEmpty() || newPlaylist.getIndex() == -1) {
                                return;
                            }
                            if (currentPlaylist.getPlaylistBackEndId() != newPlaylist.getPlaylistBackEndId()) {
                                currentPlaylist.setPlaylistBackEndId(newPlaylist.getPlaylistBackEndId());
                            }
                            currentPlaylist.setName(newPlaylist.getName());
                            // Walks the server's songs by position and, where the local track at
                            // that position is missing or has another id, inserts the server song
                            // there, shifting later local tracks right. Example: local [A,B] and
                            // server [A,C,B]: position 0 matches, at position 1 B differs from C
                            // so C is inserted giving [A,C,B], and position 2 then matches B.
                            int index = 0;
                            for (Song song : newPlaylist.getPlaylistSongs()) {
                                // The size test comes first so the get calls after it never read
                                // past the end of the list.
                                if (currentPlaylist.getTracks().size() <= index || currentPlaylist.getTracks().get(index) == null || currentPlaylist.getTracks().get(index).getId() != song.getId()) {
                                    Song songForCurrent;
                                    RealmQuery<Song> songQuery = realm.where(Song.class);
                                    songQuery.equalTo("id", song.getId());
                                    // An existing stored song with the same id is reused;
                                    // otherwise the server's song is saved first so the playlist
                                    // can point at it.
                                    Song storedSong = songQuery.findFirst();
                                    if (storedSong == null) {
                                        if (song.getImage() != null) {
                                            song.setImageId((int) song.getImage().realmGet$id());
                                        }
                                        realm.copyToRealmOrUpdate(song, new ImportFlag[0]);
                                        songForCurrent = song;
                                    } else {
                                        songForCurrent = storedSong;
                                    }
                                    if (currentPlaylist.getTracks().size() <= index) {
                                        currentPlaylist.getTracks().add(songForCurrent);
                                    } else {
                                        currentPlaylist.getTracks().add(index, songForCurrent);
                                    }
                                }
                                index++;
                            }

                            // Drops local entries past the server's track count. Example: local
                            // [A,B,X] and server [A,B] match in the loop, then everything from
                            // position 2 on is cleared, leaving [A,B].
                            if (currentPlaylist.getPlaylistSongs().size() > newPlaylist.getTracks().size()) {
                                currentPlaylist.getTracks().subList(newPlaylist.getTracks().size(), currentPlaylist.getPlaylistSongs().size()).clear();
                            }

                            // Marked synced so that the next onCreateView computes the length
                            // instead of asking the server again.
                            currentPlaylist.setSynced(true);
                            realm.copyToRealmOrUpdate(currentPlaylist);
                            // The refresh is posted to the UI thread again so it runs after the
                            // transaction block returns.
                            activity.runOnUiThread(() -> {
                                activity.getNavigator().getPlaylistController().refreshPlaylists();
                            });
                        });

                    }
                } else if (type == RequestType.CREATE_OR_UPDATE_PLAYLIST) {
                    // executeTransactionAsync runs the block on a Realm background thread, so it
                    // looks the playlist up again by UUID inside that transaction rather than
                    // using the fragment's managed object.
                    RealmManager.getRealm().executeTransactionAsync(realm -> {
                        if (playlistUuid == null || playlistUuid.isEmpty()) {
                            return;
                        }
                        RealmQuery<OnlinePlaylist> query = realm.where(OnlinePlaylist.class);
                        query.equalTo("UUID", playlistUuid);
                        OnlinePlaylist currentPlaylist = query.findFirst();
                        if (currentPlaylist == null) {
                            return;
                        }
                        OnlinePlaylist newPlaylist = apiResponse.getPlaylist();
                        if (newPlaylist == null || newPlaylist.getUUID() == null || newPlaylist.getUUID().isEmpty() || newPlaylist.getIndex() == -1) {
                            return;
                        }
                        // Only the backend id, synced flag and name come from this reply; the
                        // track list is left as it is.
                        currentPlaylist.setPlaylistBackEndId(newPlaylist.getPlaylistBackEndId());
                        currentPlaylist.setSynced(true);
                        currentPlaylist.setName(newPlaylist.getName());

                        realm.copyToRealmOrUpdate(currentPlaylist);
                        // Posted to the UI thread because this block runs on the background
                        // transaction thread.
                        activity.runOnUiThread(() -> {
                            activity.getNavigator().getPlaylistController().refreshPlaylists();
                        });
                    });
                }
            });
        }
    }

    /**
     * true shows the empty-playlist state: collapses the search bar, stops nested scrolling, shows
     * the no-songs layout and disables the play controls; false reverses those steps. It returns
     * early when onCreateView never set up the views.
     */
    public void setLoadingState(boolean state) {
        if (noOnlineSongsLayout == null) {
            return;
        }
        if (state) {
            collapseSearchBar();
            songsRecyclerView.setNestedScrollingEnabled(false);
            noOnlineSongsLayout.setVisibility(View.VISIBLE);
            if (Utils.isTablet(activity)) {
                lineAboveRecycler.setVisibility(View.GONE);
            }
            Utils.showPlayState(activity, playButton, pauseButton, progressBar);
            Utils.disablePlayControls(activity, playButton, pauseButton, shuffleButton, repeatButton);
        } else {
            songsRecyclerView.setNestedScrollingEnabled(true);
            noOnlineSongsLayout.setVisibility(View.GONE);
            if (Utils.isTablet(activity)) {
                lineAboveRecycler.setVisibility(View.VISIBLE);
            }
            Utils.enablePlayControls(activity, this, playButton, pauseButton, shuffleButton, repeatButton);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * On phones, typing collapses the app bar, removes the toolbar's bottom margin and hides the
     * header controls; clearing the text expands the bar again and restores the 80dp margin.
     * Filtering happens on every device.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (!Utils.isTablet(activity)) {
            if (searchBar.getText().length() > 0) {
                appBarLayout.setExpanded(false, true);
                appBarLayout.setActivated(false);
                // The cast needs the toolbar to sit directly in a CollapsingToolbarLayout; any
                // other parent would throw ClassCastException.
                FrameLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
                params.setMargins(0, 0, 0, (int) Utils.dpToPx(0, activity));
                toolbar.setLayoutParams(params);
                offlineControls.setVisibility(View.GONE);
                if (headerBottomLine != null) {
                    headerBottomLine.setVisibility(View.INVISIBLE);
                }
            } else {
                appBarLayout.setExpanded(true, true);
                appBarLayout.setActivated(true);
                FrameLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
                params.setMargins(0, 0, 0, (int) Utils.dpToPx(80, activity));
                toolbar.setLayoutParams(params);
                offlineControls.setVisibility(View.VISIBLE);
                if (headerBottomLine != null) {
                    headerBottomLine.setVisibility(View.VISIBLE);
                }
            }
        }
        filterSongs(s.toString());
    }

    /**
     * Posts to the UI thread, so it may be called from any thread. With a valid playlist it
     * refreshes both titles and the total text, rebuilds an existing banner and stores the new
     * duration; otherwise it only writes the formatted length into the total text.
     */
    public void updateDuration(long length) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (this.playlist != null && this.playlist.isValid() && this.playlist.isManaged()) {
                titleText.setText(playlist.getName());
                headerTitleText.setText(playlist.getName());
                totalText.setText(playlist.getPlaylistLengthText(length));
                // Only rebuilds a banner that already has an adapter, that is one that
                // onCreateView has set up.
                if (bannerRecyclerView != null && bannerRecyclerView.getAdapter() != null) {
                    setupBanner();
                }
                // The duration is written in a synchronous transaction on the UI thread.
                RealmManager.getRealm().executeTransaction(realm -> {
                    playlist.setSongsDuration(length);

                    realm.copyToRealmOrUpdate(playlist);
                });
            } else {
                if (totalText != null) {
                    totalText.setText(Utils.formatDuration(length));
                }
            }
        });
    }

    @Override
    public void onFailure(RequestType requestType, String body, Object requestObject) {
        // failures leave the playlist as it is
        new ApiResponse(requestType, body);
    }

    /**
     * Only swaps the shuffle icon; it does not change the player's shuffle mode.
     */
    public void updateShuffleState(boolean state) {
        if (state) {
            Utils.setShuffleOnIcon(activity, shuffleButton);
        } else {
            Utils.setShuffleOffIcon(activity, shuffleButton);
        }
    }

    /** The playlist's artwork: the banner of its songs' packshots, once built with at least one. */
    public boolean hasPlaylistArtwork() {
        return bannerRecyclerView != null && bannerRecyclerView.getAdapter() != null
                && bannerRecyclerView.getAdapter().getItemCount() > 0;
    }

    /**
     * Returns null when the list or its adapter is missing or the position is at or past the item
     * count; with 5 items, position 5 gives null. findViewHolderForAdapterPosition itself also
     * returns null for rows that are not laid out.
     */
    public RecyclerView.ViewHolder findViewHolderAt(int position) {
        if (songsRecyclerView == null) {
            return null;
        }
        RecyclerView.Adapter adapter = songsRecyclerView.getAdapter();
        if (adapter == null) {
            return null;
        }
        if (position >= songsRecyclerView.getAdapter().getItemCount()) {
            return null;
        }
        return songsRecyclerView.findViewHolderForAdapterPosition(position);
    }

    // repeat modes: 1 = off, 2 = all, 3 = one
    public void applyRepeatMode(int repeatMode) {
        // Any mode other than 1, 2 or 3 leaves the current icon as it is.
        switch (repeatMode) {
            case 1:
                Utils.setRepeatOffIcon(getActivity(), repeatButton);
                break;
            case 2:
                Utils.setRepeatAllIcon(getActivity(), repeatButton);
                break;
            case 3:
                Utils.setRepeatOneIcon(getActivity(), repeatButton);
                break;
        }
    }

    /**
     * Clears the pending work on the handler and posts playback with no delay, so a burst of taps
     * plays only the last song. If this playlist is not already the current source, the song is
     * selected and the queue is replaced with detached copies of all its tracks before playing.
     */
    @Override
    public void onSongPlay(final Song song) {
        resetPosition(playlist.getIndex());
        // Passing null removes every pending callback and message on this handler, not just
        // earlier song taps.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            if (this.playlist != null && !PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, this.playlist.getIndex())) {
                activity.setSelectedSong(song);
                activity.getPlayerService().setQueue(getSongs(), playlist.getIndex(), playlist.getName());
            }
            // With no player yet, the song is stored as the current one before playSong is called.
            if (activity.playerController.player == null) {
                activity.playerController.currentSong = song;
            }
            activity.playSong(song);
            if (activity.getNavigator().getPlayerNavigator().getPlayerFragment() != null) {
                activity.getNavigator().getPlayerNavigator().getPlayerFragment().update();
            }
        }, 0);
    }

    /**
     * Also reached from a PLAYBACK_PAUSED event: when this playlist is the current source it marks
     * the list paused, shows the play button if there are songs, and hides the hollow button.
     */
    @Override
    public void onShown() {
        super.onShown();
        if (this.playlist != null && PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, this.playlist.getIndex())) {
            if (songAdapter != null) {
                songAdapter.markCurrentPaused();
            }
            if (this.playlist.getPlaylistSongs().size() != 0) {
                Utils.showPlayState(activity, playButton, pauseButton, progressBar);
            }
            hollowButton.setVisibility(View.GONE);
        }
    }

    /**
     * Also reached from a PLAYBACK_RESUMED event: when this playlist is the current source it
     * marks the list as playing again and shows the pause button.
     */
    @Override
    public void onHidden() {
        super.onHidden();

        if (this.playlist != null && this.playlist.isManaged() && this.playlist.isValid() && PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, this.playlist.getIndex())) {
            if (songAdapter != null) {
                songAdapter.onMusicResumed();
            }
            Utils.showPauseState(activity, playButton, pauseButton, progressBar);
            hollowButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        if (songAdapter != null) {
            songAdapter.clearPlayingState();
        }
    }

    /**
     * Closes the playlist through the controller, prepares the exit and then goes back, in that
     * order; without an activity it does nothing. onCreateView calls it before most views exist,
     * so those fields stay null afterwards.
     */
    public void exitPlaylist() {
        if (activity == null) {
            return;
        }
        activity.getNavigator().getPlaylistController().closePlaylist();
        activity.prepareExit();
        activity.onBackPressed();
    }

    public ConstraintLayout getNoResultsLayout() {
        return (ConstraintLayout) noResultsLayout;
    }

    /**
     * Returns the cached playlist while it is valid; otherwise looks it up again by UUID and
     * caches the result, which can be null.
     */
    public OnlinePlaylist getPlaylist() {
        if (playlist != null && playlist.isValid()) {
            return playlist;
        } else if (activity != null) {
            this.playlist = activity.findOnlinePlaylist(playlistUuid);
            return this.playlist;
        } else {
            return null;
        }
    }

    /**
     * copyFromRealm returns unmanaged copies, so callers can keep or change the list outside a
     * transaction without writing to Realm. An invalid playlist closes the screen and yields an
     * empty list.
     */
    public ArrayList<Song> getSongs() {
        if (playlist == null || !playlist.isManaged() || !playlist.isValid()) {
            exitPlaylist();
            return new ArrayList<>();
        } else if (playlist != null) {
            Realm realm = RealmManager.getRealm();
            return new ArrayList<>(realm.copyFromRealm(playlist.getTracks()));
        } else {
            return new ArrayList<>();
        }
    }

    public int getPlaylistIndex() {
        return playlistIndex;
    }

    /**
     * Play and pause both go to onPlayClicked, which decides between pausing, resuming and
     * starting.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.headerPlayBtn:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_play","Online Playlist", "Tap");
                onPlayClicked();
                break;
            case R.id.headerPauseBtn:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_pause","Online Playlist", "Tap");
                onPlayClicked();
                break;
            case R.id.headerShuffleBtn:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_shuffle","Online Playlist", "Tap");
                activity.getPlayerService().toggleShuffle();
                updateShuffleState(PlayerController.isUnlocked());
                break;
            case R.id.headerRepeatBtn:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_repeat","Online Playlist", "Tap");
                // change the mode
                final int currentRepeatMode = PlayerController.getRepeatMode();
                // Cycles the repeat mode 1 to 2 to 3 and back to 1; the icon is then set from the
                // mode read back from PlayerController, not from the value just requested.
                switch (currentRepeatMode) {
                    case 1:
                        activity.getPlayerService().setRepeatMode(2);
                        break;
                    case 2:
                        activity.getPlayerService().setRepeatMode(3);
                        break;
                    case 3:
                        activity.getPlayerService().setRepeatMode(1);
                        break;
                }
                applyRepeatMode(PlayerController.getRepeatMode());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_online_playlist, container, false);

        AnalyticsTracker.getInstance().trackScreenName("Online Playlist");

        NOWLog.logDebug("OnlinePlaylist - onCreateView !!!!");

        songsRecyclerView = (RecyclerView) root.findViewById(R.id.rv_online_playlist_songs);

        // Without a UUID argument the screen closes and the bare root is returned, leaving every
        // view field null.
        if (getArguments() == null || !getArguments().containsKey("playlistUUID")) {
            exitPlaylist();
            return root;
        }

        playlistUuid = getArguments().getString("playlistUUID");
        int backgroundColorId = R.color.header1_color;

        if (getArguments().containsKey("backgroundColorId")) {
            backgroundColorId = getArguments().getInt("backgroundColorId");
        }

        // Playlist lookup needs a BaseActivity; any other host closes the screen.
        if (getActivity() instanceof BaseActivity) {
            playlist = ((BaseActivity) getActivity()).findOnlinePlaylist(playlistUuid);
        } else {
            exitPlaylist();
            return root;
        }
        if (playlist != null) {
            playlistIndex = playlist.getIndex();
        }

        // The adapter is made before the validity check, with an empty list when no playlist was
        // found, so the list always has an adapter.
        if (songsRecyclerView != null) {
            if (playlist != null) {
                songAdapter = new OnlinePlaylistAdapter(this, this.playlist.getPlaylistSongs(), this);
            } else {
                songAdapter = new OnlinePlaylistAdapter(this, new ArrayList<>(), this);
            }
            // Adds animate over 400ms and removes over 500ms, while change animations are turned
            // off with a duration of 0.
            if (songsRecyclerView.getItemAnimator() != null) {
                songsRecyclerView.getItemAnimator().setAddDuration(400);
                songsRecyclerView.getItemAnimator().setRemoveDuration(500);
                songsRecyclerView.getItemAnimator().setChangeDuration(0);
            }
            songsRecyclerView.setItemViewCacheSize(0);
            RadioItemTouchCallback touchCallback = new RadioItemTouchCallback(songAdapter);
            itemTouchHelper = new ItemTouchHelper(touchCallback);
            itemTouchHelper.attachToRecyclerView(songsRecyclerView);


            // Only tablets get a LinearLayoutManager here; on phones none is set in this code.
            if (Utils.isTablet(activity)) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                songsRecyclerView.setLayoutManager(layoutManager);
            }
            songsRecyclerView.setAdapter(songAdapter);

        }

        View backButton = root.findViewById(R.id.backButton);

        if (backButton != null) {
            // Goes back first, then clears the search focus and hides the soft keyboard using the
            // search bar's window token.
            backButton.setOnClickListener(view -> {
                activity.onBackPressed();
                searchBar.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
            });
        }

        View savedSongsParent = root.findViewById(R.id.saved_songs_parent);

        if (savedSongsParent != null) {
            // setOnClickListener makes a view clickable even with a null listener, so this view
            // takes the taps itself instead of passing them to views under it.
            savedSongsParent.setOnClickListener(null);
        }

        // From here on every view lookup assumes a playlist that is still managed and valid.
        if (playlist == null || !playlist.isManaged() || !playlist.isValid()) {
            exitPlaylist();
            return root;
        } else {
            noResultsLayout = root.findViewById(R.id.no_results_layout);
            noResultsLayout.setVisibility(View.GONE);

            titleText = (NowTextView) root.findViewById(R.id.title);
            headerTitleText = (NowTextView) root.findViewById(R.id.header_title);

            totalText = (NowTextView) root.findViewById(R.id.libraryOfflineTotalText);
            titleText.setText(playlist.getName());
            headerTitleText.setText(playlist.getName());
            // Shows a length of 0 until updateDuration supplies the real value.
            totalText.setText(playlist.getPlaylistLengthText(0));
            offlineControls = (RelativeLayout) root.findViewById(R.id.header_offline_controls);
            noOnlineSongsLayout = (ConstraintLayout) root.findViewById(R.id.no_online_songs);
            if (Utils.isTablet(activity))
            {
                // Found only on tablets; on phones it stays null, which is why each use of it
                // checks Utils.isTablet first.
                lineAboveRecycler = root.findViewById(R.id.line_above_recycler);
                lineAboveRecycler.setVisibility(View.VISIBLE);
            }
            headerBottomLine = root.findViewById(R.id.header_bottom_line);
            shuffleButton = (ImageView) offlineControls.findViewById(R.id.headerShuffleBtn);
            shuffleButton.setOnClickListener(this);
            repeatButton = (ImageView) offlineControls.findViewById(R.id.headerRepeatBtn);
            repeatButton.setOnClickListener(this);
            playButton = (ImageView) offlineControls.findViewById(R.id.headerPlayBtn);
            playButton.setOnClickListener(this);
            pauseButton = (ImageView) offlineControls.findViewById(R.id.headerPauseBtn);
            pauseButton.setOnClickListener(this);
            progressBar = (ProgressBar) offlineControls.findViewById(R.id.headerProgressBar);
            if (Utils.isTablet(activity))
            {
                progressBar.setVisibility(View.GONE);
            }
            hollowButton = (ImageView) offlineControls.findViewById(R.id.headerHollowBtn);

            ImageView staticBackground = (ImageView) root.findViewById(R.id.static_background);

            if (staticBackground != null) {
                staticBackground.setImageResource(backgroundColorId);
            }

            if (!Utils.isTablet(activity)) {
                // [TABLET] no collapsing header
                appBarLayout = (AppBarLayout) root.findViewById(R.id.app_bar_layout);
                toolbar = (Toolbar) root.findViewById(R.id.toolbar);
            }

            playlistBanner = (RelativeLayout) root.findViewById(R.id.playlist_banner);

            searchBar = (EditText) root.findViewById(R.id.search_bar_offline);
            bannerRecyclerView = (RecyclerView) root.findViewById(R.id.banner);
            ImageView bannerGradient = (ImageView) root.findViewById(R.id.banner_gradient);

            bannerGradient.setImageDrawable(Utils.createSwipeGradient(activity, activity.getResources().getColor(R.color.playlist_color_1)));

            // The banner is only built when it has no adapter yet, so a reused list keeps its
            // current banner.
            if (bannerRecyclerView != null && bannerRecyclerView.getAdapter() == null) {
                setupBanner();
            }

            if (!Utils.isTablet(activity)) {
                // [TABLET] skip this step, and remove the animations
                appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (layout, offset) -> {
                    // Fades the banner with the collapse: with a total range of 200, an offset of
                    // -50 gives alpha 1 - 50/200 = 0.75, -200 gives 0 and 0 gives 1.
                    if (Math.abs(offset) == layout.getTotalScrollRange()) {
                        // Collapsed
                        playlistBanner.setAlpha(0);
                    } else if (offset == 0) {
                        //Expanded
                        playlistBanner.setAlpha(1);
                    } else {
                        // Somewhere in between
                        playlistBanner.setAlpha((float) (1 - (double) Math.abs(offset) / layout.getTotalScrollRange()));
                    }
                });
            }
            songsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // On the first settling scroll with at least one song, grows the search bar to
                    // 40dp over 400ms; on phones it also moves the controls' top margin from 165dp
                    // to 205dp and the banner's from 60dp to 100dp, then sets the info container's
                    // top margin to 300dp once the controls finish moving.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING && !hasAnimatedHeader) {
                        if (songAdapter == null) {
                            return;
                        }
                        if (songAdapter.songCount() > 0) {
                            hasAnimatedHeader = true;
                            // Starts from the current measured height, which is 0 after
                            // collapseSearchBar.
                            ValueAnimator va = ValueAnimator.ofInt(searchBar.getMeasuredHeight(), (int) Utils.dpToPx(40, activity));
                            va.addUpdateListener(animation -> {
                                int mHeight = (Integer) animation.getAnimatedValue();
                                ViewGroup.LayoutParams lp = searchBar.getLayoutParams();
                                lp.height = mHeight;
                                if (Utils.isTablet(activity))
                                {
                                    searchBar.setVisibility(View.VISIBLE);
                                }
                                searchBar.setLayoutParams(lp);
                            });
                            va.setDuration(400);
                            va.start();
                            if (!Utils.isTablet(activity)) {
                                ValueAnimator va2 = ValueAnimator.ofInt((int) Utils.dpToPx(165, activity), (int) Utils.dpToPx(205, activity));
                                va2.addUpdateListener(animation -> {
                                    int mHeight = (Integer) animation.getAnimatedValue();
                                    FrameLayout.LayoutParams lp = (CollapsingToolbarLayout.LayoutParams) offlineControls.getLayoutParams();
                                    lp.setMargins(0, mHeight, 0, 0);
                                    offlineControls.setLayoutParams(lp);
                                });
                                va2.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        final LinearLayout infoContainer = root.findViewById(R.id.info_container);
                                        FrameLayout.LayoutParams lp1 = (CollapsingToolbarLayout.LayoutParams) infoContainer.getLayoutParams();
                                        lp1.setMargins(0, (int) Utils.dpToPx(300, activity), 0, 0);
                                        infoContainer.setLayoutParams(lp1);
                                    }
                                });
                                va2.setDuration(400);
                                va2.start();
                                ValueAnimator va3 = ValueAnimator.ofInt((int) Utils.dpToPx(60, activity), (int) Utils.dpToPx(100, activity));
                                va3.addUpdateListener(animation -> {
                                    int mHeight = (Integer) animation.getAnimatedValue();
                                    FrameLayout.LayoutParams lp12 = (CollapsingToolbarLayout.LayoutParams) playlistBanner.getLayoutParams();
                                    lp12.setMargins(0, mHeight, 0, 0);
                                    playlistBanner.setLayoutParams(lp12);
                                });
                                va3.setDuration(400);
                                va3.start();
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            View menuEdit = root.findViewById(R.id.menu_edit_container);
            // Editing needs a connection and a valid playlist; offline it shows the no-connection
            // message, and an invalid playlist closes the screen.
            menuEdit.setOnClickListener(view -> {
                if (ApiClient.hasInternet(getActivity())) {
                    if (playlist == null || !playlist.isManaged() || !playlist.isValid()) {
                        exitPlaylist();
                    } else {
                        activity.getNavigator().getPlaylistController().openPlaylistEditor(playlist.getUUID());
                    }
                } else {
                    activity.showNoConnectionMessage(true, false);
                }
            });

            // networkHelper is set here with this fragment as listener; requestSync and
            // syncPlaylist both depend on it.
            ApiClient api = new ApiClient(getContext());
            api.setResponseListener(this);
            networkHelper = api;
            if (playlist != null) {
                // A synced playlist, or any playlist while offline, computes its length only when
                // it has tracks and both stored durations are 0; an unsynced playlist while online
                // asks the server instead. Example: synced, 12 tracks, both durations 0, so
                // calculatePlaylistLength is called.
                if (playlist.isSynced() || !ApiClient.hasInternet(getActivity())) {
                    if (!playlist.getTracks().isEmpty() && playlist.getSongsDuration() == 0 && playlist.getTotalSeconds() == 0) {
                        if (playlist.isManaged() && playlist.isValid()) {
                            playlist.calculatePlaylistLength(this);
                        }
                    }
                } else {
                    // the playlist is unsynced and we are online
                    requestSync();
                }
            }
            // An empty playlist starts in the loading state with the play controls disabled.
            setLoadingState(playlist.getPlaylistSongs().size() == 0);
            updateShuffleState(PlayerController.isUnlocked());

            applyRepeatMode(PlayerController.getRepeatMode());

            // When this playlist is already the current source, the header starts with pause while
            // playing and play otherwise.
            if (playlist != null && PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, this.playlist.getIndex())) {
                if (isPlaying()) {
                    Utils.showPauseState(activity, playButton, pauseButton, progressBar);
                } else {
                    Utils.showPlayState(activity, playButton, pauseButton, progressBar);
                }
            }

            return root;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registration happens in onResume, guarded against repeats, so a single unregister here
        // pairs with it.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(PlaybackEvent event) {
        // For this playlist, resume shows the pause button through onHidden, pause shows the play
        // button through onShown, and stop clears the playing state; any event while another
        // source is playing also clears it.
        if (playlist != null && PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, this.playlist.getIndex())) {
            if (event.getType() == PlaybackEvent.PlaybackEventType.PLAYBACK_RESUMED) {
                onHidden();
            }
            if (event.getType() == PlaybackEvent.PlaybackEventType.PLAYBACK_PAUSED) {
                onShown();
            }
            if (event.getType() == PlaybackEvent.PlaybackEventType.PLAYBACK_STOPPED) {
                onRefresh();
            }
        } else {
            onRefresh();
        }
    }

    @Subscribe
    public void onEvent(RepeatModeEvent event) {
        // Maps the event's mode onto the 1, 2, 3 codes that applyRepeatMode expects.
        if (event.getMode() == RepeatModeEvent.RepeatMode.REPEAT_ALL) {
            applyRepeatMode(2);
        }
        if (event.getMode() == RepeatModeEvent.RepeatMode.REPEAT_OFF) {
            applyRepeatMode(1);
        }
        if (event.getMode() == RepeatModeEvent.RepeatMode.REPEAT_ONE) {
            applyRepeatMode(3);
        }
    }


    @Subscribe
    public void onEvent(PlaybackSessionStub event) {
        updateShuffleState(PlayerController.isUnlocked());

    }

    @Override
    public void onPause() {
        super.onPause();
        // The watcher is removed on every pause and added on every resume, so the search bar never
        // holds it twice.
        if (searchBar != null) {
            searchBar.removeTextChangedListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // EventBus throws if an already registered subscriber registers again, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (searchBar != null) {
            searchBar.addTextChangedListener(this);
        }
        NOWLog.logDebug("OnlinePlaylist - onResume !!!!");
    }

    /**
     * RecyclerView throws when the adapter is notified during layout, so callers can check this
     * first.
     */
    public boolean isListReady() {
        return songsRecyclerView != null && !songsRecyclerView.isComputingLayout();
    }

    /**
     * Re-reads the playlist by UUID when its track list is empty, then refreshes the adapter and
     * recomputes the length; the loading state is left only once songs exist.
     */
    void refreshPlaylist() {
        if (songAdapter == null) {
            return;
        }
        if (playlist != null && playlist.isManaged() && playlist.isValid()) {
            NOWLog.logDebug("OnlinePlaylistFragment - notifyItemsChanged, playlist valid: " + playlist.isValid());
            if (playlist.getTracks().isEmpty()) {
                playlist = activity.findOnlinePlaylist(playlistUuid);
            }
            songAdapter.refreshSongs();
            playlist.calculatePlaylistLength(this);
            if (playlist.getPlaylistSongs().size() > 0) {
                setLoadingState(false);
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        NOWLog.logDebug("OnlinePlaylist - setMenuVisibility " + visible);
    }

    public void onPlayClicked() {
        // When isCancelledSubscriber returns false, the player is disabled, the subscription
        // screen is shown and nothing plays.
        if (!BillingManager.isCancelledSubscriber()) {
            activity.setPlayerEnabled(false);
            activity.showSubscriptionScreen();
            return;
        }
        if (playlist == null || !playlist.isManaged() || !playlist.isValid()) {
            activity.prepareExit();
            activity.onBackPressed();
        } else {
            boolean shouldPlay = true;
            // Three cases: this playlist is already the current source so it toggles pause and
            // resume, it is not and has songs so playback starts, or it has no songs and nothing
            // happens.
            if (PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, this.playlist.getIndex())) {
                if (isPlaying()) {
                    // pause it
                    activity.getPlayerService().pause();
                    shouldPlay = false;
                } else {
                    // resume it
                    activity.getPlayerService().resume();
                }
            } else if (songAdapter != null && songAdapter.getSongs() != null && !songAdapter.getSongs().isEmpty()) {
                // is not currently playing
                Random random = new Random();
                int index = 0;
                // A random start is drawn only with more than one song: with 5 songs nextInt(5)
                // gives 0 to 4, with 1 song the index stays 0.
                if (songAdapter.getSongs().size() - 1 > 0) {
                    index = random.nextInt(songAdapter.getSongs().size());
                }
                activity.getPlayerService().setAnalyticsValues(new AnalyticsSongValues(ParentSubcategory.FROM_ONLINE_PLAYLISTS, playlist.getName(), Long.valueOf(playlist.getPlaylistBackEndId())));
                // Without the unlock, an offline start plays the first saved song and an online
                // start plays the first song; with it, the random song plays.
                if (!PlayerController.isUnlocked()) {
                    if (!ApiClient.hasInternet(activity) && !ApiClient.hasInternet(activity)) {
                        // check for downloaded song

                        for (Song song : songAdapter.getSongs()) {
                            if (song.isSaved()) {
                                onSongPlay(song);
                                break;
                            }
                        }
                    } else {
                        onSongPlay(songAdapter.getSongs().get(0));
                    }
                } else {
                    onSongPlay(songAdapter.getSongs().get(index));
                    shouldPlay = false;
                }
            } else {
                shouldPlay = false;
            }
            // Only the resume path and the non-unlocked start show the loading spinner and the
            // hollow button.
            if (shouldPlay) {
                Utils.showLoadingState(activity, playButton, pauseButton, progressBar);
                hollowButton.setVisibility(View.VISIBLE);
            }
        }
    }

    void refreshSongs() {
        if (songsRecyclerView != null && songAdapter != null) {
            songAdapter.refreshSongs();
        }
    }

    /**
     * Sends the current track ids in list order, for example tracks with ids 7 and 3 give {7, 3};
     * a playlist whose backend id is -1 is created on the server, any other is updated by that id.
     */
    public void syncPlaylist() {
        activity.getNavigator().getPlaylistController().refreshPlaylists();
        List<Song> songs = RealmManager.getRealm().copyFromRealm(playlist.getTracks());
        long[] songIDs = new long[songs.size()];
        int i = 0;
        for (Song song : songs) {
            NOWLog.logDebug("OnlinePlaylist - still has song: " + song.getTitle());
            songIDs[i] = song.getId();
            i++;
        }

        if (playlist.getPlaylistBackEndId() == -1) {
            // create it on network side
            networkHelper.createPlaylist(playlist.getName(), playlist.getUUID(), songIDs);
        } else {
            networkHelper.createOrUpdatePlaylist(playlist.getPlaylistBackEndId(), playlist.getName(), playlist.getUUID(), songIDs);
        }

        // Afterwards the loading state matches whether the playlist still has songs.
        setLoadingState(playlist.getPlaylistSongs().size() == 0);
    }

    /**
     * Notifies each row by position in turn; songAdapter must already exist.
     */
    public void notifyAllItems() {
        for (int i = 0; i < songAdapter.songCount(); i++) {
            songAdapter.notifyItemChanged(i);
        }
    }
}

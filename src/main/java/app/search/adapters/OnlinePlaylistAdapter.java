/*
 * Shows the songs of one online playlist as swipe- and drag-capable rows and keeps each row's
 * playing, paused and pending-removal look in step with the app's player. Row taps start playback
 * through startPlayback, which resets the previously highlighted row through a two-slot song queue
 * and then calls the fragment's onSongPlay. Drag callbacks swap entries in the adapter's own song
 * list and, once a move ends, write the new order back to the playlist and reload the player queue
 * when this playlist is the playback source. The song list, the song queue and the pending-removal
 * map are shared by all callbacks and are only touched from main-thread code paths.
 */
package app.search.adapters;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.radio.ui.touch.DragStartListener;
import app.radio.ui.touch.ItemTouchHelperAdapter;
import app.radio.ui.touch.ItemTouchViewHolder;
import app.analytics.AnalyticsTracker;
import app.analytics.NetworkHelper;
import app.analytics.PlayerController;
import app.billing.BillingManager;
import app.analytics.transport.ImageUrls;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.MediaPlayerHelper;
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.utils.LimitedQueue;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.OnlinePlaylistFragment;

public class OnlinePlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
    private final DragStartListener swipeListener;
    private OnlinePlaylistFragment fragment;
    private Song currentSong = null;
    private ArrayList<Song> songs = new ArrayList();
    /**
     * Songs whose rows show the removed-title strip with an undo button; onBindViewHolder checks
     * this list after the per-song pending-removal flag.
     */
    private ArrayList<Song> pendingUndoSongs;
    /**
     * Maps a song to the removal task posted on handler, so that undo can cancel the task before
     * it runs.
     */
    private HashMap<Song, Runnable> pendingRemovals = new HashMap();
    /**
     * Bound to the main looper, so posted removal tasks run on the UI thread and can touch views
     * and adapter data directly.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    // Holds the last two songs marked as playing
    private LimitedQueue<Song> songQueue;

    /**
     * Copies the given songs into the adapter's own list, so later changes to the caller's list do
     * not alter the rows until setSongs or refreshSongs is called.
     */
    public OnlinePlaylistAdapter(OnlinePlaylistFragment fragment, ArrayList<Song> songs, DragStartListener swipeListener) {
        this.songs.addAll(songs);
        this.fragment = fragment;
        this.pendingUndoSongs = new ArrayList<>();
        this.swipeListener = swipeListener;
    }

    /**
     * Adds only when the queue exists; startPlayback and onMusicResumed are the places that create
     * it.
     */
    private void addToQueue(Song song) {
        LimitedQueue<Song> limitedQueue = this.songQueue;
        if (limitedQueue != null) {
            limitedQueue.add(song);
        }
    }

    /**
     * Highlights the tapped row as playing, resets the row of the song that was playing before,
     * and hands the song to the fragment to play; position is not used.
     */
    private void startPlayback(Song song, SongViewHolder viewHolder, int position) {
        SongViewHolder previousHolder;
        // The queue is created lazily on the first tap, and only when the fragment is attached to
        // a BaseActivity.
        if (this.songQueue == null) {
            Fragment baseFragment = this.fragment;
            if (!(baseFragment == null || baseFragment.getActivity() == null || !(this.fragment.getActivity() instanceof BaseActivity))) {
                this.songQueue = new LimitedQueue<>(2);
            }
        }
        if (viewHolder != null) {
            OnlinePlaylistFragment currentFragment = this.fragment;
            // Nothing to do when this song is already playing from this playlist
            if (currentFragment == null || currentFragment.activity == null || currentFragment.activity.playerManager == null || this.fragment.activity.playerManager.getPlayingSong() == null || this.fragment.activity.playerManager.getPlayingSong().getId() != song.getId() || this.fragment.getPlaylist() == null || !PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, this.fragment.getPlaylist().getIndex())) {
                // Reached unless the player already holds a song with this id coming from this
                // playlist, so a second tap on the playing row does not restart it.
                previousHolder = null;
                if (!song.isPlaying()) {
                    this.songQueue.add(song);
                    // After the add, the head of the queue is taken as the previously playing
                    // song, whose flag and row are reset here.
                    if (this.songQueue.getFirst() != null) {
                        Song previousSong = this.songQueue.getFirst();
                        previousSong.setPlaying(false);
                        OnlinePlaylistFragment hostFragment = this.fragment;
                        // The old row may be scrolled off screen, in which case no holder is found
                        // and only the song's flag is cleared.
                        if (hostFragment != null && (hostFragment.findViewHolderAt(this.songs.indexOf(previousSong)) instanceof SongViewHolder)) {
                            previousHolder = (SongViewHolder) this.fragment.findViewHolderAt(this.songs.indexOf(previousSong));
                        }
                        if (previousHolder != null) {
                            previousHolder.equalizerView.setVisibility(View.INVISIBLE);
                            previousHolder.packshotView.setVisibility(View.VISIBLE);
                            ((AnimationDrawable) previousHolder.equalizerView.getBackground()).stop();
                            RequestOptions options = new RequestOptions().placeholder(R.drawable.error_placeholder_packshot_square).error(R.drawable.error_placeholder_packshot_square);
                            // An image id of -1 means no artwork, so the placeholder set by the
                            // options is left in place.
                            if (!(this.fragment.getContext() == null || previousSong.getImageId() == -1)) {
                                RequestBuilder<Drawable> thumbnailRequest = Glide.with(this.fragment.getContext()).load(ImageUrls.getImageUrl200(previousSong.getImageId(), "jpg"));
                                thumbnailRequest.apply(options);
                                thumbnailRequest.into(previousHolder.packshotView);
                            }
                            previousHolder.frontLayout.setBackgroundColor(0);
                        }
                    }
                }
                // From here the tapped row switches from artwork to the animated equalizer on a
                // highlighted background before playback is requested.
                addToQueue(song);
                song.setPlaying(true);
                viewHolder.equalizerView.setVisibility(View.VISIBLE);
                viewHolder.packshotView.setVisibility(View.INVISIBLE);
                ((AnimationDrawable) viewHolder.equalizerView.getBackground()).start();
                // The highlight colour is resolved through the fragment's context, which must be
                // attached by this point.
                viewHolder.frontLayout.setBackgroundColor(Utils.resolveColor(this.fragment.getContext(), R.color.white_12_opacity));
                this.fragment.onSongPlay(song);
            }
        }
    }

    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // A playlist that is missing, unmanaged or no longer valid cannot be reordered, so the
        // screen is closed instead.
        if (this.fragment.getPlaylist() == null || !this.fragment.getPlaylist().isManaged() || !this.fragment.getPlaylist().isValid()) {
            this.fragment.exitPlaylist();
            return;
        }
        // When the player is currently playing from this playlist, its queue is reloaded with the
        // reordered songs and the playlist name so playback follows the new order.
        if (PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, this.fragment.getPlaylist().getIndex())) {
            if (!(this.fragment.getPlaylist() == null || this.fragment.getPlaylist().getName() == null)) {
                this.fragment.activity.getPlaybackService().getQueueInfo().setPlaylistName(this.fragment.getPlaylist().getName());
            }
            this.fragment.activity.getPlayerController().loadPlaylist(this.fragment.getSongs(), this.fragment.getPlaylist().getIndex(), this.fragment.getPlaylist().getName());
        }
        // The persisted order is updated in a task posted to the UI thread, after the player queue
        // has been reloaded from the fragment's songs.
        this.fragment.activity.runOnUiThread(new Runnable() {
            public void run() {
                OnlinePlaylistAdapter.this.fragment.getPlaylist().updateListOrder(fromPosition, toPosition, OnlinePlaylistAdapter.this.fragment);
            }
        });
        // Moves that touch any of the first seven positions refresh row 0 when the playlist has
        // artwork; for example 10 → 3 refreshes it, 10 → 12 does not.
        if ((fromPosition < 7 || toPosition < 7) && this.fragment != null && this.fragment.hasPlaylistArtwork()) {
            notifyItemChanged(0);
        }
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    public void setSongs(List<Song> updatedSongs) {
        this.songs.clear();
        this.songs.addAll(updatedSongs);
        notifyDataSetChanged();
    }

    public int songCount() {
        return this.songs.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // A target equal to the list size is past the last row; the move is accepted without
        // swapping.
        if (toPosition == this.songs.size()) {
            return true;
        }
        // Each call swaps two entries, so a long drag is applied as a series of swaps, each
        // announced to the view with notifyItemMoved.
        Collections.swap(this.songs, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Returns the adapter's live list, not a copy, so callers that change it must notify the
     * adapter themselves.
     */
    public ArrayList<Song> getSongs() {
        return this.songs;
    }

    /**
     * Clears playing and paused on every song flagged as playing and redraws those rows; rows are
     * located with indexOf, so equal songs map to the first match.
     */
    public void clearPlayingState() {
        for (Song item : this.songs) {
            if (item != null && item.isPlaying()) {
                item.setPlaying(false);
                item.setPaused(false);
                notifyItemChanged(this.songs.indexOf(item));
            }
        }
    }

    /**
     * Flags the player's current song as playing but paused so its row shows a stopped equalizer;
     * nothing happens when that song is not in this list.
     */
    public void markCurrentPaused() {
        Song playingSong = this.fragment.activity.getPlayerController().getPlayingSong();
        if (playingSong != null && this.songs.contains(playingSong)) {
            this.songs.get(this.songs.indexOf(playingSong)).setPlaying(true);
            this.songs.get(this.songs.indexOf(playingSong)).setPaused(true);
            notifyItemChanged(this.songs.indexOf(playingSong));
        }
    }

    /**
     * Restores row highlighting after playback resumes, but only when this playlist is the
     * player's source; otherwise it just logs.
     */
    public void onMusicResumed() {
        OnlinePlaylistFragment currentFragment = this.fragment;
        if (currentFragment == null) {
            NOWLog.logDebug("DEBUG_RESTORE_STATE - OnlinePlaylistAdapter - onMusicResumed, fragment = null");
        } else if (currentFragment.getPlaylist() == null || !PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, this.fragment.getPlaylist().getIndex())) {
            NOWLog.logDebug("DEBUG_RESTORE_STATE - OnlinePlaylistAdapter - onMusicResumed, from != SAVED_SONGS || playlistFom != loadedPlaylist");
        } else {
            Song playingSong = null;
            BaseActivity baseActivity = this.fragment.activity;
            if (!(baseActivity == null || baseActivity.getPlayerController() == null)) {
                playingSong = this.fragment.activity.getPlayerController().getPlayingSong();
            }
            // With no song reported by the player, the first row is taken as the playing song and
            // seeded into the queue; an empty list leaves playingSong null.
            if (playingSong == null) {
                ArrayList<Song> arrayList = this.songs;
                if (arrayList != null && arrayList.size() > 0) {
                    playingSong = this.songs.get(0);
                    playingSong.setPlaying(true);
                    playingSong.setPaused(false);
                    if (this.songQueue == null) {
                        this.songQueue = new LimitedQueue<>(2);
                    }
                    this.songQueue.add(playingSong);
                    notifyItemChanged(0);
                }
            }
            // Marks the playing song's row as playing and not paused, then clears the flag on one
            // earlier row: the queue's last entry if it differs from the playing song, otherwise
            // the player's current song.
            if (playingSong != null) {
                int playSongIndex = this.songs.indexOf(playingSong);
                if (playSongIndex >= 0) {
                    this.songs.get(playSongIndex).setPlaying(true);
                    this.songs.get(playSongIndex).setPaused(false);
                    notifyItemChanged(playSongIndex);
                }
                if (this.songQueue != null && this.songQueue.size() > 0 && this.songQueue.getLast() != null && playingSong != this.songQueue.getLast()) {
                    int previousPlayedSongIndex = this.songs.indexOf(this.songQueue.getLast());
                    if (previousPlayedSongIndex >= 0) {
                        this.songs.get(previousPlayedSongIndex).setPlaying(false);
                        this.songs.get(previousPlayedSongIndex).setPaused(false);
                        notifyItemChanged(previousPlayedSongIndex);
                    }
                } else if (!(this.fragment.activity == null || this.fragment.activity.getPlayerController() == null || this.fragment.activity.getPlayerController().getCurrentSong() == null)) {
                    // indexOf returns -1 when the current song is not in this list, and then no
                    // row is touched.
                    int currentSongIndex = this.songs.indexOf(this.fragment.activity.getPlayerController().getCurrentSong());
                    if (currentSongIndex >= 0) {
                        this.songs.get(currentSongIndex).setPlaying(false);
                        this.songs.get(currentSongIndex).setPaused(false);
                        notifyItemChanged(currentSongIndex);
                    }
                }
                // The playing song is recorded last so that the next resume can tell which row to
                // clear.
                if (this.songQueue == null) {
                    this.songQueue = new LimitedQueue<>(2);
                }
                this.songQueue.add(playingSong);
            }
            BaseActivity playerActivity = this.fragment.activity;
            if (playerActivity != null && playerActivity.getPlayerController() != null && this.fragment.activity.getPlayerController().player != null) {
                // When the previous playlist reached its end, playback is paused once and the
                // shared flag is reset so the next resume is not paused again.
                if (MediaPlayerHelper.playlistEnded) {
                    this.fragment.activity.getPlayerController().pausePlaybackIfPlaying();
                    MediaPlayerHelper.playlistEnded = false;
                }
            }
        }
    }

    /**
     * Reloads the rows from the fragment's songs, reloads the player queue when this playlist is
     * the playback source, and hides the empty-state view once there is at least one song.
     */
    public void refreshSongs() {
        this.songs.clear();
        this.songs.addAll(this.fragment.getSongs());
        if (this.fragment.getPlaylist() != null && PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, this.fragment.getPlaylist().getIndex())) {
            if (!(this.fragment.getPlaylist() == null || this.fragment.getPlaylist().getName() == null)) {
                this.fragment.activity.getPlaybackService().getQueueInfo().setPlaylistName(this.fragment.getPlaylist().getName());
            }
            this.fragment.activity.getPlayerController().loadPlaylist(this.fragment.getSongs(), this.fragment.getPlaylist().getIndex(), this.fragment.getPlaylist().getName());
        }
        if (this.songs.size() > 0 && this.fragment.getNoResultsLayout() != null) {
            this.fragment.getNoResultsLayout().setVisibility(View.GONE);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.songs.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the song id as the stable row id; positions past the end give 0.
        return position < this.songs.size() ? this.songs.get(position).getId() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one view type, which matches onCreateViewHolder always inflating the same
        // layout.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof SongViewHolder && position < this.songs.size()) {
            final SongViewHolder holder = (SongViewHolder) viewHolder;
            final Song song = this.songs.get(position);
            if (song != null) {
                // When this playlist is the playback source, the playing and paused flags are
                // copied from the player before drawing, so recycled rows never keep a stale
                // equalizer.
                if (this.fragment.getPlaylist() != null && PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, this.fragment.getPlaylist().getIndex())) {
                    OnlinePlaylistFragment currentFragment = this.fragment;
                    if (currentFragment != null) {
                        BaseActivity baseActivity = currentFragment.activity;
                        // Songs are matched by id, and the player's playing field picks between a
                        // running and a paused equalizer.
                        if (baseActivity != null && baseActivity.getPlayerController().getPlayingSong() != null && this.fragment.activity.getPlayerController().getPlayingSong().getId() == song.getId()) {
                            song.setPlaying(true);
                            if (this.fragment.activity.getPlayerController().playing) {
                                song.setPaused(false);
                            } else {
                                song.setPaused(true);
                            }
                        } else {
                            song.setPlaying(false);
                        }
                    } else {
                        song.setPlaying(false);
                    }
                }
                // A row has three looks: pending removal shows the removed title with no undo, a
                // song in pendingUndoSongs shows the title with an undo button, and any other song
                // shows the normal front layout.
                if (song.isPendingRemoval()) {
                    holder.removedTitleView.setText(song.getTitle());
                    holder.undoLayout.setVisibility(View.GONE);
                    holder.frontLayout.setVisibility(View.GONE);
                    holder.backLayout.setVisibility(View.VISIBLE);
                } else if (this.pendingUndoSongs.contains(song)) {
                    holder.removedTitleView.setText(song.getTitle());
                    holder.undoLayout.setVisibility(View.VISIBLE);
                    holder.frontLayout.setVisibility(View.GONE);
                    holder.backLayout.setVisibility(View.VISIBLE);
                    // Undo cancels the posted removal task if there is one, drops the song from
                    // both pending structures, clears its removal flag and redraws the row.
                    holder.undoLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Runnable pendingRemovalRunnable = OnlinePlaylistAdapter.this.pendingRemovals.get(song);
                            OnlinePlaylistAdapter.this.pendingRemovals.remove(song);
                            if (pendingRemovalRunnable != null) {
                                OnlinePlaylistAdapter.this.handler.removeCallbacks(pendingRemovalRunnable);
                            }
                            OnlinePlaylistAdapter.this.pendingUndoSongs.remove(song);
                            song.setPendingRemoval(false);
                            OnlinePlaylistAdapter.this.notifyItemChanged(OnlinePlaylistAdapter.this.songs.indexOf(song));
                        }
                    });
                } else {
                    // The background is cleared because a recycled row may still carry the
                    // highlight set by a drag.
                    holder.itemView.setBackground(null);
                    holder.frontLayout.setVisibility(View.VISIBLE);
                    holder.backLayout.setVisibility(View.GONE);
                    holder.titleView.setText(song.getTitle());
                    holder.artistNameView.setText(song.getArtistName());
                    holder.frontLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // When isCancelledSubscriber returns true the tap is handled here;
                            // otherwise the player is hidden and the subscription screen is shown.
                            if (BillingManager.isCancelledSubscriber()) {
                                if (OnlinePlaylistAdapter.this.fragment.getPlaylist().isManaged() && OnlinePlaylistAdapter.this.fragment.getPlaylist().isValid()) {
                                    // Playback starts unless the song equals currentSong while
                                    // this playlist is the source; analytics values are set before
                                    // the play is tracked and started.
                                    if (song != OnlinePlaylistAdapter.this.currentSong || (OnlinePlaylistAdapter.this.fragment.getPlaylist() != null && !PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, OnlinePlaylistAdapter.this.fragment.getPlaylist().getIndex()))) {
                                        OnlinePlaylistAdapter.this.fragment.activity.getPlayerController().setAnalyticsValues(new AnalyticsSongValues(ParentSubcategory.FROM_ONLINE_PLAYLISTS, OnlinePlaylistAdapter.this.fragment.getPlaylist().getName(), Long.valueOf(OnlinePlaylistAdapter.this.fragment.getPlaylistIndex())));
                                        AnalyticsTracker.getInstance().trackSongPlay(song, PlayerController.getAnalyticsValues());
                                        OnlinePlaylistAdapter.this.startPlayback(song, holder, position);
                                        return;
                                    }
                                    return;
                                }
                                OnlinePlaylistAdapter.this.fragment.exitPlaylist();
                                return;
                            }
                            OnlinePlaylistAdapter.this.fragment.activity.setPlayerVisible(false);
                            OnlinePlaylistAdapter.this.fragment.activity.showSubscriptionScreen();
                        }
                    });
                    holder.frontLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View view) {
                            OnlinePlaylistAdapter.this.swipeListener.startDrag(holder);
                            // Returning false leaves the long-click event unconsumed after the
                            // drag has been started.
                            return false;
                        }
                    });
                    // Cancels a pending removal like the undo-state listener, but leaves the
                    // song's pending-removal flag as it is and also records an undo event with the
                    // playlist index.
                    holder.undoLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Runnable pendingRemovalRunnable = OnlinePlaylistAdapter.this.pendingRemovals.get(song);
                            OnlinePlaylistAdapter.this.pendingRemovals.remove(song);
                            if (pendingRemovalRunnable != null) {
                                OnlinePlaylistAdapter.this.handler.removeCallbacks(pendingRemovalRunnable);
                            }
                            OnlinePlaylistAdapter.this.pendingUndoSongs.remove(song);
                            OnlinePlaylistAdapter.this.notifyItemChanged(OnlinePlaylistAdapter.this.songs.indexOf(song));
                            int playlistIndex = OnlinePlaylistAdapter.this.fragment.getPlaylistIndex();
                            AnalyticsTracker.getInstance().trackEvent("cta_undo", "Offline User Playlist " + String.valueOf(playlistIndex), "Tap");
                        }
                    });
                    // Rows not flagged as playing, or of a playlist that is not the playback
                    // source, show the artwork; only the playing row shows the equalizer, running
                    // unless paused.
                    if (!song.isPlaying() || this.fragment.getPlaylist() == null || !PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, this.fragment.getPlaylist().getIndex())) {
                        holder.equalizerView.setVisibility(View.INVISIBLE);
                        holder.packshotView.setVisibility(View.VISIBLE);
                        ((AnimationDrawable) holder.equalizerView.getBackground()).stop();
                        // Unlike startPlayback, no error image is set here, so a failed load keeps
                        // whatever Glide falls back to.
                        RequestOptions options = new RequestOptions().placeholder(R.drawable.error_placeholder_packshot_square);
                        if (!(this.fragment.getContext() == null || song.getImageId() == -1)) {
                            RequestBuilder<Drawable> thumbnailRequest = Glide.with(this.fragment.getContext()).load(ImageUrls.getImageUrl200(song.getImageId(), "jpg"));
                            thumbnailRequest.apply(options);
                            thumbnailRequest.into(holder.packshotView);
                        }
                        holder.frontLayout.setBackgroundColor(0);
                    } else {
                        holder.equalizerView.setVisibility(View.VISIBLE);
                        holder.packshotView.setVisibility(View.INVISIBLE);
                        AnimationDrawable animation = (AnimationDrawable) holder.equalizerView.getBackground();
                        if (!song.isPaused()) {
                            animation.start();
                        } else {
                            animation.stop();
                        }
                        holder.frontLayout.setBackgroundColor(Utils.resolveColor(this.fragment.getContext(), R.color.white_12_opacity));
                    }
                    // Unsaved songs are dimmed and blocked while offline
                    float minAlpha = 1.0f;
                    OnlinePlaylistFragment currentFragment = this.fragment;
                    // With a network connection every row is enabled; offline, only saved songs
                    // stay enabled.
                    if (currentFragment != null && currentFragment.activity != null && NetworkHelper.hasInternet(this.fragment.activity)) {
                        holder.disablerView.setVisibility(View.GONE);
                        holder.disablerView.setClickable(false);
                    } else if (song.isSaved()) {
                        holder.disablerView.setVisibility(View.GONE);
                        holder.disablerView.setClickable(false);
                    } else {
                        holder.disablerView.setVisibility(View.VISIBLE);
                        holder.disablerView.setClickable(true);
                        minAlpha = 0.5f;
                    }
                    // A single alpha, 1.0 for enabled rows and 0.5 for blocked ones, is applied to
                    // artwork, both texts and the add arrow.
                    holder.packshotView.setAlpha(minAlpha);
                    holder.artistNameView.setAlpha(minAlpha);
                    holder.titleView.setAlpha(minAlpha);
                    holder.addToPlaylistArrow.setAlpha(minAlpha);
                    // Opens the add-to-playlist flow for this song, tagged with the playlist's
                    // name and back-end id; nothing happens when the fragment has no playlist.
                    holder.addToPlaylistArrow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (OnlinePlaylistAdapter.this.fragment.getPlaylist() != null) {
                                OnlinePlaylistFragment hostFragment = OnlinePlaylistAdapter.this.fragment;
                                hostFragment.activity.openAddToPlaylist(song, false, true, hostFragment.getPlaylist().getName(), false, new AnalyticsSongValues(ParentSubcategory.FROM_ONLINE_PLAYLISTS, OnlinePlaylistAdapter.this.fragment.getPlaylist().getName(), Long.valueOf(OnlinePlaylistAdapter.this.fragment.getPlaylist().getPlaylistBackEndId())));
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType argument is ignored because getItemViewType returns one value for every
        // row.
        return new SongViewHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layout_saved_song_new, parent, false));
    }

    /**
     * Holds the views of one song row, with a front layout for the normal look and a back layout
     * for the removed look, and reacts to drag selection.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        public RelativeLayout backLayout;
        TextView artistNameView;
        ImageView equalizerView;
        RelativeLayout frontLayout;
        View disablerView;
        TextView titleView;
        ImageView packshotView;
        RelativeLayout addToPlaylistArrow;
        TextView removedTitleView;
        RelativeLayout undoLayout;

        /**
         * Several views are looked up but kept only in locals; the fields cover the views that
         * binding and dragging change.
         */
        public SongViewHolder(ViewGroup viewGroup) {
            super(viewGroup);
            RelativeLayout swipeLayout = (RelativeLayout) viewGroup.findViewById(R.id.swipe);
            this.artistNameView = (TextView) viewGroup.findViewById(R.id.itemSongArtistName);
            this.titleView = (TextView) viewGroup.findViewById(R.id.itemSongTitle);
            this.packshotView = (ImageView) viewGroup.findViewById(R.id.itemSongPackshot);
            this.equalizerView = (ImageView) viewGroup.findViewById(R.id.saved_song_equalizer);
            TextView undoView = (TextView) viewGroup.findViewById(R.id.undo);
            this.removedTitleView = (TextView) viewGroup.findViewById(R.id.title_song_removed);
            ImageView undoIcon = (ImageView) viewGroup.findViewById(R.id.undo_image);
            this.undoLayout = (RelativeLayout) viewGroup.findViewById(R.id.undo_layout);
            this.frontLayout = (RelativeLayout) viewGroup.findViewById(R.id.front);
            this.backLayout = (RelativeLayout) viewGroup.findViewById(R.id.back);
            LinearLayout connectingProgressBar = (LinearLayout) this.frontLayout.findViewById(R.id.tutorial_container);
            this.addToPlaylistArrow = (RelativeLayout) this.frontLayout.findViewById(R.id.arrow_add_to_playlist);
            this.disablerView = viewGroup.findViewById(R.id.disabler);
        }

        /**
         * Highlights the row and hides its divider while it is being dragged.
         */
        @Override
        public void onItemSelected() {
            this.itemView.setBackgroundColor(Utils.resolveColor(OnlinePlaylistAdapter.this.fragment.getContext(), R.color.white_12_opacity));
            this.itemView.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        /**
         * Undoes the drag highlight, shows the divider again and hides the drop shadow.
         */
        @Override
        public void onItemClear() {
            this.itemView.setBackgroundColor(0);
            this.itemView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            this.itemView.findViewById(R.id.libraryDropshadowView).setVisibility(View.GONE);
        }
    }
}

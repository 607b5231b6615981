/*
 * Base RecyclerView adapter for song lists that keeps its own deduplicated copy of the songs,
 * marks which one is playing and removes songs after a delay. scheduleRemoval flags a song and
 * posts a main-thread runnable that later calls removeSong. removeSong drops the song, notifies
 * the view and passes it to the subclass through onSongRemoved. removedSongs and pendingRemovals
 * track songs awaiting removal and are cleared per song in removeSong, while binding and view
 * creation are left to subclasses.
 */
package app.playlist.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import app.analytics.PlayerController;

import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;

public abstract class SongListAdapter extends RecyclerView.Adapter {

    /**
     * The adapter's own list, apart from the caller's; positions in every notify call index into
     * it.
     */
    protected ArrayList<Song> songs;
    /**
     * Songs flagged by scheduleRemoval and not yet removed; isPendingRemoval checks membership
     * here.
     */
    protected ArrayList<Song> removedSongs;
    private boolean undoEnabled = true;
    /**
     * Maps each pending song to its posted runnable; its size sets the next delay, and when it
     * reaches zero in removeSong every row is rebound.
     */
    protected HashMap<Song, Runnable> pendingRemovals = new HashMap<>();
    protected Song playingSong = null;
    /**
     * Main-looper handler, so removal runnables run on the UI thread alongside the adapter
     * notifications.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    private Song selectedSong = null;
    protected Context context;
    protected BaseFragment fragment;


    protected SongListAdapter(Context context, BaseFragment fragment, ArrayList<Song> songs) {
        this.context = context;
        Utils.dpToPx(20, this.context);
        Utils.dpToPx(50, this.context);
        this.fragment = fragment;
        this.songs = new ArrayList<>();
        // Copies before deduplicating, so the caller's list is left untouched.
        this.songs.addAll(songs);
        removeDuplicateSongs();
        removedSongs = new ArrayList<>();
    }
    /**
     * Keeps the first occurrence of each song, compared with equals, in original order, e.g. [A,
     * B, A] becomes [A, B]; the list is rewritten only when something was dropped.
     */
    private void removeDuplicateSongs() {
        ArrayList<Song> uniqueSongs = new ArrayList<>();
        for(Song song : this.songs) {
            if(uniqueSongs.contains(song) == false) {
                uniqueSongs.add(song);
            }
        }
        if(uniqueSongs.size() < this.songs.size()) {
            this.songs.clear();
            this.songs.addAll(uniqueSongs);
        }
    }

    public int positionOf(Song song) {
        if (songs.contains(song)) {
            return songs.indexOf(song);
        } else {
            return -1;
        }
    }

    /**
     * Every song with this id is marked playing with the given paused flag, and the last one
     * becomes playingSong; any other song still playing is switched off, and untouched songs skip
     * the notification, so only changed rows rebind.
     */
    public void setPlayingId(long id, boolean isPaused) {
        for (Song song : this.songs) {
            if (song.getId() == id) {
                playingSong = song;
                playingSong.setPaused(isPaused);
                playingSong.setPlaying(true);
            }
            else if(song.isPlaying()) {
                song.setPlaying(song.getId() == id);
            }
            else {
                continue;
            }
            notifyItemChanged(songs.indexOf(song));
        }
    }


    public int getSongCount() {
        return songs.size();
    }

    public boolean isPendingRemoval(int position) {
        // Out-of-range positions return false instead of throwing.
        if (position >= 0 && position < songs.size()) {
            Song item = songs.get(position);
            return removedSongs.contains(item);
        } else {
            return false;
        }
    }

    public Song getSelectedSong() {
        return selectedSong != null ? selectedSong : null;
    }

    public void scheduleRemoval(final int position) {
        if (position < songs.size()) {
            final Song song = songs.get(position);
            if (!removedSongs.contains(song)) {
                removedSongs.add(song);
                NOWLog.logDebug("SavedSongsFragment - item.setPendingRemoval(true)");
                song.setPendingRemoval(true);
                notifyItemChanged(position);
                // removes the song once the undo window has passed
                Runnable pendingRemovalRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Looks the index up when the runnable fires, since earlier removals may
                        // have shifted the song; if it is already gone, indexOf gives -1 and
                        // removeSong returns at once.
                        SongListAdapter.this.removeSong(songs.indexOf(song));
                    }
                };

                pendingRemovals.put(song, pendingRemovalRunnable);
                // the delay grows with the number of pending removals
                int runnableCount = pendingRemovals.size();
                // The count includes this song, so the first pending removal waits 5500 ms and a
                // third at the same time waits 6500 ms, which staggers them.
                long delay = 5000 + (runnableCount * 500);
                handler.postDelayed(pendingRemovalRunnable, delay);

            }
        }
    }

    /**
     * Removes a song in the list, resets the playing category if no offline songs are left.
     */
    public void removeSong(final int position) {
        if(position < 0) {
            return; // do nothing - nothing to remove
        }
        Song song = songs.get(position);
        // A direct call also clears the pending state; the map entry goes but the posted runnable
        // is not cancelled, and when it runs it finds index -1.
        if (removedSongs.contains(song)) {
            removedSongs.remove(song);
            pendingRemovals.remove(song);
        }
        if (songs.contains(song)) {
            Song removedSong = songs.get(position);
            songs.remove(position);
            // Emptying the list while the player is on the offline category stops playback and
            // resets the category.
            if(this.songs.size() == 0 && PlayerController.isFromCategory(FromCategory.FROM_OFFLINE)) {
                this.fragment.activity.player.stop();
                PlayerController.resetCategory();
            }
            song.setPendingRemoval(false);
            notifyItemRemoved(position);
            // Called after the local list and the view notification are updated, with the song's
            // former position.
            onSongRemoved(removedSong, position);
            // Once no removals are pending, every remaining row is rebound so rows drawn while
            // removals were pending are redrawn.
            if (pendingRemovals.size() == 0) {
                for (int i = 0; i < songs.size(); i++) {
                    notifyItemChanged(i);
                }
            }
        }

    }

    /**
     * Inheritors should implement what they do with the removed song.
     * To be called at the end of SongListAdapter.removeSong,
     * after the song has been removed from the local list.
     */
    protected abstract void onSongRemoved(Song rawSong, int index);

    public boolean isUndoEnabled() {
        return undoEnabled;
    }

    public void stopPlaying() {
        for (Song song : songs) {
            if (song.isPlaying()) {
                song.setPlaying(false);
                song.setPaused(false);
                notifyItemChanged(songs.indexOf(song));
            }
        }
    }

    public void clearSongs() {
        // Pending removals stay in place; their runnables later find index -1 and do nothing.
        songs.clear();
        notifyDataSetChanged();
    }

}

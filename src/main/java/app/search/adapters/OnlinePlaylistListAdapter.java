/*
 * Lists online playlists in a RecyclerView through a diffing ListAdapter, so a new list updates
 * only the rows that changed. setPlaylists turns Realm results into detached copies before
 * submitting them, and every row is bound to a click listener supplied by the host.
 */
package app.search.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.realm.RealmManager;

import uk.co.calnorel.nowmusicplusandroid.objects.OnlinePlaylist;
import uk.co.calnorel.nowmusicplusandroid.utils.NewPlaylistViewHolder;
import uk.co.calnorel.nowmusicplusandroid.utils.PlaylistViewHolder;

public class OnlinePlaylistListAdapter extends ListAdapter<OnlinePlaylist, RecyclerView.ViewHolder> {
    /**
     * Two entries are the same row when their ids match; the row is redrawn when equals reports a
     * change.
     */
    private static DiffUtil.ItemCallback<OnlinePlaylist> diffCallback =
      new DiffUtil.ItemCallback<OnlinePlaylist>() {
          @Override
          public boolean areContentsTheSame(OnlinePlaylist oldItem, OnlinePlaylist newItem) {
              return oldItem.equals(newItem);
          }

          @Override
          public boolean areItemsTheSame(OnlinePlaylist oldItem,
                            OnlinePlaylist newItem) {
              return oldItem.getId() == newItem.getId();
          }
      };

    private OnlinePlaylistClickListener clickListener;

    public OnlinePlaylistListAdapter(OnlinePlaylistClickListener clickListener) {
        super(diffCallback);
        this.clickListener = clickListener;
    }

    /**
     * copyFromRealm gives unmanaged snapshots, so the diff compares stable objects rather than
     * live Realm records; null submits an empty list.
     */
    public void setPlaylists(List<OnlinePlaylist> songs) {
        List<OnlinePlaylist> objectList = new ArrayList<>();
        if (songs != null) {
            objectList.addAll(RealmManager.getRealm().copyFromRealm(songs));
        }
        submitList(objectList);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports type 1, so onCreateViewHolder always builds a PlaylistViewHolder
        // and the new-playlist branch is never chosen for this adapter.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class: playlist rows get their item, position and listener, and
        // the new-playlist row gets only the listener.
        if (holder instanceof PlaylistViewHolder) {
            OnlinePlaylist playlist = getItem(position);
            ((PlaylistViewHolder) holder).bind(playlist, position, clickListener);
        } else if (holder instanceof NewPlaylistViewHolder) {
            ((NewPlaylistViewHolder) holder).bindClickListener(clickListener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            viewHolder = NewPlaylistViewHolder.create(parent);
        } else {
            viewHolder = PlaylistViewHolder.create(parent);
        }
        return viewHolder;
    }

    /**
     * Implemented by the host screen to receive taps on a playlist, with its position, and a
     * notice that the list was refreshed.
     */
    public interface OnlinePlaylistClickListener {
        void onPlaylistClicked(OnlinePlaylist onlinePlaylist, int index);
        void onListRefreshed();
    }
}

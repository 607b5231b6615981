/*
 * Binds one online playlist to a card: the colour cycles through four by list position, the title
 * is set and a horizontal grid of packshots is filled. A tap on the title or anywhere on the row
 * reports the playlist and its colour to the listener. bind must run for every position shown,
 * because the colour, grid and click handlers all come from its arguments.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.playlist.adapters.SongPackshotAdapter;
import app.search.adapters.OnlinePlaylistListAdapter;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView;
import uk.co.calnorel.nowmusicplusandroid.objects.OnlinePlaylist;

public class PlaylistViewHolder extends RecyclerView.ViewHolder {

    private CardView cardView;
    private RecyclerView packshotsRv;
    private NowTextView playlistTitle;
    private ImageView gradient;

    private PlaylistViewHolder(View itemView){
        super(itemView);
        cardView = itemView.findViewById(R.id.container);
        packshotsRv = itemView.findViewById(R.id.add_to_playlist_recycler_view);
        playlistTitle = itemView.findViewById(R.id.playlist_title);
        gradient = itemView.findViewById(R.id.gradient_playlists);
    }

    public static PlaylistViewHolder create(ViewGroup parent){
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dialog_playlists, parent, false);
        return new PlaylistViewHolder(view);
    }

    /**
     * Fills the card with the solid colour and lays a transparent-to-colour gradient over it. With
     * RIGHT_LEFT, the first colour, transparent, sits at the right edge and the solid colour at
     * the left.
     */
    private void setBackgroundGradient(PlaylistViewHolder holder, int color){
        holder.cardView.setCardBackgroundColor(color);
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                new int[] {
                        holder.itemView.getContext().getResources().getColor(R.color.transparent),
                        color
                });
        holder.gradient.setImageDrawable(gd);
    }

    /**
     * Returns a colour resource id, not a resolved colour, so the listener receives the id while
     * the card is painted with the resolved value. A negative position gives a negative remainder
     * and falls back to playlist_color_1.
     */
    private int getPlaylistColor(int clickedPosition) {
        switch (clickedPosition % 4) {
            case 0:
                return R.color.playlist_color_1;
            case 1:
                return R.color.playlist_color_2;
            case 2:
                return R.color.playlist_color_3;
            case 3:
                return R.color.playlist_color_4;
        }
        return R.color.playlist_color_1;
    }

    public void bind(OnlinePlaylist onlinePlaylist, int position,
                     OnlinePlaylistListAdapter.OnlinePlaylistClickListener listener){

        // Position 5 gives 5 % 4 = 1, so playlist_color_2. A negative position matches no case and
        // leaves whatever gradient the recycled view last had.
        switch (position%4){
            case 0:
                setBackgroundGradient(this, itemView.getContext().getResources()
                        .getColor(R.color.playlist_color_1));
                break;
            case 1:
                setBackgroundGradient(this, itemView.getContext().getResources()
                        .getColor(R.color.playlist_color_2));
                break;
            case 2:
                setBackgroundGradient(this, itemView.getContext().getResources()
                        .getColor(R.color.playlist_color_3));
                break;
            case 3:
                setBackgroundGradient(this, itemView.getContext().getResources()
                        .getColor(R.color.playlist_color_4));
                break;
        }

        playlistTitle.setText(onlinePlaylist.getName());

        // The row count comes from getTracks while the packshots come from getPlaylistSongs: 19
        // tracks give one horizontal row, and 20 or more give two.
        if (onlinePlaylist.getTracks().size() < 20){
            packshotsRv.setLayoutManager(new GridLayoutManager(itemView.getContext(),
                    1, GridLayoutManager.HORIZONTAL, false));
        }else{
            packshotsRv.setLayoutManager(new GridLayoutManager(itemView.getContext(),
                    2, GridLayoutManager.HORIZONTAL, false));
        }
        // A new adapter and layout manager are built on every bind, replacing those from the
        // view's previous playlist.
        SongPackshotAdapter adapter = new SongPackshotAdapter(itemView.getContext(),
                onlinePlaylist.getPlaylistSongs());
        packshotsRv.setAdapter(adapter);

        playlistTitle.setOnClickListener(v ->{
            NOWLog.logDebug("PlaylistViewHolder - playlistTitle setOnClickListener onItemClick: " +
                    onlinePlaylist.getName());
            // position is captured at bind time, so if items move without a rebind, the reported
            // colour follows the old position.
            listener.onPlaylistClicked(onlinePlaylist, getPlaylistColor(position));
        });

        itemView.setOnClickListener(v -> {
            NOWLog.logDebug("PlaylistViewHolder - onItemClick: " + onlinePlaylist.getName());
            listener.onPlaylistClicked(onlinePlaylist, getPlaylistColor(position));
        });
    }
}

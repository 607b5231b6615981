/*
 * Inflates the footer row of the playlists list and strips its card's background colour and
 * elevation so it sits flat. A tap on the row becomes the listener's onListRefreshed call.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.search.adapters.OnlinePlaylistListAdapter;

import uk.co.calnorel.nowmusicplusandroid.R;

public class NewPlaylistViewHolder extends RecyclerView.ViewHolder {

    /**
     * Private so rows are built only through create, which supplies the footer layout holding the
     * container card.
     */
    private NewPlaylistViewHolder(View itemView) {
        super(itemView);
        CardView listCard = itemView.findViewById(R.id.container);
        listCard.setCardBackgroundColor(itemView.getContext().getResources()
                .getColor(R.color.transparent));
        listCard.setCardElevation(0);
    }

    public static NewPlaylistViewHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_footer_playlists, parent, false);
        return new NewPlaylistViewHolder(view);
    }

    /**
     * Each call replaces the row's click listener; the listener is captured as passed, so a null
     * one fails only when the row is tapped.
     */
    public void bindClickListener(OnlinePlaylistListAdapter.OnlinePlaylistClickListener listener){
        itemView.setOnClickListener(v ->{
            listener.onListRefreshed();
        });
    }
}

/*
 * RecyclerView adapter that shows one square artwork image per song, loaded with Glide from
 * ImageUrls.getImageUrl150 or replaced by a placeholder. The item layout and, optionally, a fixed
 * card size are chosen from the list size when each view holder is created.
 */
package app.playlist.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.analytics.transport.ImageUrls;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;

public class SongPackshotAdapter extends RecyclerView.Adapter {

    /**
     * Holds the caller's list itself, not a copy, so changes the caller makes appear once the
     * adapter is notified.
     */
    private ArrayList<Song> songs;
    private Context context;
    /**
     * When true, cards from the standard layout get a fixed square size that depends on the list
     * size.
     */
    private boolean resizeCards = false;

    public SongPackshotAdapter(Context context, ArrayList<Song> songs) {
        this.songs = songs;
        this.context = context;
        this.resizeCards = false;
    }
    public SongPackshotAdapter(Context context, ArrayList<Song> songs, boolean calculateWidth) {
        this.songs = songs;
        this.context = context;
        this.resizeCards = calculateWidth;
    }
    @Override
    public int getItemCount() {
        // A null list gives zero items, so onCreateViewHolder and onBindViewHolder never run
        // against it.
        return songs != null ? songs.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PackshotViewHolder viewHolder = (PackshotViewHolder) holder;
        Song song = songs.get(position);

        // The same drawable shows while loading and on failure; dontAnimate skips the transition
        // when the image arrives.
        RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.error_placeholder_packshot_square).error(R.drawable.error_placeholder_packshot_square).dontAnimate();
        // An image id of -1 means no image, so nothing is loaded and the recycled view
        // is cleared to the placeholder.
        if (song.getImageId() != -1) {
            Glide.with(context).load(ImageUrls.getImageUrl150(song.getImageId())).apply(requestOptions).into(viewHolder.packshot);
        } else {
            Glide.with(context).clear(viewHolder.packshot);
            viewHolder.packshot.setImageResource(R.drawable.error_placeholder_packshot_square);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The list size is read only when a holder is created, so holders made earlier keep their
        // layout if the list later grows or shrinks.
        ViewGroup layout = null;
        // Lists of 20 or more songs use the small layout and skip resizing, e.g. 25 songs never
        // reach the 130 or 75 dp branch.
        if (this.songs.size() >= 20) {
            layout = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_cardview_packshots_small, parent, false);
            return new PackshotViewHolder(layout);
        }
        layout = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cardview_packshots, parent, false);
        if (this.resizeCards) {
            // Inflating with the parent but not attaching gives RecyclerView layout params, which
            // is why this cast holds.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) layout.getLayoutParams();
            // Under 10 songs the cards are 130 dp square and 10 to 19 songs get 75 dp, e.g. 12
            // songs with resizing on gives 75 dp.
            if (this.songs.size() < 10) {
                params.width = (int) Utils.dpToPx(130, this.context);
                params.height = (int) Utils.dpToPx(130, this.context);
            } else {
                params.width = (int) Utils.dpToPx(75, this.context);
                params.height = (int) Utils.dpToPx(75, this.context);
            }
            layout.setLayoutParams(params);
        }
        return new PackshotViewHolder(layout);
    }

    public class PackshotViewHolder extends RecyclerView.ViewHolder {

        ImageView packshot;

        public PackshotViewHolder(View itemView) {
            super(itemView);
            // Both inflated layouts must contain an ImageView with this id.
            this.packshot = itemView.findViewById(R.id.playlist_cardview_packshot);
        }
    }

}

/*
 * Row holder for a song list that reacts to the item-touch callbacks of ItemTouchViewHolder. While
 * a row is picked up for a drag or swipe, it gets a faint white tint and its divider is hidden.
 * When the gesture ends, the tint and divider are restored and the library drop-shadow view is
 * hidden. The view fields are declared here but are not assigned in this class.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.radio.ui.touch.ItemTouchViewHolder;

import uk.co.calnorel.nowmusicplusandroid.R;

public class SongViewHolderOP extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

    public RelativeLayout back;
    private ProgressBar progressBar;
    private ImageView animationEq;
    private View disabler;
    private RelativeLayout undoLayout;
    private RelativeLayout swipeLayout;
    private TextView titleRemoved;
    private ImageView undoImage;
    private TextView undo;
    private RelativeLayout front, addToPlaylistBtn;
    private TextView artist;
    private ImageView artistAlbum;
    private TextView title;
    private View bar;
    private ImageView iconRetryDownload;
    private LinearLayout tutorialContainer;

    protected SongViewHolderOP(View itemView) {
        super(itemView);
    }

    @Override
    public void onItemSelected() {
        // Selected and clear are used as a pair: onItemClear undoes both changes made here, so any
        // new visual change added here needs a matching reset there. The white_12_opacity colour
        // is looked up through Utils.resolveColor so the same call works on both older and newer
        // API levels.
        itemView.setBackgroundColor(Utils.resolveColor(itemView.getContext(), R.color.white_12_opacity));
        // The divider is looked up on every call instead of being cached, so the row layout must
        // contain a view with this id or the call is made on null.
        itemView.findViewById(R.id.divider).setVisibility(View.GONE);
    }

    @Override
    public void onItemClear() {
        // A transparent background, not a fixed colour, lets whatever lies behind the row show
        // through again once the gesture ends.
        itemView.setBackgroundColor(Color.TRANSPARENT);
        itemView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.libraryDropshadowView).setVisibility(View.GONE);
    }
}

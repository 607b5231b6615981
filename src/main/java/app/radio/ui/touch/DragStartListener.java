package app.radio.ui.touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A listener for starting a drag on a view holder.
 */
public interface DragStartListener {

    /**
     * Called with the view holder whose drag should start.
     *
     * @param viewHolder The view holder to drag.
     */
    void startDrag(RecyclerView.ViewHolder viewHolder);
}

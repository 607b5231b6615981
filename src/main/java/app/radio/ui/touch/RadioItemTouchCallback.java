/*
 * Adapts ItemTouchHelper gestures for a RecyclerView and reports them to an
 * ItemTouchHelperAdapter. While a drag is active, each accepted onMove is forwarded right away,
 * and the gesture's first source position and latest target position are stored. When clearView
 * ends the interaction, one onItemMoved call reports the net move and the stored positions are
 * reset. Lists drag vertically and swipe horizontally, and a swiped item fades as it slides. Grids
 * drag in all four directions and cannot be swiped.
 */
package app.radio.ui.touch;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * {@link ItemTouchHelper.Callback} which reports moves and swipes to an
 * {@link ItemTouchHelperAdapter} and fades items out while they are swiped.
 */
public class RadioItemTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Receives every move, swipe and drag-end callback. It is fixed at construction.
     */
    private final ItemTouchHelperAdapter listener;
    /**
     * Both are null outside a drag. fromPosition is set on the first accepted move and toPosition
     * on every accepted move, so together they hold the net move of the current gesture.
     */
    private Integer fromPosition = null, toPosition = null;

    public RadioItemTouchCallback(ItemTouchHelperAdapter listener) {
        this.listener = listener;
    }

    /**
     * Auto-scroll speed near the list edges is a constant 10 pixels per call in the direction of
     * travel, whatever the overshoot or elapsed time. A direction of 0 gives 0.
     */
    @Override
    public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int position, int direction, int surface, long fade) {
        return (int) Math.signum(direction) * 10;
    }

    /**
     * Drags never start from a long press, only when ItemTouchHelper.startDrag is called for a
     * holder.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    /**
     * Swipes never start from the user's touch, only through ItemTouchHelper.startSwipe.
     */
    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    /**
     * Grid items can be dragged both vertically and horizontally and cannot be swiped. Other
     * layouts drag only vertically and swipe toward start or end.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags;
        final int swipeFlags;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                            ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            swipeFlags = 0;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        }
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }



    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Refusing moves between different view types keeps items of one kind from being dropped
        // among items of another.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Only the first move of a gesture sets the origin. For example, dragging an item from 2
        // over 3 and then 4 keeps fromPosition at 2 and ends with toPosition at 4.
        if(fromPosition == null) {
            fromPosition = source.getAdapterPosition();
        }

        toPosition = target.getAdapterPosition();

        // The adapter is told about each step so it can reorder as the drag goes. The final result
        // is reported separately in clearView.
        listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Opacity falls linearly with horizontal distance. A swipe of half the view's width
            // gives alpha 0.5, and a full width gives 0.
            float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            // Drags and idle redraws use ItemTouchHelper's default translation.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY,
                            actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only drag and swipe starts are reported here. The end of an interaction is reported
        // through onItemClear in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if(viewHolder instanceof ItemTouchViewHolder) {
                ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Restores full opacity after onChildDraw faded the item during a swipe, so a recycled
        // view is not left translucent.
        viewHolder.itemView.setAlpha(1.0f);

        if(viewHolder instanceof ItemTouchViewHolder) {
            ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }

        // A drag that was released with no accepted move leaves both positions null, so no
        // onItemMoved is sent.
        if(fromPosition != null && toPosition != null) {
            listener.onItemMoved(fromPosition, toPosition);
        }

        // Clearing both positions makes the next gesture record its own origin.
        toPosition = null;
        fromPosition = null;
    }
}

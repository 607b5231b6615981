package app.radio.ui.touch;

/**
 * Receives move and swipe events from {@link RadioItemTouchCallback}.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called when a drag has ended, with the position the item started at and
     * the last position it was moved to.
     */
    void onItemMoved(int fromPosition, int toPosition);

    /**
     * Called when an item has been swiped.
     */
    void onItemDismiss(int position);

    /**
     * Called each time a dragged item is moved over another item.
     */
    boolean onItemMove(int fromPosition, int toPosition);
}

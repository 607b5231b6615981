package app.radio.ui.touch;

/**
 * An interface which can be used to receive touch event updates in a view holder
 * from an {@link RadioItemTouchCallback} if needed.
 */
public interface ItemTouchViewHolder {

    /**
     * Called when the view holder is targeted to be moved or swiped away by the user.
     */
    void onItemSelected();

    /**
     * Called when the interaction with the view holder has ended and the state was reset.
     */
    void onItemClear();
}

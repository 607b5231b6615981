/*
 * Called by ToastDialog after a tap on its undo area has cancelled it.
 */
package uk.co.calnorel.nowmusicplusandroid.customviews;

public interface UndoListener {

    void onUndo();

}

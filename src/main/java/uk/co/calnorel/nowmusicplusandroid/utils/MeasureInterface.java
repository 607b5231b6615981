/*
 * Has one callback, which carries the measured size as an int.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

/** Told the width of a list's first item once it has been laid out (radio carousel and indicator). */
public interface MeasureInterface {
    void onItemSizeChanged(int itemSize);
}

/*
 * Adds no behaviour to ScrollView; the two-argument constructor is the one that layout inflation
 * uses.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** The library screen's ScrollView (fragment_library.xml); LibraryFragment watches its scroll position. */
public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

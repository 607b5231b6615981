/*
 * Adds no behaviour to RecyclerView. It supplies the three view constructors and an inner
 * LinearLayoutManager subclass for its lists.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** The app's RecyclerView; its layout manager is created per list with {@code list.new PreCachingLayoutManager(ctx)}. */
public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** A vertical list layout manager for this list. */
    public class PreCachingLayoutManager extends LinearLayoutManager {
        /**
         * Because the class is inner, each manager holds a reference to the list it was created
         * from. Its layout is LinearLayoutManager's own, which is vertical by default.
         */
        public PreCachingLayoutManager(Context context) {
            super(context);
        }
    }
}

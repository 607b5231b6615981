// Stand-in for com.leochuan.ScrollHelper (rouchuan's ViewPagerLayoutManager library, not served here):
// smooth-scrolls a ViewPagerLayoutManager list so that a given item comes to the centre.
package com.leochuan;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollHelper {
    public static void smoothScrollToTargetView(RecyclerView recyclerView, View targetView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof ViewPagerLayoutManager)) {
            return;
        }
        ViewPagerLayoutManager viewPagerLayoutManager = (ViewPagerLayoutManager) layoutManager;
        smoothScrollBy(recyclerView, viewPagerLayoutManager, viewPagerLayoutManager.getOffsetToView(targetView));
    }

    private static void smoothScrollBy(RecyclerView recyclerView, ViewPagerLayoutManager layoutManager, int delta) {
        if (layoutManager.getOrientation() == ViewPagerLayoutManager.HORIZONTAL) {
            recyclerView.smoothScrollBy(delta, 0);
        } else {
            recyclerView.smoothScrollBy(0, delta);
        }
    }
}

// Stand-in for com.leochuan.CenterSnapHelper (rouchuan's ViewPagerLayoutManager library, not served
// here): after a fling or a drag, a ViewPagerLayoutManager list settles with a page at the centre.
package com.leochuan;

import androidx.recyclerview.widget.RecyclerView;

public class CenterSnapHelper extends RecyclerView.OnFlingListener {
    private RecyclerView recyclerView;
    private boolean snapping;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !snapping) {
                snap(0);
            }
            snapping = false;
        }
    };

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView == recyclerView) {
            return;
        }
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
            this.recyclerView.setOnFlingListener(null);
        }
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            if (!(recyclerView.getLayoutManager() instanceof ViewPagerLayoutManager)) {
                return;
            }
            recyclerView.setOnFlingListener(this);
            recyclerView.addOnScrollListener(scrollListener);
            snap(0);
        }
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof ViewPagerLayoutManager)) {
            return false;
        }
        ViewPagerLayoutManager manager = (ViewPagerLayoutManager) layoutManager;
        int velocity = manager.getOrientation() == ViewPagerLayoutManager.HORIZONTAL ? velocityX : velocityY;
        if (Math.abs(velocity) < recyclerView.getMinFlingVelocity()) {
            return false;
        }
        // A fling always moves one page here, whatever its speed; the library's helper turns the
        // fling distance into a number of pages to pass.
        snap(velocity > 0 ? 1 : -1);
        return true;
    }

    private void snap(int pages) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof ViewPagerLayoutManager) || layoutManager.getItemCount() == 0) {
            return;
        }
        ViewPagerLayoutManager manager = (ViewPagerLayoutManager) layoutManager;
        int count = manager.getItemCount();
        int target = manager.getCurrentPosition() + pages;
        int delta = pages == 0 ? manager.getOffsetToCenter()
                : manager.getOffsetToPosition(manager.getInfinite() ? ((target % count) + count) % count : Math.max(0, Math.min(target, count - 1)));
        if (delta != 0) {
            snapping = true;
            if (manager.getOrientation() == ViewPagerLayoutManager.HORIZONTAL) {
                recyclerView.smoothScrollBy(delta, 0);
            } else {
                recyclerView.smoothScrollBy(0, delta);
            }
        }
    }
}

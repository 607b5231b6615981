// Stand-in for com.leochuan.ViewPagerLayoutManager (rouchuan's ViewPagerLayoutManager library, not
// served here): a RecyclerView LayoutManager that lays items out as pages around the centre, scrolled
// by offset, optionally endless (infinite), reporting the page it settles on.
package com.leochuan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Reverse layout, bringing the centre page to the front and the library's other layout options are
 * missing from this stub; items always go in ascending order along the axis.
 */
public abstract class ViewPagerLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public interface OnPageChangeListener {
        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    protected final Context context;
    private int orientation;
    private boolean infinite;
    private int maxVisibleItemCount = -1;
    private int itemSpace;
    private float moveSpeed = 1f;
    private float offset;
    private int itemWidth;
    private int itemHeight;
    private int lastSelected = -1;
    private OnPageChangeListener onPageChangeListener;
    private final Map<View, Integer> layoutIndex = new IdentityHashMap<>();

    public ViewPagerLayoutManager(Context context, int orientation) {
        this.context = context;
        setOrientation(orientation);
    }

    /** How a laid-out item looks at this distance (pixels) from the centre. */
    protected abstract void setItemViewProperty(View itemView, float targetOffset);

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        this.orientation = orientation;
        requestLayout();
    }

    public int getOrientation() {
        return orientation;
    }

    public void setInfinite(boolean enable) {
        infinite = enable;
        requestLayout();
    }

    public boolean getInfinite() {
        return infinite;
    }

    public void setMaxVisibleItemCount(int maxVisibleItemCount) {
        this.maxVisibleItemCount = maxVisibleItemCount;
        requestLayout();
    }

    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    protected void setItemSpaceValue(int itemSpace) {
        this.itemSpace = itemSpace;
        requestLayout();
    }

    protected void setMoveSpeedValue(float moveSpeed) {
        this.moveSpeed = moveSpeed;
    }

    private float interval() {
        return (orientation == HORIZONTAL ? itemWidth : itemHeight) + itemSpace;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            offset = 0;
            return;
        }
        if (itemWidth == 0 || itemHeight == 0) {
            View scrap = recycler.getViewForPosition(0);
            measureChildWithMargins(scrap, 0, 0);
            itemWidth = getDecoratedMeasuredWidth(scrap);
            itemHeight = getDecoratedMeasuredHeight(scrap);
            recycler.recycleView(scrap);
        }
        layoutItems(recycler);
    }

    private void layoutItems(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        layoutIndex.clear();
        int count = getItemCount();
        float interval = interval();
        if (count == 0 || interval <= 0) {
            return;
        }
        int centre = Math.round(offset / interval);
        int half = maxVisibleItemCount > 0 ? maxVisibleItemCount / 2 : (int) Math.ceil(space() / interval / 2) + 1;
        for (int i = centre - half; i <= centre + half; i++) {
            if (!infinite && (i < 0 || i >= count)) {
                continue;
            }
            int position = ((i % count) + count) % count;
            float targetOffset = i * interval - offset;
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int w = getDecoratedMeasuredWidth(view);
            int h = getDecoratedMeasuredHeight(view);
            int left;
            int top;
            if (orientation == HORIZONTAL) {
                left = (int) ((getWidth() - w) / 2f + targetOffset);
                top = (getHeight() - h) / 2;
            } else {
                left = (getWidth() - w) / 2;
                top = (int) ((getHeight() - h) / 2f + targetOffset);
            }
            layoutDecoratedWithMargins(view, left, top, left + w, top + h);
            setItemViewProperty(view, targetOffset);
            layoutIndex.put(view, i);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            removeAndRecycleView(holder.itemView, recycler);
        }
    }

    private int space() {
        return orientation == HORIZONTAL ? getWidth() : getHeight();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == HORIZONTAL ? scrollBy(dx, recycler) : 0;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == VERTICAL ? scrollBy(dy, recycler) : 0;
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler) {
        if (getChildCount() == 0 || delta == 0) {
            return 0;
        }
        float target = offset + delta * moveSpeed;
        if (!infinite) {
            target = Math.max(0, Math.min(target, (getItemCount() - 1) * interval()));
        }
        int consumed = moveSpeed == 0 ? 0 : Math.round((target - offset) / moveSpeed);
        offset = target;
        layoutItems(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        offset = position * interval();
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int delta = getOffsetToPosition(position);
        if (orientation == HORIZONTAL) {
            recyclerView.smoothScrollBy(delta, 0);
        } else {
            recyclerView.smoothScrollBy(0, delta);
        }
    }

    /** Scroll distance (in scroll pixels) that brings the layout index to the centre. */
    int getOffsetToIndex(float index) {
        return moveSpeed == 0 ? 0 : Math.round((index * interval() - offset) / moveSpeed);
    }

    int getOffsetToPosition(int position) {
        int count = getItemCount();
        float current = interval() > 0 ? offset / interval() : 0;
        int base = count == 0 ? 0 : (int) Math.floor(current / count) * count;
        int index = base + position;
        if (infinite && count > 0 && Math.abs(index + count - current) < Math.abs(index - current)) {
            index += count;
        }
        return getOffsetToIndex(index);
    }

    int getOffsetToView(View view) {
        Integer index = layoutIndex.get(view);
        return index != null ? getOffsetToIndex(index) : getOffsetToPosition(getPosition(view));
    }

    /** Scroll distance to the nearest page, used to settle after a scroll. */
    int getOffsetToCenter() {
        return interval() > 0 ? getOffsetToIndex(Math.round(offset / interval())) : 0;
    }

    public int getCurrentPosition() {
        int count = getItemCount();
        if (count == 0 || interval() <= 0) {
            return 0;
        }
        int index = Math.round(offset / interval());
        return ((index % count) + count) % count;
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrollStateChanged(state);
        }
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            int current = getCurrentPosition();
            if (current != lastSelected && Math.abs(getOffsetToCenter()) <= 1) {
                lastSelected = current;
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageSelected(current);
                }
            }
        }
    }

    @Override
    public View findViewByPosition(int position) {
        View best = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != null && getPosition(child) == position
                    && (best == null || Math.abs(getOffsetToView(child)) < Math.abs(getOffsetToView(best)))) {
                best = child;
            }
        }
        return best;
    }
}

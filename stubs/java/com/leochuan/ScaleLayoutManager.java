// Stand-in for com.leochuan.ScaleLayoutManager (rouchuan's ViewPagerLayoutManager library, not served
// here): pages shrink (and fade) towards minScale / minAlpha as they move one page away from the centre.
package com.leochuan;

import android.content.Context;
import android.view.View;

public class ScaleLayoutManager extends ViewPagerLayoutManager {
    private float minScale = 0.8f;
    private float minAlpha = 1f;
    private float maxAlpha = 1f;
    private int itemSpace;
    private float itemSpaceInterval;

    public ScaleLayoutManager(Context context, int itemSpace) {
        this(context, itemSpace, HORIZONTAL);
    }

    public ScaleLayoutManager(Context context, int itemSpace, int orientation) {
        super(context, orientation);
        setItemSpace(itemSpace);
    }

    public int getItemSpace() {
        return itemSpace;
    }

    public void setItemSpace(int itemSpace) {
        this.itemSpace = itemSpace;
        setItemSpaceValue(itemSpace);
    }

    public float getMinScale() {
        return minScale;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
        requestLayout();
    }

    public void setMinAlpha(float minAlpha) {
        this.minAlpha = minAlpha;
        requestLayout();
    }

    public void setMaxAlpha(float maxAlpha) {
        this.maxAlpha = maxAlpha;
        requestLayout();
    }

    public void setMoveSpeed(float moveSpeed) {
        setMoveSpeedValue(moveSpeed);
    }

    @Override
    protected void setItemViewProperty(View itemView, float targetOffset) {
        float interval = (getOrientation() == HORIZONTAL ? itemView.getMeasuredWidth() : itemView.getMeasuredHeight()) + itemSpace;
        float fraction = interval <= 0 ? 0 : Math.min(1f, Math.abs(targetOffset) / interval);
        float scale = 1f - (1f - minScale) * fraction;
        itemView.setScaleX(scale);
        itemView.setScaleY(scale);
        itemView.setAlpha(maxAlpha - (maxAlpha - minAlpha) * fraction);
    }
}

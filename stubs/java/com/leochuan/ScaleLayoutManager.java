// Stand-in for com.leochuan.ScaleLayoutManager (rouchuan's ViewPagerLayoutManager library, not served
// here): pages shrink towards minScale as they move one page away from the centre.
package com.leochuan;

import android.content.Context;
import android.view.View;

public class ScaleLayoutManager extends ViewPagerLayoutManager {
    private float minScale = 0.8f;
    private int itemSpace;

    public ScaleLayoutManager(Context context, int itemSpace) {
        super(context, HORIZONTAL);
        setItemSpace(itemSpace);
    }

    public void setItemSpace(int itemSpace) {
        this.itemSpace = itemSpace;
        setItemSpaceValue(itemSpace);
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
        requestLayout();
    }

    public void setMoveSpeed(float moveSpeed) {
        setMoveSpeedValue(moveSpeed);
    }

    /**
     * Only scale is set here; the library's manager can also fade pages between a minimum and
     * maximum alpha.
     */
    @Override
    protected void setItemViewProperty(View itemView, float targetOffset) {
        float interval = (getOrientation() == HORIZONTAL ? itemView.getMeasuredWidth() : itemView.getMeasuredHeight()) + itemSpace;
        float fraction = interval <= 0 ? 0 : Math.min(1f, Math.abs(targetOffset) / interval);
        float scale = 1f - (1f - minScale) * fraction;
        itemView.setScaleX(scale);
        itemView.setScaleY(scale);
    }
}

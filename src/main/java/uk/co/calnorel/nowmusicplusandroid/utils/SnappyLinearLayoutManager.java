/*
 * LinearLayoutManager whose smooth scrolls end with the target item aligned to the start edge of
 * the RecyclerView.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SnappyLinearLayoutManager extends LinearLayoutManager implements Marker {

    private static final float INFLEXION = 0.35f;
    private static float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));
    private static double FRICTION = 0.84;

    private double deceleration;

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        // The scroller asks this layout manager which way the target lies, so the direction
        // follows the current layout and its orientation.
        LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return SnappyLinearLayoutManager.this
                                .computeScrollVectorForPosition(targetPosition);
                    }

                    // Both snap preferences align the target with the start
                    @Override
                    protected int getHorizontalSnapPreference() {
                        return SNAP_TO_START;
                    }

                    @Override
                    protected int getVerticalSnapPreference() {
                        return SNAP_TO_START;
                    }
                };

        // The target must be set before startSmoothScroll, since the scroller reads it when it
        // starts.
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

    /**
     * Protected, so instances come from subclasses or this package; the null context leaves
     * LinearLayoutManager at its default vertical, non-reversed layout.
     */
    protected SnappyLinearLayoutManager(){
        super(null);
    }
}

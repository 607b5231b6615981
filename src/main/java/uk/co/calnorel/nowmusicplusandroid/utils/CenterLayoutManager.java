/*
 * Replaces LinearLayoutManager's smooth scroll with a LinearSmoothScroller that centres the target
 * instead of aligning it to an edge. The speed comes from fastScroll when the scroller computes
 * its timing, so set the flag before starting a scroll. Both setters write that one flag.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical list whose smooth scroll brings the target item to the middle of the list; a long
 * jump scrolls fast, a short step at the normal pace.
 */
public class CenterLayoutManager extends LinearLayoutManager {

    private boolean fastScroll = false;

    public CenterLayoutManager(Context context) {
        super(context);
    }

    /**
     * Set this before calling smoothScrollToPosition; the scroller reads the flag while it works
     * out its timing.
     */
    public void setFastScroll(boolean fast) {
        fastScroll = fast;
    }

    /**
     * setShortStepScroll(true) does the same as setFastScroll(false).
     */
    public void setShortStepScroll(boolean shortStep) {
        fastScroll = !shortStep;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Returns the centre of the box minus the centre of the view. For example, box
                // 0..1000 and view 800..900 give 500 - 850 = -350, so the view moves 350 px
                // towards the start and lands centred.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // This is milliseconds per pixel. At 480 dpi, fast mode gives about 0.021 ms and
                // normal mode about 0.208 ms, so a 1000-px scroll takes roughly 21 ms or 208 ms.
                return (fastScroll ? 10f : 100f) / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}

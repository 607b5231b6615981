/*
 * Extends the sliding-up panel layout so that it can be turned off, and so that expanding it
 * reports a screen view to analytics. The enable flag is static and shared by every instance.
 * While it is false the panel never handles a touch itself; each event goes to its second child
 * instead.
 */
package uk.co.calnorel.nowmusicplusandroid.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import app.analytics.AnalyticsTracker;

public class CustomSlidingUpPanel extends SlidingUpPanelLayout {

    /**
     * Static, so one value covers all instances at once; nothing in this class sets it away from
     * true.
     */
    private static boolean panelEnabled = true;

    public CustomSlidingUpPanel(Context context) {
        super(context);
    }

    public CustomSlidingUpPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSlidingUpPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // while disabled, every touch is intercepted and forwarded in onTouchEvent
        return !panelEnabled || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!panelEnabled) {
            // Pass the event to the second child
            this.getChildAt(1).dispatchTouchEvent(ev);
            // Returning true keeps the rest of the gesture coming here, so the whole gesture
            // reaches child 1.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setPanelState(PanelState state) {
        super.setPanelState(state);

        // Runs after the state change is requested, and runs again on each repeated EXPANDED call.
        if (state == PanelState.EXPANDED) {
            AnalyticsTracker.getInstance().trackScreenName("Full Screen Player");
        }
    }
}

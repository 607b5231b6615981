/*
 * Stretches or shortens every timed scroll by scrollFactor at the moment it starts; the default
 * factor of 1 leaves durations as they are.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/** Scroller whose scroll durations are multiplied by a factor (ViewPagerCustomDuration's page speed). */
public class ScaledScroller extends Scroller {

    private double scrollFactor = 1;

    public ScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollFactor(double scrollFactor) {
        this.scrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // For example, a factor of 2 turns 250 ms into 500 ms. The int cast truncates, so a factor
        // of 0.33 gives 82 ms, not 83.
        super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
    }
}

/*
 * ViewPager that filters touch input by an allowed swipe direction and can scale its page-change
 * animation. The constructors use reflection to replace ViewPager's private scroller with a
 * ScaledScroller, and setScrollDurationFactor forwards to it. Both onInterceptTouchEvent and
 * onTouchEvent ask shouldHandleSwipe first, so a blocked gesture reaches neither the pager nor its
 * interception logic. Every ACTION_DOWN also hides the host BaseActivity's controls.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

public class ViewPagerCustomDuration extends ViewPager {

    private ScaledScroller mScroller = null;
    private SwipeDirection direction = SwipeDirection.all;
    private float initialXValue;

    public ViewPagerCustomDuration(Context context) {
        super(context);
        initScroller();
    }

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * Returns false to block the pager from handling the event. The mode "all" always passes,
     * "none" always blocks, and "right" and "freemium" block everything while a song plays or a
     * freemium song is loaded. In the remaining cases the movement is measured from the recorded
     * start point.
     */
    private boolean shouldHandleSwipe(MotionEvent event) {

        // This runs before the direction checks, so the controls are hidden on every touch-down
        // even when swiping is blocked.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if(getContext() instanceof BaseActivity)
                ((BaseActivity) getContext()).setControlsVisible(false, false);
        }

        if(direction == SwipeDirection.all){
            return true;
        }else if(direction == SwipeDirection.none){
            return false;
        }else if((direction == SwipeDirection.right || direction == SwipeDirection.freemium) && getContext() != null && (((BaseActivity)getContext()).getPlaybackController().isPlaying() ||
                (((BaseActivity)getContext()).playerState.currentSong != null && ((BaseActivity)getContext()).playerState.currentSong.isFreemium()))){
            return false; //no swiping while playing or while a freemium song is loaded
        }else{
            if (event.getAction() == MotionEvent.ACTION_DOWN ) {
                if(getContext() instanceof BaseActivity)
                    ((BaseActivity) getContext()).setControlsVisible(false, false);
                if(event.getPointerCount() == 1) {
                    // The start X is recorded only for a single-pointer down. A multi-pointer down
                    // falls through to the final true.
                    initialXValue = event.getX();
                    return true;
                }
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE ) {
                try {
                    float diffX = event.getX() - initialXValue;
                    // In freemium mode, any horizontal movement of more than 15 px in either
                    // direction opens the freemium dialog instead of turning the page.
                    if (direction == SwipeDirection.freemium && (diffX > 15 || diffX < -15)) {
                        ((BaseActivity) getContext()).showFreemiumDialog();
                        return false;
                    }
                    // In right mode, movement passes only once the finger has moved at least 100
                    // px to the left. For example, -120 passes, while -50 and +30 are blocked.
                    if (diffX > -100 && direction == SwipeDirection.right) {
                        NOWLog.logDebug("Swipe from left diffx = " + diffX);
                        return false;
                    }else if( diffX < 0 && direction == SwipeDirection.left){
                        NOWLog.logDebug("Swipe from right diffx = " + diffX);
                        return false;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * If reflection fails, the exception is swallowed and ViewPager keeps its own scroller.
     * mScroller stays null in that case.
     */
    private void initScroller() {
        try {
            //Get a reference to the scroller field via reflection, change the accessibility (private vs public) then set its value.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);

            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            mScroller = new ScaledScroller(getContext(),
                    (Interpolator) interpolator.get(null));
            // Replacing the private field makes every page animation run through ScaledScroller,
            // which reuses ViewPager's own interpolator.
            scroller.set(this, mScroller);
        } catch (Exception e) {
            // Do nothing, we just will not resize scroller but app with work.
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return super.canScrollHorizontally(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // If the filter blocks the event, false is returned without calling the parent, so the
        // pager does not intercept the gesture from its children.
        if(shouldHandleSwipe(ev)){
            return super.onInterceptTouchEvent(ev);
        }else{
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(shouldHandleSwipe(ev)){
            return super.onTouchEvent(ev);
        }else{
            return false;
        }
    }
    /**
     * The mode is read on each event, so a change takes effect from the next touch event.
     */
    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.direction = direction;
    }
    /**
     * Set the factor by which the duration will change
     */
    public void setScrollDurationFactor(double scrollFactor) {
        // This depends on initScroller having succeeded, since that is the only place mScroller is
        // assigned.
        mScroller.setScrollFactor(scrollFactor);
    }
    public enum SwipeDirection {
        all, left, right, none, freemium
    }
}

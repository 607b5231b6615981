/*
 * Wraps ViewPager with swipe paging off by default and keeps its own back-navigation stacks. The
 * one-argument setCurrentItem pushes each position onto positionHistory. The back methods pop that
 * history and jump using the two-argument overload, which pushes nothing, so going back removes
 * entries. The library and online-playlist stacks are handed out for callers to fill. If a host
 * activity is set, it is notified when page 14 is shown during an active session.
 */
package uk.co.calnorel.nowmusicplusandroid.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.util.Stack;

import app.analytics.PlayerController;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

public class CustomViewPager extends ViewPager {

    private BaseActivity baseActivity;
    private Stack<Integer> positionHistory;
    /**
     * In this class only pushLibraryPosition adds to it, and only setLibraryStackPreviousPosition
     * removes from it.
     */
    private Stack<Integer> libraryStack;
    private Stack<Integer> onlinePlaylistsStack;
    private boolean pagingEnabled = false;

    public CustomViewPager(Context context) {
        super(context);
        initStacks();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStacks();
    }

    private void initStacks(){
        positionHistory = new Stack<>();
        libraryStack = new Stack<>();
        onlinePlaylistsStack = new Stack<>();
        // Keeps 13 pages on each side of the current one alive instead of destroying and
        // recreating them.
        setOffscreenPageLimit(13);
    }

    public void pushLibraryPosition(int position) {
        // check if the current position is already the last pushed
        if (libraryStack.size() == 0 || libraryStack.peek() != position) {
            libraryStack.push(position);
        }
    }

    public Stack<Integer> getLibraryStack() {
        return libraryStack;
    }

    public Stack<Integer> getOnlinePlaylistsNavigationStack() {
        return onlinePlaylistsStack;
    }

    /**
     * Reads without popping: with history [2, 5, 7] it returns 5; with [4] it returns 4; on an
     * empty history peek throws EmptyStackException.
     */
    public int getPreviousPosition() {
        int previousPosition;
        if (positionHistory.size() >= 2) {
            previousPosition = positionHistory.get(positionHistory.size() - 2);
        } else {
            previousPosition = positionHistory.peek();
        }
        return previousPosition;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off this returns false, so touches go to the page content and no swipe ever
        // starts.
        return this.pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setBaseActivity(BaseActivity base) {
        this.baseActivity = base;
    }

    /**
     * This is the only overload that records a position in the history.
     */
    @Override
    public void setCurrentItem(int item) {
        // record the position in the history
        positionHistory.push(item);
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Always jumps without animation, whatever smoothScroll says, and records nothing in
        // positionHistory.
        super.setCurrentItem(item, false);
        // The session callback and category reset run only for page 14, and only when an activity
        // is set and has an active session.
        if (baseActivity != null && baseActivity.getActiveSession() != null && item == 14) {
            baseActivity.onSessionPageSelected();
            PlayerController.resetCategory();
        }
    }

    public void setCurrentItemBeforePreviousPosition() {
        // With [2, 5, 7] this pops 7 and 5, then pops 2 and shows it, leaving the history empty;
        // with [4] it pops 4 and shows it; when empty it shows page 2.
        if (positionHistory.size() >= 2) {
            positionHistory.pop();
            positionHistory.pop();
        }
        if (positionHistory.size() > 0) {
            setCurrentItem(positionHistory.pop(), false);
        } else {
            setCurrentItem(2, false);
        }
    }

    public void setCurrentItemPreviousPosition() {
        // With [2, 5, 7] this pops 7 and 5, shows 5 and leaves [2]; with one entry or none that
        // stack is left alone and page 2 is shown.
        int previousPage = 2;
        // pop the current page, then take the one before it
        if (positionHistory.size() > 1) {
            positionHistory.pop();
            previousPage = positionHistory.pop();
        }
        setCurrentItem(previousPage, false);
    }

    public void setLibraryStackPreviousPosition() {
        // Drops the top library entry if there is one, and always returns to page 6; the popped
        // value does not choose the page.
        if (libraryStack.size() > 0) {
            libraryStack.pop();
        }
        setCurrentItem(6, false);
    }

    public void setOnlinePlaylistsStackPreviousPosition() {
        if (onlinePlaylistsStack.size() > 1) {
            // pop twice, as the previous page will have a corresponding entry on the stack,
            // while we want to go back to the previous position on the stack
            onlinePlaylistsStack.pop();
            setCurrentItem(onlinePlaylistsStack.pop(), false);
        } else {
            // With one entry or none the stack is left unchanged and page 1 is shown.
            setCurrentItem(1, false);
        }
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}

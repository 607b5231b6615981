/*
 * Turns a fling into one of four directions, using the angle between its start and end points, and
 * passes it to onSwipe for subclasses to override. The default onSwipe returns false, leaving the
 * fling unconsumed.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Detect swipe actions using GestureDetector.
 */
public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

    public double calculateAngle(float x1, float y1, float x2, float y2) {
        // The y difference is reversed because screen y grows downward. For a rightward swipe
        // atan2 gives 0; adding π makes it 180 degrees, and the next line turns that into 0. For
        // an upward swipe, 90 plus 180 gives 270, which becomes 90.
        double angle = Math.toDegrees(Math.atan2(y1 - y2, x2 - x1) + Math.PI);

        // Keep angle between 0 and 360
        return (angle + 180) % 360;
    }

    public Direction getDirection(float x1, float y1, float x2, float y2) {
        double angle = calculateAngle(x1, y1, x2, y2);
        return Direction.fromAngle(angle);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return onSwipe(getDirection(e1.getX(), e1.getY(), e2.getX(), e2.getY()));
    }

    public boolean onSwipe(Direction direction) {
        return false;
    }

    /**
     * Represents swipe directions.
     */
    public enum Direction {
        up,
        down,
        left,
        right;

        /**
         * @param angle an angle from 0 to 360
         * @return the direction of an angle. For example, anything from 45 to 135 degrees is up.
         */
        public static Direction fromAngle(double angle) {
            // Ranges include their start and exclude their end. So 45 is up, 135 up to just below
            // 225 is left, 225 is down and 315 is right.
            if (inRange(angle, 45, 135)) {
                return up;
            } else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return right;
            } else if (inRange(angle, 225, 315)) {
                return down;
            } else {
                return left;
            }
        }

        private static boolean inRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }
}

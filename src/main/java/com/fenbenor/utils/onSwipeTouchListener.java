/*
 * Feeds every touch on the view to a GestureDetector whose listener turns a single tap into
 * onClick and a mainly vertical fling into onSwipeTop or onSwipeBottom. Subclasses override those
 * empty hooks.
 */
package com.fenbenor.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns the touches of a view into a tap ({@link #onClick()}) or a vertical fling
 * ({@link #onSwipeTop()}, {@link #onSwipeBottom()}). It consumes every touch it is given.
 */
public class onSwipeTouchListener implements View.OnTouchListener {

    /**
     * The minimum vertical travel in pixels and the minimum vertical speed in pixels per second
     * for a fling to count.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public onSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onClick() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Needed for the detector to see the rest of the gesture.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onClick();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The detector can report a fling without its down event; with no start point, the
            // fling is ignored.
            if (e1 == null) {
                return false;
            }
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // Example: a fling that moves 150 px down and 40 px across at 500 px/s passes all
            // three tests and calls onSwipeBottom, while one that moves only 80 px down fails the
            // distance test.
            if (Math.abs(diffY) <= Math.abs(diffX) || Math.abs(diffY) < SWIPE_THRESHOLD
                    || Math.abs(velocityY) < SWIPE_VELOCITY_THRESHOLD) {
                return false;
            }
            // Screen y grows downward, so a positive diffY is a swipe toward the bottom.
            if (diffY > 0) {
                onSwipeBottom();
            } else {
                onSwipeTop();
            }
            return true;
        }
    }
}

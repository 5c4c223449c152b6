/*
 * Turns a touch's down and up events into a left or right swipe callback. The down position is
 * kept in two fields until the matching up event arrives. Subclasses override the two empty hooks.
 */
package com.valdelin.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeLeft or onSwipeRight when a touch ends at least 50dp to the left or right of where
 * it began, having moved more sideways than up or down.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final float mMinDistance;
    private float mDownX, mDownY;

    public OnSwipeTouchListener(Context context) {
        // 50dp in pixels, so at density 2 a swipe must cover 100 px.
        mMinDistance = 50 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - mDownX;
                // Example at density 2: down at (300, 20) and up at (100, 30) give dx = -200,
                // which is past 100 and larger than the 10 px of vertical drift, so onSwipeLeft
                // runs.
                if (Math.abs(dx) >= mMinDistance && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                    if (dx > 0) onSwipeRight();
                    else onSwipeLeft();
                }
                break;
        }
        // Every event is consumed, the down included, so the later up event keeps coming to this
        // listener.
        return true;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}

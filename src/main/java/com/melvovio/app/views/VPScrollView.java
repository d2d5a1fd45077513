/*
 * Lets a ScrollView take over a touch stream only when its normal interception agrees and the
 * gesture detector sees a scroll that is more vertical than horizontal. Other movements stay with
 * the child views. Fading edges are turned off.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VPScrollView extends ScrollView {
    private GestureDetector gestureDetector;

    public VPScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new ScrollGestureListener());
        this.setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // The && short-circuits, so the detector sees only the events that super already wants to
        // intercept.
        return super.onInterceptTouchEvent(e) && gestureDetector.onTouchEvent(e);
    }

    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // With distanceY 12 and distanceX 5, this returns true and the scroll is intercepted.
            // With distanceY 3 and distanceX 9, it returns false.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}

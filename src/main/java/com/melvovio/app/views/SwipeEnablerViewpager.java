/*
 * ViewPager whose paging by touch can be switched off with setSwipeEnabled; the flag starts true
 * and is checked on each event.
 */
package com.melvovio.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwipeEnablerViewpager extends ViewPager {

    private boolean swipeEnabled = true;

    public SwipeEnablerViewpager(Context context) {
        super(context);
    }

    public SwipeEnablerViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled){
        this.swipeEnabled = swipeEnabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled, the pager neither consumes nor intercepts touches, so they pass on to its
        // pages' children, and short-circuiting skips the super call entirely.
        return (swipeEnabled && super.onTouchEvent(ev));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (swipeEnabled && super.onInterceptTouchEvent(ev));
    }
}

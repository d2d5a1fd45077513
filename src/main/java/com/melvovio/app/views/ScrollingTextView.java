package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An extension of TextView (-> replace instances in your layout of TextView with this one)
 * that keeps single-line marquee text scrolling
 *   -> i.e. focusable=true + (android:lines="1" android:singleLine="true" android:ellipsize="marquee")
 * Overriding 
 * (1) isFocused() to always return True 
 * (2) onFocusChanged(.) and onWindowFocusChanged(.) to only pass on gained focus
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * TextView runs a marquee only while it reports focus, so this keeps single-line text
     * scrolling without real focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
    
    /**
     * Focus loss is not passed on, so losing focus never stops the marquee.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) 
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus)
            super.onWindowFocusChanged(hasWindowFocus);
    }
}

/*
 * Extends TwoDScrollView so that each scroll change is reported to an optional listener. The
 * listener receives the view itself plus the new and old left and top offsets. The superclass
 * handles the change first, and then the listener is notified.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

public class ObservableScrollView extends TwoDScrollView {
    /**
     * Holds one listener at a time. Each call to the setter replaces it, and passing null stops
     * notifications.
     */
    private ScrollListener scrollViewListener = null;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) 
    { 
        // The superclass is called before the listener, so the listener sees a view whose scroll
        // state is already updated.
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

}

package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Simple VertScrollView that notifies its listener when its scroll changed. There is no horizontal
 * component to the scroll.
 *
 */
public class ObservableVertScrollView extends ScrollView {

    /**
     * Whenever VertScrollView's scroll changes, this will take the scroll's x and y and pass them
     * to a registered listener
     */
    public interface ScrollChangeListener {
        void onScrolled(ScrollView scrollView, int x, int y,
                        int oldX, int oldY);
    }

    private ScrollChangeListener scrollChangeListener;

    public ObservableVertScrollView(Context context) {
        super(context);
    }

    public ObservableVertScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableVertScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A new listener replaces the previous one, and null stops notifications.
     */
    public void setScrollChangeListener(ScrollChangeListener scrollChangeListener) {
        this.scrollChangeListener = scrollChangeListener;
    }

	@Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrolled(this, x, y, oldX, oldY);
        }

        super.onScrollChanged(x, y, oldX, oldY);
    }

}

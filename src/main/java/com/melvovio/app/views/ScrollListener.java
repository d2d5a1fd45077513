/*
 * Callback that receives a scroll view's new and previous scroll offsets.
 */
package com.melvovio.app.views;

public interface ScrollListener {
	void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}

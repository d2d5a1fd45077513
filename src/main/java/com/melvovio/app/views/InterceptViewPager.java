/*
 * Lets a designated child view on one page of the pager keep its touches. When the touch lands
 * inside that child's hit rectangle on the matching page, the pager declines to intercept it.
 * Otherwise the normal ViewPager paging logic decides.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class InterceptViewPager extends ViewPager {

	private int hitViewId, pageIndex;
	
	public InterceptViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int page = getCurrentItem();
		
		// The exemption applies only when the id is positive and the remembered page is the one
		// showing. A value of zero turns the exemption off.
		if (hitViewId > 0 && pageIndex == page) {
			View child = findViewById(hitViewId);
			
			if (child != null) {
				
				int offset = 0;
				
				if (page == getAdapter().getCount() -1) {
					// On the last page the touch x is shifted left by two tenths of the measured
					// width, using integer division. For example, a width of 1080 gives 108 * 2 =
					// 216 pixels.
					offset = (getMeasuredWidth() / 10) * 2;
				}
					
				Rect tmpRect = new Rect();
				child.getHitRect( tmpRect );
				
				// Returning false leaves the event with the children, so the pager does not start
				// a swipe.
				if( tmpRect.contains( (int) ev.getX() - offset, (int) ev.getY() ) ) {
					return false;
				}
			}
		}
		
		return super.onInterceptTouchEvent( ev );
	}
	
}

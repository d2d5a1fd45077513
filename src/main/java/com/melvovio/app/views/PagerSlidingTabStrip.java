/*
 * Draws a horizontally scrollable row of tab titles for a ViewPager, with an indicator bar under
 * the current tab. setViewPager has to come before notifyDataSetChanged, which reads pager, and it
 * installs PageListener. That listener records the page position and scroll offset that onDraw
 * uses to slide the bar. It also scrolls the strip toward the selected tab and forwards every
 * callback to the optional delegate. The tabs are rebuilt from the adapter's page titles on each
 * notifyDataSetChanged.
 */
package com.melvovio.app.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.ThemeColors;

/**
 * Row of tab titles for a ViewPager, with an indicator line under the current page that follows
 * the scrolling.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private LinearLayout tabsContainer;
	private ViewPager pager;
	/**
	 * Set by callers; it receives each pager event after the strip has handled it, because the
	 * pager talks to the strip's own listener.
	 */
	private ViewPager.OnPageChangeListener delegateListener;
	/**
	 * When true, tabs share the width equally through weight 1 and width 0; otherwise each tab
	 * wraps its title.
	 */
	private boolean shouldExpand;
	private int indicatorColor = Color.DKGRAY;
	private int textColor = Color.DKGRAY;
	/**
	 * Together with currentOffset this gives the left page of the current scroll and the fraction,
	 * from 0 to 1, moved toward the next page.
	 */
	private int currentPosition;
	private float currentOffset;
	private Paint indicatorPaint = new Paint();
	private int indicatorHeight;
	private int tabPadding;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport lets expanded tabs stretch across the view; willNotDraw is cleared because
		// a ViewGroup skips onDraw by default, and the bar is drawn there.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		indicatorHeight = dp(3);
		tabPadding = dp(16);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private int dp(int value) {
		// Converts dp to pixels for this screen; at density 2, dp(3) gives 6.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new PageListener());
		// If the pager has no adapter yet, no tabs are built until notifyDataSetChanged is called
		// again.
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegateListener = listener;
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		// Rebuilding reads pager, so without a pager the flag only takes effect at setViewPager.
		if (pager != null) {
			notifyDataSetChanged();
		}
	}

	public void setIndicatorColor(int color) {
		this.indicatorColor = color;
		invalidate();
	}

	public void setTextColor(int color) {
		this.textColor = color;
		// Recolours the tabs that already exist; tabs built later take textColor in
		// notifyDataSetChanged.
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			((TextView) tabsContainer.getChildAt(i)).setTextColor(color);
		}
	}

	/**
	 * Colours the strip and its container with the theme's top-tab colours.
	 */
	public void attachTo(Activity activity, View tabsContainerView) {
		// The container's background, the indicator and the tab text each take a theme colour
		// looked up by key.
		tabsContainerView.setBackgroundColor(ThemeColors.getColor("topTabBackgroundcolor"));
		setIndicatorColor(ThemeColors.getColor("topTabBackgroundcolorHigh"));
		setTextColor(ThemeColors.getColor("topTabTextColor"));
	}

	public void notifyDataSetChanged() {
		// All tabs are recreated, so their count, click targets and layout params match the
		// current adapter and shouldExpand.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			// Copied into a final local so that each click listener keeps its own index.
			final int position = i;
			TextView tab = new TextView(getContext());
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title.toString().toUpperCase());
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			tab.setTextColor(textColor);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			LinearLayout.LayoutParams params = shouldExpand
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			tabsContainer.addView(tab, params);
		}
		// Puts the indicator back on the pager's page with no offset, since the old position may
		// not exist among the new tabs.
		currentPosition = pager.getCurrentItem();
		currentOffset = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no tabs there is no child to place the bar under.
		if (tabsContainer.getChildCount() == 0) {
			return;
		}
		View current = tabsContainer.getChildAt(currentPosition);
		float left = current.getLeft();
		float right = current.getRight();
		// Between two pages the line slides proportionally towards the next tab.
		if (currentOffset > 0 && currentPosition < tabsContainer.getChildCount() - 1) {
			View next = tabsContainer.getChildAt(currentPosition + 1);
			// E.g. tab 0 spans 0–200 and tab 1 spans 200–350; at offset 0.5 the bar runs from 100
			// to 275.
			left = left + currentOffset * (next.getLeft() - left);
			right = right + currentOffset * (next.getRight() - right);
		}
		indicatorPaint.setColor(indicatorColor);
		int height = getHeight();
		canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
	}

	private void scrollToChild(int position) {
		View child = tabsContainer.getChildAt(position);
		if (child != null) {
			// Centres the tab, e.g. a tab at left 500 that is 200 wide, in a 400-wide strip,
			// scrolls to 400.
			smoothScrollTo(child.getLeft() - (getWidth() - child.getWidth()) / 2, 0);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentOffset = positionOffset;
			invalidate();
			if (delegateListener != null) {
				delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			scrollToChild(position);
			if (delegateListener != null) {
				delegateListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// At rest the pager's current item replaces the reported position, with no offset,
				// so the bar sits under exactly one tab.
				currentPosition = pager.getCurrentItem();
				currentOffset = 0;
				invalidate();
			}
			if (delegateListener != null) {
				delegateListener.onPageScrollStateChanged(state);
			}
		}
	}
}

/*
 * Tracks one touch gesture at a time on a ListView. On ACTION_DOWN it finds the touched row and,
 * if the callbacks allow dismissing it, starts a VelocityTracker. On ACTION_MOVE, once the finger
 * passes the touch slop, the row is dragged and faded. On ACTION_UP the row either animates off
 * the screen and its position is reported, or slides back. A non-null velocityTracker marks a
 * gesture in progress, and each end of a gesture recycles it and clears the row fields. Scroll
 * listeners made here share the paused flag, so swipes are ignored while the user drags the list.
 */
package com.melvovio.app.utils;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe list rows sideways to dismiss them. A row moves with the finger; released
 * past half its width, or flung, it slides out and the callbacks get its position.
 */
public class SwipeDismissListener implements View.OnTouchListener {

	public interface SwipeDismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private ListView listView;
	private SwipeDismissCallbacks callbacks;
	private int slop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private long animationTime;
	/**
	 * Starts at 1 so that onTouch reads the list's width until it is at least 2. It is also never
	 * zero, which keeps the alpha division in ACTION_MOVE from dividing by zero before the list
	 * has been laid out.
	 */
	private int viewWidth = 1;

	private float downX;
	private boolean swiping;
	private VelocityTracker velocityTracker;
	private int downPosition;
	private View downView;
	private boolean paused;

	public SwipeDismissListener(ListView listView, SwipeDismissCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		slop = vc.getScaledTouchSlop();
		// A fling counts only from 16 times the platform's minimum fling velocity up to the
		// platform's maximum, both in pixels per second as computed in ACTION_UP.
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		// The platform's short animation time in milliseconds, used for both the slide-out and the
		// slide-back.
		animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		this.listView = listView;
		this.callbacks = callbacks;
	}

	/**
	 * Takes swipes again and drops any half-finished one.
	 */
	public void reset() {
		paused = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		swiping = false;
	}

	/**
	 * Swipes are ignored while the list scrolls.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// True only while the finger is scrolling the list; flinging or idle states clear
				// it again.
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	/**
	 * Returns a new listener on each call; all of them write this instance's paused flag.
	 */
	public AbsListView.OnScrollListener getScrollListener() {
		return makeScrollListener();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (viewWidth < 2) {
			viewWidth = listView.getWidth();
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			if (paused) {
				return false;
			}
			// The row under the finger is found from screen coordinates. A touch outside every row
			// leaves downView null and starts no tracker, so the whole gesture is ignored.
			downView = findChildAt((int) event.getRawX(), (int) event.getRawY());
			if (downView != null) {
				downX = event.getRawX();
				downPosition = listView.getPositionForView(downView);
				// A row the callbacks refuse gets no tracker, so its later MOVE and UP events fall
				// through untouched.
				if (callbacks.canDismiss(downPosition)) {
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
				} else {
					downView = null;
				}
			}
			// Returns false so the ListView still handles the press, click and scrolling until a
			// swipe takes over.
			return false;
		}

		case MotionEvent.ACTION_UP: {
			if (velocityTracker == null) {
				break;
			}
			float deltaX = event.getRawX() - downX;
			velocityTracker.addMovement(event);
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = velocityTracker.getXVelocity();
			float absVelocityX = Math.abs(velocityX);
			float absVelocityY = Math.abs(velocityTracker.getYVelocity());
			boolean dismiss = false;
			boolean dismissRight = false;
			// The distance rule is checked first: more than half the row width, using integer
			// division. For example, with a width of 400 any |deltaX| above 200 dismisses toward
			// the side of the drag.
			if (Math.abs(deltaX) > viewWidth / 2) {
				dismiss = true;
				dismissRight = deltaX > 0;
			} else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity && absVelocityY < absVelocityX) {
				dismiss = (velocityX < 0) == (deltaX < 0);
				dismissRight = velocityX > 0;
			}
			// swiping must also be set, so a tap or a fling that never passed the slop never
			// dismisses.
			if (dismiss && swiping) {
				final View dismissView = downView;
				final int dismissPosition = downPosition;
				dismissView.animate().translationX(dismissRight ? viewWidth : -viewWidth).alpha(0).setDuration(animationTime)
						.withEndAction(new Runnable() {
							@Override
							public void run() {
								// The callback runs only after the slide-out ends; afterwards the
								// view is put back in place because the ListView may reuse it for
								// another row.
								callbacks.onDismiss(listView, new int[] { dismissPosition });
								dismissView.setTranslationX(0);
								dismissView.setAlpha(1);
							}
						});
			} else if (downView != null) {
				downView.animate().translationX(0).alpha(1).setDuration(animationTime);
			}
			// The same reset as in ACTION_CANCEL: the tracker is freed and the row fields are
			// cleared, which ends the gesture.
			velocityTracker.recycle();
			velocityTracker = null;
			downX = 0;
			downView = null;
			downPosition = ListView.INVALID_POSITION;
			swiping = false;
			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			if (velocityTracker == null) {
				break;
			}
			// On cancel, only a row that was actually dragged needs to slide back.
			if (downView != null && swiping) {
				downView.animate().translationX(0).alpha(1).setDuration(animationTime);
			}
			velocityTracker.recycle();
			velocityTracker = null;
			downX = 0;
			downView = null;
			downPosition = ListView.INVALID_POSITION;
			swiping = false;
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (velocityTracker == null || paused) {
				break;
			}
			velocityTracker.addMovement(event);
			float deltaX = event.getRawX() - downX;
			if (Math.abs(deltaX) > slop) {
				swiping = true;
				// Stops parent views from taking over the gesture. The synthetic cancel event then
				// makes the list drop its own press and scroll handling for this gesture.
				listView.requestDisallowInterceptTouchEvent(true);
				MotionEvent cancelEvent = MotionEvent.obtain(event);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
			if (swiping) {
				downView.setTranslationX(deltaX);
				// Fades out over half the width and is clamped to 0..1. For example, with width
				// 400, dx 100 gives alpha 0.5 and dx 200 or more gives 0.
				downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
				return true;
			}
			break;
		}
		}
		return false;
	}

	/**
	 * Converts screen coordinates to list-local coordinates by subtracting the list's screen
	 * position, then returns the first child whose hit rectangle, in list coordinates, contains
	 * the point, or null.
	 */
	private View findChildAt(int rawX, int rawY) {
		Rect rect = new Rect();
		int[] listViewCoords = new int[2];
		listView.getLocationOnScreen(listViewCoords);
		int x = rawX - listViewCoords[0];
		int y = rawY - listViewCoords[1];
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y)) {
				return child;
			}
		}
		return null;
	}
}

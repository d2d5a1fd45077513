/*
 * Turns touch gestures into zoom and pan calls on the base view. A pinch scales the current zoom
 * about its focus point, and a drag pans. A double tap doubles the zoom, or goes back to 1 when
 * doubling would pass maxZoom. Zoom listeners are told at the end of a pinch and after a double
 * tap.
 */
package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Zoomable image view: pinch to zoom, drag to pan, double tap to zoom in or back out.
 */
public class ImageViewTouch extends ImageViewTouchBase {

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ImageViewTouch(Context context) {
		this(context, null);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				notifyZoomChanged();
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets GestureDetector go on to report scrolls and double
				// taps.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (scaleDetector.isInProgress()) {
					// Panning is skipped while a pinch runs, so two-finger moves only zoom.
					return false;
				}
				panBy(-distanceX, -distanceY);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// E.g. with maxZoom 4, taps go 1 → 2 → 4 → 1, since 8 would pass 4.
				float target = getScale() * 2f > maxZoom ? 1f : getScale() * 2f;
				zoomTo(target, e.getX(), e.getY());
				notifyZoomChanged();
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without an image, touch events are left unconsumed.
		if (getDrawable() == null) {
			return false;
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}
}

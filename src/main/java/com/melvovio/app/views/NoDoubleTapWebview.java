/*
 * Extends a WebView so that double taps never reach the WebView's own touch handling. Events for
 * pointers other than the first are swallowed as well. Each event from the pointer with id 0 goes
 * through a GestureDetector first, whose listener sets a shared flag and timestamp on a double
 * tap. While that flag is set and the double-tap timeout has not passed since the timestamp,
 * onTouchEvent consumes events instead of passing them to the superclass.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class NoDoubleTapWebview extends WebView {

	
	private GestureDetector gestureDetector;
	
	/**
	 * These fields are written by the listener and read in onTouchEvent.
	 */
	private AtomicBoolean doubleTapped = new AtomicBoolean(false);
	private AtomicLong doubleTapTime = new AtomicLong(0);
	
	public NoDoubleTapWebview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context,
				new DoubleTapListener());
	}
	
    public NoDoubleTapWebview(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context,
                new DoubleTapListener());
    }

	public NoDoubleTapWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context,
				new DoubleTapListener());
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Decodes the pointer index from the action bits. Plain down, move and up actions yield
		// index 0.
		int index=(ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		
		// Events whose pointer id is not 0 are reported as handled and never reach the WebView.
		if (ev.getPointerId(index)==0) {
			// The detector runs before the flag check, so a double tap recognised in this very
			// event is already blocked.
			gestureDetector.onTouchEvent(ev);
			
			if (doubleTapped.get()) {
	            long now = System.currentTimeMillis();
	            long last = doubleTapTime.get();
	            
	            // Suppose the timeout were 300 ms. An event 250 ms after the last double-tap
	            // timestamp would be consumed. One 350 ms after would clear the flag and pass
	            // through.
	            if (now - last > ViewConfiguration.getDoubleTapTimeout()) {
	                doubleTapped.set(false);
	            }
	            else
	            	return true;
	        }
	        
	        return super.onTouchEvent(ev);
		}else
			return true;
		
	}

	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			// GestureDetector calls this for the down, move and up events inside the second tap.
			// Each call refreshes the timestamp, which stretches the blocking window to the last
			// of them.
			doubleTapped.set(true);
			doubleTapTime.set(System.currentTimeMillis());
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			doubleTapped.set(true);
			doubleTapTime.set(System.currentTimeMillis());
			return true;
		}
	}
	
}

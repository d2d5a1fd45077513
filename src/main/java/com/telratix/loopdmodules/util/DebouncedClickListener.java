/*
 * Sends a click on to onDebouncedClick only when more than the interval has passed since that same
 * view's previous click. Click times are kept per view in a weak map, so views that are no longer
 * used can be garbage-collected.
 */
package com.telratix.loopdmodules.util;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Debounced onClick listener, subclasses should implement {@link #onDebouncedClick(View)} instead of onClick().
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

  private final long intervalMillis;
  private Map<View, Long> lastClickTimes;

  public DebouncedClickListener(long minIntervalMillis) {
    intervalMillis = minIntervalMillis;
    lastClickTimes = new WeakHashMap<>();
  }

  @Override
  public void onClick(View v) {
    Long lastClick = lastClickTimes.get(v);
    long now = SystemClock.uptimeMillis();
    // Every click, even a suppressed one, resets the stored time. With a 500 ms interval, clicks
    // at 0, 400 and 800 ms fire only once.
    lastClickTimes.put(v, now);
    if (lastClick == null || now - lastClick > intervalMillis)
      onDebouncedClick(v);
  }

  public abstract void onDebouncedClick(View v);
}

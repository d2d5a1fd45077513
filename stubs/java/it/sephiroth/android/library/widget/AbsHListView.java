// Stand-in for it.sephiroth.android.library.hlistview 1.2.x AbsHListView (not served): a horizontal
// list of header views, adapter items and footer views. Only the views on screen are children,
// as in the real list; a drag scrolls it and a tap clicks the item under the finger.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    protected final List<View> headerViews = new ArrayList<>();
    protected final List<View> footerViews = new ArrayList<>();
    private final List<View> itemViews = new ArrayList<>();
    private final int touchSlop;
    private ListAdapter adapter;
    private OnScrollListener onScrollListener;
    private int scrollOffset;
    private float downX;
    private float lastX;
    private boolean dragging;
    boolean dataChanged = true;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            requestLayout();
        }
    };

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrollOffset = 0;
        dataChanged = true;
        requestLayout();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    /** Scrolls so that the item at position starts x pixels from the left edge. */
    public void setSelectionFromLeft(int position, int x) {
        int left = 0;
        for (int i = 0; i < position && i < itemViews.size(); i++) {
            left += itemViews.get(i).getMeasuredWidth();
        }
        scrollOffset = left - x;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (dataChanged) {
            dataChanged = false;
            List<View> oldItems = new ArrayList<>(itemViews);
            oldItems.removeAll(headerViews);
            oldItems.removeAll(footerViews);
            itemViews.clear();
            itemViews.addAll(headerViews);
            if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    // A view is built for every adapter item on each data change, with old views
                    // reused by index only; the library asks the adapter only for views that fit
                    // on screen and recycles them by view type.
                    itemViews.add(adapter.getView(i, i < oldItems.size() ? oldItems.get(i) : null, this));
                }
            }
            itemViews.addAll(footerViews);
        }
        for (View view : itemViews) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int childWidth = lp != null && lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeight = lp != null && lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            view.measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int total = 0;
        for (View view : itemViews) {
            total += view.getMeasuredWidth();
        }
        scrollOffset = Math.max(0, Math.min(scrollOffset, total - width));
        removeAllViewsInLayout();
        int x = -scrollOffset;
        int firstVisible = -1;
        int visibleCount = 0;
        for (int i = 0; i < itemViews.size(); i++) {
            View view = itemViews.get(i);
            int w = view.getMeasuredWidth();
            if (x + w > 0 && x < width) {
                if (firstVisible < 0) {
                    firstVisible = i;
                }
                visibleCount++;
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                addViewInLayout(view, -1, lp != null ? lp : new LayoutParams(w, LayoutParams.MATCH_PARENT), true);
                view.layout(x, 0, x + w, view.getMeasuredHeight());
            }
            x += w;
        }
        if (onScrollListener != null) {
            onScrollListener.onScroll(this, Math.max(firstVisible, 0), visibleCount, itemViews.size());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    if (onScrollListener != null) {
                        onScrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    }
                }
                if (dragging) {
                    scrollOffset += (int) (lastX - event.getX());
                    lastX = event.getX();
                    requestLayout();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The drag stops where the finger lifts, with no fling and no fling scroll state,
                // unlike the library, which keeps scrolling with the finger's velocity.
                if (dragging) {
                    if (onScrollListener != null) {
                        onScrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_IDLE);
                    }
                } else {
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (event.getX() >= child.getLeft() && event.getX() < child.getRight()) {
                            int position = itemViews.indexOf(child);
                            long id = adapter != null && position >= headerViews.size() && position - headerViews.size() < adapter.getCount()
                                    ? adapter.getItemId(position - headerViews.size()) : -1;
                            performItemClick(child, position, id);
                            break;
                        }
                    }
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }
}

// Stand-in for it.sephiroth.android.library.hlistview 1.2.x HListView (not served).
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class HListView extends AbsHListView {

    private boolean hasMoreItems;

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view) {
        headerViews.add(view);
        dataChanged = true;
        requestLayout();
    }

    public void addFooterView(View view) {
        footerViews.add(view);
        dataChanged = true;
        requestLayout();
    }

    // Called by the discover screen; this list has no load-more footer, so the flag is only kept.
    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
    }
}

/*
 * Inflates a caller-chosen layout resource into a horizontal container and styles it. Chained
 * setters then fill its text views and make the whole item clickable. Inflation happens in the
 * constructor, so child lookups work as soon as the object exists.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.ViewStyler;

public class ActionItemView extends LinearLayout {
    
    private int layoutResId;
    
    /**
     * The layout is inflated into this view during construction, so setText can look up child
     * views right away.
     */
    public ActionItemView(Context context, int layoutResId) {
        super(context);
        this.layoutResId = layoutResId;
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing this as the root attaches the inflated children directly to this LinearLayout,
        // so findViewById on this view can reach them.
        inflater.inflate(layoutResId, this);
        ViewStyler.styleView(this);
    }

    /**
     * findViewById returns null for an id that is not in the inflated layout, and setText then
     * throws a NullPointerException.
     */
    public ActionItemView setText(int viewResId, String text) {
        TextView textView = (TextView) findViewById(viewResId);
        textView.setText(text);
        return this;
    }

    public ActionItemView setClickListener(OnClickListener clickListener) {
        setOnClickListener(clickListener);
        // Accessibility services are told the item is an enabled Button, so screen readers
        // announce the clickable container as a control.
        setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
                info.setEnabled(true);
            }
        });
        return this;
    }
}

/*
 * Both constructors run the same init, so a header made in code with its text or inflated from XML
 * gets equal padding, 13sp text and colours read once from ThemeColors.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.melvovio.app.utils.ThemeColors;

/**
 * Section header row in the theme's separator colours.
 */
public class Separator extends TextView {

	public Separator(Context context, String text) {
		super(context);
		init();
		setText(text);
	}

	public Separator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// 8dp in pixels; at density 2 that is 16, giving 32px at the sides and 8px at top and
		// bottom.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		setPadding(padding * 2, padding / 2, padding * 2, padding / 2);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		// When unset, these fall back to a white background and black text.
		setBackgroundColor(ThemeColors.getColor("seperatorBackgroundColor"));
		setTextColor(ThemeColors.getColor("separatorTextColor"));
	}
}

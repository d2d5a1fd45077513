/*
 * Builds a ripple drawable whose ripple uses the theme's tableviewHighlight color over a solid
 * background of the given color, with no mask.
 */
package com.melvovio.app.utils;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

public class RippleHelper {

	@SuppressLint("NewApi")
	public static Drawable createRipple(int color) {
		ColorStateList stateList = ColorStateList.valueOf(ThemeColors.getColor("tableviewHighlight"));
		return new RippleDrawable(stateList, new ColorDrawable(color), null);
	}
}

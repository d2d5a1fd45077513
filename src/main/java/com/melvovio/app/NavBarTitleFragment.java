/*
 * Replaces the action bar's text title with a themed image: when the theme supplies a title
 * bitmap, a full-width background image is scaled to the bar's height, the title bitmap is scaled
 * and centered over it, and the result becomes the bar's background.
 */
package com.melvovio.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.View;

import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ThemeColors;

public class NavBarTitleFragment extends BaseListFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ActionBar bar = ((TCActivity) getActivity()).getSupportActionBar();

		BitmapDrawable navBarTitleImg = (BitmapDrawable)ThemeColors.getThemeDrawable(getActivity(), "navbarTitleImage");

		// Without a usable title bitmap the bar keeps its normal title and background.
		if (navBarTitleImg != null && navBarTitleImg.getBitmap()!=null) {
			bar.setTitle(null);

			// Draw text image for navigation bar
			Bitmap bmpNavBarImage = ThemeColors.getNavBarTitleImage(getActivity());

			int actionBarHeight = 0;
			TypedValue tv = new TypedValue();
			if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getActivity().getResources().getDisplayMetrics());
			}
			// Falls back to 48 dp when the theme attribute is missing or resolves to zero.
			if (actionBarHeight == 0) {
				actionBarHeight = HtmlText.dpToPixels(48, getActivity());
			}

			int navBarWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

			bmpNavBarImage = Bitmap.createScaledBitmap(bmpNavBarImage, navBarWidth, actionBarHeight, true);

			Bitmap navBarImage = Bitmap.createBitmap(navBarWidth, actionBarHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(navBarImage);

			canvas.drawBitmap(bmpNavBarImage, 0, 0, null);

			// Image to show in the center of the nav bar
			Bitmap navBarFgBitmap = navBarTitleImg.getBitmap();

			// Example: a 168 px bar and an 84 px tall, 300 px wide bitmap give 2.0, so the bitmap
			// becomes 580 by 158 px after the 20 px and 10 px trims.
			double screenDensity = (double) actionBarHeight / navBarFgBitmap.getHeight();

			navBarFgBitmap = Bitmap.createScaledBitmap(navBarFgBitmap, (int)((double)navBarFgBitmap.getWidth() * screenDensity) - 20, actionBarHeight - 10, true);

			// The 5 px top offset splits the 10 px height trim evenly; on a 1080 px wide bar the
			// 580 px example starts at x = 250.
			canvas.drawBitmap(navBarFgBitmap, (canvas.getWidth() - navBarFgBitmap.getWidth()) / 2, 5, null);

			Drawable navBarBackground = new BitmapDrawable(getResources(), navBarImage);

			bar.setBackgroundDrawable(navBarBackground); // set the actual background
			bar.setDisplayShowTitleEnabled(false);
		}
	}
}

/*
 * Draws map marker icons for clusters: the cluster size is written in bold white centred text on a
 * copy of the cluster drawable. The constructor converts the density-independent sizes to pixels
 * once and configures one shared Paint. Each getIconData call draws on a fresh copy of the bitmap,
 * so the loaded drawable is never changed, and anchors the marker at the icon's centre.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.advanceautoparts300001064.R;

public class ClusterIconGenerator
		implements mapext.support.android.maps.clustering.ClusterSettings.IconDataProvider {

	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Context context;
	Bitmap clusterBitmap;
	int offsetPx;

	public ClusterIconGenerator(final Context c) {
		
		context = c;
		clusterBitmap = ((BitmapDrawable) c.getResources().getDrawable(
				R.drawable.cluster)).getBitmap();

		// Converts dp to pixels for the current screen: at density 2.0, 18dp gives 36px of text
		// and 5dp gives 10px.
		int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, c
				.getResources().getDisplayMetrics());
		offsetPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, c.getResources()
				.getDisplayMetrics());

		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setAntiAlias(true);
		textPaint.setARGB(0xff, 255, 255, 255);
	}

	@Override
	public MarkerOptions getIconData(final int clusterSize) {

		// The bitmap is copied as a mutable ARGB_8888 bitmap because a Canvas can only draw into a
		// mutable bitmap. The copy also keeps the digits of one cluster off the shared source.
		Bitmap b = clusterBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas c = new Canvas(b);
		float cx = c.getWidth() / 2;
		// Places the baseline so that the text is vertically centred. For example, with height
		// 100, ascent -30 and descent 8: 50 - (8 - 30) / 2 = 61. The width and height halves use
		// integer division, so a width of 75 gives 37.
		float cy = (int)((c.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));
		c.drawText(String.valueOf(clusterSize), cx, cy,
				textPaint);

		return new MarkerOptions().anchor(0.5F, 0.5F).icon(BitmapDescriptorFactory.fromBitmap(b));

	}

}

/*
 * Paints the whole bitmap stretched to the current bounds through one paint with anti-aliasing and
 * dithering. Alpha and color filter changes go to that paint, and the intrinsic size is the
 * bitmap's pixel size.
 */
package com.melvovio.app.views.imageviewtouch.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled into the drawable's bounds, with filtering.
 */
public class BitmapImageDrawable extends Drawable {

	private final Bitmap bitmap;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private final Rect source;

	public BitmapImageDrawable(Bitmap bitmap) {
		this.bitmap = bitmap;
		// The source rectangle spans every pixel, so draw never crops.
		this.source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, source, getBounds(), paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Always reported as translucent, whatever the bitmap holds, so nothing under it is
		// treated as hidden.
		return PixelFormat.TRANSLUCENT;
	}
}

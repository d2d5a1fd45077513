/*
 * A LinearLayout that paints a light band along its top, with scalloped wedges hanging below it
 * and rising along its bottom edge.
 */
package com.melvovio.app.modules.checkin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SeatingView extends LinearLayout {

	private Paint paint;

	public SeatingView(Context context) {
		super(context);
		initPaint();
	}

	public SeatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public SeatingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint();
	}

	public SeatingView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		paint.setColor(Color.parseColor("#f4f6f8"));
		// LinearLayout skips onDraw by default; without this the shapes are never painted.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = canvas.getWidth();
		int h = canvas.getHeight();
		canvas.drawRect(0, 0, w, 35 * 2, paint);
		int x = 35;
		// The do-while always draws one wedge. For example, at width 300, wedges start at x=35 and
		// 140, and the loop stops once the next right edge (315) would pass the width.
		do {
			canvas.drawArc(new RectF(x, 0, x + 35 * 2, 35 * 3), 0, 180, true,
					paint);
			x += 35 * 3;
		} while (x + 35 * 2 < w);
		x = 35;
		do {
			// The oval reaches below the view, so only the upper half-wedge within its last 35
			// pixels is visible.
			canvas.drawArc(new RectF(x, h - 35, x + 35 * 2, h + 35 * 2), 0,
					-180, true, paint);
			x += 35 * 3;
		} while (x + 35 * 2 < w);
	}

}

/*
 * Draws a square pie chart of PercentSlice values and can grow the slices in an animation. setData
 * lays the slices end to end from -90 degrees and stores them both as targets and as the list to
 * draw. animate(true) swaps in new slices that start at -90 with zero sweep and advances them one
 * frame at a time until each reaches its target. onDraw paints all filled arcs first and all
 * percent labels second, so a later slice never covers an earlier slice's label.
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Pie chart of the poll results. Each slice is painted with the colour its PercentSlice carries in
 * votes, which is how PollAnswerFragment builds them, and starts at 12 o'clock.
 */
public class PieChartView extends View {

	/**
	 * These are the target slices with their final ranges. onDraw paints drawnSlices, which holds
	 * either these same objects or the animated ones.
	 */
	private ArrayList<PercentSlice> slices = new ArrayList<>();
	private ArrayList<PercentSlice> drawnSlices = new ArrayList<>();
	private Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public PieChartView(Context context) {
		this(context, null);
	}

	public PieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slicePaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setData(ArrayList<PercentSlice> slices) {
		this.slices = slices;
		// Canvas angles run clockwise from 3 o'clock, so -90 is 12 o'clock. Sweeps of 90 and 270
		// give the ranges -90..0 and 0..270.
		float from = -90;
		for (PercentSlice slice : slices) {
			slice.setRange(from, from + slice.getSweep());
			from += slice.getSweep();
		}
		drawnSlices = slices;
		invalidate();
	}

	/**
	 * With animate set, every slice grows from 12 o'clock to its place, a few degrees per frame.
	 */
	public void animate(boolean animate) {
		if (!animate) {
			drawnSlices = slices;
			invalidate();
			return;
		}
		// New PercentSlice objects built from -90, -90 and each target are drawn instead, and only
		// these new objects are advanced by stepRunnable.
		drawnSlices = new ArrayList<>();
		for (PercentSlice slice : slices) {
			drawnSlices.add(new PercentSlice(-90, -90, slice));
		}
		// postOnAnimation runs the step on the next display frame.
		postOnAnimation(stepRunnable);
	}

	private Runnable stepRunnable = new Runnable() {
		@Override
		public void run() {
			// Each frame advances every slice not yet at its target and redraws. Once all slices
			// are there, the step redraws one last time and stops posting itself.
			boolean done = true;
			for (PercentSlice slice : drawnSlices) {
				if (!slice.isAtTarget()) {
					slice.animate();
					done = false;
				}
			}
			invalidate();
			if (!done) {
				postOnAnimation(this);
			}
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is set to the width offered, making the view square whatever height the
		// parent allows.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, width);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The diameter is the smaller inner side after padding, and the circle is centred in that
		// space. A 300x300 view with padding 10 on every side gives size 280 at left 10, top 10.
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		oval.set(left, top, left + size, top + size);
		float radius = size / 2;

		for (PercentSlice slice : drawnSlices) {
			// Slices without votes are neither painted nor labelled.
			if (!slice.hasVotes()) {
				continue;
			}
			slicePaint.setColor(slice.getVotes());
			canvas.drawArc(oval, slice.getFrom(), slice.getSweep(), true, slicePaint);
		}
		for (PercentSlice slice : drawnSlices) {
			// Slices narrower than 15 degrees, about 4 percent of the circle, get no label.
			if (!slice.hasVotes() || slice.getSweep() < 15) {
				continue;
			}
			// The label sits at two thirds of the radius, in the middle of the slice.
			double middle = Math.toRadians(slice.getFrom() + slice.getSweep() / 2);
			float x = oval.centerX() + (float) (Math.cos(middle) * radius * 2 / 3);
			// ascent is negative, so subtracting half of descent plus ascent moves the baseline
			// down until the text is centred vertically on the point.
			float y = oval.centerY() + (float) (Math.sin(middle) * radius * 2 / 3) - (textPaint.descent() + textPaint.ascent()) / 2;
			canvas.drawText(slice.formatPercent(), x, y, textPaint);
		}
	}
}

package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.melvovio.app.modules.floorplan2.IndoorRouter.RoutePoint;
import com.melvovio.app.utils.ThemeColors;

import java.util.List;

/**
 * Overlay over the floor plan that draws the computed route. Route points are in map units; they
 * are divided by initScale to get bitmap pixels and then mapped through the image matrix.
 */
public class PathDrawer extends View {

	private List<RoutePoint> path;
	private String mapId;
	private Matrix matrix = new Matrix();
	private float initScale = 1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PathDrawer(Context context) {
		this(context, null);
	}

	public PathDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
	}

	public void setPath(List<RoutePoint> path, String mapId) {
		this.path = path;
		this.mapId = mapId;
		invalidate();
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
		invalidate();
	}

	public void setinitScale(float initScale) {
		this.initScale = initScale;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (path == null || matrix == null) {
			return;
		}
		paint.setColor(ThemeColors.getColor("buttonBackgroundColor"));
		Path line = new Path();
		boolean drawing = false;
		float[] point = new float[2];
		for (RoutePoint p : path) {
			// Only the stretches on the shown map are drawn.
			if (!p.mapId.equals(mapId)) {
				drawing = false;
				continue;
			}
			point[0] = p.x / initScale;
			point[1] = p.y / initScale;
			matrix.mapPoints(point);
			if (drawing) {
				line.lineTo(point[0], point[1]);
			} else {
				line.moveTo(point[0], point[1]);
				drawing = true;
			}
		}
		canvas.drawPath(line, paint);
	}
}

/*
 * Base map marker that holds a point in image coordinates and the view that shows it. Callers
 * build and attach the view with addMarker, then call position again with the image matrix
 * whenever the image pans or zooms, and call removeMarker to detach it. The default view is an
 * ImageView of the given icon, anchored by its bottom centre.
 */
package com.melvovio.app.modules.floorplan2;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.HtmlText;

public class MapMarker {
	public float x, y;
	public View markerView;
	public BaseFragment fragment;
	public String type;

	public MapMarker(BaseFragment fragment, float x, float y,float scale) {
		this.fragment = fragment;
		// Coordinates are stored divided by scale; position later multiplies them by the live
		// matrix scale.
		this.x = x/scale;
		this.y = y/scale;
		type = "marker";
	}

	public MapMarker(BaseFragment fragment, DataRow row, String xKey, String yKey,float scale) {
		this.fragment = fragment;
		// Float.parseFloat throws on text that is not a number, so a row with a non-numeric
		// coordinate fails construction.
		x = Float.parseFloat(row.getString(xKey))/scale;
		y = Float.parseFloat(row.getString(yKey))/scale;
		// type holds the text form of the whole row rather than a fixed name.
		type = row.toString();
	}

	public void onClick() {

	}

	/**
	 * Straight-line distance, measured in the stored coordinates that were already divided by
	 * scale.
	 */
	public Float distanceTo(float _x, float _y) {
		float dx = (_x - x);
		float dy = (_y - y);

		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public void addMarker(ViewGroup vgOverlay, Bitmap markerIcon,
			Matrix matrix) {
		// A detached fragment has no activity, so no view is built and markerView keeps its
		// previous value.
		if(fragment==null) return;
		if(fragment.getActivity()==null) return;
		try{
			ImageView img = new ImageView(fragment.getActivity());
			img.setImageBitmap(markerIcon);
			img.setScaleType(ImageView.ScaleType.MATRIX);

			// markerView must be set before position is called, because position writes its layout
			// params.
			markerView = img;
			markerView.setTag(this);

			position(matrix);

			vgOverlay.addView(markerView);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public float matrixValue(Matrix matrix, int i) {
		if (matrix == null) {
			// Without a matrix, every entry reads as 1, the translations included.
			return 1;
		}
		float[] values = new float[9];
		matrix.getValues(values);
		return values[i];
	}

	public void position(Matrix matrix) {

		float currentScale = matrixValue(matrix, Matrix.MSCALE_X);
		float currentTransX = matrixValue(matrix, Matrix.MTRANS_X);
		float currentTransY = matrixValue(matrix, Matrix.MTRANS_Y);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		int height = HtmlText.dpToPx(30, fragment.getActivity());
		int width = HtmlText.dpToPx(20,fragment.getActivity());

		// bottom centre of the marker sits on the point
		int marginX = (int) (x * currentScale + currentTransX - (width / 2));
		int marginY = (int) (y * currentScale + currentTransY - height);

		lp.setMargins(marginX, marginY, 0, 0);

		markerView.setLayoutParams(lp);
	}

	public void removeMarker() {
		if(markerView != null && markerView.getParent()!=null) {
			((ViewGroup)markerView.getParent()).removeView(markerView);
		}
		// The reference is cleared even when the view had no parent, so a later position call
		// needs a new addMarker first.
		markerView = null;
	}
}

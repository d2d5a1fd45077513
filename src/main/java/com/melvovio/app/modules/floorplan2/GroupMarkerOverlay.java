/*
 * A round numbered marker. addMarker inflates a view whose text is the integer label, centres it
 * on the point through position, and adds it to the overlay when one is given.
 */
package com.melvovio.app.modules.floorplan2;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.HtmlText;

public class GroupMarkerOverlay extends MapMarker {
	private int label;
	private float scale;

	public GroupMarkerOverlay(BaseFragment frag, float x, float y,float scale,int label) {
		super(frag, x, y,scale);
		this.scale = scale;
		this.label=label;
	}

	@Override
	public void addMarker(ViewGroup vgOverlay, Bitmap markerIcon, Matrix matrix) {
		markerView = LayoutInflater.from(fragment.getActivity()).inflate(
				R.layout.marker_subfloorplan, vgOverlay,false);
		markerView.setTag(this);

		TextView descr = (TextView) markerView.findViewById(R.id.name);
		// Appending an empty string turns the int into its decimal text, so 7 shows as "7".
		descr.setText(label+"");

		position(matrix);

		if(vgOverlay!=null){
			// Any failure while adding the view, such as the view already having a parent, is
			// printed and ignored, and the marker stays unattached.
			try{
				vgOverlay.addView(markerView);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void position(Matrix matrix) {
		float currentScale = matrixValue(matrix, Matrix.MSCALE_X);
		float currentTransX = matrixValue(matrix, Matrix.MTRANS_X);
		float currentTransY = matrixValue(matrix, Matrix.MTRANS_Y);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Unlike the pin markers, this 35 dp square is centred on the point. If size is 70 px, the
		// view starts 35 px left of the point and 35 px above it.
		int size = HtmlText.dpToPx(35, fragment.getActivity());

		int marginX = (int) (x * currentScale + currentTransX - (size / 2));
		int marginY = (int) (y * currentScale + currentTransY - (size / 2));

		lp.setMargins(marginX, marginY, 0, 0);

		markerView.setLayoutParams(lp);
	}
}

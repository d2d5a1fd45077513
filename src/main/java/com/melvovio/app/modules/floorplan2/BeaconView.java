/*
 * A floor-plan marker that links to another map. addMarker inflates a labelled view that shows the
 * title of the map row whose id is mapId. position pins that view over the zoomed image, and a tap
 * opens the floorplan screen for that map. The event, map, start and end ids given to the
 * constructor are passed on unchanged as intent extras.
 */
package com.melvovio.app.modules.floorplan2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.HtmlText;

public class BeaconView extends MapMarker implements View.OnClickListener{
	private String mapId,eventId,startId,endId;
	
	public BeaconView(BaseFragment frag,float xpos,float ypos,float scale,String mapId,String eventId, String startId,String endId){
		super(frag,xpos,ypos,scale);
		this.mapId = mapId;
		this.eventId = eventId;
		this.startId = startId;
		this.endId = endId;
	}
	
	@Override
	public void addMarker(ViewGroup vgOverlay, Bitmap markerIcon, Matrix matrix) {
		
		// The overlay is used only as the inflation parent; with attachToRoot false the view is
		// added explicitly after it has been positioned.
		markerView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.marker_nextfloorplan, vgOverlay,false);
		// The tag lets code that holds only the view get back to this marker.
		markerView.setTag(this);
		DataRow map = DatabaseHelper.queryFirst("map", "id",mapId);
		TextView descr = (TextView) markerView.findViewById(R.id.name);
		descr.setText(map.getString("title"));

		// Layout params are set before addView, so the marker appears at its spot on its first
		// layout.
		position(matrix);

		vgOverlay.addView(markerView);
		markerView.setOnClickListener(this);
	}
	
	@Override
	public void position(Matrix matrix) {

		float currentScale = matrixValue(matrix, Matrix.MSCALE_X);
		float currentTransX = matrixValue(matrix, Matrix.MTRANS_X);
		float currentTransY = matrixValue(matrix, Matrix.MTRANS_Y);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// The 100 by 40 dp box only sets the anchor offset; the params themselves stay
		// WRAP_CONTENT.
		int height = HtmlText.dpToPx(40, fragment.getActivity());
		int width = HtmlText.dpToPx(100,fragment.getActivity());

		// The bottom centre of the box sits on the point. With scale 2, translation 50, x 100 and
		// a width of 200 px, marginX is 100*2+50-100 = 150.
		int marginX = (int) (x * currentScale + currentTransX - (width / 2));
		int marginY = (int) (y * currentScale + currentTransY - height);

		lp.setMargins(marginX, marginY, 0, 0);

		markerView.setLayoutParams(lp);
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		i.putExtra("eventid", eventId);
		i.putExtra("mapid", mapId);
		i.putExtra("startId", startId);
		i.putExtra("endId", endId);
		// The map title is read again here to become the title of the destination screen.
		FormNavigator.navigateToClassName(fragment.getActivity(), i, FormNavigator.floorplanClass, DatabaseHelper.queryFirst("map", "id",mapId).getString("title"));
	}
}

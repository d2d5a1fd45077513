/*
 * Builds the marker list for one map off the UI thread. run reads child maps, then exhibitors,
 * then session locations from the local database, wraps each row in a marker, and hands the whole
 * list to the callback. The callback runs on the loader thread, not on the thread that created the
 * loader, so any view work inside it has to be posted.
 */
package com.melvovio.app.modules.floorplan2;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class MarkerLoader extends Thread{
	private ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
	private BaseFragment fragment;
	private LoadCallback callback;
	private String mapId,eventId;
	private float scale;
	
	public MarkerLoader(BaseFragment frag,LoadCallback callback,String mapId,String eventId,float scale){
		fragment = frag;
		this.callback=callback;
		this.mapId=mapId;
		this.eventId=eventId;
		this.scale = scale;
	}
	
	@Override
	public void run() {
		super.run();
		
		List<DataRow> subFloors = DatabaseHelper.queryAll("map", "parentId", mapId);
		for (DataRow dataRow : subFloors) {
			markers.add(new GroupMarker(fragment, dataRow, "x", "y",scale));
		}

		List<DataRow> exhibitorLocations = DatabaseHelper.queryAll("exhibitors", "mapid", mapId);
		for (DataRow exhibitor : exhibitorLocations) {
			MapMarker marker = new ExhibitorMarker(fragment, exhibitor, "x1", "y1",scale);
			// Exhibitors with either coordinate exactly zero are treated as not placed and are
			// skipped.
			if (marker != null && marker.x != 0f && marker.y != 0f)
				markers.add(marker);
		}
		
		// GROUP BY location keeps one row per distinct location, so several sessions in one room
		// give a single marker.
		List<DataRow> sessionLocations = DatabaseHelper.queryRaw(
				String.format("SELECT * FROM sessions WHERE mapid == '%1$s' GROUP BY location", escapeSql(mapId)));
		for (DataRow session : sessionLocations) {
			MapMarker marker = new SessionMarker(fragment, session, "xpos", "ypos",scale);
			if (marker != null && marker.x != 0f && marker.y != 0f)
				markers.add(marker);
		}
		
		if(callback!=null){
			callback.onMarkersLoaded(markers);
		}
	}

	// Doubles single quotes so the value can sit inside a SQL string literal
	private static String escapeSql(String value) {
		// For example, O'Hare becomes O''Hare; null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	public interface LoadCallback{
		public void onMarkersLoaded(ArrayList<MapMarker> markers);
	}
}

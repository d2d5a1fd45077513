/*
 * A map marker that reads a map id, event id and title from its data row, then opens the map form
 * with them. A tap runs the base click handling first. It then passes the ids and a flag asking to
 * keep the current selection. openWithGroups sends the same extras, optionally adding group ids.
 */
package com.melvovio.app.modules.floorplan2;

import android.content.Intent;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.DataRow;

import java.util.ArrayList;

public class GroupMarker extends MapMarker {
	public String mapId;
	public String eventId;
	public String title;
	
	public GroupMarker(BaseFragment fragment, DataRow row, String textColor, String background, float scale) {
		super(fragment, row, textColor, background, scale);
		
		// The values are read once here, so later changes to the row don't reach this marker.
		mapId = row.get("id");
		eventId = row.get("eventid");
		title = row.get("title");
		
	}
	
	@Override
	public void onClick() {
		super.onClick();
		
		Intent i = new Intent();
		i.putExtra("mapid", mapId);
		i.putExtra("eventid", eventId);
		i.putExtra("doNotRemoveSelection", true);
		FormNavigator.navigate(fragment.getActivity(), i, FormNavigator.MAP, title);
	}

	/**
	 * Unlike onClick, this skips super.onClick(). A null list leaves out the groupid extra
	 * entirely.
	 */
	public void openWithGroups(ArrayList<String> groupids) {
		Intent i = new Intent();
		i.putExtra("mapid", mapId);
		i.putExtra("eventid", eventId);
		i.putExtra("doNotRemoveSelection", true);
		if (groupids != null) {i.putExtra("groupid", groupids);}
		FormNavigator.navigate(fragment.getActivity(), i, FormNavigator.MAP, title);
	}
}

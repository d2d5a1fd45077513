/*
 * Shows the exhibitors of one event, read from the local exhibitors table, and hands the chosen
 * exhibitor's id back to the caller. onActivityCreated reads the event id from the "eventid"
 * argument and runs the query unless the view was reused. The root view is cached in a field, so a
 * reused view keeps its adapter and is not queried again. A tap sets an OK result that carries the
 * id, then navigates back.
 */
package com.melvovio.app.modules.exhibitors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ItemLoader;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.views.SearchMenu;

import java.util.ArrayList;

public class ExhibitorListFragment extends BaseListFragment {
	
	private View rootView;
	private boolean viewReused;
	
	private String eventId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The options menu must be requested here, or onCreateOptionsMenu is never called and the
		// search menu does not appear.
		this.setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		new SearchMenu(this).setupSearchMenu(menu, inflater);
		
		super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// If the cached view is not attached to a parent, a new one is inflated. Otherwise it is
		// detached from its old parent so it can be returned again, and viewReused makes
		// onActivityCreated skip the reload.
		if (AppUtils.isNotInViewGroup(rootView)) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
	        ((ViewGroup) rootView.getParent()).removeView(rootView);
	        viewReused = true;
		}
	    return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		eventId = getArguments().getString("eventid");
		
		if (!viewReused) {
			loadExhibitors();
		}
	}
	
	private void loadExhibitors() {
		// escape quotes so the id cannot break out of the SQL string literal
		String safeEventId = eventId == null ? null : eventId.replace("'", "''");
		// Only exhibitors with non-zero x1 and y1 and a mapid other than '0' are listed, one row
		// per exhibitor id, sorted by name.
		String fullQuery = "SELECT id, name, booth, imageurl, order_value "
				+ "FROM exhibitors "
				+ "WHERE exhibitors.eventid == '" + safeEventId + "' AND x1 != 0 AND y1 != 0 AND mapid != '0' "
				+ "GROUP BY exhibitors.id "
				+ "ORDER BY name";
		ArrayList<Object> items = ItemLoader.getList(fullQuery, new ItemLoader.ItemTemplate("name", "booth", "imageurl"));
		
		ListItem.ListItemAdapter adapter = new ListItem.ListItemAdapter(getActivity(), items, 1);
		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object orig = l.getItemAtPosition(position);
		// Only ListItem rows lead to a selection. Any other row object just goes on to the
		// superclass handler.
		if (orig instanceof ListItem) {
			ListItem li = (ListItem) orig;
			selectExhibitor(li.getId());
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	private void selectExhibitor(String id) {
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		// The result must be set before goBack so that the caller receives the id.
		setResult(Activity.RESULT_OK, intent);
		FormNavigator.goBack(this);
	}
}

/*
 * Lists places sorted by title, ignoring case, and opens a place's detail on tap. The list holds
 * either every place under one parent or only the places in named groups. parentId and groupNames
 * choose the query in loadPlaces. They are set by create, by the "parentid" argument, or by
 * setGroupNames, which reloads at once when the view exists. onCreateView reuses one root view,
 * and onActivityCreated loads only on the first build.
 */
package com.melvovio.app.modules.map;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;
import java.util.List;

/**
 * The list tab of the places screen: the same places PlacesMapFragment puts on the map, by title.
 */
public class MapListFragment extends BaseListFragment {

	private String parentId;
	private ArrayList<String> groupNames;

	/**
	 * parentId and groupNames live only in fields, not in the arguments Bundle. onActivityCreated
	 * reads "parentid" from the arguments when parentId is still null.
	 */
	public static MapListFragment create(String parentId, ArrayList<String> groupNames) {
		MapListFragment fragment = new MapListFragment();
		fragment.parentId = parentId;
		fragment.groupNames = groupNames;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
			viewRecreated = true;
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Opened on its own the parent comes from the arguments, as for PlacesTabsFragment.
		if (parentId == null && getArguments() != null) {
			parentId = getArguments().getString("parentid");
		}
		// A rebuilt view keeps its adapter instead of querying again.
		if (!viewRecreated) {
			loadPlaces();
		}
	}

	/**
	 * A null list shows every place under parentId; otherwise the places in any of the named groups.
	 */
	public void setGroupNames(ArrayList<String> groupNames) {
		this.groupNames = groupNames;
		// Before the view exists only the field changes, and the first onActivityCreated loads
		// with it.
		if (getView() != null) {
			loadPlaces();
		}
	}

	private void loadPlaces() {
		List<DataRow> rows;
		if (groupNames == null) {
			// Every place whose parentId equals this fragment's parentId, ordered by title
			// ignoring case.
			rows = DatabaseHelper.queryAll(false, "places", null, "parentId = ?",
					new String[]{String.valueOf(parentId)}, null, null, "title COLLATE NOCASE", null);
		} else {
			// One placeholder per group name, so each name is bound as an argument and never
			// pasted into the SQL. Three names give "?,?,?". An empty list gives "IN ()", which
			// SQLite accepts and which matches no place.
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < groupNames.size(); i++) {
				marks.append(i == 0 ? "?" : ",?");
			}
			// Selects places linked through groupitems to any group whose name is in the list. A
			// place in two chosen groups appears once, because the outer query reads from places.
			rows = DatabaseHelper.queryAll(false, "places", null,
					"id IN (SELECT itemid FROM groupitems WHERE groupid IN (SELECT id FROM groups WHERE name IN (" + marks + ")))",
					groupNames.toArray(new String[0]), null, null, "title COLLATE NOCASE", null);
		}

		ArrayList<Object> items = new ArrayList<Object>();
		for (DataRow row : rows) {
			String title = row.getString("title");
			// Blank titles are kept as they are; other titles lose their HTML markup and go
			// through HtmlText.normalize.
			if (!TextHelper.isBlank(title)) {
				title = HtmlText.normalize(Html.fromHtml(title).toString());
			}
			// The place's id becomes the ListItem id that onListItemClick passes on as the "id"
			// extra.
			items.add(new ListItem(row.getString("id"), title, row.getString("addr"), null, row.getString("imageurl")));
		}

		ListItem.ListItemAdapter adapter = new ListItem.ListItemAdapter(getActivity(), items, R.drawable.l_def_exhibitors);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		// Only ListItem rows open a detail; the detail screen reads the place by the "id" extra.
		if (item instanceof ListItem) {
			Intent intent = new Intent();
			intent.putExtra("id", ((ListItem) item).getId());
			FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.PLACE_DETAIL,
					Localization.getLocalizedValue(getActivity(), "place_title_detail"));
		}
	}
}

/*
 * A list screen that loads rows with ItemLoader from a query and field names passed in its
 * arguments, shows them through a ListItemAdapter, and adds a search menu. Tapping a row opens a
 * detail form chosen by the table named in the row's "table:rowid" value. The inherited rootView
 * and viewRecreated fields keep one view across view recreation, so the list is loaded only on the
 * first pass.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ItemLoader;
import com.melvovio.app.utils.ItemLoader.ItemTemplate;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.SearchMenu;
import com.melvovio.app.BaseListFragment;

import java.util.ArrayList;

public class ItemListFragment extends BaseListFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this flag Android never calls onCreateOptionsMenu, so the search menu would not
		// appear.
		setHasOptionsMenu(true);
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

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			// The kept view must leave its old parent first, because Android throws when a view
			// that still has a parent is added to a new container.
			viewRecreated = true;
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A reused view already holds its adapter, so the load and adapter setup are skipped.
		if (!viewRecreated) {

			Bundle args = getArguments();
			String query = args.getString("query");
			String item1 = args.getString("text");
			String item2 = args.getString("sub1");
			String item3 = args.getString("sub2");
			String faviconfield = args.getString("image");
			int defaultfaviconid = args.getInt("defaultimage");
			int listlayout = args.getInt("layout");

			ArrayList<Object> data = ItemLoader.load(query, new ItemTemplate(
					item1, item2, item3, faviconfield, true), true);
			ListItem.ListItemAdapter ad = new ListItem.ListItemAdapter(
					getActivity(), data, defaultfaviconid, true);
			// getInt returns 0 when "layout" is absent, so the adapter keeps its default row
			// layout.
			if (listlayout != 0)
				ad.setLayoutResource(listlayout);
			setListAdapter(ad);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object obj = l.getItemAtPosition(position);
		if (obj instanceof ListItem) {
			// value has the form "table:rowid"
			String ref = ((ListItem) obj).getValue();
			// For example, "catalog:42" gives table "catalog" and row id "42".
			String fromTable = ref.split(":")[0];
			String rowid = ref.split(":")[1];

			Intent i = new Intent();
			// The row id travels as a String extra under "id".
			i.putExtra("id", rowid);
			// A table other than these four opens nothing.
			if (fromTable.equals("exhibitors")) {
				FormNavigator.navigateToClassName(getActivity(), i,
						FormNavigator.EXHIBITORS,
						Localization.getLocalizedValue(
								getActivity(), "exhibitor_title_detail"));
			} else if (fromTable.equals("catalog")) {
				FormNavigator.navigateToClassName(getActivity(), i,
						FormNavigator.CATALOG,
						Localization.getLocalizedValue(
								getActivity(), "catalog_title_detail"));
			} else if (fromTable.equals("attendees")) {
				FormNavigator.navigateToClassName(getActivity(), i,
						FormNavigator.ATTENDEES,
						Localization.getLocalizedValue(
								getActivity(), "attendee_title_detail"));
			} else if (fromTable.equals("sessions")) {
				FormNavigator.navigateToClassName(getActivity(), i,
						FormNavigator.SESSIONS,
						Localization.getLocalizedValue(
								getActivity(), "session_title_detail"));
			}
		}
	}

}

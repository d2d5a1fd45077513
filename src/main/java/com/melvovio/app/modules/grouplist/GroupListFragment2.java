/*
 * Lists the child groups of one parent group from the local database, and turns the list into a
 * multiple-choice list when any listed group has no subgroups. In that case the checked group ids
 * are kept as one comma-joined string under "selecteditems" in the "multiplechoice" shared
 * preferences. onActivityCreated reads the arguments into fields before calling loadItems, which
 * builds the query, loads the items, checks each group for subgroups and picks the adapter.
 * Tapping a group that has subgroups opens another group list for it, and Done navigates up to the
 * calling screen with the selection kept.
 */
package com.melvovio.app.modules.grouplist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ItemLoader;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.SectionListAdapter;
import com.melvovio.app.views.SearchMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupListFragment2 extends BaseListFragment {

	private String parentType;
	private String typeId;
	private String eventId;
	private String callerClass;
	/**
	 * Menu item id given to Done in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private final int doneMenuId = 64;
	private SharedPreferences selectionPrefs;
	private String mapId;
	private SectionListAdapter adapter;
	/**
	 * Set by loadItems and read by onListItemClick to ignore taps on childless groups.
	 */
	private boolean hasLeafGroups;

	@Override
	public void onResume() {
		super.onResume();

		AnalyticsTracker.instance.trackPage("launcher", getArguments().getString("launcherid", null));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		adapter = null;
		// With rootView cleared, the next onCreateView inflates a new layout instead of reusing
		// the old one.
		rootView = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		SearchMenu s = new SearchMenu(this);
		s.setupSearchMenu(menu, inflater);
		menu.add(0, doneMenuId, 0, "Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == doneMenuId) {
			try {
				// The up intent names callerClass so navigating up returns to the calling screen,
				// and it sets doNotRemoveSelection; if navigation throws, the activity is finished
				// instead.
				Intent upIntent = new Intent(getActivity(), BaseActivity.class);
				upIntent.putExtra("clazz", callerClass);
				upIntent.putExtra("eventid", eventId);
				upIntent.putExtra("doNotRemoveSelection", true);
				if (mapId != null) {
					upIntent.putExtra("mapid", mapId);
				}
				NavUtils.navigateUpTo(getActivity(), upIntent);
			} catch (Exception e) {
				getActivity().finish();
				e.printStackTrace();
			}
		}

		// Reached for every item, Done included.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A kept rootView still attached to a parent is detached so it can be returned again, and
		// viewRecreated marks the reuse.
		if (AppUtils.isNotInViewGroup(rootView)) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			((ViewGroup) rootView.getParent()).removeView(rootView);
			viewRecreated = true;
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle extras = getArguments();
		// Missing arguments fall back to "parentid" and "0"; hasItemImages picks its query by
		// parentType.
		parentType = extras.getString("type", "parentid");
		typeId = extras.getString("typeid", "0");
		eventId = extras.getString("eventid");
		callerClass = extras.getString("callerClazz");

		// Mode 0 is Context.MODE_PRIVATE.
		selectionPrefs = getActivity().getSharedPreferences("multiplechoice", 0);

		mapId = extras.getString("mapid", null);

		ModuleLoader.setupListView(this, ModuleLoader.getModule("2", "list", null));

		getListView().setFastScrollEnabled(false);

		loadItems();
	}

	private void loadItems() {

		String query = buildGroupQuery();

		final ArrayList<?> items = ItemLoader.load(query, new ItemLoader.ItemTemplate("text", "sub1", "sub2", "premium", "img", false, null, "childcount"), false);

		String itemType = "";
		// Reset before each scan so a reload starts from no leaf groups.
		hasLeafGroups = false;

		for (Object o : items) {
			if (o instanceof ListItem) {
				ListItem i = (ListItem) o;
				String fullId = i.getId();
				// Ids come from buildGroupQuery as "group:<id>", so "group:17" gives type "group"
				// and id "17"; itemType ends up holding the last item's type.
				itemType = fullId.split(":")[0];
				if (itemType.equals("group")) {
					String itemId = fullId.split(":")[1];
					// Counts the groups whose parentid is this id, one query per group; zero marks
					// a leaf group.
					int itemCount = DatabaseHelper.countRows("groups", "parentid", itemId);
					if (itemCount == 0) {
						hasLeafGroups = true;
					}
				}
			}
		}

		// A group without subgroups turns the list into a multiple-choice list
		if (hasLeafGroups) {
			adapter = new SectionListAdapter(getActivity(), items, new SectionListAdapter.SelectionListener() {
				@Override
				public void onSelectionChanged(List<String> ids) {
					ArrayList<String> sd = new ArrayList<String>(Arrays.asList(selectionPrefs.getString("selecteditems", "").split(",")));

					// Only groups on this list are touched, so selections made in other lists
					// stay. For example, with "group:3,group:9" stored, this list holding group:3
					// and group:4, and ids [group:4], group:3 is removed, group:4 is added and
					// group:9 is kept, giving "group:9,group:4".
					for (Object o : items) {
						if (o instanceof ListItem) {
							ListItem i = (ListItem) o;
							String fullId = i.getId();
							String type = fullId.split(":")[0];
							if (type.equals("group")) {
								if (sd.contains(fullId) && ids.contains(fullId)) {
									continue;
								}
								if (sd.contains(fullId)) {
									sd.remove(fullId);
								} else if (ids.contains(fullId)) {
									sd.add(fullId);
								}
							}
						}
					}

					// commit writes synchronously before the listener returns.
					selectionPrefs.edit().putString("selecteditems", TextUtils.join(",", sd)).commit();
				}
			}, true);
			// Restores the checked state from the stored string when the list is built.
			ArrayList<String> sd = new ArrayList<String>(Arrays.asList(selectionPrefs.getString("selecteditems", "").split(",")));
			adapter.setSelectedIds(sd);
			setListAdapter(adapter);
		} else if (itemType.equals("group")) {
			int resource = 0;
			if (hasItemImages()) {
				// The default image is given only when some item has an image.
				resource = R.drawable.l_def_exhibitors;
			}
			setListAdapter(new ListItem.ListItemAdapter(getActivity(), items, resource));
		}
	}

	private boolean hasItemImages() {

		List<DataRow> dataRows = null;
		// For a parent id, the count covers child groups plus catalog, exhibitor and attendee
		// items linked through groupitems. UNION drops equal rows, so the sum may be lower than
		// the true count, but it is zero only when every count is zero, which is all the caller
		// tests.
		if (parentType.equals("parentid")) {
			StringBuilder query = new StringBuilder();
			query.append("SELECT SUM(num) AS total FROM (");
			query.append("SELECT COUNT(groups.imageurl) AS num FROM groups ");
			query.append("WHERE parentid = '%1$s' ");
			query.append("AND imageurl IS NOT NULL ");
			query.append("AND imageurl != ''");
			query.append(" UNION ");
			query.append("SELECT COUNT(catalog.imageurl) AS num FROM catalog ");
			query.append("INNER JOIN groupitems ON catalog.id = groupitems.itemid ");
			query.append("WHERE  groupitems.groupid = '%1$s' ");
			query.append("AND imageurl IS NOT NULL ");
			query.append("AND imageurl != ''");
			query.append(" UNION ");
			query.append("SELECT COUNT(exhibitors.imageurl) AS num FROM exhibitors ");
			query.append("INNER JOIN groupitems ON exhibitors.id = groupitems.itemid ");
			query.append("WHERE  groupitems.groupid = '%1$s' ");
			query.append("AND imageurl IS NOT NULL ");
			query.append("AND imageurl != ''");
			query.append(" UNION ");
			query.append("SELECT COUNT(attendees.imageurl) AS num FROM attendees ");
			query.append("INNER JOIN groupitems ON attendees.id = groupitems.itemid ");
			query.append("WHERE  groupitems.groupid = '%1$s' ");
			query.append("AND imageurl IS NOT NULL ");
			query.append("AND imageurl != ''");
			query.append(")");

			dataRows = DatabaseHelper.queryRaw(String.format(query.toString(), escapeSql(typeId)));
		} else {
			StringBuilder query = new StringBuilder();
			query.append("SELECT COUNT(groups.imageurl) AS total ");
			query.append("FROM groups ");
			query.append("INNER JOIN groupitems ON groupitems.groupid == groups.id ");
			query.append("AND groupitems.itemid == '%1$s' ");
			query.append("WHERE imageurl IS NOT NULL ");
			query.append("AND imageurl != ''");

			dataRows = DatabaseHelper.queryRaw(String.format(query.toString(), escapeSql(typeId)));
		}

		DataRow dataRow = dataRows.get(0);
		// The SUM or COUNT comes back as text, so it is compared with "0".
		String total = dataRow.get("total");

		return !total.equals("0");
	}

	private String buildGroupQuery() {
		StringBuilder sb = new StringBuilder();
		// count(g2.id) skips the NULLs of the LEFT JOIN, so a group with no subgroups gets
		// "childcount:0".
		sb.append("SELECT 'group:' || groups.id AS id, groups.name AS text, '' AS sub1, ");
		sb.append("'' AS sub2, groups.imageurl AS img, groups.order_value AS order_value, '' AS premium, 'childcount:' || count(g2.id) as childcount ");
		sb.append("FROM groups ");
		sb.append("LEFT JOIN groups g2 ON groups.id = g2.parentid ");
		sb.append("WHERE groups.parentid == '" + escapeSql(typeId) + "' ");
		sb.append("GROUP BY groups.id ");
		// Higher order_value comes first, and ties are sorted by name ignoring case.
		sb.append("ORDER BY groups.order_value DESC, text COLLATE NOCASE");

		return sb.toString();
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// For example, O'Neil becomes O''Neil; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Object o = l.getItemAtPosition(position);
		if (o instanceof ListItem) {
			ListItem item = (ListItem) o;

			String fullId = item.getId();
			String type = fullId.split(":")[0];
			String itemId = fullId.split(":")[1];

			if (type.equals("group")) {
				// In multiple-choice mode a tap on a group without subgroups opens nothing.
				if (hasLeafGroups && item.tags.contains("childcount:0")) {
					return;
				}

				// The next list is opened with this group as its parent and keeps eventId and
				// callerClass, so its Done returns to the same caller.
				Intent groupsActivity = new Intent();
				groupsActivity.putExtra("type", "parentid");
				groupsActivity.putExtra("typeid", itemId);
				groupsActivity.putExtra("eventid", eventId);
				groupsActivity.putExtra("callerClazz", callerClass);
				DataRow i = DatabaseHelper.queryFirst("groups", "id", itemId);
				// loggingpath is passed on only when the group row has one.
				if (i.has("loggingpath")) {
					groupsActivity.putExtra("loggingpath", i.get("loggingpath"));
				}

				FormNavigator.navigate(getActivity(), groupsActivity, FormNavigator.TARGET_GROUPS, item.getTitle(), FormNavigator.NavigationMode.ActivityChild, false);
			}
		}
	}
}

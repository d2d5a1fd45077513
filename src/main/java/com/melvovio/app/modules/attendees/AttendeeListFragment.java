/*
 * Shows an event's or a session's attendees from the local database as one scrolling list, in
 * which String entries act as letter separators and ListItem entries are attendee cells. Two
 * loaders, loadAttendeesByName and loadAttendeesByCompany, each run a query on a worker thread and
 * build that mixed list. Each then stores a new AttendeeAdapter in the shared adapter field and
 * posts message 0 to the handler, which binds the adapter on the main thread and sets up the empty
 * state. Category selections saved under "selecteditems" in the "multiplechoice" preferences
 * narrow the queries, and the sort menu items flip two ordering flags before reloading. When
 * LauncherHelper reports offline attendees for the event, the table starts empty and is refilled
 * from the attendees/search API on each search submission, after which message 1 runs both loaders
 * again.
 */
package com.melvovio.app.modules.attendees;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.LetterFolder;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TitleUtils;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.SearchMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle order matters here. onCreate clears or keeps the selection, onCreateView builds the
 * view and the progress dialog, onActivityCreated reads eventid and sessionid, and onResume starts
 * loading. The loaders rely on rootView, progressDialog and eventId being set by those earlier
 * steps.
 */
public class AttendeeListFragment extends BaseListFragment
{
	/**
	 * The Handler is built with the no-argument constructor, so it binds to the looper of the
	 * thread that constructs the fragment, normally the main thread. Messages sent from the worker
	 * threads are therefore handled where views and dialogs may be touched.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Message 1 comes only from the search listener, after the server response has been
			// stored. It reloads both lists, and each list later posts message 0.
			if (msg.what == 1)
			{
				loadAttendeesByName();
				loadAttendeesByCompany();

				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
			else
			{
				// Message 0 comes from a loader once adapter holds a freshly built list. The
				// fragment may have lost its view in the meantime, and then nothing is touched.
				if (getView() == null)
					return;

				// A new adapter starts with every item visible, so any text still in the
				// SearchView is reapplied to it. Filtering completes asynchronously, so
				// publishResults narrows the list after it is bound below.
				if(searchHelper != null){
					SearchView search = searchHelper.getSearchView();
					if(search != null){
						CharSequence query = search.getQuery();
						if(query.length() > 0){
							adapter.getFilter().filter(query);
						}
					}
				}

				bindAdapter(adapter);
				// The empty state depends on the mode. With offline attendees the table holds only
				// search results, so an empty list asks the user to start typing, in larger text;
				// otherwise it reports that there are no items. The count is taken before any
				// pending filter completes.
				if (adapter.getCount() == 0)
				{
					
					getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
					if (LauncherHelper.isOfflineAttendeesEnabled(eventId))
					{
						((TextView)getView().findViewById(R.id.empty)).setText(Localization.getLocalizedValue(getActivity(), "attendees_label_start_typing"));
						((TextView)getView().findViewById(R.id.empty)).setTextSize(30);
					}
					else
					{
						((TextView)getView().findViewById(R.id.empty)).setText(Localization.getLocalizedValue(getActivity(), "attendee_label_no_items"));
					}

				}
				else
				{
					getView().findViewById(R.id.emptycontainer).setVisibility(View.GONE);
				}

				if (progressDialog != null)
					progressDialog.dismiss();

				// After the first pass, an empty attendees table in offline mode means the last
				// server search found nobody, so an alert says so. firstLoad, which onResume sets,
				// holds the alert back for the initial load against the table that
				// onActivityCreated emptied.
				if (LauncherHelper.isOfflineAttendeesEnabled(eventId) && !firstLoad && DatabaseHelper.countRows("attendees") == 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setMessage(Localization.getLocalizedValue(getActivity(), "attendees_label_no_results"))
					.setPositiveButton(Localization.getLocalizedValue(getActivity(), "general_alert_button_ok"), null);
					builder.show();
				}

				if (firstLoad)
					firstLoad = false;
			}
		}
	};
	/**
	 * Kept across onCreateView calls so the same inflated list is reused when the fragment's view
	 * is recreated.
	 */
	View rootView;
	/**
	 * onOptionsItemSelected switches on these ids, which compiles only while they stay final with
	 * constant values. Id 2 is used directly for the clear-filters item, so none of these may take
	 * that value.
	 */
	final int categoriesItemId = 0;
	final int firstNameSortItemId = 1;
	final int companySortItemId = 4;
	/**
	 * Sets the order and the separator letters of loadAttendeesByName: true orders by the name
	 * column and then firstname, false by firstname and then name. getView also reads it to decide
	 * which line is bold.
	 */
	boolean sortByFirstName = true;
	/**
	 * Sets the order of loadAttendeesByCompany: true orders by name and then company, false by
	 * company and then name. In getView, false also makes the company line bold.
	 */
	boolean companySortAscending = true;
	MenuItem firstNameSortItem, companySortItem;
	/**
	 * Each loader shows it and the handler dismisses it. It is recreated in onCreateView and set
	 * to null in onDestroyView when it was showing.
	 */
	ProgressDialog progressDialog;
	AttendeeAdapter adapter;
	boolean viewReused;
	String eventId, sessionId, filterText;
	
	/**
	 * loadAttendeesByName sets this to false as soon as any row has a positive order_value.
	 */
	boolean orderValuesZero = true;
	SearchMenu searchHelper;
	/**
	 * Holds the last text submitted to the offline search listener and is reset to empty in
	 * onCreateView. onResume skips reloading while this or filterText holds a real value.
	 */
	String searchQuery;
	
	/**
	 * Stays true until the handler processes the first message 0 after onResume, so the no-results
	 * alert stays hidden for that first load.
	 */
	private boolean firstLoad = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		
		searchQuery = "";
		
        // A rootView that survives from an earlier view is still attached to its old container. It
        // is removed from there because a View can have only one parent, and the new container
        // could not add it while it is still attached.
        if (AppUtils.isNotInViewGroup(rootView)) {
        	rootView = inflater.inflate(R.layout.listview, container, false);
		}else {
			((ViewGroup) rootView.getParent()).removeView(rootView);
			viewReused = true;
		}

        // A fresh dialog is made for each view. It cannot be cancelled, so it stays up until code
        // dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(Localization.getLocalizedValue(getActivity(),"general_alert_message_loading"));
        progressDialog.setCancelable(false);
        
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Unless the launching intent asks to keep it, the stored category selection is emptied so
		// the list opens unfiltered. commit writes synchronously, so the loaders started later
		// read the cleared value.
		if (!getActivity().getIntent().hasExtra("doNotRemoveSelection"))
		{
			getActivity().getSharedPreferences("multiplechoice", Activity.MODE_PRIVATE).edit()
					.putString("selecteditems", "").commit();
		}

		// A non-empty title from TitleUtils is copied into the arguments before super.onCreate
		// runs.
		String title = TitleUtils.getTitle(getActivity());
		if (!title.isEmpty())
			getArguments().putString("title", title);

		super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		String title = TitleUtils.getTitle(getActivity());
		
        // The clear-filters item, id 2, is added only when TitleUtils gives a non-empty title.
        // onResume uses the same condition to rebuild the menu.
        if (!title.isEmpty()){
        	//Clear filter
			MenuItem clearFilters = menu.add(0, 2, 0, Localization.getLocalizedValue(getActivity(),"attendee_clear_filters"));
            clearFilters.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
		// Categories are offered only for the event-wide list, and only when the event's
		// attendeecategories group row has at least one child row in groups with that parentid.
		if (sessionId == null)
		{
			// Categories
			String query = "eventid == " + eventId + " AND name";
			DataRow row = DatabaseHelper.queryFirst("groups", query, "attendeecategories");
			int counted = DatabaseHelper.countRows("groups", "parentid", row.get("id"));
			
			if (counted > 0)
			{
				MenuItem item = menu.add(0, categoriesItemId, 0, Localization.getLocalizedValue(getActivity(),"attendee_action_categories"));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				item.setIcon(ViewStyler.tintIcon(getActivity(), R.drawable.icon_categories, ThemeColors.getColor("navigationColor")));
			}
		}
		
		// The company sort item gets no show-as-action setting. The first-name sort item gets one,
		// together with a tinted sort icon.
		companySortItem = menu.add(0, companySortItemId, 0, Localization.getLocalizedValue(getActivity(),"attendees_sort_company"));
		firstNameSortItem = menu.add(0, firstNameSortItemId, 0, Localization.getLocalizedValue(getActivity(),"attendees_sort_firstname"));
		firstNameSortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		firstNameSortItem.setIcon(ViewStyler.tintIcon(getActivity(), R.drawable.icon_sort, ThemeColors.getColor("navigationColor")));

		// The search menu exists only for the event-wide list. On a session list searchHelper
		// stays null, and the handler's null check then skips refiltering.
		if(sessionId == null){
			searchHelper = new SearchMenu(this);
			searchHelper.setupSearchMenu(menu, inflater);
		}
		// In offline mode, SearchView submissions go to queryListener, which asks the server
		// instead of filtering locally. With a non-empty title an empty search is submitted at
		// once, so the server fills the emptied table for the current category selection.
		if(LauncherHelper.isOfflineAttendeesEnabled(eventId))
        {
			if(sessionId == null){
				SearchView search = searchHelper.getSearchView();
				search.setOnQueryTextListener(queryListener);

				if (!title.isEmpty())
				{
					queryListener.onQueryTextSubmit("");
				}
			}
        }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Bundle b = getArguments();
		// Both values come from the fragment arguments. sessionid is absent for the event-wide
		// list, and that null drives the query and menu choices throughout.
		eventId = b.getString("eventid");
		sessionId = b.getString("sessionid");

        // On the event-wide list in offline mode, the local attendees table is emptied, so the
        // list shows only what later server searches store.
        if (sessionId == null && LauncherHelper.isOfflineAttendeesEnabled(eventId))
		{
            DatabaseHelper.getDatabase().delete("attendees", null, null);
		}
        
		ModuleLoader.attach(this, ModuleLoader.find("14", "list", null));

		if (viewReused)
		{
			
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reports the page view with the launcher id from the arguments, or null when there is
		// none.
		AnalyticsTracker.instance.trackPage("launcher", getArguments().getString("launcherid", null));

		// Each value counts as empty when it is null, empty or the literal text null. While a
		// search or a filter is active, the title and the lists are left alone, so returning to
		// the fragment keeps the narrowed results.
		boolean searchHelperIsNull = searchQuery == null || searchQuery.isEmpty() || "null".equals(searchQuery);
		boolean filterTextIsNull = filterText == null || filterText.isEmpty() || "null".equals(filterText);
		
		if (searchHelperIsNull && filterTextIsNull) {
			if (sessionId == null && LauncherHelper.isOfflineAttendeesEnabled(eventId)) {
			}
			
			String title = TitleUtils.getTitle(getActivity());
			
			// With no title from TitleUtils, the action bar uses the title of the launcher row
			// with moduletypeid 14 for the current event. With a title, the options menu is
			// rebuilt so onCreateOptionsMenu can add the clear-filters item.
			if (title.isEmpty()) {
				title = DatabaseHelper.queryFirst("launchers", 
												  "moduletypeid = '14' AND eventid",
				                                  CurrentEvent.getInstance().getEventId())
									  .get("title");
			} else {
				getActivity().invalidateOptionsMenu();
			}
			
			final ActionBar actionBar = ((TCActivity) getActivity()).getSupportActionBar();
			actionBar.setTitle(title);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setBackgroundDrawable(new BitmapDrawable(getResources(), 
			        ThemeColors.getBackgroundBitmap(getActivity())));
			
			// Reset so that the handler skips the no-results alert for this load.
			firstLoad = true;
	
			// Both loaders run in parallel, and each assigns adapter and posts message 0. The
			// handler therefore binds twice, and the list left on screen is the one built by
			// whichever thread finishes last.
			loadAttendeesByName();
			loadAttendeesByCompany();
		}
	}

    /**
     * Builds the list sorted by sortByFirstName, with separators taken from the first letter of
     * the sort column, and hands it to the handler through a new adapter. It must be called on the
     * main thread, because it shows the progress dialog before starting the worker.
     */
    public void loadAttendeesByName()
	{
		progressDialog.show();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				WeakReference<AttendeeListFragment> ctx = new WeakReference<AttendeeListFragment>(AttendeeListFragment.this);

				ListView list = (ListView) rootView.findViewById(android.R.id.list);
				list.setFastScrollEnabled(true);

				SharedPreferences spref = null;
				String selectedItems = "";

				if (ctx.get() != null && ctx.get().getContext() != null)
				{
					spref = ctx.get().getContext()
							.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
					selectedItems = spref.getString("selecteditems", "");
				}

				// The stored selection is a comma-separated list of group:-prefixed ids that may
				// begin with a comma, and this turns it into a quoted SQL list. Example:
				// ",group:12,group:15" becomes "group:12,group:15" and then "'12','15'".
				if (selectedItems.startsWith(","))
					selectedItems = selectedItems.replaceFirst(",", "");

				if (!selectedItems.equals(""))
					selectedItems = "'" + selectedItems.replaceAll("group:", "").replaceAll(",", "','") + "'";

				String append = "";
				// In both orders, rows with a larger order_value come first and the name columns
				// decide among equal values. In SQLite a NULL order_value makes order_value+1
				// NULL, which sorts last in a descending order.
				if (sortByFirstName) {
					append = "ORDER BY attendees.order_value+1 DESC, attendees.name, attendees.firstname";
				} else {
					append = "ORDER BY attendees.order_value+1 DESC, attendees.firstname, attendees.name";
				}

				List<DataRow> items = null;
				// For a session list, persprog is joined to keep that session's attendees. With no
				// selection, the whole event is listed with its tags. The tag column joins
				// company, country and, where tags are joined, the attendee's tags, separated by
				// spaces.
				if (sessionId != null) {
					items = DatabaseHelper.queryRaw(
							String.format("SELECT attendees.*, attendees.company || ' ' || attendees.country || ' ' || IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '') AS tag FROM attendees INNER JOIN persprog ON attendees.id == persprog.attendeeid AND persprog.sessionid == '%1$s' LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' WHERE attendees.eventid == '%2$s' GROUP BY attendees.id " + append,
									sessionId, 
		                            eventId));
				} else if (selectedItems.isEmpty()) {
					items = DatabaseHelper.queryRaw(
							String.format("SELECT attendees.*, attendees.company || ' ' || attendees.country || ' ' || IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '') AS tag FROM attendees LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' WHERE attendees.eventid == '%1$s' GROUP BY attendees.id " + append,
		                            eventId));
				} else if (LauncherHelper.isOfflineAttendeesEnabled(eventId)) {
					// In offline mode the selection is not applied locally, because the server
					// search already received the group ids.
					items = DatabaseHelper.queryRaw(
							String.format("SELECT attendees.*, attendees.company || ' ' || attendees.country || ' ' || '' AS tag FROM attendees " +
										  "WHERE attendees.eventid == '%1$s' GROUP BY attendees.id " + append,
									eventId));
				} else {
					// Otherwise groupitems keeps the attendees that belong to any selected group.
					items = DatabaseHelper.queryRaw(
							String.format("SELECT attendees.*, attendees.company || ' ' || attendees.country || ' ' || '' AS tag FROM attendees " +
									      "INNER JOIN groupitems g ON g.itemid = attendees.id AND g.itemtable = 'attendees' AND g.groupid IN (" + selectedItems + ") " + 
									      "WHERE attendees.eventid == '%1$s' GROUP BY attendees.id " + append,
					        eventId));
				}

				// list1 mixes String separators and ListItem rows in display order. A separator is
				// added whenever a row's folded first letter differs from the previous row's.
				// s_prev starts empty, so leading rows with neither name nor firstname get no
				// separator. Because order_value sorts first, a letter can come back later: Zed
				// with order_value 5, then Adams and Zane, gives separators Z, A, Z.
				List<Object> list1 = new ArrayList<Object>();
				String s_prev = "";
				for (DataRow r : items)
				{
					String s1 = "";
					// The letter comes from name when sortByFirstName is true and from firstname
					// otherwise, falling back to the other column when the preferred one is
					// absent, to match the ORDER BY above.
					if (sortByFirstName)
					{
						if (r.has("name"))
							s1 = r.get("name").substring(0, 1).toUpperCase();
						else if (r.has("firstname"))
							s1 = r.get("firstname").substring(0, 1).toUpperCase();
					}
					else
					{
						if (r.has("firstname"))
							s1 = r.get("firstname").substring(0, 1).toUpperCase();
						else if (r.has("name"))
							s1 = r.get("name").substring(0, 1).toUpperCase();
					}

					s1 = LetterFolder.fold(s1);

					if (!s_prev.equals(s1))
					{
						s_prev = s1;
						list1.add(s1);
					}

					ListItem li = new ListItem(r.get("id"), r.get("firstname"), r.get("name"), r.get("company"), r.get("imageurl"));
					li.fillFromRow(r, "firstname", "name", "company", "country", "function", "email", "phonenr");

					
					list1.add(li);
					
					// A missing order_value counts as 0.
					if (Integer.parseInt(r.getOrDefault("order_value", "0")) > 0) {
						orderValuesZero = false;
					}
				}
				
				// In offline mode, when the table holds exactly 100 rows, a notice String is
				// appended. Because it is a String, it is drawn as a separator row at the end of
				// the list.
				if (LauncherHelper.isOfflineAttendeesEnabled(eventId) && DatabaseHelper.countRows("attendees") == 100)
					list1.add(Localization.getLocalizedValue(getActivity(), "attendees_label_showing_first_100_results"));

				// The adapter is built and the handler notified only while the fragment still has
				// an activity; otherwise the results are dropped.
				if (ctx.get() != null && ctx.get().getActivity() != null)
				{
					adapter = new AttendeeAdapter(ctx.get().getActivity(), list1, R.drawable.icon_attendee);
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Follows the same flow as loadAttendeesByName, with fewer columns and ordering set by
	 * companySortAscending. It also sets each item's search text, which the adapter's filter
	 * checks after the first name.
	 */
	public void loadAttendeesByCompany()
	{
		progressDialog.show();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Returns without posting any message when the fragment has no activity.
				Activity ctx = getActivity();
				if (ctx == null)
					return;

				ListView list = (ListView) rootView.findViewById(android.R.id.list);
				list.setFastScrollEnabled(true);

				SharedPreferences spref = ctx.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
				// The selection string is converted the same way as in loadAttendeesByName.
				String selectedItems = spref.getString("selecteditems", "");

				if (selectedItems.startsWith(","))
					selectedItems = selectedItems.replaceFirst(",", "");

				if (!selectedItems.equals(""))
					selectedItems = "'" + selectedItems.replaceAll("group:", "").replaceAll(",", "','") + "'";

				String append = "";
				// Both orders come after order_value: true sorts by name and then company, false
				// by company and then name.
				if (companySortAscending)
					append = "ORDER BY attendees.order_value+1 DESC, attendees.name, attendees.company";
				else
					append = "ORDER BY attendees.order_value+1 DESC, attendees.company, attendees.name";

				DatabaseHelper.queryRaw("SELECT * FROM attendees");

				List<DataRow> items = null;
				if (sessionId != null) {
					items = DatabaseHelper.queryRaw(
							String.format("SELECT attendees.id, attendees.firstname, attendees.name, attendees.company, attendees.imageurl, attendees.order_value," +
										  " attendees.company || ' ' || attendees.country || ' ' || IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '') AS tag FROM attendees " +
										  "INNER JOIN persprog ON attendees.id == persprog.attendeeid AND persprog.sessionid == '%1$s' " +
									      "LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' " +
										  "WHERE attendees.eventid == '%2$s' GROUP BY attendees.id " + append, 
										  sessionId, eventId));
				} else if (selectedItems.isEmpty()) {
					items = DatabaseHelper.queryRaw(
							String.format("SELECT attendees.id, attendees.firstname, attendees.name, attendees.company, attendees.imageurl, attendees.order_value, attendees.company || ' ' || attendees.country || ' ' || IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '') AS tag FROM attendees " +
									      "LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' " +
									      "WHERE attendees.eventid == '%1$s' GROUP BY attendees.id " + append,
		                            eventId));
				} else if (LauncherHelper.isOfflineAttendeesEnabled(eventId)) {
					items = DatabaseHelper.queryRaw(
							String.format("SELECT attendees.id, attendees.firstname, attendees.name, attendees.company, attendees.imageurl, attendees.order_value, attendees.company || ' ' || attendees.country || ' ' || '' AS tag FROM attendees " +
									      "WHERE attendees.eventid == '%1$s' GROUP BY attendees.id " + append,
									eventId));
				} else {
					items = DatabaseHelper.queryRaw(
							String.format("SELECT attendees.id, attendees.firstname, attendees.name, attendees.company, attendees.imageurl, attendees.order_value, attendees.company || ' ' || attendees.country || ' ' || '' AS tag FROM attendees " +
									      "INNER JOIN groupitems g ON g.itemid = attendees.id AND g.itemtable = 'attendees' AND g.groupid IN (" + selectedItems + ") " + 
									      "WHERE attendees.eventid == '%1$s' GROUP BY attendees.id " + append,
					        eventId));
				}

				List<Object> list1 = new ArrayList<Object>();
				String s_prev = "";
				for (DataRow r : items)
				{
					String s1 = "";
					// The separator letter follows the sort, name first when ascending and company
					// first otherwise, falling back to the other column.
					if (companySortAscending)
					{
						if (r.has("name"))
							s1 = r.get("name").substring(0, 1).toUpperCase();
						else if (r.has("company"))
							s1 = r.get("company").substring(0, 1).toUpperCase();
					}
					else
					{
						if (r.has("company"))
							s1 = r.get("company").substring(0, 1).toUpperCase();
						else if (r.has("name"))
							s1 = r.get("name").substring(0, 1).toUpperCase();
					}

					s1 = LetterFolder.fold(s1);

					if (!s_prev.equals(s1))
					{
						s_prev = s1;
						list1.add(s1);
					}

					ListItem li = new ListItem(r.get("id"), r.get("firstname"), r.get("name"), r.get("company"), r.get("imageurl"));
					li.fillFromRow(r, "firstname", "name", "company");
					// The search text is the three columns joined with no spaces, so Ann, Lee and
					// Acme give AnnLeeAcme. The filter lowercases it and looks for the query
					// anywhere inside it.
					li.setSearchText(r.get("firstname") + r.get("name") + r.get("company"));
					list1.add(li);
				}
				
				if (LauncherHelper.isOfflineAttendeesEnabled(eventId) && DatabaseHelper.countRows("attendees") == 100)
					list1.add(Localization.getLocalizedValue(getActivity(), "attendees_label_showing_first_100_results"));
				
				if (getActivity() != null)
				{
					adapter = new AttendeeAdapter(getActivity(), list1, R.drawable.icon_attendee);
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// The dialog is dismissed so it does not outlive the view, and the field is cleared only
		// when the dialog was showing.
		if ((progressDialog != null) && progressDialog.isShowing()) {
		    progressDialog.dismiss();
		    progressDialog = null;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Object selectedItem = l.getItemAtPosition(position);
		// Only attendee rows open the detail screen, which receives the attendee id. Separators
		// are disabled in the adapter as well.
		if (selectedItem.getClass() == ListItem.class)
		{
			ListItem li = (ListItem) selectedItem;

			Intent i = new Intent();
			i.putExtra("id", li.getId());
			FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.attendeeDetailClassName, Localization.getLocalizedValue(getActivity(),"attendee_title_detail"));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Opens the categories screen for the child groups of the event's attendeecategories group
		// and names this list as the caller.
		case categoriesItemId:
			Intent i = new Intent();
			i.putExtra("eventid", eventId);
			i.putExtra("type", "parentid");
			DataRow row = DatabaseHelper.queryFirst("groups", "eventid == " + eventId + " AND name", "attendeecategories");
			i.putExtra("typeid", row.get("id"));
			i.putExtra("callerClazz", FormNavigator.attendeeListClassName);
			FormNavigator.navigateWithMode(getActivity(), i, FormNavigator.categoriesClassName, Localization.getLocalizedValue(getActivity(),"attendee_action_categories"),
					FormNavigator.NavigationMode.Activity, false);

			break;
		// Flipping this flag reloads only the by-name list, which replaces the adapter. Turning it
		// off also resets the company sort to ascending and relabels both items; turning it on
		// relabels only this item.
		case firstNameSortItemId:
			sortByFirstName = !sortByFirstName;
			loadAttendeesByName();

			if (sortByFirstName)
				firstNameSortItem.setTitle(Localization.getLocalizedValue(getActivity(),"attendees_sort_firstname"));
			else
			{
				companySortAscending = true;
				firstNameSortItem.setTitle(Localization.getLocalizedValue(getActivity(),"attendees_sort_lastname"));
				companySortItem.setTitle(Localization.getLocalizedValue(getActivity(),"attendees_sort_company"));
			}

			break;
		// Mirrors the case above. Only the by-company list reloads, and turning ascending off
		// resets sortByFirstName to true and relabels both items.
		case companySortItemId:
			companySortAscending = !companySortAscending;
			loadAttendeesByCompany();

			if (companySortAscending)
				companySortItem.setTitle(Localization.getLocalizedValue(getActivity(),"attendees_sort_company"));
			else
			{
				sortByFirstName = true;
				companySortItem.setTitle(Localization.getLocalizedValue(getActivity(),"attendees_sort_lastname"));
				firstNameSortItem.setTitle(Localization.getLocalizedValue(getActivity(),"attendees_sort_firstname"));
			}

			break;
		// Clear filters puts the launcher title back into the arguments, empties the stored
		// selection and reloads the fragment, so the lists are queried without group filtering.
		case 2:
			String title = DatabaseHelper.queryFirst("launchers", "moduletypeid", "14").get("title");
			getArguments().putString("title", title);

			getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit()
					.putString("selecteditems", "").commit();

			FormNavigator.reloadFragment(getActivity(), this);
			
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Keeps its own two lists instead of ArrayAdapter's storage: allItems holds every entry given
	 * to it and visibleItems holds the current filter result. getCount, getItem and getView read
	 * visibleItems. Each entry is a ListItem, a String or a plain Object, and each kind is drawn
	 * with its own layout.
	 */
	public class AttendeeAdapter extends ArrayAdapter {

		@Override
		public int getCount()
		{
			return visibleItems.size();
		}

		/**
		 * add and remove keep both lists in step and leave ArrayAdapter's own list untouched.
		 */
		@Override
		public void add(Object o)
		{
			allItems.add(o);
			visibleItems.add(o);
		}

		@Override
		public void remove(Object o)
		{
			allItems.remove(o);
			visibleItems.remove(o);

		}

		@Override
		public Object getItem(int position)
		{
			return visibleItems.get(position);
		}

		private HashMap<String, Integer> alphaIndexer;
		private ImageLoader imageLoader;
		private List<Object> allItems, visibleItems;
		private LayoutInflater inflater;
		private int placeholder;
		/**
		 * Positions below this count are indexed under "*" instead of their letter. Through the
		 * constructors used by the loaders it is 0.
		 */
		private int specialItemCount;
		private int textColor;

		public AttendeeAdapter(Context context, List objects, int placeholder)
		{
			this(context, objects, placeholder, true);
		}

		public AttendeeAdapter(Context context, List objects, int placeholder,
				boolean showSectionOrder)
		{
			this(context, objects, placeholder, showSectionOrder, 0);
		}

		/**
		 * The three-argument form used by the loaders enables the section index and passes 0 for
		 * specialItemCount. Both lists are new ArrayLists filled from the given list, so adding to
		 * or removing from that list later does not change them. Field initializers such as
		 * sectionIndexEnabled run before this body, so the assignment here takes effect.
		 */
		public AttendeeAdapter(Context context, List objects,
				int placeholder, boolean showSectionOrder, int specialItemCount)
		{
			super(context, 0, objects);
			imageLoader = new ImageLoader(context);
			sectionIndexEnabled = showSectionOrder;
			allItems = new ArrayList<Object>();
			visibleItems = new ArrayList<Object>();
			allItems.addAll(objects);
			visibleItems.addAll(objects);

			inflater = LayoutInflater.from(context);
			this.placeholder = placeholder;
			this.specialItemCount = specialItemCount;

			textColor = ThemeColors.getColor("textcolor");

			buildSectionIndex();
		}

		/**
		 * Maps each separator letter to its first position in visibleItems and fills sections with
		 * the letters sorted. Walking from the end lets earlier positions overwrite later ones: A,
		 * Ann, B, Bob, A, Al gives {A:0, B:2} and sections [A, B]. With the index turned off,
		 * sections holds one blank per visible item.
		 */
		private void buildSectionIndex()
		{
			alphaIndexer = new HashMap<String, Integer>();
			if (sectionIndexEnabled)
			{
				int size = visibleItems.size();
				for (int x = size - 1; x >= 0; x--)
				{
					if (x < specialItemCount)
						alphaIndexer.put("*", x);
					else
					{
						Object o = visibleItems.get(x);
						String key = " ";
						try
						{
							// Only String entries produce a key; all other entries keep the blank
							// key and are skipped. The catch covers an empty separator string, on
							// which substring(0, 1) throws.
							if (o.getClass() == String.class)
								key = ((String) o).substring(0, 1).toUpperCase();
						}
						catch (Exception e)
						{
						}
						if (!key.equals(" "))
							alphaIndexer.put(key, x);
					}
				}

				Set<String> keys = alphaIndexer.keySet();

				Iterator<String> it = keys.iterator();
				ArrayList<String> keyList = new ArrayList<String>();

				while (it.hasNext())
					keyList.add(it.next());

				Collections.sort(keyList);

				sections = new String[keyList.size()];
				keyList.toArray(sections);
			}
			else
			{
				sections = new String[getCount()];

				for (int i = 0; i < sections.length; i++)
					sections[i] = " ";
			}
		}

		private String[] sections = {};

		private int itemLayoutId = R.layout.cell_tcobject_person;

		private Filter filter;
		public boolean sectionIndexEnabled = false;

		/**
		 * Inflates a new view on every call without reusing convertView, and picks the layout by
		 * the item's exact class.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			TextView title, sub1, sub2, sub3, initial;
			ImageView image;
			final Object o = visibleItems.get(position);

			if (o.getClass() == ListItem.class)
			{
				view = inflater.inflate(itemLayoutId, null);
				ViewStyler.styleText((TextView) view.findViewById(android.support.v4.R.id.text));
				ViewStyler.styleText((TextView) view.findViewById(R.id.initial));
				ViewStyler.styleText((TextView) view.findViewById(R.id.sub1));
				ViewStyler.styleText((TextView) view.findViewById(R.id.sub2));
				ViewStyler.applyColorById(android.support.v4.R.id.text,
						ThemeColors.getColor("textcolor"), view);
				ViewStyler.applyColorById(R.id.sub1,
						ThemeColors.getColor("textcolor"), view);
				ViewStyler.applyColorById(R.id.sub2,
						ThemeColors.getColor("textcolor"), view);

				final ListItem li = (ListItem) o;

				title = ((TextView) view.findViewById(android.support.v4.R.id.text));
				initial = (TextView) view.findViewById(R.id.initial);
				sub1 = ((TextView) view.findViewById(R.id.sub1));
				sub2 = ((TextView) view.findViewById(R.id.sub2));
				sub3 = ((TextView) view.findViewById(R.id.sub3));
				image = ((ImageView) view.findViewById(android.support.v4.R.id.icon));

				try
				{
					// Premium attendees get the theme's premium text and background colors.
					// Everyone else gets textColor and a transparent background.
					if (li.premium)
					{
						int c = ThemeColors.getColor("premiumCellTextColor");
						title.setTextColor(c);
						sub1.setTextColor(c);
						sub2.setTextColor(c);
						view.setBackgroundDrawable(ViewStyler
								.colorDrawable(ThemeColors
										.getColor("premiumCellBgColor")));
					}
					else
					{
						int c = textColor;
						title.setTextColor(c);
						sub1.setTextColor(c);
						sub2.setTextColor(c);
						view.setBackgroundColor(0x00000000);
					}

					if (li.getFirstName() == null)
					{
						title.setVisibility(View.GONE);
					}
					else
					{
						title.setText(HtmlText.normalizeText(Html.fromHtml(
								li.getFirstName()).toString())
								+ " ");

						// Bold marks the sort column. With sortByFirstName true the name line is
						// bold and the first-name title is normal, and with it false the reverse.
						// A descending company sort moves the bold to the company line.
						if (sortByFirstName)
							title.setTypeface(null, Typeface.NORMAL);
						else
							title.setTypeface(null, Typeface.BOLD);
					}

					if (li.getName() == null || li.getName().equals(""))
					{
						sub1.setVisibility(View.GONE);
					}
					else
					{
						sub1.setVisibility(View.VISIBLE);
						sub1.setText(HtmlText.normalizeText(Html.fromHtml(
								li.getName()).toString()));

						if (sortByFirstName)
							sub1.setTypeface(null, Typeface.BOLD);
						else
							sub1.setTypeface(null, Typeface.NORMAL);

						if (companySortAscending)
							sub2.setTypeface(null, Typeface.NORMAL);
						else
						{
							sub2.setTypeface(null, Typeface.BOLD);
							sub1.setTypeface(null, Typeface.NORMAL);
						}
					}

					if (li.getCompany() == null)
					{
						sub2.setVisibility(View.GONE);
					}
					else if (li.getCompany().equals(""))
					{
						sub2.setVisibility(View.GONE);
					}
					else
					{
						sub2.setVisibility(View.VISIBLE);
						sub2.setText(HtmlText.normalizeText(Html.fromHtml(li.getCompany()).toString()));
					}
					
					if (sub3 != null)
					{
						if (li.getExtra() != null) 
						{
							sub3.setText(HtmlText.normalizeText(Html.fromHtml(li.getExtra()).toString()));
							sub3.setVisibility(View.VISIBLE);
						}
						else
						{
							sub3.setVisibility(View.GONE);
						}
					}

					// With no URL the image is hidden and initials from first name and name are
					// shown. With an empty URL the image is hidden when placeholder is 0;
					// otherwise initials are shown when the layout has an initial view, or a
					// tinted placeholder icon when it does not. A real URL shows a placeholder
					// first, then loads the image at the view's layout size.
					if (li.getImageUrl() == null)
					{
						image.setVisibility(View.GONE);

						initial.setText(HtmlText.toInitials(
								li.getFirstName() + " " + li.getName())
								.toUpperCase());
						initial.setVisibility(View.VISIBLE);
					}
					else
					{
						image.setVisibility(View.VISIBLE);
						if (initial != null)
							initial.setVisibility(View.GONE);

						if (li.getImageUrl().equals(""))
						{
							if (placeholder == 0) // Hide
								image.setVisibility(View.GONE);
							else
							{
								// Replace by initial
								image.setVisibility(View.GONE);
								if (initial != null)
								{
									initial.setVisibility(View.VISIBLE);
									initial.setText(HtmlText.toInitials(
											li.getFirstName() + " "
													+ li.getName())
											.toUpperCase());
								}
								else
								{
									image.setVisibility(View.VISIBLE);
									image.setImageDrawable(ViewStyler
											.tintIcon(
													getContext(),
													placeholder,
													ThemeColors
															.getColor("placeholderOverlayColor")));

									if (image instanceof RoundedImageView)
										((RoundedImageView) image)
												.setIconType(2);
								}
							}
						}
						else
						{
							if (ThemeColors.getDrawable(getContext(),
									"placeholder") != null)
								image.setImageDrawable(ThemeColors
										.getDrawable(getContext(),
												"placeholder"));
							else
							{
								// A placeholder value of 1 means no placeholder image. The loaders
								// pass icon_attendee.
								if (placeholder != 1)
									image.setImageResource(placeholder);
								else
									image.setImageDrawable(null);
							}

							int h = image.getLayoutParams().height;
							int w = image.getLayoutParams().width;
							imageLoader.displayImage(li.getImageUrl(),
									image, h, w);

							if (image instanceof RoundedImageView)
								((RoundedImageView) image)
										.setIconType(1);
						}
					}

					// The optional color bar is stretched to the height of the cell. A freshly
					// inflated cell usually has no measured height yet, so the height is set in a
					// runnable posted to run after layout. Color.parseColor throws on a malformed
					// color, which ends in the catch below.
					if (li.getColor() != null
							&& view.findViewById(R.id.color) != null)
					{
						final View color = view.findViewById(R.id.color);
						final View cellView = view;
						color.setBackgroundDrawable(ViewStyler
								.colorDrawable(Color.parseColor(li
										.getColor())));

						if (view.getMeasuredHeight() == 0)
						{
							// Size the color bar once the cell has been measured
							view.post(new Runnable()
							{
								@Override
								public void run()
								{
									RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) color
											.getLayoutParams();
									lp.height = cellView.getMeasuredHeight();
									color.setLayoutParams(lp);
								}
							});
						}
						else
						{
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) color
									.getLayoutParams();
							lp.height = view.getMeasuredHeight();
							color.setLayoutParams(lp);
						}
					}
				}
				catch (Exception e)
				{
					// Any failure while filling the cell gives an empty View in its place.
					e.printStackTrace();
					view = new View(getContext());
				}
			}
			else if (o.getClass() == String.class)
			{
				// Separators, and the offline results notice, use the separator layout with the
				// theme's separator colors and the text exactly as given.
				view = inflater.inflate(R.layout.separator, null);

				final TextView tv = (TextView) view.findViewById(android.support.v4.R.id.text);

				view.setTag("sep");

				ViewStyler.styleText(tv);

				tv.setBackgroundColor(ThemeColors.getColor("seperatorBackgroundColor"));
				tv.setTextColor(ThemeColors.getColor("separatorTextColor"));

				tv.setText((String) o);
			}
			else if (o.getClass() == Object.class)
			{
				view = inflater.inflate(R.layout.cell_showonfloorplan, null);
				view.setTag("floorplan");

				TextView tv = (TextView) view.findViewById(R.id.showon);
				ViewStyler.styleText(tv);
				
				// Labels the row with the show-on text joined to the title of the launcher row
				// with moduletypeid 72, or of the row with moduletypeid 5 when the first has no
				// title.
				DataRow moduleMap = 
						DatabaseHelper.queryFirst("launchers", "moduletypeid", "72");
				
				if (!moduleMap.has("title"))
					moduleMap = DatabaseHelper.queryFirst("launchers", "moduletypeid", "5");
				
				tv.setText(TextHelper.joinWords(Localization.getLocalizedValue(getActivity(),"exhibitor_action_show_on"), moduleMap.get("title")));
			}
			else
			{
				view = new View(getContext());
			}

			return view;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			// Returning false makes the ListView consult isEnabled. That method allows taps only
			// on ListItem rows and plain Object rows, so separators cannot be clicked.
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return (visibleItems.get(position) instanceof ListItem || visibleItems
					.get(position).getClass() == Object.class);
		}

		@Override
		public Filter getFilter()
		{
			// Each adapter gets one filter instance, created the first time it is asked for.
			if (filter == null)
				filter = new AttendeeFilter();

			return filter;
		}

		private class AttendeeFilter extends Filter
		{

			/**
			 * Runs on the Filter's worker thread, reading allItems and writing the fragment's
			 * filterText, which onResume checks.
			 */
			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence prefix)
			{
				filterText = prefix.toString();
				
				prefix = prefix.toString().toLowerCase();
				FilterResults results = new FilterResults();
				List filteredItems = new ArrayList();
				List filteredItems_withSectionSeparators = new ArrayList();

				if (prefix != null && prefix.toString().length() > 0)
				{
					// Any character above 127 in the query turns off folding of the first name;
					// otherwise the lowercased first name goes through LetterFolder.fold before
					// matching. Both operands of the condition below reduce to the same substring
					// test.
					boolean enableNormalize = false;
					for (int g = 0; g < prefix.length(); g++)
					{
						char c1 = prefix.charAt(g);
						if (c1 > 127)
							enableNormalize = true;
					}

					// An attendee is kept when its first name contains the query or, failing that,
					// when its lowercased search text does. Every entry that is not an attendee is
					// kept for the second pass.
					for (int i = 0; i < allItems.size(); i++)
					{
						Object o = allItems.get(i);
						if (o.getClass() == ListItem.class)
						{
							ListItem li = (ListItem) o;
							String lc = li.getFirstName() == null ? "" : li.getFirstName().toLowerCase();

							if (!enableNormalize)
								lc = LetterFolder.fold(lc);

							if (enableNormalize && lc.contains(prefix)
									|| !enableNormalize && lc.contains(prefix))
								filteredItems_withSectionSeparators.add(li);
							else if (li.getSearchText() != null
									&& li.getSearchText().toLowerCase()
											.contains(prefix))
								filteredItems_withSectionSeparators.add(li);
						}
						else
							filteredItems_withSectionSeparators.add(allItems
									.get(i));
					}

					// Keep a separator only when an attendee follows it
					for (int i = 0; i < filteredItems_withSectionSeparators
							.size(); i++)
					{
						// The second pass drops any separator that is not directly followed by an
						// attendee, including a trailing String such as the offline notice. For
						// the query an on A, Ann, Alan, B, Bob, the result keeps A, Ann and Alan
						// and drops B, because Bob no longer follows it.
						Object o = filteredItems_withSectionSeparators.get(i);
						if (o.getClass() == String.class)
							if (i + 1 < filteredItems_withSectionSeparators
									.size())
								if (filteredItems_withSectionSeparators
										.get(i + 1).getClass() == ListItem.class)
									filteredItems.add(o);
								else
									;
							else
								;
						else
							filteredItems.add(o);
					}

					results.count = filteredItems.size();
					results.values = filteredItems;
				}
				else
				{
					// An empty query makes allItems itself the visible list again.
					results.count = allItems.size();
					results.values = allItems;
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence prefix,
					FilterResults results)
			{
				// Both notifications rebuild the section index, so it matches the new
				// visibleItems.
				visibleItems = (List<Object>) results.values;
				notifyDataSetChanged();
				notifyDataSetInvalidated();
			}

		}

		@Override
		public void notifyDataSetChanged()
		{
			// The index is rebuilt before the observers are notified, so they see sections that
			// match the data.
			buildSectionIndex();
			super.notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetInvalidated()
		{
			buildSectionIndex();
			super.notifyDataSetInvalidated();
		}
	}
	
	
	
	
	/**
	 * Used only in offline mode, where onCreateOptionsMenu attaches it to the SearchView.
	 * Submitting a query stores server results in the database instead of filtering the adapter.
	 */
	SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
	{
		@Override
		public boolean onQueryTextSubmit(final String query)
		{
			// The query is stored before the request, so onResume does not reload over the search
			// results.
			searchQuery = query;

			progressDialog.show();

			DatabaseHelper.deleteWhereEquals("attendees", null, null);

			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Parameters for attendees/search: the event, the query text, the language
					// from DeviceUtils and the logged-in user id.
					List<NameValuePair> parameters = new ArrayList<NameValuePair>();
					parameters.add(new BasicNameValuePair("eventid", eventId));
					parameters.add(new BasicNameValuePair("search", query));
					parameters.add(new BasicNameValuePair("lang", DeviceUtils.getLanguage(
							getContext(), eventId)));
					parameters.add(new BasicNameValuePair("userid", LoginChecker
							.getUserId(getContext())));

					SharedPreferences spref = null;
					String selectedItems = "";

					spref = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
					selectedItems = spref.getString("selecteditems", "");

					if (selectedItems.startsWith(","))
						selectedItems = selectedItems.replaceFirst(",", "");

					// Unlike the SQL path, the group ids are sent unquoted: ",group:12,group:15"
					// loses its leading comma and then its prefixes, giving "12,15".
					if (!selectedItems.equals(""))
					{
						selectedItems = selectedItems.replaceAll("group:", "");

						parameters.add(new BasicNameValuePair("groupids", selectedItems));
					}

					String jsonString = ApiClient.request("attendees/search", parameters, getContext());

					try
					{
						// An empty response stores nothing. Otherwise each element of
						// data.attendees is saved through JsonSyncHelper on its own, so a record
						// that fails is logged and skipped without losing the rest.
						if (!jsonString.isEmpty())
						{
							JSONObject o = new JSONObject(jsonString);
							o = o.getJSONObject("data");

							JSONArray attendees = o.getJSONArray("attendees");

							for (int i = 0; i < attendees.length(); i++)
							{
								try
								{
									JSONObject attendee = attendees.getJSONObject(i);

									JsonSyncHelper.saveAttendees(attendee);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// Sent whatever the outcome of the request, so the handler reloads the lists
					// and dismisses the dialog even after a failure.
					handler.sendEmptyMessage(1);
				}
			});
			thread.start();
			
			// Returning false leaves SearchView's default submit handling in place.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String query)
		{
			// Typing alone starts no server search from this listener; only submitting does.
			return false;
		}
	};

}

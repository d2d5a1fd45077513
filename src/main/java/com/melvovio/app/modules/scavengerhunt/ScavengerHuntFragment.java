/*
 * Shows a scavenger hunt for one launcher. It lists either the subgroups of the current group or,
 * when there are none, the group's catalog items that carry a scancode. The scan button opens the
 * scanner. A returned code that belongs to this group and is not yet recorded is ticked in the
 * list, appended to a comma-separated "scans" preference kept per group, and queued for upload
 * through ReminderScheduler. After loading and after each new scan, checkCompletion compares the
 * number of saved scans with the list size; when they are equal it shows the hunt's
 * congratulations and tracks completion once. The adapter field is set by loadItems and must exist
 * before checkCompletion, recordScan or markScanned run.
 */
package com.melvovio.app.modules.scavengerhunt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScavengerHuntFragment extends BaseListFragment {

	/**
	 * Group whose children or items are listed. It is also part of the preferences file name, so
	 * each group keeps its own scan list.
	 */
	private String groupId;
	private String launcherId;
	/**
	 * Row of the "launchers" table for launcherId. It is reloaded in onCreateOptionsMenu,
	 * onOptionsItemSelected and onActivityCreated.
	 */
	private DataRow launcher;
	/**
	 * Request code passed to the scanner and matched in onActivityResult to pick out its result.
	 */
	private final int scanRequestCode = 650;
	/**
	 * True once loadItems has shown groups. It decides whether a click opens a nested group or a
	 * catalog detail.
	 */
	private boolean showingGroups;
	private ItemAdapter adapter;
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.instance.trackPage(getSourceType(), getSourceId());
	}

	/**
	 * Analytics source is "group" for an instance opened from another group (isNested), otherwise
	 * "launcher".
	 */
	private String getSourceType() {
		return getArguments().getBoolean("isNested", false) ? "group" : "launcher";
	}

	private String getSourceId() {
		// A nested instance returns its group id.
		if (getArguments().getBoolean("isNested", false)) {
			return groupId;
		}
		// Otherwise the launcher id argument, or null when it is absent.
		return getArguments().getString("launcherid", null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        // A retained rootView is reused; it must be detached from its old parent, because a
        // view can have only one parent.
        if (AppUtils.isNotInViewGroup(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_scavenger_hunt, container, false);
        } else {
            viewRecreated = true;
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
		
		return rootView;
	}
	
	/**
	 * Id of the info action, compared in onOptionsItemSelected.
	 */
	private final int infoMenuId = 16;
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		launcherId = getArguments().getString("launcherid");
		launcher = DatabaseHelper.queryFirst("launchers", "id", launcherId);
		
		super.onCreateOptionsMenu(menu, inflater);
		
		// The info item appears only when the launcher has a splash screen URL, which is what the
		// item reopens.
		if(launcher.has("splashscreenurl")) {
			MenuItem info = menu.add(0, infoMenuId, 0, Localization.getLocalizedValue(getActivity(), "scavengerhunt_action_info"));
			info.setIcon(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_question_nav, ThemeColors.getColor("navigationColor")));
			info.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {
		case infoMenuId:
			
			// Reopens the same splash gallery that showSplashOnce shows on the first visit, with a
			// close button.
			launcher = DatabaseHelper.queryFirst("launchers", "id", launcherId);
			
       	 	Intent intent = new Intent(getActivity(), Gallery.class);
       	 	intent.putExtra("urls", launcher.getString("splashscreenurl"));
       	 	intent.putExtra("showClose", true);
       	 	startActivity(intent);
       	 	break;
		}
		
		// The base handler still runs after the info case.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// groupId must be set before loadItems and getPrefs, since both depend on it.
		groupId = getArguments().getString("groupid");
		launcherId = getArguments().getString("launcherid");
		
		launcher = DatabaseHelper.queryFirst("launchers", "id", launcherId);
		
		TextView description = (TextView) getView().findViewById(R.id.description);
		if (launcher.has("description")){
			description.setText(launcher.getString("description"));
		}
		else {
			description.setVisibility(View.GONE);
		}
		
		showSplashOnce();
		
		ImageView scanButton = (ImageView) getView().findViewById(R.id.add_button);
		scanButton.setVisibility(View.VISIBLE);
		ShapeDrawable background = new ShapeDrawable(new OvalShape());
		background.getPaint().setColor(ThemeColors.getColor("navbarColor"));
		

        // Only for an opaque white navbar color (0xffffffff) is the QR icon replaced with one
        // tinted in the navigation color; otherwise the layout's image stays.
        if(ThemeColors.getColor("navbarColor") == 0xffffffff) {
        	scanButton.setImageDrawable(ViewStyler.tintDrawable(getActivity(), R.drawable.icon_qr, ThemeColors.getColor("navigationColor")));
        }
		
		scanButton.setBackgroundDrawable(background);
		scanButton.setContentDescription(Localization.getLocalizedValue(getContext(), "general_action_scan"));
		scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The scanner's result comes back to onActivityResult under scanRequestCode.
				FormNavigator.navigateForResult(getActivity(), new Intent(),
						FormNavigator.SCANNER, "", scanRequestCode);
			}
		});
		
		// loadItems must run before checkCompletion, which reads adapter.getCount().
		loadItems();
		
		checkCompletion();
	}
	
	private void showSplashOnce() {
		// The file name is the class name without a group id, so the splash is shown once in total
		// rather than once per launcher or group. The flag is cleared only when a splash is
		// actually shown.
		SharedPreferences prefs = getActivity().getSharedPreferences(ScavengerHuntFragment.class.toString(), Context.MODE_PRIVATE);
		if (prefs.getBoolean("first", true) && launcher.has("splashscreenurl")) {
	        	//Just plop up the splashscreen
		   	 	Intent intent = new Intent(getActivity(), Gallery.class);
		   	 	intent.putExtra("urls", launcher.getString("splashscreenurl"));
		   	 	intent.putExtra("showClose", true);
		   	 	startActivity(intent);
			
			prefs.edit().putBoolean("first", false).commit();
		}
	}

	/**
	 * Example: a stored "scans" of ",A,B" splits into "", "A" and "B". Removing the empty entry
	 * leaves 2, so a list of 2 items counts as complete.
	 */
	private void checkCompletion() {

        // Load scanned items
        SharedPreferences prefs = getPrefs();
        String itemsStr = prefs.getString("scans", "");
        boolean isCompleted = prefs.getBoolean("isScavengerHuntCompleted", false);

        List<String> scanned = new ArrayList<String>(Arrays.asList(itemsStr.split(",")));
        scanned.remove("");

        DataRow hunt = DatabaseHelper.queryFirst("scavengerhunt", "launcherid", launcherId);

        // Compleeeeete
        if (scanned.size() == adapter.getCount())
        {
        	// A congratulations URL takes precedence; the text dialog is used only when no URL is
        	// set.
        	if (hunt.has("congratulationsurl"))
        	{
	    		Intent intent = new Intent();
    			String url = hunt.getString("congratulationsurl");
    			
				//If there are already GET parameters, prefix new ones with ampersand
				url += (url.contains("?")) ? "&" : "?";
				
				//Then add right GET parameters
				url += "appid=" + AppConfig.appId;
				// Example: "page?a=1" becomes "page?a=1&appid=<app>&deviceid=<device>", while
				// "page" becomes "page?appid=...".
				url += "&deviceid=" + DeviceUtils.getDeviceId(getActivity());
				
				//Then set URL back in intent
				intent.putExtra("url", url);
					
				FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.WEB, "");
        	}
        	else if (hunt.has("congratulationstext"))
        	{
		    	new AlertDialog.Builder(getActivity())
		    	.setMessage(hunt.getString("congratulationstext"))
		    	.setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_ok"), null)
		    	.show();
        	}
        	
        	// Analytic event
        	if (!isCompleted)
        	{
    			// The flag limits the completion event to once per group, while the
    			// congratulations are shown every time the check finds the hunt complete,
    			// including on later opens of the fragment.
    			prefs.edit().putBoolean("isScavengerHuntCompleted", true).commit();
    			AnalyticsTracker.instance.trackActionWithExtra("scavengerhuntcomplete",getSourceType(), getSourceId(), groupId);
        	}
        }
	}
	
	public void loadItems() {
		// If there are groups to show?
		List<DataRow> groups = DatabaseHelper.queryAllOrdered("groups",
				"parentid", groupId, "order_value +0 DESC, name COLLATE NOCASE");

		// Catalog items are queried only for a group with no subgroups.
		if (groups.size() > 0) {
			showingGroups = true;

			showGroups(groups);
		} else {
			// The inner join with metavalues keeps only catalog items that have a "Scancode" or
			// "scancode" meta value, and that value becomes each ListItem's value. "order_value
			// +0" sorts numerically, highest first, then by case-insensitive name. groupId is
			// inserted into the SQL text with String.format.
			showCatalogItems(DatabaseHelper.queryRaw(String.format("SELECT catalog.*, metavalues.value " +
					"FROM catalog " +
					"INNER JOIN groupitems ON groupitems.itemid == catalog.id " +
					"INNER JOIN metavalues ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id " +
					"WHERE LOWER(groupitems.itemtable) == 'catalog' " +
					"AND groupitems.groupid == '%1$s' " +
					"AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode') " +
					"ORDER BY catalog.order_value +0 DESC, catalog.name COLLATE NOCASE",
					groupId)));
		}
	}

	private void showGroups(List<DataRow> rows) {
		List<Object> cuys = new ArrayList<Object>();

		for (DataRow r : rows) {
			// Group rows keep their image URL, or an empty string when it is absent, and carry no
			// scan value.
			ListItem cl = new ListItem(r.getString("id"), r.getString("name"),
					null, null, r.getString("imageurl", ""));

			cuys.add(cl);
			if (r.has("imageurl")) {

			}
		}

		adapter = new ItemAdapter(getActivity(), cuys);
		setListAdapter(adapter);
	}

	private void showCatalogItems(List<DataRow> rows) {
		List<Object> cuys = new ArrayList<Object>();

		for (DataRow r : rows) {
			// The scancode goes into the ListItem's value slot, where getView and positionOf match
			// scans against it.
			ListItem cl = new ListItem(r.getString("id"), r.getString("name", ""), 
					r.getString("value",""), null, null);
			
			cuys.add(cl);
		}

		adapter = new ItemAdapter(getActivity(), cuys);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ListItem listItem = (ListItem) l.getItemAtPosition(position);

		if (showingGroups) {
			Intent intent = new Intent();
			intent.putExtra("groupid", listItem.getId());
			intent.putExtra("isNested", true);
			// The nested instance receives the chosen group id and isNested, so it reports itself
			// as a group source.
			FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.GROUP, listItem.getName());
		} else {
			Intent intent = new Intent();
			intent.putExtra("id", listItem.getId());
			FormNavigator.navigateToClassName(getActivity(),intent ,FormNavigator.CATALOG_DETAIL,
					Localization.getLocalizedValue(getActivity(), "catalog_title_detail"));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code goes to the base class. A null data intent is ignored.
		if (requestCode == scanRequestCode) {
			
			if (data != null) {
				String scannedCode = data.getStringExtra("SCAN_RESULT");

				// Track scanned qr
				AnalyticsTracker.instance.trackActionWithExtra("scannedscavengerhunt", getSourceType(), getSourceId(), scannedCode);
				
				// Does the scannedcode exist?
				if (isKnownCode(scannedCode))
				{
					// Is the code not scanned yet?
					if(isUnscannedCode(scannedCode))
					{
						// Order matters: markScanned animates the visible cell, and recordScan
						// saves the code before checkCompletion counts the saved scans.
						markScanned(scannedCode);
						recordScan(scannedCode);
						checkCompletion();
					} 
					else
					{
						Toast.makeText(getActivity(), 
								Localization.getLocalizedValue(getActivity(), "scavengerhunt_label_already_scanned"), 
								Toast.LENGTH_SHORT).show();
					}
				} 
				else
				{
					Toast.makeText(getActivity(), 
							Localization.getLocalizedValue(getActivity(), "scavengerhunt_label_no_results_for_this_code"), 
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Commas are stripped because the list is stored comma-separated. recordScan strips them the
	 * same way, so a code "A,B" is stored and looked up as "AB".
	 */
	private boolean isScanned(String code){
		code = code.replace(",", "");
		SharedPreferences prefs = getPrefs();
		String itemsStr = prefs.getString("scans", "");
		List<String> scanned = new ArrayList<String>(Arrays.asList(itemsStr.split(",")));
		scanned.remove("");
		
		return scanned.contains(code);
	}
	
	/**
	 * Returns true only for a code that is not yet saved and is also one of this group's
	 * scancodes. The catalog check repeats isKnownCode's query.
	 */
	private boolean isUnscannedCode(String scannedCode) {

		//If already scanned, return false
		if (isScanned(scannedCode))
			return false;
		
		//If not exists in catalog, return false
		List<DataRow> itemsSet = DatabaseHelper.queryRaw(String.format("SELECT metavalues.value " +
				"FROM metavalues " +
				"INNER JOIN catalog ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id " +
				"INNER JOIN groupitems ON groupitems.itemid == catalog.id " +
				"WHERE LOWER(groupitems.itemtable) == 'catalog' " +
				"AND groupitems.groupid == '%1$s' " +
				"AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode')",
				groupId));
		
		for (DataRow r : itemsSet) {
			// The comparison is exact and case-sensitive against the raw scanned code.
			if (r.getString("value").equals(scannedCode)){
				return true;
			}
		}

		return false;
	}
	
	private boolean isKnownCode(String scannedCode) {

		// Looks for the code among the scancode values of catalog items linked to groupId.
		List<DataRow> itemsSet = DatabaseHelper.queryRaw(String.format("SELECT metavalues.value " +
				"FROM metavalues " +
				"INNER JOIN catalog ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id " +
				"INNER JOIN groupitems ON groupitems.itemid == catalog.id " +
				"WHERE LOWER(groupitems.itemtable) == 'catalog' " +
				"AND groupitems.groupid == '%1$s' " +
				"AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode')",
				groupId));
		
		for (DataRow r : itemsSet) {
			if (r.getString("value").equals(scannedCode)){
				return true;
			}
		}

		return false;
	}
	
	// Record unscanned code
	private void recordScan(String code) {
		SharedPreferences prefs = getPrefs();
		String itemsStr = prefs.getString("scans", "");
		// Example: a stored "A" with code "B" gives "A,B". The first append yields ",A", and its
		// leading empty entry is removed by the readers.
		itemsStr += "," + code.replace(",", "");
		prefs.edit().putString("scans", itemsStr).commit();
		
		// The item is found by its scancode value, and the enqueued catalogid is that item's id.
		int itemPosition = adapter.positionOf(code);
		ListItem item = (ListItem) adapter.getItem(itemPosition);
		ReminderScheduler.enqueue(getActivity(), launcher.getString("eventid"), item.getId());
	}
	
	public void markScanned(final String code) {
		// Only a cell currently on screen is animated. An off-screen cell picks up the checked
		// icon from getView when it is next bound, because isScanned then finds the saved code.
		final int itemPosition = adapter.positionOf(code); // list of code to position

		if (itemPosition != -1) {
			final View itemView = adapter.getChildViewAt(itemPosition); // get View from position

			if (itemView != null) {
				// Need to wait for the current UI cycle to finish
				itemView.post(new Runnable() { 
					@Override
					public void run() { // Run on UI thread
						
						final TextView initial = (TextView) itemView.findViewById(R.id.initial); // get TextView from View
						final ImageView icon = (ImageView) itemView.findViewById(android.support.v4.R.id.icon); // get ImageView from View

						// Cross-fade over 2000 ms: the initial fades out while the icon, made
						// visible at zero alpha, fades in showing the checked image.
						initial.animate().alpha(0).setDuration(2000);
						icon.setAlpha(0.0f); // ensure icon is transparent
						icon.setVisibility(View.VISIBLE);
						icon.animate().alpha(1).setDuration(2000);

						icon.setImageResource(R.drawable.scavenger_checked); // asign image
					}
				});
			}
		}
	}
	
	private SharedPreferences getPrefs() {
		// The file name is the class name plus groupId, so each group has its own scans list and
		// completion flag.
		return getActivity().getSharedPreferences(ScavengerHuntFragment.class.toString() + groupId, Context.MODE_PRIVATE);
	}
	
	private class ItemAdapter extends ArrayAdapter<Object> {
		public ItemAdapter(Context context, List<Object> items) {
			// Resource id 0 is passed because getView inflates its own cell layout.
			super(context, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem item = (ListItem) getItem(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_tcobject_square, parent, false);
			}

			TextView title = (TextView) convertView.findViewById(android.support.v4.R.id.text);
			TextView sub1 = (TextView) convertView.findViewById(R.id.sub1);
			TextView sub2 = (TextView) convertView.findViewById(R.id.sub2);
			ImageView i1 = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);

			title.setText(item.getName());
			sub1.setVisibility(View.GONE);
			sub2.setVisibility(View.GONE);

			i1.setVisibility(View.VISIBLE);
			// Rows with a null value always show the trophy. Others show the check once their code
			// is in the saved scans.
			if (item.getValue() != null && isScanned(item.getValue())) {
				i1.setImageResource(R.drawable.scavenger_checked);
			} 
			else {
				i1.setImageResource(R.drawable.scavenger_throphy);
			}

			return convertView;
		}
		
		public int positionOf(String code){
			int count = getCount();
			// Linear scan that returns the first item whose value equals the code, or -1 when
			// there is none.
			for (int i = 0; i < count; i++){
				if (((ListItem)getItem(i)).getValue().equals(code))
					return i;
			}
			
			return -1;
		}
		
		/**
		 * @param position Position of the item whose data we want within the adapter's data set.
		 * @return The child view, or null if the position is not visible on screen.
		 */
		public View getChildViewAt(int position) {
			// Example: with first visible position 10 and 5 children, positions 10 to 14 map to
			// children 0 to 4, and position 16 returns null.
			int firstListItemPosition = getListView().getFirstVisiblePosition();
			int lastListItemPosition = firstListItemPosition + getListView().getChildCount() - 1;

			if (position < firstListItemPosition || position > lastListItemPosition ) {
				return null;
			} else {
				return getListView().getChildAt(position - firstListItemPosition);
			}
		}
	}
}

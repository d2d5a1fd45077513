/*
 * Shows one catalog record as a detail screen. The id, a fallback text and a module name come from
 * the arguments, or from saved state when the arguments hold no id. onCreateView loads the
 * matching "catalog" row into catalogItem and builds name, image, description, website, PDF and
 * notes rows, a section toggle bar and a favorite button on the inflated layout. Click listeners,
 * the options menu and share() all read that row. The toggle bar's launcher id comes from the
 * nearest group up the group tree that owns a launcher, otherwise from the catalog default for the
 * current event.
 */
package com.melvovio.app.modules.catalog;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.favorites.FavoriteButtonController;
import com.melvovio.app.utils.ActionBarHelper;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ConfbagToggle;
import com.melvovio.app.utils.ConfbagToggle.Section;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.Cell;

public class CatalogDetailFragment extends BaseFragment {

	/**
	 * Record id; when it stays null, onCreateView shows the text value instead of a record.
	 */
	String catalogId;
	String text;
	/**
	 * Chooses the toggle section: "projects" and "careers" map to their sections, and anything
	 * else, including null, maps to catalog.
	 */
	String module;
	
	/**
	 * Set in onCreateView only when an id exists, which is why onResume checks it for null.
	 */
	private ConfbagToggle sectionView;
	
	/**
	 * Row from the "catalog" table, read again by the click listeners each time they fire.
	 */
	private DataRow catalogItem;
	/**
	 * Both ids are matched in onOptionsItemSelected; the share id is the one given to menu.add.
	 */
	private final int agendaMenuId = 5345;
	private final int shareMenuId = 6415;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stored under the same keys as the arguments, so onCreateView can read them back by the
		// same names.
		outState.putString("id", catalogId);
		outState.putString("text", text);
		outState.putString("module", module);
	}
	
	@Override
	public void onResume() {
		
		// A page view is tracked only when the record carries a loggingpath key; catalogItem is
		// already loaded because onCreateView runs before onResume.
		if (catalogItem != null && catalogItem.hasKey("loggingpath")) {
			AnalyticsTracker.instance.trackPage("catalogitem", catalogId);
		}
		
		super.onResume();
		
		// Refreshes the toggle bar on every resume, not just when it is created.
		if ( sectionView != null ) { sectionView.refresh(); }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag the framework never calls onCreateOptionsMenu.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// Takes the id from the arguments only, not from saved state, and queries the row again
		// for its eventid.
		catalogId = getArguments().getString("id");
		catalogItem = DatabaseHelper.queryFirst("catalog", "id", catalogId);
		
		// The share action is added only when social sharing is enabled for module key "15", the
		// same key used in buildModuleKey, and for the record's event.
		if (LauncherHelper.isSocialShareEnabled("15",catalogItem.getValue("eventid"))) {
			MenuItem share = menu.add(0, shareMenuId, 0, Localization.getLocalizedValue(getActivity(),"catalog_action_share"));	
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			share.setIcon(ViewStyler.tintedIcon(getActivity(),R.drawable.icon_share, ThemeColors.getColor("navigationColor")));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.bus_detail, container, false);
		
		//Get values from bundle
		Bundle bundle = getArguments();
		catalogId = bundle.getString("id");
		text = bundle.getString("text");
		module = bundle.getString("module");
		// Runs with the id from the arguments, before any fallback to saved state.
		ModuleLoader.loadModule(this, ModuleLoader.buildModuleKey("15", "detail", catalogId));
		// Saved state is used only when the arguments hold no id; its text and module values then
		// replace the ones from the arguments.
		if (savedInstanceState != null && catalogId == null) {
			catalogId = savedInstanceState.getString("id");
			text = savedInstanceState.getString("text");
			module = savedInstanceState.getString("module");
		}
		
		// If both id and text are null, nothing is bound and the bare layout is returned.
		if (catalogId != null) {

			//get catalog item
			catalogItem = DatabaseHelper.queryFirst("catalog", "id", catalogId);
			
			//Name
			ViewStyler.styleText(R.id.name, catalogItem.getString("name",""), view);
			
			//Image
			if (catalogItem.hasKey("imageurl")) {
				(new ImageLoader(getContext())).displayImage(catalogItem.getValue("imageurl"), (ImageView)view.findViewById(android.support.v4.R.id.icon));
			} else {
				// findViewById returns null when the layout has no view with this id, so the icon
				// is hidden only when it exists.
				View icon = view.findViewById(android.support.v4.R.id.icon);
				if (icon != null) {
					icon.setVisibility(View.GONE);
				}				
			}
			
			//Description
			if (catalogItem.hasKey("description") ) {
				// The description is rendered as HTML in a cell sized to the full width and the
				// height of its content.
				Cell cell = ViewStyler.createCell(view, catalogItem.getHtml("description"));
				cell.setBackgroundDrawable(ViewStyler.defaultBackground());
				cell.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
								
			//Website
			if (catalogItem.hasKey("url")) {
				
				OnClickListener websiteListener = new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String url = catalogItem.getValue("url");
						IntentUtils.openUrl(CatalogDetailFragment.this, url);
						AnalyticsTracker.instance.trackAction("website", "catalogitem", catalogId);
					}
					
				};
				
				// The button label is the urltitle value, or the localized website label when that
				// key is missing.
				ViewStyler.addActionButton(view,catalogItem.getString("urltitle", Localization.getLocalizedValue(getActivity(), "catalog_action_website")), websiteListener,ViewStyler.tintedIcon(getActivity(),R.drawable.icon_website, ThemeColors.getColor("actionImageOverlayColor")))
					.setBackgroundDrawable(ViewStyler.defaultBackground());
				
			}
			
			//Show (create) a row for PDF
			if (catalogItem.hasKey("pdf")) {
				ViewStyler.addActionButton(view, IntentUtils.resolveUrl(catalogItem.getValue("pdf")), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AnalyticsTracker.instance.trackAction("opendocument", "catalogitem", catalogId);
						
						// Both storage permissions are needed. If either is missing, the PDF value
						// is queued as a pending permission under request code 80, the same code
						// passed to requestPermissions, and the request dialog is shown instead of
						// opening the file.
						if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
								|| ContextCompat.checkSelfPermission(getActivity(),
							    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							
						    pendingPermissions.add(new PendingPermission(80, catalogItem.getValue("pdf")));
							
							ActivityCompat.requestPermissions(getActivity(),
									new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE },
									80);							
						}
						else {
							// The PDF opens directly only when both permissions are already
							// granted.
							IntentUtils.openPdf(getActivity(), catalogItem.getValue("pdf"));
						}	
					}
				}, ViewStyler.tintedIcon(getActivity(),R.drawable.icon_attachment, ThemeColors.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewStyler.defaultBackground());
				
			}
						
			//Add the toggle bar for different parts of the conference bag
			Section section = Section.catalog;
			// Example: module "careers" gives Section.careers, while "exhibitors" keeps the
			// catalog default.
			if (module == null ) {
				section = Section.catalog;
			} else if (module.equals("projects") ) {
				section = Section.projects;
			} else if (module.equals("careers") ) {
				section = Section.careers;
			} 
			sectionView = new ConfbagToggle(this,view,section, catalogId,  catalogItem.getValue("eventid"), catalogItem.getValue("venueid"));
   		    String launcherId = null;
		    
		    // Check if the catalog item is part of a group and use that group's menu
		    DataRow groupitem = DatabaseHelper.queryFirst("groupitems", "itemtable = 'catalog' AND itemid", catalogId);
		    // hasKey("id") tells whether the record belongs to any group.
		    if (groupitem.hasKey("id")) {
		    	String groupid = groupitem.getValue("groupid");	
		    	launcherId = findLauncherGroupId(groupid);
		    }
		    // The fallback uses the current event's id, not the record's eventid.
		    if (launcherId == null) {
		    String defaultLauncherId = LauncherHelper.getLauncherId(LauncherHelper.catalog, CurrentEvent.getInstance().getEventId());
		    	sectionView.setLauncherId(defaultLauncherId);
		    } else {
		    	sectionView.setLauncherId(launcherId);
		    }
		    
			FavoriteButtonController favoriteController = new FavoriteButtonController(this,catalogItem,LauncherHelper.catalog);
			favoriteController.attachButton(view);
									
			// The Notes button appears only when notes are enabled for catalog, and its label is
			// the notes launcher title for the record's event.
			if (LauncherHelper.isNotesEnabled(LauncherHelper.catalog)) {
				ViewStyler.addActionButton(view,LauncherHelper.getLauncherTitle(LauncherHelper.notes,catalogItem.getValue("eventid")), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// These extras identify the record to the notes form, and the record name
						// is passed as its title.
						Intent intent = new Intent();
						intent.putExtra("type", "catalog");
						intent.putExtra("typeid", catalogItem.getValue("id"));
						intent.putExtra("eventid", catalogItem.getValue("eventid"));

						FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.NOTES,catalogItem.getValue("name"));
						
						AnalyticsTracker.instance.trackAction("notes", "catalogitem", catalogId);
						
					}
				},ViewStyler.tintedIcon(getActivity(),R.drawable.icon_notes_agenda, ThemeColors.getColor("actionImageOverlayColor")))
				.setBackgroundDrawable(ViewStyler.defaultBackground());
			}
			
			ViewStyler.bindModuleView(this, "catalog", catalogItem.getValue("id"), view);
			ActionBarHelper.configure(this, view, "catalog", catalogId);
			
		} else if (text != null) {
			//show info from text
			ViewStyler.styleText(android.support.v4.R.id.text, text, view);
		}
		
		return view;
	}
	
	public CatalogDetailFragment () {
		
	}
	
	// Walks up the group hierarchy until a group with its own launcher is found
	private String findLauncherGroupId(String groupid) {
		
		// Example: group A has no launcher and its parentid is B, which has launcher L, so the
		// result is L's id. If A has no launcher and no parentid, the result is null.
		String id  = null;
		
		DataRow launchers = DatabaseHelper.queryFirst("launchers", "groupid", groupid);
		
		// Returns the launcher row's id, not the group id.
		if (launchers.hasKey("id")) {
			id = launchers.getValue("id");
		} else {
		
			DataRow group = DatabaseHelper.queryFirst("groups", "id", groupid);
			
			if (group.hasKey("parentid")) {
				id = findLauncherGroupId(group.getValue("parentid"));
			}			
		}		
		return id;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items still fall through to the superclass, so its return value is the one
        // reported.
        switch (item.getItemId()) {
        
		case shareMenuId:
			share();
			break;
		case agendaMenuId: {
			Intent intent = new Intent();
			intent.putExtra("type", "catalog");
			intent.putExtra("typeid", catalogItem.getValue("id"));
			intent.putExtra("eventid", catalogItem.getValue("eventid"));
			FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.AGENDA, "");
			break; }
        }
        return super.onOptionsItemSelected(item);
    }
	
	public void share() {
							
		// An empty string is used when the record has no name.
		final String name = catalogItem.getString("name","");
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, CurrentEvent.getInstance().getEventName(getActivity()));
		
		String value = name;
		
		intent.putExtra(Intent.EXTRA_TEXT, value);
		
		// Sharing goes through ShareUtils with the item name, null as its third argument and the
		// localized share label.
		ShareUtils.shareText(getActivity(), name, null, Localization.getLocalizedValue(getActivity(), "catalog_action_share"));
		
		AnalyticsTracker.instance.trackAction("share", "catalogitem", catalogId);
	}


	
	
}

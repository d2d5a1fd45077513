/*
 * Everything is built in onCreateView. It reads the exhibitor row once from the local database by
 * the "id" argument. Each optional section, from logo and booth to description, floor plan and
 * notes, is added only when its data or setting allows. exhibitorId and exhibitor, set there, are
 * read later by onResume for page tracking and by the menu methods for sharing. Each action button
 * passes ids through an Intent to FormNavigator and then records an analytics action.
 */
package com.melvovio.app.modules.exhibitors;

import android.content.Intent;
import android.os.Bundle;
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
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.Cell;

/**
 * Shows one exhibitor (argument "id"): name, logo, booth, description, its place on the floor plan,
 * the favorite toggle and notes.
 */
public class ExhibitorDetailFragment extends BaseFragment {

	private String exhibitorId;
	private DataRow exhibitor;
	/**
	 * Id of the share item, matched in onOptionsItemSelected.
	 */
	private final int shareMenuId = 6416;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tracks every time the page comes back into view, not only the first.
		AnalyticsTracker.instance.trackPage("exhibitor", exhibitorId);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Share is offered only when it is enabled for this module type and the exhibitor's event.
		if (LauncherHelper.isSocialShareEnabled("2", exhibitor.getValue("eventid"))) {
			MenuItem share = menu.add(0, shareMenuId, 0, Localization.getLocalizedValue(getActivity(), "exhibitor_action_share"));
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			share.setIcon(ViewStyler.tintedIcon(getActivity(), R.drawable.icon_share, ThemeColors.getColor("navigationColor")));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bus_detail, container, false);

		exhibitorId = getArguments().getString("id");
		ModuleLoader.loadModule(this, ModuleLoader.buildModuleKey("2", "detail", exhibitorId));
		exhibitor = DatabaseHelper.queryFirst("exhibitors", "id", exhibitorId);

		ViewStyler.styleText(R.id.name, exhibitor.getString("name", ""), view);

		// Without an imageurl the icon is set to GONE, if the layout has one, so it takes no
		// space.
		if (exhibitor.hasValue("imageurl")) {
			(new ImageLoader(getContext())).displayImage(exhibitor.getValue("imageurl"), (ImageView) view.findViewById(android.support.v4.R.id.icon));
		} else {
			View icon = view.findViewById(android.support.v4.R.id.icon);
			if (icon != null) {
				icon.setVisibility(View.GONE);
			}
		}

		if (exhibitor.hasValue("booth")) {
			// Added only when a booth value exists. The localized label and the booth go into one
			// cell.
			Cell cell = ViewStyler.createCell(view, TextHelper.joinWords(Localization.getLocalizedValue(getActivity(), "exhibitor_label_booth"), exhibitor.getString("booth")));
			cell.setBackgroundDrawable(ViewStyler.defaultBackground());
		}

		if (exhibitor.hasValue("description")) {
			Cell cell = ViewStyler.createCell(view, exhibitor.getHtml("description"));
			cell.setBackgroundDrawable(ViewStyler.defaultBackground());
			// Full width, with the height following the HTML text.
			cell.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		// Only an exhibitor placed on a map (non-zero x1/y1 and a mapid) can be shown on the floor plan.
		if (DatabaseHelper.countRows("exhibitors", "x1 != 0 AND y1 != 0 AND mapid != '0' AND id", exhibitorId) > 0) {
			// The floor plan launcher row supplies the title used both in the button label and as
			// the opened screen's title.
			DataRow floorPlan = DatabaseHelper.queryFirst("launchers", "moduletypeid", "72");
			final String floorPlanTitle = floorPlan.getString("title", "");
			ViewStyler.addActionButton(view, TextHelper.joinWords(Localization.getLocalizedValue(getActivity(), "exhibitor_action_show_on"), floorPlanTitle), new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// mapid and eventid are read from the row at click time.
					intent.putExtra("mapid", exhibitor.getValue("mapid"));
					intent.putExtra("eventid", exhibitor.getValue("eventid"));
					intent.putExtra("exhibitorid", exhibitorId);
					FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.FLOOR_PLAN, floorPlanTitle);
					AnalyticsTracker.instance.trackAction("showonfloorplan", "exhibitor", exhibitorId);
				}
			}, ViewStyler.tintedIcon(getActivity(), R.drawable.icon_floorplan, ThemeColors.getColor("actionImageOverlayColor")))
					.setBackgroundDrawable(ViewStyler.defaultBackground());
		}

		FavoriteButtonController favoriteController = new FavoriteButtonController(this, exhibitor, LauncherHelper.exhibitors);
		favoriteController.attachButton(view);

		// Shown only when notes are enabled for exhibitors. Its label is the notes launcher title
		// for the exhibitor's event.
		if (LauncherHelper.isNotesEnabled(LauncherHelper.exhibitors)) {
			ViewStyler.addActionButton(view, LauncherHelper.getLauncherTitle(LauncherHelper.notes, exhibitor.getValue("eventid")), new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// "type" and "typeid" tie the note to this exhibitor, and the exhibitor name
					// becomes the screen title.
					intent.putExtra("type", "exhibitor");
					intent.putExtra("typeid", exhibitorId);
					intent.putExtra("eventid", exhibitor.getValue("eventid"));
					FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.NOTES, exhibitor.getValue("name"));
					AnalyticsTracker.instance.trackAction("notes", "exhibitor", exhibitorId);
				}
			}, ViewStyler.tintedIcon(getActivity(), R.drawable.icon_notes_agenda, ThemeColors.getColor("actionImageOverlayColor")))
					.setBackgroundDrawable(ViewStyler.defaultBackground());
		}

		// Runs after every section has been added to the view.
		ViewStyler.bindModuleView(this, "exhibitor", exhibitorId, view);

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == shareMenuId) {
			String name = exhibitor.getString("name", "");
			// Shares only the exhibitor name, which is "" when the row has none.
			ShareUtils.shareText(getActivity(), name, null, Localization.getLocalizedValue(getActivity(), "exhibitor_action_share"));
			AnalyticsTracker.instance.trackAction("share", "exhibitor", exhibitorId);
		}
		// The superclass result is returned for every item, share included.
		return super.onOptionsItemSelected(item);
	}
}

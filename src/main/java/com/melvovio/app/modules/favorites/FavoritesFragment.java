/*
 * Shows one event's stored favourites as a list and turns a tap into a move to the matching detail
 * screen. onResume builds a new adapter from FavoritesStore each time the fragment comes back.
 * onListItemClick splits the tapped ListItem's id into table and row id, then picks the detail
 * target by comparing the table with the LauncherHelper names.
 */
package com.melvovio.app.modules.favorites;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.locale.Localization;

/**
 * The favourites list (module 74): the items of favoritesv2 under a header per type; a tap opens
 * the item's detail.
 */
public class FavoritesFragment extends ListFragment {

	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, not once, so favourites added or removed on another
		// screen show on return. The fragment must have arguments, since getArguments() is used
		// without a null check.
		setListAdapter(new ListItem.ListItemAdapter(getActivity(),
				FavoritesStore.getFavoriteItems(getActivity(), getArguments().getString("eventid")), 0));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		// ids are "<table>:<id>"; "other" items have no detail screen
		if (item instanceof ListItem && ((ListItem) item).getId().contains(":")) {
			// For an id "<table>:12", type is "<table>" and the id extra is "12". split keeps only
			// the piece between the first and second colon, so "a:b:c" gives the row id "b".
			String type = ((ListItem) item).getId().split(":")[0];
			Intent i = new Intent();
			i.putExtra("id", ((ListItem) item).getId().split(":")[1]);
			// A table name matching none of the four branches opens nothing.
			if (type.equals(LauncherHelper.sessions)) {
				FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.SESSION_DETAIL,
						Localization.getLocalizedValue(getActivity(), "session_title_detail"));
			} else if (type.equals(LauncherHelper.exhibitors)) {
				FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.EXHIBITOR_DETAIL,
						Localization.getLocalizedValue(getActivity(), "exhibitor_title_detail"));
			} else if (type.equals(LauncherHelper.catalog)) {
				FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.CATALOG_DETAIL,
						Localization.getLocalizedValue(getActivity(), "catalog_title_detail"));
			} else if (type.equals(LauncherHelper.attendees)) {
				FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.ATTENDEE_DETAIL,
						Localization.getLocalizedValue(getActivity(), "attendee_title_detail"));
			}
		}
	}
}

/*
 * Lets the user tick any number of group names and hands the choice back as an activity result.
 * onCreateView keeps one root view across view rebuilds and records a rebuild in viewRecreated.
 * onActivityCreated fills the list and the pre-checked rows only on the first build, so the user's
 * ticks survive a return from the back stack. The Done menu item maps the checked positions back
 * to names and finishes with RESULT_OK.
 */
package com.melvovio.app.modules.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;

/**
 * The group filter: the names given under "null" as a multiple-choice list, the names under
 * FilterExtras.GALLERY_REQUEST checked. Done returns the checked names under the same key.
 */
public class FilterFragment extends BaseListFragment {

	/**
	 * onOptionsItemSelected matches this id to tell Done from items the superclass handles.
	 */
	private final int doneMenuItemId = 42;
	/**
	 * Names in list order; a ListView position indexes this list both when setting checks and when
	 * reading them back.
	 */
	private ArrayList<String> names;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The first call inflates and stores the view. A later call reuses it and detaches it from
		// its old parent first, because a view can have only one parent.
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
		// On a rebuild the adapter is not replaced, since a new adapter would clear the user's
		// ticks.
		if (!viewRecreated) {
			names = getArguments().getStringArrayList("null");
			setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			// With no checked list (null) nothing is pre-checked. Names in checked that are not in
			// names are ignored.
			ArrayList<String> checked = getArguments().getStringArrayList(FilterExtras.GALLERY_REQUEST);
			for (int i = 0; checked != null && i < names.size(); i++) {
				getListView().setItemChecked(i, checked.contains(names.get(i)));
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, doneMenuItemId, 0, Localization.getLocalizedValue(getActivity(), "general_action_done"))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == doneMenuItemId) {
			ArrayList<String> checked = new ArrayList<String>();
			// SparseBooleanArray.get returns false for positions it does not hold, so rows never
			// touched count as unchecked. For names [A, B, C] with rows 0 and 2 ticked, the result
			// is [A, C] in list order; with none ticked it is an empty list.
			SparseBooleanArray positions = getListView().getCheckedItemPositions();
			for (int i = 0; i < names.size(); i++) {
				if (positions.get(i)) {
					checked.add(names.get(i));
				}
			}
			Intent data = new Intent();
			data.putStringArrayListExtra(FilterExtras.GALLERY_REQUEST, checked);
			finishWithResult(Activity.RESULT_OK, data);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

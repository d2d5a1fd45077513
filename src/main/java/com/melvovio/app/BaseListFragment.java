/*
 * Base for list screens whose layout holds a ListView with the id android.R.id.list and an
 * optional search box. The list is looked up from the fragment's view on each call, so adapter and
 * click methods do nothing before the view exists. Item clicks are forwarded to onListItemClick,
 * and finishWithResult passes a result to the host before navigating back.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.locale.Localization;

/**
 * Base fragment for screens that show a list.
 * 
 */
public abstract class BaseListFragment extends BaseFragment {

	/**
	 * When set, FormNavigator.goBack pops the back stack instead of finishing the activity.
	 */
	public static boolean popBackStackEnabled;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The search box is optional; its hint is localized only when the layout has one.
		EditText filterEditText = (EditText) view.findViewById(R.id.search_box);
		if (filterEditText != null) {
			Localization.applyHint(filterEditText, "general_label_search");
		}
	}

	public BaseListFragment() {
		super();
	}

	public void setListAdapter(ListAdapter adapter) {
		if (this.getListView() != null) {
			this.getListView().setAdapter(adapter);
			// A new listener is set with each adapter and forwards clicks to onListItemClick with
			// the current list view.
			this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					onListItemClick(getListView(), view, position, id);
				}
			});
		}
	}

	public ListView getListView() {
		if (this.getView() == null) {
			return null;
		}
		// Looked up on every call, so it reflects the current view and is null once the view is
		// gone.
		return (ListView) this.getView().findViewById(android.R.id.list);
	}

	public ListAdapter getListAdapter() {
		if (this.getListView() == null) {
			return null;
		}
		return this.getListView().getAdapter();
	}

	public ListAdapter getAdapter() {
		return getListAdapter();
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	public void showAdapter(ListAdapter adapter) {
		setListAdapter(adapter);
	}

	public void bindAdapter(ListAdapter adapter) {
		setListAdapter(adapter);
	}

	public void finishWithResult(int resultCode, Intent data) {
		// The result is handed over before going back so it is in place when the previous screen
		// resumes.
		setResult(resultCode, data);
		FormNavigator.goBack(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the click listener only while a view is still attached.
		if (this.getListView() != null) {
			this.getListView().setOnItemClickListener(null);
		}
	}
}

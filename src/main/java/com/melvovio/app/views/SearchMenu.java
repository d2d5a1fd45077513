/*
 * Adds a search action to an options menu and sends the typed queries to one of two places. If a
 * SearchListener was given, queries go to that callback; if a list fragment was given, queries go
 * to the filter of that fragment's adapter. setupSearchMenu must be called first: it inflates the
 * menu item, localizes and tints it, and attaches queryListener to the SearchView.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.attendees.AttendeeListFragment;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.SectionListAdapter;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.locale.Localization;

public class SearchMenu {

	private SearchView searchView;

	private SearchListener listener;
	private ListFragment fragment;
	private BaseListFragment itemView;
	private Context context;

	/**
	 * Filtering mode: query changes filter this fragment's list adapter.
	 */
	public SearchMenu(ListFragment fragment) {
		if (fragment != null)
			context = fragment.getContext();

		this.fragment = fragment;
	}

	public SearchMenu(BaseListFragment fragment) {
		if (fragment != null)
			context = fragment.getContext();
		this.itemView = fragment;
	}
	
	/**
	 * Callback mode: both submits and text changes go to listener, and no adapter filtering takes
	 * place.
	 */
	public SearchMenu(Context context, SearchListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void setupSearchMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.menu_search, menu);

		MenuItem searchItem = menu.findItem(R.id.search);
		searchItem.setTitle(Localization.getLocalizedValue(context, "general_label_search"));
		searchItem.setIcon(ViewStyler.tintDrawable(searchItem.getIcon(), ThemeColors.getColor("navigationColor")));
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(queryListener);
	}

	public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String query) {
			if (listener != null) {
				listener.onSubmit(query);
			}
			// Returning false lets the SearchView carry on with its default submit handling after
			// the listener runs.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// When a listener exists it takes priority, and adapter filtering is skipped.
			if (listener != null) {
				listener.onTextChanged(newText, newText.length());
			} else {
				ListAdapter adapter = null;

				if (fragment != null) {
					adapter = fragment.getListAdapter();
				}
				// If both fragments were set, the adapter from itemView would win, but each
				// constructor sets at most one of them.
				if (itemView != null) {
					adapter = itemView.getAdapter();
					
				}

				// Only the three known adapter types are filtered; any other adapter leaves the
				// list unchanged.
				if (adapter != null) {
					if (adapter instanceof ListItem.ListItemAdapter)
						((ListItem.ListItemAdapter) adapter).getFilter().filter(newText);

					if (adapter instanceof SectionListAdapter)
						((SectionListAdapter) adapter).getFilter().filter(newText);

					if (adapter instanceof AttendeeListFragment.AttendeeAdapter)
						((AttendeeListFragment.AttendeeAdapter) adapter).getFilter().filter(newText);
				}
			}
			// Returning true marks the text change as handled in both modes.
			return true;
		}
	};

	/**
	 * This listener gets called when a searchquery was submit / changed
	 * This gets executed when the callback object is given in the constructor.
	 */
	public interface SearchListener {

		void onTextChanged(CharSequence text, int length);

		void onSubmit(String query);

	}

	/**
	 * This stays null until setupSearchMenu has run.
	 */
	public SearchView getSearchView() {
		return searchView;
	}
}

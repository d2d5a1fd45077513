/*
 * Lets the user pick registrants of the current event as participants and returns their ids. The
 * selection lives in selectedIds: it is seeded from the "participants" argument, toggled by row
 * clicks, read by the adapter to tick checkboxes and turned into an int array when the save action
 * is chosen. The list shows suggested contacts from the registrant table until a query is
 * submitted. A submitted query runs a RegistrantSearchTask whose onCancel callback reloads the
 * list from tmp_registrant, while clearing the search text shows a start-typing hint.
 */
package com.melvovio.app.modules.pubnub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.listeners.Callbacks;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ItemLoader;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.tasks.RegistrantSearchTask;
import com.melvovio.app.views.SearchMenu;
import com.melvovio.app.views.Separator;

import java.util.ArrayList;
import java.util.List;

public class AddParticipantsFragment extends BaseListFragment implements SearchMenu.SearchListener {

	private SearchMenu searchHelper;
	/**
	 * Registrant ids currently ticked, in the order they were added; the returned array keeps this
	 * order.
	 */
	protected List<Integer> selectedIds = new ArrayList<>();
	/**
	 * Menu item id used to recognise the save action in onOptionsItemSelected.
	 */
	private final int saveItemId = 0x1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		String conversationId = args.getString("conversationId");

		Bundle arguments = getArguments();
		// Each id in the argument array is boxed into the list, e.g. [12, 40] gives selectedIds
		// [12, 40]; without the key the selection starts empty.
		if(arguments != null && arguments.containsKey("participants")){
			int[] participantRegistrantIds = arguments.getIntArray("participants");

			for (int registrantId : participantRegistrantIds){
				selectedIds.add(registrantId);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is kept across view recreation; a reused view is detached from its old
		// parent first, since Android throws when a view that already has a parent is added again.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_message_add_participants, container, false);
		}else{
			viewRecreated = true;
			if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		searchHelper = new SearchMenu(getContext(), this);
		searchHelper.setupSearchMenu(menu, inflater);

		Context context = getContext();
		if (context != null){
			// The save item is added only when a context is available, because its title is a
			// localized string.
			MenuItem item = menu.add(Menu.NONE, saveItemId, Menu.NONE,
					Localization.getLocalizedValue(context,"inbox_action_save"));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int menuItemId = item.getItemId();
		if (menuItemId == saveItemId){
			// Unboxes the selection into an int array, e.g. [12, 40] becomes {12, 40}; an empty
			// selection returns an empty array.
			int[] selectedIdsArray = new int[selectedIds.size()];

			for (int i=0; i<selectedIdsArray.length; i++)
				selectedIdsArray[i] = selectedIds.get(i);

			Intent intent = new Intent();
			intent.putExtra("registrant_ids", selectedIdsArray);
			// Reports RESULT_OK with the ids under "registrant_ids", then leaves the screen
			// through the activity's back handling.
			finishWithResult(Activity.RESULT_OK, intent);
			getActivity().onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Context context = getContext();
		if (context != null)
			loadSuggestedContacts(context);
	}

	private void loadSuggestedContacts(Context context){
		if(context != null) {
			// Hides the no-content area and shows the separator before the list adapter is
			// replaced.
			showSuggestedContacts();

			Separator separator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
			separator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
			separator.setText(Localization.getLocalizedValue(context, "inbox_label_suggested_contacts"));

			String eventId = CurrentEvent.getInstance().getEventId();

			ItemLoader.ItemTemplate template = new ItemLoader.ItemTemplate("full_name", null, "imageurl");
			// full_name uses IFNULL so a missing part becomes empty, e.g. firstname null and name
			// "Smith" gives " Smith". Rows with both parts empty, the logged-in user's own id and
			// other events are excluded, and rows are sorted by full_name.
			final ArrayList<Object> items = ItemLoader.loadItems("SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name FROM registrant " +
							"WHERE (registrant.firstname != '' OR registrant.name != '') AND id != '" + LoginChecker.getCurrentUser(context).getStringOrDefault("id", "") + "' " +
							"AND eventid = '" + eventId + "' ORDER BY full_name"
					,template
					,false);

			SelectableContactAdapter adapter = new SelectableContactAdapter(context, items);
			adapter.setItemLayout(R.layout.cell_tcobject_compact);
			showAdapter(adapter);
		}
	}

	private void loadSearchResults(Context context){
		if(context != null) {
			showSuggestedContacts();

			Separator separator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
			separator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
			separator.setText(Localization.getLocalizedValue(context, "inbox_label_suggested_contacts"));

			String eventId = CurrentEvent.getInstance().getEventId();

			ItemLoader.ItemTemplate template = new ItemLoader.ItemTemplate("full_name", null, "imageurl");
			// Same query as the suggested contacts but reading tmp_registrant, aliased as
			// registrant so the column references stay unchanged.
			final List<Object> items = ItemLoader.loadItems("SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name FROM tmp_registrant as registrant " +
							"WHERE (registrant.firstname != '' OR registrant.name != '') AND id != '" + LoginChecker.getCurrentUser(context).getStringOrDefault("id", "") + "' " +
							"AND eventid = '" + eventId + "' ORDER BY full_name"
					,template
					,false);

			// With no matches only an alert is shown, and the adapter already on screen stays in
			// place.
			if (items.size() == 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(Localization.getLocalizedValue(getActivity(),"inbox_error_no_results"));
				builder.show();
			}else {

				SelectableContactAdapter adapter = new SelectableContactAdapter(context, items);
				adapter.setItemLayout(R.layout.cell_tcobject_compact);
				showAdapter(adapter);
			}
		}
	}

	/**
	 * Reuses the parent adapter's rows and adds a checkbox that reflects selectedIds.
	 */
	private class SelectableContactAdapter extends ListItem.ListItemAdapter {

		public SelectableContactAdapter(Context context, List<Object> items) {
			super(context, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = super.getView(position, convertView, parent);

			Object item = getItem(position);

			if (item instanceof ListItem){
				ListItem listItem = (ListItem) item;

				// Item ids are parsed as integers so they can be compared with the integer
				// selection.
				int registrantId = Integer.parseInt(listItem.getId());
				CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
				if (checkBox != null){
					checkBox.setVisibility(View.VISIBLE);

					// Both states are set explicitly because a recycled row may still carry the
					// check state of the row it showed before.
					if (selectedIds.contains(registrantId)){
						checkBox.setChecked(true);
					}else{
						checkBox.setChecked(false);
					}
				}
			}

			return rowView;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		Object item = l.getItemAtPosition(position);

		// A click toggles membership: an id already in the selection is removed, otherwise it is
		// added.
		if (item instanceof ListItem){
			ListItem listItem = (ListItem) item;
			try {
				int registrantId = Integer.parseInt(listItem.getId());

				if (selectedIds.contains(registrantId)){
					// The cast selects remove(Object); passing the plain int would call remove(int
					// index) and drop whatever entry sits at that position.
					selectedIds.remove((Integer) registrantId);
				}else{
					selectedIds.add(registrantId);
				}

			}catch (Exception exception){
				// An id that cannot be parsed is only logged, and the selection stays as it was.
				exception.printStackTrace();
			}

			((BaseAdapter)getListAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onTextChanged(CharSequence query, int length) {
		// Only an emptied query changes the screen here; any other text waits for onSubmit.
		if (query.toString().equals("")){
			showStartTypingHint();
		}
	}

	@Override
	public void onSubmit(String query) {
		// An empty submission returns to the suggested contacts without running a search.
		if(query.equals("")){
			loadSuggestedContacts(getContext());
		}
		else {
			RegistrantSearchTask searchTask = new RegistrantSearchTask(new Callbacks.CancelListener() {

				@Override
				public void onCancel() {
					// loadingDialog may be null, so each callback checks it before showing or
					// dismissing it.
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					// The list is reloaded from tmp_registrant in this callback, after the dialog
					// has been dismissed.
					loadSearchResults(getContext());
				}

				@Override
				public void onBegin() {
					if (loadingDialog != null && !loadingDialog.isShowing())
					{
						loadingDialog.show();
					}
				}

				@Override
				public void onBegin(String option) {
					// This one-argument onBegin dismisses the dialog instead of showing it.
					if (loadingDialog != null && loadingDialog.isShowing())
					{
						loadingDialog.dismiss();
					}
				}

			}, getActivity());

			searchTask.execute(query);
		}
	}

	private void showStartTypingHint(){
		// Hides the separator and shows the no-content area with the start-typing text and the
		// search placeholder image.
		rootView.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.GONE);

		Localization.applyTextById(rootView, R.id.no_content_text, "inbox_label_start_typing");
		((ImageView) rootView.findViewById(R.id.no_content_img)).setImageResource(R.drawable.placeholder_search_contacts);

		rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
	}

	private void showSuggestedContacts(){
		rootView.findViewById(R.id.no_content).setVisibility(View.GONE);
		rootView.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.VISIBLE);
	}
}

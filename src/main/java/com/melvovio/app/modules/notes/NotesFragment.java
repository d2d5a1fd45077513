/*
 * Shows the user's notes as a list, either only those attached to one item (from the "type" and
 * "typeid" arguments) or all notes of the event grouped under section headers. A note sync starts
 * when the activity is created, and the list is reloaded when that sync completes and on every
 * resume. LoadNotesTask builds the shared `items` list off the UI thread and then binds a fresh
 * adapter to it. Swiping a note row deletes it from the sync layer, the database, its attachments
 * and the list. Any notes still in `selectedItems` when the fragment pauses are deleted too.
 */
package com.melvovio.app.modules.notes;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.favorites.EmailConfirmDialog;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AttachmentFiles;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.SwipeDismissListener;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.views.SearchMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotesFragment extends BaseListFragment {
	private final int MENU_ADD = 325;
	private final int MENU_CHANGE_EMAIL = 234;
	private final int MENU_EMAIL = 347;
	/**
	 * Mixes String section headers and ListItem notes. LoadNotesTask replaces it on each load, and
	 * it stays null until the first load runs.
	 */
	private List<Object> items;
	/**
	 * Notes held here are matched by id. A click on one removes it instead of opening it, loading
	 * leaves them out of `items`, and onPause deletes whatever is left.
	 */
	private List<Object> selectedItems = new ArrayList<Object>();
	private SwipeDismissListener multiSelectListener;
	private ListItem.ListItemAdapter adapter;
	/**
	 * A null type means the unfiltered, grouped view; these three fields are read by the load task
	 * and by both add paths.
	 */
	private String type;
	private String typeId;
	private String eventId;
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(0, MENU_EMAIL, 0, Localization.getLocalizedValue(getActivity(), "note_action_mail"));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setIcon(ViewStyler.getTintedDrawable(getActivity(), R.drawable.icon_email, ThemeColors.getColor("navigationColor")));
		// The search menu is offered only in the unfiltered view, when no "type" argument was
		// passed.
		if(getArguments().getString("type") == null) {
			SearchMenu searchmenu = new SearchMenu(this);
			searchmenu.setupSearchMenu(menu, inflater);
		}
		item = menu.add(0, MENU_CHANGE_EMAIL, 0, Localization.getLocalizedValue(getActivity(), "note_action_change_email"));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String username = LoginChecker.getLoggedInUserId(getActivity());

		// The reload is posted to the UI thread because it starts an AsyncTask, and it is skipped
		// if the fragment is no longer attached to an activity.
		NoteSync.fetchNotes(getActivity(), username, new NoteSync.OnCompleteListener() {

			@Override
			public void onComplete() {
				if (getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							loadItems();
						}

					});
			}

		});

		Bundle extras = getArguments();
		type = extras.getString("type");
		typeId = extras.getString("typeid");
		eventId = extras.getString("eventid");

		ImageView addNote = (ImageView) getView().findViewById(R.id.add_button);

		addNote.setVisibility(View.VISIBLE);
		// The add button gets a circular background filled with navbarColor; on a white navbar its
		// icon is replaced by the no_notes drawable tinted with navigationColor.
		ShapeDrawable oval = new ShapeDrawable(new OvalShape());
		oval.getPaint().setColor(ThemeColors.getColor("navbarColor"));
		if(ThemeColors.getColor("navbarColor") == Color.WHITE) {
			addNote.setImageDrawable(ViewStyler.getTintedDrawable(getActivity(), R.drawable.no_notes, ThemeColors.getColor("navigationColor")));
		}
		addNote.setBackgroundDrawable(oval);
		addNote.setContentDescription(Localization.getLocalizedValue(getContext(), "note_action_add_note"));

		addNote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without both type and typeId, the form gets type "note" and only the event id;
				// otherwise the new note is tied to that item.
				if (type == null || typeId == null) {
					Intent intent = new Intent();
					intent.putExtra("type", "note");
					intent.putExtra("eventid", eventId);
					FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.NOTE_FORM, "");
				} else {
					Intent intent = new Intent();
					intent.putExtra("type", type);
					intent.putExtra("typeid", typeId);
					intent.putExtra("eventid", eventId);
					FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.NOTE_FORM, "");
				}
			}

		});

		ModuleLoader.loadModule(this, ModuleLoader.createLauncherId("35", "list", null));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across view recreation, and it is detached from its old parent
		// first because a View can have only one parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.listview_notes, container, false);
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		return rootView;
	}

	private void loadItems() {
		new LoadNotesTask().execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		// The exact class check skips String header rows, so clicking a header does nothing.
		if (item.getClass() == ListItem.class) {
			ListItem item2 = (ListItem) item;
			ListItem thing = new ListItem();
			boolean checked = false;
			for (Object object : selectedItems) {
				if (((ListItem) object).getId() == item2.getId()) {
					checked = true;
					thing = ((ListItem) object);
				}
			}
			// A selected note is unselected and the swipe listener reset; any other note opens its
			// detail screen with its title.
			if (checked) {
				selectedItems.remove(thing);
				multiSelectListener.reset();
			} else {
				Intent intent = new Intent();
				intent.putExtra("id", item2.getId());
				FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.NOTE_DETAIL, item2.getTitle());
			}
		}
	}

	@Override
	public void onPause() {
		// The iterator is handed to deleteItem so the current element is removed through
		// Iterator.remove while iterating.
		Iterator<Object> iterator = selectedItems.iterator();
		while (iterator.hasNext()) {
			ListItem next = (ListItem) iterator.next();
			deleteItem(next, iterator);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.instance.trackPage("launcher", getArguments().getString("launcherid", null));
		// Reloading on each resume keeps the list in step with the database whenever the fragment
		// returns.
		loadItems();

		ListView list = getListView();
		// A new listener is built on each resume and replaces the list's touch and scroll
		// listeners.
		multiSelectListener = new SwipeDismissListener(list, new SwipeDismissListener.SwipeDismissCallbacks() {

			@Override
			public boolean canDismiss(int position) {
				// Only note rows can be swiped; header strings return false.
				Object item = getListView().getItemAtPosition(position);
				boolean checked = false;
				if (item.getClass() == ListItem.class) {
					checked = true;
					multiSelectListener.reset();
				}
				return checked;
			}

			@Override
			public void onDismiss(ListView listView, int[] reverseSortedPositions) {
				// Each item is read by position after earlier deletions in this loop, so lower
				// positions stay valid only while positions run from highest to lowest.
				for (int position : reverseSortedPositions) {
					Object item = listView.getItemAtPosition(position);
					if (item.getClass() == ListItem.class) {
						ListItem next = (ListItem) item;
						deleteItem(next);
					}
				}
			}
		});

		list.setOnTouchListener(multiSelectListener);
		list.setOnScrollListener(multiSelectListener.makeScrollListener());
	}

	/**
	 * The note row is read before it is deleted because NoteSync.removeNote is given the stored
	 * row. Afterwards the note is dropped from the selection, `items` and the adapter, so the list
	 * updates without a reload.
	 */
	private void deleteItem(ListItem item) {
		NoteSync.removeNote(getActivity(), DatabaseHelper.queryFirst("note", "id", item.getId()));
		DatabaseHelper.deleteWhereEquals("note", "id", item.getId());
		deleteAttachments(item.getId());
		Iterator<Object> k = selectedItems.iterator();
		while (k.hasNext()) {
			ListItem preItem = (ListItem) k.next();
			if (preItem.getId() == item.getId())
				k.remove();
		}
		items.remove(item);

		adapter.remove(item);
		adapter.notifyDataSetChanged();
		AnalyticsTracker.instance.trackAction("deletenotes", "note", getArguments().getString("launcherid", null));
	}

	/**
	 * The variant used from onPause removes the entry through the caller's iterator and does not
	 * touch `items` or the adapter.
	 */
	private void deleteItem(ListItem item, Iterator<Object> i) {
		NoteSync.removeNote(getActivity(), DatabaseHelper.queryFirst("note", "id", item.getId()));
		DatabaseHelper.deleteWhereEquals("note", "id", item.getId());
		deleteAttachments(item.getId());
		i.remove();
		for (Object object : selectedItems) {
			if (((ListItem) object).getId() == item.getId()) {
				selectedItems.remove(object);
			}
		}

		AnalyticsTracker.instance.trackAction("deletenotes", "note", getArguments().getString("launcherid", null));
	}

	/**
	 * The first file is deleted directly, then AttachmentFiles removes the rest. An empty file
	 * list makes get(0) throw, which skips deleteFiles and is only printed.
	 */
	private void deleteAttachments(String id) {
		try {
			File f = AttachmentFiles.getFiles(getActivity(), "note", id).get(0);
			f.delete();
			AttachmentFiles.deleteFiles(getActivity(), "note", id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class LoadNotesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// In the filtered branch, notes match typeid, type and the eventid column compared
			// with eventId. "id+0" makes SQLite order text ids numerically, for example 10 before
			// 9 in descending order.
			if (type != null && !type.equals("eventid")) {
				items = new ArrayList<Object>();
				List<DataRow> results = DatabaseHelper.queryAllOrdered("note", "typeid =" + sqlLiteral(typeId) + " AND type =" + sqlLiteral(type) + " AND eventid", eventId, "id+0 DESC");
				for (DataRow row : results) {
					items.add(new ListItem(row.getString("id"), row.getString("title"), null, null));
				}
			} else {
				items = new ArrayList<Object>();
				String noNotes = "";
				// Ordering by type keeps each type's notes together. Each type's launcher title is
				// added once as a header, guarded by the contains check.
				List<DataRow> rows = DatabaseHelper.queryAllOrdered("note", "(type != 'catalog' OR type IS NULL) AND eventid", eventId, "type, id+0 DESC");
				for (DataRow dataRow : rows) {
					// The label is reset per row so one note's label never carries over to the
					// next.
					noNotes = "";
					if (dataRow.hasKey("type")) {
						if (!items.contains(LauncherHelper.getLauncherTitle(dataRow.getString("type"), eventId)))
							items.add(LauncherHelper.getLauncherTitle(dataRow.getString("type"), eventId));

						DataRow row = DatabaseHelper.queryFirst(dataRow.getString("type"), "id", dataRow.getString("typeid"));
						// Speaker notes are labelled with first name and name joined; other linked
						// rows use name, then title, then "".
						if ("speakers".equalsIgnoreCase(dataRow.getString("type")))
							noNotes = TextHelper.joinWords(row.getString("firstname"), row.getString("name"));
						else
							noNotes = row.getStringOrDefault("name", row.getStringOrDefault("title", ""));
					} else {
						if (!items.contains(LauncherHelper.getLauncherTitle("notes", eventId)))
							items.add(LauncherHelper.getLauncherTitle("notes", eventId));
						// The task runs in the background and the fragment may detach meanwhile;
						// the label then stays "".
						if (getActivity() != null)
							noNotes = Localization.getLocalizedValue(getActivity(), "note_label_note");
					}

					items.add(new ListItem(dataRow.getString("id"), dataRow.getString("title"), noNotes, null).setLabel(noNotes));
				}

				// Catalog notes are listed per launcher of moduletypeid "15", gathered from its
				// group tree, and a launcher's title is added as a header only if it has notes.
				for (DataRow launcher : DatabaseHelper.queryAll("launchers", "moduletypeid", "15")) {
					List<DataRow> results = collectGroupNotes(launcher.getString("groupid"), new ArrayList<DataRow>());

					if (results.size() > 0 && !items.contains(launcher.getString("title")))
						items.add(launcher.getString("title"));

					for (DataRow item : results) {
						DataRow row = DatabaseHelper.queryFirst("catalog", "id", item.getString("typeid"));
						noNotes = row.getStringOrDefault("name", row.getStringOrDefault("title", ""));
						items.add(new ListItem(item.getString("id"), item.getString("title"), noNotes, null).setLabel(noNotes));
					}
				}
			}

			// Notes still awaiting deletion are kept out of the rebuilt list.
			if (selectedItems.size() != 0) {
				items.removeAll(selectedItems);
			}

			return null;
		}

		// Gathers the catalog notes of a group and, recursively, of all its subgroups
		private List<DataRow> collectGroupNotes(String groupId, List<DataRow> noteItems) {
			// One list is threaded through the recursion, so a group A with child B yields A's
			// notes, then B's, then B's descendants depth-first.
			noteItems = collectCatalogNotes(groupId, noteItems);

			List<DataRow> groups = DatabaseHelper.queryRaw(String.format("SELECT id FROM groups WHERE parentid == %1$s", sqlLiteral(groupId)));
			for (DataRow group : groups) {
				noteItems = collectGroupNotes(group.getString("id"), noteItems);
			}

			return noteItems;
		}

		private List<DataRow> collectCatalogNotes(String groupId, List<DataRow> items) {
			String query = String.format("SELECT note.* FROM note INNER JOIN groupitems ON groupitems.itemid == catalog.id INNER JOIN catalog ON note.typeid == catalog.id WHERE groupitems.itemtable == 'catalog' AND note.type == 'catalog' AND groupitems.groupid == %1$s", sqlLiteral(groupId));
			List<DataRow> catalogs = DatabaseHelper.queryRaw(query);

			for (DataRow catalog : catalogs) {
				// The contains check drops rows already collected from another group, as far as
				// DataRow equality recognises them.
				if (!items.contains(catalog)) {
					items.add(catalog);
				}
			}

			return items;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			populateList(result);
		}

		protected void populateList(Void result) {
			// The task can finish after the fragment is detached, and getListView and getView need
			// it still added.
			if (isAdded()) {
				getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				// A new adapter is built on each load; deleteItem later removes rows through this
				// adapter.
				adapter = new ListItem.ListItemAdapter(getActivity(), items, 0);
				setListAdapter(adapter);
				// When nothing loaded, the no_notes view is shown and the localized empty-list
				// text is applied.
				if (items.size() == 0) {
					Localization.applyTextById(getView(), R.id.noitems, "note_label_no_items");
					rootView.findViewById(R.id.no_notes).setVisibility(View.VISIBLE);
				} else {
					rootView.findViewById(R.id.no_notes).setVisibility(View.GONE);
				}
			}
		}

	}

	private static String sqlLiteral(String value) {
		// sqlEscapeString wraps the value in single quotes and doubles inner quotes, so O'Neil
		// becomes 'O''Neil'. A null value becomes the quoted text 'null'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	private void sendNotesByEmail() {

		String emailAdress = EmailConfirmDialog.getEmail(getActivity());

		// With no stored address the confirm dialog is shown. After confirmation the method calls
		// itself again only if an address was saved, so cancelling ends there.
		if (emailAdress.equals("")) {

			new EmailConfirmDialog(getActivity(), new EmailConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirmed() {
					if (EmailConfirmDialog.getSavedEmail(getActivity()) != null) {
						sendNotesByEmail();
					}
				}
			}, "").show();

		} else {
			// Notes are pushed through NoteSync, the send is tracked with the address, and a sent
			// message is shown.
			NoteSync.pushNotes(getActivity());
			AnalyticsTracker.instance.trackActionWithExtra("sendnotes", "note", getArguments().getString("launcherid", null), emailAdress);
			new AlertDialog.Builder(getActivity()).setMessage(Localization.getLocalizedValue(getActivity(), "note_alert_message_notes_sent")).setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_ok"), null).show();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case, including MENU_EMAIL which is last and so needs no break, still reaches the
		// superclass call.
		switch (item.getItemId()) {
		case MENU_CHANGE_EMAIL:
			DeviceUtils.showAlert(this, "general_alert_label_need_email_notes");
			break;
		case MENU_ADD:
			if (type == null || typeId == null) {
				Intent intent = new Intent();
				intent.putExtra("type", "note");
				intent.putExtra("eventid", typeId);
				FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.NOTE_FORM, "");
			} else {
				Intent intent = new Intent();
				intent.putExtra("type", type);
				intent.putExtra("typeid", typeId);
				intent.putExtra("eventid", typeId);
				FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.NOTE_FORM, "");
			}
			break;
		case MENU_EMAIL:
			sendNotesByEmail();
		}
		return super.onOptionsItemSelected(item);
	}

}

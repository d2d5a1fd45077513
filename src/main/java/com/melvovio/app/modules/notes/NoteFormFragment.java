/*
 * Edits a note's title and text, saves them to the note table, sends the saved row with
 * NoteSync.addNote and goes back. onCreateView loads the stored row only when editing and not
 * restoring state, so text typed before a rotation is kept by the EditTexts. save() rejects a note
 * whose title and text are both blank. For an existing id it updates the row. Otherwise it builds
 * a new row with the next numeric id, a random guid, the event, the event's venue and the item the
 * note is on.
 */
package com.melvovio.app.modules.notes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

import java.util.UUID;

/**
 * The note form (FormNavigator.NOTE_FORM): writes a new note on the item in type/typeid (a plain
 * note when there is none), or edits the note in "id"; saving stores it and sends it with addNote.
 */
public class NoteFormFragment extends BaseFragment {

	/**
	 * onOptionsItemSelected matches this id to run save().
	 */
	private final int MENU_SAVE = 990;
	private EditText title;
	private EditText text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setHasOptionsMenu(true) is what makes onCreateOptionsMenu run and add the Save item.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.note_form, container, false);
		title = (EditText) view.findViewById(R.id.note_title);
		text = (EditText) view.findViewById(R.id.note_text);
		title.setHint(Localization.getLocalizedValue(getActivity(), "note_label_title"));
		text.setHint(Localization.getLocalizedValue(getActivity(), "note_label_text"));
		String id = getArguments().getString("id");
		if (id != null && savedInstanceState == null) {
			DataRow note = DatabaseHelper.queryFirst("note", "id", id);
			title.setText(note.getString("title"));
			text.setText(note.getString("text"));
		}
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(0, MENU_SAVE, 0, Localization.getLocalizedValue(getActivity(), "note_action_save"));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SAVE) {
			save();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void save() {
		// Values are trimmed, so a title of only spaces counts as blank and text is stored without
		// surrounding spaces.
		String noteTitle = title.getText().toString().trim();
		String noteText = text.getText().toString().trim();
		// A note is rejected only when both parts are blank; a title alone or text alone is saved.
		if (TextHelper.isBlank(noteTitle) && TextHelper.isBlank(noteText)) {
			new AlertDialog.Builder(getActivity()).setMessage(Localization.getLocalizedValue(getActivity(), "note_alert_message_empty_note"))
					.setPositiveButton(Localization.getLocalizedValue(getActivity(), "general_alert_button_ok"), null).show();
			return;
		}
		Bundle args = getArguments();
		String id = args.getString("id");
		ContentValues values = new ContentValues();
		values.put("title", noteTitle);
		values.put("text", noteText);
		if (id != null) {
			// Editing changes only title and text; the row's guid, event and type stay as stored.
			DatabaseHelper.updateRow("note", values, "id == ?", new String[] { id });
		} else {
			String type = args.getString("type");
			String typeId = args.getString("typeid");
			// Without an eventid argument the note is attached to the current event.
			String eventId = args.getString("eventid", CurrentEvent.getInstance().getEventId());
			// the same numbering as notes fetched from the server: the highest id plus one
			id = DatabaseHelper.countRows("note") == 0 ? "1"
					: String.valueOf(Integer.valueOf(DatabaseHelper.queryFirst("note", "id +0 DESC").get("id")) + 1);
			values.put("id", id);
			values.put("guid", UUID.randomUUID().toString());
			values.put("eventid", eventId);
			// venueid is copied from the event's row, so the note carries its event's venue.
			values.put("venueid", DatabaseHelper.queryFirst("events", "id", eventId).getString("venueid"));
			// a plain note (type "note" without an item, or on the event itself) is stored without a type
			boolean onItem = typeId != null && !"eventid".equals(type);
			if (onItem) {
				values.put("type", type);
				values.put("typeid", typeId);
			}
			// A note on an item whose type is in LauncherHelper.moduleTypeIds gets that type's
			// value. Plain notes, and types missing from the map, get "35".
			values.put("moduletypeid", onItem && LauncherHelper.moduleTypeIds.containsKey(type) ? LauncherHelper.moduleTypeIds.get(type) : "35");
			DatabaseHelper.insertRow("note", values);
		}
		// The row is read back after the write, so addNote receives every stored column, including
		// the generated id and guid of a new note.
		NoteSync.addNote(getActivity(), LoginChecker.getUserId(getActivity()), DatabaseHelper.queryFirst("note", "id", id));
		// Reached only after a write; a blank note returned earlier and keeps the form open.
		FormNavigator.goBack(this);
	}
}

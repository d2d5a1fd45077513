/*
 * Keeps one cell on a detail screen that adds the shown item to, or removes it from, a personal
 * list of the current type: confbag by default, or agenda. The state is a row in the personal
 * table, keyed by type, table name and item id. A tap flips the row's deleted flag (or inserts the
 * row), marks it unsynced, relabels the cell and starts a background sync. Nothing appears until a
 * launcher id is set, because the label uses the launcher's title.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.views.Cell;

import java.util.UUID;

import static com.melvovio.app.utils.locale.Localization.getLocalizedValue;

/**
 * The "add to / remove from" cell of a detail screen for the conference bag or the agenda. Items
 * are kept in the "personal" table, flagged unsynced, and sent with the next sync.
 */
public class ConfbagToggle {

	public enum ItemType {
		session, attendee, exhibitor
	}

	public enum Section {
		catalog, projects, careers
	}

	private Fragment fragment;
	private View view;
	private String tableName;
	private String itemId;
	private String eventId;
	private String venueId;
	private String type = "confbag";
	private String launcherId;
	private Cell cell;

	public ConfbagToggle(Fragment fragment, View view, ItemType itemType, String itemId, String eventId, String venueId) {
		// The table name is the enum name plus "s"; for example, session gives "sessions".
		this(fragment, view, itemType.toString() + "s", itemId, eventId, venueId);
	}

	// Catalog, projects and careers all list catalog rows.
	public ConfbagToggle(Fragment fragment, View view, Section section, String itemId, String eventId, String venueId) {
		this(fragment, view, "catalog", itemId, eventId, venueId);
	}

	private ConfbagToggle(Fragment fragment, View view, String tableName, String itemId, String eventId, String venueId) {
		this.fragment = fragment;
		this.view = view;
		this.tableName = tableName;
		this.itemId = itemId;
		this.eventId = eventId;
		this.venueId = venueId;
	}

	public void setLauncherId(String launcherId) {
		this.launcherId = launcherId;
		refresh();
	}

	public void load(String launcherId) {
		setLauncherId(launcherId);
	}

	public void setAgendaKey(String launcherId) {
		// The type must be set before setLauncherId, because its refresh reads the row for that
		// type.
		type = "agenda";
		setLauncherId(launcherId);
	}

	public void setConfbagKey(String launcherId) {
		type = "confbag";
		setLauncherId(launcherId);
	}

	/**
	 * Creates the cell on first use, then keeps its label in step with the stored state.
	 */
	public void refresh() {
		// Without an activity (a detached fragment) or a launcher there is nothing to label, so no
		// cell is made.
		if (fragment.getActivity() == null || launcherId == null) return;
		if (cell == null) {
			cell = ViewStyler.createCell(view, getLabelText(), toggleListener,
					ViewStyler.tintedIcon(fragment.getActivity(), R.drawable.icon_confbag, ThemeColors.getColor("actionImageOverlayColor")));
			cell.setBackgroundDrawable(ViewStyler.defaultBackground());
		} else {
			// Later calls only update the text; the cell and its listener are created once.
			cell.textView.setText(getLabelText());
		}
	}

	private String getLabelText() {
		String title = DatabaseHelper.queryFirst("launchers", "id", launcherId).getString("title", "");
		// The localized string is a format with one placeholder for the launcher title. The remove
		// text is chosen while the item is in the list.
		return String.format(getLocalizedValue(fragment.getActivity(), isAdded() ? "persprog_label_remove_android" : "persprog_label_add_android"), title);
	}

	private DataRow findRow() {
		return DatabaseHelper.queryFirst("personal", "type = ? AND table_value = ? AND tableid = ?", new String[] { type, tableName, itemId });
	}

	private boolean isAdded() {
		DataRow row = findRow();
		// A row counts only if its tableid is not blank. A row with deleted "1" means the item was
		// removed, and re-adding reuses that same row.
		return row.has("tableid") && !row.getString("deleted", "0").equals("1");
	}

	private View.OnClickListener toggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ContentValues values = new ContentValues();
			// Computed before any write: an item already in the list gets deleted "1", otherwise
			// "0".
			values.put("deleted", isAdded() ? "1" : "0");
			values.put("synced", "0");

			// Existing rows, including soft-deleted ones, are updated rather than duplicated.
			if (findRow().has("tableid")) {
				DatabaseHelper.updateRow("personal", values, "type = ? AND table_value = ? AND tableid = ?", new String[] { type, tableName, itemId });
			} else {
				// A new row gets a random UUID plus every key and context column.
				values.put("id", UUID.randomUUID().toString());
				values.put("type", type);
				values.put("table_value", tableName);
				values.put("tableid", itemId);
				values.put("launcherid", launcherId);
				values.put("eventid", eventId);
				values.put("venueid", venueId);
				DatabaseHelper.insertRow("personal", values);
			}
			refresh();
			// With a null handler nothing is notified when the sync ends; the label has already
			// been updated from the local row.
			ApiClient.sync(fragment.getActivity(), (Handler) null);
		}
	};
}

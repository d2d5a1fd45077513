/*
 * Stores JSON records from the server as rows in local tables. Each save method reshapes or splits
 * its object and hands the pieces to the insert helpers. Those helpers copy only the keys that
 * match the table's schema columns, plus id, eventid, appid and loggingpath. They then update a
 * matching row and insert only when nothing was updated. Errors are printed and swallowed at each
 * level, so a bad record is skipped without stopping its caller.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;

import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.database.DatabaseSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonSyncHelper {

	public static void saveAttendees(JSONObject item) {
		try {
			insertObject("attendees", item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flattens the nested author into top-level username, attendeeid, firstname, name and imageurl
	 * keys so they match posts columns, then upserts by id. The caller's object is changed in
	 * place. If the author lacks any of these keys, getString throws before the insert and the
	 * post is not saved.
	 */
	public static void savePost(JSONObject item) {
		try {

			if (item.has("author")) {
				JSONObject author = item.getJSONObject("author");
				item.put("username", author.getString("username"));
				item.put("attendeeid", author.getString("attendeeid"));
				item.put("firstname", author.getString("firstname"));
				item.put("name", author.getString("name"));
				item.put("imageurl", author.getString("imageurl"));
				item.remove("author");
			}

			insertObject("posts", item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveLead(JSONObject item) {
		try {
			ContentValues c = new ContentValues();
			c.put("deleted", "0");
			c.put("synced", "1");
			// The extra values go into the row first and object fields are put after them. So if
			// the leads columns include deleted or synced and the object carries them, the
			// object's values replace these defaults.
			insertObject("leads", item, c);

			// Scanner
			if (item.has("scanner"))
				insertObject("scanner", item.getJSONObject("scanner"));

			// Registrant
			if (item.has("registrant"))
				saveRegistrant(item.getJSONObject("registrant"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveConversation(JSONObject item, String currentReg) {
		ContentValues c;
		try {
			insertObject("conversation", item, new ContentValues());

			if (item.has("participants")) {
				JSONArray participants = item.getJSONArray("participants");
				// Existing links for this conversation are removed first, so the rows end up
				// matching the server list. Every participant is saved as a registrant, but only
				// those with status joined get a link row.
				DatabaseHelper.deleteWhereEquals("conversationparticipant", "conversationid", item.getString("id"));
				for (int i = 0; i < participants.length(); i++) {

					JSONObject p = participants.getJSONObject(i);

					saveRegistrant(p);

					if (p.getString("status").equals("joined")) {
						c = new ContentValues();
						c.put("eventid", item.getString("eventid"));
						c.put("conversationid", item.getString("id"));
						c.put("registrantid", p.getString("id"));
						c.put("status", p.getString("status"));

						DatabaseHelper.insertRow("conversationparticipant", c);
					}
				}

				// Unnamed conversation between two participants: remember the other registrant
				if (participants.length() == 2 && (item.isNull("name") || item.getString("name").equals(""))) {
					for (int i = 0; i < participants.length(); i++) {

						JSONObject p = participants.getJSONObject(i);
						// Example: with ids 5 and 9 and currentReg 5, the row stores 9. If
						// currentReg matches neither, both updates run and the later id is the one
						// left.
						if (!p.getString("id").equals(currentReg)) {
							c = new ContentValues();
							c.put("one_on_one_registrant_id", p.getString("id"));
							String whereClause = "id = ?";

							DatabaseHelper.updateRow("conversation", c, whereClause, new String[] { item.getString("id") });
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the same columns to both registrant and tmp_registrant, then the related rows.
	 * Metavalues are replaced as a set after the old ones for this id are deleted. Mood is saved
	 * only when it is an object. Interests are upserted without removing old ones.
	 */
	public static void saveRegistrant(JSONObject item) {
		try {
			insertObject("registrant", item);

			insertObject("tmp_registrant", item);

			String id = item.getString("id");

			// Metavalues
			if (item.has("metavalues")) {
				// Delete old ones
				DatabaseHelper.deleteWhereEquals("registrantmetavalue", "registrantid", id);
				insertAll("registrantmetavalue", item.getJSONArray("metavalues"));
			}

			// Mood
			if (item.has("mood") && item.get("mood") instanceof JSONObject) {
				insertObject("mood", item.getJSONObject("mood"));
			}

			// Insert interests
			if (item.has("interests")) {
				insertAll("interests", item.getJSONArray("interests"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ==========================================================================

	public static void insertAll(String table, final JSONArray array) {
		insertAll(table, array, null);
	}

	public static void insertAll(String table, final JSONArray array, String whereClause, String[] whereFields) {
		insertAll(table, array, null, whereClause, whereFields);
	}

	/**
	 * A null or empty array does nothing. Each element has its own try, so one bad element does
	 * not stop the rest.
	 */
	public static void insertAll(String table, final JSONArray array, ContentValues args, String whereClause, String[] whereFields) {
		if (array != null && array.length() > 0) {

			for (int i = 0; i < array.length(); i++) {

				try {
					insertObject(table, array.getJSONObject(i), args, whereClause, whereFields);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Updates the rows matching whereClause (its arguments are read from the object's whereFields),
	// inserts a new row when nothing was updated
	public static void insertObject(String table, JSONObject object, ContentValues args, String whereClause, String[] whereFields) {
		try {
			ContentValues c = new ContentValues();

			if (args != null) {
				for (Map.Entry<String, Object> e : args.valueSet()) {
					c.put(e.getKey().toString(), e.getValue().toString());
				}
			}

			String[] defaultFields = new String[] { "id", "eventid", "appid", "loggingpath", };

			// tmp_ tables take their base table's column list. The list is copied so that
			// appending the default fields leaves the schema array untouched. A table absent from
			// the schema map makes Arrays.asList throw, so nothing is written.
			List<String> temp = new ArrayList<String>(Arrays.asList(DatabaseSchema.columnsByTable.get(table.replace("tmp_", ""))));
			temp.addAll(Arrays.asList(defaultFields));

			for (String field : temp) {
				if (object.has(field) && !object.isNull(field))
					c.put(field, object.getString(field));
			}

			String[] wf = null;

			if (whereFields != null && whereFields.length > 0) {
				wf = new String[whereFields.length];

				for (int i = 0, l = whereFields.length; i < l; i++) {
					wf[i] = object.getString(whereFields[i]);
				}
			}

			int r = 0;

			// Without a non-blank clause and its arguments no update is tried and r stays 0, so
			// the row is always inserted.
			if (!TextHelper.isBlank(whereClause) && wf != null && wf.length > 0)
				r = DatabaseHelper.updateRow(table, c, whereClause, wf);

			if (r <= 0)
				DatabaseHelper.insertRow(table, c);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void insertAll(String table, final JSONArray array, ContentValues args) {
		for (int i = 0; i < array.length(); i++) {

			try {
				insertObject(table, array.getJSONObject(i), args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void insertObject(String table, JSONObject object) {
		insertObject(table, object, null);
	}

	private static void insertObject(String table, JSONObject object, ContentValues args) {
		try {
			ContentValues c = new ContentValues();

			if (args != null) {
				for (Map.Entry<String, Object> e : args.valueSet()) {
					c.put(e.getKey().toString(), e.getValue().toString());
				}
			}

			String[] defaultFields = new String[] { "id", "eventid", "appid", "loggingpath", };

			// tmp_ tables use the columns of their base table
			List<String> temp = new ArrayList<String>(Arrays.asList(DatabaseSchema.columnsByTable.get(table.replace("tmp_", ""))));
			temp.addAll(Arrays.asList(defaultFields));

			for (String field : temp) {
				if (object.has(field) && !object.isNull(field))
					c.put(field, object.optString(field).trim());
			}

			// Unlike the where-based version, values here are trimmed and the match is always on
			// id. If the object has no id, String.valueOf turns the missing value into the text
			// null, which becomes the match argument.
			int r = DatabaseHelper.updateRow(table, c, "id = ?", new String[] { String.valueOf(c.getAsString("id")) });

			if (r == 0)
				DatabaseHelper.insertRow(table, c);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

package com.melvovio.app.utils.locale;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.views.loopdcontainer.TelratixContainerButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One translated string for a key and language, optionally tied to one event.
 */
public class Localization {

	public String eventId;
	public String languageId;
	public String key;
	public String value;
	public String timestampUpdated;

	/**
	 * Constructor from the local SQLite database.
	 * @param cursor
	 */
	public Localization(Cursor cursor) {
		this.eventId = cursor.getString(cursor.getColumnIndex("event_id"));
		this.languageId = cursor.getString(cursor.getColumnIndex("language_id"));
		this.key = cursor.getString(cursor.getColumnIndex("key"));
		this.value = cursor.getString(cursor.getColumnIndex("value"));
		this.timestampUpdated = cursor.getString(cursor.getColumnIndex("timestampupdated"));

	}
	
	/**
	 * Constructor from the data array retrieved from the server.
	 * @param jsonObject
	 * @throws JSONException
	 */
	public Localization(JSONObject jsonObject) throws JSONException {
		this.eventId = jsonObject.getString("event_id");
		// getString returns the text "null" for a JSON null, so a missing event becomes "" to
		// match the event-less rows.
		if (this.eventId != null && this.eventId.equals("null"))
			this.eventId = "";
		this.languageId = jsonObject.getString("language_id");
		this.key = jsonObject.getString("key");
		this.value = jsonObject.getString("value");
		this.timestampUpdated = jsonObject.getString("timestampupdated");
	}
	
	/**
	 * Save the current item to the local database.
	 * @param db
	 */
	public void save(LocalizationDatabase db) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("event_id", this.eventId);
		contentValues.put("language_id", this.languageId);
		contentValues.put("key", this.key);
		contentValues.put("value", this.value);
		contentValues.put("timestampupdated", this.timestampUpdated);
		
		// A null eventId matches rows stored with an empty event_id. Any other value, including
		// "", matches that exact event_id.
		if (this.eventId == null) {
			db.updateOrInsert("Localizations", contentValues, "language_id = ? AND key = ? AND event_id = ''", new String[]{this.languageId, this.key});

		} else {
			db.updateOrInsert("Localizations", contentValues, "language_id = ? AND key = ? AND event_id = ?", new String[]{this.languageId, this.key, this.eventId});
		}
	}
	
	/*
	 * Static methods.
	 */
	public static Localization findLocalization(Context context, String key) {
		Localization rval = null;
		String languageId = DeviceUtils.getLanguageId(context, CurrentEvent.getInstance().getEventId());
		String eventId =  CurrentEvent.getInstance().getEventId();

		if (!TextHelper.isBlank(key) && !TextHelper.isBlank(languageId)) {
			// First try the translation with the eventId
			if (!TextHelper.isBlank(eventId)) {
				
				Cursor cursor = LocalizationDatabase.getInstance(context).rawQuery("SELECT * FROM Localizations WHERE key = ? AND language_id = ? AND event_id = ?", new String[]{key,languageId,eventId});
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						rval = new Localization(cursor);
					}
					cursor.close();
				}
			}
			
			/*
			 * Try the translation without event id.
			 */
			if(rval == null){
				Cursor cursor = LocalizationDatabase.getInstance(context).rawQuery("SELECT * FROM Localizations WHERE key = ? AND language_id = ? AND event_id = ''", new String[]{key,languageId});
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						rval = new Localization(cursor);
					}
					cursor.close();
				}
			}
		}
		
		return rval;
	}
	
	/**
	 * Method that gets the translated value, if available. Otherwise it returns key.
	 * @param context - The context
	 * @param key - Method will try to find a translation for this key.
	 * @return returns either the translation if found, or the key.
	 */
	public static String getLocalizedValue(Context context, String key) {
		if (context != null) {
			Localization loc = Localization.findLocalization(context, key);
			if (loc != null) {
				return loc.value;
			}
		}
		return key;
	}
	
	/**
	 * Determines the timestamp of the last translation in the given language.
	 * @param context - Context of choice
	 * @param lang - The language to look up.
	 * @return string formatted timestamp, or an empty string if none is found
	 */
	public static String getLastUpdated(Context context, String lang) {
		String languageId = DeviceUtils.getLanguageId(context, lang);
		try {
			// Newest row first, so the first row holds the latest timestamp. Any failure yields
			// "".
			Cursor c = LocalizationDatabase.getInstance(context).rawQuery("SELECT * FROM Localizations WHERE language_id = ? ORDER BY DATETIME(timestampupdated) DESC", new String[]{languageId});
			try {
				if (c.moveToFirst()) {
					return c.getString(c.getColumnIndex("timestampupdated"));
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
		}
		return "";
	}
	
	/**
	 * Views that are not TextViews are ignored.
	 */
	public static void applyTextById(View convertView, int textViewId, String key){
		View v = convertView.findViewById(textViewId);
		if(v instanceof TextView){
			applyText((TextView) v, key);
		}
	}
	

	public static void applyButtonText(TelratixContainerButton tv, String key) {
		if(tv != null){
			Localization loc = Localization.findLocalization(tv.getContext(), key);
			if (loc != null) {
				tv.setText(loc.value);
			} else {
				tv.setText(key);
			}			
		}
	}
	
	public static void applyText(TextView tv, String key) {
		if(tv != null){
			Localization loc = Localization.findLocalization(tv.getContext(), key);
			if (loc != null) {
				// Translations are rendered as HTML, but the fallback key is shown as plain text.
				tv.setText(Html.fromHtml(loc.value));
			} else {
				tv.setText(key);
			}			
		}
	}
	
	public static void applyHintById(View convertView, int textViewId, String key){
		if(convertView != null){
			// The view must be an EditText, or the cast throws.
			EditText v = (EditText) convertView.findViewById(textViewId);
			applyHint(v, key);			
		}
	}
	
	public static void applyHint(EditText tv, String key) {
		if(tv != null){
			Localization loc = Localization.findLocalization(tv.getContext(), key);
			if (loc != null) {
				tv.setHint(loc.value);
			} else {
				tv.setHint(key);
			}			
		}
	}
}

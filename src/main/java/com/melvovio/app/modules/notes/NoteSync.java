/*
 * Moves notes between the local "note" table and the server's note API, starting a new background
 * thread for each call. addNote, removeNote and pushNotes send data; fetchNotes downloads a user's
 * notes and inserts only those whose guid is not stored yet; uploadAll sends every local note
 * through the addNote logic one after another. Local rows keep plural table names in "type" while
 * the server uses singular object names, so outgoing code strips a trailing "s" and the fetch path
 * adds one back. The fetch listener runs on the background thread after the download, even when
 * parsing failed.
 */
package com.melvovio.app.modules.notes;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.modules.favorites.EmailConfirmDialog;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.LoginChecker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NoteSync {
	/**
	 * Called from FetchNotesThread.run, so it runs on that background thread.
	 */
	public interface OnCompleteListener{
		public void onComplete();
	}
	
	public static void uploadAll(Context context) {
		new UploadAllThread(context).start();
	}
	
	public static void addNote(Context context, String userid, DataRow note) {
		new AddNoteThread(context, userid, note).start();
	}
	
	public static void removeNote(Context context, DataRow note) {
		new RemoveNoteThread(context, note).start();
	}
	
	public static void fetchNotes(Context context, String userid) {
		fetchNotes(context, userid, null);
	}
	
	/**
	 * A null userid starts no thread, and the callback is then never called.
	 */
	public static void fetchNotes(Context context, String userid, OnCompleteListener callback) {
		if (userid != null) {
			new FetchNotesThread(context, userid, callback).start();
		}
	}

	public static void pushNotes(Context context) {
		new PushNotesThread(context).start();
	}

	private static class PushNotesThread extends Thread {
		private Context context;
		public PushNotesThread(Context context) {
			this.context = context;
		}
		
		@Override
		public void run() {
			super.run();
			
			// Sends all local notes in a single "sendNote" request as a JSON array.
			List<DataRow> notes = DatabaseHelper.queryAll("note");
			
			JSONArray noteArray = new JSONArray();
			
			try {
				for(DataRow note: notes) {
					// the server expects the singular object type
					String type = note.getOrDefault("type", "note");
					// For example "sessions" becomes "session"; "attendees" and the default "note"
					// stay as they are.
					if (type.endsWith("s") && !type.equals("attendees")) {
						type = type.substring(0, type.length() -1);
					}
					
					JSONObject obj = new JSONObject();
					obj.put("noteDescription", note.get("text"));
					obj.put("noteTitle", note.get("title"));
					obj.put("object", type);
					// Notes without a linked item send objectid "0".
					obj.put("objectid", note.getOrDefault("typeid", "0"));
					
					
					noteArray.put(obj);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// This request identifies the user by email rather than userid.
			nameValuePairs.add(new BasicNameValuePair("email", EmailConfirmDialog.getEmail(context)));
			nameValuePairs.add(new BasicNameValuePair("appid", AppConfig.appId));
			nameValuePairs.add(new BasicNameValuePair("notes", noteArray.toString()));
			
			String response = ApiClient.request("sendNote", nameValuePairs, context) + "";
			
		}
	}
	
	private static class FetchNotesThread extends Thread {
		private Context context;
		private String userid;
		private OnCompleteListener callback;
		public FetchNotesThread(Context context, String userid, OnCompleteListener callback) {
			this.context = context;
			this.userid = userid;
			this.callback = callback;
		}
		
		@Override
		public void run() {
			super.run();

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("appid", AppConfig.appId));
			nameValuePairs.add(new BasicNameValuePair("userid", userid));
			
			String response = ApiClient.request("getNotes", nameValuePairs, context);
			
			try {
				// Expects an object holding a "notes" array; any exception skips the remaining
				// notes and falls through to the callback.
				JSONObject jsonObj = new JSONObject(response);
				JSONArray notes = jsonObj.getJSONArray("notes");
				
				int len = notes.length();
				
				for(int i = 0; i < len; i++) {
					JSONObject note = notes.getJSONObject(i);
					
					// one note at a time across fetch threads, so ids and guid checks do not overlap
					synchronized (NoteSync.class) {
						saveJsonNote(note);
					}
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			if (callback != null) {
				callback.onComplete();
			}
		}
		
		private void saveJsonNote(JSONObject json) {
			ContentValues vals = new ContentValues();
			
			// the local id is the highest existing id plus one
			int notes = DatabaseHelper.countRows("note");
			// An empty table gives id "1"; if the highest id is 7 the new id is "8". Adding 0 in
			// the ORDER BY makes the sort numeric, so "10" ranks above "9".
			String id = "1";
			if (notes != 0) {
				DataRow last = DatabaseHelper.queryFirst("note", "id +0 DESC");
				id = (Integer.valueOf(last.get("id")) + 1) + "";
			}
			
			// local tables use the plural type name
			String type = json.optString("object");
			// "session" becomes "sessions"; "catalog" and names already ending in "s" are kept,
			// matching the stripping done on upload.
			if (!type.equals("catalog") && !type.endsWith("s")) {
				type += "s";
			}
			
			vals.put("id", id);
			vals.put("type", type);
			vals.put("typeid", json.optString("objectid"));
			vals.put("guid", json.optString("guid"));
			

			vals.put("eventid", json.optString("eventid"));
			vals.put("venueid", json.optString("venueid"));
			vals.put("title", json.optString("title"));
			// The server's "message" field is stored as the local "text" column.
			vals.put("text", json.optString("message"));
			String moduletypeid = "0";
			
			// Each known table gets a fixed moduletypeid; any other type keeps "0".
			if (type != null) {
				if (type.equals("exhibitors")) {
					moduletypeid = "2";
				} else if (type.equals("sessions")) {
					moduletypeid = "10";
				} else if (type.equals("sponsors")) {
					moduletypeid = "19";
				} else if (type.equals("speakers")) {
					moduletypeid = "40";
				} else if (type.equals("attendees")) {
					moduletypeid = "14";
				}
			}
			vals.put("moduletypeid", moduletypeid);
			
			// only insert notes whose guid is not stored yet
			List<DataRow> test = DatabaseHelper.queryRaw("SELECT * FROM note WHERE guid == '"+vals.getAsString("guid").replace("'", "''")+"'");
			if (test.size() == 0) {
				DatabaseHelper.insertRow("note", vals);
			}
		}
	}
	
	/**
	 * Asks the server to remove a note by guid alone; the local row is not touched here.
	 */
	private static class RemoveNoteThread extends Thread {
		private Context context;
		private DataRow note;
		public RemoveNoteThread(Context context, DataRow note) {
			this.context = context;
			this.note = note;
		}
		
		@Override
		public void run() {
			super.run();
			
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("appid", AppConfig.appId));
			// The note must carry a guid, since it is the only key the server gets.
			nameValuePairs.add(new BasicNameValuePair("guid", note.get("guid")));
			
			String response = ApiClient.request("removeNote", nameValuePairs, context);
		}
	}
	
	private static class AddNoteThread extends Thread {
		private Context context;
		private String userid;
		private DataRow note;
		public AddNoteThread(Context context, String userid, DataRow note) {
			this.context = context;
			this.userid = userid;
			this.note = note;
		}
		
		@Override
		public void run() {
			super.run();

			// the server expects the singular object type
			String type = note.getOrDefault("type", "note");
			// Same singular conversion as pushNotes, e.g. "speakers" becomes "speaker".
			if (type.endsWith("s") && !type.equals("attendees")) {
				type = type.substring(0, type.length() -1);
			}
			if (type.equals("notes")) {
				type = "note";
			}
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("appid", AppConfig.appId));
			nameValuePairs.add(new BasicNameValuePair("objectid", note.getOrDefault("typeid", "0")));
			nameValuePairs.add(new BasicNameValuePair("object", type));
			nameValuePairs.add(new BasicNameValuePair("title", note.get("title")));
			nameValuePairs.add(new BasicNameValuePair("message", note.get("text")));
			nameValuePairs.add(new BasicNameValuePair("guid", note.get("guid")));
			nameValuePairs.add(new BasicNameValuePair("userid", userid));
			nameValuePairs.add(new BasicNameValuePair("email", EmailConfirmDialog.getEmail(context)));
			// Missing event and venue ids are sent as "0".
			nameValuePairs.add(new BasicNameValuePair("eventid", note.getOrDefault("eventid", "0")));
			nameValuePairs.add(new BasicNameValuePair("venueid", note.getOrDefault("venueid", "0")));
			
			String response = ApiClient.request("addNote", nameValuePairs, context);
		}
	}

	private static class UploadAllThread extends Thread {
		private Context context;
		public UploadAllThread(Context context) {
			this.context = context;
		}
		
		@Override
		public void run() {
			super.run();
			// The user id is read once and reused for every note in the loop.
			String userid = LoginChecker.getUserId(context);

			// uploads run one after another on this thread
			for(DataRow note : DatabaseHelper.queryAll("note")) {
				(new AddNoteThread(context, userid, note)).run();
			}
		}
	}
}

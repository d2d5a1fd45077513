/*
 * Keeps the user's personal program in step with the server. add and remove send single changes,
 * and search downloads the session list and rewrites the api-origin rows of the local persprog
 * table. Network work runs on a new thread. add and remove also require a login, and every public
 * call except the two-argument search skips the request when the event's settings say to store
 * locally. Requests carry a hash built from a fixed prefix, the cached app token, the user id and,
 * for changes, the object and its id.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyProgramApi {

	/**
	 * Looks up the event's launcher of module type 43 and then its personal settings. It returns
	 * false only when storelocally is 1, so with no launcher, no settings value or any other value
	 * the api is used. The queries run on the calling thread.
	 */
	private static boolean shouldSync(String eventId) {
		{ // Check if should sync
			DataRow launcher = DatabaseHelper.queryFirst("launchers", "moduletypeid = '43' AND eventid", eventId);
			DataRow ps = null;

			boolean localStore = false;
			if (launcher.has("id")) {
				ps = DatabaseHelper.queryFirst("personalsettings", "launcherid", launcher.getString("id"));
				if(ps.has("storelocally"))
					localStore = ps.getString("storelocally", "0").equals("1");
			}

			// If [storelocally] is YES then we dont want to use the api
			return !localStore;
		}
	}

	public static void add(final Context context, final String eventId, final String object, final String objectId) {
		if (LoginChecker.isLoggedIn(context)) {
			if (shouldSync(eventId)) {
				new Thread(new Runnable() {
					public void run() {

						// The hash covers the object and its id as well as the user, so each
						// change request carries its own signature. remove builds it the same way.
						String hash = HtmlText.hash("tcadm" + getAppToken() + LoginChecker.getUserId(context) + object + objectId);
						String extrenalUserId = "";

						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("appid", AppConfig.appId));
						params.add(new BasicNameValuePair("userid", LoginChecker.getUserId(context)));
						params.add(new BasicNameValuePair("externaluserid", extrenalUserId));
						params.add(new BasicNameValuePair("personalhash", hash));
						params.add(new BasicNameValuePair("eventid", eventId));
						params.add(new BasicNameValuePair("object", object));
						params.add(new BasicNameValuePair("objectid", objectId));

						String result = ApiClient.post("myprogram/add", params, context);
						Log.d("ADD", result);
					}
				}).start();
			}
		}
	}

	public static void remove(final Context context, final String eventId, final String object, final String objectId) {
		if (LoginChecker.isLoggedIn(context)) {
			if (shouldSync(eventId)) {
				new Thread(new Runnable() {
					public void run() {
						String hash = HtmlText.hash("tcadm" + getAppToken() + LoginChecker.getUserId(context) + object + objectId);
						String extrenalUserId = "";

						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("appid", AppConfig.appId));
						params.add(new BasicNameValuePair("userid", LoginChecker.getUserId(context)));
						params.add(new BasicNameValuePair("externaluserid", extrenalUserId));
						params.add(new BasicNameValuePair("personalhash", hash));
						params.add(new BasicNameValuePair("eventid", eventId));
						params.add(new BasicNameValuePair("object", object));
						params.add(new BasicNameValuePair("objectid", objectId));

						String result = ApiClient.post("myprogram/remove", params, context);
						Log.d("REMOVE", result);
					}
				}).start();
			}
		}
	}

	public static interface Callback {
		public void onComplete();
	}

	/**
	 * Fetches without the shouldSync check, and without notification verification or a callback.
	 */
	public static void search(final Context context, final String eventId) {
		new Thread(new Runnable() {
			public void run() {
				fetchSessionList(context, eventId);
			}
		}).start();
	}

	/**
	 * When syncing is off, the callback runs at once on the calling thread. Otherwise it runs on
	 * the UI thread after the fetch and the notification check, which needs context to be an
	 * Activity. With a null context the callback is never called.
	 */
	public static void search(final Context context, final String eventId, final Callback callback) {

		if (!shouldSync(eventId)) {
			if (callback != null) {
				callback.onComplete();
			}
		} else {

			new Thread(new Runnable() {
				public void run() {
					fetchSessionList(context, eventId);

					if (context != null) {
						new PersonalProgramManager().verifyNotifications(context, eventId);
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								if (callback != null) {
									callback.onComplete();
								}
							}
						});
					}
				}
			}).start();
		}
	}

	private static void fetchSessionList(Context context, String eventId) {
		String userid = LoginChecker.getUserId(context);

		if (userid == null)
			userid = "";

		// A null id has already become the empty string and still proceeds; only the literal text
		// null stops the fetch.
		if (userid == null || userid.equals("null"))
			return;

		String extrenalUserId = "";

		String hash = HtmlText.hash("tcadm" + getAppToken() + userid);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appid", AppConfig.appId));
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("externaluserid", extrenalUserId));
		params.add(new BasicNameValuePair("eventid", eventId));
		params.add(new BasicNameValuePair("personalhash", hash));
		params.add(new BasicNameValuePair("lang", DeviceUtils.getLanguage(context, eventId)));

		String result = ApiClient.post("myprogram/sessionlist", params, context);
		Log.d("SEARCH", result);

		try {
			// The response is parsed before the delete, so a reply that is not a JSON array leaves
			// the old entries in place. Rows with any other origin are kept.
			JSONArray sessions = new JSONArray(result);

			DatabaseHelper.deleteWhereEquals("persprog", "origin == 'api' AND eventid", eventId);

			for (int i = 0, l = sessions.length(); i < l; i++) {
				JSONObject obj = sessions.getJSONObject(i);

				JsonSyncHelper.insertObject("sessions", obj);

				// A session with participants gets one persprog row per participant with its
				// meeting fields. A session without them gets a single row for the logged-in
				// attendee.
				if (obj.has("participants")) {
					JSONArray parts = obj.getJSONArray("participants");
					for (int y = 0, yl = parts.length(); y < yl; y++) {
						JSONObject participant = parts.getJSONObject(y);

						ContentValues cv = new ContentValues();
						cv.put("sessionid", obj.optString("id"));
						cv.put("eventid", obj.optString("eventid"));
						cv.put("origin", "api");
						cv.put("attendeeid", participant.getString("attendeeid"));
						cv.put("mandatory", participant.getString("mandatory"));
						cv.put("meetingstatus", participant.getString("meetingstatus"));
						cv.put("meetingrole", participant.getString("meetingrole"));
						DatabaseHelper.insertRow("persprog", cv);

						if (participant.has("attendee")) {
							JSONObject attendee = participant.getJSONObject("attendee");
							JsonSyncHelper.saveAttendees(attendee);
						}
					}
				} else {
					ContentValues cv = new ContentValues();
					cv.put("sessionid", obj.optString("id"));
					cv.put("eventid", obj.optString("eventid"));
					cv.put("mandatory", obj.optString("mandatory"));
					cv.put("attendeeid", LoginChecker.getAttendeeId(context));
					cv.put("origin", "api");
					DatabaseHelper.insertRow("persprog", cv);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String appToken; // cached app token, part of the personal hash

	/**
	 * Filled on first use and never cleared, so the token is read from the app table once per
	 * process.
	 */
	public static String getAppToken() {

		if (appToken == null) {
			DataRow app = DatabaseHelper.queryFirst("app", "id", AppConfig.appId);
			appToken = app.getString("token");
		}

		return appToken;
	}
}

/*
 * Keeps this device's push registration token and turns incoming push intents into local
 * notifications. When onTokenReceived gets a non-blank token, a worker thread saves it under
 * "regid" in private SharedPreferences, then sends one "push/register" request for each row of the
 * events table. Each server reply is written to the pushtoken table, one row per event id, which
 * holds an enabled flag. registerEventIfNeeded sends a request only for an event that has no
 * pushtoken row yet, reusing the saved token. handleNotification picks one of three notification
 * forms, depending on which extras the intent carries.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.dataevents.Subscriber;
import com.melvovio.app.utils.database.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class PushUtil {

	private static String senderId = "KWxnNnIQ7";

	/**
	 * A null context falls back to the application instance. The result is "" if no token has been
	 * saved yet, and null only when no context can be found.
	 */
	public static String getRegistrationId(Context context) {
		if (context == null) {
			context = TCApplication.getInstance();
		}
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(PushUtil.class.toString(), Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getString("regid", "");
			}
		}
		return null;
	}

	/**
	 * True only when a pushtoken row exists for the event and its enabled column holds the string
	 * '1'.
	 */
	public static boolean isPushEnabled(final String eventId) {
		return DatabaseHelper.countRows("pushtoken", "enabled = '1' AND eventid", eventId) > 0;
	}

	public static void setPushEnabled(final String eventId, final boolean allowed) {
		ContentValues values = new ContentValues();
		values.put("enabled", allowed ? "1" : "0");
		// This only updates an existing row, so for an event with no pushtoken row the call
		// changes nothing.
		DatabaseHelper.updateRow("pushtoken", values, "eventid = ?", new String[]{eventId});
	}

	public void handleRegistration(Context ctx, String regId) {
		// The token is saved before any request is sent, so later registerEventIfNeeded calls read
		// the new token from preferences.
		storeRegistrationId(ctx, regId);

		registerAllEvents(ctx, regId);
	}

	/**
	 * Null arguments are silently ignored. Once a pushtoken row exists for the event, later calls
	 * send nothing, even if the token has changed.
	 */
	public static void registerEventIfNeeded(Context ctx, String appId, String eventId) {
		if (ctx == null || appId == null || eventId == null) {
			return;
		}

		int count = DatabaseHelper.countRows("pushtoken", "eventid", eventId);
		if (count == 0) {
			String regId = readRegistrationId(ctx);

			sendTokenToServer(ctx, appId, eventId, regId);
		}
	}

	public static String readRegistrationId(Context c) {
		if (c == null) {
			c = TCApplication.getInstance();
		}
		if (c != null) {
			SharedPreferences prefs = c.getSharedPreferences(PushUtil.class.toString(), Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getString("regid", "");
			}
		}
		return null;
	}

	public static String getSenderId() {
		return senderId;
	}

	private void registerAllEvents(final Context c, final String regId) {
		List<DataRow> data = DatabaseHelper.queryAll("events");

		// Rows lacking "id" or "appid" are skipped; each remaining event gets its own request and
		// callback.
		for (DataRow event : data) {
			if (event.has("id") && event.has("appid")) {
				sendTokenToServer(c, event.getString("appid"), event.getString("id"), regId);
			}
		}
	}

	private static void sendTokenToServer(final Context c, final String appId, final String eventId, final String regId) {

		// isBlank also counts "null" and a single space as blank, so no request is made until a
		// real token has been saved.
		if (TextHelper.isBlank(regId)) {
			AppConfig.Logger.logTagged("Push Util", "RegId is empty");
			return;
		}

		ApiRequest2.Callback cb = new ApiRequest2.Callback() {

			@Override
			protected void onReceivedJsonObject(JSONObject jo) throws JSONException {
				super.onReceivedJsonObject(jo);

				ContentValues values = new ContentValues();
				values.put("eventid", eventId);
				// If the reply has no "id", org.json throws JSONException here and no row is
				// written.
				values.put("id", jo.getString("id"));
				values.put("token", regId);

				String enabled = "1";
				// Only the exact string "1" in "isdisabled" turns the flag off; a missing or
				// different value leaves it at "1".
				if (jo.has("isdisabled")) {
					String isdisabled = jo.getString("isdisabled");
					if (isdisabled != null && isdisabled.equals("1")) {
						enabled = "0";
					}
				}

				values.put("enabled", enabled);

				int count = DatabaseHelper.countRows("pushtoken", "eventid", eventId);
				// An existing row for the event is overwritten, so there is at most one row per
				// event id.
				if (count > 0) {
					DatabaseHelper.updateRow("pushtoken", values, "eventid = ?", new String[]{eventId});
				} else {
					values.put("enabled", "1");
					DatabaseHelper.insertRow("pushtoken", values);
				}
			}

			@Override
			public void onError(String msg) {
				super.onError(msg);
			}
		};

		// The request language comes from the current event's id, not from the event being
		// registered.
		new ApiRequest2(c, "push/register").addParam("appid", appId).addParam("eventid", eventId).addParam("token", regId).addParam("deviceid", DeviceUtils.getDeviceId(c)).addParam("environment", "melvovio_demo").addParam("os", "android").addParam("lang", DeviceUtils.getLanguage(c, CurrentEvent.getInstance().getEventId())).disableAlerts().setCallback(cb).run();
	}

	private static void storeRegistrationId(Context c, String token) {
		if (c == null) {
			c = TCApplication.getInstance();
		}
		if (c != null) {
			SharedPreferences prefs = c.getSharedPreferences(PushUtil.class.toString(), Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				// commit writes synchronously on the calling thread; reached through
				// onTokenReceived, that is the worker thread.
				e.putString("regid", token).commit();
			}
		}
	}

	public void onTokenReceived(final String token) {
		// Storing the token and queuing requests run off the caller's thread; a blank token means
		// nothing happens at all.
		final Thread pushThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!TextHelper.isBlank(token)) {
					processToken(TCApplication.getInstance().getApplicationContext(), token);
				}
			}
		});
		pushThread.start();
	}

	private void processToken(final Context applicationContext, String token) {
		AppConfig.Logger.logTagged("Push Util", "Token : " + token);
		handleRegistration(applicationContext, token);
	}

	/**
	 * Branches are checked in order, "alert", then a social "type", then "message". An intent with
	 * none of these shows nothing.
	 */
	public static void handleNotification(Context context, Intent intent) {
		String msg = null;
		String body = null;
		String title = null;

		// Stays -1 when the payload is absent, has no "conversationid" or is not numeric, and the
		// lookup below then searches for id "-1".
		int chatId = -1;
		if (intent.hasExtra("alert")) {
			String alert = intent.getStringExtra("alert");

			try {
				// Malformed alert JSON is caught and leaves body null, so no notification is
				// shown.
				JSONObject alertJson = new JSONObject(alert);
				if (alertJson.has("title") && !alertJson.isNull("title")) {
					title = alertJson.getString("title");
				}
				if (alertJson.has("body") && !alertJson.isNull("body")) {
					body = alertJson.getString("body");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (intent.hasExtra("payload")) {
				String payload = intent.getStringExtra("payload");
				try {
					JSONObject payloadJson = new JSONObject(payload);
					if (payloadJson.has("conversationid")) {
						chatId = Integer.parseInt(payloadJson.getString("conversationid"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			int conversationCount = DatabaseHelper.countRows("conversation", "id", "" + chatId);
			// Chat notifications appear only for conversations already stored locally and only
			// with a body; a blank title becomes the app name.
			if (conversationCount > 0) {
				Intent i = new Intent(context, SplashPicker.class);
				if (body != null) {
					if (TextHelper.isBlank(title)) {
						title = context.getString(R.string.app_name);
					}
					NotificationScheduler.show(context, chatId, title, body, i, R.drawable.icon_chat);
				}
			}
		} else if (isSocialRequest(intent)) {
			// Social notifications are shown only while no activity is attached.
			if (!TCApplication.isActivityAttached()) {
				Intent i = new Intent(context, SplashPicker.class);
				String ticker = context.getString(R.string.app_name);
				String summary = intent.getStringExtra("summary");
				// The id is a random integer from 0 to 9,999,999 as a string; a random value of
				// 0.5 gives "5000000".
				NotificationScheduler.show(context, i, "" + (int) (Math.random() * 1E07), ticker, summary, R.drawable.notification_ics, 0L);
			}
		} else if (intent.hasExtra("message")) {
			msg = intent.getStringExtra("message");
			Intent i = new Intent(context, SplashPicker.class);
			i.putExtra("notification", msg);

			if (intent.hasExtra("payload")) {
				String payload = intent.getStringExtra("payload");
				try {
					JSONObject payloadJson = new JSONObject(payload);
					// A payload without "action" or "path" throws inside the try, so the link
					// extras are left off but the notification is still shown.
					if (payloadJson.getString("action").equals("linktomodule")) {
						i.putExtra("linktomodule", payloadJson.getString("path"));
						i.putExtra("payload", payload);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The returned instance is discarded; only the call's side effect is used.
			DatabaseHelper.getInstance(context);

			NotificationScheduler.show(context, i, "" + (int) (Math.random() * 1E07), context.getString(R.string.app_name), msg, R.drawable.notification_ics, 0L);

			new Thread(new Runnable() {

				@Override
				public void run() {
					// Runs after the notification is shown, on its own thread, so the caller is
					// not blocked.
					Subscriber.subscribe(context);
				}
			}).start();
		}
	}

	private static boolean isSocialRequest(Intent intent) {
		// Matching is exact and case-sensitive against the three type names.
		return intent.hasExtra("type") && (intent.getStringExtra("type").equals("contactExchange") || intent.getStringExtra("type").equals("relationshipRequest") || intent.getStringExtra("type").equals("relationshipRequestAccepted"));
	}
}

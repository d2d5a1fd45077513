/*
 * Keeps the login session in SharedPreferences. There is one app-level file and one file per
 * event, and reads check the event file before the app file through getSetting. A user counts as
 * logged in when a "userid" value exists at either level; clearSession removes the user fields,
 * and saveLogin stores credentials and stamps "lastsessiontime". Request parameters are built from
 * the stored login and passhash, a timestamp in seconds and a hash over them. Most public methods
 * are aliases that pass straight through to a few core methods.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * The login session: user fields written by SyncResponseParser from "checklogin" (app level in the
 * login preferences, event level in that event's preferences), credentials in
 * PrefsHelper.LoginCredentialStore, and the request parameters that prove them.
 */
public class LoginChecker {

	public static SharedPreferences getLoginPreferences(Context context) {
		// The file name is "login" followed by the app id, so app id "7" gives "login7".
		return PrefsHelper.getPreferences(context, "login" + AppConfig.appId);
	}

	public static SharedPreferences getEventPreferences(Context context, String eventId) {
		// App id "7" and event "12" give "login7_12", so each event keeps its own copy of the user
		// fields.
		return PrefsHelper.getPreferences(context, "login" + AppConfig.appId + "_" + eventId);
	}

	public static SharedPreferences getPreferences(Context context) {
		return getLoginPreferences(context);
	}

	public static SharedPreferences getPreferences(Context context, String eventId) {
		return getEventPreferences(context, eventId);
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		return getLoginPreferences(context);
	}

	public static SharedPreferences getPrefs(Context context, String eventId) {
		return getEventPreferences(context, eventId);
	}

	/**
	 * An event-level login wins over the app-level one for the same key.
	 */
	private static String getSetting(Context context, String eventId, String key) {
		String value = null;
		// A null or blank eventId skips the event file, so only the app-level value can be
		// returned.
		if (!TextHelper.isBlank(eventId)) {
			value = getEventPreferences(context, eventId).getString(key, null);
		}
		// The fallback happens only when the key is absent at event level. An empty string stored
		// for the event is returned as it is and hides the app-level value.
		if (value == null) {
			value = getLoginPreferences(context).getString(key, null);
		}
		return value;
	}

	private static String getSetting(Context context, String key) {
		// Uses the event currently held by the CurrentEvent singleton.
		return getSetting(context, CurrentEvent.getInstance().getEventId(), key);
	}

	public static boolean isLoggedIn(Context context, String eventId) {
		// Only the presence of the key counts: a stored empty "userid" still means logged in.
		return getSetting(context, eventId, "userid") != null;
	}

	public static boolean isLoggedIn(Context context) {
		return getUserId(context) != null;
	}

	public static String getUserId(Context context) {
		return getSetting(context, "userid");
	}

	public static String getLoggedInUserId(Context context) {
		return getUserId(context);
	}

	public static String getLoginUserId(Context context) {
		return getUserId(context);
	}

	public static String getLoggedInId(Context context) {
		return getUserId(context);
	}

	public static String getRegistrantId(Context context) {
		return getSetting(context, "userregistrantid");
	}

	public static String getAttendeeId(Context context) {
		return getSetting(context, "attendeeid");
	}

	public static String getAttendeeArgs(Context context) {
		return getAttendeeId(context);
	}

	public static String getRole(Context context) {
		return getSetting(context, "role");
	}

	public static String getFormId(Context context) {
		return getSetting(context, "leadformid");
	}

	public static Long getExternalUserId(Context context) {
		String id = getSetting(context, "externaluserid");
		// A blank or missing value gives null. Any other text goes through Long.valueOf, which
		// throws NumberFormatException when the text is not a number.
		return TextHelper.isBlank(id) ? null : Long.valueOf(id);
	}

	public static String getSessionId(Context context) {
		// Takes the "id" column of the first usermodulesettings row for this app id; the context
		// argument is not read.
		return DatabaseHelper.queryFirst("usermodulesettings", "appid", AppConfig.appId).getString("id");
	}

	/**
	 * "permissions" of the current event, else the app type the server last reported.
	 */
	public static String getLoginMode(Context context) {
		String eventId = CurrentEvent.getInstance().getEventId();
		// With no current event the query is skipped. A blank "permissions" falls back to
		// "APPTYPE" in the "TAPTARGET" preferences, which defaults to "public".
		String mode = eventId == null ? null : DatabaseHelper.queryFirst("events", "id", eventId).getString("permissions");
		if (TextHelper.isBlank(mode)) {
			mode = context.getSharedPreferences("TAPTARGET", 0).getString("APPTYPE", "public");
		}
		return mode;
	}

	/**
	 * The registrant row of the logged-in user; an empty row when nobody is logged in.
	 */
	public static DataRow getLoggedInUser(Context context) {
		String registrantId = getRegistrantId(context);
		if (registrantId == null) {
			// Returns an empty row rather than null, so callers such as getLoginUserName can read
			// fields without a null check.
			return new DataRow();
		}
		return DatabaseHelper.queryFirst("registrant", "id", registrantId);
	}

	public static DataRow getUser(Context context) {
		return getLoggedInUser(context);
	}

	public static DataRow getCurrentUser(Context context) {
		return getLoggedInUser(context);
	}

	public static DataRow getRegistrant(Context context) {
		return getLoggedInUser(context);
	}

	public static DataRow getLoggedInRegistrant(Context context) {
		return getLoggedInUser(context);
	}

	public static DataRow getLoginRow(Context context) {
		return getLoggedInUser(context);
	}

	public static DataRow getSession(Context context) {
		return getLoggedInUser(context);
	}

	public static DataRow getInstance(Context context) {
		return getLoggedInUser(context);
	}

	public static DataRow loadUserPrefs(Context context) {
		return getLoggedInUser(context);
	}

	public static String getLoginUserName(Context context) {
		DataRow user = getLoggedInUser(context);
		// Trimming drops the separator when a part is missing: only a name of "Smith" gives
		// "Smith", and an empty row gives "".
		return (user.getString("firstname", "") + " " + user.getString("name", "")).trim();
	}

	public static boolean isAnonymousAllowed(Context context) {
		return isLoggedIn(context);
	}

	/**
	 * The login of the session; none after logout or timeout (the stored credentials stay for the
	 * fingerprint login).
	 */
	public static String getLogin(Context context) {
		// The credential store still holds the login after logout, so the userid check is what
		// hides it.
		if (!isLoggedIn(context)) {
			return null;
		}
		return PrefsHelper.LoginCredentialStore.getLogin(context, AppConfig.appId, CurrentEvent.getInstance().getEventId());
	}

	public static String getPassword(Context context) {
		// Unlike getLogin, this returns the stored passhash whether or not anyone is logged in.
		return PrefsHelper.LoginCredentialStore.getPasshash(context, AppConfig.appId, CurrentEvent.getInstance().getEventId());
	}

	public static String getSecret(Context context) {
		return getPassword(context);
	}

	public static void saveLogin(Context context, String login, String passhash) {
		// Credentials are stored under the current event; refreshSession then stamps the time in
		// the app-level file.
		PrefsHelper.LoginCredentialStore.saveCredentials(context, AppConfig.appId, CurrentEvent.getInstance().getEventId(), login, passhash);
		refreshSession(context);
	}

	public static void refreshSession(Context context) {
		// commit writes synchronously, so the stamp is on disk before this returns.
		getLoginPreferences(context).edit().putLong("lastsessiontime", System.currentTimeMillis()).commit();
	}

	public static long getLastSessionTime(Context context) {
		Long id = getExternalUserId(context);
		return id == null ? 0 : id;
	}

	public static void clearSession(Context context) {
		clearSession(context, CurrentEvent.getInstance().getEventId());
	}

	/**
	 * Drops the user fields at app level and for the event; the stored credentials stay for the
	 * fingerprint login.
	 */
	public static void clearSession(Context context, String eventId) {
		// The app-level fields are always cleared; the event's fields are cleared only when
		// eventId is not blank.
		clearUser(getLoginPreferences(context));
		if (!TextHelper.isBlank(eventId)) {
			clearUser(getEventPreferences(context, eventId));
		}
	}

	private static void clearUser(SharedPreferences sp) {
		// "stayloggedin" is set to false rather than removed. The credential store is not touched,
		// so the stored login and passhash survive.
		sp.edit().putBoolean("stayloggedin", false)
				.remove("userid").remove("attendeeid").remove("leadformid")
				.remove("externaluserid").remove("role").remove("userregistrantid")
				.remove("lastsessiontime").commit();
	}

	/**
	 * login, currenttimestamp and hash = hashString(login + timestamp + passhash + salt), the same
	 * proof UpdateService sends.
	 */
	public static List<BasicNameValuePair> getLoginParams(Context context, String login, String passhash) {
		// Milliseconds are divided down to whole seconds and cast to int, so 1700000000123 ms
		// becomes "1700000000".
		String timestamp = String.valueOf((int) (System.currentTimeMillis() / 1000L));
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("login", login));
		params.add(new BasicNameValuePair("currenttimestamp", timestamp));
		// The hash input is built in a fixed order: login, then timestamp, then passhash, then the
		// constant. Login "ann", timestamp "1700000000" and passhash "p" give an input starting
		// "ann1700000000p". Changing the order changes the hash.
		params.add(new BasicNameValuePair("hash", HtmlText.hashString(login + timestamp + passhash + "HASH_SALT_PLACEHOLDER")));
		return params;
	}

	/**
	 * The stored credentials as login parameters; empty when none are stored.
	 */
	public static List<BasicNameValuePair> getSessionParams(Context context) {
		String login = getLogin(context);
		// getLogin is null when nobody is logged in, so requests then carry no login parameters.
		// The passhash is not checked here.
		if (TextHelper.isBlank(login)) {
			return new ArrayList<BasicNameValuePair>();
		}
		return getLoginParams(context, login, getPassword(context));
	}

	public static List<BasicNameValuePair> getAuthParams(Context context) {
		return getSessionParams(context);
	}

	public static List<BasicNameValuePair> buildParams(Context context) {
		return getSessionParams(context);
	}

	public static List<BasicNameValuePair> getExtraParams(Context context) {
		return getSessionParams(context);
	}

	public static String getDeviceId(Context context) {
		return DeviceUtils.getDeviceId(context);
	}

	public static String generateToken(Context context, long timestamp) {
		// Same concatenation order as getLoginParams, but with the caller's timestamp. When nobody
		// is logged in getLogin is null, and Java concatenation hashes the text "null" in its
		// place.
		return HtmlText.hashString(getLogin(context) + timestamp + getSecret(context) + "HASH_SALT_PLACEHOLDER");
	}

	/**
	 * Keys the last event sync returned, kept per event.
	 */
	public static void saveEventTables(String eventId, ArrayList<String> tables) {
		// Tables ["a","b"] are stored as "a,b" and an empty list as "". The application context is
		// used because no Context is passed in.
		getEventPreferences(TCApplication.getInstance(), eventId).edit().putString("eventtables", android.text.TextUtils.join(",", tables)).commit();
	}

	/**
	 * A launcher needs a login when nobody is logged in and the launcher is not public.
	 */
	public static boolean requiresLogin(Context context, String launcherId) {
		// Short-circuits, so a logged-in user causes no database query. Only a status of exactly
		// "private" requires a login; null or any other status does not.
		return !isLoggedIn(context)
				&& "private".equals(DatabaseHelper.queryFirst("launchers", "id", launcherId).getString("status"));
	}

	public static boolean hasAccess(Activity activity, String launcherId) {
		// Access here means only that a launcher row with this id exists; the activity is not
		// read.
		return DatabaseHelper.countRows("launchers", "id", launcherId) > 0;
	}

	/**
	 * Asks for the login; once logged in, the home screen opens the launcher (linktomodule).
	 */
	public static void openAfterLogin(Activity activity, Fragment fragment, String launcherId, String title) {
		Intent intent = Login.createIntent(activity);
		// The event id goes with the intent so the login applies to the current event; launcher
		// "9" gives the link "/launcherId:9".
		intent.putExtra("eventid", CurrentEvent.getInstance().getEventId());
		intent.putExtra("homebutton", true);
		intent.putExtra("linktomodule", "/launcherId:" + launcherId);
		// Starting from the fragment sends the result to the fragment's onActivityResult rather
		// than the activity's; both use request code 0.
		if (fragment != null) {
			fragment.startActivityForResult(intent, 0);
		} else {
			activity.startActivityForResult(intent, 0);
		}
	}

	public static void openProtectedLink(Activity activity, Fragment fragment, String launcherId, String title) {
		if (requiresLogin(activity, launcherId)) {
			openAfterLogin(activity, fragment, launcherId, title);
		} else {
			TitleUtils.openItem(activity, launcherId);
		}
	}
}

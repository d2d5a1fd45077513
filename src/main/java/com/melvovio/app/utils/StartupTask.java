/*
 * Runs the update check on a background thread and posts the app's package, version and OS to
 * app/checkupdate. The reply's three update fields and the version are saved in the app-level
 * login preferences. On the UI thread it then broadcasts "appUpdate".
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The update check of the container app's first screen: asks app/checkupdate about this version,
 * stores the answer as UpdateService does, then broadcasts "appUpdate" so the screen can show or
 * hide its update box.
 */
public class StartupTask extends AsyncTask<Void, Void, Void> {

	private Activity activity;

	public StartupTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String pkg = activity.getPackageName();
		// Demo packages skip the update check.
		if (pkg.contains(".demoapp")) {
			return null;
		}

		String version = UpdateStateHelper.getVersionName(activity);
		// Empty defaults mean a failed or rejected request stores empty strings, clearing any
		// earlier answer.
		String notifyUser = "", shouldUpdate = "", storeUrl = "";

		List<NameValuePair> updateParams = new ArrayList<>();
		updateParams.add(new BasicNameValuePair("bundleid", pkg));
		updateParams.add(new BasicNameValuePair("os", "android"));
		updateParams.add(new BasicNameValuePair("appversion", version));
		updateParams.add(new BasicNameValuePair("osversion", Build.VERSION.RELEASE));
		updateParams.add(new BasicNameValuePair("appid", AppConfig.appId));
		try {
			JSONObject json = new JSONObject(ApiClient.requestJson("app/checkupdate", updateParams, activity, false));
			JSONObject data = json.optJSONObject("data");
			// Only a status of exactly "200" with a "data" object is used; any exception leaves
			// the defaults.
			if (json.optString("status").equals("200") && data != null) {
				notifyUser = data.optString("notifyuser");
				shouldUpdate = data.optString("shouldupdate");
				storeUrl = data.optString("storeurl");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// These go into the app-level login file, not an event file.
		SharedPreferences preferences = LoginChecker.getPreferences(activity.getApplicationContext());
		if (preferences != null) {
			preferences.edit()
					.putString("notifyuser", notifyUser)
					.putString("shouldupdate", shouldUpdate)
					.putString("storeurl", storeUrl)
					.putString("version", version)
					.commit();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs even after the demo early return, so the screen is told to refresh either way.
		activity.sendBroadcast(new Intent("appUpdate"));
	}
}

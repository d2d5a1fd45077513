/*
 * Fetches one app's data from the "app/get" endpoint and writes each section of the reply into the
 * local database. The constructor sets every request parameter, adding "status" = "pre-event" when
 * the package name contains ".demoapp". AppLoadAdapter handles the reply and stores the app rows
 * first. The events read their environment back from the stored app row, so that order matters. It
 * then stores the other tables, applies the login settings, starts an appearance fetch and finally
 * calls onLoadedWithId.
 */
package com.melvovio.app.utils.sync;

import android.content.Context;
import android.util.JsonReader;

import com.melvovio.app.loopdcontainer.AppearanceLoader;
import com.melvovio.app.utils.ApiRequest2;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.SyncResponseParser;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLoader extends ApiRequest2 {

	public AppLoader(Context context, String appId) {
		super(context, "app/get");
		this.context = context;
		addParam("appid", appId);

		DataRow app = DatabaseHelper.queryFirst("app", "id", appId);
		if (app.hasField("timestamp")) {
		}

		// A null context yields a null package name, so the pre-event status is simply not sent.
		String pName = context != null ? context.getPackageName() : null;
		if (pName != null && (pName.contains(".demoapp"))) {
			addParam("status", "pre-event");
		}
	}

	// The parameters are set in the constructor; prepare opens the builder chain.
	public AppLoader prepare() {
		return this;
	}

	public static abstract class AppLoadAdapter extends Callback implements AppLoadListener {

        Context context;

        public AppLoadAdapter(Context context) {

            this.context = context;
        }

		@Override
		public void onError(String error) {
			super.onError(error);
			// After the base class handles it, an "Incorrect login" error still ends in onLoaded,
			// so listeners see loading finish without an app id.
			if (error.equals("Incorrect login")) {
				onLoaded();
			}
		}

		@Override
		public void onReceivedJsonObject(JSONObject response) throws JSONException {
			super.onReceivedJsonObject(response);


			// Stays null when the reply has no "app" array or no element with "id"; events then
			// get no environment, no appearance fetch runs and onLoadedWithId receives null.
			String appId = null;
			if (response.has("app")) {
				JsonSyncHelper.insertAll("app", response.getJSONArray("app"));

                try {
                    JSONArray eventsArray = response.getJSONArray("app");
                    // Each element with an id overwrites appId, so the last one wins: for
                    // [{id:"5"},{id:"7"}] appId ends as "7".
                    for (int i=0; i < eventsArray.length(); i++) {
                        JSONObject jsonObject = eventsArray.getJSONObject(i);

                        if (jsonObject.has("id")) {
                            appId = jsonObject.getString("id");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}

			if (response.has("events")) {
				String env = null;
				if (appId != null) {
					// Reads back the row inserted above, so the environment comes from the freshly
					// stored app data.
					env = DatabaseHelper.queryFirst("app", "id", appId).getString("environment", null);
				}

				JSONArray eventsArray = response.getJSONArray("events");
				for (int i=0; i < eventsArray.length(); i++) {
					JSONObject jsonObject = eventsArray.getJSONObject(i);

					// Without an environment, events are stored exactly as received.
					if (env != null) {
						jsonObject.put("environment", env);
					}

					JsonSyncHelper.insertObject("events", jsonObject);
				}
			}

			if (response.has("notaccessibleevents")) {
				JSONArray notAccessibleArray = response.getJSONArray("notaccessibleevents");
				JsonSyncHelper.insertAll("notaccessibleevents", notAccessibleArray);
			}

			if (response.has("venues")) {
				JsonSyncHelper.insertAll("venues", response.getJSONArray("venues"));
			}
			if (response.has("languages")) {
				JsonSyncHelper.insertAll("languages", response.getJSONArray("languages"));
			}

			if (response.has("checklogin")) {
				// The checklogin object is turned back into text so the streaming parser can read
				// it; a parse failure is printed and the remaining steps still run.
				try {
					JSONObject jsonObj = response.getJSONObject("checklogin");
					StringReader reader = new StringReader(jsonObj.toString());
					SyncResponseParser.parseUserSettings(context, new JsonReader(reader));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (context != null && appId != null) {
				AppearanceLoader.fetchAppearance(context, appId, new AppearanceLoader.AppearanceResponseHandler());
			}

			// Reached for every successful reply, even when appId is null.
			onLoadedWithId(appId);
		}
	}

	private interface AppLoadListener {
		public void onLoaded();
		public void onLoadedWithId(String appId);
	}
}

/*
 * Downloads the localization entries for one language on a background thread and stores them
 * locally. startSync starts a SyncThread. Its run method resolves the language code and sends the
 * app id, the language and the newest stored timestamp for that language to the API. It then saves
 * each entry from the data.localization array of the reply. All saves happen in one transaction,
 * so a parse or save failure anywhere in the reply keeps none of its rows.
 */
package com.melvovio.app.utils.locale;

import android.content.Context;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DeviceUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocalizationSync {

	public static void startSync(Context context, String lang) {

		SyncThread thread = new SyncThread(context, lang);
		thread.start();
	}

	private static class SyncThread extends Thread {

		private Context context;
		private String language;

		public SyncThread(Context context, String lang) {
			this.context = context;
			this.language = lang;
		}

		@Override
		public void run() {
			super.run();

			String languageId = DeviceUtils.getLanguage(context, this.language);
			// Maps the two Chinese codes to the API's script form, for example "zh_TW" becomes
			// "zh-Hant".
			languageId = languageId.replace("zh_TW", "zh-Hant");
			languageId = languageId.replace("zh_CN", "zh-Hans");

			/* Apply parameters */
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appid", AppConfig.appId));
			params.add(new BasicNameValuePair("lang", languageId));
			// Sends an empty string when no row exists for the language or the lookup fails.
			params.add(new BasicNameValuePair("lastsynctimestamp", Localization.getLastUpdated(context, this.language)));

			/* Make the request */
			String response = ApiClient.request("getApplocalizations", params, context);

			/* Parsing of the response */
			LocalizationDatabase db = LocalizationDatabase.getInstance(context);
			// Each item is saved inside this transaction. Only setTransactionSuccessful commits
			// them at endTransaction; otherwise endTransaction rolls all of them back.
			db.beginTransaction();
			try {
				JSONObject ob = new JSONObject(response);
				JSONArray items = ob.getJSONObject("data").getJSONArray("localization");
				int loopSize = items.length();
				for (int i = 0; i < loopSize; i++) {
					JSONObject jsonObject = items.getJSONObject(i);
					Localization loc = new Localization(jsonObject);
					loc.save(db);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// A malformed reply or a failed save is only printed, and the thread ends without
				// retrying.
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
	}
}

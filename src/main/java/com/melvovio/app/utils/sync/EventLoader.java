/*
 * Builds a "getEvent" request for one event and runs it on an AsyncTask. The background step
 * parses the reply into the database and starts localization sync. Unless access is denied or
 * suspended, it also caches the images named in the stored appearance, ad and launcher rows. The
 * listener set with setCallback hears the result on the UI thread: onSuccess only for Continue,
 * onFailure otherwise.
 */
package com.melvovio.app.utils.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ApiRequest2;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.SyncResponseParser;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.LocalizationSync;

public class EventLoader extends ApiRequest2 {

	private EventListenerAdapter listener;
	private String eventId;

	public EventLoader(Context context, String eventId) {
		super(context, "getEvent");
		this.eventId = eventId;

		long unixTime = System.currentTimeMillis();
		// Seconds since the epoch, so 1500000 ms is sent as "1500".
		String timestamp = String.valueOf((int)(System.currentTimeMillis() / 1000));

		DataRow event = DatabaseHelper.queryFirst("events", "id", eventId);
		// The stored event's last update time, or "0" when the event has no such field.
		String timestampUpdated = event.getString("timestamp", "0");
		String lang = DeviceUtils.getLanguage(context, eventId);
		// Only these two codes are rewritten, for example "zh_CN" becomes "zh-Hans"; every other
		// language passes through unchanged.
		if (lang.equals("zh_CN")) lang = "zh-Hans";
		if (lang.equals("zh_TW")) lang = "zh-Hant";

		addParam("appid", AppConfig.appId);
		addParam("eventid", eventId);
		addParam("lang", lang);
		addParam("currenttimestamp", timestamp);
		addParam("timestamp", timestampUpdated);
		String bundleId = context.getPackageName();
		addParam("bundleid", bundleId);
		addParam("deviceid", DeviceUtils.getDeviceId(context));
	}


	@Override
	public void run() {
		// Each call starts a new task and returns at once; the result arrives later through
		// onPostExecute.
		new EventFetchTask().execute();
	}

	public EventLoader setCallback(EventListenerAdapter listener) {
		this.listener = listener;
		// Passing null clears the listener, so handleResult then reports nothing.
		if (this.listener != null) {
			this.listener.attach(this);
		}

		return this;
	}

	private interface EventListener {
		public void onSuccess();
		public void onFailure();
	}

	public static abstract class EventListenerAdapter extends Callback implements EventListener {}

	private class EventFetchTask extends AsyncTask<Void, Void, SyncResponseParser.LoginStatus> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected SyncResponseParser.LoginStatus doInBackground(Void... params) {

			SyncResponseParser.LoginStatus loginStatus = new SyncResponseParser(context).parseEventSync(
					ApiClient.request("getEvent", toNameValuePairs(), context, !allowRedirects), eventId);

			// Runs whatever the login status is, before the status is checked.
			LocalizationSync.startSync(context, eventId);

			// Every status except NoAccess and Suspended caches images, including statuses that
			// later count as failure.
			if ((loginStatus != SyncResponseParser.LoginStatus.NoAccess) && (loginStatus != SyncResponseParser.LoginStatus.Suspended)) {
				ImageLoader imageLoader = new ImageLoader(context);
				// Appearance images are limited to the configured app id, while eventappearance
				// images are taken for every event.
				for (DataRow row : DatabaseHelper.queryAll("appearance", "type = 'image' AND appid", AppConfig.appId)) {
					String url = row.getString("value", "");
					imageLoader.downloadToCache(url);
				}

				for (DataRow row : DatabaseHelper.queryAll("eventappearance", "type", "image")) {
					String url = row.getString("value", "");
					imageLoader.downloadToCache(url);
				}

				for (DataRow row : DatabaseHelper.queryAll("ad")) {
					String url = row.getValue("image");
					imageLoader.downloadToCache(url);

					// The iPad image is cached only when slide-in is enabled.
					if (AppConfig.slideInEnabled) {
						url = row.getValue("image_ipad");
						imageLoader.downloadToCache(url);
					}
				}

				for (DataRow row : DatabaseHelper.queryAll("launchers")) {
					String url = row.getValue("icon");
					imageLoader.downloadToCache(url);
				}
			}

			return loginStatus;
		}

		@Override
		protected void onPostExecute(SyncResponseParser.LoginStatus loginStatus) {

			handleResult(loginStatus);
		}

		protected void handleResult(SyncResponseParser.LoginStatus loginStatus) {
			if (listener != null) {
				// Only Continue counts as success; any other status, null included, goes to
				// onFailure.
				if (loginStatus == SyncResponseParser.LoginStatus.Continue) {
					listener.onSuccess();
				} else {
					listener.onFailure();
				}
			}
		}
	}
}

/*
 * Runs a background sync each time the service is started. A DownloadTask posts device, language,
 * login and hash parameters to the API and checks for an app update unless the package is a demo
 * build. It then parses the login answer and, when login continues and exactly one event is
 * stored, fetches and parses that event too. doInBackground turns the final status into an integer
 * code, and onPostExecute maps that code to an update broadcast and stops the service.
 */
package com.melvovio.app.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.SyncResponseParser;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.UpdateStateHelper;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.LocalizationSync;
import com.melvovio.app.utils.SyncResponseParser.LoginStatus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateService extends Service{
	  
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new DownloadTask().execute();
		// Each start runs a fresh DownloadTask; the service stops itself from onPostExecute once
		// that task ends.
		return START_STICKY;
	}
	
	private class DownloadTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected Integer doInBackground(Void... params) {
			Integer result = 0;
			try{
				Log.v("FRD_BG","UpdateService.DownloadTask.doInBackground");
				DatabaseHelper.getInstance(UpdateService.this);
				String lang = DeviceUtils.getLanguage(UpdateService.this, null);
				boolean langint = true;
				// langint stays true when no language was stored or the stored one matches the
				// current one; a change makes the request below leave out the stored app
				// timestamp.
				if(DeviceUtils.getPreference(UpdateService.this, "lastLang") != null) {
					if (!DeviceUtils.getPreference(UpdateService.this, "lastLang").equals(lang)) {
						langint = false;
					}
				}
				
				// The exact matches must come before the contains test: zh_TW becomes zh-Hant,
				// while zh_CN and any other code containing zh, such as zh_HK, become zh-Hans.
				if (lang.equals("zh_CN")) {
					lang = "zh-Hans";
				} else if (lang.equals("zh_TW")) {
					lang = "zh-Hant";
				} else if (lang.contains("zh")) {
					lang = "zh-Hans";
				}
				
				// The device language is stored as read, so the next run compares like with like.
				DeviceUtils.setPreference(UpdateService.this, "lastLang", DeviceUtils.getLanguage(UpdateService.this, null));
				
				// Seconds since the epoch, cast to int; this one string is sent as
				// currenttimestamp and also goes into the hash, so the two match.
				String currentTimestamp = String.valueOf( (int)(System.currentTimeMillis()/1000L));
				
				List<NameValuePair> sidebarParams = new ArrayList<NameValuePair>();
				sidebarParams.add(new BasicNameValuePair("appid", AppConfig.appId));
				if(langint){
					// If the app table is empty or the read fails, the exception is swallowed and
					// the request goes without a timestamp.
					try{
						sidebarParams.add(new BasicNameValuePair("timestamp", DatabaseHelper.queryRaw("SELECT timestamp as t FROM app").get(0).getString("t")));
						Log.v("FRD_BG","UpdateService.DownloadTask.doInBackground - app timestamp = " + DatabaseHelper.queryRaw("SELECT timestamp as t FROM app").get(0).getString("t"));
					}catch(Exception e){}
				}

				String os = Build.MANUFACTURER+" "+Build.MODEL+
						"__"+
						Build.VERSION.RELEASE;
				sidebarParams.add(new BasicNameValuePair("devicetype", "android__"+os));
				
				sidebarParams.add(new BasicNameValuePair("lang",lang));
				sidebarParams.add(new BasicNameValuePair("deviceid",
						DeviceUtils.getDeviceId(UpdateService.this)));
				sidebarParams.add(new BasicNameValuePair("currenttimestamp",currentTimestamp));
				sidebarParams.add(new BasicNameValuePair("bundleid", "com.example.eventapp"));

				String login = LoginChecker.getLogin(UpdateService.this);
				// The hash input is login, timestamp, secret and a fixed suffix joined in that
				// order; a different order or timestamp gives a different hash.
				String stro = login+currentTimestamp+LoginChecker.getSecret(UpdateService.this)+"HASH_SALT_PLACEHOLDER";
				String hasho = HtmlText.hashString(stro);

				sidebarParams.add(new BasicNameValuePair("login", login));
				sidebarParams.add(new BasicNameValuePair("hash",hasho));

				String pkg = getPackageName();
				if (pkg!=null && pkg.contains(".demoapp"))
					sidebarParams.add(new BasicNameValuePair("status","pre-event"));
				
				InputStream sidebarStream = ApiClient.fetchStream(UpdateService.this, sidebarParams);


				if (pkg!=null && !pkg.contains(".demoapp")) {
					String version = UpdateStateHelper.getVersionName(UpdateService.this);
					// The stored update info is first reset to empty values with the current
					// version, so a failed or unparsable answer leaves no stale update prompt.
					saveUpdateInfo("", "", "", version);

					final List<NameValuePair> updateParams = new ArrayList<>();
					updateParams.add(new BasicNameValuePair("bundleid", pkg));
					updateParams.add(new BasicNameValuePair("os", "android"));
					updateParams.add(new BasicNameValuePair("appversion", version));
					updateParams.add(new BasicNameValuePair("osversion", Build.VERSION.RELEASE));
					updateParams.add(new BasicNameValuePair("appid", AppConfig.appId));
					final String json = ApiClient.requestJson("app/checkupdate", updateParams, UpdateService.this, false);
					try {
						final JSONObject jsonObject = new JSONObject(json);
						final String status = jsonObject.optString("status");
						final String error = jsonObject.optString("error");
						// Only a 200 answer with a data object stores notifyuser, shouldupdate and
						// storeurl; 304 and 400 store empty values again, and other statuses keep
						// the earlier reset.
						if (status.equals("200")) {
							final JSONObject dataJsonObject = jsonObject.optJSONObject("data");
							if (dataJsonObject!=null) {
								final String shouldUpdate = dataJsonObject.optString("shouldupdate");
								saveUpdateInfo(dataJsonObject.optString("notifyuser"), shouldUpdate, dataJsonObject.optString("storeurl"), version);
							}
						} else if (status.equals("304")) {
							final String message = jsonObject.optString("message");
							saveUpdateInfo("", "", "", version);
						} else if (status.equals("400")) {
							saveUpdateInfo("", "", "", version);
						}
					} catch (Exception e) {
					}
				}
				
				// With no sidebar stream, result stays 0, which onPostExecute treats like success
				// by broadcasting startnext true.
				if (sidebarStream != null) {

					SyncResponseParser syncResponseParser = new SyncResponseParser(UpdateService.this);
					LoginStatus loginStatus = syncResponseParser.parseLogin(sidebarStream);

					LocalizationSync.startSync(UpdateService.this, null);

					// The event request runs only for a Continue login with exactly one stored
					// event; the updatingEvent true and false broadcasts bracket the fetch.
					if (loginStatus==LoginStatus.Continue
							&& DatabaseHelper.countRows("events")==1)
					{
						// Notify listeners that the event update started
						Intent i = new Intent(getPackageName()+".update");
						i.putExtra("updatingEvent",true);
						sendBroadcast(i);

						String eventId = DatabaseHelper.queryFirst("events").getString("id");
						// The sidebar parameter list is reused, with the event id and that event's
						// stored timestamp appended.
						sidebarParams.add(new BasicNameValuePair("eventid",eventId));
						sidebarParams.add(new BasicNameValuePair("timestamp",DatabaseHelper.queryFirst("events","id",eventId).getString("timestamp")));
						Log.v("FRD_BG","UpdateService.DownloadTask.doInBackground - event timestamp = " + DatabaseHelper.queryFirst("events","id",eventId).getString("timestamp"));
						Log.d("FRD","do getEvent");
						InputStream eventStream = ApiClient.requestStream("getEvent", sidebarParams, UpdateService.this, true);
						// The event parse result replaces the login status, so when event sync
						// runs, the switch below reflects its outcome.
						loginStatus = syncResponseParser.parseEventSync(eventStream,eventId);
						Log.d("FRD", "getEvent done");
						
						
						LocalizationSync.startSync(UpdateService.this, eventId);

						// Notify listeners that the event update is done
						i = new Intent(getPackageName() + ".update");
						i.putExtra("updatingEvent", false);
						sendBroadcast(i);
					}

					// Codes: 2 for LoginText, 3 for LoginPincode, 4 for Suspended, and 1 for any
					// other status after refreshing the language and clearing theme colors; the
					// outer catch sets -1.
					switch (loginStatus){
						case LoginText: result = 2;break;
						case LoginPincode: result = 3; break;
						case Suspended: result = 4; break;
						default:
							DeviceUtils.getLanguage(UpdateService.this,null);
							TCApplication.updateLanguage(getBaseContext(), null);
							try {
								ThemeColors.clearThemeColors(UpdateService.this);
							} catch (Exception e) {
								e.printStackTrace();
							}

							result = 1;
					}
				}
				
			}catch(Exception ex){
				ex.printStackTrace();
				result = -1;
			}
			
			return result;
		}

		/**
		 * Writes the four values under fixed keys with commit, which writes synchronously; nothing
		 * is saved when getPreferences returns null.
		 */
		private void saveUpdateInfo(final String notifyuser, final String shouldupdate, final String storeurl, final String version) {
			final SharedPreferences sharedPreferences = LoginChecker.getPreferences(getApplicationContext());
			if (sharedPreferences!=null) {
				final SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putString("notifyuser", notifyuser);
				edit.putString("shouldupdate", shouldupdate);
				edit.putString("storeurl", storeurl);
				edit.putString("version", version);
				edit.commit();
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {

			Log.d("FRD","PostExecute: "+result);
			// Codes 2 and 3 send startnext and homebutton as false, with isPincode true only for
			// 3; every other code, including -1, 0 and 4, sends startnext true.
			if (result == 2 || result == 3) {
				Intent i = new Intent(getPackageName() + ".update");
				i.putExtra("startnext", false);
				i.putExtra("homebutton", false);
				if (result == 3) i.putExtra("isPincode", true);
				sendBroadcast(i);
			} else {
				// Notify listeners that the update is done
				Intent i = new Intent(getPackageName() + ".update");
				i.putExtra("startnext", true);
				sendBroadcast(i);
			}
			
			// The work is done, so stop the service
			UpdateService.this.stopSelf();
		}
	}
}

/*
 * Wraps Apache HttpClient for calls to the app's API. The many public methods differ only in name,
 * redirect flag and return type, and each funnels into postString, postStream or get. POST helpers
 * form-encode the parameters in UTF-8 after withSession appends the session parameters; GETs send
 * the parameters as a query string without them. Exceptions are printed and turned into null.
 * sync, syncFavorites and uploadImage each run on a new thread, while getKeyMaterial keeps a
 * per-install random secret in private preferences.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.HttpResponseCache;
import android.os.Handler;
import android.util.Base64;

import com.melvovio.app.listeners.Callbacks;
import com.melvovio.app.modules.favorites.FavoritesStore;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The HTTP layer. Paths are resolved against ApiUrls (base_api_url); absolute URLs are used as
 * they are. Calls are form-encoded POSTs, except get/fetch, which are GETs. A failed call gives
 * null.
 */
public class ApiClient {

	/**
	 * Each request gets a fresh client, so no connection or cookie state is shared between calls.
	 * followRedirects switches automatic redirect handling for this request only.
	 */
	private static HttpResponse execute(HttpUriRequest request, boolean followRedirects) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpClientParams.setRedirecting(client.getParams(), followRedirects);
		return client.execute(request);
	}

	/**
	 * The call's parameters plus the logged-in user's session parameters, unless it sends a login itself.
	 */
	private static List<NameValuePair> withSession(List<? extends NameValuePair> params, Context context) {
		List<NameValuePair> all = new ArrayList<NameValuePair>(params);
		// Only the parameter name is checked: any pair named login, whatever its value, suppresses
		// the session parameters.
		for (NameValuePair p : params) {
			if ("login".equals(p.getName())) {
				return all;
			}
		}
		all.addAll(LoginChecker.getSessionParams(context));
		return all;
	}

	private static InputStream postStream(String path, List<? extends NameValuePair> params, Context context, boolean followRedirects) {
		try {
			HttpPost post = new HttpPost(ApiUrls.getApiUrl(context, path));
			// With null parameters the POST has no body and no session parameters.
			if (params != null) {
				post.setEntity(new UrlEncodedFormEntity(withSession(params, context), "UTF-8"));
			}
			// The caller gets the raw response stream and must close it. The HTTP status is not
			// checked, so an error page comes back as content.
			return execute(post, followRedirects).getEntity().getContent();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String postString(String path, List<? extends NameValuePair> params, Context context, boolean followRedirects) {
		try {
			HttpPost post = new HttpPost(ApiUrls.getApiUrl(context, path));
			if (params != null) {
				post.setEntity(new UrlEncodedFormEntity(withSession(params, context), "UTF-8"));
			}
			// The whole body is read into a UTF-8 string. Any HTTP status returns its body; only
			// an exception gives null.
			return EntityUtils.toString(execute(post, followRedirects).getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String get(String path, List<? extends NameValuePair> params, Context context) {
		try {
			String url = ApiUrls.getApiUrl(context, path);
			if (params != null && !params.isEmpty()) {
				// Parameters are appended to any query already in the URL: "events?x=1" with b=2
				// becomes "events?x=1&b=2".
				url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
			}
			return EntityUtils.toString(execute(new HttpGet(url), true).getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String fetch(String url, List<? extends NameValuePair> params, Context context) {
		return get(url, params, context);
	}

	public static String request(String path, List<? extends NameValuePair> params, Context context) {
		return postString(path, params, context, true);
	}

	/**
	 * The three-argument forms always follow redirects; pass false here to read a redirect
	 * response itself.
	 */
	public static InputStream request(String path, List<? extends NameValuePair> params, Context context, boolean followRedirects) {
		return postStream(path, params, context, followRedirects);
	}

	public static String post(String path, List<? extends NameValuePair> params, Context context) {
		return postString(path, params, context, true);
	}

	public static String post(String path, List<? extends NameValuePair> params, Context context, boolean followRedirects) {
		return postString(path, params, context, followRedirects);
	}

	/**
	 * The ArrayList<ParcelableNameValuePair> parameter type is what selects this stream-returning
	 * overload over the String-returning post.
	 */
	public static InputStream post(String path, ArrayList<ParcelableNameValuePair> params, Context context, boolean followRedirects) {
		return postStream(path, params, context, followRedirects);
	}

	public static String postRequest(String path, List<? extends NameValuePair> params, Context context) {
		return postString(path, params, context, true);
	}

	public static String sendRequest(String path, List<? extends NameValuePair> params, Context context) {
		return postString(path, params, context, true);
	}

	public static String call(String path, List<? extends NameValuePair> params, Context context) {
		return postString(path, params, context, true);
	}

	public static String requestJson(String path, List<? extends NameValuePair> params, Context context, boolean followRedirects) {
		return postString(path, params, context, followRedirects);
	}

	public static String fetchJson(String path, List<? extends NameValuePair> params, Context context, boolean followRedirects) {
		return postString(path, params, context, followRedirects);
	}

	public static String buildRequest(String path, List<? extends NameValuePair> params, Context context, boolean followRedirects) {
		return postString(path, params, context, followRedirects);
	}

	public static InputStream requestStream(String path, List<? extends NameValuePair> params, Context context, boolean followRedirects) {
		return postStream(path, params, context, followRedirects);
	}

	public static InputStream openStream(String path, List<? extends NameValuePair> params, Context context, boolean followRedirects) {
		return postStream(path, params, context, followRedirects);
	}

	/**
	 * The app sync (getApp) that UpdateService starts with.
	 */
	public static InputStream fetchStream(Context context, List<? extends NameValuePair> params) {
		return postStream("getApp", params, context, true);
	}

	/**
	 * Resyncs the current event in the background, as TCActivity does, then messages the handler.
	 */
	public static void sync(final Activity activity, final Handler handler) {
		// Only the application context is used inside the thread, so the running thread does not
		// hold the activity.
		final Context context = activity.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String eventId = CurrentEvent.getInstance().getEventId();
				// Without a current event nothing is sent, but the handler still receives message
				// 0.
				if (eventId != null) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("appid", AppConfig.appId));
					params.add(new BasicNameValuePair("bundleid", context.getPackageName()));
					params.add(new BasicNameValuePair("lang", DeviceUtils.getLanguage(context, eventId)));
					params.add(new BasicNameValuePair("eventid", eventId));
					params.add(new BasicNameValuePair("timestamp", com.melvovio.app.utils.database.DatabaseHelper.queryFirst("events", "id", eventId).getString("timestamp")));
					params.addAll(LoginChecker.getSessionParams(context));
					// The response stream goes straight to the parser; if the call failed, the
					// parser receives null.
					new SyncResponseParser(context).parseEventSync(request("getEvent", params, context, true), eventId, false);
				}
				if (handler != null) {
					// The message is sent from the worker thread and handled on the handler's own
					// looper, so a main-thread handler may touch views.
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Sends the favoritesv2 rows not yet synced; a "200" status marks them synced.
	 */
	public static void syncFavorites(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray rows = new JSONArray();
					for (DataRow row : FavoritesStore.getUnsyncedFavorites()) {
						rows.put(new JSONObject(row.values));
					}
					// With nothing unsynced, no request is made at all.
					if (rows.length() == 0) {
						return;
					}
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("appid", AppConfig.appId));
					params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
					params.add(new BasicNameValuePair("favorites", rows.toString()));
					params.addAll(LoginChecker.getSessionParams(context));
					String response = post("favorites/sync", params, context);
					// A null response or any status other than "200" leaves the rows unsynced for
					// the next attempt. A non-JSON body throws and is caught below.
					if (response != null && "200".equals(new JSONObject(response).optString("status"))) {
						FavoritesStore.markSynced();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Empties the installed HTTP response cache, if any.
	 */
	public static void clearCache(Context context) {
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache != null) {
			// Pending writes are flushed before delete removes the cache's stored files. delete
			// can throw, and the exception is only printed.
			cache.flush();
			try {
				cache.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Multipart upload of a picture to the stream host; onStart(url) gets the stored image URL.
	 */
	public static void uploadImage(final Context context, final String path, final Callbacks.ErrorListener listener) {
		// The Handler is created on the calling thread, so uploadImage must be called from a
		// thread with a Looper, normally the main thread. Results are posted back to that thread.
		final Handler handler = new Handler();
		// onStart() fires before the upload starts. Exactly one of onStart(url) or
		// onError(message) follows later.
		listener.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = null;
				String error = null;
				try {
					HttpPost post = new HttpPost(ApiUrls.getUploadUrl(context, "upload"));
					MultipartEntity entity = new MultipartEntity();
					entity.addPart("file", new FileBody(new File(path)));
					post.setEntity(entity);
					// A non-JSON body throws here and ends as an error carrying the exception
					// message.
					JSONObject json = new JSONObject(EntityUtils.toString(execute(post, true).getEntity(), "UTF-8"));
					if ("200".equals(json.optString("status"))) {
						// A 200 status without a data object throws a NullPointerException here,
						// which also leads to onError.
						url = json.optJSONObject("data").optString("url");
					} else {
						error = json.optString("error");
					}
				} catch (Exception e) {
					error = e.getMessage();
				}
				// Copied into final locals so the posted Runnable can read them.
				final String result = url;
				final String message = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.onStart(result);
						} else {
							listener.onError(message);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Material for the local AES key (AesCipher): a random secret made on the first use and kept
	 * in the app's private preferences, so each install has its own key.
	 */
	public static String getKeyMaterial(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("key_material", Context.MODE_PRIVATE);
		String material = prefs.getString("material", null);
		if (material == null) {
			// 32 random bytes, Base64-encoded without line breaks, give a 44-character string.
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			material = Base64.encodeToString(bytes, Base64.NO_WRAP);
			// commit writes synchronously, so the material is stored before it is returned and
			// later calls read the same value.
			prefs.edit().putString("material", material).commit();
		}
		return material;
	}
}

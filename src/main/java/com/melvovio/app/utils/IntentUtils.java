/*
 * Builds Android intents for links, downloaded documents, e-mail, phone calls, maps, contacts,
 * calendar events and tweets, and starts them. openUrl, sendEmail and openMap catch
 * ActivityNotFoundException and only log it; call, addContact and addToCalendar let it propagate.
 * A document takes two steps: downloadPdf fetches the file on an AsyncTask background thread, then
 * on the main thread builds a file or content URI and opens it, reporting failure through
 * DownloadCallbacks.DownloadListener. A phone call needs a BaseFragment: without CALL_PHONE, the
 * tel: URI is queued on that fragment under callRequestCode, and the permission is then requested.
 */
package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.image.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Hands links, documents, e-mail addresses, phone numbers and addresses to the apps that handle
 * them.
 */
public class IntentUtils {

	// Same code as BaseFragment.onRequestPermissionsResult uses for the pending call.
	private static final int callRequestCode = 81;

	public static void openUrl(Fragment fragment, String url) {
		openUrl(fragment.getActivity(), url);
	}

	public static void openUrl(Context context, String url) {
		// normalizeUrl supplies a scheme first, so a bare host still resolves to a viewer app.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalizeUrl(url)));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static String normalizeUrl(String url) {
		if (url != null && !url.contains("://") && !url.startsWith("mailto:") && !url.startsWith("tel:")) {
			url = "http://" + url;
		}
		return url;
	}

	public static String resolveUrl(String url) {
		return normalizeUrl(url);
	}

	/**
	 * The part after the last "/", without any query string.
	 */
	public static String fileName(String url) {
		// lastIndexOf gives -1 when there is no slash, so +1 keeps the whole string. For example,
		// "a/b/doc.pdf?x=1" gives "doc.pdf". A null url throws NullPointerException.
		String name = url.substring(url.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		return query == -1 ? name : name.substring(0, query);
	}

	/**
	 * Downloads the document into the app's Downloads folder on external storage (a root of the
	 * FileProvider's paths), then opens it with the app that handles its type.
	 */
	public static void openDocument(Context context, String url) {
		downloadPdf(context, url, null);
	}

	public static void openPdf(Context context, String url) {
		openDocument(context, url);
	}

	public static void openLink(Context context, String url) {
		openDocument(context, url);
	}

	public static void downloadPdf(final Context context, String url, final DownloadCallbacks.DownloadListener listener) {
		// Relative paths get ApiUrls.getUploadUrl prefixed. Anything starting with "http", https
		// included, is used as given.
		if (!url.startsWith("http")) url = ApiUrls.getUploadUrl(context) + url;
		final String documentUrl = url;
		// The file name comes from the URL, so a later download with the same name replaces the
		// earlier file.
		final File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName(url));

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// If the folder cannot be created, opening the FileOutputStream throws, and
					// the catch below returns false.
					file.getParentFile().mkdirs();
					HttpURLConnection conn = (HttpURLConnection) new URL(documentUrl).openConnection();
					try {
						// Allows 30 seconds to connect and 30 seconds for each read.
						// HttpURLConnection does not follow a redirect that switches between http
						// and https, even with this flag set.
						conn.setConnectTimeout(30000);
						conn.setReadTimeout(30000);
						conn.setInstanceFollowRedirects(true);
						InputStream is = conn.getInputStream();
						try {
							OutputStream os = new FileOutputStream(file);
							try {
								ImageUtils.copyStream(is, os);
							} finally {
								os.close();
							}
						} finally {
							is.close();
						}
					} finally {
						conn.disconnect();
					}
					// Any exception, including the IOException that getInputStream throws for an
					// HTTP error status, becomes false.
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean downloaded) {
				// Runs on the main thread, so the listener and startActivity are called there.
				if (!downloaded) {
					if (listener != null) listener.onDownloadFailed();
					return;
				}
				Uri uri = 24 <= Build.VERSION.SDK_INT ? FileProvider.getUriForFile(context, context.getPackageName() +
						".fileprovider", file) : Uri.fromFile(file);
				// "doc.PDF" yields "PDF", which is lowered to "pdf" for the lookup. An unknown or
				// missing extension leaves type null, and the intent falls back to
				// application/pdf.
				String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase(Locale.ENGLISH);
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, type == null ? "application/pdf" : type);
				// Without this grant the viewer app could not read the content URI.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Reported with the same callback as a failed download, so a listener cannot
					// tell the two cases apart.
					if (listener != null) listener.onDownloadFailed();
				}
			}
		}.execute();
	}

	public static void sendEmail(Activity activity, String email) {
		// fromParts encodes the address itself, so characters such as "+" survive.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void composeEmail(Activity activity, String email) {
		sendEmail(activity, email);
	}

	/**
	 * Calls at once when CALL_PHONE is granted. Otherwise the number waits on the fragment, which
	 * places the call from onRequestPermissionsResult once the user allows it.
	 */
	public static void call(Activity activity, String number, BaseFragment fragment) {
		// Only spaces are stripped: "12 34 56" becomes "tel:123456". A null number throws
		// NullPointerException.
		String payload = "tel:" + number.replace(" ", "");
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
			// ACTION_CALL places the call without the dialer's confirmation. An
			// ActivityNotFoundException is not caught here.
			activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(payload)));
		} else {
			// The pending entry is added before the request, so it is already there when the
			// fragment gets the result for callRequestCode.
			fragment.pendingPermissions.add(new BaseFragment.PendingPermission(callRequestCode, payload));
			fragment.requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, callRequestCode);
		}
	}

	public static void callNumber(Activity activity, String number, BaseFragment fragment) {
		call(activity, number, fragment);
	}

	public static void callPhone(Activity activity, String number, BaseFragment fragment) {
		call(activity, number, fragment);
	}

	public static void dialNumber(Activity activity, String number, BaseFragment fragment) {
		call(activity, number, fragment);
	}

	public static void openMap(Activity activity, String address) {
		// "geo:0,0?q=" asks the map app to search for the address rather than show coordinates. "1
		// Main St" becomes "q=1%20Main%20St".
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void navigate(Activity activity, String address) {
		openMap(activity, address);
	}

	public static void addContact(Activity activity, String name, String phone, String email, String address) {
		// Opens the contacts insert screen with each field filled in; a null argument leaves that
		// field empty.
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
		activity.startActivity(intent);
	}

	/**
	 * Start and end come as "yyyy-MM-dd HH:mm:ss" in the device time zone.
	 */
	public static void addToCalendar(Activity activity, String start, String end, String title, String description, String location, boolean allDay) {
		// No time zone is set, so SimpleDateFormat parses in the device's default zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		// If start fails to parse, neither time is set; if only end fails, the begin time stays.
		// The event screen opens either way with the other fields.
		try {
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, sdf.parse(start).getTime());
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, sdf.parse(end).getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.putExtra(CalendarContract.Events.TITLE, title);
		intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
		intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
		activity.startActivity(intent);
	}

	public static void shareTweet(Activity activity, String text) {
		// The text is percent-encoded so that spaces, "&" and "#" stay inside the text parameter.
		openUrl(activity, "https://twitter.com/intent/tweet?text=" + Uri.encode(text));
	}
}

package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import com.melvovio.app.modules.favorites.EmailConfirmDialog;

import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.LocalizationDatabase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device settings kept in the app's preferences: the device id, the chosen language, the distance
 * unit, and the time zone and time format used to show event times.
 */
public class DeviceUtils {

	/**
	 * Language codes the app can run in, with their names.
	 */
	public static final Map<String, String> supportedLocales = new LinkedHashMap<>();
	public static final Map<String, String> supportedLanguages = supportedLocales;

	static {
		for (String code : new String[]{"en", "en_US", "en_GB", "nl", "fr", "de", "es", "it", "pt", "pt_BR", "da", "sv", "nb", "fi", "pl", "cs", "ru", "tr", "ja", "ko", "zh", "zh_CN", "zh_TW"}) {
			String[] parts = code.split("_");
			Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
			supportedLocales.put(code, locale.getDisplayName(locale));
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("melvovio" + AppConfig.appId, 0);
	}

	public static String getPreference(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void setPreference(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static void setValue(Context context, String key, String value) {
		setPreference(context, key, value);
	}

	/**
	 * The system's ANDROID_ID, the id the poll screens send; without one, a random id made on first
	 * use and kept for the life of the installation.
	 */
	public static String getDeviceId(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextHelper.isBlank(deviceId)) {
			return deviceId;
		}
		deviceId = getPreference(context, "deviceid");
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			setPreference(context, "deviceid", deviceId);
		}
		return deviceId;
	}

	public static String getDeviceUuid(Context context) {
		return getDeviceId(context);
	}

	/**
	 * The language to show: the one chosen in the settings, else the device language, else the
	 * first language of the event (or of the app when there is no event). Only languages offered
	 * by the event or app are taken; when neither lists any, those the app's texts are stored in.
	 */
	public static String getLanguage(Context context, String eventId) {
		List<DataRow> languages = TextHelper.isBlank(eventId)
				? DatabaseHelper.queryAll("languages", "appid", AppConfig.appId)
				: DatabaseHelper.queryAll("eventlanguages", "eventid", eventId);

		String chosen = getPreference(context, "language");
		if (chosen != null && !chosen.equals("") && (languages.isEmpty() || offers(languages, chosen))) {
			return chosen;
		}

		Locale locale = Locale.getDefault();
		String[] candidates = {locale.toString(), locale.toString().replace("_", "-"), locale.getLanguage()};
		for (String candidate : candidates) {
			if (languages.isEmpty() ? hasTexts(context, candidate) : offers(languages, candidate)) {
				return candidate;
			}
		}

		if (!languages.isEmpty()) {
			return languages.get(0).getString("language", "en");
		}
		return "en";
	}

	/**
	 * Whether the app's texts are stored in the language.
	 */
	private static boolean hasTexts(Context context, String code) {
		Cursor cursor = LocalizationDatabase.getInstance(context).rawQuery("SELECT 1 FROM Localizations WHERE language_id = ? LIMIT 1", new String[]{code});
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	private static boolean offers(List<DataRow> languages, String code) {
		for (DataRow row : languages) {
			if (code.equals(row.getString("language", ""))) {
				return true;
			}
		}
		return false;
	}

	public static String getEventLanguage(Context context, String eventId) {
		return getLanguage(context, eventId);
	}

	/**
	 * Works out the language for the event (without one, the current event) and keeps it as the
	 * chosen one.
	 */
	public static String resolveLanguage(Context context, String eventId) {
		String language = getLanguage(context, TextHelper.isBlank(eventId) ? CurrentEvent.getInstance().getEventId() : eventId);
		setPreference(context, "language", language);
		return language;
	}

	/**
	 * The language code the translations are stored under: Chinese uses script tags.
	 */
	public static String getLanguageId(Context context, String eventId) {
		String language = getLanguage(context, eventId);
		language = language.replace("zh_TW", "zh-Hant");
		language = language.replace("zh_CN", "zh-Hans");
		return language;
	}

	/**
	 * Times are shown in the event's own time zone when it has one, else in the device's.
	 */
	public static String getTimeZone(Context context, String eventId) {
		if (!TextHelper.isBlank(eventId)) {
			String zone = DatabaseHelper.queryFirst("events", "id", eventId).getString("timezoneid", "");
			if (!TextHelper.isBlank(zone)) {
				return zone;
			}
		}
		return TimeZone.getDefault().getID();
	}

	public static String getTimezone(Context context, String eventId) {
		return getTimeZone(context, eventId);
	}

	public static String getEventTimeZone(Context context, String eventId) {
		return getTimeZone(context, eventId);
	}

	public static String getTimeFormat(Context context, String eventId) {
		return DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
	}

	public static String getServerUrl(Context context, String eventId) {
		return ApiUrls.getBaseApiUrl(context);
	}

	public static DistanceUnit getDistanceUnit(Context context) {
		String unit = getPreference(context, "distanceunit");
		return unit != null ? new DistanceUnit(unit) : DistanceUnit.forLocale(Locale.getDefault());
	}

	public static void setDistanceUnit(Context context, String unit) {
		setPreference(context, "distanceunit", unit);
	}

	/**
	 * Asks for the e-mail address with the message of the key; the dialog keeps what is entered.
	 */
	public static void showAlert(Fragment fragment, String key) {
		new EmailConfirmDialog(fragment.getActivity(), new EmailConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirmed() {
			}
		}, key).show();
	}
}

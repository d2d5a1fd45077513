/*
 * Wraps Android SharedPreferences in several small stores, each a static nested class tied to its
 * own preferences file name: fingerprint settings, per-app login credentials, last camera used,
 * offline check-in state per module, a registrants sync time and a timeout-logout flag.
 * getPreferences and getPreferencesEditor return null for a null context, and the camera, offline
 * check-in and registrants stores use that to skip work or return defaults; the other stores call
 * getSharedPreferences directly. The camera setting shares the "fingerprint" file with the
 * fingerprint flags.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.melvovio.advanceautoparts300001064.R;

import java.util.Date;

public class PrefsHelper {

	/**
	 * Opens the named file in private mode, or returns null when there is no context so callers
	 * can fall back to defaults.
	 */
	public static SharedPreferences getPreferences(Context context, String name) {
		if(context == null) {
			return null;
		} else {
			return context.getSharedPreferences(name, Context.MODE_PRIVATE);
		}
	}

	/**
	 * Changes made through the returned editor persist only once the caller commits or applies
	 * them.
	 */
	public static SharedPreferences.Editor getPreferencesEditor(Context context, String name) {
		if(context == null) {
			return null;
		}

		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		if(prefs == null) {
			return null;
		} else {
			return prefs.edit();
		}
	}

	/**
	 * Every value here lives in the "fingerprint" preferences file, which CameraPrefs also uses.
	 */
	public static class FingerprintPrefs {

		/**
		 * Defaults to false until setFingerprintEnabled has stored a value.
		 */
		public static boolean isFingerprintEnabled(Context context) {
			SharedPreferences prefs = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
			return prefs.getBoolean("fingerprint_enabled", false);
		}

		public static void setFingerprintEnabled(Context context, boolean enabled) {
			SharedPreferences.Editor editor = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE).edit();
			editor.putBoolean("fingerprint_enabled", enabled);
			editor.commit();
		}

		/**
		 * Returns true whenever the device has no usable fingerprint support (below API 23, no
		 * sensor, or no enrolled finger); otherwise it returns the stored prompt-shown flag, which
		 * defaults to false.
		 */
		public static boolean shouldShowFingerprintPrompt(Context context) {
			boolean fingerprintSupported = false;

			// Check fingerprint availability
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
				if (fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints()) {
					fingerprintSupported = true;
				}
			}

			if (!fingerprintSupported) return true;

			// Fingerprint is supported — return whether the prompt was already shown
			SharedPreferences prefs = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
			return prefs.getBoolean("fingerprint_prompt_shown", false);
		}

		public static void setFingerprintPromptShown(Context context, boolean shown) {
			SharedPreferences.Editor editor = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE).edit();
			editor.putBoolean("fingerprint_prompt_shown", shown);
			editor.commit();
		}

		/**
		 * Check if fingerprint login is available for the configured app and current event.
		 * Requires: fingerprint enabled + encrypted credentials stored.
		 */
		public static boolean hasFingerprintLogin(Context context, String appId, String eventId) {
			if (!isFingerprintEnabled(context)) {
				return false;
			}

			// Credentials are read from the file named for AppConfig.appId and the current event
			// id.
			String login = LoginCredentialStore.getLogin(context, AppConfig.appId, CurrentEvent.getInstance().getEventId());
			return login != null;
		}
	}

	public static class LoginCredentialStore {

		private static final String SKIP_LOGOUT_PREFS_ID = "fingerprint_skip_logout";

		public static void setSkipNextLogout(Context context, Boolean skip) {
			SharedPreferences.Editor editor = context.getSharedPreferences(SKIP_LOGOUT_PREFS_ID, Context.MODE_PRIVATE).edit();
			editor.putBoolean("skipNextLogout", skip);
			editor.commit();
		}

		/**
		 * Build the SharedPreferences file name for credential storage.
		 * Scoped by app ID; when the loopdapp flag is set, also by event ID.
		 */
		private static String buildPrefsName(Context context, String appId, String eventId) {
			// Example: appId "7" with eventId "42" gives "fingerprint_login_7_42" when the
			// loopdapp flag is set and "fingerprint_login_7" otherwise; a blank event id also
			// gives "fingerprint_login_7".
			String prefsName = "fingerprint_login_" + appId;

			// Only add eventId for loopdapp
			if (context.getResources().getBoolean(R.bool.loopdapp) && !TextHelper.isBlank(eventId)) {
				prefsName += "_" + eventId;
			}

			return prefsName;
		}

		/**
		 * Delete stored credentials.
		 * API 24+ deletes the preferences file; older versions clear its contents.
		 */
		public static void clearCredentials(Context context, String appId, String eventId) {
			String prefsName = buildPrefsName(context, appId, eventId);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				context.deleteSharedPreferences(prefsName);
			} else {
				SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.clear();
				editor.commit();
			}
		}

		/**
		 * Save encrypted credentials.
		 * Stores login and passhash encrypted via AesCipher.encrypt().
		 */

		public static void saveCredentials(Context context, String appId, String eventId, String login, String passhash) {
			// A null event id is replaced by an empty string before the file name is built, as in
			// getLogin and getPasshash, so all three use one file for a given app and event.
			SharedPreferences.Editor editor = context.getSharedPreferences(buildPrefsName(context, appId, eventId == null ? "" :eventId), Context.MODE_PRIVATE).edit();
			editor.putString("login", AesCipher.encrypt(context, login, login));
			editor.putString("passhash", AesCipher.encrypt(context, passhash, passhash));
			editor.commit();
		}

		/**
		 * Retrieve decrypted email.
		 */
		public static String getLogin(Context context, String appId, String eventId) {
			SharedPreferences prefs = context.getSharedPreferences(buildPrefsName(context, appId, eventId == null ? "" : eventId), Context.MODE_PRIVATE);
			if (prefs == null) {
				return "";
			}
			String encrypted = prefs.getString("login", "");
			// A missing or blank stored login yields null, which hasFingerprintLogin treats as no
			// saved login.
			if (TextHelper.isBlank(encrypted)) {
				return null;
			}
			return AesCipher.decrypt(context, encrypted, encrypted);
		}

		/**
		 * Retrieve decrypted password hash.
		 */
		public static String getPasshash(Context context, String appId, String eventId) {
			SharedPreferences prefs = context.getSharedPreferences(buildPrefsName(context, appId, eventId == null ? "" : eventId), Context.MODE_PRIVATE);
			// A missing or blank stored hash yields null instead of being decrypted.
			String encrypted = prefs.getString("passhash", "");
			if (TextHelper.isBlank(encrypted)) {
				return null;
			}
			return AesCipher.decrypt(context, encrypted, encrypted);
		}
	}

	public static class CameraPrefs {
		/**
		 * Falls back to "back" when no context is given or nothing was stored.
		 */
		public static String getLastUsedCamera(Context context) {
			SharedPreferences prefs = PrefsHelper.getPreferences(context, "fingerprint");
			if (prefs == null) {
				return "back";
			}
			return prefs.getString("last_used_camera", "back");
		}

		/**
		 * "front" switches to "back"; any other stored value, including the default, switches to
		 * "front".
		 */
		public static void toggleCamera(Context context) {
			String lastUsed = getLastUsedCamera(context);

			if (lastUsed.equals("front")) {
				lastUsed = "back";
			} else {
				lastUsed = "front";
			}

			setLastUsedCamera(context, lastUsed);
		}

		/**
		 * With a null context the editor is null and the call does nothing.
		 */
		public static void setLastUsedCamera(Context context, String camera) {
			SharedPreferences.Editor editor = PrefsHelper.getPreferencesEditor(context, "fingerprint");
			if (editor != null) {
				editor.putString("last_used_camera", camera);
				editor.commit();
			}
		}
	}
	/**
	 * Each module id gets its own file, "checkin_offline_" plus the id, and the offline flag is
	 * stored as the string "1" or "0", not as a boolean.
	 */
	public static class OfflineCheckinStore {

		private static SharedPreferences getPrefs(Context context, String moduleId) {
			return PrefsHelper.getPreferences(context, "checkin_offline_" + moduleId);
		}

		public static boolean isOfflineUsage(Context context, String moduleId) {
			SharedPreferences prefs = getPrefs(context, moduleId);
			if (prefs == null) return false;
			// Only the exact string "1" counts as enabled.
			return prefs.getString("offline_usage", "0").equals("1");
		}

		public static void setOfflineUsage(Context context, String moduleId, boolean enabled) {
			SharedPreferences prefs = getPrefs(context, moduleId);
			if (prefs == null) return;
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) return;
			editor.putString("offline_usage", enabled ? "1" : "0");
			// Turning offline usage off drops the stored sync timestamp.
			if (!enabled) {
				editor.remove("sync_timestamp");
			}
			editor.commit();
		}

		public static void updateSyncTimestamp(Context context, String moduleId) {
			// The time is stored as text formatted by TimeFormatter, not as milliseconds.
			long currentTimeMillis = System.currentTimeMillis();
			String timeDate = TimeFormatter.formatTimestamp(context, new Date(currentTimeMillis));
			SharedPreferences prefs = getPrefs(context, moduleId);
			if (prefs == null) return;
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) return;
			editor.putString("sync_timestamp", timeDate);
			editor.commit();
		}

		public static String getSyncTimestamp(Context context, String moduleId) {
			SharedPreferences prefs = getPrefs(context, moduleId);
			// Returns an empty string when there is no context or no sync has been recorded,
			// including after offline usage was turned off.
			if (prefs == null) return "";
			return prefs.getString("sync_timestamp", "");
		}
	}

    public static class RegistrantsSyncStore {
		/**
		 * Writes a formatted date-time string under sync_timestamp in the "registrants_offline"
		 * file, and does nothing without a context.
		 */
		public static void markSynced(Context context) {
			long currentTimeMillis = System.currentTimeMillis();
			String timeDate = TimeFormatter.formatDateTime(context, new Date(currentTimeMillis));
			SharedPreferences.Editor editor = PrefsHelper.getPreferencesEditor(context, "registrants_offline");
			if (editor != null) {
				editor.putString("sync_timestamp", timeDate);
				editor.commit();
			}
		}

	}

	/**
	 * Delegates with needEncryption false, so the value is stored exactly as given.
	 */
	public static final void putString2(Context context, String prefs, String key, String value) {
		putEncryptedString(context, prefs, key, value, false);
	}

	/**
	 * Reads the value as stored, returning defValue only when the key is absent.
	 */
	public static final String getString2(Context context, String prefs, String key, String defValue) {
		return getEncryptedString(context, prefs, key, defValue, false);
	}

	/**
	 * When needEncryption is true the value is replaced by the AesCipher output before saving;
	 * both public callers pass false.
	 */
	private static final void putEncryptedString(Context context, String prefs, String key, String value, boolean needEncryption) {
		SharedPreferences settings = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);

		if(needEncryption) {
			value = AesCipher.encrypt(context, value, value);
		}

		settings.edit().putString(key, value).commit();
	}

	/**
	 * With encryption, a missing or blank stored value maps to defValue and anything else is
	 * decrypted; without it, the raw string is returned and defValue is used only for an absent
	 * key.
	 */
	private static final String getEncryptedString(Context context, String prefs, String key, String defValue, boolean needEncryption) {
		SharedPreferences settings = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);

		String value;
		if(needEncryption) {
			String encryptedValue = settings.getString(key, "");
			if(TextHelper.isBlank(encryptedValue)) {
				value = defValue;
			} else {
				value = AesCipher.decrypt(context, encryptedValue, encryptedValue);
			}
		} else {
			value = settings.getString(key, defValue);
		}

		return value;
	}

	/**
	 * The flag lives in a file named "timeout_logout_" plus the app id, so each app id keeps its
	 * own value, defaulting to false.
	 */
	public static class TimeoutLogoutStore {
		public static boolean isTimeoutLogout(Context context, String appId) {
			SharedPreferences prefs = context.getSharedPreferences("timeout_logout_" + appId, Context.MODE_PRIVATE);
			return prefs.getBoolean("logout", false);
		}

		public static void setTimeoutLogout(Context context, String appId, Boolean timeoutLogout) {
			SharedPreferences.Editor editor = context.getSharedPreferences("timeout_logout_" + appId, Context.MODE_PRIVATE).edit();
			editor.putBoolean("logout", timeoutLogout);
			editor.commit();
		}

	}
}

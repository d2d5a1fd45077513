package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melvovio.app.utils.LoginChecker;

/**
 * This class contains necessary checks used while updating the application
 */
public class UpdateStateHelper {
	/* Checks if all necessary conditions are satisfied
	 * and app version update is required and notification of user is required 
	 * and user was shown update dialog
	 */
	public static boolean shouldShowUpdateDialog(final Context context) {
		// True only when all three flags are set; && stops at the first false one, so later
		// preferences are not read.
		return shouldUpdate(context) && isNotifyUser(context) && isUpdateDialogShown(context);
	}
	
	/* Checks if all necessary conditions are satisfied
	 * and app version update is required and notification of user is required
	 */
	public static boolean shouldNotifyAboutUpdate(final Context context) {
		return shouldUpdate(context) && isNotifyUser(context);
	}
	
	/* Checks if user was shown an update dialog */
	public static boolean isUpdateDialogShown(final Context context) {
		final SharedPreferences preferences = getPreferences(context);
		return preferences != null ? preferences.getBoolean("updateDialogShown", false) : false;
	}
	/* Checks if app version update is required */
	public static boolean shouldUpdate(final Context context) {
		final SharedPreferences preferences = getPreferences(context);
		// Only a stored value of "1" counts as set; a missing key reads as "" and null preferences
		// read as false.
		return preferences != null ? "1".equalsIgnoreCase(preferences.getString("shouldupdate", "")) : false;
	}
	/* Checks if notification of user is required */
	public static boolean isNotifyUser(final Context context) {
		final SharedPreferences preferences = getPreferences(context);
		return preferences != null ? "1".equalsIgnoreCase(preferences.getString("notifyuser", "")) : false;
	}
	/* Obtain SharedPreferences for the context */
	public static SharedPreferences getPreferences(final Context context) {
		return LoginChecker.getSharedPreferences(context);
	}
	/* Obtain application version name  */
	public static String getVersionName(final Context context) {
		// Falls back to "0" when the package lookup fails; otherwise returns the declared
		// versionName unchanged.
		String ret = "0";
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
			ret = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}
}

/*
 * Static helpers that answer yes/no questions about network state, declared permissions, screen
 * class and whether a class or class name belongs to the launcher group. Each method reads only
 * its arguments and Android services, and no state is kept between calls.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherList;
import com.melvovio.app.modules.launcher.TileLauncher;

public class AppUtils {

	/**
	 * Returns the active network's connected-or-connecting state. A null context, a missing
	 * ConnectivityManager or no active network all give false.
	 */
	public static boolean isOnline(Context context)
	{
		if(context == null)
			return false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
		if(connectivityManager == null)
			return false;

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if(networkInfo != null)
			return networkInfo.isConnectedOrConnecting();

		return false;
	}

	/**
	 * True when the view is missing or has no parent ViewGroup, such as a LinearLayout.
	 */
	public static boolean isNotInViewGroup(View view)
	{
		if(view == null || !(view.getParent() instanceof ViewGroup))
		{
			return true;
		}else{
			return false;
		}
	}

	public static boolean isNull(View view) {
		return view == null;
	}

	public static String getKey() {
		return "YOUR_KEY_HERE";
	}

	/**
	 * Reads the permissions the package declares in its manifest request list, so a permission
	 * that is requested but denied at runtime still gives true. An unknown package or an empty
	 * list gives false.
	 */
	public static boolean hasPermission(Context context, String permission)
	{
		String p = context.getPackageName();
		try
		{
			String[] permissions = context.getPackageManager().getPackageInfo(p, PackageManager.GET_PERMISSIONS).requestedPermissions;
			if(permissions != null && permissions.length > 0)
			{
				for (String s:permissions)
				{
					if(s.equals(permission))
						return true;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return false;
	}

	public static boolean isTablet(Context context) {
		Resources res = context.getResources();
		if(res != null) {
			// The tablet flag comes from a boolean resource, so its value follows whichever
			// resource qualifier matches the device configuration.
			return res.getBoolean(R.bool.tablet);
		}
		return false;
	}
	
	/**
	 * Matches the exact fully qualified name, and a null className throws because equals is called
	 * on it.
	 */
	public static boolean isLauncherClassName(String className) {
		return className.equals("com.melvovio.app.modules.launcher.Launcher") ||
				className.equals("com.melvovio.app.modules.launcher.LauncherList") ||
				className.equals("com.melvovio.app.modules.launcher.TileLauncher") ||
				className.equals("com.melvovio.app.modules.launcher.GridLauncherFragment");
	}


	/**
	 * Compares class identity, so a subclass of a listed launcher returns false.
	 */
	public static boolean isLauncherClass(Class<?> c) {
		return c == Launcher.class || c == TileLauncher.class || c == LauncherList.class || c == LauncherDrawer.class;
	}

}

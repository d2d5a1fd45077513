package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.database.DatabaseHelper;

/**
 * Where a link to a launcher leads: the start screen of its module, with the same extras as a tap
 * on its tile.
 */
public class LauncherRouter {

	public static FormNavigator.NavigationTarget getLauncherTarget(Context context, String launcherId) {
		DataRow launcher = DatabaseHelper.queryFirst("launchers", "id", launcherId);
		if (!launcher.hasValue("id"))
			return null; // not stored: the link leads nowhere
		String moduleTypeId = launcher.getString("moduletypeid", "");
		String eventId = launcher.getString("eventid", CurrentEvent.getInstance().getEventId());

		// Startable as it is (SplashPicker starts it), and the module's extras for navigateToClassName;
		// one that needs a login is left to the home screen, which asks for it first.
		Intent intent = LoginChecker.requiresLogin(context, launcherId) ? new Intent() : new Intent(context, BaseActivity.class);
		intent.putExtra("launcherid", launcherId);
		intent.putExtra("eventid", eventId);
		intent.putExtra("moduletypeid", moduleTypeId);
		intent.putExtra("type", "eventid");
		intent.putExtra("typeid", eventId);

		String className = TitleUtils.getModuleClassName(moduleTypeId);
		if (className == null || !launcher.getString("displaytype", "native").equals("native")) {
			className = FormNavigator.webClassName;
			intent.putExtra("url", launcher.getString("mobileurl", ""));
		}
		intent.putExtra("clazz", className);
		intent.putExtra("title", launcher.getString("title"));
		return new FormNavigator.NavigationTarget(intent, className, launcher.getString("title"));
	}
}

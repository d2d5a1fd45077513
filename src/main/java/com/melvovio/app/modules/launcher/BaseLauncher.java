package com.melvovio.app.modules.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.UpdateStateHelper;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

/**
 * Home screen activity. Its launchers are the rows of "launchers" whose idType column equals
 * currentId: the intent's type/typeid, else its eventid, else the app itself.
 */
public abstract class BaseLauncher extends BaseActivity {

	protected String idType;
	protected String currentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		if (intent.hasExtra("type") && intent.hasExtra("typeid")) {
			idType = intent.getStringExtra("type");
			currentId = intent.getStringExtra("typeid");
		} else if (intent.hasExtra("eventid")) {
			idType = "eventid";
			currentId = intent.getStringExtra("eventid");
			// The home screen of an event makes it the current event.
			CurrentEvent.getInstance().setEventId(this, currentId);
		} else {
			idType = "appid";
			currentId = AppConfig.appId;
		}
		super.onCreate(savedInstanceState);

		if (intent.hasExtra("linktomodule")) {
			String link = intent.getStringExtra("linktomodule").toLowerCase();
			FormNavigator.NavigationTarget target = DeepLinkRouter.resolveDeepLink(this, link);
			intent.removeExtra("linktomodule");
			// the link's own launcher id (the last one, as DeepLinkRouter reads it)
			String launcherId = target == null || !link.contains("launcherid:") ? null : link.replaceAll(".*launcherid:([^/]*).*", "$1");
			if (launcherId != null && LoginChecker.requiresLogin(this, launcherId))
				LoginChecker.openAfterLogin(this, null, launcherId, target.title);
			else if (target != null)
				FormNavigator.navigateToClassName(this, target.intent, target.clazz, target.title);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 415 travels up from a screen closed by logout or timeout; the home screen starts over.
		// 245 is a logout that leaves ending the session to the home screen.
		if (resultCode == 415)
			openSplashPicker(data);
		else if (resultCode == 245)
			onLogout();
	}

	public Fragment createAdView() {
		return getLauncherFragment();
	}

	/**
	 * Offers the store update once; afterwards the home screens show the update banner instead.
	 */
	public void showUpdateDialog(final Activity activity) {
		if (!UpdateStateHelper.shouldNotifyAboutUpdate(activity) || UpdateStateHelper.isUpdateDialogShown(activity))
			return;
		UpdateStateHelper.getPreferences(activity).edit().putBoolean("updateDialogShown", true).apply();
		new AlertDialog.Builder(activity)
				.setMessage(Localization.getLocalizedValue(activity, "update_app_label_update_available_android"))
				.setPositiveButton(Localization.getLocalizedValue(activity, "update_app_action_update"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String appPackageName = activity.getPackageName();
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
						} catch (ActivityNotFoundException anfe) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
						}
					}
				})
				.setNegativeButton(Localization.getLocalizedValue(activity, "general_alert_button_cancel"), null)
				.show();
	}

	/**
	 * Shows the event's full-screen ad (an ad with a display "time") once per app session.
	 */
	public void showFullscreenAd() {
		DataRow ad = DatabaseHelper.queryFirst("ad", "time != '' AND IFNULL(logged_this_session, '0') != '1' AND eventid", currentId);
		if (!ad.hasValue("id"))
			return;
		ContentValues values = new ContentValues();
		values.put("logged_this_session", "1");
		DatabaseHelper.updateRow("ad", values, "id = ?", new String[]{ad.getString("id")});
		Intent intent = new Intent();
		intent.putExtra("adid", ad.getString("id"));
		FormNavigator.navigateToClassName(this, intent, FormNavigator.itemListOtherClassName, "");
	}

	public static void refreshLauncher(Activity activity) {
		if (activity instanceof BaseLauncher) {
			activity.invalidateOptionsMenu();
			((BaseLauncher) activity).showUpdateDialog(activity);
		}
	}

	public static void resume(Activity activity) {
		refreshLauncher(activity);
	}

	/**
	 * Starts the app over from the splash picker, e.g. after logout or a session timeout.
	 */
	public void openSplashPicker(Intent data) {
		Intent intent = new Intent(this, SplashPicker.class);
		if (data != null && data.getExtras() != null)
			intent.putExtras(data.getExtras());
		intent.putExtra(SplashPicker.fromRestart, true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	public void restart(Intent data) {
		openSplashPicker(data);
	}

	public void relaunch(Intent data) {
		openSplashPicker(data);
	}

	public void navigateHome(Intent data) {
		openSplashPicker(data);
	}

	/**
	 * Reopens this home screen with its own intent, dropping the screens shown inside it.
	 */
	public void returnToLauncher() {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	/**
	 * Logout handed over by settings: the session ends and the app starts over.
	 */
	public void onLogout() {
		LoginChecker.clearSession(this);
		restart(null);
	}
}

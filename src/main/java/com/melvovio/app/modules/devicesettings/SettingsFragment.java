/*
 * A settings screen that shows the app version, the current language and distance unit, a logout
 * row, an optional privacy link and a push toggle. onCreateView keeps one inflated view across
 * recreation, and onActivityCreated localizes and binds it only the first time. The language and
 * metric rows open context menus: onCreateContextMenu fills the items, and onContextItemSelected
 * maps the chosen title back to a language code or a distance unit. A new language is applied by a
 * posted LanguageChangeTask, and the push switch runs a background task whose performTask enables
 * or disables push.
 */
package com.melvovio.app.modules.devicesettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.pushregistration.PushRegistrar;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DistanceUnit;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.Cell;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, BackgroundTaskUtil.BackgroundTaskListener {

	/**
	 * Filled by onCreateContextMenu for the language menu and read back in onContextItemSelected
	 * to turn the chosen title into a code, so the menu must be built before a selection is
	 * handled.
	 */
	private List<DataRow> languages;
	private String eventId;
	/**
	 * Set once the user confirms logout despite unsynced content; nothing here resets it, so later
	 * logouts from this fragment skip the warning.
	 */
	private boolean logoutForced;
	private boolean fromMyProfile;

	/**
	 * Passed to disablePush; on success it dismisses the loading dialog if one is still showing,
	 * while onError does nothing.
	 */
	private PushRegistrar.RegistrationCallback registrationCallback = new PushRegistrar.RegistrationCallback() {
		@Override
		public void onSuccess() {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}

		@Override
		public void onError() {}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is cached, so on recreation it is detached from its old parent first,
		// because a view can have only one parent. viewRecreated then tells onActivityCreated to
		// skip binding again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.layout_settings, container, false);
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			viewRecreated = true;
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		ModuleLoader.initFragment(this, null);
		super.onActivityCreated(savedInstanceState);
		// Labels, arguments and listeners are applied only on first creation, since the cached
		// view keeps them.
		if (!viewRecreated) {
			Localization.applyTextById(rootView, R.id.langtitle, "settings_action_language");
			Localization.applyTextById(rootView, R.id.logouttxt, "settings_action_logout");
			Localization.applyTextById(rootView, R.id.metrictitle, "settings_action_metric");
			((TextView) rootView.findViewById(R.id.langtitle)).setTextColor(ThemeColors.getColor("textcolor"));
			((TextView) rootView.findViewById(R.id.logouttxt)).setTextColor(ThemeColors.getColor("textcolor"));
			((TextView) rootView.findViewById(R.id.metrictitle)).setTextColor(ThemeColors.getColor("textcolor"));

			// A null eventid makes the language menu use the app-level languages table instead of
			// the event one.
			eventId = getArguments().getString("eventid");

			fromMyProfile= getArguments().getBoolean("from_my_profile");

			bindViews();
			setClickListeners();
		}
	}

	public void bindViews() {
		TextView version = (TextView) rootView.findViewById(R.id.version);
		version.setTextColor(ThemeColors.getColor("textcolor"));
		try {
			// If the package lookup fails, the stack trace is printed and the version view keeps
			// its layout text.
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String versionName = pInfo.versionName;
			// The localized pattern receives versionName through String.format, so it is expected
			// to hold one string placeholder.
			String versionText = String.format(Localization.getLocalizedValue(getActivity(), "settings_label_version_android"), versionName);
			version.setText(versionText);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView language = (TextView) rootView.findViewById(R.id.language);

		// cheat accessibility services into believing the TextViews are clickable dropdown menus / spinners
		language.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				info.setClassName(Spinner.class.getName());
			}
		});

		language.setTextColor(ThemeColors.getColor("textcolor"));
		// The stored language code is turned into a display label through languageLabel, e.g.
		// "zh-Hant" shows the value of "lang_zh_TW".
		String currentLanguage = DeviceUtils.getLanguage(getActivity(), eventId);
		language.setText(languageLabel(currentLanguage));

		TextView metric = (TextView) rootView.findViewById(R.id.metricunit);

		// cheat accessibility services into believing the TextViews are clickable dropdown menus / spinners
		metric.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				info.setClassName(Spinner.class.getName());
			}
		});

		metric.setTextColor(ThemeColors.getColor("textcolor"));
		DistanceUnit distanceUnit = DeviceUtils.getDistanceUnit(getActivity());
		String distanceUnitString = distanceUnit.getLongName(getContext());
		metric.setText(distanceUnitString);

		// Logged-out users get no logout row; otherwise accessibility services announce the row as
		// a button.
		if (!LoginChecker.isLoggedIn(getActivity())) {
			View logout = rootView.findViewById(R.id.logout_container);
			logout.setVisibility(View.GONE);
		} else {
			View logout_container = rootView.findViewById(R.id.logout_container);
			logout_container.setAccessibilityDelegate(new View.AccessibilityDelegate() {
				public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
					super.onInitializeAccessibilityNodeInfo(host, info);
					info.setClassName(Button.class.getName());
				}
			});
		}

		final DataRow app = DatabaseHelper.queryFirst("app", "id", AppConfig.appId);
		if(app.hasValue("privacyurl")) {
			final Context context = getContext();
			if(context != null) {
				final LinearLayout privacyContainer = (LinearLayout) rootView.findViewById(R.id.privacy_container);
				// bindViews runs again after a distance unit change, so the container is cleared
				// to avoid stacking duplicate privacy cells.
				privacyContainer.removeAllViews();

				String privacyText = Localization.getLocalizedValue(context, "profile_action_privacy");
				android.graphics.drawable.Drawable privacyIcon = ViewStyler.getStyledIcon(getActivity(), R.drawable.icon_privacy, ThemeColors.getColor("actionImageOverlayColor"));
				Cell cell = new Cell(context, privacyText, privacyIcon);
				cell.textView.setTextSize(18);

				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Open the privacy URL.
						String url = app.getString("privacyurl");

						Intent intent = new Intent();
						intent.putExtra("url", url);
						FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.WEB_VIEW_CLASS_NAME, null);

						AnalyticsTracker.instance.trackActionWithExtra("privacy", "app", AppConfig.appId, url);
					}
				});

				privacyContainer.addView(cell);
			}
		}

		// The push section only makes sense for a current event; without one its container is
		// hidden.
		if (CurrentEvent.getInstance().getEventId() != null) {
			boolean pushEnabled = PushUtil.isPushEnabled(CurrentEvent.getInstance().getEventId());
			final SwitchCompat switchCompat = (SwitchCompat) rootView.findViewById(R.id.switchview);
			// The checked state is set before the listener is attached, so the first bind does not
			// fire onPushToggled.
			switchCompat.setChecked(pushEnabled);

			TextView push = (TextView) rootView.findViewById(R.id.push);
			push.setTextColor(ThemeColors.getColor("textcolor"));
			push.setText(Localization.getLocalizedValue(getContext(), "profile_action_allow_push"));

			switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onPushToggled(isChecked);
				}
			});
		} else {
			rootView.findViewById(R.id.container_4).setVisibility(View.GONE);
		}
	}

	private void onPushToggled(boolean isChecked) {
		AnalyticsTracker.instance.trackActionWithExtra("pushpermission", "app", AppConfig.appId, isChecked ? "enabled" : "disabled");

		// isChecked reaches performTask as its Object argument, where the Boolean check picks
		// enable or disable.
		BackgroundTaskUtil.executeTaskWithLoadingDialogAndOwner(this, this, "MyProfileTask", isChecked);
	}

	public void setClickListeners() {
		rootView.findViewById(R.id.lang).setOnClickListener(this);
		rootView.findViewById(R.id.logout).setOnClickListener(this);
		rootView.findViewById(R.id.metric).setOnClickListener(this);
	}

	/**
	 * Codes are normalized to the key format, e.g. "pt-BR" becomes "lang_pt_BR", and "zh-Hans"
	 * becomes "zh_Hans" and then "zh", giving "lang_zh".
	 */
	private String languageLabel(String language) {
		// use underscores
		language = language.replace("-", "_");
		// 'zh-Hans' should resolve to 'zh'
		// 'zh-Hant' should resolve to 'zh_TW'
		language = language.replace("zh_Hans","zh");
		language = language.replace("zh_Hant","zh_TW");

		String lang_ = "lang_" + language;
		return Localization.getLocalizedValue(getContext(), lang_);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.lang:
				showLanguageMenu(v);
				break;
			case R.id.logout:
				logout();
				break;
			case R.id.metric:
				showMetricMenu(v);
		}
	}

	public void showLanguageMenu(View v) {
		int numLanguages = 0;
		if(eventId == null) {
			numLanguages = DatabaseHelper.countRows("languages", "appid", AppConfig.appId);
		} else {
			numLanguages = DatabaseHelper.countRows("eventlanguages", "eventid", eventId);
		}
		// With zero or one language there is nothing to choose, so no menu opens.
		if(numLanguages > 1) {
			// openContextMenu needs the view registered, and unregistering right after keeps a
			// long press on the row from opening the menu.
			registerForContextMenu(v);
			getActivity().openContextMenu(v);
			unregisterForContextMenu(v);
		}
	}

	public void showMetricMenu(View v) {
		registerForContextMenu(v);
		getActivity().openContextMenu(v);
		unregisterForContextMenu(v);
	}

	public void logout() {
		// Items still queued for sync trigger a confirmation; confirming sets logoutForced and
		// calls logout again, which then takes the else branch.
		if(!logoutForced && !NetworkChangeReceiver.isQueueEmpty(getActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(Localization.getLocalizedValue(getActivity(), "settings_alert_message_not_all_content_synced")).setPositiveButton(Localization.getLocalizedValue(getActivity(), "settings_action_logout"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logoutForced = true;
					logout();
				}
			}).setNegativeButton(Localization.getLocalizedValue(getContext(), "general_alert_button_cancel"), null).show();
		} else {
			// In "loginenabled" mode the session is cleared and the launcher restarts, or a host
			// activity is finished with result 415; otherwise the launcher's onLogout runs or the
			// activity finishes with result 245.
			if (LoginChecker.getLoginMode(getActivity()).equals("loginenabled")) {
				LoginChecker.clearSession(getActivity());

				if(getActivity() instanceof BaseLauncher) {
					((BaseLauncher) getActivity()).restart((Intent) null);
				} else {
					getActivity().setResult(415);
					getActivity().finish();
				}
			} else if (getActivity() instanceof BaseLauncher) {
				((BaseLauncher) getActivity()).onLogout();
			} else {
				getActivity().setResult(245);
				getActivity().finish();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(v.getId() == R.id.lang) {
			menu.setHeaderTitle(Localization.getLocalizedValue(getContext(), "settings_action_language"));
			// The language rows are re-queried each time the menu opens, so the list matches the
			// database at that moment.
			if(eventId == null) {
				languages = DatabaseHelper.queryAll("languages", "appid", AppConfig.appId);
			} else {
				languages = DatabaseHelper.queryAll("eventlanguages", "eventid", eventId);
			}

			for(DataRow l: languages) {
				// The empty default keeps containsKey from being called with null; only codes in
				// supportedLanguages get a menu item.
				String language = l.getString("language", "");
				if(DeviceUtils.supportedLanguages.containsKey(language)) {
					// Every item has id 0 and order 0, so onContextItemSelected can only tell
					// items apart by their titles.
					menu.add(R.id.lang, 0, 0, languageLabel(l.getString("language")));
				}
			}
		} else if(v.getId() == R.id.metric) {
			menu.setHeaderTitle(Localization.getLocalizedValue(getContext(), "settings_action_metric"));
			ArrayList<DistanceUnit> distanceUnits = DistanceUnit.getAll();
			Context context = getContext();
			if(context != null) {
				for (DistanceUnit distanceUnit : distanceUnits) {
					String name = distanceUnit.getLongName(context);
					menu.add(R.id.metric, 0, 0, name);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getGroupId() == R.id.lang) {
			// selected starts as the current code and is replaced by each row whose label equals
			// the item title; if two rows share a label, the last one wins.
			String language = DeviceUtils.getLanguage(getActivity(), eventId), selected = language;
			for(DataRow l: languages) {
				selected = languageLabel(l.getString("language")).equals(item.getTitle()) ? l.getString("language"):selected;
			}

			if(!language.equals(selected)) {
				// Nothing happens when the current language is picked again; otherwise the change
				// is posted to the view's queue instead of running inside the menu callback.
				getView().post(new LanguageChangeTask(selected));
			}
		} else if(item.getGroupId() == R.id.metric) {

			Context context = getContext();
			if(context != null) {
				ArrayList<DistanceUnit> distanceUnits = DistanceUnit.getAll();
				// The unit is found by comparing localized long names and stored by its toString,
				// then bindViews refreshes the label shown.
				for (DistanceUnit distanceUnit : distanceUnits) {
					String name = distanceUnit.getLongName(context);
					if (name.equals(item.getTitle().toString())) {
						DeviceUtils.setDistanceUnit(getContext(), distanceUnit.toString());
					}
				}
			}
			bindViews();
		}
		// Both handled groups still return the superclass result rather than claiming the event.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onPreTask(String s) {

	}

	@Override
	public Object performTask(String s, Object o) {
		if (o instanceof Boolean) {
			boolean enable = (boolean) o;
			if (enable) {
				// Enabling uses the application context, while disabling passes the activity along
				// with registrationCallback, which dismisses the loading dialog on success.
				Context context = getContext().getApplicationContext();
				PushRegistrar.enablePush(context);
			} else {
				PushRegistrar.disablePush(registrationCallback, getActivity());
			}
		}
		return null;
	}

	@Override
	public void onPostTask(String s, Object o) {

	}

	@Override
	public void onCancelTask(String s, Object o) {

	}


	public class LanguageChangeTask implements Runnable {

		String languageCode;

		public LanguageChangeTask(String languageCode) {
			this.languageCode = languageCode;
		}

		@Override
		public void run() {
			// The code is stored before updateLanguage is called, then the tables are dropped, and
			// the activity returns with result 415 through onBackPressed.
			DeviceUtils.setValue(getActivity(), "language", languageCode);
			TCApplication.updateLanguage(getActivity(), eventId);
			DatabaseHelper.dropTables();
			getActivity().setResult(415);
			getActivity().onBackPressed();
		}
	}
}

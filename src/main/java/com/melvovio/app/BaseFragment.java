/*
 * Base fragment that builds a shared loading dialog and styles the action bar from its arguments,
 * then manages broadcast receivers across the lifecycle. onViewCreated reads the title, up-button
 * flag and logging path, creates the dialog and styles the action bar unless styling was disabled.
 * onResume either finishes the activity when no event is open or registers the message and network
 * receivers and fires the one that matches the current connection, and onPause unregisters them.
 * Permission results are matched against pendingPermissions by request code to open a deferred
 * link or phone call.
 */
package com.melvovio.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.modules.devicesettings.SettingsFragment;
import com.melvovio.app.modules.eventaccess.EventAccessFragment;
import com.melvovio.app.modules.launcher.LauncherFragment3;
import com.melvovio.app.modules.pubnub.PubNubChannels;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.LocalBroadcastHelper;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseFragment extends Fragment {

	public static String titleArgument = "title";
	public static String showHomeAsUpArgument = "showHomeAsUp";
	/**
	 * Same key as showHomeAsUpArgument, so both constants read the same argument.
	 */
	public static String EXTRA_SHOW_BACK_BUTTON = showHomeAsUpArgument;
	public static String EXTRA_SHOW_BACK = "showBack";
	public static String MODULE_NOLEFTSWIPE = "noleftswipe";

	/**
	 * Created in onViewCreated and set to null in onDestroyView, so it is null outside the view's
	 * lifetime.
	 */
	public ProgressDialog loadingDialog;
	/**
	 * Entries pair a request code with the link or phone URI to use once the permission is
	 * granted; onRequestPermissionsResult removes the matching ones.
	 */
	public ArrayList<PendingPermission> pendingPermissions = new ArrayList<>();

	/**
	 * The same value 80 is tested as a literal in onRequestPermissionsResult to open a link.
	 */
	public final int linkRequestCode = 80;

    private String loggingPath;

	protected BroadcastReceiver networkReceiver;
	protected BroadcastReceiver offlineReceiver;
	protected View rootView;

	/**
	 * Set by TabsFragment when it reuses its cached rootView instead of inflating a new one.
	 */
	protected boolean viewRecreated;
	private boolean actionBarStylingDisabled;

	/**
	 * Any message posted here closes the loading dialog if it is showing, so callers can dismiss
	 * it from another thread.
	 */
	public Handler dismissHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			return false;
		}
	});

	/**
	 * Setting this flag will prevent the actionbar to be style is this fragment
	 * is in the foreground
	 */
	public void disableActionBarStyling() {
		// Read only in onViewCreated, so it takes effect only if called before the view is
		// created.
		actionBarStylingDisabled = true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle arguments = getArguments();
		String title = "";
		// Without arguments the title stays empty rather than null, so the database name fallback
		// below is not used.
		boolean shouldShowHomeAsUp = true;

        loggingPath = "";
		if (arguments != null) {
			// getString returns null when the key is absent, which makes the app-name and
			// title-image fallbacks below possible.
			title = arguments.getString(titleArgument);
			shouldShowHomeAsUp = arguments.getBoolean(showHomeAsUpArgument, true);
            loggingPath = arguments.getString("loggingpath");
		}
		loadingDialog = new ProgressDialog(getActivity());
		loadingDialog.setMessage(Localization.getLocalizedValue(getActivity(), "general_alert_message_loading"));
		loadingDialog.setCancelable(false);

		if (!actionBarStylingDisabled) {
			TCActivity tcActivity = (TCActivity) getActivity();
			ActionBar actionbar = tcActivity.getSupportActionBar();
			// A missing title is replaced by the app name from the database only when no title
			// image is themed and a real app id (not "0") is set.
			if (title == null && ThemeColors.getThemeDrawable(getActivity(), "navbarTitleImage") == null
					&& AppConfig.appId != null && !AppConfig.appId.equals("0")) {
				title = DatabaseHelper.queryFirst("app", "id", AppConfig.appId).get("name");
			}
			if (actionbar != null) {
				// Every branch starts with the navbar background; the title-image branch later
				// replaces it with a composed bitmap.
				actionbar.setBackgroundDrawable(new BitmapDrawable(getResources(), ThemeColors.getNavbarBitmap(getActivity())));
				if (title != null) {
					actionbar.setBackgroundDrawable(new BitmapDrawable(getResources(), ThemeColors.getNavbarBitmap(getActivity())));
					actionbar.setDisplayShowTitleEnabled(true);
					actionbar.setTitle(title);

				} else if (ThemeColors.getThemeDrawable(getActivity(), "navbarTitleImage") != null && ((BitmapDrawable)ThemeColors.getThemeDrawable(getActivity(), "navbarTitleImage")).getBitmap() != null) {
					//UGLY HACK FOR CENTERING TITLE

					Bitmap ab = ThemeColors.getNavbarBitmap(getActivity());

					int height = 0;
					TypedValue tv = new TypedValue();
					// Height comes from the theme's action bar size, falling back to 48dp when
					// that cannot be resolved or is zero.
					if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
						height = TypedValue.complexToDimensionPixelSize(tv.data, getActivity().getResources().getDisplayMetrics());
					}
					if (height == 0) {
						height = HtmlText.dpToPx(48.0f, getActivity());
					}

					int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();

					Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(output);

					// The navbar bitmap is stretched to the full display width and bar height to
					// form the background layer.
					ab = Bitmap.createScaledBitmap(ab, width, height, true);
					canvas.drawBitmap(ab, 0, 0, null);

					Bitmap bitmap = ((BitmapDrawable)ThemeColors.getThemeDrawable(getActivity(), "navbarTitleImage")).getBitmap();

					int hTarget = height;
					// Width is scaled to keep the image's aspect ratio at bar height, e.g. a
					// 200x100 image in a 112px bar gives wTarget 224.
					int wTarget = (int) (bitmap.getWidth() * ((double)hTarget / (double)bitmap.getHeight()));

					// Shrinking by 20 and 10 pixels then drawing at y 5 leaves a 5px margin top
					// and bottom; the 224x112 example becomes 204x102, centered horizontally.
					bitmap = Bitmap.createScaledBitmap(bitmap, wTarget - 20, hTarget - 10, true);
					canvas.drawBitmap(bitmap, (canvas.getWidth() - bitmap.getWidth()) / 2, 5, null);

					actionbar.setBackgroundDrawable(new BitmapDrawable(getResources(), output));
					actionbar.setDisplayShowTitleEnabled(false);

				} else {
					// Reached when the title is null and no usable title image exists, so the app
					// name is looked up directly.
					actionbar.setTitle(DatabaseHelper.queryFirst("app", "id", AppConfig.appId).get("name"));
				}

				actionbar.setDisplayHomeAsUpEnabled(shouldShowHomeAsUp);
			}
		}
	}

	public boolean shouldHideTitle() {
		return false;
	}

	/**
	 * Returns true when the fragment handled back itself.
	 */
	public boolean handleBackPressed() {
		// Returns false by default, so overriding shouldHideTitle also changes back handling.
		return shouldHideTitle();
	}

	public String getLauncherKey() {
		return getArguments() == null ? null : getArguments().getString("launcherid");
	}

	/**
	 * Hands the result to the hosting activity (BaseActivity passes it back down the stack).
	 */
	public void setResult(int resultCode, Intent data) {
		FragmentActivity activity = getActivity();
		// A BaseActivity holds the result as pending; any other activity gets it as its own
		// result.
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).setPendingResult(resultCode, data);
		} else if (activity != null) {
			activity.setResult(resultCode, data);
		}
	}

	public void handleActivityResult(int resultCode, Intent data) {
		setResult(resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up acts like back, and the item still goes to super so its return value is used.
			getActivity().onBackPressed();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public String getTitle() {
		Bundle arguments = getArguments();
		// Assumes arguments were set; without them this throws.
		return arguments.getString("title");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the loopdapp resource is true and no event is open, resume does nothing: no finish
		// and no receiver registration.
		boolean skipResume = getContext() != null && getContext().getResources().getBoolean(R.bool.loopdapp)
				&& TextHelper.isBlank(CurrentEvent.getInstance().getEventId());

		if (!skipResume) {
			// Without an event id, every screen except the launcher, event access and settings
			// screens closes its activity.
			if (TextHelper.isBlank(CurrentEvent.getInstance().getEventId())
					&& !(this instanceof LauncherFragment3)
					&& !(this instanceof EventAccessFragment)
					&& !(this instanceof SettingsFragment)) {
				if(getActivity() != null) {
					Log.v("Aventri", "Fragment closed, permission revoke");
					getActivity().finish();
				}
			} else {
				Context context = getContext();
				if (context != null) {
					PubNubChannels.registerReceiver(context, "TC.PUBNUB.message_received", pubnubMessageReceiver);
					String ns = context.getPackageName();
					// Network actions are prefixed with the package name, so only broadcasts using
					// that prefix reach these receivers.
					if (networkReceiver != null)
						context.registerReceiver(networkReceiver, new IntentFilter(ns + '.' + NetworkChangeReceiver.ConnectedAction));
					if (offlineReceiver != null)
						context.registerReceiver(offlineReceiver, new IntentFilter(ns + '.' + NetworkChangeReceiver.DisconnectedAction));

					// The matching receiver is called at once with a null intent to report the
					// current state, so receivers must accept a null intent.
					if (NetworkChangeReceiver.isConnected(context)) {
						if (networkReceiver != null)
							networkReceiver.onReceive(context, null);
					} else {
						if (offlineReceiver != null)
							offlineReceiver.onReceive(context, null);
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Context context = getContext();

		if (context != null) {
			// Each unregister is wrapped because unregistering a receiver that was never
			// registered throws, as happens when onResume skipped registration.
			try {
				if (networkReceiver != null)
					context.unregisterReceiver(networkReceiver);
			} catch (Exception e) {
			}
			try {
				if (offlineReceiver != null)
					context.unregisterReceiver(offlineReceiver);
			} catch (Exception e) {
			}
			LocalBroadcastHelper.unregisterReceiver(context, pubnubMessageReceiver);
		}
	}

	/**
	 * Receiver that ignores everything, available to subclasses as a do-nothing choice.
	 */
	protected BroadcastReceiver noopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			return;
		}
	};

	/**
	 * Empty by default; subclasses assign their own receiver to handle messages received while
	 * resumed.
	 */
	protected BroadcastReceiver pubnubMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// This local shadows the rootView field and uses the current view.
		View rootView = getView();
		if (rootView != null) {
			if (rootView instanceof ViewGroup) {
				ViewStyler.applyStyle((ViewGroup) getView());
			}
		}
	}

	public void launchActivityForResult(final int requestCode, final Intent intent) {
		FragmentActivity fragmentActivity = getActivity();
		if (fragmentActivity != null && fragmentActivity instanceof BaseActivity) {
			final BaseActivity baseActivity = (BaseActivity) fragmentActivity;
			baseActivity.setPendingResult(requestCode, intent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first grant result is checked, so requests are expected to ask for one
		// permission at a time.
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			String payload = "";
			Iterator<PendingPermission> iterator = pendingPermissions.iterator();
			// Every entry with this request code is removed; if several match, the payload of the
			// last one is used.
			while(iterator.hasNext()) {
				PendingPermission pendingPermission = iterator.next();
				if (pendingPermission.getRequestCode() == requestCode) {
					payload = pendingPermission.getPayload();
					iterator.remove();
				}
			}

			// A blank payload means no deferred action, so nothing happens even when granted.
			if (!TextHelper.isBlank(payload)) {
				if (requestCode == 80) {
					IntentUtils.openLink((Context) getActivity(), payload);
				}else if (requestCode == 81) {
					// check the permission again before calling
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(payload));
						getActivity().startActivity(callIntent);
					}
				}
			}
		}
	}

	/**
	 * Holds the action deferred until a permission answer arrives, keyed by its request code.
	 */
	public static class PendingPermission {
		private String payload;
		private int requestCode;

		public PendingPermission(int requestCode, String payload) {
			this.payload = payload;
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public String getPayload() {
			return payload;
		}
	}
}

/*
 * Starts an external barcode scanner through an implicit scan intent when its package is
 * installed, and otherwise shows a yes/no dialog whose yes button opens a market search for it.
 * Both startScan overloads end in startScanOrPromptInstall, and the shorter one loads the dialog
 * texts first. A started scan answers through onActivityResult of the fragment's activity with
 * request code 1612, which parseScanResult checks before reading the barcode and format.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.locale.Localization;

import java.util.List;

public final class BarcodeScanHelper {
	public static final String scanModeExtra = null;
	
	/**
	 * Overwritten by each two-argument startScan call before being passed on.
	 */
	private static String scanTitle;
	private static String scanMessage;
	private static String yesLabel;
	private static String noLabel;

	public static AlertDialog startScan(Fragment fragment, final Activity activity) {
		scanTitle = activity.getString(R.string.instal_barcode_scanner_title);
		scanMessage = activity.getString(R.string.instal_barcode_scanner_message);
		yesLabel = Localization.getLocalizedValue(activity,"general_alert_button_yes");
		noLabel = Localization.getLocalizedValue(activity,"general_alert_button_no");
		return startScan(fragment, activity, scanTitle, scanMessage, yesLabel, noLabel);
	}


	public static AlertDialog startScan(Fragment fragment, final Activity activity, CharSequence title, CharSequence message,
			CharSequence yesListener, CharSequence noListener) {
		// Because the format list passed here is non-null, the SCAN_FORMATS extra is always set on
		// this path.
		return startScanOrPromptInstall(fragment, activity, title, message, yesListener, noListener,
				"UPC_A,UPC_E,EAN_8,EAN_13,CODE_39,CODE_93,CODE_128,QR_CODE");
	}

	public static AlertDialog startScanOrPromptInstall(Fragment fragment,
			final Activity activity, CharSequence title, CharSequence message,
			CharSequence yesListener, CharSequence noListener,
			CharSequence scanFormats) {

		boolean installed = false;

		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", scanModeExtra);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (scanFormats != null) {
			intent.putExtra("SCAN_FORMATS", scanFormats);
		}

		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		// The loop checks every match rather than stopping at the first. Matches from other
		// packages leave installed false, which leads to the install dialog.
		for (int i = 0; i < resolveInfos.size(); i++) {
			String packageName = resolveInfos.get(i).activityInfo.packageName;
			if (packageName.equals("com.google.zxing.client.android")) {
				installed = true;
				// Pinning the package keeps other apps that answer the same action from taking the
				// launch.
				intent.setPackage(packageName);
			}
		}

		AlertDialog dialog = null;

		if (installed) {
			// Returning null here tells the caller the scan started rather than the prompt.
			fragment.getActivity().startActivityForResult(intent, 1612);
		} else {
			dialog = showInstallDialog(activity, title, message, yesListener, noListener);

		}

		return dialog;
	}

	private static AlertDialog showInstallDialog(final Activity activity,
			CharSequence title, CharSequence message,
			CharSequence yesListener, CharSequence noListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		// The label arguments named yesListener and noListener are only used as button texts.
		builder.setPositiveButton(yesListener, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The login store's skip-next-logout flag is set before control passes to the
				// market search.
				PrefsHelper.LoginCredentialStore.setSkipNextLogout(activity, true);
				Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(i);
			}
		});
		builder.setNegativeButton(noListener, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return builder.show();
	}

	public static ScanResult parseScanResult(int requestCode, int resultCode,
			Intent data) {

		ScanResult result = null;

		// Other request codes yield null, and a cancelled or failed scan yields a result whose
		// barcode and format are both null.
		if (requestCode == 1612) {
			if (resultCode == Activity.RESULT_OK) {
				String barcode = data.getStringExtra("SCAN_RESULT");
				String format = data.getStringExtra("SCAN_RESULT_FORMAT");

				result = new ScanResult(barcode, format);

			} else {
				result = new ScanResult(null, null);
			}
		}

		return result;
	}

}

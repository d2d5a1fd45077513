/*
 * Shows a camera barcode scanner and returns the first decoded or typed code as a "SCAN_RESULT"
 * string with RESULT_OK, then navigates back. Once the activity exists, the camera permission is
 * checked; if it is missing it is requested, and onRequestPermissionsResult either starts the
 * scanner or leaves the screen. startScanner binds the scanner view from the inflated layout and
 * registers this fragment as its result handler, so decodes arrive in handleResult. onResume and
 * onPause start and stop the camera only after startScanner has set scannerView. Codes typed into
 * the manual input dialog are wrapped in a Result and go through the same handleResult path.
 */
package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.zxing.ZXingScannerView;

public class BarcodeScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler {

	private final int scanRequestCode = 145;

	protected ZXingScannerView scannerView;

	private final int permissionRequestCode = 185;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		// The root view is kept across view recreation. When it still has a parent, it is detached
		// before being returned, because a view cannot be attached to two parents; viewRecreated
		// records that the old view was reused.
		if (AppUtils.isNotInViewGroup(rootView)) {
			rootView = inflater.inflate(R.layout.fragment_scan, container, false);
		} else {
			viewRecreated = true;
            ((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A typed code is returned the same way as a scanned one.
		ViewStyler.styleButton(this, R.id.scan_manual_input, R.drawable.manual_input, Localization.getLocalizedValue(getContext(), "scan_label_keyboard"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ManualInputDialog(getContext(), new ManualInputDialog.OnSubmitListener() {
					@Override
					public void onSubmit(String code) {
						// handleResult reads only getText, so the null raw bytes and result points
						// are never used; the format argument has no effect on what is returned.
						handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
					}
				}).show();
			}
		});
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated runs after onViewCreated, so getView() is already available when
		// startScanner looks up the scanner view here.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			// The request carries permissionRequestCode (185), which onRequestPermissionsResult
			// matches before deciding whether to start the scanner.
			ActivityCompat.requestPermissions(getActivity(),
					new String[] { Manifest.permission.CAMERA },
					permissionRequestCode);
		} else {
			startScanner();
		}
	}

	private void startScanner() {

		// scannerView stays null when the layout has no scanner view; the lifecycle methods below
		// then leave the camera alone.
		scannerView = (ZXingScannerView) getView().findViewById(R.id.scanner);
		if (scannerView != null) {
			scannerView.setupScanner();
			scannerView.invalidate();
			scannerView.setAutoFocus(true);
			scannerView.startCamera();
			// The result handler is registered last, after the camera has been started; from then
			// on each decode calls handleResult on this fragment.
			scannerView.setResultHandler(this);
		}
	}

	/**
	 * Called when a permission has been granted or when the permission has been rejected. Used to
	 * start the barcode scanner when access to the camera was granted.
	 * @param requestCode
	 * Request code for the permission.
	 * @param permissions
	 * @param grantResults
	 * A list of result codes that indicate which permissions were granted and which ones were
	 * denied.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {

		// Call super
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Check which of the permissions was granted or rejected
		switch (requestCode) {

			case permissionRequestCode:
				// The permission is checked again instead of reading grantResults. The getActivity
				// null check skips starting the scanner when the fragment is no longer attached by
				// the time the answer arrives. On denial the screen is left with no result set.
				if (ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.CAMERA)
						== PackageManager.PERMISSION_GRANTED) {
					if (getActivity() != null) {
						startScanner();
					}
				} else {
					FormNavigator.goBack(BarcodeScanFragment.this);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// scannerView is null until startScanner has run, so nothing happens here while the
		// permission is still pending.
		if (scannerView != null) {
			scannerView.startCamera();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		if (scannerView != null) {
			scannerView.stopCamera();
		}
	}

	@Override
	public void handleResult(final Result rawResult) {

		// The code's text is stored under "SCAN_RESULT", and the result is set before navigating
		// back.
		String result = rawResult.getText();

		final Intent data = new Intent();
		data.putExtra("SCAN_RESULT", result);
		setResult(Activity.RESULT_OK, data);
		FormNavigator.goBack(BarcodeScanFragment.this);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) {
			// This handles a result for scanRequestCode (145) by re-posting its "SCAN_RESULT"
			// extra as this fragment's own result, then leaving through the activity's back press.
			// Results with other request codes, or that are not OK, are ignored.
			if (requestCode == scanRequestCode) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				Intent data = new Intent();
				data.putExtra("SCAN_RESULT", contents);
				setResult(Activity.RESULT_OK, data);
				getActivity().onBackPressed();
			}
		}
	}
}

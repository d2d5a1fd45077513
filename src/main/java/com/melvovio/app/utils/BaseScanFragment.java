/*
 * Extends the barcode scanner screen so every decoded code is passed to the subclass's
 * onScanResult(Result). The camera is then stopped and started again two seconds later so scanning
 * continues. A keyboard button opens a manual input dialog. Typed codes pass through
 * onScanResult(String) and onBarcodeScanned into a Result tagged QR_CODE, so subclasses handle
 * both kinds of input in one method.
 */
package com.melvovio.app.utils;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.locale.Localization;

/**
 * A scan screen that keeps scanning: each code goes to onScanResult and the camera restarts two
 * seconds later. Codes typed in the manual input dialog go to onScanResult(String).
 */
public abstract class BaseScanFragment extends BarcodeScanFragment {

	public abstract void onScanResult(Result result);

	public void onScanResult(String code) {
		onBarcodeScanned(code);
	}

	public void onBarcodeScanned(String code) {
		// Typed codes carry no raw bytes or result points, so subclasses must not rely on those
		// for manual input.
		onScanResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewStyler.styleButton(this, R.id.scan_manual_input, R.drawable.manual_input, Localization.getLocalizedValue(getContext(), "scan_label_keyboard"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ManualInputDialog(getContext(), new ManualInputDialog.OnSubmitListener() {
					@Override
					public void onSubmit(String code) {
						onScanResult(code);
					}
				}).show();
			}
		});
	}

	@Override
	public void handleResult(Result rawResult) {
		onScanResult(rawResult);

		// The restart is delayed by two seconds. It is skipped if, by then, the fragment has left
		// its activity or the scanner view is gone.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (getActivity() == null || scannerView == null) {
					return;
				}
				// The camera is stopped before it is started, so it restarts from a stopped state.
				scannerView.stopCamera();
				scannerView.startCamera();
			}
		}, 2000);
	}
}

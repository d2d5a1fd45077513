/*
 * Shows an alert dialog with a single-line text field. On OK it hands the trimmed entry to the
 * listener; Cancel just closes the dialog without calling it.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.melvovio.app.utils.locale.Localization;

/**
 * Asks for a code by keyboard when it cannot be scanned. An empty entry is not submitted.
 */
public class ManualInputDialog {

	public interface OnSubmitListener {
		void onSubmit(String code);
	}

	private Context context;
	private OnSubmitListener listener;

	public ManualInputDialog(Context context, OnSubmitListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void show() {
		final EditText input = new EditText(context);
		// Single-line mode keeps a line break out of the code.
		input.setSingleLine(true);

		new AlertDialog.Builder(context)
				.setTitle(Localization.getLocalizedValue(context, "scan_label_keyboard"))
				.setView(input)
				.setPositiveButton(Localization.getLocalizedValue(context, "general_alert_button_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimming turns " 123 " into "123", and an entry of only spaces becomes
						// empty, so no callback happens.
						String code = input.getText().toString().trim();
						if (code.length() > 0) {
							listener.onSubmit(code);
						}
					}
				})
				.setNegativeButton(Localization.getLocalizedValue(context, "general_alert_button_cancel"), null)
				.show();
	}
}

/*
 * Shows a dialog for one stored message, found by the id extra in the messages table, and offers
 * to open it. Cancel, back or tapping outside all finish the activity. View starts BaseActivity
 * with the detail class, the message id and a localized title, then finishes so this dialog host
 * does not stay behind.
 */
package com.melvovio.app.receiver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

public class NewMessageActivity extends TCActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The row is final because the View button's listener reads its id after onCreate has
		// returned.
		final DataRow row = DatabaseHelper.queryFirst("messages", "id", getIntent().getStringExtra("id"));

		new AlertDialog.Builder(this)
				.setTitle(Localization.getLocalizedValue(this, "inbox_title_new_chat"))
				.setMessage(row.getString("description"))
				.setNegativeButton(Localization.getLocalizedValue(this,"general_alert_button_cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setPositiveButton(Localization.getLocalizedValue(this,"inbox_action_view"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(NewMessageActivity.this, BaseActivity.class);
						intent.putExtra("clazz", FormNavigator.DETAIL_CLAZZ);
						intent.putExtra("id", row.getString("id"));
						intent.putExtra("title",Localization.getLocalizedValue(NewMessageActivity.this, "inbox_title_detail"));
						startActivityForResult(intent,0);
						// Finishing right after the start leaves only the detail screen open.
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}
}

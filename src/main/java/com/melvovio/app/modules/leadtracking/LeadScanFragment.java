/*
 * Records event leads from scanned codes, whether they arrive as a raw barcode string or a ZXing
 * Result. Each scan first schedules a refresh of the lead list. It then strips a leading usr or
 * USR from the code and checks the leads table for a non-deleted row with the bare, usr-prefixed
 * or USR-prefixed form. A new code is saved through LeadScanner in the LEAD_ADD background task
 * while a blocking progress dialog shows. The save callback dismisses the dialog, flashes a green
 * banner naming the lead, and opens the user's configured form with the barcode when that form
 * exists. A code already known flashes a red banner instead, and banners are removed after four
 * seconds.
 */
package com.melvovio.app.modules.leadtracking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.Result;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.modules.leads.scan.LeadScanner;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.BaseScanFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.FormattedName;

public class LeadScanFragment extends BaseScanFragment implements BackgroundTaskUtil.BackgroundTaskListener {

	/**
	 * These ids are compared in onOptionsItemSelected; only the info item is added to the menu
	 * here.
	 */
	private int closeMenuId = 64, infoMenuId = 65;
	/**
	 * One tag both starts the save task and checks whether a save is still running.
	 */
	private final String LEAD_ADD = "TASK_ID_LEAD_ADD";
	private String eventId;
	private ProgressDialog progressDialog;

	private ViewGroup resultContainer;
	private LeadTrackingFragment leadsFragment;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		eventId = getArguments().getString("eventid");
		resultContainer = (ViewGroup) getView().findViewById(R.id.container);
		// The dialog is created once and made non-cancelable, so it stays up until taskCallback
		// dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(Localization.getLocalizedValue(getActivity(), "general_alert_message_loading"));
		progressDialog.setCancelable(false);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.add(Menu.NONE, infoMenuId, 0, "info");
		item.setIcon(R.drawable.icon_question_nav);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == closeMenuId) {
			getActivity().finish();
		}
		if (item.getItemId() == infoMenuId) {
			Intent i = new Intent();
			i.putExtra("screen", "lead");
			FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.SCREEN_LEAD_INFO,
					Localization.getLocalizedValue(getActivity(), "leadtracking_label_explain_navbar_title"));
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBarcodeScanned(String s) {
		// Barcodes reported as plain strings take the same path as camera results, without the
		// analytics event.
		addScannedLead(s);
	}

	private LeadScanner.ResultCallback taskCallback = new LeadScanner.ResultCallback() {

		@Override
		public void onResult(String result) {

			// This dismisses the progress dialog that addScannedLead showed before the save
			// started.
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			showScanResult(result);

			//noinspection ConstantConditions
			String formid = LoginChecker.getFormId(getActivity());
			// A stored form id holding the literal text "null" is treated the same as having no
			// form.
			if(formid != null && !formid.equals("null")) {
				DataRow form = DatabaseHelper.queryFirst("forms", "id", formid);

				// When the id matches no stored form, the banner is still shown but no form opens.
				if(!form.hasValue("id"))
					return;

				Intent i = new Intent();
				i.putExtra("formid", formid);
				i.putExtra("barcode", result);
				FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.SCREEN_FORM,
						form.getString("title"));
			}
		}
	};

	private void showScanResult(String result) {
		// A null result is shown as an empty name, so the prefix checks below can run on it.
		if (result == null)
			result = "";

		String tmp = result;

		if (tmp.startsWith("usr"))
			tmp = tmp.replaceFirst("usr", "");

		if (result.startsWith("USR"))
			tmp = tmp.replaceFirst("USR", "");

		// The lookup tries the bare code, then usr plus the code, then USR plus the code, and
		// keeps the first lead row that has a scannedregistrantid. For example, a scan of "USR123"
		// looks up "123", "usr123" and "USR123" in turn.
		DataRow lead = DatabaseHelper.queryFirst("leads", "scannedcode", tmp);

		if(!lead.hasValue("scannedregistrantid")) //No match on the plain code, try with the usr prefix
			lead = DatabaseHelper.queryFirst("leads", "scannedcode", "usr"+tmp);

		DataRow registrant = DatabaseHelper.queryFirst("registrant", "id",
				(lead.hasValue("scannedregistrantid") ? lead : DatabaseHelper.queryFirst("leads", "scannedcode", "USR"+tmp)).getString("scannedregistrantid"));

		// A matched registrant is shown by first name and name. Otherwise the raw text is cleaned
		// for display: a mailto: link becomes its lowercased address, and a vCard becomes its
		// formatted name when it has one.
		if(registrant.hasValue("id")) {
            result = registrant.getString("firstname") + " " + registrant.getString("name");
		} else {
			if (result.toLowerCase().startsWith("mailto:"))
				result = result.toLowerCase().replace("mailto:", "");
			if (result.startsWith("BEGIN:VCARD")) {
				VCard vcard = Ezvcard.parse(result).first();
				FormattedName fullName = vcard.getFormattedName();
				if (fullName != null)
					result = fullName.getValue();
			}
		}

		final FragmentActivity activity = getActivity();
		if (activity != null) {
			final LayoutInflater inflater = LayoutInflater.from(activity);
			if (inflater != null) {
				final TextView resultView = (TextView) inflater.inflate(R.layout.view_scan_result, resultContainer, false);
				if(resultView != null) {
					resultView.setText(String.format(Localization.getLocalizedValue(getActivity(), "leadtracking_label_has_been_scanned_android"), result));
					resultView.setBackgroundColor(Color.parseColor("#994CAF50"));

					resultContainer.addView(resultView, 0);
					// A plain thread waits four seconds and then removes the banner on the UI
					// thread. The removal is skipped when the fragment is no longer attached to an
					// activity.
					new Thread() {
						@Override
						public void run() {
							try {
								sleep(4000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							final Activity innerActivity = getActivity();
							if (innerActivity != null)
								innerActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(resultContainer != null && resultView != null) {
											resultContainer.removeView(resultView);
										}
									}
								});
						}
					}.start();
				}
			}
		}


		// New banners are inserted at index 0, so dropping the child at index 4 keeps only the
		// four newest visible.
		if(resultContainer.getChildCount() > 4)
			resultContainer.removeViewAt(4);
	}

	/**
	 * This uses the same banner pattern as showScanResult, but in red and with the already-scanned
	 * text.
	 */
	private void showAlreadyScanned() {
		final LayoutInflater inflater = LayoutInflater.from(getActivity());

		final View resultView = inflater.inflate(R.layout.view_scan_result, resultContainer, false);

		final TextView resultText = (TextView) resultView;
		resultText.setText(Localization.getLocalizedValue(getActivity(), "leadtracking_label_already_scanned"));
		resultText.setBackgroundColor(Color.parseColor("#99F44336"));

		resultContainer.addView(resultView, 0);

		new Thread() {
			@Override public void run() {
				try {
					sleep(4000);
				} catch (InterruptedException e) {}
				final Activity innerActivity = getActivity();
				if(innerActivity != null && resultContainer != null && resultView != null)
					innerActivity.runOnUiThread(new Runnable() {
						@Override public void run() {
							resultContainer.removeView(resultView);
                        }
                    });
            }
        }.start();

        if(resultContainer.getChildCount() > 4)
            resultContainer.removeViewAt(4);
    }

	@Override
	public void onScanResult(Result result) {
		String data = result.getText();
		// Only camera scans are tracked, with the decoded text passed as the extra value.
		AnalyticsTracker.INSTANCE.trackActionWithExtra("scannedlead", "lead", "", data);
		addScannedLead(data);
	}

	private void addScannedLead(String data) {

		// The lead list reloads 250 ms later, and only while the fragment is attached and
		// leadsFragment has been set.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(getActivity() != null && leadsFragment != null)
					leadsFragment.loadLeads();
			}
		}, 250);

		String tmp = data;

		if (data.startsWith("usr"))
			tmp = tmp.replaceFirst("usr", "");

		if (data.startsWith("USR"))
			tmp = tmp.replaceFirst("USR", "");

		//Check if the lead already exists
		int count = DatabaseHelper.countRows("leads", "deleted == '0' AND scannedcode", tmp);
		if (count <= 0) { //Does USR or usr exists?
			count = DatabaseHelper.countRows("leads", "deleted == '0' AND scannedcode", "usr"+tmp);
			if(count <= 0)
				count = DatabaseHelper.countRows("leads", "deleted == '0' AND scannedcode", "USR"+tmp);
		}

		if (count <= 0) { //Save the lead in a background task

			progressDialog.show();

			DataRow row = new DataRow();
			// The unmodified scanned data, prefix included, is what gets saved as scannedcode.
			row.values.put("scannedcode", data);
			row.values.put("eventid", eventId);

			// When a LEAD_ADD task is already running, this row is not submitted, although the
			// progress dialog has already been shown.
			if (!BackgroundTaskUtil.isTaskRunning(LEAD_ADD)) {
				BackgroundTaskUtil.executeTask(this, LEAD_ADD, row);
			}
		} else {
			showAlreadyScanned();
		}
	}

	@Override
	public void onPreTask(String tag) {

	}

	@Override
	public Object performTask(String tag, Object data) {
		// The row goes to LeadScanner together with taskCallback, whose onResult drives the banner
		// and form navigation. The task returns null, so onPostTask receives no data.
		LeadScanner.saveLead(getActivity(), taskCallback, (DataRow) data);
		return null;
	}

	@Override
	public void onPostTask(String tag, Object data) {

	}

	@Override
	public void onCancelTask(String tag, Object data) {

	}
}

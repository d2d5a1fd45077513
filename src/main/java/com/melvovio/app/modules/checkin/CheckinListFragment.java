/*
 * Handles check-in or check-out scans for a parent item and shows each outcome on screen. A code
 * enters through onScanResult or scanCode and goes to the CheckinManager built in
 * onActivityCreated. Answers come back through resultListener: onCheckinStatus looks up the
 * registrant, shows a popup and may open the detail screen, while onResult shows an error panel.
 * The isCheckIn flag from newInstance picks check-in or check-out, and the mode string from
 * setMode turns on detail navigation and the fastscan color. Popups and errors go into views of
 * the parent fragment, so this fragment must be nested.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.selfservice.CheckinManager;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.locale.Localization;

import java.util.List;

public class CheckinListFragment extends BaseFragment {

	/**
	 * parentType and parentId are set only by newInstance, passed to CheckinManager and copied
	 * into detail intents as "parenttype" and "parentid".
	 */
	private String parentType;
	private String parentId;
	private CheckinManager scanner;
	private ViewGroup popupContainer;
	/**
	 * Picks checkIn or checkOut in scanCode, and the label, result code and color in
	 * onCheckinStatus.
	 */
	private boolean isCheckIn;
	/**
	 * ARGB values with alpha 0x99, so popups are partly transparent; successColor and
	 * fastScanColor hold the same value.
	 */
	private int successColor = Color.parseColor("#997ED321");
	private int checkOutColor = Color.parseColor("#99EC1C19");
	private int alreadyCheckedInColor = Color.parseColor("#99F5A623");
	private int fastScanColor = Color.parseColor("#997ED321");
	/**
	 * Only "fastscan" and "scanwithdetailpages" are checked; any other value, null included, gives
	 * no detail navigation and checkOutColor on check-out.
	 */
	private String mode;
	/**
	 * Id of the added info menu item, matched in onOptionsItemSelected.
	 */
	private int infoMenuId = Menu.FIRST + 64;

	public static CheckinListFragment newInstance(String parentType,
			String parentId, boolean isCheckIn) {
		// Fields are assigned straight onto the new instance, so the fragment is only configured
		// when built through this factory.
		CheckinListFragment newFragment = new CheckinListFragment();
		newFragment.parentType = parentType;
		newFragment.parentId = parentId;
		newFragment.isCheckIn = isCheckIn;

		return newFragment;
	}

	private CheckinManager.CheckinListener resultListener = new CheckinManager.CheckinListener() {
		@Override
		public void onSuccess() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(Localization.getLocalizedValue(getActivity(),
					"general_alert_message_please_check_your_connection"));
			builder.setPositiveButton(Localization.getLocalizedValue(
					getContext(), "general_alert_button_ok"), null);
			builder.show();
		}

		@Override
		public void onCheckinStatus(String usrId, boolean alreadyCheckedIn) {

			// Remove USR prefix
			String scanCodeActualRemaining;
			String scanCodeActualUpper;
			String scanCodeActualLower;
			// replace drops every occurrence, not only a leading one. For "USR123" the remainder
			// is "123", the lower form "usr123" and the upper form "USR123", so the lookup matches
			// the scanned code, the bare code and both prefixed forms.
			if (usrId.indexOf("usr") == 0)
				scanCodeActualRemaining = usrId.replace("usr", "");
			else
				scanCodeActualRemaining = usrId;

			if (usrId.indexOf("USR") == 0)
				scanCodeActualRemaining = scanCodeActualRemaining.replace(
						"USR", "");

			scanCodeActualLower = "usr" + scanCodeActualRemaining;
			scanCodeActualUpper = "USR" + scanCodeActualRemaining;

			// Quotes are doubled so a scanned code cannot break out of the SQL literal
			String whereClause = "scancode == '" + usrId.replace("'", "''")
					+ "' OR scancode == '"
					+ scanCodeActualRemaining.replace("'", "''")
					+ "' OR scancode == '"
					+ scanCodeActualLower.replace("'", "''") + "' OR scancode";

			// The upper-case form is not in the clause text; it is passed to queryFirst as a
			// separate argument after the trailing "OR scancode".
			DataRow registrant = DatabaseHelper.queryFirst(
					"registrant", whereClause, scanCodeActualUpper);

			// A missing id means no match in registrant, so the same clause is tried on
			// tmp_registrant.
			if (!registrant.has("id"))
				registrant = DatabaseHelper.queryFirst(
						"tmp_registrant", whereClause, scanCodeActualUpper);

			// With neither name nor firstname found, the popup shows the raw scanned code.
			String name = usrId;
			if (registrant.has("name")
					|| registrant.has("firstname"))
				name = TextHelper.joinWords(
						registrant.get("firstname"),
						registrant.get("name"));

			StringBuilder message = new StringBuilder();
			message.append(name);
			message.append(" ");
			if (isCheckIn) {
				if (alreadyCheckedIn)
					message.append(Localization.getLocalizedValue(
							getActivity(), "checkin_label_alreadychecked_in"));
				else
					message.append(Localization.getLocalizedValue(
							getActivity(), "checkin_label_checked_in"));
			} else {
				message.append(Localization.getLocalizedValue(getActivity(),
						"checkin_label_checked_out"));
			}

			// Category names are joined with ", ", for example "A, B", and added on a new line;
			// the whole text is then upper-cased.
			String attributes = "";
			List<DataRow> cats = DatabaseHelper.queryAll("registrantcategory",
					"registrantid", registrant.get("id"));
			for (int i = 0; i < cats.size(); i++) {
				if (!attributes.equals(""))
					attributes += ", ";
				attributes += cats.get(i).get("name");
			}
			if (!attributes.equals(""))
				message.append("\n" + attributes);
			String toasttext = message.toString().toUpperCase();

			Intent intent = new Intent();

			intent.putExtra("id", registrant.get("id"));
			intent.putExtra("parenttype", parentType);
			intent.putExtra("parentid", parentId);
			String result;

			// Three outcomes: already checked in, new check-in, or check-out, each with its own
			// result code and popup color.
			if (isCheckIn) {
				if (alreadyCheckedIn) {
					result = "RESULT_ALREADY_CHECK_IN";
					showScanResult(toasttext, alreadyCheckedInColor);
				} else {
					result = "RESULT_CHECK_IN_SUCCESS";
					showScanResult(toasttext, successColor);
				}
			} else {
				// In fastscan mode this popup uses the fastscan color instead of checkOutColor.
				int color = checkOutColor;
				if ("fastscan".equals(mode))
					color = fastScanColor;

				result = "RESULT_CHECK_OUT_SUCCESS";
				showScanResult(toasttext, color);
			}

			intent.putExtra("result", result);

			// The intent only opens the detail screen in this mode; otherwise it is only logged
			// and dropped.
			if ("scanwithdetailpages".equals(mode)) {
				FormNavigator
						.navigateToClassName(
								getActivity(),
								intent,
								FormNavigator.CHECKIN_DETAIL_SCREEN,
								Localization.getLocalizedValue(getActivity(),
										"checkin_title_detail"));
			} else {
				AppConfig.Logger.logTagged("CheckIn Scan",
						"Skipping checkIn Type as its not with detail");
			}

		}

		@Override
		public void onResult(String usrId, String registrantId, String error) {

			// Errors are shown only when this fragment has a parent; otherwise the result is
			// ignored.
			Fragment fragment = CheckinListFragment.this
					.getParentFragment();

			if (fragment == null)
				return;

			// Both spellings of the invalid-registrant error are handled the same way.
			if ("scanwithdetailpages".equals(mode)
					&& ("Invalid registrant".equals(error) || "RESULT_INVALID_REGISTRANT"
							.equals(error))) {

				Intent intent = new Intent();
				intent.putExtra("id", registrantId);
				intent.putExtra("result", "RESULT_INVALID_REGISTRANT");
				intent.putExtra("error", error);

				FormNavigator
						.navigateToClassName(
								getActivity(),
								intent,
								FormNavigator.CHECKIN_DETAIL_SCREEN,
								Localization.getLocalizedValue(getActivity(),
										"checkin_title_detail"));

			} else {
				// Any error other than an invalid registrant gets the access-denied label.
				String message = "Invalid registrant".equals(error)
						|| "RESULT_INVALID_REGISTRANT".equals(error) ? Localization
						.getLocalizedValue(getContext(),
								"checkin_label_invalid_code") : Localization
						.getLocalizedValue(getContext(),
								"checkin_label_access_denied");

				View erroView = fragment.getView();

				if (erroView == null)
					return;

				erroView = erroView.findViewById(R.id.view_error);

				if (erroView == null)
					return;

				((TextView) erroView.findViewById(R.id.error_msg))
						.setText(error);

				((ImageView) erroView.findViewById(R.id.error_icon))
						.setImageDrawable(ViewStyler
								.tintDrawable(getActivity(), R.drawable.icon_acces_denied, checkOutColor));
				erroView.setVisibility(View.VISIBLE);

				((TextView) erroView.findViewById(R.id.error_msg))
						.setText(message);
				// The close button is hidden, so the panel stays visible until other code hides
				// it.
				erroView.findViewById(R.id.bt_close_error).setVisibility(
						View.GONE);

			}
		}

		// Inflates a popup with the given text and background color, shows it in popupContainer
		// and removes it about four seconds later.
		private void showScanResult(String text, int color) {

			final TextView resultView = (TextView) LayoutInflater.from(
					getActivity()).inflate(R.layout.view_scan_result,
					popupContainer, false);
			resultView.setText(text);
			resultView.setBackgroundColor(color);

			// With no container the popup is inflated but never shown.
			if (popupContainer != null) {
				popupContainer.addView(resultView);
				// Remove the result popup again after four seconds
				new Thread() {
					@Override
					public void run() {
						try {
							// An interrupt ends the wait early, and the popup is removed sooner.
							sleep(4000);
						} catch (InterruptedException e) {
						}
						Activity activity = getActivity();

						// The removal runs on the UI thread and is skipped once the fragment has
						// lost its activity.
						if (activity != null && popupContainer != null
								&& resultView != null)
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									popupContainer.removeView(resultView);
								}
							});
					}
				}.start();
				// Keeps at most four popups: adding a fifth makes the count 5, so the oldest at
				// index 0 is removed.
				if (popupContainer.getChildCount() > 4)
					popupContainer.removeViewAt(0);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No own view; all output goes into the parent fragment's view.
		return null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.add(Menu.NONE, infoMenuId, Menu.NONE, "info");
		item.setIcon(R.drawable.icon_question_nav);
		// The info item always shows in the action bar.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == infoMenuId) {
			Intent intent = new Intent();
			intent.putExtra("screen", "checkin");
			FormNavigator.navigateToClassName(getActivity(), intent,
					FormNavigator.EXPLAIN_SCREEN, Localization
							.getLocalizedValue(getActivity(),
									"leadtracking_label_explain_navbar_title"));
		}

		// super is called after navigating too.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// scanner is null until this runs, so scanCode only works after onActivityCreated.
		scanner = new CheckinManager(getActivity(), parentType, parentId);
		// Needs a parent fragment whose view already exists.
		popupContainer = (ViewGroup) getParentFragment().getView()
				.findViewById(R.id.popupcontainer);
		scanner.dispose();
		Toast.makeText(
				getActivity(),
				Localization.getLocalizedValue(getActivity(),
						"scanner_label_tap_to_focus"), Toast.LENGTH_SHORT)
				.show();

		setHasOptionsMenu(true);

	}

	/**
	 * Sends the code to checkIn or checkOut by isCheckIn; the outcome arrives in resultListener.
	 */
	public void scanCode(String code) {

		if (isCheckIn) {
			scanner.checkIn(code, resultListener);
		} else {
			scanner.checkOut(code, resultListener);
		}

	}

	/**
	 * Takes the decoded text of a ZXing scan result.
	 */
	public void onScanResult(Result scanResult) {
		scanCode(scanResult.getText());
	}

	public void onScanResult(String code) {
		scanCode(code);
	}

	/**
	 * Can be set at any time; the listener reads mode each time a result arrives.
	 */
	public void setMode(String mode) {
		this.mode = mode;
	}

}

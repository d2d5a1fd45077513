/*
 * Shows a form stored in the local database as a stack of screens, checks the answers, and saves
 * and sends them. onActivityCreated loads the form row by launcher id or form id and decides
 * whether options on the first screen branch to other screens. It then renders that first screen,
 * unless the screen is marked invisible. Each rendered screen is inserted at index 0 of
 * screenContainer, so child 0 is always the current screen and earlier screens follow it.
 * hasNextScreen, nextScreen, validation and shouldHideTitle all depend on that order. The screen
 * button either renders the next screen or calls submit, which serialises the fields of every
 * shown screen, stores a formsubmission row, starts FormSubmitThread, logs analytics and closes
 * the activity.
 */
package com.melvovio.app.modules.forms;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TitleUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.formfields.FormField;
import com.melvovio.app.utils.formfields.PictureField;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormFragment extends BaseFragment {
	private LayoutInflater inflater;
	private String barcode;
	private String launcherId;
	private String formId;
	private DataRow form;
	private boolean usesScreenFlow;
	/**
	 * Item id of the Skip action that is added when a barcode is present; onOptionsItemSelected
	 * matches against it.
	 */
	private int skipMenuId = 64;
	/**
	 * Vertical container holding one inflated form_screen per shown screen, with the newest screen
	 * at index 0.
	 */
	private LinearLayout screenContainer;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the launcher id is saved; formid and barcode are read again from the arguments.
		outState.putString("launcherid", launcherId);
	}

	@Override
	public void onResume() {
		super.onResume();

		Bundle args = getArguments();
		String temp = args != null ? args.getString("launcherid", null) : null;
		// Without a launcher id the page is tracked as a form by formId, otherwise as a launcher
		// by its id.
		if (temp == null) {
			AnalyticsTracker.instance.trackPage("form", formId);
		} else {
			AnalyticsTracker.instance.trackPage("launcher", getArguments().getString("launcherid", null));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// launcherId may already be set by an earlier creation. ModuleLoader gets "/" alone when
		// there is no launcher id.
		if (launcherId == null && getArguments() != null) {
			launcherId = getArguments().getString("launcherid");
		}
		ModuleLoader.load(this, "/" + (launcherId == null ? "" : launcherId));
		if (rootView == null) {
			rootView = new FrameLayout(getActivity());
			screenContainer = new LinearLayout(getActivity());
			screenContainer.setOrientation(LinearLayout.VERTICAL);
			int dp = HtmlText.dpToPx(10.0F, getActivity());
			screenContainer.setPadding(dp, dp, dp, dp);
			((ViewGroup) rootView).addView(screenContainer);
		} else {
			// rootView is kept across view recreation, so it must be detached from its old parent
			// before it is returned again. viewRecreated then stops onActivityCreated from
			// reloading the screens that are already shown.
			if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
			viewRecreated = true;
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs only on first creation and needs non-null arguments here.
		if (!viewRecreated) {
			Bundle arguments = getArguments();
			launcherId = arguments.getString("launcherid");
			formId = arguments.getString("formid");
			barcode = arguments.getString("barcode");
			// A barcode enables the options menu, which adds the Skip action.
			if (barcode != null) {
				this.setHasOptionsMenu(true);
			}

			inflater = LayoutInflater.from(getActivity());


			// load form
			if (launcherId != null) {
				form = DatabaseHelper.queryFirst("forms", "launcherid", launcherId);
			} else {
				form = DatabaseHelper.queryFirst("forms", "id", formId);
			}
			// True when any option of a field on the screen with order_value '0' names a next
			// screen other than '0'. In that case navigation follows the chosen options instead of
			// the stored screen order.
			usesScreenFlow = DatabaseHelper.queryRaw("SELECT * FROM forms INNER JOIN formscreens ON forms.id == formscreens.formid INNER JOIN formfields ON formscreens.id == formfields.formscreenid INNER JOIN formfieldoptions ON formfields.id == formfieldoptions.formfieldid WHERE formscreens.order_value == '0' AND formfieldoptions.formflow_nextscreenid != '0' AND forms.id == '" + form.getValue("id") + "'").size() > 0 ? true : false;

			final DataRow firstScreen = DatabaseHelper.queryFirst("formscreens", "order_value == '0' AND formscreens.formid", form.getValue("id"));
			// A missing visible value defaults to "" and renders normally; only "0" shows the
			// closed message instead of the form.
			if (firstScreen.getValue("visible","").equals("0")) {
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_voting_closed, screenContainer, false);
				Localization.applyTextById(view, R.id.voting_closed, "form_alert_message_voting_closed");
				screenContainer.addView(view);
			} else {
				renderScreen(firstScreen);
			}
		}
	}

	private void renderScreen(DataRow screen) {
		// The click re-checks hasNextScreen at that moment, so it can go a different way than the
		// label chosen at render time.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				boolean isValid = validateAllFields();
				if (!isValid) {
					new AlertDialog.Builder(getActivity())
							.setMessage(Localization.getLocalizedValue(getActivity(), "form_alert_message_complete_form"))
							.setPositiveButton(Localization.getLocalizedValue(getContext(),"general_alert_button_ok"), null)
							.show();
				} else {
					if (hasNextScreen()) {
						renderScreen(nextScreen());
					} else {
						submit();
					}
				}

			}
		};

		if (screen != null) {
			View v  = inflater.inflate(R.layout.form_screen, screenContainer, false);
			ViewGroup vg = ((ViewGroup)v.findViewById(R.id.screen));
			// Fields come back in descending order_value and each is inserted at index 0, so they
			// end up ascending: orders 3, 2, 1 arrive in that order and display as 1, 2, 3.
			for (DataRow field : DatabaseHelper.queryAllOrdered("formfields", "formscreenid", screen.getValue("id"), "order_value +0 DESC")) {
				FormField ff = FormField.create(this, field, getArguments());
				if (ff != null) {
					vg.addView(ff, 0);
				}
			}
			// The new screen becomes child 0 before hasNextScreen runs below, so that check sees
			// this screen. In sequential mode with three screens, rendering the second gives 2 <
			// 3, and the button reads Next.
			screenContainer.addView(v, 0);
			TextView submitButton = (TextView)v.findViewById(R.id.submit);
			submitButton.setBackgroundColor(ThemeColors.getColor("buttonBackgroundColor"));
			submitButton.setTextColor(ThemeColors.getColor("textcolorButtons"));
			if (!hasNextScreen()) {
				submitButton.setText(form.getValue("submissionbuttonlabel", Localization.getLocalizedValue(getActivity(),"form_action_submit")));
			} else {
				submitButton.setText(Localization.getLocalizedValue(getActivity(), "form_action_next"));
			}
			submitButton.setOnClickListener(listener);
		}

	}

	private void submit() {
		JSONArray json = new JSONArray();
		ArrayList<FormField> fields = collectFormFields();
		// Every field on every shown screen is checked. The first invalid one aborts with an alert
		// before anything is reset or stored.
		for (FormField f : fields) {
			String temp;
			boolean valid = f.isValid();
			if (!valid) {
				new AlertDialog.Builder(getActivity()).setMessage(Localization.getLocalizedValue(getActivity(), "form_alert_message_complete_form"))
				.setPositiveButton(Localization.getLocalizedValue(getContext(),"general_alert_button_ok"), null).show();
				return;
			};

			try {
				temp = f.getJSONString();
				// A null JSON string leaves that field out; a JSONException is logged and the
				// field is skipped.
				if (temp != null)
					json.put(new JSONObject(temp));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		for (FormField f : fields) {
			f.reset();
		}

		// Save datasubmission locally
		String newId = "";
		// The new id is the highest numeric id plus one, or "1" for an empty table. "id +0 DESC"
		// sorts numerically, so with ids 2, 9 and 10 the result is 11, not 10.
		if (DatabaseHelper.countRows("formsubmission") == 0) {
			newId = "1";
		} else {
			DataRow r = DatabaseHelper.queryFirst("formsubmission", "id +0 DESC");
			int maxid = Integer.valueOf(r.getValue("id"));
			newId = String.valueOf(maxid + 1);
		}

		ContentValues values = new ContentValues();
		values.put("id", newId);
		values.put("formid", form.getValue("id"));
		values.put("json", json.toString());
		// Stores the barcode as leadcode, or "" when there is none.
		values.put("leadcode", getArguments().getString("barcode", ""));

		DatabaseHelper.insertRow("formsubmission", values);

		// fire off submission
		FormSubmitThread f = new FormSubmitThread(getActivity());
		f.start();

		// The launcher's moduletypeid adds one extra analytics action besides submittedform.
		// Module types 60, 61, 62 and 91 each map to their own action; any other type adds none.
		DataRow launcher = DatabaseHelper.queryFirst("launchers", "id", launcherId);
		String moduleType = launcher.getValue("moduletypeid", "");
		AnalyticsTracker.instance.trackAction("submittedform", "form", form.getValue("id"));
		if (moduleType.equals("60")) {
			AnalyticsTracker.instance.trackAction("sessionrated", "form", form.getValue("id"));
		} else if (moduleType.equals("61")) {
			AnalyticsTracker.instance.trackAction("askedquestion", "form", form.getValue("id"));
		} else if (moduleType.equals("62")) {
			AnalyticsTracker.instance.trackAction("voted", "form", form.getValue("id"));
		} else if (moduleType.equals("91")) {
			AnalyticsTracker.instance.trackAction("submittedleadform", "form", form.getValue("id"));
		}
		final String eventId = form.getValue("eventid");
		dataCaptureCompleted = false;
		// The form counts as data capture only when the event has a launcher with moduletypeid 99
		// whose form has the same id as this form. The local form shadows the field, hence
		// this.form.
		if (DatabaseHelper.countRows("launchers", "moduletypeid = \"99\" AND eventid", eventId) > 0) {
			DataRow r = DatabaseHelper.queryFirst("launchers", "moduletypeid = \"99\" AND eventid", eventId);
			DataRow form = DatabaseHelper.queryFirst("forms", "launcherid", r.getValue("id"));
			if (this.form.getValue("id").equals(form.getValue("id", ""))) { // form of the data capture module
				SharedPreferences pref = LoginChecker.getPreferences(getContext(), eventId);
				if (pref != null) {
					SharedPreferences.Editor editor = pref.edit();
					// The flag is stored in the event's preferences only when LoginChecker returns
					// some; the in-memory flag is set either way.
					editor.putString("datacapturemodulecompleted", "1");
					editor.commit();
				}
				dataCaptureCompleted = true;
			}
		}

		String conf = form.getValue("submissionconfirmationtext", "");
		// With no confirmation text the activity closes at once. Otherwise both OK and cancel
		// update the title if needed and then close.
		if (conf.equals("")) {
			if (dataCaptureCompleted) {
				TitleUtils.setTitle(this, eventId, true);
			}
			getActivity().finish();
		} else {
			new AlertDialog.Builder(getActivity())
			.setMessage(conf)
			.setPositiveButton(Localization.getLocalizedValue(getContext(),"general_alert_button_ok"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (dataCaptureCompleted) {
						TitleUtils.setTitle(FormFragment.this, eventId, true);
					}
					getActivity().finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (dataCaptureCompleted) {
						TitleUtils.setTitle(FormFragment.this, eventId, true);
					}
					getActivity().finish();
				}
			}).show();
		}
	}
	/**
	 * A field rather than a local so the dialog listeners can read the value set in submit.
	 */
	private boolean dataCaptureCompleted;

	private boolean hasNextScreen() {
		// In flow mode, a next screen exists when any field on the current screen reports a
		// change. Otherwise it compares the number of shown screens with the form's total screen
		// count.
		if (usesScreenFlow) {
			ViewGroup root = ((ViewGroup)((ViewGroup)screenContainer.getChildAt(0)).findViewById(R.id.screen));
			for (int i = 0, in = root.getChildCount(); i < in; i++) {
				View v = root.getChildAt(i);
				if (v instanceof FormField) {
					FormField ff = (FormField)v;
					if (ff.isChanged()) {
						return true;
					}
				}
			}
			return false;
		} else {
			return screenContainer.getChildCount() < DatabaseHelper.queryRaw("SELECT * FROM formscreens WHERE formscreens.formid == '" + form.getValue("id") + "'").size();
		}
	}

	private DataRow nextScreen() {
		// In flow mode, returns the screen named by the first field whose next page id is not "0",
		// or null; renderScreen ignores null. Otherwise it takes the row at the index equal to the
		// number of shown screens: with one shown, index 1.
		if (usesScreenFlow) {
			ViewGroup root = ((ViewGroup)((ViewGroup)screenContainer.getChildAt(0)).findViewById(R.id.screen));
			for (int i = 0, in = root.getChildCount(); i < in; i++) {
				View v = root.getChildAt(i);
				if (v instanceof FormField) {
					FormField ff = (FormField)v;
					String nextScreenId = ff.getNextPageId();
					if (!nextScreenId.equals("0"))
						return DatabaseHelper.queryFirst("formscreens", "id", nextScreenId);
				}
			}
			return null;
		} else {
			return DatabaseHelper.queryAll("formscreens", "formid", form.getValue("id")).get(screenContainer.getChildCount());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (barcode != null) {
			MenuItem item = menu.add(Menu.NONE, skipMenuId, Menu.NONE, Localization.getLocalizedValue(getActivity(), "leadtracking_action_skip"));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Skip logs the action and closes the activity; the item is still passed to super.
		if (item.getItemId() == skipMenuId) {
			AnalyticsTracker.instance.trackAction("skippedleadform", "form", formId);
			getActivity().finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean shouldHideTitle() {
		// With two or more stacked screens, removes the current one (index 0) so the previous
		// screen shows again, and returns true. With one screen, nothing is removed.
		if (screenContainer.getChildCount() >= 2) {
			screenContainer.removeViewAt(0);
			return true;
		}
		return false;
	}

	private ArrayList<FormField> collectFormFields() {
		ArrayList<FormField> fields = new ArrayList<>();
		for (int i = 0, in = screenContainer.getChildCount(); i < in; i++) {
			// Takes the first child of each form_screen as the field group. This relies on that
			// group being the layout's first child, whereas other methods look it up by
			// R.id.screen.
			ViewGroup root = (ViewGroup)((ViewGroup)screenContainer.getChildAt(i)).getChildAt(0);
			for (int j = 0, jn = root.getChildCount(); j < jn; j++) {
				View v = root.getChildAt(j);
				if (v instanceof FormField) {
					FormField ff = (FormField)v;
					fields.add(ff);
				}
			}
		}
		return fields;
	}

	private boolean validateAllFields() {
		boolean result = true;
		// Checks every field without stopping early, so each invalid field gets its error colour
		// updated.
		for (FormField f : getFirstScreenFields()) {
			boolean valid = f.isValid();

			if (!valid) {
				result = false;
			};
			f.updateErrorColor();
		}

		return result;
	}

	/**
	 * Despite the name, this reads child 0, which is the most recently rendered screen.
	 */
	private ArrayList<FormField> getFirstScreenFields() {
		ArrayList<FormField> fields = new ArrayList<>();
		{
			ViewGroup root = (ViewGroup)((ViewGroup)screenContainer.getChildAt(0)).getChildAt(0);
			for (int j = 0, jn = root.getChildCount(); j < jn; j++) {
				View v = root.getChildAt(j);
				if (v instanceof FormField) {
					FormField ff = (FormField)v;
					fields.add(ff);
				}
			}
		}
		return fields;
	}

	/**
	 * When non-null, it is asked to open the camera or gallery once the matching permission is
	 * granted.
	 */
	public PictureField permissionCallback = null;
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results are ignored, and super is not called, while no callback is set.
		if (permissionCallback != null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// Request code 64 opens the camera and 65 the gallery; only the first grant result is
			// checked.
			if (requestCode == 64) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					permissionCallback.launchCamera();
				}
			} else if (requestCode == 65) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					permissionCallback.launchGallery();
				}
			}
		}
	}
}

/*
 * Loads form definitions for the current event from the server, caches them in local tables and
 * records which forms have been submitted. getFormForLauncher and getFormForLinkedObject check the
 * local submission table first, then fetch the definition and store the form, its screens, fields
 * and options, falling back to the cached copy when the fetch gives nothing. submitForm and the
 * background resend both go through postFormSubmission, which saves a submission row when the
 * server accepts or rejects a repeat. Sticky field values live in SharedPreferences scoped to the
 * app id and current event.
 */
package com.melvovio.app.modules.form;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.TextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormManager implements BackgroundTaskUtil.BackgroundTaskListener {

	/**
	 * Prepended to each field name so sticky values have their own keys in the form preferences,
	 * e.g. field "email" is stored under "stickyvalue_email".
	 */
	private final String stickyPrefix = "stickyvalue_";
	/**
	 * Name under which BackgroundTaskUtil tracks the resend task; submitPendingAsync checks it to
	 * avoid starting a second run.
	 */
	private final String taskName = "TASK_FORM_SUBMISSION";

	/**
	 * Returns an empty string when nothing was saved for the field in the current event's
	 * preferences.
	 */
	public String getStickyValue(Context context, String fieldName) {
		SharedPreferences prefs = getFormPrefs(context);
		return prefs.getString(stickyPrefix + fieldName, "");
	}

	/**
	 * The file name depends on the current event, so switching events gives a separate set of
	 * sticky values. For example, app id "A" and event "42" give "Form_A_42".
	 */
	private static SharedPreferences getFormPrefs(Context context) {
		String prefName = "Form_" + AppConfig.appId + "_"
				+ CurrentEvent.getInstance().getEventId();

		return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

	public void clearStickyValues(Context context) {
		getFormPrefs(context).edit().clear().commit();
	}

	/**
	 * Flattens all field arrays into one array and posts it. Returns null for a blank form id, a
	 * null or empty map, or a failed request; otherwise it returns the reply object built by
	 * postFormSubmission.
	 */
	public Object submitForm(Context context, String formId,
			HashMap<Integer, JSONArray> fieldsList, String launcherId,
			String linkedObjectId, String anonymous) {

		if (TextHelper.isBlank(formId) || fieldsList == null
				|| fieldsList.isEmpty()) {
			return null;
		}

		JSONArray allFormFields = new JSONArray();
		// HashMap keys are iterated in no defined order, so the fields sent are not guaranteed to
		// follow the key order.
		for (Integer key : fieldsList.keySet()) {
			JSONArray formFields = fieldsList.get(key);
			if (formFields == null) {
				continue;
			}

			int size = formFields.length();
			if (size <= 0) {
				continue;
			}

			for (int i = 0; i < size; i++) {
				try {
					JSONObject object = formFields.getJSONObject(i);
					boolean encodeValue = object.optBoolean(
							"KEY_FORM_ENCODE_FIELD_VALUE", false);

					// Fields flagged for encoding carry a file path that is sent as base64
					if (encodeValue) {
						// The JSONObject is changed in place, so the caller's field objects in
						// fieldsList also end up holding the base64 string.
						String filePath = object.optString("value", "");
						if (TextHelper.isBlank(filePath)) {
							// Skips the put below, so an encoded field with a blank path is left
							// out of the request entirely.
							continue;
						}

						String encodeStr = ImageUtil.fileToBase64(filePath);
						object.put("value", encodeStr);

						// The flag is removed after encoding so the server receives only the field
						// data.
						object.remove("KEY_FORM_ENCODE_FIELD_VALUE");
					}

					allFormFields.put(object);

				} catch (JSONException e) {
					AppConfig.Logger.logTagged("Form",
							"Error while adding form data : " + e.getMessage());
				}
			}
		}

		return postFormSubmission(context,
				CurrentEvent.getInstance().getEventId(), formId,
				allFormFields, DeviceUtils.getDeviceId(context), launcherId,
				linkedObjectId, anonymous);
	}

	/**
	 * Offline or empty replies return null. Status "200" returns {"status":"1"}, and status "400"
	 * with the exact error text returns {"status":"0","error":"Already Submitted"}. Any other
	 * reply also returns null.
	 */
	private Object postFormSubmission(Context context, String eId,
			String formId, JSONArray formValues, String deviceId,
			String launcherId, String linkedObjectId, String anonymous) {

		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("eventid", eId));
		params.add(new BasicNameValuePair("deviceid", deviceId));
		params.add(new BasicNameValuePair("formid", formId));
		params.add(new BasicNameValuePair("fields", formValues.toString()));
		if (!TextHelper.isBlank(linkedObjectId)) {
			params.add(new BasicNameValuePair("linkedobjectid", linkedObjectId));
		}
		params.add(new BasicNameValuePair("anonymous", anonymous));

		String resp = null;
		// When offline, no request is made and resp stays null, so the method returns null without
		// saving anything.
		if (AppUtils.isOnline(context)) {
			resp = ApiClient.request("form/submit", params, context);
		}

		AppConfig.Logger.logTagged("Form", "Submit form response : " + resp);

		try {
			if (TextHelper.isBlank(resp)) {
				return null;
			}

			JSONObject parent = new JSONObject(resp);
			String status = parent.optString("status", "");

			if (status.equals("200")) {
				String submitId = parent.optString("data");

				JSONObject firstChild = new JSONObject();

				// A row is saved only when the server returns a non-blank submission id, but the
				// caller still gets status "1" either way.
				if (!TextHelper.isBlank(submitId)) {
					saveSubmission(context, formId, null, launcherId,
							linkedObjectId, submitId, "1", anonymous);
				}

				firstChild.put("status", "1");

				return firstChild;

			} else if (status.equals("400")) {
				String error = parent.optString("error", "");

				// A rejected repeat is still recorded locally as submitted, with an empty submit
				// id, so later lookups mark the form as already submitted.
				if ("Multiple submission not allowed.".equals(error)) {
					saveSubmission(context, formId, null, launcherId, linkedObjectId, "", "1", anonymous);

					JSONObject firstChild = new JSONObject();
					firstChild.put("status", "0");
					firstChild.put("error", "Already Submitted");

					return firstChild;
				}
			}

		} catch (Exception e) {
			AppConfig.Logger.logTagged("Form",
					"Error while submitting form : " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns the cached form row for the launcher, refreshed from the server when possible. If
	 * the current registrant already has a submission and the form does not allow several, the row
	 * gets KEY_ALREADY_SUBMITTED set to "1".
	 */
	public DataRow getFormForLauncher(Context context, String launcherId) {
		if (TextHelper.isBlank(launcherId)) {
			return null;
		}

		DataRow formModelDetail = DatabaseHelper.queryFirst("forms",
				"launcherid=?", new String[] { launcherId });

		boolean isSubmitted = false;

		if (formModelDetail.hasKey("id")) {
			String allowmultiple = formModelDetail.getString(
					"allowmutliplesubmissions", "no");

			// Only check earlier submissions when the form allows a single one
			if (!allowmultiple.equals("yes")) {
				String registrantId = LoginChecker
						.getRegistrantId(context);

				String whereCondition;
				String[] value = null;

				// Without a registrant id, only anonymous rows match. This fits saveSubmission,
				// which stores registrantid only when it is not blank.
				if (TextHelper.isBlank(registrantId)) {
					whereCondition = "eventid=? AND launcherid=? AND registrantid IS NULL";
					value = new String[] {
							CurrentEvent.getInstance().getEventId(),
							launcherId };
				} else {

					whereCondition = "eventid=? AND launcherid=? AND registrantid=?";
					value = new String[] {
							CurrentEvent.getInstance().getEventId(),
							launcherId, registrantId };
				}

				DataRow submitedDetail = DatabaseHelper.queryFirst(
						"formsubmissionV1", whereCondition, value);

				if (submitedDetail.hasKey("formid")) {
					isSubmitted = true;
				}
			}
		}

		// The submitted check above runs against local data before this fetch, so it reflects the
		// cache as it was before the refresh.
		JSONObject json = fetchFormDetails(context, new BasicNameValuePair(
				"launcherid", launcherId));

		// A null result covers offline, error and non-200 replies, and the cached row is returned
		// in each case.
		if (json == null) {
			formModelDetail = DatabaseHelper.queryFirst("forms",
					"launcherid", launcherId);

			if (isSubmitted) {
				formModelDetail.values.put("KEY_ALREADY_SUBMITTED", "1");
			}

			return formModelDetail;
		}

		// Passes an empty linked object id, so saveForm stores the form with a blank
		// linkedObjectId.
		boolean parseResp = parseFormResponse(json, launcherId, "");

		if (parseResp) {
			formModelDetail = DatabaseHelper.queryFirst("forms",
					"launcherid", launcherId);
			if (isSubmitted) {
				formModelDetail.values.put("KEY_ALREADY_SUBMITTED", "1");
			}
			return formModelDetail;
		} else {
			// A failed parse of a fetched response returns null rather than the cached row.
			return null;
		}
	}

	/**
	 * Finds the form by its linkedObjectId column, or through the linkedobject row's
	 * destinationitemid when no form is linked directly. Unlike the launcher variant, an earlier
	 * single submission returns a row holding only KEY_ALREADY_SUBMITTED and skips the fetch.
	 */
	public DataRow getFormForLinkedObject(Context context, String linkedObjectId) {
		if (TextHelper.isBlank(linkedObjectId)) {
			return null;
		}

		DataRow formModelDetail = DatabaseHelper.queryFirst("forms",
				"linkedObjectId=?", new String[] { linkedObjectId });

		// The empty branch keeps a directly linked form. Only a missing row triggers the lookup
		// through the linkedobject table.
		if (formModelDetail != null && formModelDetail.hasKey("id")) {
		} else {
			DataRow lov = DatabaseHelper.queryFirst("linkedobject",
					"id", linkedObjectId);

			String oId = lov.getString("destinationitemid");
			formModelDetail = DatabaseHelper.queryFirst("forms", "id",
					oId);
		}

		if (formModelDetail.hasKey("id")) {
			String allowmultiple = formModelDetail.getString(
					"allowmutliplesubmissions", "no");

			if (!allowmultiple.equals("yes")) {
				String registrantId = LoginChecker
						.getRegistrantId(context);

				String whereCondition;
				String[] value = null;

				if (TextHelper.isBlank(registrantId)) {
					whereCondition = "eventid=? AND linkedObjectId=? AND registrantid IS NULL";
					value = new String[] {
							CurrentEvent.getInstance().getEventId(),
							linkedObjectId };
				} else {

					whereCondition = "eventid=? AND linkedObjectId=? AND registrantid=?";
					value = new String[] {
							CurrentEvent.getInstance().getEventId(),
							linkedObjectId, registrantId };
				}

				DataRow submitedDetail = DatabaseHelper.queryFirst(
						"formsubmissionV1", whereCondition, value);

				if (submitedDetail.hasKey("formid")) {
					DataRow row = new DataRow();
					row.values.put("KEY_ALREADY_SUBMITTED", "1");
					return row;
				}
			}
		}

		JSONObject json = fetchFormDetails(context, new BasicNameValuePair(
				"linkedobjectid", linkedObjectId));

		// On a failed fetch, the same two-step lookup is repeated against the cache.
		if (json == null) {
			formModelDetail = DatabaseHelper.queryFirst("forms",
					"linkedObjectId", linkedObjectId);

			if (formModelDetail == null || !formModelDetail.hasKey("id")) {
				DataRow lov = DatabaseHelper.queryFirst(
						"linkedobject", "id", linkedObjectId);

				String oId = lov.getString("destinationitemid");
				formModelDetail = DatabaseHelper.queryFirst("forms",
						"id", oId);
			}

			return formModelDetail;
		}

		boolean parseResp = parseFormResponse(json, "", linkedObjectId);

		if (parseResp) {
			formModelDetail = DatabaseHelper.queryFirst("forms",
					"linkedObjectId", linkedObjectId);
			return formModelDetail;
		} else {
			return null;
		}
	}

	/**
	 * Sends the lookup pair together with the current event id and its language. Returns the
	 * "data" object only on status "200", and null when offline, on any other status or on a parse
	 * error.
	 */
	private JSONObject fetchFormDetails(Context context, BasicNameValuePair bNV) {

		List<NameValuePair> params = new ArrayList<>();
		params.add(bNV);
		params.add(new BasicNameValuePair("eventid", CurrentEvent
				.getInstance().getEventId()));
		params.add(new BasicNameValuePair("lang", DeviceUtils.getLanguage(
				context, CurrentEvent.getInstance().getEventId())));

		String resp = null;
		if (AppUtils.isOnline(context)) {
			resp = ApiClient.request("form/get", params, context);
		}

		AppConfig.Logger.logTagged("Form", "Get form response : " + resp);

		try {
			if (TextHelper.isBlank(resp)) {
				return null;
			}

			JSONObject parent = new JSONObject(resp);
			String status = parent.optString("status", "");

			if (status.equals("200")) {
				JSONObject firstChild = parent.optJSONObject("data");
				return firstChild;
			}

		} catch (Exception e) {
			AppConfig.Logger.logTagged("Form",
					"Error while getting form details : " + e.getMessage());
		}
		return null;
	}

	/**
	 * Stores the form, then its screens, fields and options, in that order. Any exception stops
	 * the remaining steps and returns false; for example, a missing "form" object makes saveForm
	 * throw.
	 */
	private boolean parseFormResponse(JSONObject formObj, String launcherId,
			String linkedObjectId) {
		try {
			JSONObject form = formObj.optJSONObject("form");
			JSONArray formScreens = formObj.optJSONArray("formscreens");
			JSONArray formFields = formObj.optJSONArray("formfields");
			JSONArray formFieldOptions = formObj
					.optJSONArray("formfieldoptions");

			saveForm(form, launcherId, linkedObjectId);
			saveFormScreens(formScreens);
			saveFormFields(formFields);
			saveFormOptions(formFieldOptions);
			return true;
		} catch (Exception e) {
			AppConfig.Logger
					.logTagged("Form",
							"Error while parsing form response : "
									+ e.getMessage());
			return false;
		}
	}

	/**
	 * Old options are deleted once per field id per call, so several options for the same field
	 * accumulate. For example, field ids 5, 5, 6 give: delete 5, insert, insert, delete 6, insert.
	 */
	private void saveFormOptions(JSONArray formFieldOptions) {
		List<String> insertedKeys = new ArrayList<>();

		int len = formFieldOptions == null ? 0 : formFieldOptions.length();
		for (int i = 0; i < len; i++) {
			JSONObject option = formFieldOptions.optJSONObject(i);
			if (option == null) {
				continue;
			}

			String fieldId = option.optString("formfieldid");

			// Existing options of a field are replaced once per sync
			if (!insertedKeys.contains(fieldId)) {
				DatabaseHelper.deleteRows(
						"formfieldoptions",
						"formfieldid=?",
						new String[] { fieldId });
				insertedKeys.add(fieldId);
			}

			JsonSyncHelper.insertObject(
					"formfieldoptions", option);
		}
	}

	private void saveFormFields(JSONArray formFields) {
		List<String> insertedKeys = new ArrayList<>();

		int len = formFields == null ? 0 : formFields.length();
		for (int i = 0; i < len; i++) {
			JSONObject field = formFields.optJSONObject(i);
			if (field == null) {
				continue;
			}

			// Fields are replaced per screen in the same once-per-key way as options.
			String screenId = field.optString("formscreenid");

			if (!insertedKeys.contains(screenId)) {
				DatabaseHelper.deleteRows(
						"formfields",
						"formscreenid=?",
						new String[] { screenId });
				insertedKeys.add(screenId);
			}

			try {
				// Copies sortorder into order_value, which is the column stored with the row.
				field.put("order_value",
						field.optString("sortorder"));
			} catch (JSONException e) {
				AppConfig.Logger.logTagged("Form",
						"Error while parsing form field data");
			}

			JsonSyncHelper.insertObject("formfields",
					field);
		}
	}

	private void saveFormScreens(JSONArray formScreens) {
		List<String> insertedKeys = new ArrayList<>();
		int len = formScreens == null ? 0 : formScreens.length();
		for (int i = 0; i < len; i++) {
			JSONObject screen = formScreens.optJSONObject(i);
			if (screen == null) {
				continue;
			}

			// Screens are replaced per form id in the same once-per-key way.
			String formId = screen.optString("formid");

			if (!insertedKeys.contains(formId)) {
				DatabaseHelper.deleteRows(
						"formscreens",
						"formid=?", new String[] { formId });
				insertedKeys.add(formId);
			}
			try {
				screen.put("order_value",
						screen.optString("sortorder"));
			} catch (JSONException e) {
				AppConfig.Logger.logTagged("Form",
						"Error while parsing form screen data");
			}

			JsonSyncHelper.insertObject("formscreens",
					screen);
		}
	}

	/**
	 * Only linkedObjectId is added to the object; launcherId is not used.
	 */
	private void saveForm(JSONObject formObj, String launcherId,
			String linkedObjectId) {
		try {
			formObj.put("linkedObjectId", linkedObjectId);
		} catch (JSONException e) {
		}
		JsonSyncHelper.insertObject("forms", formObj);
	}

	/**
	 * Builds the row id from the form id and the current time, e.g. form "7" at 1000 ms gives
	 * "7_1000". When fieldsList is given, its flattened array is stored as formData without base64
	 * encoding, so the resend encodes files later.
	 */
	public void saveSubmission(Context context, String formId,
			HashMap<Integer, JSONArray> fieldsList, String launcherId,
			String linkedObjectId, String submitId, String submitSState,
			String anonymous) {

		ContentValues values = new ContentValues();
		values.put("id", formId + "_"
				+ System.currentTimeMillis());
		values.put("eventid", CurrentEvent
				.getInstance().getEventId());
		values.put("deviceId",
				DeviceUtils.getDeviceId(context));
		values.put("formid", formId);
		values.put("submitted", submitSState);
		values.put("anonymous", anonymous);

		if (fieldsList != null && !fieldsList.isEmpty()) {
			JSONArray allFormFields = new JSONArray();
			for (Integer key : fieldsList.keySet()) {
				JSONArray formFields = fieldsList.get(key);
				if (formFields == null) {
					continue;
				}

				int size = formFields.length();
				if (size <= 0) {
					continue;
				}

				for (int i = 0; i < size; i++) {
					try {
						JSONObject object = formFields.getJSONObject(i);
						allFormFields.put(object);

					} catch (JSONException e) {
						AppConfig.Logger.logTagged("Form",
								"Error while adding form data : "
										+ e.getMessage());
					}
				}
			}
			values.put("formData",
					allFormFields.toString());
		}

		if (!TextHelper.isBlank(launcherId)) {
			values.put("launcherid", launcherId);
		}

		if (!TextHelper.isBlank(linkedObjectId)) {
			values.put("linkedObjectId",
					linkedObjectId);
		}
		if (!TextHelper.isBlank(submitId)) {
			values.put("submitId", submitId);
		}

		String registrantId = LoginChecker
				.getRegistrantId(context);

		// An anonymous user's row keeps registrantid unset, which the IS NULL checks in the form
		// lookups rely on.
		if (!TextHelper.isBlank(registrantId)) {
			values.put("registrantid", registrantId);
		}

		DataRow detail = DatabaseHelper.queryFirst(
				"formsubmissionV1",
				"id=?",
				new String[] { values.getAsString("id") });

		// Each submission keeps its own row, keyed by its generated id; only a row with the same
		// id is overwritten.
		if (detail.hasKey("formid")) {
			DatabaseHelper.updateRow(
					"formsubmissionV1", values,
					"id=?",
					new String[] { values.getAsString("id") });
		} else {
			DatabaseHelper.insertRow(
					"formsubmissionV1", values);
		}
	}

	/**
	 * Passes the application context so the background task does not hold on to an activity.
	 */
	public void submitPendingAsync(Context context) {
		if (BackgroundTaskUtil.isTaskRunning(taskName)) {
			AppConfig.Logger.logTagged("Form",
					"Form submission is already in progress");
		} else {
			BackgroundTaskUtil.executeTask(this, taskName,
					context.getApplicationContext());
		}
	}

	/**
	 * Reads pending rows for every event, not only the current one, and resends each with the
	 * event id stored in its row.
	 */
	private void submitPendingForms(Context context) {
		List<DataRow> list = DatabaseHelper.queryAll(
				"formsubmissionV1",
				"submitted", "0");

		if (list == null || list.isEmpty()) {
			AppConfig.Logger.logTagged("Form", "No pending submission found");
			return;
		}

		for (DataRow dataRow : list) {

			String eId = dataRow.getString("eventid");
			String deviceid = dataRow
					.getString("deviceId");
			String formId = dataRow
					.getString("formid");
			String anonymous = dataRow
					.getString("anonymous");

			JSONArray allFormFields = null;
			try {
				// The array is rebuilt from stored text, so encoding here changes only this copy.
				// A blank path is skipped but the field stays in the array.
				allFormFields = new JSONArray(
						dataRow.getString("formData"));

				int size = allFormFields.length();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						try {
							JSONObject object = allFormFields.optJSONObject(i);
							if (object == null) {
								continue;
							}
							boolean encodeValue = object.optBoolean(
									"KEY_FORM_ENCODE_FIELD_VALUE", false);

							if (encodeValue) {
								String filePath = object.optString("value", "");
								if (TextHelper.isBlank(filePath)) {
									continue;
								}

								String encodeStr = ImageUtil
										.fileToBase64(filePath);
								object.put("value", encodeStr);

								object.remove("KEY_FORM_ENCODE_FIELD_VALUE");
							}

						} catch (JSONException e) {
							AppConfig.Logger.logTagged("Form",
									"Error while adding form data : "
											+ e.getMessage());
						}
					}
				}

			} catch (JSONException e) {
				AppConfig.Logger.logTagged("Form",
						"Error while getting pending submission : "
								+ e.getMessage());
			}

			String linkedObjectId = dataRow
					.getString("linkedObjectId");

			// A null result, such as when offline or on an unexpected reply, leaves the row at "0"
			// so a later run tries again.
			Object object = postFormSubmission(context, eId, formId,
					allFormFields, deviceid,
					dataRow.getString("launcherid"),
					linkedObjectId, anonymous);

			// Both replies postFormSubmission returns, accepted and already submitted, end the
			// resending of this row.
			if (object instanceof JSONObject) {
				// Analytics is recorded only for an accepted submission, not for an
				// already-submitted reply.
				if ("1".equals(((JSONObject) object).optString("status"))) {
					AnalyticsTracker.instance.trackAction(
							"submittedform",
							"form", formId);
				}
				String[] value = new String[] { dataRow
						.getString("id") };
				ContentValues values = new ContentValues();
				values.put("submitted", "1");
				DatabaseHelper.updateRow(
						"formsubmissionV1", values,
						"id=?", value);
			}
		}
	}

	/**
	 * Writes every entry under the prefixed key in the current event's preferences and commits
	 * synchronously.
	 */
	public void saveStickyValues(Context context,
			HashMap<String, String> formValues) {

		Set<String> keys = formValues.keySet();
		SharedPreferences.Editor editor = getFormPrefs(context).edit();

		for (String key : keys) {
			editor.putString(stickyPrefix + key, formValues.get(key));
		}

		editor.commit();
	}

	/**
	 * Counts only rows for the current event that are still marked "0".
	 */
	public int countPendingSubmissions() {
		return DatabaseHelper.queryAll(
				"formsubmissionV1",
				"submitted=? AND eventid=?",
				new String[] { "0",
						CurrentEvent.getInstance().getEventId() }).size();
	}

	@Override
	public void onPreTask(String task) {

	}

	/**
	 * Runs on the background task started by submitPendingAsync. A param that is not a Context
	 * does nothing, and the result is always null.
	 */
	@Override
	public Object performTask(String task, Object param) {
		if (param instanceof Context) {
			Context context = (Context) param;
			submitPendingForms(context);
		}
		return null;
	}

	@Override
	public void onPostTask(String task, Object result) {

	}

	@Override
	public void onCancelTask(String task, Object param) {
	}

	@Override
	public Context getContext() {
		return null;
	}
}

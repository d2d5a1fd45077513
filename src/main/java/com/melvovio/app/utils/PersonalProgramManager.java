/*
 * Adds and removes an item (session, exhibitor, attendee or catalog entry) in the user's personal
 * program for one event. It keeps three things in step: the local "persprog" table, the backend
 * (through MyProgramApi and ApiClient) and local reminders that fire before a session starts. The
 * toggle cell built by showButton runs toggleClickListener, which applies the parallel-session
 * rule, writes or deletes the persprog row and refreshes the label. registerWithChecks and
 * toggleAndSync do the same work for callers that pass handlers and a progress dialog. Reminders
 * are recorded in the "PREFERENCE_PP_NOTIFICATION" shared preferences, which reschedule,
 * removeNotifications and verifyNotifications later compare with the sessions table.
 */
package com.melvovio.app.utils;

import static com.melvovio.app.utils.locale.Localization.getLocalizedValue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.notifications.NotificationFragment;
import com.melvovio.app.views.Cell;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalProgramManager {

	/**
	 * Builds an instance with no context, view or item. The notification maintenance methods take
	 * their context and event as arguments, so they can run on an instance built this way.
	 */
	public PersonalProgramManager() {}
	
	private Context context;
	private View view;
	/**
	 * Picks the persprog column that holds the object id: the enum name plus "id", so session
	 * gives "sessionid" and exhibitors gives "exhibitorsid".
	 */
	private ProgramItemType type;
	private String objectId;
	/**
	 * reschedule and removeNotifications overwrite this field, so isModuleEnabled then checks
	 * whichever event they set last.
	 */
	private String eventId;
	/**
	 * Stays null until showButton creates the toggle; updateLabel does nothing before then.
	 */
	private Cell cell;

	public PersonalProgramManager(Context context, View view, ProgramItemType type, String objectId, String eventId) {
		this.context = context;
		this.view = view;
		this.type = type;
		this.objectId = objectId;
		this.eventId = eventId;
	}

	/**
	 * The result is true only for a session whose event has the module enabled, that is not a
	 * meeting, that the user has not been scheduled into as mandatory, and whose event settings do
	 * not mark the agenda read-only. Any other item type always gives false.
	 */
	public boolean isToggleAvailable() {
		// Reads this item's own persprog row for the event. When the row or its mandatory value is
		// absent, the "0" default below treats the item as optional.
		DataRow residentItem = DatabaseHelper.queryFirst("persprog", "eventid == '" + eventId + "' AND " + type.toString() + "id", objectId);
		
		DataRow personalSettings = DatabaseHelper.queryFirst("personalsettings", "eventid", eventId);
		// Example: an enabled, non-meeting session with mandatory "1" gives false, so the user
		// cannot remove a session they were scheduled into. A missing myagendareadonly setting
		// counts as "0", which means editable.
		return isModuleEnabled() && isNotMeetingSession() && !residentItem.getString("mandatory", "0").equals("1")
				&& type == ProgramItemType.session && personalSettings.getString("myagendareadonly", "0").equals("0");
	}

	/**
	 * check if the trigger should be shown and create it
	 */
	public void showButton() {
		if (isToggleAvailable()) {
			String text = getLabelText();
			// The cell's click runs toggleClickListener, so every tap goes through the add/remove
			// flow with its parallel-session checks.
			cell = ViewStyler.createCell(view, text, toggleClickListener, ViewStyler.createIconDrawable(context, R.drawable.icon_persprog, ThemeColors.getColor("actionImageOverlayColor")));
			cell.setBackgroundDrawable(ViewStyler.createBackground());
		}
	}

	/**
	 * items that are not sessions are always allowed, sessions only when they are not of the type meeting
	 * 
	 * @return true when the item is allowed
	 */
	public boolean isNotMeetingSession() {
		// The || short-circuits, so non-session types never query the sessions table.
		return type != ProgramItemType.session || !DatabaseHelper.queryFirst("sessions", "id", objectId).getString("meeting").equals("1");
	}

	/**
	 * updates the text of the trigger after toggling add -> remove & vice versa
	 */
	public void updateLabel() {
		if (cell != null) {
			String labelText = getLabelText();
			cell.setText(labelText);
		}
	}

	/**
	 * Simple helper to build the text of the toggle button
	 */
	private String getLabelText() {
		// Chooses the remove or add template from the current persprog state and fills its
		// placeholder with the module title.
		String text = isInProgram() ? String.format(getLocalizedValue(context, "persprog_label_remove_android"), getModuleTitle())
				: String.format(getLocalizedValue(context, "persprog_label_add_android"), getModuleTitle());
		return text;
	}

	/**
	 * Helper to check if the personal program module is enabled for the event
	 * @return true is module is enabled
	 */
	private boolean isModuleEnabled() {
		// Module type 43 is the personal-program launcher; any matching launcher row for this
		// event enables the feature.
		return DatabaseHelper.countRows("launchers", "eventid == '" + eventId + "' AND moduletypeid", "43") > 0;
	}

	/**
	 * Helper to check if an item exists in the program
	 * @return true is item exits in program
	 */
	public boolean isInProgram() {
		// check if an object of this type with this id is in the program
		return DatabaseHelper.countRows("persprog", type.toString()+"id", objectId) > 0;
	}

	private String getModuleTitle() {
		// Not filtered by event, so the title comes from the first launcher row of module type 43
		// in the table.
		DataRow row = DatabaseHelper.queryFirst("launchers", "moduletypeid", "43");
		return row.getString("title");
	}

	/**
	 * Written by registerSession's worker thread when the server returns a non-200 status, then
	 * passed to errorHandler. It is never cleared between calls.
	 */
	private String registrationError;

	/**
	 * add/register button in sessions detail needs different actions -> we wont toggle as default views
	 */
	public void registerWithChecks(final View view, final Handler successHandler, final Handler errorHandler, final ProgressDialog progressDialog) {
		/**
		 * this will check if there is already a session registrated in the program on this time 
		 * mandatory equal tot 1 means this is a schedulded user for this session 
		 */
		
		boolean reg = true;
		
		DataRow residentItem;
		List<DataRow> result;
		// Applies only when the first personalsettings row forbids parallel sessions. It then
		// looks for program sessions with exactly the same start and end as this one.
		if (type == ProgramItemType.session && DatabaseHelper.queryFirst("personalsettings").getString("notallowparallelsessions", "0").equals("1")) {

			DataRow selectedItem = DatabaseHelper.queryFirst("sessions", "id", objectId);
			// "mandatory +0" forces a numeric sort, so a mandatory "1" row comes before "0" rows.
			// Example: clashing rows with mandatory "0" and "1" put the "1" first, and the user
			// gets the blocking alert.
			String q = String.format("SELECT sessions.id, persprog.mandatory FROM sessions INNER JOIN persprog ON persprog.sessionid == sessions.id " +
					"WHERE sessions.startdate == '%1$s' AND sessions.enddate == '%2$s' ORDER BY persprog.mandatory +0 DESC",
					selectedItem.getString("startdate"),
					selectedItem.getString("enddate"));
			
			result = DatabaseHelper.queryRaw(q);
			if (result.size() > 0) {

				residentItem = result.get(0);
				// The first row is optional, so no clashing session is mandatory. The user may
				// swap it for this one.
				if (residentItem.getString("mandatory", "0").equals("0")) {
					/**
					 * user want to add an alternative session
					 */
					AlertDialog.Builder b2 = new AlertDialog.Builder(context);
					// The dialog cannot be dismissed without a choice, so one of the two handlers
					// always runs and either registers or closes the progress dialog.
					b2.setCancelable(false);
					b2.setMessage(getLocalizedValue(context, "persprog_alert_message_already_scheduled_session_delete_prev"));
					b2.setPositiveButton(getLocalizedValue(context, "general_alert_button_yes"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Only the first clashing session is removed; registration then goes
							// through the server flow rather than a local insert.
							removeFromProgram(result.get(0).getString("id"), "session");
							registerSession("register", successHandler, errorHandler, progressDialog);
						}
					});
					b2.setNegativeButton(getLocalizedValue(context, "general_alert_button_no"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// No request follows a "No", so the caller's progress dialog must be
							// closed here.
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
						}
					});
					b2.show();
				} else {
					// user has a scheduled session and tries to book another one
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();

					AlertDialog.Builder b2 = new AlertDialog.Builder(context);
					b2.setMessage(getLocalizedValue(context, "persprog_alert_message_already_scheduled_session"));
					b2.setPositiveButton(getLocalizedValue(context, "general_alert_button_ok"), null);
					b2.show();
				}
				// Any clash stops the direct registration below; from here it can only continue
				// through the "Yes" handler.
				reg = false;
			}			
		}
		

		if (reg) {
			registerSession("register", successHandler, errorHandler, progressDialog);
		}


	
	}

	/**
	 * will run the app-side logic (add/remove) and then calls the register/remove functionality
	 */
	public View.OnClickListener toggleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The API expects the singular "exhibitor"; every other type passes its enum name
			// unchanged.
			final String mObject = type.toString().equals("exhibitors") ? "exhibitor" : type.toString();
			// The toggle direction comes from the persprog table at tap time, not from the label
			// text.
			if (isInProgram()) {
				AnalyticsTracker.instance.trackAction("removepersprog", "persprog", objectId);
				removeFromProgram(objectId, mObject);				
			} else {
				AnalyticsTracker.instance.trackAction("addpersprog", "persprog", objectId);
				
				final List<DataRow> result;

				DataRow residentItem;
				// Same parallel-session check as registerWithChecks, but this path adds locally
				// with addToProgram instead of registering through the server.
				if (type == ProgramItemType.session && DatabaseHelper.queryFirst("personalsettings").getString("notallowparallelsessions", "0").equals("1")) {

					DataRow selectedItem = DatabaseHelper.queryFirst("sessions", "id", objectId);
					String q = String.format("SELECT sessions.id, persprog.mandatory FROM sessions INNER JOIN persprog ON persprog.sessionid == sessions.id " +
							"WHERE sessions.startdate == '%1$s' AND sessions.enddate == '%2$s' ORDER BY persprog.mandatory +0 DESC",
							selectedItem.getString("startdate"),
							selectedItem.getString("enddate"));
					
					result = DatabaseHelper.queryRaw(q);
					if (result.size() > 0) {
						residentItem = result.get(0);
						if (residentItem.getString("mandatory", "0").equals("0")) {
							/**
							 * user want to add an alternative session
							 */
							AlertDialog.Builder b2 = new AlertDialog.Builder(context);
							b2.setMessage(getLocalizedValue(context, "persprog_alert_message_already_scheduled_session_delete_prev"));
							b2.setPositiveButton(getLocalizedValue(context, "general_alert_button_yes"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Removes the first clashing session, adds this item and
									// refreshes the label here. The return below skips the label
									// update at the end, so the dialog's answer must do it.
									removeFromProgram(result.get(0).getString("id"), mObject);
									addToProgram(mObject);
									updateLabel();
								}
							});
							// "No" leaves both the program and the label unchanged.
							b2.setNegativeButton(getLocalizedValue(context, "general_alert_button_no"), null);
							b2.show();
						} else {
							// user has a scheduled session and tries to book another one
							AlertDialog.Builder b2 = new AlertDialog.Builder(context);
							b2.setMessage(getLocalizedValue(context, "persprog_alert_message_already_scheduled_session"));
							b2.setPositiveButton(getLocalizedValue(context, "general_alert_button_ok"), null);
							b2.show();
						}
						// Returns after any clash, whether the alert was blocking or asking;
						// nothing is added until the user answers "Yes".
						return;
					}
				}

				addToProgram(mObject);
			}
			// Reached after a removal or a direct add, so the label shows the new state.
			updateLabel();
		}
	};
	
	/**
	 * Toggles locally first, which may only open a dialog, and then closes the progress dialog. A
	 * worker thread then refreshes the sessions' isfull flags, and successHandler always receives
	 * message 0, even when the request or parsing fails.
	 */
	public void toggleAndSync(final View view, final Handler successHandler, final Handler errorHandler, final ProgressDialog progressDialog) {
		// toggle the item locally
		toggleClickListener.onClick(view);
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		new Thread(new Runnable() {
			public void run() {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("appid", AppConfig.appId));
				params.add(new BasicNameValuePair("eventid", eventId));
				
				String result = ApiClient.request("myprogram/sessionAvailability", params, context);
				
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.has("status") && obj.getInt("status") == 200 && obj.has("data")) {
						JSONArray jArr = obj.getJSONArray("data");
						for (int j = 0; j < jArr.length(); j++) {
	            			JSONObject jo = jArr.getJSONObject(j);
	            			ContentValues val = new ContentValues();
	            			val.put("isfull",   jo.getString("isfull"));
	            			// Each returned entry updates one session's isfull value; the id is
	            			// passed through sqlEscapeString before it goes into the where clause.
	            			DatabaseHelper.updateRow("sessions", val, "id = " + DatabaseUtils.sqlEscapeString(jo.getString("id")));
	            		}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				successHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Helper to get the message shown in the confirmation dialog after adding an item
	 */
	private String getAddedMessage() {
		String addMessage = getLocalizedValue(context, "persprog_alert_message_item_added_android");

		if (type == ProgramItemType.session) {
			// Sessions use their own text. Both templates are later filled with the module title
			// in addToProgram.
			addMessage = getLocalizedValue(context, "persprog_alert_message_session_item_added_android");
		}

		return addMessage;
	}

	/**
	 * let the api know about registering
	 */
	private void registerSession(final String action, final Handler successHandler, final Handler errorHandler, final ProgressDialog progressDialog) {
		// Only the "register" action does anything; any other value returns without calling either
		// handler.
		if (action.equals("register")) {
		
			new Thread(new Runnable() {
				public void run() {
					/**
					 *  Build personalhash -> app token + userid + object type + objectid
					 */
					String hashSrc = "tcadm" + MyProgramApi.getAppToken() +
							LoginChecker.getUserId(context) +
							type + objectId;
					
					// The hash source is "tcadm", the app token, the user id, the type name and
					// the object id joined in that order.
					String personalhash = HtmlText.hash(hashSrc);
					
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("appid", AppConfig.appId));
					params.add(new BasicNameValuePair("userid", LoginChecker.getUserId(context)));
					params.add(new BasicNameValuePair("externaluserid", ""));
					params.add(new BasicNameValuePair("personalhash", personalhash));
					params.add(new BasicNameValuePair("eventid", eventId));
					// The object is always sent as "session", whatever the item's type.
					params.add(new BasicNameValuePair("object", "session"));
					params.add(new BasicNameValuePair("objectid", objectId));
					
					boolean success = false;
					// The server reply counts as success in three forms: the text "true", a plain
					// integer, or JSON with status 200.
					String result = ApiClient.request("myprogram/add", params, context);
					
					// a plain "true" response means success
					if (result.equals("true")) {
						success = true;
					}

					// check if the response is the id of the resison inserted in persprog
					try {
					    // Example: "1532" parses and marks success; text that is not a number
					    // throws, and the exception is ignored.
					    @SuppressWarnings("unused")
						int inserted = Integer.parseInt(result);
					    success = true;
					} catch(Exception e) {}

					// check if the server did provide a status with the error
					try {
						// A JSON reply with status 409 stores its "error" text for the error
						// handler. A reply that is not JSON throws, and the exception is ignored.
						JSONObject obj = new JSONObject(result);
						if (obj.has("status") && obj.getInt("status") != 200)
							registrationError = obj.getString("error");
						
						if (obj.has("status") && obj.getInt("status") == 200) {
							success = true;
						}
					} catch (Exception e) {}
					
					// store the item locally
					if (success) {
						// Mirrors addToProgram's local insert; with no attendee id the text "null"
						// is stored.
						String attendeeId = LoginChecker.getAttendeeId(context);
						
						ContentValues values = new ContentValues();
						values.put(type.toString() + "id", objectId);
						values.put("eventid", eventId);
						values.put("attendeeid", (attendeeId == null) ? "null" : attendeeId);
						DatabaseHelper.insertRow("persprog", values);
					}
					
					// refresh the session availability
					ArrayList<NameValuePair> p = new ArrayList<NameValuePair>();
					p.add(new BasicNameValuePair("appid", AppConfig.appId));
					p.add(new BasicNameValuePair("eventid", eventId));
					
					// The availability refresh runs whether or not registration succeeded, so the
					// isfull flags update even after a rejected request.
					String result2 = ApiClient.request("myprogram/sessionAvailability", p, context);
					
					try {
						JSONObject obj = new JSONObject(result2);
						if (obj.has("status") && obj.getInt("status") == 200 && obj.has("data")) {
							JSONArray jArr = obj.getJSONArray("data");
							for (int j = 0; j < jArr.length(); j++) {
		            			JSONObject jo = jArr.getJSONObject(j);
		            			ContentValues val = new ContentValues();
		            			val.put("isfull", jo.getString("isfull"));
		            			DatabaseHelper.updateRow("sessions", val, "id = " + DatabaseUtils.sqlEscapeString(jo.getString("id")));
		            		}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// The failure path sends registrationErrorMessage in the bundle, which may be
					// null when the server gave no error text.
					if (!success) {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("registrationErrorMessage", registrationError);
						msg.setData(bundle);
						errorHandler.sendMessage(msg);
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					} else {
						// On success the reminder is created before successHandler is called, and
						// the add is tracked only here.
						createNotification(context, objectId, eventId);
						successHandler.sendEmptyMessage(0);
						// when all good track it
						AnalyticsTracker.instance.trackAction("addpersprog", "persprog", objectId);
					}
				}
			}).start();
		}
	}

	/**
	 * removes an object from the program using the API and local DB
	 */
	private void removeFromProgram(String objectIdv,
			final String mObject) {
		
		// The column comes from the type field, not from mObject, so a clash swap always deletes
		// by the session column.
		DatabaseHelper.deleteWhereEquals("persprog", type.toString() + "id", objectIdv);
		
		if (type == ProgramItemType.session) {
			// Only sessions have reminders to cancel.
			scheduleNotification(context, eventId, objectIdv);
		}
		
		// The local row is deleted before the backend call, so the label can change right away.
		MyProgramApi.remove(context, eventId, mObject, objectIdv);
	}

	/**
	 * adds an object to the program using the API and local DB - shows an alert to inform the user
	 */
	private void addToProgram(final String mObject) {
		// Inserts the row before telling the backend, so isInProgram is true as soon as
		// updateLabel runs.
		String attendeeId = LoginChecker.getAttendeeId(context);
		ContentValues values = new ContentValues();
		values.put(type.toString() + "id", objectId);
		values.put("eventid", eventId);
		values.put("attendeeid", (attendeeId == null) ? "null" : attendeeId);
		DatabaseHelper.insertRow("persprog", values);
		
		// informs the user about the save action
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		// The added-message template is filled with the module title.
		dialog.setMessage(String.format(getAddedMessage(), getModuleTitle()));
		dialog.setPositiveButton(getLocalizedValue(context, "general_alert_button_ok"), null);
		dialog.show();

		
		// Only sessions get a reminder.
		if (type == ProgramItemType.session) {
			createNotification(context, objectId, eventId);			
		}
		
		// API call to BE
		MyProgramApi.add(context, eventId, mObject, objectId);
	}

	/**
	 * When session is removed cancel notification  
	 */
	private void scheduleNotification(Context context, String eventId, String sessionId) {
		// Cancels a session's reminder: it rebuilds the intent and the time 15 minutes before the
		// start, hands them to NotificationScheduler.cancel, and then clears the preference
		// record.
		DataRow session = DatabaseHelper.queryFirst("sessions", "id", sessionId);
		
		// Without a start date it returns before cancelNotification, so any SESSIONS_ record for
		// the session stays in place.
		if (!session.hasValue("startdate")) {
			AppConfig.Logger.logTagged("PPU", "Cancel notification : Session start time not available");
			return;
		}
		
		Intent notificationIntent = new Intent(context, BaseActivity.class);
		notificationIntent.putExtra("title", getLocalizedValue(context, "session_title_detail"));
		notificationIntent.putExtra("id", sessionId);
		notificationIntent.putExtra("clazz", FormNavigator.fragmentClass);
		
		String startDate = session.getString("startdate");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
		
		// If parsing fails, d keeps the current time, and the cancel time becomes 15 minutes
		// before now.
		Date d = new Date();
		try {
			d = sdf.parse(startDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Example: a start of 10:30:00 gives 10:15:00. The start is parsed in the device's default
		// time zone.
		cal.add(Calendar.MINUTE, -15);
		
		NotificationScheduler.cancel(
				context, 
				notificationIntent,
				sessionId, 
				session.getString("name"), 
				String.format(getLocalizedValue(context, "persprog_alert_message_starts_15_android"), session.getString("name")), 
				R.drawable.icon, 
				cal.getTimeInMillis());
		
		// Clears the record so later rescheduling or verifying no longer sees this session.
		cancelNotification(context, eventId, sessionId);
	}
	
	/**
	 * Setup notification for session
	 */
	private void createNotification(Context context, String sessionId, String eventId) {
		DataRow session = DatabaseHelper.queryFirst("sessions", "id", sessionId);
		if (!session.hasValue("startdate")) {
			AppConfig.Logger.logTagged("PPU", "Create notification : Session start time not available");
			return;
		}
		
		DataRow event = DatabaseHelper.queryFirst("personalsettings", "eventid", eventId);
		// A missing allowlocalnotifications setting counts as "0", so no reminder is created.
		if ("0".equals(event.getString("allowlocalnotifications", "0"))) {
			return;
		}
		
		// Carried inside the notification intent so that, after the notification fragment opens,
		// the session detail can be shown.
		Intent forwardIntent = new Intent();
		forwardIntent.putExtra("title", getLocalizedValue(context, "session_title_detail"));
		forwardIntent.putExtra("id", sessionId);
		forwardIntent.putExtra("clazz", FormNavigator.fragmentClass);
		
		Intent notificationIntent = new Intent(context, BaseActivity.class);
		notificationIntent.putExtra("eventid", eventId);
		notificationIntent.putExtra("clazz", NotificationFragment.class.getCanonicalName());
		notificationIntent.putExtra("forwardIntent", forwardIntent);
		
		String startDate = session.getString("startdate");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
		
		DataRow activeEvent = DatabaseHelper.queryFirst("events", "id", eventId);
		// The event's time-zone id decides how the stored start string is read below.
		String eventZoneId = activeEvent.getString("timezoneid");
		
		java.util.Date d = new java.util.Date();
		long time = 0L;
		try {
			// First parse in the device's default zone; this value stays in use when the event has
			// no usable zone.
			d = sdf.parse(startDate);
			time = d.getTime();
			AppConfig.Logger.logTagged("PPU", "Session start time in Default : " + startDate + " : " + sdf.parse(startDate));
			
			// Re-parses the same text in the event's GMT offset. Example: "09:00:00" with offset
			// GMT+02:00 becomes 07:00 UTC.
			if (!TextHelper.isBlank(eventZoneId)) {
				String p = DateUtils2.getGmtOffset(eventZoneId);
				if (!TextHelper.isBlank(p)) {
					sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
					sdf.setTimeZone(TimeZone.getTimeZone(p));
					d = sdf.parse(startDate);
					time = d.getTime();
					AppConfig.Logger.logTagged("PPU", "Session start time as per event time zone : " + p + " : " + d + " : " + time);
				}
			}
			
		} catch (ParseException e) {
			AppConfig.Logger.logTagged("PPU", "Error while parsing date : " + e.getMessage());
			return;
		}
		
		// Refuses start instants at or before the epoch.
		if (0L >= time) {
			AppConfig.Logger.logTagged("PPU", "Error while creating notification : " + time);
			return;
		}
			
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// The reminder fires 15 minutes before the start.
		cal.add(Calendar.MINUTE, -15);
		
		long now = System.currentTimeMillis();
		long notfifyTime = cal.getTimeInMillis();
		
		// Past reminders are neither scheduled nor recorded, so reschedule will not see them
		// later.
		if (notfifyTime <= now) {
			AppConfig.Logger.logTagged("PPU", "Device time is already passed for : " + sessionId);
			return;
		}
		
		AppConfig.Logger.logTagged("PPU", "Device Time : " + new Date(now) + " : " + now + " : Notification Time : " + new Date(notfifyTime) + " : " + notfifyTime);
		
		NotificationScheduler.schedule(
				context, 
				notificationIntent,
				sessionId, 
				session.getString("name"), 
				String.format(getLocalizedValue(context, "persprog_alert_message_starts_15_android"), session.getString("name")), 
				R.drawable.icon, 
				notfifyTime);
		
		// Records the start string so reschedule and verifyNotifications can detect a changed
		// start.
		saveNotificationPrefs(context, eventId, sessionId, startDate);
	}
	
	/**
	 * The preferences hold three kinds of entry: KEY_PP_EVENTS is the set of event ids,
	 * EVENTS_<eventId> is that event's set of session ids, and SESSIONS_<sessionId> is the start
	 * string used for the reminder.
	 */
	private void saveNotificationPrefs(Context context, String eventId, String sessionId, String startDate) {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		// copies, because the sets returned by the preferences must not be modified
		Set<String> events = new HashSet<String>(sharedPreferences.getStringSet("KEY_PP_EVENTS", new HashSet<String>()));
		if (!events.contains(eventId)) {
			events.add(eventId);
			editor.putStringSet("KEY_PP_EVENTS", events);
		}
		
		Set<String> sessions = new HashSet<String>(sharedPreferences.getStringSet("EVENTS_"+eventId, new HashSet<String>()));
		// The start string is written only when the session is new to the event's set. The
		// rescheduling paths cancel first, which removes the session from the set, so the new
		// start is stored.
		if (!sessions.contains(sessionId)) {
			sessions.add(sessionId);
			editor.putStringSet("EVENTS_"+eventId, sessions);
			editor.putString("SESSIONS_"+sessionId, startDate);
		}
				
		// commit writes synchronously, so the record exists before the caller continues.
		editor.commit();
	}

	/**
	 * Undoes saveNotificationPrefs for one session. Example: event E with {s1, s2}. Cancelling s1
	 * leaves {s2}; cancelling s2 removes EVENTS_E and drops E from KEY_PP_EVENTS, and the key
	 * itself is removed once no events remain.
	 */
	private void cancelNotification(Context context, String eventId, String sessionId) {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		// copies, because the sets returned by the preferences must not be modified
		Set<String> sessions = new HashSet<String>(sharedPreferences.getStringSet("EVENTS_"+eventId, new HashSet<String>()));
		// A session missing from the event's set changes nothing, including its SESSIONS_ entry.
		if (sessions.contains(sessionId)) {
			
			sessions.remove(sessionId);
			if (sessions.isEmpty()) {
				editor.remove("EVENTS_"+eventId);
				Set<String> events = new HashSet<String>(sharedPreferences.getStringSet("KEY_PP_EVENTS", new HashSet<String>()));
				if (events.contains(eventId)) {
					events.remove(eventId);
					if (events.isEmpty()) {
						editor.remove("KEY_PP_EVENTS");
					} else {	
						editor.putStringSet("KEY_PP_EVENTS", events);
					}
				}
			} else {
				editor.putStringSet("EVENTS_"+eventId, sessions);
			}
			editor.remove("SESSIONS_"+sessionId);
		}
		
		editor.commit();
	}

	/**
	 * Check if notification time is different from the notification times saved in pref
	 * if different cancel current and add new notification
	 */
	public void reschedule(Context context, String eventId, boolean doForce) {
		
		// Reschedule covers only sessions that already have a recorded start. A blank eventId
		// means every recorded event; otherwise only the given one.
		SharedPreferences sharedPreferences = context.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", 0);
		Set<String> events = new HashSet<String>();
		if (TextHelper.isBlank(eventId)) {
			// The returned set is only iterated here, never changed.
			events = sharedPreferences.getStringSet("KEY_PP_EVENTS", events);
		} else {
			events.add(eventId);
		}
		
		if (events.isEmpty()) {
			AppConfig.Logger.logTagged("PPU", "Reschedule : No event found");
			return;
		}
		
		for (Iterator<String> iterator = events.iterator(); iterator.hasNext();) {
			
			eventId = iterator.next();
			// Sets the field so isModuleEnabled checks the event being processed.
			this.eventId = eventId;
			
			if (!isModuleEnabled()) {
				AppConfig.Logger.logTagged("PPU", "Reschedule : PP module is not enabled : " + eventId);
				continue;
			}
			
			List<DataRow> sessions = getProgramSessions(eventId);
			if (sessions == null || sessions.isEmpty()) {
				AppConfig.Logger.logTagged("PPU", "Reschedule : PP sessions not available : " + eventId);
				continue;
			}
			
			AppConfig.Logger.logTagged("PPU", "Rescheduling PP sessions");
			
			for (Iterator<DataRow> iterator2 = sessions.iterator(); iterator2.hasNext();) {
				DataRow session = iterator2.next();
				
				if (!session.hasValue("id") || !session.hasValue("startdate")) {
					continue;
				}
				
				// Sessions without a recorded reminder are skipped; verifyNotifications handles
				// those.
				if (!sharedPreferences.contains("SESSIONS_"+session.getString("id"))) {
					continue;
				}
				
				String existingStartTime = sharedPreferences.getString("SESSIONS_"+session.getString("id"), "");
				if (TextHelper.isBlank(existingStartTime)) {
					continue;
				}
				
				// Unless doForce is set, a session whose recorded start equals the current start
				// keeps its reminder.
				if (!doForce & existingStartTime.equals(session.getString("startdate"))) {
					continue;
				}
				
				AppConfig.Logger.logTagged("PPU", "Rescheduling session : " + session.getString("id") + " : " + session.getString("name"));
				
				// Cancels and clears the record, then creates a new reminder. If the new time has
				// passed or notifications are off, no reminder and no record remain.
				scheduleNotification(context, eventId, session.getString("id"));
				createNotification(context, session.getString("id"), eventId);
			}	
		}
	}

	/**
	 * Cancels every recorded reminder of one event's program sessions; the log text names this the
	 * logout path.
	 */
	public void removeNotifications(Context context, String eventId) {
		
		// Sets the field because isModuleEnabled reads it.
		this.eventId = eventId;
		
		if (!isModuleEnabled()) {
			AppConfig.Logger.logTagged("PPU", "Logout : PP module is not enabled : " + eventId);
			return;
		}
		
		List<DataRow> sessions = getProgramSessions(eventId);
		if (sessions == null || sessions.isEmpty()) {
			AppConfig.Logger.logTagged("PPU", "Logout : PP sessions not available : " + eventId);
			return;
		}
		
		AppConfig.Logger.logTagged("PPU", "Logout PP sessions");
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", 0);
		
		for (Iterator<DataRow> iterator2 = sessions.iterator(); iterator2.hasNext();) {
			DataRow session = iterator2.next();
			
			if (!session.hasValue("id") || !session.hasValue("startdate")) {
				continue;
			}
			
			if (!sharedPreferences.contains("SESSIONS_"+session.getString("id"))) {
				continue;
			}
			
			AppConfig.Logger.logTagged("PPU", "Removing notification for session : " + session.getString("id"));
			
			// Despite its name, scheduleNotification cancels the reminder and clears its record.
			scheduleNotification(context, eventId, session.getString("id"));
		}
	}

	private List<DataRow> getProgramSessions(String eventId) {
		// Returns the id, start date and name of each distinct non-meeting session in the program
		// for the event.
		String query = "select distinct sessions.id, sessions.startdate, sessions.name from persprog join sessions on persprog.sessionid = sessions.id  where sessions.meeting != 1 AND sessions.eventid ==" + eventId;
		return DatabaseHelper.queryRaw(query);
	}

	/**
	 * Unlike reschedule, this needs no earlier record and skips the module check. Any program
	 * session with no recorded start, or a different one, gets its reminder cancelled and created
	 * again.
	 */
	public void verifyNotifications(Context context, String eventId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", 0);
		List<DataRow> sessions = getProgramSessions(eventId);
		if (sessions == null || sessions.isEmpty()) {
			AppConfig.Logger.logTagged("PPU", "Verify : PP sessions not available : " + eventId);
			return;
		}
		
		AppConfig.Logger.logTagged("PPU", "Verify PP sessions");
		
		for (Iterator<DataRow> iterator2 = sessions.iterator(); iterator2.hasNext();) {
			DataRow session = iterator2.next();
			
			if (!session.hasValue("id") || !session.hasValue("startdate")) {
				continue;
			}
			
			String existingStartTime = sharedPreferences.getString("SESSIONS_"+session.getString("id"), "");
			// Only an existing record that matches the current start date is left alone.
			if (!TextHelper.isBlank(existingStartTime) && existingStartTime.equals(session.getString("startdate"))) {
				continue;
			}
			
			AppConfig.Logger.logTagged("PPU", "Verify : Rescheduling session : " + session.getString("id") + " : " + session.getString("name"));
			
			scheduleNotification(context, eventId, session.getString("id"));
			createNotification(context, session.getString("id"), eventId);
		}
	}

	/**
	 * Enum to determine what kind of object is on the program
	 * 
	 */
	public static enum ProgramItemType {
		session,
		/**
		 * The enum name is plural, so toggleClickListener sends "exhibitor" to the API, while the
		 * local column is still "exhibitorsid".
		 */
		exhibitors,
		attendee,
		catalog;
	}

}

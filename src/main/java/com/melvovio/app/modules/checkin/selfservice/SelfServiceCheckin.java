/*
 * Adds a self-service check-in control to a screen, either as a cell in a view group or as an
 * action-bar menu item, and toggles the logged-in user's check-in state when it is used. Both
 * entry points apply the same gates: a check-in launcher must exist for the event, the user must
 * be logged in with a row holding id and scancode, and the checkinsettings row must hold a
 * self-service value other than "0" for the event or session. When a session id is given the
 * target is that session, otherwise the event. CheckinManager is built for that target and asked
 * whether the user's scancode is checked in, which decides whether the label offers check-out or
 * check-in. A tap calls checkOut or checkIn according to the current state, and the listener
 * callbacks relabel the control afterwards. For the menu path, the activity must pass item
 * selections to handleMenuItemSelected with the same ids it used to add the item.
 */
package com.melvovio.app.modules.checkin.selfservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.Cell;

public class SelfServiceCheckin {
	
	/**
	 * Builds the cell and wires its click listener, or returns without adding anything when any
	 * gate fails. With addToParent true it uses createCell, with either the theme-tinted check-in
	 * icon or the check-out/check-in drawable that matches the current state; otherwise it uses
	 * createListCell with separator styling. showLoading and useCheckInIcon are passed on to the
	 * listener.
	 */
	public static void addCheckinCell(ViewGroup parent, String eventId, String sessionId, FragmentActivity context, boolean addToParent, boolean showLoading, boolean useCheckInIcon) {
		if (!LauncherHelper.hasLauncherForEvent(LauncherHelper.checkIn, eventId)) 
			return;
		
		//fetch native checkin option
		if (!LoginChecker.isLoggedIn(context)) return;
		DataRow user = LoginChecker.getLoggedInUser((Context) context);
		// Both keys are required; scancode is the value CheckinManager checks against.
		if (!user.hasKey("id") || !user.hasKey("scancode")) return;
		String url;
		DataRow row = DatabaseHelper.queryFirst("checkinsettings", "eventid", eventId);
		// A null sessionId selects the event-level setting and a non-null one the session-level
		// setting; when no value comes back, the default "0" is used, which stops here.
		url = row.getString((sessionId == null) ? "selfserviceeventcheckin" : "selfservicesessioncheckin", "0");
		
		
		if(url.equals("0"))
			return;
		
		// Target type and id follow the same rule, for example sessionId "s1" gives ("session",
		// "s1") and a null sessionId gives ("event", eventId).
		CheckinManager checkinManager = new CheckinManager(context, sessionId == null ? "event" : "session", sessionId == null ? eventId : sessionId);
		// Here loggedIn means checked in; it picks the label and drawable below.
		boolean loggedIn = checkinManager.isCheckedIn(user.getString("scancode", null));
		
		Cell checkin;
		if (addToParent) {
			if (useCheckInIcon) {
				checkin = ViewStyler.createCell(parent, loggedIn ? Localization.getLocalizedValue(parent.getContext(),"checkin_label_check_out") : Localization.getLocalizedValue(parent.getContext(), "checkin_label_check_in"), null, ViewStyler.getIconDrawable(parent.getContext(), R.drawable.icon_checkin, ThemeColors.getColor("actionImageOverlayColor")));
			} else {
				checkin = ViewStyler.createCell(parent, loggedIn ? Localization.getLocalizedValue(parent.getContext(),"checkin_label_check_out") : Localization.getLocalizedValue(parent.getContext(), "checkin_label_check_in"), null, loggedIn ? parent.getResources().getDrawable(R.drawable.ic_checkout) : parent.getResources().getDrawable(R.drawable.ic_checkin));
			}
		}
		else {
			checkin = ViewStyler.createListCell(parent, loggedIn ? Localization.getLocalizedValue(parent.getContext(),"checkin_label_check_out") : Localization.getLocalizedValue(parent.getContext(), "checkin_label_check_in"), null, loggedIn ? parent.getResources().getDrawable(R.drawable.ic_checkout) : parent.getResources().getDrawable(R.drawable.ic_checkin));
			checkin.applySeparatorStyle();
		}
		
		// The listener keeps this cell so it can relabel it once the toggle completes.
		checkin.setOnClickListener(new CheckinClickListener(checkin, eventId, sessionId, context, showLoading, useCheckInIcon));
		
		checkin.setBackgroundDrawable(ViewStyler.getBackgroundDrawable());
	}
	
	/**
	 * Per-cell click handler holding the cell, the target ids and the display options; it creates
	 * one progress dialog lazily and reuses it on later clicks.
	 */
	private static class CheckinClickListener implements View.OnClickListener {
		private String eventId;
		private String sessionId;
		private Cell cell;
		private FragmentActivity activity;
		private boolean showLoading;
		private boolean useCheckInIcon;
		private ProgressDialog progressDialog;
		
		public CheckinClickListener(Cell cell, String eventId, String sessionId, FragmentActivity activity, boolean showLoading, boolean useCheckInIcon) {
			this.cell = cell;
			this.eventId = eventId;
			this.sessionId = sessionId;
			this.activity = activity;
			this.showLoading = showLoading;
			this.useCheckInIcon = useCheckInIcon;
		}
		
		/**
		 * The dialog is created on first use and shown again on later clicks; it cannot be
		 * cancelled, so the user waits for a callback.
		 */
		private void showProgress() {
			if (showLoading) {
			    if (progressDialog == null) {
			        progressDialog = new ProgressDialog(activity);
			        progressDialog.setMessage(Localization.getLocalizedValue(activity.getApplicationContext(),"general_alert_message_loading"));
			        progressDialog.setCancelable(false);
			    }
			    progressDialog.show();
			}
		}
		
		/**
		 * Dismisses only a dialog that is showing, so calls from several callbacks do nothing
		 * extra.
		 */
		private void hideProgress() {
			if (showLoading && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		public void onClick(final View v) {
			// The view stays disabled until one of the callbacks enables it again, which blocks
			// repeated taps while a request runs.
			v.setEnabled(false);
			if (!LoginChecker.isLoggedIn(activity)) {
				// No request is made when the user is logged out, so the view is enabled again at
				// once after opening login.
				openLogin(activity); 
				v.setEnabled(true);
			} else {
				showProgress();
				final DataRow user = LoginChecker.getLoggedInUser((Context) activity);
			    final CheckinManager checkinManager = new CheckinManager(activity,sessionId == null ? "event" : "session", sessionId == null ? eventId : sessionId);
			    // The current state picks the action: a checked-in scancode is checked out,
			    // otherwise it is checked in.
			    if (checkinManager.isCheckedIn(user.getString("scancode"))) {
			    	checkinManager.checkOut(user.getString("scancode"), new CheckinManager.CheckinListener() {
					    @Override
						public void onCheckinStatus(String scancode, boolean isCheckin) {
						    DataRow event = DatabaseHelper.queryFirst(sessionId == null ? "events" : "sessions", "id", sessionId == null ? eventId : sessionId);
						    String name = event.getString("name");
						    // State is read again after the change, so the tracked action and the
						    // new label reflect the resulting state rather than the action that
						    // was requested.
						    if (checkinManager.isCheckedIn(user.getString("scancode"))) {
						    	AnalyticsTracker.instance.trackAction("checkin", "session", scancode);
						    } else {
						    	AnalyticsTracker.instance.trackAction("checkout", "session", scancode);
						    }
						    boolean loggedIn = checkinManager.isCheckedIn(user.getString("scancode"));
						    cell.setText(loggedIn ? Localization.getLocalizedValue(cell.getContext(),"checkin_label_check_out") : Localization.getLocalizedValue(cell.getContext(), "checkin_label_check_in"));
						    if (useCheckInIcon) {
						    	Drawable checkInIcon = cell.getResources().getDrawable(R.drawable.icon_checkin);
						    	cell.setIcon(loggedIn ? checkInIcon : checkInIcon, true);
						    } else {
						    	cell.setIcon(loggedIn ? cell.getResources().getDrawable(R.drawable.ic_checkout) : cell.getResources().getDrawable(R.drawable.ic_checkin), false);
						    }
						    hideProgress();
						    v.setEnabled(true);
						}
						@Override
						public void onResult(String plantype, String result, String json) {
							// Shows the json payload as the dialog message, then hides the
							// progress dialog and enables the view.
							new AlertDialog.Builder(activity).setMessage(json).setPositiveButton(Localization.getLocalizedValue(activity, "general_alert_button_ok"), null).show();
							hideProgress();
						    v.setEnabled(true);
						}
						@Override
						public void onSuccess() {
							// Plain completion only releases the progress dialog and the view; the
							// label is not changed here.
							hideProgress();
						    v.setEnabled(true);
						}
					});
			    } else {
			    	// The check-in listener has the same callbacks as the check-out listener
			    	// above; only the call that triggers them differs.
			    	checkinManager.checkIn(user.getString("scancode"), new CheckinManager.CheckinListener() {
					    @Override
					    public void onCheckinStatus(String scancode, boolean isCheckin) {	
					    	DataRow event = DatabaseHelper.queryFirst(sessionId == null ? "events" : "sessions", "id", sessionId == null ? eventId : sessionId);
						    String name = event.getString("name");

						    if (checkinManager.isCheckedIn(user.getString("scancode"))) {
						    	AnalyticsTracker.instance.trackAction("checkin", "session", scancode);
						    } else {
						    	AnalyticsTracker.instance.trackAction("checkout", "session", scancode);
						    }
						    
						    boolean loggedIn = checkinManager.isCheckedIn(user.getString("scancode"));
						    cell.setText(loggedIn ? Localization.getLocalizedValue(cell.getContext(),"checkin_label_check_out") : Localization.getLocalizedValue(cell.getContext(), "checkin_label_check_in"));
						    if (useCheckInIcon) {
						    	Drawable checkInIcon = cell.getResources().getDrawable(R.drawable.icon_checkin);
						    	cell.setIcon(loggedIn ? checkInIcon : checkInIcon, true);
						    } else {
						    	cell.setIcon(loggedIn ? cell.getResources().getDrawable(R.drawable.ic_checkout) : cell.getResources().getDrawable(R.drawable.ic_checkin), false);
						    }
						    hideProgress();
						    v.setEnabled(true);
					    }
					    @Override
					    public void onResult(String plantype, String result, String json) {
							new AlertDialog.Builder(activity).setMessage(json).setPositiveButton(Localization.getLocalizedValue(activity, "general_alert_button_ok"), null).show();
							hideProgress();
						    v.setEnabled(true);
					    }
						@Override
						public void onSuccess() {
							hideProgress();
						    v.setEnabled(true);
						}
				    });
			    } 
            }
		}
	}
	
	/**
	 * Adds a check-in or check-out menu item under the same launcher, login and settings gates as
	 * the cell. Two further conditions add nothing: a myProfile launcher exists, or the session's
	 * meeting value is "1".
	 */
	public static void addCheckinMenuItem(Menu menu, MenuInflater inflater, String eventId, String sessionId, FragmentActivity activity) {
		if (!LauncherHelper.hasLauncherForEvent(LauncherHelper.checkIn, eventId)) return;
		
		if (LauncherHelper.hasLauncher(LauncherHelper.myProfile))
			return;
		
		//fetch native checkin option
		DataRow user = null;
		if (LoginChecker.isLoggedIn(activity)) {
			user = LoginChecker.getLoggedInUser(activity.getApplicationContext());	
		}
		
		if (user == null || !user.hasKey("id") || !user.hasKey("scancode")) return;
		
		String url;
		DataRow row = DatabaseHelper.queryFirst("checkinsettings", "eventid", eventId);
		url = row.getString((sessionId == null) ? "selfserviceeventcheckin" : "selfservicesessioncheckin", "0");

		
		if(url.equals("0"))
			return;
		
		// The size is read before the item is added, so it tells whether the new item is the first
		// in the menu.
		final int size = menu.size();
		if (sessionId != null) {
			DataRow session = DatabaseHelper.queryFirst("sessions", "id", sessionId);
			if (session.getString("meeting", "").equals("1")) return;
		}
		
			
		CheckinManager checkinManager = new CheckinManager(activity, sessionId == null ? "event" : "session", sessionId == null ? eventId : sessionId);
		boolean loggedIn = checkinManager.isCheckedIn(user.getString("scancode"));
		
		String title = loggedIn ? Localization.getLocalizedValue(activity.getApplicationContext(),"checkin_label_check_out") : Localization.getLocalizedValue(activity.getApplicationContext(), "checkin_label_check_in");
		MenuItem item = menu.add(0, MENUITEM_CHECKIN, 0, title);
		// As the first item it is shown in the action bar when there is room, with an icon tinted
		// by navigationColor; otherwise it is shown with text.
		if(size == 0) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setIcon(ViewStyler.getIconDrawable(activity, R.drawable.ic_checkin, ThemeColors.getColor("navigationColor")));
		} else {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}
	
	/**
	 * Item id shared by addCheckinMenuItem and handleMenuItemSelected; the switch ignores any
	 * other item id.
	 */
	private static final int MENUITEM_CHECKIN = 68434;
	
	/**
	 * Routes a selected check-in item: it opens login when the user is no longer logged in,
	 * otherwise it toggles the state.
	 */
	public static void handleMenuItemSelected(MenuItem item, final String eventId, final String sessionId, final FragmentActivity activity) {
		switch(item.getItemId()) {
		    case MENUITEM_CHECKIN: {   
		    	if (!LoginChecker.isLoggedIn(activity)) {
		    		openLogin(activity); 
		    	} else {
		    	    toggleCheckin(item, eventId, sessionId, activity);
		    	}
			    break;
		    }
		}
	}
	
	/**
	 * Starts the login screen for a result with request code 0, with the homebutton and restart
	 * extras set to true.
	 */
	private static void openLogin(Activity activity) {
		Intent intent = Login.createIntent(activity);
		intent.putExtra("homebutton", true);
		intent.putExtra("restart", true);
		activity.startActivityForResult(intent, 0);
	}
	
	/**
	 * Menu counterpart of the click listener. One listener serves both check-in and check-out, and
	 * only onCheckinStatus acts: it reads the state again to choose the tracked action and to
	 * retitle the item.
	 */
	private static void toggleCheckin(final MenuItem item, final String eventId, final String sessionId, final FragmentActivity activity) {
		final DataRow user = LoginChecker.getLoggedInUser((Context) activity);
	    final CheckinManager checkinManager = new CheckinManager(activity,sessionId == null ? "event" : "session", sessionId == null ? eventId : sessionId);
	    CheckinManager.CheckinListener checkinListener = new CheckinManager.CheckinListener() {
		    @Override
			public void onCheckinStatus(String scancode, boolean isCheckin) {
			    DataRow event = DatabaseHelper.queryFirst((sessionId == null) ? "events" : "sessions", "id", (sessionId == null) ? eventId : sessionId);
			    String name = event.getString("name");

			    // State is checked against the scancode the manager passes back, not read again
			    // from the user row.
			    boolean loggedIn = checkinManager.isCheckedIn(scancode);
			    if (loggedIn) {
			    	AnalyticsTracker.instance.trackAction("checkin", "session", scancode);
			    } else {
			    	AnalyticsTracker.instance.trackAction("checkout", "session", scancode);
			    }
			    
			    String title = loggedIn ? Localization.getLocalizedValue(activity.getApplicationContext(),"checkin_label_check_out") : Localization.getLocalizedValue(activity.getApplicationContext(), "checkin_label_check_in");
				item.setTitle(title);
			}
			@Override
			public void onResult(String plantype, String result, String json) {
			}
			@Override
			public void onSuccess() {
				
			}
		};
		
		// Same choice as for the cell: a checked-in user is checked out, otherwise checked in.
		if (checkinManager.isCheckedIn(user.getString("scancode"))) {
			checkinManager.checkOut(user.getString("scancode"), checkinListener);
		} else {
			checkinManager.checkIn(user.getString("scancode"), checkinListener);
		}
	}
	
}

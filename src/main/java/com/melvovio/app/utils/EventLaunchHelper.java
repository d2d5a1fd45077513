/*
 * Routes the user from an entry screen to an event screen, reading the events, app, launchers and
 * forms tables through DatabaseHelper. openEvents picks between the direct single-event path and
 * the multi-event path. openEvent decides whether a back button is shown and hands off to
 * openEventScreen. openEventScreen first lets showDataCapture divert to an unfinished data capture
 * form, and only when that returns false builds a launcher Intent through createLauncherIntent.
 * openEventScreen always finishes the calling Activity; openEvents finishes it only on its
 * multi-event path when the app row has an apptypeid.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.EventsLauncher;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherList;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.modules.launcher.WebLauncher;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.LoginChecker;

import java.util.List;

/**
 * Helper class for launching events from any Activity.
 * Encapsulates the openEvent/openEventScreen/showDataCapture logic.
 */
public class EventLaunchHelper {

    /**
     * Open events based on the number of configured events.
     * Handles 0, 1, or many events and sets up the correct Intent.
     */
	public static void openEvents(Activity activity, Intent intent) {
		// Both zero and one event rows take the direct path, opening whichever event row
		// queryFirst returns first with no events list in between.
		if(DatabaseHelper.countRows("events") == 1 || DatabaseHelper.countRows("events") == 0) {
			openEvent(activity, intent, DatabaseHelper.queryFirst("events").getString("id"));
		} else {
            // For any other count, navigation happens only if the app row for AppConfig.appId has
            // an apptypeid; otherwise nothing is started and the calling Activity stays open.
            DataRow start =
                    DatabaseHelper.queryFirst("app", "id", AppConfig.appId);
			if(start.hasValue("apptypeid")) {

				Intent intent2;
				// A passed eventid skips the events list: that event's launcherview picks the
				// launcher class, and type and typeid carry the event id. Without one, the user
				// lands on EventsLauncher.
				if(intent.hasExtra("eventid")) {
					DataRow row = DatabaseHelper.queryFirst("events", "id", intent.getStringExtra("eventid"));

					intent2 = createLauncherIntent(activity, row.getString("launcherview", ""), intent.getStringExtra("eventid"));
					intent2.putExtra("type", "eventid");
					intent2.putExtra("typeid", intent.getStringExtra("eventid"));
				} else {
					intent2 = new Intent(activity, EventsLauncher.class);
				}

				// Extras are copied onto whichever Intent was chosen; eventid is repeated here
				// because the EventsLauncher Intent did not get it from createLauncherIntent.
				if(intent.hasExtra("eventid")) intent2.putExtra("eventid", intent.getStringExtra("eventid"));
				if(intent.hasExtra("linktomodule")) intent2.putExtra("linktomodule", intent.getStringExtra("linktomodule"));
				if(intent.hasExtra("notification")) intent2.putExtra("notification", intent.getStringExtra("notification"));

				// With several events the back button is shown, and the title extra is set to the
				// event's name only when an eventid was passed.
				if(DatabaseHelper.countRows("events") > 1) {
					intent2.putExtra(BaseFragment.EXTRA_SHOW_BACK, true);

					if(intent.hasExtra("eventid")) {
						DataRow row = DatabaseHelper.queryFirst("events", "id", intent.getStringExtra("eventid"));

						intent2.putExtra("title", row.getString("name"));
					}
				}

                // Finishing after startActivity removes the entry screen from the back stack.
                activity.startActivity(intent2);
                activity.finish();
			}
		}
	}

    /**
     * Create a launcher Intent based on the launcher view type.
     */
	public static Intent createLauncherIntent(Activity activity, String type, String eventid) {
		// initPubNub runs for the event each time a launcher Intent is built, before the class is
		// chosen, so callers get this side effect even if they discard the Intent.
		TCApplication.initPubNub(eventid);

		Intent intent = null;
		// Branch order sets precedence: web and tile win first, then AppConfig.slideInEnabled
		// forces the drawer over list and the default. E.g. type "list" with slideInEnabled true
		// yields LauncherDrawer; type "" with it false yields Launcher.
		if(type.equals("web")) {
			intent = new Intent(activity, WebLauncher.class);
		} else if(type.equals("tile")) {
			intent = new Intent(activity, TileLauncher.class);
		} else if(AppConfig.slideInEnabled || type.equals("slidein")) {
			intent = new Intent(activity, LauncherDrawer.class);
		} else if(type.equals("list")) {
			intent = new Intent(activity, LauncherList.class);
		} else {
			intent = new Intent(activity, Launcher.class);
		}
		intent.putExtra("eventid", eventid);

		return intent;
	}

    /**
     * Check for a data capture module (moduletypeid 99).
     * If found and not completed, navigate to it and return true.
     * If the app has only one event, show back button = false.
     */
	public static boolean showDataCapture(Activity activity, String eventid) {
        if (DatabaseHelper.countRows("launchers", "moduletypeid = \"99\" AND eventid", eventid) > 0) {
            SharedPreferences prefs = LoginChecker.getPreferences(activity, eventid);
            // Missing preferences count as not completed ("0"), so the form is shown.
            String active = (prefs != null ? prefs.getString("datacapturemodulecompleted", "0") : "0");

            if (active.equals("0")) {
                DataRow launcher = DatabaseHelper.queryFirst("launchers", "moduletypeid = \"99\" AND eventid", eventid);
                DataRow form = DatabaseHelper.queryFirst("forms", "launcherid", launcher.getString("id"));

                Intent intent = new Intent();

                String launcherUrl = UrlBuilder.buildUrl(activity, launcher, true);
                // The device id is added as a udid parameter joined with a leading &.
                launcherUrl += "&udid=" + DeviceUtils.getDeviceId(activity);

                intent.putExtra("launcherid", launcher.getString("id"));
                intent.putExtra("formid", form.getString("id"));
                intent.putExtra("url", launcherUrl);

                // Only one event: hide the back button.
                if (DatabaseHelper.countRows("events") == 1)
                    intent.putExtra(BaseFragment.EXTRA_SHOW_BACK, false);

                // Native forms need a first screen (order_value 0) with at least one field; if
                // either is missing the method returns false and openEventScreen goes on to the
                // event launcher.
                if (form.getString("displaytype", "").equals("native")) {
                    DataRow screen = DatabaseHelper.queryFirst("formscreens", "order_value == '0' AND formscreens.formid", form.getString("id"));

                    if (screen != null && screen.hasValue("id")) {
                        // Adding 0 to order_value makes SQLite sort numerically, so "10" comes
                        // before "9" in this descending order instead of after.
                        List<DataRow> fields = DatabaseHelper.queryAllOrdered("formfields", "formscreenid", screen.getString("id"), "order_value +0 DESC");

                        if(fields != null && !fields.isEmpty()) {
                            // Set the eventid before opening the native form
                            if (!TextHelper.isBlank(eventid))
                                CurrentEvent.getInstance().setEventId(activity.getApplicationContext(), eventid);

                            // The cast requires the calling Activity to be a FragmentActivity; a
                            // plain Activity fails here with ClassCastException.
                            FormNavigator.navigateToClassName((FragmentActivity) activity, intent, FormNavigator.NATIVE_FORM_TARGET, form.getString("title"));
                        }
                        else {
                            return false;
                        }
                    } else {
                        return false;
                    }

                } else {
                    // Set the eventid before opening the web form
                    if (!TextHelper.isBlank(eventid))
                        CurrentEvent.getInstance().setEventId(activity.getApplicationContext(), eventid);

                    intent.putExtra("url", launcherUrl);
                    FormNavigator.navigateToClassName((FragmentActivity) activity, intent, FormNavigator.WEB_FORM_TARGET, form.getString("title"));
                }

                // True tells openEventScreen a form was opened, so it finishes the caller instead
                // of starting a launcher.
                return true;
            }
        }

        return false;
    }

    /**
     * Open an event. Handles loopdapp vs non-loopdapp behavior.
     */
    public static void openEvent(Activity activity, Intent i, String localEventId) {
        // In loopdapp builds the back button is shown unless the app's initialbrandscreen is
        // "eventdetail"; otherwise it is shown only with more than one event. E.g. a non-loopdapp
        // build with 3 events gets showback true.
        boolean showback = false;
		if(activity.getResources().getBoolean(R.bool.loopdapp)) {
            DataRow app = DatabaseHelper.queryFirst("app", "id", AppConfig.appId);
            String initial = app.getString("initialbrandscreen", "");

            if(initial.equals("eventdetail")) {
            } else {
                showback = true;
            }
		} else {
            if(DatabaseHelper.countRows("events") > 1) {
                showback = true;
            }
        }

        openEventScreen(activity, i, localEventId, showback);
    }

    /**
     * Open a specific event screen. If a datacapture module exists, navigate
     * to it and finish(). Otherwise open the launcher for the event.
     */
    public static void openEventScreen(Activity activity, Intent i, String localEventId, boolean showBack) {
        // The data capture form takes priority; once it opens, the caller is finished and no
        // launcher is started.
        if (showDataCapture(activity, localEventId)) {
            activity.finish();
            return;
        }

        DataRow row = DatabaseHelper.queryFirst("events", "id", localEventId);

        String type = row.getString("launcherview", "");

        Intent intent = createLauncherIntent(activity, type, localEventId);
        intent.putExtra(BaseFragment.EXTRA_SHOW_BACK, showBack);

        // Outside loopdapp builds the launcher starts a fresh task, clearing earlier activities so
        // back leaves the app instead of returning to the entry screen.
        if(!activity.getResources().getBoolean(R.bool.loopdapp)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        if(hasLauncherForEvent(localEventId)) {
        }

        intent.putExtra("eventid", localEventId);

        // Only linktomodule and notification are forwarded from the incoming Intent; its other
        // extras are not carried over.
        if(i.hasExtra("linktomodule")) intent.putExtra("linktomodule", i.getStringExtra("linktomodule"));
        if(i.hasExtra("notification")) intent.putExtra("notification", i.getStringExtra("notification"));

        activity.startActivity(intent);
        activity.finish();
    }

	public static boolean hasLauncherForEvent(String id) {
		// True when the event has at least one launcher row with moduletypeid "101".
		return DatabaseHelper.countRows("launchers", "moduletypeid = \"101\" AND eventid", id) > 0;
	}

	/**
	 * Checks if there is a {@link Launcher} module of given launcherTypeId in given event
	 * @return true if a {@link com.melvovio.app.modules.launcher.Launcher} is found
	 */
	public static boolean hasLauncherOfType(String eventId, String launcherTypeId) {
		// The type id is concatenated into the condition text as given, so it must be something
		// that reads as a valid SQL value there, such as a plain number.
		return DatabaseHelper.countRows("launchers", "moduletypeid = " + launcherTypeId + " AND eventid", eventId) > 0;
	}
}

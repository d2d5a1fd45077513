package com.melvovio.app.utils.timeout;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.List;

/**
 * Ends the user session and resets the app timestamp for events whose login settings have timeout
 * enabled.
 */
public class TimeoutHelper {

    /**
     * Clears all user sessions of timeout enabled events and clears all event data
     *
     * @param context The context
     */
    public static void resetAllTimeouts(Context context) {

        // Get all events with timeout enabled
        List<DataRow> loginsettings = DatabaseHelper.queryAll("loginsettings", "timeoutenabled ", "1");
        // Rows without an eventid are skipped. leaveScreen runs once per matching event, so a
        // launcher context may be relaunched several times.
        for (DataRow settingsRow : loginsettings) {
            if (settingsRow.has("eventid")) {
                clearEventData(context, settingsRow.getString("eventid"));

                // return to home screen
                leaveScreen(context, settingsRow.getString("eventid"));
            }
        }
    }

    /**
     * Clears the user session and all event data
     *
     * @param context The context
     * @param eventId The id of the event to reset
     */
    public static void resetTimeout(Context context, String eventId) {
        if (eventId != null) {
            clearEventData(context, eventId);

            // return to home screen
            leaveScreen(context, eventId);
        }
    }

    /**
     * Clears all event data
     *
     * @param context The context
     * @param eventId The id of the event to reset
     */
    private static void clearEventData(Context context, String eventId) {
        DataRow event = DatabaseHelper.queryFirst("events", "id", eventId);

        // Reset app timestamp
        if (event.has("appid")) {
            ContentValues values = new ContentValues();
            values.put("timestamp", "0");
            DatabaseHelper.updateRow("app", values, "id = ?", new String[]{event.getString("appid")});
        }

        // Clear user session
        LoginChecker.clearSession(context, eventId);
    }

    /**
     * Return to the initial launcher screen
     *
     * @param context The context
     */
    private static void leaveScreen(Context context, String eventId) {

        // With no attached activity nothing can be closed now, so a per-event flag is stored for
        // later.
        if (TCApplication.isActivityAttached()) {
            if (context instanceof BaseLauncher) {
                ((BaseLauncher) context).relaunch(null);
            } else if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // The calling activity receives 415 in onActivityResult when a timeout closes this
                // screen.
                activity.setResult(415);
                activity.finish();
            }
        } else {
            PrefsHelper.TimeoutLogoutStore.setTimeoutLogout(context, eventId, true);
        }
    }
}

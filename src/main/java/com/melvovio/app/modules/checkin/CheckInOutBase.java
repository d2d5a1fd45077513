/*
 * Validates a scanned code against an event's check-in rules, records a check-in or check-out
 * locally, and when possible sends it to the server, writing the outcome as a "result" string (and
 * sometimes "error") into the passed DataRow. queueCheckIn and queueCheckOut start a background
 * task with a progress dialog, and this fragment acts as that task's owner and listener.
 * processCheckIn and processCheckOut take the same path: read the event's checkinsettings row,
 * apply restriction checks, insert the record through CheckinManager, then either stop early
 * (device offline or offline usage mode) or send it with CheckInSync and map the response status
 * to a result.
 */
package com.melvovio.app.modules.checkin;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.selfservice.CheckInSync;
import com.melvovio.app.modules.checkin.selfservice.CheckinManager;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.PrefsHelper.OfflineCheckinStore;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.AppConfig.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class CheckInOutBase extends BaseFragment implements
        BackgroundTaskUtil.BackgroundTaskListener {

    protected void queueCheckIn(Object data) {
        // Only one task with this id may run at a time; a call made while it runs is ignored, and
        // its data is neither queued nor given a result.
        if (!BackgroundTaskUtil
                .isTaskRunning("TASK_CHECK_IN_OUT")) {
            BackgroundTaskUtil.executeTaskWithDialogAndOwner(this, this,
                    "TASK_CHECK_IN_OUT",
                    data,
                    Localization.getLocalizedValue(getContext(), "photosharer_alert_message_uploading"));
        }
    }

    /**
     * Starts the same task id as queueCheckIn, so a check-out is dropped while a check-in task
     * runs, and anything that tells the two apart must travel inside data.
     */
    protected void queueCheckOut(Object data) {
        if (!BackgroundTaskUtil
                .isTaskRunning("TASK_CHECK_IN_OUT")) {
            BackgroundTaskUtil.executeTaskWithDialogAndOwner(this, this,
                    "TASK_CHECK_IN_OUT",
                    data,
                    Localization.getLocalizedValue(getContext(), "photosharer_alert_message_uploading"));
        }
    }

    /**
     * Nothing is prepared before the task starts.
     */
    @Override
    public void onPreTask(String taskId) {

    }

    /**
     * A cancelled task leaves data untouched, so no "result" is written for it.
     */
    @Override
    public void onCancelTask(String taskId, Object data) {

    }

    /**
     * Expects data to carry a "scancode"; every path ends by putting a "result" into data.values,
     * and any exception is logged and turned into RESULT_FAILED.
     */
    protected void processCheckIn(String itemtype, String itemid,
                                  DataRow data) {
        try {
            DataRow settings = DatabaseHelper.queryFirst("checkinsettings",
                    "eventid",
                    CurrentEvent
                            .getInstance().getEventId());
            // A missing flag counts as "0"; only the exact string "1" turns on the event-level
            // restriction used for non-session items.
            String itemRestriction = settings.getString("restrict", "0");
            boolean isRestricted = itemRestriction.equals("1");

            // Read once here for the restriction checks; the later branches query the store again
            // instead of reusing this value.
            boolean offlineUsage = OfflineCheckinStore.isOfflineUsage(
                    getContext(), CurrentEvent.getInstance().getEventId());
            if (itemtype.equals("session")) {
                DataRow session = DatabaseHelper.queryFirst("sessions", "id",
                        itemid);

                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                try {

                    // A missing or zero percentage disables the cutoff; a non-numeric value throws
                    // NumberFormatException, which the inner catch does not handle, so the outer
                    // catch yields RESULT_FAILED.
                    int percentage = Integer.parseInt(settings.getString("sessionlastallowedcheckinpercentage", "0"));
                    if (percentage > 0) {

                        Date start = sdf.parse(session.getString("startdate"));
                        Date end = sdf.parse(session.getString("enddate"));
                        long startSeconds = TimeUnit.MILLISECONDS.toSeconds(start.getTime());
                        long endSeconds = TimeUnit.MILLISECONDS.toSeconds(end.getTime());

                        long sessionInterval = endSeconds - startSeconds;
                        // Integer division: a session from 10:00:00 to 11:00:00 lasts 3600 s,
                        // giving 36 s per percent, so a 25 percent setting yields a 900 s cutoff;
                        // a 150 s session gives only 1 s per percent.
                        long intervalInPercentage = sessionInterval / 100;

                        long checkinStartTime = intervalInPercentage * percentage;

                        long currenttime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                        // Elapsed seconds since the session start are compared with the cutoff: in
                        // the example, a scan at 10:15:00 or later is refused, and a scan before
                        // the start has negative elapsed time and passes.
                        if (currenttime - startSeconds >= checkinStartTime) {
                            data.values.put("result", "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED");
                            return;
                        }
                    }
                } catch (ParseException e) {

                }

                // If either date fails to parse, the cutoff check is skipped and processing
                // continues here; only the session's own flag matters in this branch, not the
                // event-level one.
                boolean sessionRestricted = (session.getString(
                        "restrict", "0").equals("1"));

                // These registrant checks run only when the session is restricted and the event is
                // in offline usage mode.
                if (sessionRestricted && offlineUsage) {
                    // restricted session: the scanned code must belong to a
                    // known registrant.
                    DataRow registrant = CheckinManager.findRegistrantByScanCode(data.getString("scancode"));

                    // A registrant row without an "id" means the scan code matched no one.
                    if (!registrant.hasValue("id")) {
                        data.values
                                .put("result", "RESULT_INVALID_REGISTRANT");
                        return;
                    }

                    // check that registrant has access within this event.
                    if (DatabaseHelper
                            .countRows("personal_download",
                                    "eventid = ? AND registrantid = ? AND isdeleted = 0",
                                    new String[] {
                                            CurrentEvent.getInstance()
                                                    .getEventId(), registrant.getString("id") }) == 0) {
                        // Reached when no non-deleted personal_download row links this registrant
                        // to the current event.
                        data.values.put("result", "RESULT_ACCESS_DENIED");
                        return;
                    }
                }
            } else {
                // For non-session items the event-level flag applies regardless of offline usage,
                // and only the registrant's existence is checked.
                if (isRestricted) {
                    DataRow registrant = CheckinManager.findRegistrantByScanCode(data.getString("scancode"));

                    if (!registrant.hasValue("id")) {
                        data.values
                                .put("result", "RESULT_INVALID_REGISTRANT");
                        return;
                    }
                }
            }

            // The check-in is stored locally before any network attempt, so it remains even if
            // sending fails; the returned id is used to read the row back for sending.
            String localCheckInId = new CheckinManager(getContext()
                    .getApplicationContext(), itemtype, itemid)
                    .insertCheckin(data.getString("scancode"));

            // Without a connection, success is reported from the local record alone.
            if (!AppUtils.isOnline(getContext())) {
                data.values.put("result", "RESULT_CHECK_IN_SUCCESS");
                return;
            }

            // In offline usage mode the record is only kept locally and is reported as a success
            // without contacting the server.
            if (OfflineCheckinStore.isOfflineUsage(getContext(),
                    CurrentEvent.getInstance().getEventId())) {
                data.values.put("result", "RESULT_CHECK_IN_SUCCESS");
                return;
            }
            DataRow checkin = DatabaseHelper.queryFirst("checkins",
                    "id", localCheckInId);

            CheckInSync checkInSync = new CheckInSync();
            Bundle resultBundle = checkInSync.sendCheckIn(
                    getContext().getApplicationContext(), localCheckInId, checkin);

            // A null response counts as success only if offline usage is enabled at this moment;
            // otherwise it fails.
            if (resultBundle == null) {
                if (OfflineCheckinStore.isOfflineUsage(getContext(),
                        CurrentEvent.getInstance().getEventId()))
                    data.values.put("result", "RESULT_CHECK_IN_SUCCESS");
                else
                    data.values.put("result", "RESULT_FAILED");
                return;
            }

            String statusCode = resultBundle.getString("status", "");

            // A response without a status cannot be classified.
            if (TextHelper.isBlank(statusCode)) {
                data.values.put("result", "RESULT_FAILED");
                return;
            }

            // A 200 may still report that this code was already checked in, which gets its own
            // result instead of success.
            if ("200".equals(statusCode)) {
                boolean alreadyCheckedIn = resultBundle.getBoolean(
                        "alreadycheckedin", false);
                if (alreadyCheckedIn) {
                    data.values.put("result", "RESULT_ALREADY_CHECK_IN");
                    return;
                }
                data.values.put("result", "RESULT_CHECK_IN_SUCCESS");
                return;
            } else if ("400".equals(statusCode)) {

                // The server's error message is passed on next to the failure result.
                data.values.put("result", "RESULT_FAILED");
                data.values.put("error", resultBundle.getString("error"));
                return;
            }

        } catch (Exception e) {
            // After logging, control falls through to the fallback failure below.
            Logger.logTagged("CheckIn Search",
                    "Error while doing checkIn : " + e.getMessage());
        }
        // Reached after an exception or for any status other than 200 and 400, for example "500".
        data.values.put("result", "RESULT_FAILED");
    }

    /**
     * Same validation and sending path as processCheckIn, but with no percentage cutoff, and a 200
     * response always means success.
     */
    protected void processCheckOut(String itemtype, String itemid,
                                   DataRow data) {
        try {
            DataRow settings = DatabaseHelper.queryFirst("checkinsettings",
                    "eventid",
                    CurrentEvent
                            .getInstance().getEventId());
            String itemRestriction = settings.getString("restrict", "0");
            boolean isRestricted = itemRestriction.equals("1");

            boolean offlineUsage = OfflineCheckinStore.isOfflineUsage(
                    getContext(), CurrentEvent.getInstance().getEventId());
            if (itemtype.equals("session")) {
                DataRow session = DatabaseHelper.queryFirst("sessions", "id",
                        itemid);
                boolean sessionRestricted = (session.getString(
                        "restrict", "0").equals("1"));

                if (sessionRestricted && offlineUsage) {
                    // restricted session: the scanned code must belong to a
                    // known registrant.
                    DataRow registrant = CheckinManager.findRegistrantByScanCode(data.getString("scancode"));
                    if (!registrant.hasValue("id")) {
                        data.values
                                .put("result", "RESULT_INVALID_REGISTRANT");
                        return;
                    }

                    // check that registrant has access within this event.
                    if (DatabaseHelper
                            .countRows("personal_download",
                                    "eventid = ? AND registrantid = ? AND isdeleted = 0",
                                    new String[] {
                                            CurrentEvent.getInstance()
                                                    .getEventId(), registrant.getString("id") }) == 0) {
                        data.values.put("result", "RESULT_ACCESS_DENIED");
                        return;
                    }
                }
            } else {
                if (isRestricted) {
                    DataRow registrant = CheckinManager.findRegistrantByScanCode(data.getString("scancode"));

                    if (!registrant.hasValue("id")) {
                        data.values
                                .put("result", "RESULT_INVALID_REGISTRANT");
                        return;
                    }
                }
            }

            // The check-out is stored in the same "checkins" table, read back from it, and sent
            // through the same sendCheckIn call used for check-ins.
            String localCheckOutId = new CheckinManager(getContext()
                    .getApplicationContext(), itemtype, itemid)
                    .insertCheckout(data.getString("scancode"));

            // As with check-ins, the locally stored record is reported as a success when the
            // device has no connection.
            if (!AppUtils.isOnline(getContext())) {
                // Check if we offline
                data.values.put("result", "RESULT_CHECK_OUT_SUCCESS");
                return;
            }

            // In offline usage mode the stored record is reported as a success without contacting
            // the server.
            if (OfflineCheckinStore.isOfflineUsage(getContext(),
                    CurrentEvent.getInstance().getEventId())) {
                data.values.put("result", "RESULT_CHECK_OUT_SUCCESS");
                return;
            }
            DataRow checkout = DatabaseHelper.queryFirst("checkins",
                    "id", localCheckOutId);
            CheckInSync checkInSync = new CheckInSync();
            Bundle resultBundle = checkInSync.sendCheckIn(
                    getContext().getApplicationContext(), localCheckOutId, checkout);
            // A null response counts as success only if offline usage is enabled at this moment;
            // otherwise it fails.
            if (resultBundle == null) {
                if (OfflineCheckinStore.isOfflineUsage(getContext(),
                        CurrentEvent.getInstance().getEventId()))
                    data.values.put("result", "RESULT_CHECK_OUT_SUCCESS");
                else
                    data.values.put("result", "RESULT_FAILED");
                return;
            }

            String statusCode = resultBundle.getString("status", "");

            // A response without a status cannot be classified.
            if (TextHelper.isBlank(statusCode)) {
                data.values.put("result", "RESULT_FAILED");
                return;
            }

            if ("200".equals(statusCode)) {
                data.values.put("result", "RESULT_CHECK_OUT_SUCCESS");
                return;
            } else if ("400".equals(statusCode)) {

                // The server's error message is passed on next to the failure result.
                data.values.put("result", "RESULT_FAILED");
                data.values.put("error", resultBundle.getString("error"));
                return;
            }

        } catch (Exception e) {
            Logger.logTagged("CheckIn Search",
                    "Error while doing checkOut : " + e.getMessage());
        }
        // Reached after an exception or for any status other than 200 and 400.
        data.values.put("result", "RESULT_FAILED");
    }

}

/*
 * Uploads locally stored check-in and check-out rows to the server, saves the returned registrant,
 * seating, category and check-in data into the local database, and reports each outcome to a
 * listener on the main thread. startCheckIn starts a worker thread that calls sendCheckIn; the
 * status in the returned Bundle decides whether the success or the error handler gets the message,
 * and both handlers then start a CheckinCountTask. syncCheckIns replays every unsynced row on one
 * thread, sending an upload or a delete request depending on its deleted flag. The static settings
 * and checkinType fields are rewritten by every sendCheckIn call, so concurrent uploads share
 * them.
 */
package com.melvovio.app.modules.checkin.selfservice;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInSync {

    /**
     * Loaded from checkinsettings for the current event at the start of each upload and kept
     * between calls.
     */
    private static DataRow settings;

    /**
     * Decides where a returned registrant is stored; it keeps whatever value the last upload read.
     */
    private static String checkinType = "fastscan";

    /**
     * Returns at once; the listener may be null, as it is for rows replayed by
     * syncPendingCheckIns, and both handlers check for that.
     */
    public static void startCheckIn(final Context context, final String checkinId, final CheckinManager.CheckinListener listener) {
        CheckInRequestThread requestThread = new CheckInRequestThread(context, checkinId, listener);
        requestThread.start();
    }

    /**
     * Runs one check-in or check-out upload off the caller's thread and reports the outcome
     * through two handlers bound to the main thread.
     */
    private static class CheckInRequestThread extends Thread {

        private String checkinId;
        private Context context;
        private CheckinManager.CheckinListener listener;
        /**
         * Gets status 200 results and the offline fallback, while errorHandler gets status 400
         * results and exceptions raised while the device is online.
         */
        private SuccessHandler successHandler;
        private ErrorHandler errorHandler;

        public CheckInRequestThread(Context context, String checkinId, CheckinManager.CheckinListener listener) {
            this.context = context;
            this.checkinId = checkinId;
            this.listener = listener;
            // The handlers created below bind to the main looper, so their messages are handled on
            // the main thread whichever thread builds this object.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            successHandler = new SuccessHandler(context, listener);
            errorHandler = new ErrorHandler(context, listener);

        }

        @Override
        public void run() {
            super.run();

            DataRow checkin = DatabaseHelper.queryFirst("checkins", "id", checkinId);

            try {
                // A null result means the row was already synced or the server sent a blank
                // response, and in that case the listener is never called.
                Bundle result = sendCheckIn(context, checkinId, checkin);

                if (result != null) {
                    Message msg = new Message();

                    // Statuses other than "200" and "400", and a Bundle with no status at all,
                    // produce no message.
                    String status = result.getString("status", "");

                    if (!TextHelper.isBlank(status)) {
                        if ("200".equals(status)) {
                            msg.setData(result);

                            successHandler.sendMessage(msg);
                        } else if ("400".equals(status)) {
                            msg.setData(result);

                            errorHandler.sendMessage(msg);
                        }
                    }
                }
            } catch (Exception e) {
                if (AppUtils.isOnline(context)) {
                    Message msg = new Message();
                    Bundle result = new Bundle();

                    result.putString("id", checkinId);
                    result.putBoolean("offline", true);
                    result.putString("scancode", checkin.getString("scancode"));

                    result.putString("error", e.getLocalizedMessage());

                    msg.setData(result);
                    errorHandler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    Bundle result = new Bundle();
                    result.putString("id", checkinId);
                    result.putBoolean("offline", true);
                    result.putString("scancode", checkin.getString("scancode"));

                    msg.setData(result);
                    successHandler.sendMessage(msg);
                }
            }

        }
    }

    /**
     * Performs the network call and the database writes on the calling thread. It returns null for
     * a synced row or a blank response. Otherwise it returns a Bundle with id and scancode, plus
     * status 200 or 400 when the server sent one of those codes. It throws JSONException for
     * malformed replies.
     */
    public static Bundle sendCheckIn(Context context, String checkinId, DataRow checkin) throws JSONException {
        Bundle result2 = null;

        if (checkin.getString("synced", "").equals("1")) {
            //do nothing
        } else {
            // The time column holds epoch milliseconds, because new Date(long) expects them; a
            // missing or non-numeric value throws NumberFormatException, which run() catches.
            long timeStamp = Long.valueOf(checkin.getString("time"));

            settings = DatabaseHelper.queryFirst("checkinsettings", "eventid", CurrentEvent.getInstance().getEventId());

            // When the column is absent the type falls back to fastscan, so registrants go through
            // the normal save.
            checkinType = settings.getString("checkintype", "fastscan");

            List<NameValuePair> pairs = new ArrayList<>();

            pairs.add(new BasicNameValuePair("scancode", checkin.getString("scancode")));
            pairs.add(new BasicNameValuePair("parenttype", checkin.getString("parenttype")));
            pairs.add(new BasicNameValuePair("parentid", checkin.getString("parentid")));
            pairs.add(new BasicNameValuePair("timestamp", DateUtils2.formatUtc(new Date(timeStamp), "yyyy-MM-dd HH:mm:ss")));

            // Only the exact action "checkin" uses the check-in endpoint; any other value,
            // including a missing one, is sent as a checkout.
            String function = checkin.getString("action", "").equals("checkin") ? "checkin/checkinRegistrant" : "checkin/checkoutRegistrant";

            String result = ApiClient.request(function, pairs, context);

            if (!TextHelper.isBlank(result)) {
                JSONObject parsed = new JSONObject(result);

                result2 = new Bundle();
                result2.putString("id", checkinId);

                // getString throws JSONException when the reply has no status field.
                if (parsed.getString("status").equals("200")) {
                    JSONObject data = parsed.getJSONObject("data");

                    if (data.has("registrant")) {
                        JSONObject registrant = data.getJSONObject("registrant");

                        if (registrant.has("id")) {
                            registrant.getString("id");
                        }

                        // Compared without regard to case, so a value such as
                        // "ScanWithDetailPages" also sends the registrant to tmp_registrant
                        // instead of the normal save.
                        if (!checkinType.equalsIgnoreCase("scanwithdetailpages")) {
                            JsonSyncHelper.saveRegistrant(registrant);
                        } else {
                            JsonSyncHelper.insertObject("tmp_registrant", registrant);
                        }
                    }

                    if (data.has("registranteseatingdata")) {
                        JSONArray eseatingdata = data.getJSONArray("registranteseatingdata");

                        // The clause has one placeholder per listed column, in the same order:
                        // registrant, table and seat number.
                        String[] args = new String[]{"registrantid", "tableid", "seatnumber"};

                        JsonSyncHelper.insertAll("registranteseatingdata", eseatingdata, "registrantid =? AND tableid =? AND seatnumber=?", args);
                    }

                    if (data.has("metavalues")) {
                        JSONArray metavalues = data.getJSONArray("metavalues");

                        // Meta values are inserted without a match clause, unlike seating data and
                        // categories.
                        JsonSyncHelper.insertAll("registrantmetavalue", metavalues);
                    }

                    if (data.has("categories")) {
                        JSONArray categories = data.getJSONArray("categories");

                        String[] args = new String[]{"registrantid", "categoryid"};

                        JsonSyncHelper.insertAll("registrantcategory", categories, "registrantid =? AND categoryid =?", args);
                    }

                    if (data.has("checkin")) {
                        // The server's alreadycheckedin flag counts as true only when it equals 1;
                        // when it is absent or 0 the Bundle gets false.
                        JSONObject checkin2 = data.getJSONObject("checkin");

                        // The server id is moved to server_id and id is replaced with the local
                        // id, so the stored row keeps its local key. DeleteCheckInThread later
                        // sends server_id to the delete endpoint.
                        checkin2.put("server_id", checkin2.getString("id"));

                        checkin2.put("id", checkinId);

                        // The action and ischeckin fields are forced whatever the server sent, and
                        // synced "1" makes later syncs skip the row.
                        checkin2.put("action", "checkin");

                        checkin2.put("ischeckin", "1");
                        checkin2.put("synced", "1");

                        //here you get an indication if this person was checked before at a certain time

                        result2.putBoolean("alreadycheckedin", checkin2.optInt("alreadycheckedin", 0) == 1);

                        JsonSyncHelper.insertObject("checkins", checkin2);
                    }

                    // When a reply holds both objects, the checkout is written after the check-in
                    // under the same local id.
                    if (data.has("checkout")) {
                        JSONObject checkin2 = data.getJSONObject("checkout");

                        checkin2.put("server_id", checkin2.getString("id"));

                        checkin2.put("id", checkinId);

                        checkin2.put("action", "checkout");
                        checkin2.put("ischeckin", "0");
                        checkin2.put("synced", "1");

                        JsonSyncHelper.insertObject("checkins", checkin2);

                    }

                    result2.putString("status", "200");
                    result2.putString("scancode", checkin.getString("scancode"));
                } else if (parsed.getString("status").equals("400")) {
                    result2.putString("status", "400");
                    result2.putString("error", parsed.getString("error"));

                    // A rejected scan is removed locally so syncPendingCheckIns never retries it;
                    // the error text reaches the listener through ErrorHandler.
                    DatabaseHelper.deleteWhereEquals("checkins", "id", checkinId);
                }

                // For any other status this Bundle holds only id and scancode, so run() sends no
                // message.
                result2.putString("scancode", checkin.getString("scancode"));

            }
        }

        return result2;
    }

    /**
     * Reports a scan to onCheckinStatus on the main thread, then refreshes counts even when no
     * listener is set.
     */
    private static class SuccessHandler extends Handler {

        Context context;
        CheckinManager.CheckinListener listener;

        public SuccessHandler(Context context, CheckinManager.CheckinListener listener) {
            super(Looper.getMainLooper());
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg != null && listener != null) {
                Bundle data = msg.getData();

                if (data != null) {
                    listener.onCheckinStatus(data.getString("scancode"), data.getBoolean("alreadycheckedin", false));
                }
            }

            if (context != null) {
                new CheckinCountTask(context).execute();
            }

        }
    }

    /**
     * Runs on the calling thread, using the device's current time as the checkout time. A null or
     * non-JSON response raises an exception, which is only logged.
     */
    public static void checkOutAll(Context context, String parentType, String parentId) {
        long timestamp = new Date().getTime();

        List<NameValuePair> nameValuePairList = new ArrayList<>();

        nameValuePairList.add(new BasicNameValuePair("parenttype", parentType));
        nameValuePairList.add(new BasicNameValuePair("parentid", parentId));
        nameValuePairList.add(new BasicNameValuePair("timestamp", DateUtils2.formatUtc(new Date(timestamp), "yyyy-MM-dd HH:mm:ss")));

        String response = ApiClient.request("checkin/checkoutAllRegistrants", nameValuePairList, context);

        try {
            JSONObject parsed = new JSONObject(response);

            // Any other status leaves the local rows untouched.
            if (parsed.getString("status").equals("200")) {
                // Only unsynced checkout rows for this parent are marked synced. The GROUP BY
                // selects one id per registrant, or per scan code that matched no registrant.
                List<DataRow> rows = DatabaseHelper.queryRaw(String.format("SELECT id FROM checkins WHERE parenttype == '%1$s' AND parentid == '%2$s' AND deleted == '0' AND synced == '0' AND action == 'checkout' GROUP BY IFNULL(registrantid, 'scan:' || scancode)", escapeSql(parentType), escapeSql(parentId)));

                // Each selected id is updated in a separate statement, escaped in the same way as
                // the query values.
                for (DataRow row : rows) {
                    ContentValues c = new ContentValues();
                    c.put("synced", "1");
                    DatabaseHelper.updateRow("checkins", c, "id == '" + escapeSql(row.getString("id")) + "'");
                }
            }
        } catch (Exception e) {
            AppConfig.Logger.logTagged("CheckIn", "Error while performing checkout all operation : " + e.getMessage());
        }
    }

    // Doubles single quotes so a value cannot end the SQL string literal it is placed in
    private static String escapeSql(String value) {
        // String.valueOf turns null into the text "null"; for example O'Neil becomes O''Neil.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Passes the local id, scan code and error text to onResult on the main thread. The error is
     * the server message for status 400 and the exception's localized message otherwise, which may
     * be null.
     */
    private static class ErrorHandler extends Handler {

        Context context;
        CheckinManager.CheckinListener listener;

        public ErrorHandler(Context context, CheckinManager.CheckinListener listener) {
            super(Looper.getMainLooper());
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            if (msg != null && listener != null) {
                Bundle data = msg.getData();

                if (data != null) {
                    listener.onResult(data.getString("id"), data.getString("scancode"), data.getString("error"));
                }
            }

            if (context != null) {
                new CheckinCountTask(context).execute();
            }

        }
    }

    /**
     * Returns at once; the request and any local delete happen on a new thread.
     */
    public static void deleteCheckIn(Context context, String checkinId) {

        DeleteCheckInThread checkInThread = new DeleteCheckInThread(context, checkinId);

        checkInThread.start();

    }

    private static class DeleteCheckInThread extends Thread {

        private Context context;
        private String checkinId;

        public DeleteCheckInThread(Context context, String checkinId) {

            this.context = context;
            this.checkinId = checkinId;
        }

        @Override
        public void run() {
            super.run();

            DataRow checkin = DatabaseHelper.queryFirst("checkins", "id", checkinId);

            // Rows already marked synced are left alone here; the others send attendeeid and
            // server_id to checkin/delete.
            if (checkin.getString("synced", "").equals("1")) {
                //do nothing
            } else {
                List<NameValuePair> nvp = new ArrayList<>();

                nvp.add(new BasicNameValuePair("attendeeid", checkin.getString("attendeeid")));
                nvp.add(new BasicNameValuePair("id", checkin.getString("server_id")));

                String response = ApiClient.request("checkin/delete", nvp, context);


                try {
                    JSONObject parsed = new JSONObject(response);

                    // The local row is removed only on status 200; otherwise it stays, so
                    // syncPendingCheckIns can send it again. Failures are only printed.
                    if (parsed.getString("status").equals("200")) {
                        DatabaseHelper.deleteWhereEquals("checkins", "id", checkinId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * When offline is true the whole sync runs on the calling thread; otherwise it runs on one new
     * thread.
     */
    public static void syncCheckIns(Context context, boolean offline) {
        if (offline) {
            // runs on the calling thread
            syncPendingCheckIns(context);
        } else {
            SyncAllThread syncAllThread = new SyncAllThread(context);
            syncAllThread.start();
        }
    }

    private static class SyncAllThread extends Thread {

        private Context context;

        public SyncAllThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            super.run();
            syncPendingCheckIns(context);
        }
    }

    private static void syncPendingCheckIns(Context context) {
        List<DataRow> syncCheckins = DatabaseHelper.queryAll("checkins", "synced", "0");
        for (DataRow checkin : syncCheckins) {
            // Rows whose deleted value is "0" are uploaded; any other value sends a delete
            // request.
            if (checkin.getString("deleted").equals("0")) {
                // run() is called directly rather than start(), so rows are handled one after
                // another on the current thread. With a null listener the handlers only refresh
                // counts.
                new CheckInRequestThread(context, checkin.getString("id"), null).run();
            } else {
                new DeleteCheckInThread(context, checkin.getString("id")).run();
            }
        }
    }
}

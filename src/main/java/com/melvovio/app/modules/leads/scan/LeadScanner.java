package com.melvovio.app.modules.leads.scan;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.LocalBroadcastHelper;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.LoginChecker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles saving scanned codes
 * <p/>
 * Syncing, mailing and fetching the leads run on background threads.
 */
public class LeadScanner {
    /**
     * Save the scanned id to the API and SQL
     *
     * @param context  Context
     * @param callback Callback called after the lead has been saved.
     *                 Ensure activity is not null before you attempt to mutate its properties
     * @param lead     Lead to save
     */
    public static void saveLead(Context context, ResultCallback callback, DataRow lead) {
        // Runs the network post and the database write on the caller's thread. No thread is
        // started here.
        storeLead(context, callback, lead);
    }

    /**
     * Saves the actual lead to the SQL
     * <p/>
     * Called from saveLead and the LeadSaveThread
     *
     * @param context  Context
     * @param callback Snippet called after saving the lead.
     *                 Ensure activity is not null before you attempt to mutate its properties
     * @param lead     Lead that is being saved!
     */
    private static void storeLead(final Context context, final ResultCallback callback, final DataRow lead) {
        // Reusing the row's guid makes a retried push update the same local row instead of adding
        // a second one; only fresh scans get a new UUID.
        String guid = lead.getString("guid", UUID.randomUUID().toString());
        String userid = LoginChecker.getUserId(context);

        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("guid", guid));
        data.add(new BasicNameValuePair("appid", AppConfig.appId));
        data.add(new BasicNameValuePair("eventid", lead.getString("eventid", "0")));
        data.add(new BasicNameValuePair("venueid", lead.getString("venueid", "0")));
        data.add(new BasicNameValuePair("leadcode", lead.getString("scannedcode")));
        data.add(new BasicNameValuePair("userid", userid));

        String response = ApiClient.post("lead/add", data, context);
        ContentValues cv = new ContentValues();

        String synced = "0";
        String codeToSave = lead.getString("scannedcode");
        try {
            JSONObject obj = new JSONObject(response);
            // Only a status of "200" marks the lead synced. If the response cannot be parsed or
            // reports another status, synced stays "0" and LeadSyncThread pushes it again.
            synced = obj.getString("status").equals("200") ? "1" : "0";

            try {
                final JSONObject d = obj.getJSONObject("data");

                // When the server matches the code to table "other" and sends a non-empty extra,
                // that value is stored in place of the scanned code. The callback still receives
                // the raw scanned code.
                if (d.getString("table").equals("other")) {
                    if (d.has("extra") && !d.getString("extra").isEmpty()) {
                        codeToSave = d.getString("extra");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Save the registrant
            try {
                // Kept in its own try so a response without data or registrant still stores the
                // lead, just without scannedregistrantid.
                final JSONObject registrant = obj.getJSONObject("data").getJSONObject("registrant");
                JsonSyncHelper.saveRegistrant(registrant);
                if (registrant.has("id")) {
                    cv.put("scannedregistrantid", registrant.getString("id"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        cv.put("guid", guid);
        cv.put("userid", userid);
        cv.put("scannedcode", codeToSave);
        cv.put("appid", AppConfig.appId);
        cv.put("deleted", "0");
        cv.put("eventid", lead.getString("eventid"));
        cv.put("synced", synced);

        // Timestamps are written in GMT with an English locale, so stored values share one zone
        // and one digit format whatever the device settings.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        cv.put("timestampcreated", sdf.format(new Date()));
        // Update-then-insert keyed on guid: a lead pushed again by LeadSyncThread replaces its own
        // row, and a new scan inserts one.
        if (DatabaseHelper.getDatabase().update("leads", cv, "guid == ?", new String[]{guid}) == 0) {
            DatabaseHelper.insertRow("leads", cv);
        }

        Bundle b = new Bundle();
        b.putString("MODULE_TYPE_ID", "91");
        // Tells the launcher to refresh the module with type id 91. This is sent whether or not
        // the post succeeded.
        LocalBroadcastHelper.sendBroadcast(context, context.getPackageName() + "ACTION_UPDATE_LAUNCHER", b);

        //Call the result callback
        if (context instanceof Activity && callback != null)
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(lead.getString("scannedcode"));
                }
            });
    }


    /**
     * Send the leads as an email
     *
     * @param context  Context
     * @param callback Callback to be fired after getting the result
     *                 Ensure activity is not null before you attempt to mutate its properties
     * @param email    Email where the leads need to be send to.
     */
    public static void sendLeadEmail(Context context, final ResultCallback callback, final String email) {
        new EmailLeadThread(context, callback, email).start();
    }

    /**
     * Push the unsynced local leads to the server and fetch the leads from the server
     *
     * @param context  Context
     * @param callback Snippet to be fired after fetching the leads
     *                 Ensure activity is not null before you attempt to mutate its properties
     * @param code     When 65, the leads are not fetched from the server
     */
    public static void syncLeads(Context context, ResultCallback callback, int code) {

        // With code 65 only the local unsynced leads are pushed; nothing is fetched.
        new LeadSyncThread(context, callback, code).start();
    }

    /**
     * Callback result
     */
    public interface ResultCallback {
        /**
         * Receives the scanned code after a save, null after a sync or fetch, and the raw server
         * response after a mail request.
         */
        void onResult(String string);
    }

    /**
     * Save a lead
     */
    private static class LeadSaveThread extends Thread {
        private Context context;
        private DataRow lead;
        private ResultCallback callback;

        public LeadSaveThread(Context context, ResultCallback callback, DataRow lead) {
            this.lead = lead;
            this.callback = callback;
            this.context = context;
        }

        @Override
        public void run() {
            super.run();

            LeadScanner.storeLead(context, callback, lead);
        }
    }

    /**
     * Handles sync for leads
     */
    private static class LeadSyncThread extends Thread {
        private Context context;
        private ResultCallback callback;
        private int code;

        public LeadSyncThread(Context context, ResultCallback callback, int code) {
            this.context = context;
            this.callback = callback;
            this.code = code;
        }

        @Override
        public void run() {
            super.run();

            List<DataRow> leads = DatabaseHelper.queryAll("leads", "synced == '0' AND deleted", "0");
            for (DataRow row : leads) {
                // run() rather than start(), so the pushes happen one after another on this
                // thread. They must finish before the fetch below, which wipes and reloads the
                // leads table.
                new LeadSaveThread(context, null, row).run();
            }

            //Skip fetching the leads from the server when the code is 65 or leads are still unsynced
            if (code != 65 && DatabaseHelper.queryAll("leads", "synced == '0' AND deleted", "0").isEmpty()) {
                //Only update the leads when the module has been activated.
                if (DatabaseHelper.countRows("launchers", "moduletypeid", "91") > 0) {
                    // Passed a null callback so only this sync thread reports completion. It is
                    // run directly for the same ordering reason as above.
                    FetchLeadsThread thread = new FetchLeadsThread(context, null);
                    //We want fetch the leads now
                    thread.run();
                }
            }

            if (context instanceof Activity && callback != null)
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null);
                    }
                });

        }
    }

    /**
     * Thread that fetches the leads
     */
    private static class FetchLeadsThread extends Thread {
        private Context context;
        private ResultCallback callback;

        public FetchLeadsThread(Context context, ResultCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            super.run();


            Log.v("FRD_LEAD", "Get leads call");
            List<NameValuePair> data = new ArrayList<NameValuePair>();

            String eventid = CurrentEvent.getInstance().getEventId();
            data.add(new BasicNameValuePair("eventid", eventid));
            data.add(new BasicNameValuePair("userid", LoginChecker.getUserId(context)));
            data.add(new BasicNameValuePair("lang", DeviceUtils.getLanguage(context, eventid)));
            String response = ApiClient.post("lead/get", data, context);

            try {
                JSONObject rootObj = new JSONObject(response);
                // A non-200 status returns before the delete, keeping the local leads. It also
                // skips the broadcast and callback below.
                if (!rootObj.getString("status").equals("200")) {
                    return;
                }
                //Clear local database with leads
                DatabaseHelper.getDatabase().delete("leads", null, null);
                JSONArray leads = rootObj.getJSONArray("data");

                int amount = leads.length();
                for (int i = 0; i < amount; i++) {
                    JSONObject lead = leads.getJSONObject(i);
                    if (!lead.getString("isdeleted").equals("1")) {
                        JsonSyncHelper.saveLead(lead);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Reached after a parse error as well as after a successful import.
            Bundle b = new Bundle();
            b.putString("MODULE_TYPE_ID", "91");
            LocalBroadcastHelper.sendBroadcast(context, context.getPackageName() + "ACTION_UPDATE_LAUNCHER", b);

            //Call the result callback
            if (context instanceof Activity && callback != null)
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null);
                    }
                });
        }
    }

    /**
     * Sends the mail
     */
    private static class EmailLeadThread extends Thread {
        private Context context;
        private ResultCallback callback;
        private String email;

        public EmailLeadThread(Context context, final ResultCallback callback, String email) {
            this.context = context;
            this.callback = callback;
            this.email = email;
        }

        @Override
        public void run() {
            super.run();

            List<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
            data.add(new BasicNameValuePair("userid", LoginChecker.getUserId(context)));
            data.add(new BasicNameValuePair("email", email));

            final String response = ApiClient.post("lead/mail", data, context);

            if (context instanceof Activity && callback != null)
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The response is passed on unparsed; interpreting it is left to the
                        // callback.
                        callback.onResult(response);
                    }
                });
        }
    }
}

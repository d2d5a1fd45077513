/*
 * Refreshes the locally stored check-in counts for the current event from the server on a
 * background thread, then tells the rest of the app. onPreExecute signals the optional listener,
 * doInBackground requests the counts and replaces the stored rows, and onPostExecute broadcasts
 * the update and passes the outcome to the listener. When offline usage is set for the event, no
 * request is made and the run counts as a success.
 */
package com.melvovio.app.modules.checkin.selfservice;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.melvovio.app.listeners.Callbacks.CancelListener;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CheckinCountTask extends AsyncTask<Void, Void, String> {

    Context context;
    CancelListener listener;


    public CheckinCountTask(Context context) {
        this.context  = context;
        this.listener = null;
    }

    public CheckinCountTask(Context context, CancelListener listener) {
        this.context  = context;
        this.listener = listener;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) listener.onBegin();
    }
    @Override
    protected String doInBackground(Void... params) {
        return loadCheckinCount(params);
    }
    @Override
    protected void onPostExecute(String error) {
        finishLoading(error);
    }


    // Fetches the check-in counts for the current event and replaces the stored rows; returns an error message or null.
    protected String loadCheckinCount(Void... params){
        String error = null;

        // With offline usage on, or no context, the error stays null, so finishLoading handles the
        // run like a success.
        if (!PrefsHelper.OfflineCheckinStore.isOfflineUsage(context, CurrentEvent.getInstance().getEventId()) && context != null) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            String eventid = CurrentEvent.getInstance().getEventId();
            nameValuePairs.add(new BasicNameValuePair("eventid",eventid));

            String json = ApiClient.request("checkin/checkincount", nameValuePairs, context);
            try {
                JSONObject _json = new JSONObject(json);
                if (_json.has("status") && _json.getInt("status") == 200) {
                    JSONArray data = _json.getJSONArray("data");

                    // Deleting first keeps rows from piling up across refreshes; it runs only on
                    // status 200, so a failed request leaves the old counts in place.
                    DatabaseHelper.deleteWhereEquals("checkincount", "eventid", eventid);
                    for (int i = 0; i < data.length(); i++) {
                        JsonSyncHelper.insertObject("checkincount", data.getJSONObject(i));
                    }
                }else{
                    // A missing or non-200 status takes the server's error text if present, else a
                    // generic message.
                    error = _json.has("error") ? _json.getString("error") : "Something went wrong";
                }
            }catch (Exception e){
                e.printStackTrace();
                error = e.getLocalizedMessage();
            }
        }

        return error;
    }

    protected void finishLoading(String error) {
        super.onPostExecute(error);

        if(context != null) {
            // Receivers must listen for the action "<package name>.checkin_count_updated"; it is
            // sent whether or not an error occurred.
            Intent intent = new Intent(context.getPackageName() + ".checkin_count_updated");
            context.sendBroadcast(intent);
        }


        if(listener != null){
            // A non-null error goes to onBegin(error), and a null error calls onCancel.
            if(error != null)listener.onBegin(error);
            else listener.onCancel();
        }
    }

}

/*
 * Uploads queued form submissions from the local formsubmission table, one row at a time, and
 * deletes each row the server accepts. Rows with a lead code go to the lead form endpoint and are
 * judged by a JSON status field. All other rows go to the plain submit endpoint and fail on an
 * ERROR prefix or an empty body. Only when built with an Activity are lead-form errors shown as
 * toasts on the UI thread.
 */
package com.melvovio.app.modules.forms;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSubmitThread extends Thread {

    private Context context;
    /**
     * Null when built from a plain Context, which turns off the error toasts.
     */
    private Activity activity;

    public FormSubmitThread(Context context) {
        this.context = context;
    }

    public FormSubmitThread(Activity activity) {
        this.activity = activity;
        // Requests use the application context; the activity is kept only for UI-thread toasts.
        this.context = activity.getApplicationContext();
    }

    @Override
    public void run() {
        super.run();

        for (final DataRow row : DatabaseHelper.queryAll("formsubmission")) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("appid", AppConfig.appId));
            params.add(new BasicNameValuePair("formid", row.get("formid")));
            params.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(context)));
            params.add(new BasicNameValuePair("fields", row.get("json")));
            if (LoginChecker.isLoggedIn(context))
                params.add(new BasicNameValuePair("userid", LoginChecker.getLoginUserId(context)));

            // A row without a lead code yields "", which sends it down the plain submit branch.
            String leadcode = row.get("leadcode", "");
            if (!leadcode.equals("")) {
                params.add(new BasicNameValuePair("leadcode", leadcode));
                String result = ApiClient.request("leadform/submit", params, context);
                try {
                    final JSONObject json = new JSONObject(result);
                    // Status is compared as the string "200"; any other value, such as 400, counts
                    // as an error.
                    boolean iserror = !json.getString("status").equals("200");
                    if (iserror) {
                        if (activity != null) {
                            try {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Toast.makeText(activity, json.getString("error"), Toast.LENGTH_SHORT).show();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception ex) {
                                // the error toast is optional
                            }
                        }
                        // A rejected row stays queued for a later run, and the loop moves on to
                        // the next row.
                        continue;
                    }

                    DatabaseHelper.deleteWhereEquals("formsubmission", "id", row.get("id"));
                    AnalyticsTracker.instance.trackAction("submittedform", "form", row.get("id"));
                    // The run ends after the first accepted lead row, so any remaining rows wait
                    // for the next run.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String result = ApiClient.request("submitForm", params, context);
                // A rejected or empty reply ends the whole run, leaving this row and all later
                // rows queued.
                if (result.trim().startsWith("ERROR") || result.equals("")) {
                    return;
                }

                DatabaseHelper.deleteWhereEquals("formsubmission", "id", row.get("id"));
            }
        }
    }
}

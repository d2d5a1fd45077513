/*
 * Saves a registrant's edited profile, switches push notifications for the current event and
 * uploads user meta values, with the slow work done off the main thread. updateProfile starts a
 * ProfileUpdateTask. That task first writes the fields to the local registrant table, then posts
 * them with an optional picture as a multipart form to profile/update, and finally hands onSuccess
 * or onError to the activity's UI thread. enablePush and disablePush store the local flag for the
 * current event, and only when a pushtoken row for that event has an id do they tell the server
 * through ApiClient. updateMetavalues starts a thread that posts the user id and the serialized
 * JSON array.
 */
package com.melvovio.app.modules.pushregistration;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PushRegistrar extends Object {

    /**
     * Result listener for a profile update; each ProfileUpdateTask run posts one of these two
     * calls to the activity's UI thread, so implementations may touch views.
     */
    public interface RegistrationCallback {
        void onError();

        void onSuccess();
    }

    /**
     * Thread that carries a copy of the form values taken at construction and does the local write
     * and the upload in run; the activity serves both the login and URL lookups and runOnUiThread.
     */
    private static class ProfileUpdateTask extends Thread {

        private RegistrationCallback callback;

        private Activity activity;

        private String registrantId;
        private String title;
        private String firstName;
        private String name;
        private String company;
        private String jobFunction;
        private String email;
        private String phoneNumber;
        private String description;
        private String country;
        private String imageUrl;

        /**
         * Must not be null: run calls exists() on it, and a null here throws inside the try, which
         * reports onError after the local row has already been written.
         */
        private File profilePicture;

        public ProfileUpdateTask(
                RegistrationCallback callback,
                Activity activity,
                String registrantId,
                String title,
                String firstName,
                String name,
                String company,
                String jobFunction,
                String email,
                String phoneNumber,
                String description,
                String country,
                String imageUrl,
                File profilePicture) {

            super();
            this.callback = callback;
            this.activity = activity;
            this.registrantId = registrantId;
            this.title = title;
            this.firstName = firstName;
            this.name = name;
            this.company = company;
            this.jobFunction = jobFunction;
            this.email = email;
            this.phoneNumber = phoneNumber;
            this.description = description;
            this.country = country;
            this.imageUrl = imageUrl;
            this.profilePicture = profilePicture;
        }

        @Override
        public void run() {
            // The task is built with no Runnable target, so Thread.run does nothing here and the
            // work below is all that runs.
            super.run();

            try {

                // Update profile locally

                ContentValues values = new ContentValues();
                // Keys are the registrant column names and match the form part names sent below.
                // The local write happens before the upload, so the local row changes even when
                // the upload later fails.
                values.put("firstname", firstName);
                values.put("name", name);
                values.put("company", company);
                values.put("function", jobFunction);
                values.put("email", email);
                values.put("phonenr", phoneNumber);
                values.put("description", description);
                values.put("country", country);
                values.put("imageurl", imageUrl);
                DatabaseHelper.updateRow("registrant", values, "id = '" + registrantId + "'");

                // Update profile at api

                Charset utf8Charset = Charset.forName("UTF-8");

                // BROWSER_COMPATIBLE mode with a UTF-8 charset, together with UTF-8 on each
                // StringBody, lets non-ASCII text such as accented names reach the server intact.
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
                entity.addPart("registrantid", new StringBody(registrantId, utf8Charset));
                // The event id from the CurrentEvent singleton ties the update to the event
                // currently open in the app.
                entity.addPart("eventid", new StringBody(CurrentEvent.getInstance().getEventId(), utf8Charset));
                entity.addPart("firstname", new StringBody(firstName, utf8Charset));
                entity.addPart("name", new StringBody(name, utf8Charset));
                entity.addPart("company", new StringBody(company, utf8Charset));
                entity.addPart("function", new StringBody(jobFunction, utf8Charset));
                entity.addPart("email", new StringBody(email, utf8Charset));
                entity.addPart("phonenr", new StringBody(phoneNumber, utf8Charset));
                entity.addPart("description", new StringBody(description, utf8Charset));
                entity.addPart("country", new StringBody(country, utf8Charset));
                entity.addPart("imageurl", new StringBody(imageUrl, utf8Charset));
                // The logged-in user id and every extra login pair from LoginChecker are added as
                // further text parts, one per pair, after the profile fields.
                entity.addPart("userid", new StringBody(LoginChecker.getUserId(activity), utf8Charset));
                for (BasicNameValuePair param : LoginChecker.getExtraParams(activity))
                    entity.addPart(param.getName(), new StringBody(param.getValue(), utf8Charset));

                // The picture part is added only when the file is on disk; otherwise the same
                // request goes out with the text fields alone.
                if (profilePicture.exists())
                    entity.addPart("profilepicture", new FileBody(profilePicture));

                HttpPost post = new HttpPost(ApiUrls.getApiUrl(activity, "profile/update"));
                post.setEntity(entity);

                // A new client is made per request. The finally block shuts its connection manager
                // down even when execute or reading fails, and the body is read to a string inside
                // the try because the stream cannot be read after shutdown.
                HttpClient httpClient = new DefaultHttpClient();
                String responseString;
                try {
                    HttpResponse response = httpClient.execute(post);
                    responseString = EntityUtils.toString(response.getEntity());
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }

                // Response success handling

                if (TextHelper.isBlank(responseString)) {
                    // An empty or blank body counts as failure without attempting to parse it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError();
                        }
                    });
                } else {
                    // A body that is not a JSON object makes this constructor throw JSONException,
                    // which the catch below turns into onError.
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // Success needs both keys. optString falls back to "" when a key is absent and
                    // renders numbers as text, so {"status":200,"data":"ok"} passes, while
                    // {"status":"200","data":"fail"} or a body without data goes to onError.
                    if ("200".equals(jsonResponse.optString("status", "")) && "ok".equals(jsonResponse.optString("data", ""))) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess();
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError();
                            }
                        });
                    }
                }

            } catch (Exception ex) {
                // Any exception from the database write, the request building, the network or the
                // parsing ends here and is reported as a single onError on the UI thread.
                ex.printStackTrace();
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        callback.onError();
                    }
                });
            }
        }
    }

    /**
     * Returns at once after starting the task; the outcome arrives later through callback on the
     * activity's UI thread.
     */
    public static void updateProfile(
            RegistrationCallback callback,
            Activity activity,
            String registrantId,
            String title,
            String firstName,
            String name,
            String company,
            String jobFunction,
            String email,
            String phoneNumber,
            String description,
            String country,
            String imageUrl,
            File profilePicture) {

        ProfileUpdateTask profileUpdateTask = new ProfileUpdateTask(
                callback,
                activity,
                registrantId,
                title,
                firstName,
                name,
                company,
                jobFunction,
                email,
                phoneNumber,
                description,
                country,
                imageUrl,
                profilePicture);

        profileUpdateTask.start();
    }

    /**
     * The local push flag for the current event is set before the server call and regardless of
     * its outcome; the server is told only when the first pushtoken row for this event has an id.
     */
    public static void enablePush(final Context context) {

        PushUtil.setPushEnabled(CurrentEvent.getInstance().getEventId(), true);

        DataRow dr = DatabaseHelper.queryFirst("pushtoken", "eventid", CurrentEvent.getInstance().getEventId());
        if (dr.has("id")) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The token row id identifies the registration; app id, device id, event id and the
            // fixed os value android go with it.
            params.add(new BasicNameValuePair("id", dr.getString("id")));
            params.add(new BasicNameValuePair("appid", AppConfig.appId));
            params.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(context)));
            params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
            params.add(new BasicNameValuePair("os", "android"));

            ApiClient.post("push/enable", params, context);
        }
    }

    /**
     * Mirrors enablePush with the flag set to false and the push/disable endpoint; the same five
     * parameters are sent, with eventid placed before deviceid.
     */
    public static void disablePush(RegistrationCallback callback, final Activity activity) {

        PushUtil.setPushEnabled(CurrentEvent.getInstance().getEventId(), false);

        DataRow dr = DatabaseHelper.queryFirst("pushtoken", "eventid", CurrentEvent.getInstance().getEventId());
        if (dr.has("id")) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id", dr.getString("id")));
            params.add(new BasicNameValuePair("appid", AppConfig.appId));
            params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
            params.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(activity)));
            params.add(new BasicNameValuePair("os", "android"));

            ApiClient.post("push/disable", params, activity);
        }
    }


    /**
     * Thread that posts the meta values for the logged-in user; it reports nothing back to the
     * caller.
     */
    private static class MetaValuesUpdater extends Thread {

        private Context context;
        private JSONArray metaValues;

        public MetaValuesUpdater(Context context, JSONArray metaValues) {

            this.context = context;
            this.metaValues = metaValues;
        }

        @Override
        public void run() {

            super.run();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The user id is read when the thread runs, not when updateMetavalues is called.
            params.add(new BasicNameValuePair("userid", LoginChecker.getUserId(context)));
            // The whole array is sent as one form field holding its JSON text.
            params.add(new BasicNameValuePair("metavalues", metaValues.toString()));

            // Joining with "" turns a null result from ApiClient.post into the text null rather
            // than a null reference.
            String response = "" + ApiClient.post("updateMetavalues", params, context);
        }
    }

    /**
     * Sends the user's meta values to the API on a background thread.
     *
     * @param context     Context used for the request
     * @param metaValues  JSON array containing the meta values
     */
    public static void updateMetavalues(final Context context, final JSONArray metaValues) {

        MetaValuesUpdater metaValuesUpdater = new MetaValuesUpdater(context, metaValues);
        // start runs MetaValuesUpdater.run on a new thread, so this method returns before the
        // request is sent.
        metaValuesUpdater.start();
    }
}

/*
 * Sends meeting create, confirm and decline requests to the server without blocking the caller.
 * Each public method starts a new worker thread. The thread builds form parameters, adds the
 * logged-in user's id, and calls ApiClient.request synchronously. It then parses the JSON reply
 * and posts exactly one callback to the Activity's UI thread. Tasks share no state, so calls may
 * overlap and their results can arrive in any order.
 */
package com.melvovio.app.modules.meetings.requests;

import android.app.Activity;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MeetingRequests {

    /**
     * Returns at once. The outcome arrives later through the callback. Every argument is sent
     * unchanged under its own form key, even when it is null.
     */
    public static void createMeeting(Activity activity, MeetingCallback callback, String eventId, String title, String message, String startTime, String endTime, String location, String invitees) {
        new CreateTask(activity, callback, eventId, title, message, startTime, endTime, location, invitees).start();
    }

    /**
     * The accept flag picks the endpoint: true posts to meeting/confirm and false to
     * meeting/decline.
     */
    public static void respondToMeeting(Activity activity, MeetingCallback callback, String meetingId, boolean accept, String message) {
        new RespondTask(activity, callback, meetingId, accept, message).start();
    }

    /**
     * Passes a null message, so RespondTask leaves out the "message" field altogether.
     */
    public static void respondToMeeting(Activity activity, MeetingCallback callback, String meetingId, boolean accept) {
        new RespondTask(activity, callback, meetingId, accept, null).start();
    }

    /**
     * For each request, exactly one of these methods is called, once, on the UI thread, so
     * implementations may touch views directly.
     */
    public interface MeetingCallback {
        void onSuccess();

        void onError(String errorMsg);
    }

    /**
     * Holds the Activity until the request finishes, because it is needed both for the user id and
     * for posting the result to the UI thread.
     */
    private static class CreateTask extends Thread {

        private Activity activity;
        private MeetingCallback callback;
        private String eventId, title, message, startTime, endTime, location, invitees;

        public CreateTask(Activity activity, MeetingCallback callback, String eventId, String title, String message, String startTime, String endTime, String location, String invitees) {
            this.activity = activity;
            this.callback = callback;
            this.eventId = eventId;
            this.title = title;
            this.message = message;
            this.startTime = startTime;
            this.endTime = endTime;
            this.location = location;
            this.invitees = invitees;
        }

        @Override
        public void run() {
            // No Runnable target was given to this Thread, so the superclass run does nothing
            // here.
            super.run();

            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("eventid", eventId));
            params.add(new BasicNameValuePair("title", title));
            params.add(new BasicNameValuePair("message", message));
            params.add(new BasicNameValuePair("starttime", startTime));
            params.add(new BasicNameValuePair("endtime", endTime));
            params.add(new BasicNameValuePair("location", location));
            params.add(new BasicNameValuePair("invitees", invitees));
            // The user id is read when the thread runs, not when the task is created.
            params.add(new BasicNameValuePair("userid", LoginChecker.getUserId(activity)));

            // This blocks only this worker thread, which is why the request runs inside a Thread
            // subclass.
            String res = ApiClient.request("meeting/create", params, activity);

            try {
                JSONObject json = new JSONObject(res);
                // Success needs the "status" value to read exactly "200". Any other value goes to
                // the error branch.
                if (json.getString("status").equals("200")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } else {
                    // Declared final so the anonymous Runnable can capture it. If the reply has no
                    // "error" key, getString throws and the catch block reports the generic
                    // message instead.
                    final String error = json.getString("error");

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }

            } catch (Exception e) {
                // Catches any failure while parsing or reading the reply, such as a body that is
                // not JSON or lacks "status", so the caller still gets one onError call.
                e.printStackTrace();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(Localization.getLocalizedValue(activity, "general_alert_message_something_wrong"));
                    }
                });
            }
        }
    }

    /**
     * Mirrors CreateTask but sends only the meeting id, the user id and an optional message.
     */
    private static class RespondTask extends Thread {

        private Activity activity;
        private MeetingCallback callback;
        private String meetingId;
        private boolean confirmed;
        private String message;

        public RespondTask(Activity activity, MeetingCallback callback, String meetingId, boolean confirmed, String message) {
            this.activity = activity;
            this.callback = callback;
            this.meetingId = meetingId;
            this.confirmed = confirmed;
            this.message = message;
        }

        @Override
        public void run() {
            super.run();

            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("meetingid", meetingId));
            params.add(new BasicNameValuePair("userid", LoginChecker.getUserId(activity)));
            // An empty message is treated like null. For example, respondToMeeting(a, cb, "7",
            // true, "") sends only meetingid and userid to meeting/confirm.
            if (message != null && !message.isEmpty())
                params.add(new BasicNameValuePair("message", message));

            String res = ApiClient.request(confirmed ? "meeting/confirm" : "meeting/decline", params, activity);

            try {
                JSONObject json = new JSONObject(res);
                if (json.getString("status").equals("200")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } else {
                    final String error = json.getString("error");

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(Localization.getLocalizedValue(activity, "general_alert_message_something_wrong"));
                    }
                });
            }
        }
    }
}

/*
 * Keeps the phone's chat tables in step with PubNub channels and sends outgoing chat messages.
 * Channel loading asks the server for the current event's conversations and stores them. It then
 * subscribes to each stored conversation channel plus the registrant's personal channel and
 * registers them for GCM push. After a successful load, LoadHistoryTask fetches each channel's
 * history from its last stored message date, stores the messages through storeIncomingMessage and
 * refreshes each conversation's summary columns. Progress goes out as package-prefixed local
 * broadcasts, and the static fields completedCount, totalCount and historyLoading are shared by
 * every history load. startChat reuses a stored one-on-one conversation with a registrant or
 * creates one on the server through CreateConversationTask.
 */
package com.melvovio.app.modules.pubnub;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pubnub.api.PubNub;
import com.pubnub.api.builder.SubscribeBuilder;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.listeners.Callbacks;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.LocalBroadcastHelper;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.messaging.MessageListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost everything here is static; an instance is needed only as the BackgroundTaskListener that
 * scheduleChannelTask hands to BackgroundTaskUtil, whose callbacks then run performTask.
 */
public class PubNubChannels implements BackgroundTaskUtil.BackgroundTaskListener{
    /**
     * Read by storeIncomingMessage: a message whose conversation id equals this value is stored as
     * read. Null matches no conversation.
     */
    public static String openConversationId = null;

    /**
     * The filter action is the package name, a dot, then the action, the same form
     * sendLocalBroadcast builds. For example, "TC.PUBNUB.loading_channels_started" becomes
     * "<package>.TC.PUBNUB.loading_channels_started". With a null context nothing is registered.
     */
    static public void registerReceiver(Context applicationContext, String action, BroadcastReceiver receiver)
    {
        if (applicationContext != null) {
            String packageName = applicationContext.getPackageName();
            IntentFilter intentFilter = new IntentFilter(packageName + "." + action);

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext);
            localBroadcastManager.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Static synchronized, so live messages and history callbacks that store at the same moment
     * take turns, and each duplicate check and insert pair runs under one lock. Elements that are
     * not JSON objects are ignored. A missing messageConversationId or messageTimestamp throws
     * JSONException, which is caught, and nothing is stored.
     */
    public synchronized static void storeIncomingMessage(Context context, JsonElement message) {
        String conversationId;
        String messageBodyValue = null;
        String senderIdValue;
        String timeStampValue;
        String messageImageUrlVal = null;
        String messagePayloadVal = null;

        try {
            if (message.isJsonObject()) {
                // The Gson element is turned into an org.json object through its JSON text, so the
                // rest of the method can use has and getString.
                JSONObject messageObject = new JSONObject(message.toString());

                conversationId = messageObject.getString("messageConversationId");
                // Absent optional fields stay null and are stored as null columns.
                senderIdValue = messageObject.has("messageSenderId") ? messageObject.getString("messageSenderId") : null;
                messageBodyValue = messageObject.has("messageBody") ? messageObject.getString("messageBody") : null;
                messagePayloadVal = messageObject.has("messagePayload") ? messageObject.getString("messagePayload") : null;

                ContentValues messageValues = new ContentValues();
                messageValues.put("messagebody", messageBodyValue);
                messageValues.put("messagepayload", messagePayloadVal);
                messageValues.put("senderid", senderIdValue);
                // publishMessage puts a null image URL for text messages, and JSONObject.put with
                // a null value removes the key, so such messages arrive without messageImageUrl
                // and are stored with an empty imageurl.
                if(messageObject.has("messageImageUrl")){
                    messageImageUrlVal = messageObject.getString("messageImageUrl");
                    messageValues.put("imageurl", messageImageUrlVal);
                }else{
                    messageValues.put("imageurl", "");
                }

                DataRow conversation = DatabaseHelper.queryFirst("conversation", "id", conversationId);

                // The message takes the conversation's eventid only when the local conversation
                // row carries one, so a message for an unknown conversation is stored without it.
                if(conversation.has("eventid")) {
                    messageValues.put("eventid", conversation.get("eventid"));
                }

                DataRow registrant = LoginChecker.getRegistrant(context);

                // The timestamp is normalized so it compares as text. For example, publishMessage
                // sends "1500000000", getDouble gives 1.5E9, and String.valueOf gives "1.5E9".
                // BigDecimal with stripTrailingZeros and toPlainString turns that back into
                // "1500000000". A value like 2.0 becomes "2". messageExists depends on this exact
                // text.
                double timeStamp = messageObject.getDouble("messageTimestamp");
                BigDecimal decimal = new BigDecimal(String.valueOf(timeStamp));
                timeStampValue = decimal.stripTrailingZeros().toPlainString();
                messageValues.put("timestamp", timeStampValue);
                messageValues.put("conversationid", conversationId);

                // Mark message as read if it came from ourselves, or if it is in the open conversation.
                if (registrant.getOrDefault("id", "").equals(senderIdValue) || (openConversationId != null && openConversationId.equals(conversationId))){
                    messageValues.put("read", "1");
                } else {
                    // Mark as unread.
                    messageValues.put("read", "0");
                }

                // The duplicate check uses timestamp, sender and conversation together, so a
                // history reload that returns messages already stored inserts nothing new for
                // them.
                if(!messageExists(timeStampValue, senderIdValue, conversationId)) {
                    DatabaseHelper.insertRow("conversationmessage", messageValues);
                }
            }
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * True when at least one stored message matches all three values. Each value is quoted and has
     * its single quotes doubled by escapeSql before it goes into the query.
     */
    public static boolean messageExists(String timeStampValue, String senderIdValue, String conversationId){
        List<DataRow> c = DatabaseHelper.queryRaw("SELECT * FROM conversationmessage WHERE timestamp = '"+escapeSql(timeStampValue)+"' AND senderid = '"+escapeSql(senderIdValue)+"' AND conversationid = '"+escapeSql(conversationId)+"'");
        return c.size() > 0;
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * A text message: the body only, with no image URL and no payload.
     */
    static public void sendTextMessage(TCActivity activity, String conversationId, String message){
        publishMessage(activity, message, null, null, conversationId);
    }

    /**
     * The message text becomes the body, and the image URL makes publishMessage put a camera
     * symbol in front of the push alert text.
     */
    static public void sendImageMessage(TCActivity activity, String conversationId, String imageUrl, String message){
        publishMessage(activity, message, imageUrl, null, conversationId);
    }

    /**
     * A payload-only message has no body. refreshConversation later builds its preview title from
     * the payload through SharePayload.
     */
    static public void sendPayloadMessage(TCActivity activity, String conversationId, String payload){
        publishMessage(activity, null, null, payload, conversationId);
    }

    /**
     * The message fields and the push sections are built into one JSON object and published to the
     * conversation's channel. Under pn_apns and pn_gcm, PubNub forwards the content as push
     * notifications to devices registered on that channel. Nothing is written to the local tables
     * here.
     */
    private static void publishMessage(TCActivity activity, String message, String imageUrl, String payload, String conversationId){
        DataRow conversation = DatabaseHelper.queryFirst("conversation", "id", conversationId);
        DataRow registrant = LoginChecker.getRegistrant(activity);

        String senderIdValue = registrant.get("id");
        // The timestamp is whole seconds since the epoch as text. For example, 1500000000123 ms
        // becomes "1500000000".
        String timeStampValue = Long.valueOf(System.currentTimeMillis()/1000).toString();

        String title;

        // The alert title is the sender's name, with " @ " and the conversation name added only
        // for conversations that have a name but no one_on_one_registrant_id. For example, "Ann"
        // "Lee" in "Team" gives "Ann Lee @ Team".
        if(conversation.has("one_on_one_registrant_id")){
            title = registrant.getOrDefault("firstname", "") + " " + registrant.getOrDefault("name", "");
        }else if(conversation.has("name")){
            title = registrant.getOrDefault("firstname", "") + " " + registrant.getOrDefault("name", "") + " @ " +conversation.getOrDefault("name", "");
        }else{
            title = registrant.getOrDefault("firstname", "") + " " + registrant.getOrDefault("name", "");
        }

        String textAlertMessage = message;

        // Only a non-empty image URL adds the camera prefix, with no space, and only to the alert
        // body. The published messageBody stays as given.
        if(imageUrl != null && !imageUrl.isEmpty()){
            textAlertMessage = "📷"+ message;
        }

        JSONObject messageObject = new JSONObject();

        try {
            messageObject.put("messageBody", message);
            messageObject.put("messageImageUrl", imageUrl);
            messageObject.put("messagePayload", payload);
            messageObject.put("messageSenderId", senderIdValue);
            messageObject.put("messageTimestamp", timeStampValue);
            messageObject.put("messageConversationId", conversationId);

            // The APNs section has the shape
            // {"aps":{"alert":{title,body},"payload":{"conversationid":...}}}.
            JSONObject notificationObjectBase = new JSONObject();
            JSONObject notificationsObject = new JSONObject();
            JSONObject notificationsContentObject = new JSONObject();
            notificationsContentObject.put("title", title);
            notificationsContentObject.put("body", textAlertMessage);
            notificationsObject.put("alert", notificationsContentObject);

            JSONObject notificationsDataObject = new JSONObject();
            notificationsDataObject.put("conversationid", conversationId);
            notificationsObject.put("payload", notificationsDataObject);

            notificationObjectBase.put("aps", notificationsObject);

            messageObject.put("pn_apns", notificationObjectBase);

            // The GCM section reuses the same alert object. Under data.payload it carries the
            // message's payload argument, not the conversation id that the APNs section carries.
            JSONObject gcmObject = new JSONObject();
            JSONObject gcmDataObject = new JSONObject();
            gcmDataObject.put("alert", notificationsContentObject);
            gcmDataObject.put("payload", payload);
            gcmObject.put("data", gcmDataObject);

            messageObject.put("pn_gcm", gcmObject);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        // The org.json object is reparsed into a Gson JsonElement, the same type
        // storeIncomingMessage reads, before it is handed to the PubNub client.
        JsonParser parser = new JsonParser();
        JsonElement messageJson = parser.parse(messageObject.toString());

        // Without a PubNub client the message is silently not sent.
        if (TCApplication.getPubNub() != null) {
            TCApplication.getPubNub().publish()
                    .channel(conversation.get("pubnubchannelid"))
                    .message(messageJson)
                    .async(new PNCallback<PNPublishResult>() {
                        @Override
                        public void onResponse(PNPublishResult result, PNStatus status) {
                            handlePublishResult(result, status);
                        }

                        public void handlePublishResult(PNPublishResult result, PNStatus status) {
                            if (!status.isError()) {
                            }
                        }
                    });
        }
    }

    /**
     * Nothing starts unless there is an activity, a PubNub client and an application context. A
     * BackgroundTaskUtil job named Get_Channel_Task, queued by scheduleChannelTask, is asked to
     * cancel first, so that a new LoadChannelsTask does the subscribing.
     */
    static public void loadChannels(TCActivity activity){
        if (activity != null){
            if (TCApplication.getPubNub() != null) {
                if (activity.getApplicationContext() != null){
                    if (BackgroundTaskUtil.isTaskRunning("Get_Channel_Task")) {
                        BackgroundTaskUtil.cancelTask("Get_Channel_Task");
                    }
                    LoadChannelsTask loadTask = new LoadChannelsTask(activity, null);
                    loadTask.execute();
                }
            }
        }
    }

    /**
     * Runs in this order: onPreExecute broadcasts the start and calls the listener, then
     * doInBackground subscribes, then onPostExecute broadcasts completion or error. On success it
     * chains a LoadHistoryTask. The listener may be null, as in loadChannels.
     */
    public static class LoadChannelsTask extends AsyncTask<Void, String, Boolean> {

        Callbacks.CancelListener listener;
        TCActivity activity;

        public LoadChannelsTask(TCActivity activity, Callbacks.CancelListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return fetchChannels(params);
        }

        /**
         * Returns false, which leads to the error broadcast, when the activity, the PubNub client
         * or the application context is missing. Otherwise it returns the result of
         * subscribeToChannels.
         */
        protected Boolean fetchChannels(Void... params) {
            if (activity == null) {
                return false;
            }

            if (TCApplication.getPubNub() == null)
                return false;

            // Get config from server.
            Context applicationContext = activity.getApplicationContext();
            if (applicationContext == null)
                return false;

            return subscribeToChannels(applicationContext, TCApplication.getPubNub());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (activity != null){
                Context context = activity.getApplicationContext();
                if (context != null) {
                    // Sent on the main thread before any network work, so receivers can show
                    // loading state.
                    sendLocalBroadcast(context, "TC.PUBNUB.loading_channels_started");
                    Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_STARTED");
                }

                if (listener != null){
                    listener.onBegin();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // On success, the completed broadcast is sent here, and LoadHistoryTask sends it once
            // more after every history callback has reported.
            if(aBoolean) {
                if (activity != null) {
                    Context context = activity.getApplicationContext();
                    if (context != null) {
                        sendLocalBroadcast(context, "TC.PUBNUB.loading_channels_completed");
                        Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - getChannels");

                        // historyLoading is checked here and again in
                        // LoadHistoryTask.onPreExecute. Both run on the main thread, so the flag
                        // is only read and set there.
                        if (!historyLoading) {
                            LoadHistoryTask historyTask = new LoadHistoryTask(activity);
                            historyTask.execute();
                        }
                    }
                    // As coded, success ends with listener.onCancel(), and the failure branch ends
                    // with listener.onBegin carrying a message.
                    if (listener != null){
                        listener.onCancel();
                    }
                }
            } else {
                if (activity != null) {
                    Context context = activity.getApplicationContext();

                    if (context != null) {
                        sendLocalBroadcast(context, "TC.PUBNUB.loading_channels_error");
                        Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_ERROR");
                    }

                    if (listener != null){
                        listener.onBegin("Something went wrong");
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }
    }

    /**
     * Only the task name Get_Channel_Task is acted on. The other listener callbacks do nothing.
     */
    @Override
    public void onPreTask(String task) {}

    @Override
    public Object performTask(String task, Object params) {
        switch (task) {
            case "Get_Channel_Task":
                if(subscribeToChannels(getContext(), TCApplication.getPubNub()))
                    MessageListener.onMessage(getContext(), ((PNMessageResult)params));
                break;
            default:
                break;
        }

        return null;
    }

    @Override
    public void onPostTask(String task, Object result) {}

    @Override
    public void onCancelTask(String task, Object result) {}

    @Override
    public Context getContext() {
        return TCApplication.getInstance().getApplicationContext();
    }

    /**
     * The channel load is queued only when a context and a PubNub client both exist. params is
     * passed through to performTask.
     */
    public void scheduleChannelTask(Context context, Object params)
    {
        if (context != null){
            if (TCApplication.getPubNub() != null) {
                BackgroundTaskUtil.executeTask(this, "Get_Channel_Task", params);
            }
        }
    }

    /**
     * A blank event id returns false before any network call. Otherwise, the server's
     * conversations are saved, and the channel list is built from the local conversation table for
     * the event plus the registrant's personal channel. The method subscribes to those channels
     * and registers them for GCM push. It returns true unless the server response cannot be parsed
     * as JSON. It blocks on the network, so it must run off the main thread.
     */
    private static boolean subscribeToChannels(Context context, PubNub pubNub){
        String eventId = CurrentEvent.getInstance().getEventId();

        DataRow registrant = LoginChecker.getRegistrant(context);
        String registrantId = registrant.get("id");

        if (!TextHelper.isBlank(eventId)) {
            // Get channels from server
            List<NameValuePair> apiParams = new ArrayList<>();
            apiParams.add(new BasicNameValuePair("eventid", eventId));
            apiParams.add(new BasicNameValuePair("registrantid", registrantId));
            // ApiClient.post returns the response text directly, so this waits for the server.
            // Callers here run it from doInBackground or performTask, not from the main thread.
            String conversationsResult = ApiClient.post("conversation/get", apiParams, context, true);

            Log.v("FRD_PUB", "Conversation/get");

            try {
                // A response that is not a JSON object throws JSONException. That is logged, false
                // is returned, and nothing is subscribed.
                JSONObject conversationsBaseJson = new JSONObject(conversationsResult);
                if (conversationsBaseJson.has("status")) {
                    // getString turns a numeric 200 into "200", so a status sent either as a
                    // number or as a string passes. Any other status skips saving, but
                    // subscription still goes ahead with what is already stored.
                    if (conversationsBaseJson.getString("status").equals("200")) {
                        JSONArray conversationsJsonArray = conversationsBaseJson.getJSONArray("data");

                        for (int index = 0; index < conversationsJsonArray.length(); index++){
                            JSONObject currentConversation = conversationsJsonArray.getJSONObject(index);
                            JsonSyncHelper.saveConversation(currentConversation, LoginChecker.getRegistrantId(context));
                        }
                    }
                }

                // The channel list comes from the local table, not only the response, so
                // conversations saved in earlier loads for the same event are subscribed as well.
                List<DataRow> conversations = DatabaseHelper.queryAll("conversation", "eventid", eventId);

                List<String> channels = new ArrayList<>();

                for(DataRow conversation : conversations){
                    channels.add(conversation.get("pubnubchannelid"));
                }

                // The registrant's personal channel is added only when the registrant row has one.
                if (registrant.has("pubnubchannelid")) {
                    channels.add(registrant.get("pubnubchannelid"));
                }

                // Subscribe to said channels.
                SubscribeBuilder subscribeBuilder = pubNub.subscribe();
                subscribeBuilder.channels(channels);
                subscribeBuilder.execute();

                // The push registration is asynchronous, and its outcome does not affect the
                // return value. true only means the subscribe call was issued.
                String regId = PushUtil.getRegistrationId(context);

                pubNub.addPushNotificationsOnChannels()
                        .channels(channels)
                        .pushType(PNPushType.GCM)
                        .deviceId(regId)
                        .async(new PNCallback<PNPushAddChannelResult>() {
                            @Override
                            public void onResponse(PNPushAddChannelResult result, PNStatus status) {
                                handlePushAddResult(result, status);
                            }

                            public void handlePushAddResult(PNPushAddChannelResult result, PNStatus status) {

                            }
                        });

                return true;
            } catch (JSONException e) {
                AppConfig.Logger.logTagged("Pubnub", "Error while getting channels : " + e.getMessage());
            }
            return false;
        }
        return false;
    }

    /**
     * Requests history for every stored conversation, across all events, plus a made-up row for
     * the personal channel. Each callback stores the messages, refreshes that conversation's
     * summary and counts itself in completedCount. When the count reaches totalCount, the
     * completed broadcast goes out. doInBackground returns once all requests are issued, so
     * onPostExecute clears historyLoading before the callbacks have finished.
     */
    private static class LoadHistoryTask extends AsyncTask<Void, String, Boolean> {

        TCActivity activity;

        public LoadHistoryTask(TCActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadHistory(params);
        }

        /**
         * A missing activity or PubNub client returns true without requesting anything or
         * broadcasting.
         */
        protected Boolean loadHistory(Void... params) {
            if (activity == null) {
                return true;
            }

            PubNub pubNub = TCApplication.getPubNub();
            if (pubNub == null)
                return true;

            List<DataRow> channels = DatabaseHelper.queryAll("conversation");
            // The personal channel has no conversation row, so one is built from the registrant's
            // own last message date and channel id.
            DataRow r = new DataRow();

            DataRow registrant = LoginChecker.getRegistrant(activity);
            r.values.put("name", "personal channel");
            r.values.put("lastmessagedate", registrant.get("pubnubchannellastmessagedate"));
            r.values.put("pubnubchannelid", registrant.get("pubnubchannelid"));

            channels.add(r);

            Log.v("FRD_REF", "history counter = 0");
            // The counters are reset here for every load and include the personal channel. For
            // example, 3 conversations give totalCount 4.
            totalCount = channels.size();
            completedCount = 0;

            for (final DataRow c : channels) {
                try {
                    String lastMessageDate = c.get("lastmessagedate");
                    long start;

                    // The stored last message date is in seconds, and PubNub timetokens count
                    // tenths of a microsecond, so it is multiplied by 10^7. For example,
                    // "1500000000" gives start 15000000000000000. With no stored date, start is 0.
                    if (lastMessageDate == null) {
                        start = 0;
                    } else {
                        double lastMessageDateDouble = Double.valueOf(lastMessageDate);
                        lastMessageDateDouble = lastMessageDateDouble * 10000000L;
                        Double lastMessageDateDoubletmp = new Double(lastMessageDateDouble);
                        start = lastMessageDateDoubletmp.longValue();
                    }
                    // reverse(true) asks PubNub to return messages oldest-first from the start
                    // timetoken.
                    pubNub.history().channel(c.get("pubnubchannelid")).start(start).reverse(true).async(new PNCallback<PNHistoryResult>() {
                        @Override
                        public void onResponse(PNHistoryResult result, PNStatus status) {
                            handleHistoryResult(result, status);
                        }

                        public void handleHistoryResult(PNHistoryResult result, PNStatus status) {
                            if (result != null) {
                                try {
                                    Log.v("FRD_PUB_LIFE", "Async loop iteration: " + completedCount + " / " + totalCount);
                                    // Messages that are already stored are skipped by the
                                    // duplicate check in storeIncomingMessage.
                                    for (PNHistoryItemResult item : result.getMessages()) {
                                        PubNubChannels.storeIncomingMessage(activity, item.getEntry());
                                    }
                                } catch (Exception ignored) {
                                    ignored.printStackTrace();
                                }

                                try {
                                    PubNubChannels.refreshConversation(activity, c.get("id"));
                                } catch (Exception ignored) {
                                    ignored.printStackTrace();
                                }
                                // Callbacks with a null result are counted in the branch below.
                                completedCount++;
                                // The callback that brings the count up to totalCount sends the
                                // completed broadcast.
                                if (completedCount >= totalCount) {
                                    // The pubnub loading is done
                                    sendLocalBroadcast(activity, "TC.PUBNUB.loading_channels_completed");
                                    Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - history");
                                }

                                // An ACTION_UPDATE_LAUNCHER broadcast with MODULE_TYPE_ID "101"
                                // goes out after each channel that returned a result, not only
                                // after the last one.
                                Bundle b = new Bundle();
                                b.putString("MODULE_TYPE_ID", "101");
                                LocalBroadcastHelper.sendBroadcast(activity.getApplicationContext(), activity.getPackageName() + "ACTION_UPDATE_LAUNCHER", b);
                            } else {
                                // A null result still counts toward completion, so one failed
                                // channel cannot hold back the completed broadcast.
                                completedCount++;
                                if (completedCount >= totalCount) {
                                    // The pubnub loading is done
                                    sendLocalBroadcast(activity, "TC.PUBNUB.loading_channels_completed");
                                    Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - history without result");
                                }
                            }
                        }
                    });
                    if (completedCount >= totalCount) {

                    }
                } catch (Exception e) {
                    // Reached when the request cannot be built, for example when lastmessagedate
                    // is not a number and Double.valueOf throws. The conversation is refreshed
                    // from stored data and still counted.
                    Log.v("FRD_PUB_LIFE", "Async loop iteration: " + completedCount + " / " + totalCount + " THREW ERROR");
                    e.printStackTrace();

                    PubNubChannels.refreshConversation(activity, c.get("id"));
                    completedCount++;
                    if (completedCount >= totalCount) {
                        // The pubnub loading is done
                        sendLocalBroadcast(activity, "TC.PUBNUB.loading_channels_completed");
                        Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - history with error");
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A second load that starts while one is running cancels itself. A cancelled AsyncTask
            // gets onCancelled instead of onPostExecute, so it does not clear the flag that
            // belongs to the running load.
            if (historyLoading) {
                cancel(true);
            } else {
                historyLoading = true;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs once all requests are issued, not when their callbacks finish.
            historyLoading = false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Shared by every LoadHistoryTask. Each load resets them, and each history callback increments
     * completedCount.
     */
    protected static int completedCount = 0;
    protected static int totalCount = 0;
    protected static boolean historyLoading = false;

    /**
     * onPreExecute calls the listener's no-argument onSuccess, which startChat uses to show its
     * progress dialog. When the task ends, the listener gets onSuccess with the conversation id,
     * or onFailure when no id was found or created.
     */
    public static class CreateConversationTask extends AsyncTask<Void, String, String> {

        Callbacks.ResultListener listener;
        TCActivity activity;
        String registrantIds;
        String createdConversationId = null;

        public CreateConversationTask(TCActivity activity, String registrantIds, Callbacks.ResultListener listener){
            this.activity = activity;
            this.registrantIds = registrantIds;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            return createConversation(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (listener != null){
                listener.onSuccess();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // The returned error string plays no part in the outcome. Only createdConversationId
            // decides between onSuccess and onFailure.
            onConversationCreated(s);
        }

        protected void onConversationCreated(String e){
            super.onPostExecute(e);

            if (listener != null){
                if (createdConversationId != null) {
                    listener.onSuccess(createdConversationId);
                } else {
                    listener.onFailure("Something went wrong, this should not happen");
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * Channels are reloaded first, and an existing one-on-one conversation is reused when it
         * is found. Otherwise the server is asked to create one. registrantIds is wrapped in
         * brackets, so "42" is sent as "[42]" and "42,43" as "[42,43]". On status 200 the new
         * conversation is saved, its id is kept, and its channel is subscribed.
         */
        protected String createConversation(Void... params) {
            String error = null;

            if (activity != null) {
                LoginChecker.getRegistrant(activity);

                // The phone's table holds the conversations only once they are loaded (the list
                // screen does), so they are loaded first: a 1:1 conversation the server already
                // has with this registrant is opened rather than created again.
                if (TCApplication.getPubNub() != null && subscribeToChannels(activity, TCApplication.getPubNub())) {
                    createdConversationId = findOneOnOneConversation(activity, registrantIds);
                    if (createdConversationId != null) {
                        return error;
                    }
                }

                String usedRegistrantIds = "[" + registrantIds + "]";

                List<NameValuePair> apiParams = new ArrayList<>();
                apiParams.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));

                // generate a random channel id.
                String newChannelId = UUID.randomUUID().toString();
                apiParams.add(new BasicNameValuePair("pubnubchannelid", newChannelId));
                apiParams.add(new BasicNameValuePair("registrants", usedRegistrantIds));

                String conversationsResult = ApiClient.post("conversation/add", apiParams, activity);
                try {
                    JSONObject conversationsBaseJson = new JSONObject(conversationsResult);
                    if (conversationsBaseJson.has("status")) {
                        if (conversationsBaseJson.getString("status").equals("200")) {
                            JSONObject currentConversation = conversationsBaseJson.getJSONObject("data");

                            JsonSyncHelper.saveConversation(currentConversation, LoginChecker.getRegistrantId(activity));

                            if (currentConversation.has("id")) {
                                // The numeric id is kept as text. For example, 17 becomes "17".
                                createdConversationId = "" + currentConversation.getInt("id");
                            }

                            String channelId = null;
                            if (currentConversation.has("pubnubchannelid")) {
                                channelId = currentConversation.getString("pubnubchannelid");
                            }

                            // If the response has no pubnubchannelid, channelId stays null and
                            // subscribeChannel does nothing.
                            subscribeChannel(activity, channelId);
                        }
                    }
                } catch (JSONException e) {
                    // If parsing fails after the id was read, createdConversationId is already
                    // set, and the listener still gets onSuccess.
                    return "Something went wrong";
                }

                if (createdConversationId != null){
                }
            }

            return error;
        }
    }

    /**
     * Recomputes a conversation's summary columns from its stored messages: last message preview,
     * its date, its author and the unread count. It works on whatever the messages table holds, so
     * it should run after new messages are stored, as LoadHistoryTask does.
     */
    public static void refreshConversation(Context context, String conversationId){

        // Adding 0 makes the ordering numeric for timestamps stored as text. For example, "1000"
        // sorts above "999", where plain text order would put "999" first.
        DataRow latestMessage = DatabaseHelper.queryFirst("conversationmessage", "conversationid", conversationId, "timestamp +0 DESC");
        DataRow latestMessageAuthor = DatabaseHelper.queryFirst("registrant", "id", latestMessage.get("senderid"));

        // Update stuff.
        ContentValues updatedValues = new ContentValues();

        // With no stored messages, lastmessage and lastmessagedate are left unchanged, but
        // unreadcount is still written.
        if (latestMessage.has("timestamp")) {


            String lastMessageContents = latestMessage.get("messagebody");
            // An empty body with a payload takes its preview from SharePayload's title. That title
            // is null when the payload matches no known module.
            if ((lastMessageContents == null || lastMessageContents.equals("")) && latestMessage.has("messagepayload"))
            {
                SharePayload sharePayload = new SharePayload(context, lastMessageContents, latestMessage.get("messagepayload"));
                lastMessageContents = sharePayload.title;
            }

            // For example, an image with body "Hi" previews as "📷 Hi", and an image with no text
            // previews as "📷" alone.
            if(latestMessage.hasValue("imageurl")){
                 if(lastMessageContents == null){
                     lastMessageContents = "📷";
                 }else{
                     lastMessageContents = "📷 " + lastMessageContents;
                 }
            }

            updatedValues.put("lastmessage", lastMessageContents);
            // This seconds value is what LoadHistoryTask later scales into the history start
            // timetoken.
            updatedValues.put("lastmessagedate", latestMessage.getOrDefault("timestamp", "0"));
        }

        // The author is set only when the sender is in the registrant table with a first name.
        // Otherwise the previous author stays.
        if (latestMessageAuthor.has("firstname")) {
            updatedValues.put("lastmessageauthor", latestMessageAuthor.get("firstname") + " " + latestMessageAuthor.get("name"));
        }

        // Counts this conversation's messages stored with read '0'.
        updatedValues.put("unreadcount", DatabaseHelper.countRows("conversationmessage", "read = '0' AND conversationid", conversationId));
        DatabaseHelper.updateRow("conversation", updatedValues, "id = '" + escapeSql(conversationId) + "'");
    }

    /**
     * Builds display fields for a shared item from a message payload. The payload is reduced to
     * "launcher/detail" and split in two. For example, "path:launcherId:5/detailId:9" becomes
     * "5/9", so launcher 5 and detail 9. The launcher's module type id then chooses which table
     * supplies title, subtitle, image and icon.
     */
    public static class SharePayload{
        public String title;
        public String subtitle;
        public String imageUrl;
        public int iconResId;
        public String initials;
        public String moduleTypeId;

        public SharePayload(Context context, String lastMessageContents, String messagePayload){

            messagePayload = messagePayload.replace("path:launcherId:", "");
            messagePayload = messagePayload.replace("detailId:", "");

            String[] pathSegments = messagePayload.split("/");

            // Any segment count other than two leaves every field at its default: null strings and
            // icon 0.
            if (pathSegments.length == 2){
                // We have an item;
                String launcherId = pathSegments[0];
                String detailId = pathSegments[1];

                DataRow launcherRow = DatabaseHelper.queryFirst("launchers", "id", launcherId);
                moduleTypeId = launcherRow.get("moduletypeid");

                if (moduleTypeId.equals(LauncherHelper.moduleTypeIds.get(LauncherHelper.exhibitors))){
                    DataRow exhibitor = DatabaseHelper.queryFirst(LauncherHelper.exhibitors, "id", detailId);

                    title = exhibitor.get("name");
                    subtitle = exhibitor.get("booth");
                    imageUrl = exhibitor.get("imageurl");
                    iconResId = R.drawable.icon_share_exhibitor;
                } else if (moduleTypeId.equals(LauncherHelper.moduleTypeIds.get(LauncherHelper.sessions))){
                    DataRow session = DatabaseHelper.queryFirst(LauncherHelper.sessions, "id", detailId);

                    title = session.get("name");
                    subtitle = TimeFormatter.formatDate(context, session.get("date"), "dd/MM/yyyy") + " " + session.get("starttime") + " - " + session.get("endtime");
                    imageUrl = session.get("imageurl");
                    iconResId = R.drawable.icon_share_session;
                }
                else if (moduleTypeId.equals(LauncherHelper.moduleTypeIds.get(LauncherHelper.speakers))) {
                    DataRow speaker = DatabaseHelper.queryFirst(LauncherHelper.speakers, "id", detailId);

                    title = speaker.get("name");
                    subtitle = speaker.get("company");
                    imageUrl = speaker.get("imageurl");
                    iconResId = R.drawable.icon_share_speaker;
                } else if (moduleTypeId.equals(LauncherHelper.moduleTypeIds.get(LauncherHelper.sponsors))) {
                    DataRow sponsor = DatabaseHelper.queryFirst(LauncherHelper.sponsors, "id", detailId);

                    title = sponsor.get("name");
                    imageUrl = sponsor.get("imageurl");
                    iconResId = R.drawable.icon_share_sponsor;
                } else if (moduleTypeId.equals(LauncherHelper.moduleTypeIds.get(LauncherHelper.attendees))){
                    DataRow attendee = DatabaseHelper.queryFirst(LauncherHelper.attendees, "id", detailId);

                    title = attendee.get("firstname") + " " + attendee.get("name");
                    subtitle = attendee.get("company");
                    imageUrl = attendee.get("imageurl");
                    iconResId = R.drawable.icon_share_contact;
                } else if (moduleTypeId.equals(LauncherHelper.moduleTypeIds.get(LauncherHelper.places))){
                    DataRow place = DatabaseHelper.queryFirst(LauncherHelper.places, "id", detailId);

                    title = place.get("title");
                    imageUrl = place.get("imageurl");
                    iconResId = R.drawable.icon_share_places;
                } else if (moduleTypeId.equals("102")){
                    iconResId = R.drawable.icon_acces_denied;
                    subtitle = lastMessageContents;
                }

                // Initials take the first character of each non-empty word, up to three, in upper
                // case. For example, "Grand Hall East Wing" gives "GHE", and "ann  lee" gives "AL"
                // because the empty piece between the two spaces is skipped.
                if (!TextHelper.isBlank(title)){

                    String[] titleSegments = title.split(" ");
                    initials = "";

                    for (String currentTitleSegment : titleSegments){
                        if (initials.length() < 3){
                            if (currentTitleSegment.length() > 0){
                                char firstCharacter = currentTitleSegment.charAt(0);
                                initials += firstCharacter;
                            }
                        }
                    }

                    initials = initials.toUpperCase();
                }
            }
        }
    }

    /**
     * Action and extra use the package name so receivers registered through registerReceiver
     * match.
     */
    private static void sendLocalBroadcast(Context context, String action){
        // A null context sends nothing.
        if (context != null){
            String packageName = context.getPackageName();
            Intent i = new Intent(packageName + "." + action);
            i.putExtra("package", packageName);

            LocalBroadcastManager local = LocalBroadcastManager.getInstance(context);
            local.sendBroadcast(i);
        }
    }

    /**
     * Subscribes to one channel and registers it for GCM push in the same way subscribeToChannels
     * does for a list. A null channel id or a missing PubNub client does nothing.
     */
    public static void subscribeChannel(TCActivity activity, String channelId){
        if (channelId != null){
            PubNub pubNub = TCApplication.getPubNub();

            if (pubNub != null){
                List<String> channels = new ArrayList<>();
                channels.add(channelId);

                SubscribeBuilder subscribeBuilder = pubNub.subscribe();
                subscribeBuilder.channels(channels);
                subscribeBuilder.execute();

                String regId = PushUtil.getRegistrationId(activity);

                pubNub.addPushNotificationsOnChannels()
                        .channels(channels)
                        .pushType(PNPushType.GCM)
                        .deviceId(regId)
                        .async(new PNCallback<PNPushAddChannelResult>() {
                            @Override
                            public void onResponse(PNPushAddChannelResult result, PNStatus status) {
                                handlePushAddResult(result, status);
                            }

                            public void handlePushAddResult(PNPushAddChannelResult result, PNStatus status) {

                            }
                        });
            }
        }
    }

    /**
     * The id of the stored unnamed conversation the registrant has joined, or null.
     */
    private static String findOneOnOneConversation(Context context, String registrantId){
        //check if channel exists yet
        String query = "SELECT Conversation.* FROM Conversation " +
                "INNER JOIN ConversationParticipant ON Conversation.id = ConversationParticipant.conversationid " +
                "INNER JOIN Registrant ON Registrant.id = ConversationParticipant.registrantid " +
                "WHERE Registrant.id != '" + LoginChecker.getRegistrantId(context) + "' " +
                "AND (Conversation.name IS NULL OR Conversation.name = '') " +
                "AND ConversationParticipant.status = 'joined' " +
                "AND ConversationParticipant.registrantid = '" + escapeSql(registrantId) + "' " +
                "LIMIT 1";

        // LIMIT 1 returns at most one row. The query keeps only joined participations of the given
        // registrant, other than the current user, in conversations with a null or empty name.
        List<DataRow> oneOnOneChannels = DatabaseHelper.queryRaw(query);

        String conversationId = null;

        // The row is kept only when it has an id and no name value. This is a second name check,
        // on top of the one in the query.
        for (DataRow channel : oneOnOneChannels)
        {
            String currentId = channel.get("id");

            if (channel.has("id") && !channel.has("name")){
                conversationId = currentId;
            }
        }
        return conversationId;
    }

    public static void startChat(final FragmentActivity activity, final String registrantId, final ProgressDialog progressDialog, final Fragment  fragment){
        // Looks for a stored one-on-one conversation first. If one is found, it navigates straight
        // to it. If not, and only when the activity is a TCActivity, a CreateConversationTask
        // creates it and then navigates. For any other activity, nothing happens when no
        // conversation is stored.
        String conversationId = findOneOnOneConversation(activity.getApplicationContext(), registrantId);

        if (activity != null) {
            if (conversationId == null) {
                // We need to create a new channel!
                if (activity instanceof TCActivity) {
                    // The no-argument onSuccess runs from onPreExecute and shows the dialog.
                    // onSuccess with an id and onFailure both dismiss it.
                    CreateConversationTask createTask = new CreateConversationTask((TCActivity) activity, registrantId, new Callbacks.ResultListener() {
                        @Override
                        public void onSuccess() {
                            if (progressDialog != null && !progressDialog.isShowing()) {
                                progressDialog.show();
                            }
                        }

                        @Override
                        public void onSuccess(String result) {

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            DataRow conversation = DatabaseHelper.queryFirst("conversation", "id", result);
                            Intent intent = new Intent();
                            intent.putExtra("id", result);

                            // The given fragment is popped before the conversation screen opens,
                            // so going back skips it.
                            if (fragment != null) {
                                FormNavigator.goBack(fragment);
                            }

                            FormNavigator.navigateToClassName(activity, intent, FormNavigator.CONVERSATION_TARGET, TextHelper.getRegistrantName(conversation));
                        }

                        @Override
                        public void onFailure(String message) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });

                    createTask.execute();
                }
            } else {
                // We already have a channel open with this person.
                DataRow registrant = DatabaseHelper.queryFirst("registrant", "id", registrantId);
                String registrantName = registrant.getOrDefault("firstname", "") + " " + registrant.getOrDefault("name", "");

                Intent intent = new Intent();
                intent.putExtra("id", conversationId);

                if (fragment != null) {
                    FormNavigator.goBack(fragment);
                }

                FormNavigator.navigateToClassName(activity, intent, FormNavigator.CONVERSATION_TARGET, registrantName);
            }
        }
    }
}

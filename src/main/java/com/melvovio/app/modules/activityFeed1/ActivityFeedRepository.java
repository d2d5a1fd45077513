/*
 * Fetches, caches and updates the data behind an event's activity feed: followed speakers, topic
 * channels, posts, comments, likes and registrant search. Most public fetch methods follow one
 * pattern. They build name/value parameters from the current event id and, when known, the user's
 * id, and call ApiClient only if AppUtils reports the device online. On a status "200" reply they
 * write the data into local tables through DatabaseHelper, and they fall back to those tables when
 * the reply is blank or has another status. Toggle and add methods report through Callback, which
 * postCallback always delivers on the main thread. Cached rows are keyed by event id plus an item
 * id, and each upsert looks the row up first to choose between update and insert.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.TextHelper;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data operation of Activity Feed. i.e Database operation, web service request
 *
 */
public class ActivityFeedRepository {

    /**
     * Receives the outcome of an operation that ends on the main thread. In this class result is
     * the item acted on (speaker, topic or post) or null. extra is a Boolean success flag, a
     * DataRow of updated like fields, a new post id string, or null, depending on which method
     * posted it.
     */
    public interface Callback {
        void onResult(Object result, Object extra);
    }

    /**
     * Returns List of all speakers for current event
     * Makes server request if app is online and returns cachedData if request fails(Or application is offline)
     *
     * @param context context of application
     * @return List<DataRow> the List of speakers for currentEvent
     */
    public List<DataRow> fetchSpeakers(Context context) {

        // The network reply is never returned directly. On status 200 the speakers are upserted
        // and then re-read with loadSpeakersFromDb, so online and offline callers get rows with
        // the same shape and the same filtering. Any exception, including a reply that is not
        // valid JSON, leaves the result null instead of falling back to the cache.
        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Getting speaker data");
        String response = null;
        DataRow user = LoginChecker.getUser(context);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The registrant id is sent only when the logged-in user row has a non-blank id, while the
        // event id is always sent. getUser must return a row, because get is called on it without
        // a null check.
        if (TextHelper.isBlank(user.get("id")) == false)
            params.add(new BasicNameValuePair("registrantid", user.get("id")));
        params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));

        // ApiClient.request returns its reply as a String, so this method waits for the request to
        // finish. When offline, response stays null, and the blank check below treats that like an
        // empty reply and serves the cache.
        if (AppUtils.isOnline(context)) {
            response = ApiClient.request("speaker/following", params, context);
        }

        List<DataRow> speakers = null;
        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Speaker response : " + response);
        try {
            if (TextHelper.isBlank(response))
                speakers = loadSpeakersFromDb(context, CurrentEvent.getInstance().getEventId());
            else {
                JSONObject json = new JSONObject(response);

                // Any status other than "200" serves the cached rows without touching the table.
                // That includes a missing status, which optString turns into an empty string.
                if (json.optString("status").equals("200")) {

                    JSONArray data = json.getJSONArray("data");
                    // Saving comes before loading so that the read-back already includes this
                    // reply's speakers.
                    saveSpeakers(data, CurrentEvent.getInstance().getEventId());
                    speakers = loadSpeakersFromDb(context, CurrentEvent.getInstance().getEventId());
                } else {
                    speakers = loadSpeakersFromDb(context, CurrentEvent.getInstance().getEventId());
                }
            }

        } catch (Exception e) {
            Log.e("TC : ActivityFeedFragment", "Error while getting speaker data");
        }
        return speakers;
    }

    /**
     * Upserts each speaker from the reply into the speakers table for the given event. A malformed
     * element is logged and skipped while the rest are still saved, and a null array writes
     * nothing.
     */
    private void saveSpeakers(JSONArray speakers, String evenId) {
        final String tableSpeakers = "speakers";
        int length = (speakers == null) ? 0 : speakers.length();
        for (int index = 0; index < length; index++) {
            try {
                JSONObject speaker = speakers.getJSONObject(index);
                ContentValues values = new ContentValues();

                values.put("id", speaker.optString("id"));
                values.put("eventid", speaker.optString("eventid"));
                values.put("ExternalId", speaker.optString("external_id"));
                values.put("SessionId", speaker.optString("sessionid"));
                values.put("name", speaker.optString("name"));
                values.put("Company", speaker.optString("company"));
                values.put("Function", speaker.optString("function"));
                values.put("Description", speaker.optString("description"));
                values.put("imageurl", speaker.optString("imageurl"));
                values.put("SpeakerOrder", speaker.optString("order"));
                values.put("Email", speaker.optString("email"));
                values.put("RegistrantId", speaker.optString("registrantid"));
                values.put("Following", speaker.optString("follower"));
                values.put("loggingpath", speaker.optString("loggingpath"));
                // A non-blank lastname replaces the name set above, so the stored name column
                // holds the last name whenever the server supplies one. For example, name "Ann
                // Lee" with lastname "Lee" stores "Lee".
                String lastname = speaker.optString("lastname");
                if (TextHelper.isBlank(lastname) == false) {
                    values.put("name", lastname);
                }
                // The event id is inlined as an escaped SQL literal, the clause ends with the bare
                // id column, and the speaker id is passed alongside it to queryFirst. A returned
                // row containing id means the speaker is already cached, so it is updated in
                // place. Otherwise a new row is inserted.
                String where = "eventid == " + sqlLiteral(evenId) + " AND id";
                if (DatabaseHelper.queryFirst(tableSpeakers, where, speaker.optString("id")).contains("id")) {
                    DatabaseHelper.updateRow(tableSpeakers, values, "eventid=? AND id=?", new String[]{evenId, speaker.optString("id")});
                } else {
                    DatabaseHelper.insertRow(tableSpeakers, values);
                }
            } catch (Exception e) {
                Log.e("TC : ActivityFeedFragment", "Error while parsing speaker data");
            }
        }
    }

    /**
     * Load speaker from database for current events
     *
     * @param context context of application
     * @param eventID Id of current event
     * @return List<databrow> for the current events
     */
    private List<DataRow> loadSpeakersFromDb(Context context, String eventID) {
        List<DataRow> speakers;
        // Without a registrant id, every speaker of the event is returned. With one, the logged-in
        // registrant's own speaker row is left out while rows with no registrant id stay. For
        // registrant "42", a row whose registrantid is "42" is excluded and a row with NULL is
        // kept. The IS null term is needed because a != comparison against NULL is never true in
        // SQL.
        String registrantId = LoginChecker.getRegistrantId(context);
        if (TextHelper.isBlank(registrantId)) {
            speakers = DatabaseHelper.queryAll("speakers", "eventid", eventID);
        } else {
            speakers = DatabaseHelper.queryAll("speakers", "eventid =? AND (registrantid !=? OR registrantid IS null)", new String[]{eventID, registrantId});
        }
        return speakers;
    }

    /**
     * Toggles follows/unfollow status of given speaker
     * Make server request if app is online
     * Reports false to the callback if the app is offline or the request fails
     *
     * @param context  context of application
     * @param speaker  speaker for whom follow status need to change
     * @param callback Callback for server response. returns boolean(true if success) if successfully processed the follow status else false
     */
    public void toggleSpeakerFollow(final Context context, final DataRow speaker, final Callback callback) {

        // The cached Following flag decides the direction. Exactly "1" means the speaker is
        // followed, so an unfollow is requested; blank, "0" or any other value requests a follow.
        // isFollowing therefore holds the state being requested, not the current one, and it picks
        // both the endpoint and the value later written to the cache.
        String value = speaker.data.get("Following");
        final boolean isFollowing;
        final String speakerId = speaker.data.get("id");
        if (!TextHelper.isBlank(value) && "1".equals(value)) {
            if ("1".equals(value)) {
                AnalyticsTracker.instance.trackAction("unfollowspeaker", "speaker", speakerId);
            }
            isFollowing = false;
        } else {
            AnalyticsTracker.instance.trackAction("followspeaker", "speaker", speakerId);
            isFollowing = true;
        }

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Processing speaker follow : " + speakerId + " : " + isFollowing);

        String response = null;
        DataRow user = LoginChecker.getUser(context);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (TextHelper.isBlank(user.get("id")) == false)
            params.add(new BasicNameValuePair("registrantid", user.get("id")));
        params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
        params.add(new BasicNameValuePair("speakerid", speakerId));

        // Only the endpoint for the chosen direction is called. When offline, nothing is sent and
        // the blank-reply branch reports false.
        if (AppUtils.isOnline(context)) {
            if (isFollowing)
                response = ApiClient.request("speaker/follow", params, context);
            else
                response = ApiClient.request("speaker/unfollow", params, context);
        }

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Speaker Follow/Unfollow response : " + response);
        try {
            // The early return keeps the blank reply away from the JSON parsing below. Every path
            // from here on posts exactly one callback.
            if (TextHelper.isBlank(response)) {
                postCallback(speaker, false, callback);
                return;
            }

            JSONObject json = new JSONObject(response);

            if (json.optString("status").equals("200")) {
                boolean postResult = false;
                JSONObject data = json.getJSONObject("data");
                // The cache is written only when the reply's data object has follower equal to
                // "1". Any other value reports false and leaves the local Following flag as it
                // was.
                if (data != null && data.optString("follower").equals("1")) {

                    ContentValues values = new ContentValues();
                    if (isFollowing) {
                        values.put("Following", "1");
                    } else {
                        values.put("Following", "0");
                    }
                    final String eventID = CurrentEvent.getInstance().getEventId();
                    long update = 0;
                    String where = "eventid == " + sqlLiteral(eventID) + " AND id";
                    // Same lookup-then-upsert as saveSpeakers. Because values holds only
                    // Following, the insert branch writes a row carrying just that one column.
                    if (DatabaseHelper.queryFirst("speakers", where, speakerId).contains("id")) {
                        update = DatabaseHelper.updateRow("speakers", values, "eventid=? AND id=?", new String[]{eventID, speakerId});
                    } else {
                        update = DatabaseHelper.insertRow("speakers", values);
                    }
                    // A positive value from either helper counts as success. Zero or less leaves
                    // postResult false, and the caller is told the toggle failed.
                    if (0 < update) {
                        postResult = true;
                    }
                }

                postCallback(speaker, postResult, callback);
            } else {
                postCallback(speaker, false, callback);
            }

        } catch (Exception e) {
            Log.e("TC : ActivityFeedFragment", "Error while processing speaker follow");
            postCallback(speaker, false, callback);
        }
    }

    /**
     * Posts the callback to the main thread's looper. onResult therefore runs later on the UI
     * thread, never inside the calling method, even when that method itself runs on the main
     * thread. A new Handler is created on each call. callback must not be null, or the posted task
     * throws on the main thread.
     */
    private void postCallback(final Object obj1, final Object obj2, final Callback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                callback.onResult(obj1, obj2);
            }
        });
    }

    /**
     * Returns list of topics/channel for current event
     * fetches data from server if app is online
     *
     * @param context       context of application
     * @param subscribeOnly if set only subscribed data
     * @return List<DataRow> list of all subscribed/all topics available
     */
    public List<DataRow> fetchTopics(Context context, boolean subscribeOnly) {
        // Follows the same online-then-cache flow as fetchSpeakers, except that a saved reply
        // rebuilds the Topics table. subscribeOnly only filters the final read from the database;
        // the request always asks for every channel of the event.
        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Getting topics data");
        String response = null;
        DataRow user = LoginChecker.getUser(context);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (TextHelper.isBlank(user.get("id")) == false)
            params.add(new BasicNameValuePair("registrantid", user.get("id")));
        params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));

        if (AppUtils.isOnline(context)) {
            response = ApiClient.request("activityFeedChannel/listChannels", params, context);
        }
        List<DataRow> topics = null;
        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Topic list response : " + response);
        try {
            if (TextHelper.isBlank(response))
                topics = loadTopics(CurrentEvent.getInstance().getEventId(), subscribeOnly);
            else {
                JSONObject json = new JSONObject(response);
                if (json.optString("status").equals("200")) {

                    JSONArray data = json.getJSONArray("data");
                    // saveTopics runs for every 200 reply, including one whose data array is
                    // empty.
                    saveTopics(data, CurrentEvent.getInstance().getEventId());
                    topics = loadTopics(CurrentEvent.getInstance().getEventId(), subscribeOnly);
                } else {
                    topics = loadTopics(CurrentEvent.getInstance().getEventId(), subscribeOnly);
                }
            }

        } catch (Exception e) {
            Log.e("TC : ActivityFeedFragment", "Error while getting topics data : " + e.getMessage());
        }
        return topics;
    }

    /**
     * Rebuilds the Topics rows from a channel list reply. A malformed element is logged and
     * skipped, and the other elements are still written.
     */
    private void saveTopics(JSONArray topics, String eventId) {
        final String tableTopics = "Topics";
        int length = (topics == null) ? 0 : topics.length();

        // Called with neither a column nor a value before any row is written, so the upserts below
        // rebuild the table from this reply alone.
        DatabaseHelper.deleteWhereEquals(tableTopics, null, null);
        for (int index = 0; index < length; index++) {
            try {
                JSONObject topic = topics.getJSONObject(index);
                ContentValues values = new ContentValues();

                values.put("id", topic.optString("id"));
                values.put("ChannelId", topic.optString("channelid"));
                values.put("eventid", topic.optString("eventid"));
                values.put("name", topic.optString("name"));
                values.put("RegistrantId", topic.optString("registrantid"));
                values.put("Subscribed", topic.optString("subscribed"));
                values.put("TimeStampCreated", topic.optString("timestampcreated"));

                // An id repeated within one reply ends up as a single row holding the later
                // element's values. For example, two elements with id "5" leave one row with the
                // second element's name and flags.
                String where = "eventid = " + sqlLiteral(eventId) + " AND id";
                if (DatabaseHelper.queryFirst(tableTopics, where, topic.optString("id")).contains("id")) {
                    DatabaseHelper.updateRow(tableTopics, values, "eventid=? AND id=?", new String[]{eventId, topic.optString("id")});
                } else {
                    DatabaseHelper.insertRow(tableTopics, values);
                }
            } catch (Exception e) {
                Log.e("TC : ActivityFeedFragment", "Error while parsing topic data");
            }
        }
    }

    /**
     * Returns list of topics/channel for current event from database
     *
     * @param eventID       id of current event
     * @param subscribeOnly if set only subscribed data
     * @return List<DataRow> list of all subscribed/all topics available
     */
    private List<DataRow> loadTopics(String eventID, boolean subscribeOnly) {
        List<DataRow> topics;
        // Subscribed is compared with the string "1", so topics saved with "0", a blank value or
        // no value at all are left out of the subscribed view.
        if (subscribeOnly) {
            topics = DatabaseHelper.queryAll("Topics", "eventid =? AND Subscribed=?", new String[]{eventID, "1"});
        } else {
            topics = DatabaseHelper.queryAll("Topics", "eventid", eventID);
        }
        return topics;
    }

    /**
     * Toggles subscribe/un-Subscribe status of given Topic
     * Make server request if app is online
     * Reports false to the callback if the app is offline or the request fails
     *
     * @param context  context of application
     * @param topic    topic object for whom follow status need to change
     * @param callback Callback for server response. returns boolean(true if success) if successfully processed the follow status else false
     */
    public void toggleTopicSubscription(final Context context, final DataRow topic, final Callback callback) {
        // Direction is chosen as in toggleSpeakerFollow: exactly "1" requests an unsubscribe, and
        // any other value requests a subscribe. isSubscribed holds the requested state and picks
        // both the endpoint and the cached value.
        String value = topic.data.get("Subscribed");
        final boolean isSubscribed;
        final String topicId = topic.data.get("id");
        if (!TextHelper.isBlank(value) && "1".equals(value)) {
            if ("1".equals(value)) {
                AnalyticsTracker.instance.trackAction("unfollowtopic", "activityfeedchannel", topicId);
            }
            isSubscribed = false;
        } else {
            AnalyticsTracker.instance.trackAction("followtopic", "activityfeedchannel", topicId);
            isSubscribed = true;
        }

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Processing topic subscription : " + topicId + " : " + isSubscribed);

        String response = null;
        DataRow user = LoginChecker.getUser(context);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (TextHelper.isBlank(user.get("id")) == false)
            params.add(new BasicNameValuePair("registrantid", user.get("id")));
        params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
        params.add(new BasicNameValuePair("activityfeedchannelid", topicId));

        if (AppUtils.isOnline(context)) {
            if (isSubscribed)
                response = ApiClient.request("activityFeedChannel/subscribe", params, context);
            else
                response = ApiClient.request("activityFeedChannel/unsubscribe", params, context);
        }

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Topic Subscribed/UnSubscribed response : " + response);
        try {
            if (TextHelper.isBlank(response))
                postCallback(topic, false, callback);
            else {
                JSONObject json = new JSONObject(response);

                if (json.optString("status").equals("200")) {
                    boolean postResult = false;
                    JSONObject data = json.getJSONObject("data");
                    // The cache is changed only when the reply data has subscribed equal to "1".
                    // Any other value reports false and leaves the cached flag unchanged.
                    if (data != null && data.optString("subscribed").equals("1")) {

                        ContentValues values = new ContentValues();
                        if (isSubscribed) {
                            values.put("Subscribed", "1");
                        } else {
                            values.put("Subscribed", "0");
                        }

                        // There is no insert fallback here. A topic missing from the cached Topics
                        // for the current event updates zero rows, and the callback then reports
                        // false.
                        int update = DatabaseHelper.updateRow("Topics", values, "eventid=? AND id=?", new String[]{CurrentEvent.getInstance().getEventId(), topicId});
                        if (0 < update) {
                            postResult = true;
                        }
                    }

                    postCallback(topic, postResult, callback);
                } else {
                    postCallback(topic, false, callback);
                }
            }

        } catch (Exception e) {
            Log.e("TC : ActivityFeedFragment", "Error while processing topic subscription");
            postCallback(topic, false, callback);
        }
    }

    /**
     * Reads a flag kept separately for each event. A missing preferences object or a missing key
     * both count as not visited.
     */
    private boolean isSpeakerTopicVisited(Context context) {
        SharedPreferences prefs = LoginChecker.getPreferences(context);
        if (prefs != null) {
            return prefs.getBoolean(getSpeakerTopicVisitedKey(context), false);
        }
        return false;
    }

    /**
     * Builds one preference key per event; for example, event "7" gives
     * KEY_ACTIVITY_FEED_SPEAKER_TOPIC_VISITED_7.
     */
    private String getSpeakerTopicVisitedKey(Context context) {
        return "KEY_ACTIVITY_FEED_SPEAKER_TOPIC_VISITED_" + CurrentEvent.getInstance().getEventId();
    }

    /**
     * commit writes synchronously, so the flag is stored before getSpeakerFollowState hands back
     * its result. Without preferences, nothing is stored and the state will be computed again on
     * the next call.
     */
    private void setSpeakerTopicVisited(Context context, boolean visited) {
        SharedPreferences prefs = LoginChecker.getPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getSpeakerTopicVisitedKey(context), visited);
            editor.commit();
        }
    }

    /**
     * Returns the state of the speaker icon
     *
     * @param context context of application
     * @return String state of follow icon
     */
    public String getSpeakerFollowState(Context context) {

        // Picks the speaker or topic screen to point the user to, at most once per event. Every
        // non-NONE result sets the visited flag before returning, so later calls for the same
        // event return NONE at once. Users without an id also get NONE.
        if (isSpeakerTopicVisited(context)) {
            return FormNavigator.NONE;
        }

        DataRow user = LoginChecker.getUser(context);

        DataRow activityFeedObj = DatabaseHelper.queryFirst("activityfeedsettings", "eventid", CurrentEvent.getInstance().getEventId());
        if (TextHelper.isBlank(user.get("id"))) {
            return FormNavigator.NONE;
        }

        // If the event's settings row lacks this value, it defaults to "0". The speaker checks are
        // then skipped and the topic count is the only test.
        String allowspeakerfollowings = activityFeedObj.getOrDefault("allowspeakerfollowings", "0");

        if ("1".equals(allowspeakerfollowings)) {
            // This reads every cached speaker for the event, including the user's own speaker row
            // that loadSpeakersFromDb would drop.
            List<DataRow> speakers = DatabaseHelper.queryAll("speakers", "eventid", CurrentEvent.getInstance().getEventId());
            // With no cached speakers, topics alone decide: SPEAKER_DETAIL when the event has at
            // least one topic, and NONE otherwise.
            if (speakers == null || speakers.size() <= 0) {
                if (countTopics() > 0) {
                    setSpeakerTopicVisited(context, true);
                    return FormNavigator.SPEAKER_DETAIL;
                } else {
                    return FormNavigator.NONE;
                }
            }

            // Since the empty case has already returned, this branch means two or more speakers.
            // They always lead to the list; for example, 3 cached speakers give SPEAKER_LIST
            // whether or not topics exist.
            if (1 != speakers.size()) {
                setSpeakerTopicVisited(context, true);
                return FormNavigator.SPEAKER_LIST;
            }

            DataRow speaker = speakers.get(0);
            // The event has exactly one speaker. If that row carries a registrantid and the
            // logged-in registrant's id is present and different, the list is shown. Otherwise the
            // single speaker leads to SPEAKER_DETAIL only when topics exist, and to NONE when they
            // don't.
            if (speaker.contains("registrantid")) {
                String registrantId = LoginChecker.getRegistrantId(context);
                if (!TextHelper.isBlank(registrantId) && !registrantId.equals(speaker.get("registrantid"))) {
                    setSpeakerTopicVisited(context, true);
                    return FormNavigator.SPEAKER_LIST;
                }

                if (countTopics() > 0) {
                    setSpeakerTopicVisited(context, true);
                    return FormNavigator.SPEAKER_DETAIL;
                }
            } else {
                if (countTopics() > 0) {
                    setSpeakerTopicVisited(context, true);
                    return FormNavigator.SPEAKER_DETAIL;
                }
            }

        } else {
            // When speaker following is off, the topic count alone decides between SPEAKER_DETAIL
            // and NONE.
            if (countTopics() > 0) {
                setSpeakerTopicVisited(context, true);
                return FormNavigator.SPEAKER_DETAIL;
            }
        }

        return FormNavigator.NONE;
    }

    /**
     * Shared by fetchPosts and fetchPostsByHashtag. Online with a 200 reply, it returns the rows
     * saved from that reply, headed by a KEY_POST_COUNT row when any were saved. Offline, or with
     * any other status, it returns a page read from ActivityFeed with no count row. Callers must
     * check for the count row before treating the first entry as a post. An exception leaves the
     * result null.
     */
    private List<DataRow> fetchPostsWithFilters(Context context, String topicID, final String filter, String offset, boolean isOrganizerPostsEnabled, boolean isSpeakerPostsEnabled, boolean isAttendeePostsEnabled, boolean isTwitterPostsEnabled, boolean isFacebookPostsEnabled, String hashtag, boolean isActivityFeedEnable) {

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Getting post data : " + topicID + " : " + filter + " : " + offset + " : " + isOrganizerPostsEnabled + " : " + isSpeakerPostsEnabled + " : " + isAttendeePostsEnabled);

        String response = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
        // The page size is fixed at 25 both here and in the cache query below. offset is passed
        // through as text on both paths.
        params.add(new BasicNameValuePair("limit", "25"));
        params.add(new BasicNameValuePair("filter", filter));
        params.add(new BasicNameValuePair("offset", offset));

        // Each of the six switches is always sent, as yes or no, so the server never has to assume
        // a default.
        if (isOrganizerPostsEnabled)
            params.add(new BasicNameValuePair("organizerposts", "yes"));
        else
            params.add(new BasicNameValuePair("organizerposts", "no"));

        if (isAttendeePostsEnabled)
            params.add(new BasicNameValuePair("attendeeposts", "yes"));
        else
            params.add(new BasicNameValuePair("attendeeposts", "no"));

        if (isSpeakerPostsEnabled)
            params.add(new BasicNameValuePair("speakerposts", "yes"));
        else
            params.add(new BasicNameValuePair("speakerposts", "no"));

        if (isTwitterPostsEnabled)
            params.add(new BasicNameValuePair("twitterposts", "yes"));
        else
            params.add(new BasicNameValuePair("twitterposts", "no"));

        if (isFacebookPostsEnabled)
            params.add(new BasicNameValuePair("facebookposts", "yes"));
        else
            params.add(new BasicNameValuePair("facebookposts", "no"));

        if (isActivityFeedEnable)
            params.add(new BasicNameValuePair("isactivityfeed", "yes"));
        else
            params.add(new BasicNameValuePair("isactivityfeed", "no"));

        // The general pseudo-topic id stands for no channel filter, so neither it nor a blank id
        // is sent. Any other id narrows the request to that channel.
        if (TextHelper.isBlank(topicID) == false && "TOPIC_ID_GENERAL_".equals(topicID) == false)
            params.add(new BasicNameValuePair("activityfeedchannelid", topicID));

        if (TextHelper.isBlank(hashtag) == false) {
            params.add(new BasicNameValuePair("hashtag", hashtag));
        }

        if (AppUtils.isOnline(context)) {
            response = ApiClient.request("activityFeed/listPosts", params, context);
        }

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Post list response : " + response);
        List<DataRow> posts = null;
        try {
            // The cache path ignores filter, hashtag and the Twitter, Facebook and activity-feed
            // flags. Only the topic, the three source flags, offset and the limit shape the local
            // query.
            if (TextHelper.isBlank(response))
                posts = queryPosts(CurrentEvent.getInstance().getEventId(), topicID, offset, "25", isOrganizerPostsEnabled, isSpeakerPostsEnabled, isAttendeePostsEnabled);
            else {
                JSONObject json = new JSONObject(response);
                if (json.optString("status").equals("200")) {
                    JSONObject data = json.getJSONObject("data");
                    // Passing true as the third argument makes savePosts prepend the post count
                    // row.
                    posts = parsePostsResponse(data, CurrentEvent.getInstance().getEventId(), true);
                } else {
                    posts = queryPosts(CurrentEvent.getInstance().getEventId(), topicID, offset, "25", isOrganizerPostsEnabled, isSpeakerPostsEnabled, isAttendeePostsEnabled);
                }
            }
        } catch (Exception e) {
            Log.e("TC : ActivityFeedFragment", "Error while getting post data : " + e.getMessage());
        }
        return posts;
    }

    /**
     * Load all the posts available for specific topicId and events(current Event), from cache and network both.
     *
     * @param isOrganizerPostsEnabled              if set to true load all the posts having source type as organizers
     * @param isSpeakerPostsEnabled                if set to true load all the posts having source type as speakers
     * @param isAttendeePostsEnabled               if set to true load all the posts having source type as atendees
     * @param shouldGetOnlyActivityFeedNetworkData if set to true, sends isactivityfeed=yes with the request
     * @return List<DataRow>  of all the posts for current Event
     */
    public List<DataRow> fetchPosts(Context context, String topicID, final String filter, String offset, boolean isOrganizerPostsEnabled, boolean isSpeakerPostsEnabled, boolean isAttendeePostsEnabled, boolean isTwitterPostsEnabled, boolean isFacebookPostsEnabled, boolean shouldGetOnlyActivityFeedNetworkData) {
        // Passes a null hashtag, so no hashtag parameter is added to the request.
        return fetchPostsWithFilters(context, topicID, filter, offset, isOrganizerPostsEnabled, isSpeakerPostsEnabled, isAttendeePostsEnabled, isTwitterPostsEnabled, isFacebookPostsEnabled, null, shouldGetOnlyActivityFeedNetworkData);
    }

    /**
     * Load all the posts from network and Cache for specific hashtag
     *
     * @param shouldGetOnlyActivityFeedNetworkData if set to true, sends isactivityfeed=yes with the request
     * @return List<DataRow> all the posts having requested hash tag
     */
    public List<DataRow> fetchPostsByHashtag(Context context, final String filter, String offset, String hashtag, boolean shouldGetOnlyActivityFeedNetworkData) {
        // No topic is given, so the request covers all channels, with organizer, speaker and
        // attendee posts on and Twitter and Facebook off. When offline, the cache query has no
        // hashtag match, so it returns the general page of top-level posts.
        return fetchPostsWithFilters(context, null, filter, offset, true, true, true, false, false, hashtag, shouldGetOnlyActivityFeedNetworkData);
    }

    /**
     * Saves the posts array, then removes the cached posts listed in deletedposts; for example,
     * "12,15" deletes PostId 12 and PostId 15 for this event. Deleting happens after saving, so a
     * post both sent and listed as deleted is gone from the table but still in the returned list.
     * A missing posts key throws JSONException to the caller.
     */
    private List<DataRow> parsePostsResponse(JSONObject data, String eventId, boolean saveData) throws JSONException {
        JSONArray posts = data.getJSONArray("posts");
        List<DataRow> newPosts = savePosts(posts, eventId, saveData);
        String deletedposts = data.optString("deletedposts");
        if (TextHelper.isBlank(deletedposts) == false) {
            String[] deletedIds = deletedposts.split(",");
            if (deletedIds != null && deletedIds.length != 0) {
                for (String id : deletedIds) {
                    String where = "eventid = " + sqlLiteral(eventId) + " AND PostId";
                    DatabaseHelper.deleteWhereEquals("ActivityFeed", where, id);
                }
            }
        }
        return newPosts;
    }

    /**
     *
     * @param posts
     * @param eventId
     * @param countPosts if passed true, total number of posts is added as first element of arraylist
     * <br>
     * @return List&lt;DataRow&gt; array of datarows that contains all the post data
     */
    private List<DataRow> savePosts(JSONArray posts, String eventId, boolean countPosts) {
        // Upserts each post into ActivityFeed, keyed by event and PostId. It returns one DataRow
        // per post whose write gave a positive result, in reply order. A post that throws while
        // being mapped or saved is logged and skipped.
        int length = (posts == null) ? 0 : posts.length();
        int postCount = 0;
        List<DataRow> newPosts = new ArrayList<DataRow>(length);
        for (int index = 0; index < length; index++) {
            try {
                JSONObject post = posts.getJSONObject(index);
                ContentValues values = new ContentValues();
                values.put("PostId", post.optString("postid"));
                values.put("SessionId", post.optString("sessionid"));
                values.put("ParentPostId", post.optString("parentpostid"));
                values.put("LikeCount", post.optString("numberoflikes"));
                values.put("ReplyCount", post.optString("numberofcomments"));
                values.put("Type", post.optString("type"));
                values.put("eventid", post.optString("eventid"));
                values.put("TimeStampCreated", post.optString("timestampcreated"));
                values.put("PostImage", post.optString("url"));
                values.put("PostText", post.optString("text"));
                values.put("Like", post.optString("liked"));
                values.put("Source", post.optString("source"));
                values.put("SubType", post.optString("subtype"));
                values.put("ChannelId", post.optString("channelid"));
                values.put("SourceType", post.optString("sourcetype"));
                values.put("LastLike", post.optString("lastlikeby"));
                values.put("Location", post.optString("location"));
                values.put("height", post.optString("height"));
                values.put("width", post.optString("width"));

                // social network posts are not counted
                switch (post.optString("sourcetype")) {
                    case "facebook":
                    case "twitter":
                    case "instagram":
                        break;
                    default:
                        postCount++;
                        break;
                }

                // getJSONObject and getJSONArray throw when the key is absent. A post without an
                // author object or a mentions array therefore goes to the catch below and is not
                // saved.
                JSONObject userObjcet = post.getJSONObject("author");
                if (userObjcet != null) {
                    values.put("AuthorId", userObjcet.optString("authorid"));
                    values.put("UserName", userObjcet.optString("username"));
                    values.put("RegistrantId", userObjcet.optString("registrantid"));
                    values.put("ColumnAttendeeId", userObjcet.optString("attendeeid"));
                    values.put("FirstName", userObjcet.optString("firstname"));
                    values.put("name", userObjcet.optString("name"));
                    values.put("imageurl", userObjcet.optString("imageurl"));
                }

                // Each mention is reduced to id, FirstName and name and stored as JSON text in the
                // Mentions column. With an empty array, Mentions is not set, so an update leaves
                // any earlier value for that post in place.
                JSONArray mentionsArray = post.getJSONArray("mentions");
                if (mentionsArray != null) {
                    int mLength = mentionsArray.length();
                    if (mLength > 0) {
                        JSONArray newMentionsArray = new JSONArray();
                        for (int mIndex = 0; mIndex < mLength; mIndex++) {
                            JSONObject mentionObject = mentionsArray.getJSONObject(mIndex);
                            JSONObject newMentionObject = new JSONObject();
                            newMentionObject.put("id", mentionObject.optString("id"));
                            newMentionObject.put("FirstName", mentionObject.optString("firstname"));
                            newMentionObject.put("name", mentionObject.optString("name"));
                            newMentionsArray.put(newMentionObject);
                        }
                        values.put("Mentions", newMentionsArray.toString());
                    }
                }

                // Same lookup-then-upsert as for speakers, keyed on the inlined event id plus
                // PostId.
                String where = "eventid = " + sqlLiteral(eventId) + " AND PostId";
                long result = 0;
                if (DatabaseHelper.queryFirst("ActivityFeed", where, post.optString("postid")).contains("PostId")) {
                    result = DatabaseHelper.updateRow("ActivityFeed", values, "eventid=? AND PostId=?", new String[]{eventId, post.optString("postid")});
                } else {
                    result = DatabaseHelper.insertRow("ActivityFeed", values);
                }

                // The returned row is built from the ContentValues just written, not read back. It
                // has the table's column names but no columns the table fills by itself.
                if (0 < result) {
                    DataRow dataRow = new DataRow();
                    for (String key : values.keySet()) {
                        dataRow.data.put(key, values.getAsString(key));
                    }
                    newPosts.add(dataRow);
                }
            } catch (Exception e) {
                Log.e("TC : ActivityFeedFragment", "Error while parsing post data : " + e.getMessage());
            }
        }
        // The count row is prepended only when at least one post was saved. For example, four
        // posts of which one is from Twitter, all saved, return five rows: first KEY_POST_COUNT
        // "3", then the four posts.
        if (countPosts && newPosts.size() > 0) {
            DataRow row = new DataRow();
            row.data.put("KEY_POST_COUNT", String.valueOf(postCount));
            newPosts.add(0, row);
        }
        return newPosts;
    }

    /**
     * Builds a paged query over top-level posts only. ParentPostId must be empty or the text null,
     * which keeps comments out. In the general view, ChannelId must also be empty or the text
     * null; for a topic, it must equal the topic id.
     */
    private List<DataRow> queryPosts(final String eventID, final String topicId, String offset, String limit, boolean isOrganizerPostsEnabled, boolean isSpeakerPostsEnabled, boolean isAttendeePostsEnabled) {
        List<DataRow> posts;
        if (TextHelper.isBlank(topicId) || "TOPIC_ID_GENERAL_".equals(topicId)) {
            String where;
            String[] whereArgs;
            // When at least one source flag is set, a parenthesised OR list of SourceType terms is
            // appended, and the argument list grows in step so placeholders and values stay
            // aligned. For example, organizer and speaker on give "(SourceType=? OR SourceType=?)"
            // with args eventID, "", "null", "", "null", "organizer", "speaker".
            if (isOrganizerPostsEnabled || isAttendeePostsEnabled || isSpeakerPostsEnabled) {
                int count;
                final String header = "(";
                final StringBuilder builder = new StringBuilder();
                builder.append(header);
                List<String> sourceType = new ArrayList<String>();
                sourceType.add(eventID);
                sourceType.add("");
                sourceType.add("null");
                sourceType.add("");
                sourceType.add("null");
                if (isOrganizerPostsEnabled) {
                    builder.append("SourceType=?");
                    sourceType.add("organizer");
                }
                if (isAttendeePostsEnabled) {
                    count = builder.toString().length();
                    // If the builder is longer than the opening "(", a term is already present and
                    // a separator must come before the next one.
                    if (header.length() < count) {
                        builder.append(" OR ");
                    }
                    builder.append("SourceType=?");
                    sourceType.add("attendee");
                }
                if (isSpeakerPostsEnabled) {
                    count = builder.toString().length();
                    if (header.length() < count) {
                        builder.append(" OR ");
                    }
                    builder.append("SourceType=?");
                    sourceType.add("speaker");
                }

                where = "eventid=? AND (ChannelId=? OR ChannelId=?) AND (ParentPostId=? OR ParentPostId=?) AND " + builder.append(")").toString();
                whereArgs = sourceType.toArray(new String[sourceType.size()]);
            } else {
                where = "eventid=? AND (ChannelId=? OR ChannelId=?) AND (ParentPostId=? OR ParentPostId=?)";
                whereArgs = new String[]{eventID, "", "null", "", "null"};
            }

            //query to get posts based on above selection and whereArgs
            posts = DatabaseHelper.queryAll(true, "ActivityFeed", null, where, whereArgs, null, null, null, offset + "," + limit);
        } else {
            String where;
            String[] whereArgs;
            // Same construction for a single topic. There is one fewer fixed argument because
            // ChannelId is matched only once.
            if (isOrganizerPostsEnabled || isAttendeePostsEnabled || isSpeakerPostsEnabled) {
                int count;

                final String header = "(";
                final StringBuilder builder = new StringBuilder();
                builder.append(header);
                List<String> sourceType = new ArrayList<String>();
                sourceType.add(eventID);
                sourceType.add(topicId);
                sourceType.add("");
                sourceType.add("null");
                if (isOrganizerPostsEnabled) {
                    builder.append("SourceType=?");
                    sourceType.add("organizer");
                }
                if (isAttendeePostsEnabled) {
                    count = builder.toString().length();
                    if (header.length() < count) {
                        builder.append(" OR ");
                    }
                    builder.append("SourceType=?");
                    sourceType.add("attendee");
                }
                if (isSpeakerPostsEnabled) {
                    count = builder.toString().length();
                    if (header.length() < count) {
                        builder.append(" OR ");
                    }
                    builder.append("SourceType=?");
                    sourceType.add("speaker");
                }

                where = "eventid=? AND ChannelId=? AND (ParentPostId=? OR ParentPostId=?) AND " + builder.append(")").toString();
                whereArgs = sourceType.toArray(new String[sourceType.size()]);
            } else {
                where = "eventid=? AND ChannelId=? AND (ParentPostId=? OR ParentPostId=?)";
                whereArgs = new String[]{eventID, topicId, "", "null"};
            }

            posts = DatabaseHelper.queryAll(true, "ActivityFeed", null, where, whereArgs, null, null, null, offset + "," + limit);
        }

        return posts;
    }

    /**
     * Returns all the channel, including custom general channel, and subscribe list
     * Get subscribed all topic/channel for given Events and returns it with custom channel
     *
     * @param context context of application
     * @return List<DataRow>  All the topics, subscribed and subscribe channel
     */
    public List<DataRow> getTopicFilters(Context context) {
        // The list always starts with the general entry, marked selected, and always ends with the
        // subscribe entry. Subscribed topics sit between them only for a logged-in user; for
        // example, two subscribed topics give four entries. The topic fetch may go to the network,
        // so this call waits on it like fetchTopics.
        List<DataRow> genres = new ArrayList<>();
        // custom 'general' filter, selected by default
        DataRow general = new DataRow();
        general.data.put("name", Localization.getLocalizedValue(context, "activityfeed_channel_general"));
        general.data.put("id", "TOPIC_ID_GENERAL_");
        general.data.put("KEY_TOPIC_SELECTED", "1");
        genres.add(general);

        if (LoginChecker.isLoggedIn(context.getApplicationContext())) {
            List<DataRow> topics = fetchTopics(context, true);
            // fetchTopics may return null after an error. Both that case and an empty list add no
            // topics between the two fixed entries.
            if (topics != null && !topics.isEmpty()) {
                int length = topics.size();
                for (int index = 0; index < length; index++) {
                    DataRow topic = new DataRow();
                    topic.data.put("name", topics.get(index).data.get("name"));
                    topic.data.put("id", topics.get(index).data.get("id"));
                    topic.data.put("KEY_TOPIC_SELECTED", "0");
                    genres.add(topic);
                }
            }
        }

        DataRow subscripe = new DataRow();
        subscripe.data.put("name", Localization.getLocalizedValue(context, "activityfeed_channel_subscribe"));
        subscripe.data.put("id", "TOPIC_ID_SUBSCRIBE");
        subscripe.data.put("KEY_TOPIC_SELECTED", "0");
        genres.add(subscripe);
        return genres;
    }

    /**
     * return current loggedIn user information
     *
     * @param context context of application
     * @return DataRow of currently logged in user
     */
    public DataRow getCurrentUser(Context context) {
        DataRow user = LoginChecker.getUser(context);
        return user;
    }

    /**
     * Toggle post like status.
     * if server request is successful, then it saves the data to database and
     * calls back with the post and the updated like data, otherwise with the post and false
     *
     * @param context  context of application
     * @param post     post whose like status is toggled
     * @param callback receives the post and the updated like data, or the post and false on failure
     */
    public void togglePostLike(final Context context, final DataRow post, final Callback callback) {

        // A blank or "0" value requests a like, and any other value requests its removal. The
        // removelike analytics event is tracked only for "1".
        String value = post.data.get("Like");
        final String postId = post.data.get("PostId");
        final boolean addLike;
        if (TextHelper.isBlank(value) || "0".equals(value)) { //set like
            AnalyticsTracker.instance.trackAction("addlike", "post", postId);
            addLike = true;
        } else { //remove like

            if ("1".equals(value)) {
                AnalyticsTracker.instance.trackAction("removelike", "post", postId);
            }
            addLike = false;
        }

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Processing post like : " + postId + " : " + addLike);

        String response = null;
        DataRow user = LoginChecker.getUser(context);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (TextHelper.isBlank(user.get("id")) == false)
            params.add(new BasicNameValuePair("registrantid", user.get("id")));
        params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
        params.add(new BasicNameValuePair("postid", postId));

        if (AppUtils.isOnline(context)) {
            if (addLike)
                response = ApiClient.request("activityFeed/addlike", params, context);
            else
                response = ApiClient.request("activityFeed/removelike", params, context);
        }

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Post like/dislike response : " + response);
        try {
            if (TextHelper.isBlank(response))
                postCallback(post, false, callback);
            else {
                JSONObject json = new JSONObject(response);

                if (json.optString("status").equals("200")) {

                    // The reply's data is an array whose first element holds the post's new like
                    // state. A missing or empty array throws and ends in the catch, which reports
                    // false.
                    JSONObject data = json.getJSONArray("data").getJSONObject(0);

                    // Success requires the returned liked value to match the requested direction;
                    // for example, after addlike it must be "1". A mismatch reports false and
                    // leaves the cache unchanged.
                    if (data != null && (addLike && data.optString("liked").equals("1") || (addLike == false && data.optString("liked").equals("0")))) {

                        // postData carries only Like, LikeCount and LastLike so the caller can
                        // refresh the post it shows. The same values go into the ActivityFeed row.
                        DataRow postData = new DataRow();
                        ContentValues values = new ContentValues();
                        if (addLike) {
                            values.put("Like", "1");
                            postData.data.put("Like", "1");
                        } else {
                            values.put("Like", "0");
                            postData.data.put("Like", "0");
                        }
                        values.put("LikeCount", data.optString("numberoflikes"));
                        values.put("LastLike", data.optString("lastlikeby"));

                        postData.data.put("LikeCount", data.optString("numberoflikes"));
                        postData.data.put("LastLike", data.optString("lastlikeby"));

                        // Only an existing cached post is updated. With no matching row, the
                        // update count is zero and the callback reports false.
                        int update = DatabaseHelper.updateRow("ActivityFeed", values, "eventid=? AND PostId=?", new String[]{CurrentEvent.getInstance().getEventId(), postId});
                        if (0 < update) {
                            postCallback(post, postData, callback);
                        } else {
                            postCallback(post, false, callback);
                        }
                    } else {
                        postCallback(post, false, callback);
                    }
                } else {
                    postCallback(post, false, callback);
                }
            }

        } catch (Exception e) {
            Log.e("TC : ActivityFeedFragment", "Error while processing post like/dislike");
            postCallback(post, false, callback);
        }
    }

    /**
     * Halves the image while its size is 2 MB or more, then
     * uploads post text, uploaded image and other information to server if app is online.
     *
     * @param callback returns PostId when completed uploading, or nulls on failure
     */
    public void addPost(final Context context, final String topicId, final String text, final String location, final String imageFilePath, final String userMentions, final Callback callback) {
        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Processing add post :  : " + text + " : " + imageFilePath);
        // Without an image the text goes straight to sendPost with empty image, width and height.
        // With an image path, a missing file reports nulls; otherwise the image is shrunk if
        // needed and sent as Base64 with its dimensions.
        if (TextHelper.isBlank(imageFilePath)) { //If image is not attached
            sendPost(context, topicId, text, location, "", "", "", userMentions, callback);
        } else {

            File postFile = new File(imageFilePath);
            if (postFile.exists() == false) {
                AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Error while uploading file :File not exist : " + imageFilePath);
                postCallback(null, null, callback);
            } else {
                // Integer division floors to whole megabytes: 3,500,000 bytes gives 3 and is
                // halved, while 1,900,000 bytes gives 1 and is sent as is. The loop therefore runs
                // while the file is at least 2 MiB. Each pass overwrites the original file with a
                // PNG at half the width and height; the quality value has no effect for PNG, which
                // Bitmap.compress writes losslessly.
                long fileSizeMb = postFile.length() / (1024 * 1024); //File size in whole MB

                while (1 < fileSizeMb) { //resize image to half its dimensions
                    Bitmap postBitmap = BitmapFactory.decodeFile(imageFilePath);
                    ImageUtil.resizeAndSave(imageFilePath, imageFilePath, Bitmap.CompressFormat.PNG, 100,
                            postBitmap.getWidth() / 2, postBitmap.getHeight() / 2);

                    postFile = new File(imageFilePath);
                    fileSizeMb = postFile.length() / (1024 * 1024);
                }

                // The file is read back as Base64 and decoded to a Bitmap only to get its final
                // width and height, which are sent with the image.
                final String base64encodedString = ImageUtil.fileToBase64(imageFilePath);
                final byte[] decodedString = Base64.decode(base64encodedString, Base64.DEFAULT);
                final Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                final int width = decodedByte.getWidth();
                final int height = decodedByte.getHeight();

                sendPost(context, topicId, text, location, base64encodedString, String.valueOf(width), String.valueOf(height), userMentions, callback);

            }
        }
    }

    /**
     * Sends a text or picture post to addPost, caches the returned post, and reports the new
     * PostId or nulls through the callback.
     */
    private void sendPost(final Context context, final String topicId, final String text, final String location, final String base64encodedString, final String width, final String height, final String userMentions, final Callback callback) {

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Sending post :  : " + text + " : " + width + " : " + height);

        String postType;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // A non-empty image makes this a picture post, and then the text is optional. Without an
        // image it is a text post and the text is required.
        if (TextHelper.isBlank(base64encodedString) == false) { //set post as type picture, send image and other details to server
            postType = "picture";
            params.add(new BasicNameValuePair("image", base64encodedString));
            params.add(new BasicNameValuePair("width", width));
            params.add(new BasicNameValuePair("height", height));
            if (TextHelper.isBlank(text) == false) {
                String encodedString = text;
                try {
                    // URL-encodes the text and turns the encoder's + signs into %20; for example,
                    // "hi there!" becomes "hi%20there%21". If encoding throws, the raw text is
                    // sent instead.
                    encodedString = URLEncoder.encode(text, "UTF-8").replace("+", "%20");
                } catch (Exception e) {
                }
                params.add(new BasicNameValuePair("text", encodedString));
            }
        } else { //set post as type text, upload text to server
            // A post with neither an image nor text is rejected before any request, with nulls
            // passed to the callback.
            if (TextHelper.isBlank(text)) {
                AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Invalid data for post");
                postCallback(null, null, callback);
                return;
            }

            postType = "text";
            String encodedString = text;
            try {
                encodedString = URLEncoder.encode(text, "UTF-8").replace("+", "%20");
            } catch (Exception e) {
            }
            params.add(new BasicNameValuePair("text", encodedString));
        }

        if (TextHelper.isBlank(location) == false) {
            params.add(new BasicNameValuePair("location", location));
        }
        // Both pseudo-topic ids mean no channel, so only a real topic id is sent as channelid.
        if (TextHelper.isBlank(topicId) == false && "TOPIC_ID_GENERAL_".equals(topicId) == false && "TOPIC_ID_SUBSCRIBE".equals(topicId) == false)
            params.add(new BasicNameValuePair("channelid", topicId));

        if (TextHelper.isBlank(userMentions) == false)
            params.add(new BasicNameValuePair("mentions", userMentions));

        String response = null;
        final DataRow user = LoginChecker.getUser(context);
        if (TextHelper.isBlank(user.get("id")) == false)
            params.add(new BasicNameValuePair("registrantid", user.get("id")));
        params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
        params.add(new BasicNameValuePair("type", postType));

        if (AppUtils.isOnline(context)) {
            response = ApiClient.request("activityFeed/addPost", params, context);
        }

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Add post response : " + response);
        try {
            if (TextHelper.isBlank(response)) {
                postCallback(null, null, callback);
            } else {
                JSONObject json = new JSONObject(response);
                if (json.optString("status").equals("200")) {

                    // The created post arrives as the first element of the data array. It is
                    // cached with the same columns savePosts uses, except the attendee id.
                    JSONObject post = json.getJSONArray("data").getJSONObject(0);

                    if (post != null) {

                        AnalyticsTracker.instance.trackAction("addpost", "post", post.optString("postid"));

                        ContentValues values = new ContentValues();
                        values.put("PostId", post.optString("postid"));
                        values.put("eventid", post.optString("eventid"));
                        values.put("SessionId", post.optString("sessionid"));
                        values.put("ParentPostId", post.optString("parentpostid"));
                        values.put("LikeCount", post.optString("numberoflikes"));
                        values.put("ReplyCount", post.optString("numberofcomments"));
                        values.put("Type", post.optString("type"));
                        values.put("TimeStampCreated", post.optString("timestampcreated"));
                        values.put("PostImage", post.optString("url"));
                        values.put("PostText", post.optString("text"));
                        values.put("Like", post.optString("liked"));
                        values.put("Source", post.optString("source"));
                        values.put("SubType", post.optString("subtype"));
                        values.put("ChannelId", post.optString("channelid"));
                        values.put("SourceType", post.optString("sourcetype"));
                        values.put("LastLike", post.optString("lastlikeby"));
                        values.put("Location", post.optString("location"));
                        values.put("width", post.optString("width"));
                        values.put("height", post.optString("height"));

                        JSONObject userObjcet = post.getJSONObject("author");
                        if (userObjcet != null) {
                            values.put("AuthorId", userObjcet.optString("authorid"));
                            values.put("UserName", userObjcet.optString("username"));
                            values.put("RegistrantId", userObjcet.optString("registrantid"));
                            values.put("FirstName", userObjcet.optString("firstname"));
                            values.put("name", userObjcet.optString("name"));
                            values.put("imageurl", userObjcet.optString("imageurl"));
                        }

                        JSONArray mentionsArray = post.getJSONArray("mentions");
                        if (mentionsArray != null) {
                            final int mLength = mentionsArray.length();
                            if (mLength > 0) {
                                JSONArray newMentionsArray = new JSONArray();
                                for (int mIndex = 0; mIndex < mLength; mIndex++) {
                                    JSONObject mentionObject = mentionsArray.getJSONObject(mIndex);
                                    JSONObject newMentionObject = new JSONObject();
                                    newMentionObject.put("id", mentionObject.optString("id"));
                                    newMentionObject.put("FirstName", mentionObject.optString("firstname"));
                                    newMentionObject.put("name", mentionObject.optString("name"));
                                    newMentionsArray.put(newMentionObject);
                                }
                                values.put("Mentions", newMentionsArray.toString());
                            }
                        }

                        long result = 0;
                        String where = "eventid = " + sqlLiteral(CurrentEvent.getInstance().getEventId()) + " AND PostId";
                        DataRow ins = DatabaseHelper.queryFirst("ActivityFeed", where, post.optString("postid"));
                        if (ins.contains("PostId")) {
                            result = DatabaseHelper.updateRow("ActivityFeed", values, "eventid=? AND PostId=?", new String[]{CurrentEvent.getInstance().getEventId(), post.optString("postid")});
                        } else {
                            result = DatabaseHelper.insertRow("ActivityFeed", values);
                        }

                        // The new PostId reaches the caller only after the row is stored. A failed
                        // store reports null even though the server already returned the post.
                        if (0 < result) {
                            postCallback(null, post.optString("postid"), callback); //pass the new PostId to the caller
                        } else {
                            postCallback(null, null, callback);
                        }
                    } else {
                        postCallback(null, null, callback);
                    }
                } else {
                    postCallback(null, null, callback);
                }
            }
        } catch (Exception e) {
            Log.e("TC : ActivityFeedFragment", "Error while adding post" + e.getMessage());
            postCallback(null, null, callback);
        }
    }

    /**
     * Request server to add a comment on post
     * call back with the new post id on success, or nulls on failure
     */
    public void addComment(final Context context, final String commentText, final String parentPostId, final Callback callback) {

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Adding comment :  : " + commentText + " : " + parentPostId);
        // A blank comment text or parent id is rejected locally, with nulls passed to the callback
        // and no request sent.
        if (TextHelper.isBlank(commentText) || TextHelper.isBlank(parentPostId)) {
            postCallback(null, null, callback);
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        final DataRow user = LoginChecker.getUser(context);
        if (TextHelper.isBlank(user.get("id")) == false)
            params.add(new BasicNameValuePair("registrantid", user.get("id")));
        params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
        params.add(new BasicNameValuePair("type", "text"));
        params.add(new BasicNameValuePair("parentpostid", parentPostId));
        String encodedString = commentText;
        try {
            // Encoded the same way as post text: spaces become %20, and the raw text is sent if
            // encoding throws.
            encodedString = URLEncoder.encode(commentText, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
        }
        params.add(new BasicNameValuePair("text", encodedString));

        String response = null;
        if (AppUtils.isOnline(context)) {
            response = ApiClient.request("activityFeed/addComment", params, context);
        }

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Add comment response : " + response);
        try {
            if (TextHelper.isBlank(response))
                postCallback(null, null, callback);
            else {
                JSONObject json = new JSONObject(response);

                if (json.optString("status").equals("200")) {

                    // The comment is cached by insert only, without the existence check used for
                    // posts, and without width, height, attendee id or mentions. Its ParentPostId
                    // links it to the post, so queryComments can find it offline.
                    JSONObject post = json.getJSONArray("data").getJSONObject(0);

                    if (post != null) {

                        AnalyticsTracker.instance.trackAction("addcomment", "post", post.optString("postid"));
                        ContentValues values = new ContentValues();
                        values.put("PostId", post.optString("postid"));
                        values.put("eventid", post.optString("eventid"));
                        values.put("SessionId", post.optString("sessionid"));
                        values.put("ParentPostId", post.optString("parentpostid"));
                        values.put("LikeCount", post.optString("numberoflikes"));
                        values.put("ReplyCount", post.optString("numberofcomments"));
                        values.put("Type", post.optString("type"));
                        values.put("TimeStampCreated", post.optString("timestampcreated"));
                        values.put("PostImage", post.optString("url"));
                        values.put("PostText", post.optString("text"));
                        values.put("Like", post.optString("liked"));
                        values.put("Source", post.optString("source"));
                        values.put("SubType", post.optString("subtype"));
                        values.put("ChannelId", post.optString("channelid"));
                        values.put("SourceType", post.optString("sourcetype"));
                        values.put("LastLike", post.optString("lastlikeby"));
                        values.put("Location", post.optString("location"));

                        JSONObject userObjcet = post.getJSONObject("author");
                        if (userObjcet != null) {
                            values.put("AuthorId", userObjcet.optString("authorid"));
                            values.put("UserName", userObjcet.optString("username"));
                            values.put("RegistrantId", userObjcet.optString("registrantid"));
                            values.put("FirstName", userObjcet.optString("firstname"));
                            values.put("name", userObjcet.optString("name"));
                            values.put("imageurl", userObjcet.optString("imageurl"));
                        }

                        if (0 < DatabaseHelper.insertRow("ActivityFeed", values)) {
                            postCallback(null, post.optString("postid"), callback);
                        } else {
                            postCallback(null, null, callback);
                        }
                    } else {
                        postCallback(null, null, callback);
                    }
                } else {
                    postCallback(null, null, callback);
                }
            }
        } catch (Exception e) {
            Log.e("TC : ActivityFeedFragment", "Error while adding comment : " + e.getMessage());
            postCallback(null, null, callback);
        }

    }

    /**
     * Get the details of a post from network within the eventid.
     * If the request fails or the app is offline, it returns cached data if exist.
     * In case of successful data fetch from network, it stores and return it to parent.
     *
     * @param context context
     * @param postId  id of the post whose detail is requested
     * @return DataRow java POJO containing all the details of requested post.
     * Null in case of no data in local cache and network fetch failure.
     */
    public DataRow fetchPostDetails(Context context, final String postId) {

        // Returns null for a blank id, and also after any exception, including a status-200 reply
        // whose data array is empty. On success the reply is upserted and the row is read back
        // through getCachedPost, so network and offline results have the same shape.
        DataRow postToReturn = null;
        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Getting post details :  : " + postId);
        if (TextHelper.isBlank(postId)) {
            return postToReturn;
        }
        String response = null;
        List<NameValuePair> params = new ArrayList<>();
        final DataRow user = LoginChecker.getUser(context);
        if (TextHelper.isBlank(user.get("id")) == false)
            params.add(new BasicNameValuePair("registrantid", user.get("id")));
        params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
        params.add(new BasicNameValuePair("postid", postId));

        if (AppUtils.isOnline(context)) {
            response = ApiClient.request("activityFeed/getPost", params, context);
        }

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Getting post details response : " + response);
        try {
            if (TextHelper.isBlank(response)) {
                postToReturn = getCachedPost(postId);
            } else {
                JSONObject json = new JSONObject(response);
                if (json.optString("status").equals("200")) {

                    JSONObject post = json.getJSONArray("data").getJSONObject(0);

                    if (post != null) {

                        ContentValues values = new ContentValues();
                        values.put("PostId", post.optString("postid"));
                        values.put("SessionId", post.optString("sessionid"));
                        values.put("ParentPostId", post.optString("parentpostid"));
                        values.put("LikeCount", post.optString("numberoflikes"));
                        values.put("ReplyCount", post.optString("numberofcomments"));
                        values.put("Type", post.optString("type"));
                        values.put("eventid", post.optString("eventid"));
                        values.put("TimeStampCreated", post.optString("timestampcreated"));
                        values.put("PostImage", post.optString("url"));
                        values.put("PostText", post.optString("text"));
                        values.put("Like", post.optString("liked"));
                        values.put("Source", post.optString("source"));
                        values.put("SubType", post.optString("subtype"));
                        values.put("ChannelId", post.optString("channelid"));
                        values.put("SourceType", post.optString("sourcetype"));
                        values.put("LastLike", post.optString("lastlikeby"));
                        values.put("Location", post.optString("location"));

                        JSONObject userObjcet = post.getJSONObject("author");
                        if (userObjcet != null) {
                            values.put("AuthorId", userObjcet.optString("authorid"));
                            values.put("UserName", userObjcet.optString("username"));
                            values.put("RegistrantId", userObjcet.optString("registrantid"));
                            values.put("FirstName", userObjcet.optString("firstname"));
                            values.put("name", userObjcet.optString("name"));
                            values.put("imageurl", userObjcet.optString("imageurl"));
                        }

                        JSONArray mentionsArray = post.getJSONArray("mentions");
                        if (mentionsArray != null) {
                            final int mLength = mentionsArray.length();
                            if (mLength > 0) {
                                JSONArray newMentionsArray = new JSONArray();
                                for (int mIndex = 0; mIndex < mLength; mIndex++) {
                                    JSONObject mentionObject = mentionsArray.getJSONObject(mIndex);
                                    JSONObject newMentionObject = new JSONObject();
                                    newMentionObject.put("id", mentionObject.optString("id"));
                                    newMentionObject.put("FirstName", mentionObject.optString("firstname"));
                                    newMentionObject.put("name", mentionObject.optString("name"));
                                    newMentionsArray.put(newMentionObject);
                                }
                                values.put("Mentions", newMentionsArray.toString());
                            }
                        }

                        String where = "eventid = " + sqlLiteral(CurrentEvent.getInstance().getEventId()) + " AND PostId";
                        DataRow ins = DatabaseHelper.queryFirst("ActivityFeed", where, post.optString("postid"));
                        if (ins.contains("PostId")) {
                            DatabaseHelper.updateRow("ActivityFeed", values, "eventid=? AND PostId=?", new String[]{CurrentEvent.getInstance().getEventId(), post.optString("postid")});
                        } else {
                            DatabaseHelper.insertRow("ActivityFeed", values);
                        }

                        postToReturn = getCachedPost(postId);
                    }
                } else {
                    // A non-200 reply serves whatever is cached for this id.
                    postToReturn = getCachedPost(postId);
                }
            }

        } catch (Exception e) {
            Log.e("TC : ActivityFeedFragment", "Error while adding comment : " + e.getMessage());
        }

        return postToReturn;
    }

    /**
     * Returns post for the given postiId from cache
     *
     * @param postId postId for whome data needs to be returned
     * @return DataRow from database containing post detail for given postId
     */
    public DataRow getCachedPost(String postId) {
        // Matches on PostId alone, across all events, and has no blank-id check. findPostById adds
        // that check and returns null for a blank id.
        DataRow postToReturn;
        String where = "PostId";
        postToReturn = DatabaseHelper.queryFirst("ActivityFeed", where, postId);
        return postToReturn;
    }

    /**
     * Returns post for the given postiId
     *
     * @param postId postId for whome data needs to be returned
     * @return DataRow from database containing post detail for given postId
     */
    public DataRow findPostById(String postId) {
        if (TextHelper.isBlank(postId)) {
            return null;
        }
        return DatabaseHelper.queryFirst("ActivityFeed", "PostId", postId);
    }

    /**
     * retrieves comments fro a given postID
     *
     * @return List<DataRow> list of comment for a given postId and offset(pagination)
     */
    public List<DataRow> fetchPostComments(Context context, final String postId, String offset) {
        // Online with status 200, it returns the comments saved from the reply, without a count
        // row because parseComments passes false. Otherwise it reads a 25-row page of cached
        // comments by ParentPostId. An exception leaves the result null.
        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Getting post comments : " + postId + " : " + offset);
        String response = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        final DataRow user = LoginChecker.getUser(context);
        if (TextHelper.isBlank(user.get("id")) == false)
            params.add(new BasicNameValuePair("registrantid", user.get("id")));
        params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
        params.add(new BasicNameValuePair("limit", "25"));
        params.add(new BasicNameValuePair("postid", postId));
        params.add(new BasicNameValuePair("offset", offset));
        if (AppUtils.isOnline(context)) {
            response = ApiClient.request("activityFeed/listcomments", params, context);
        }

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Post comment list response : " + response);
        List<DataRow> posts = null;
        try {
            if (TextHelper.isBlank(response))
                posts = queryComments(CurrentEvent.getInstance().getEventId(), postId, offset, "25");
            else {
                JSONObject json = new JSONObject(response);
                if (json.optString("status").equals("200")) {
                    JSONArray data = json.getJSONArray("data");
                    posts = parseComments(data, CurrentEvent.getInstance().getEventId());
                } else {
                    posts = queryComments(CurrentEvent.getInstance().getEventId(), postId, offset, "25");
                }
            }
        } catch (Exception e) {
            Log.e("TC : ActivityFeedFragment", "Error while getting post comment data : " + e.getMessage());
        }
        return posts;
    }

    private List<DataRow> parseComments(JSONArray posts, String eventId) {
        return savePosts(posts, eventId, false);
    }

    /**
     * Returns null, not an empty list, when the post id or event id is blank. The page is chosen
     * with the same "offset,limit" text used for posts.
     */
    private List<DataRow> queryComments(final String eventId, final String postId, String offset, String limit) {
        List<DataRow> posts = null;
        if (TextHelper.isBlank(postId) || TextHelper.isBlank(eventId))
            return posts;

        String where = "eventid=? AND ParentPostId=?";
        List<String> wherePars = new ArrayList<String>();
        wherePars.add(eventId);
        wherePars.add(postId);
        String[] whereArgs = wherePars.toArray(new String[wherePars.size()]);

        posts = DatabaseHelper.queryAll(true, "ActivityFeed", null, where, whereArgs, null, null, null, offset + "," + limit);
        return posts;
    }

    /**
     * retrieves who all has liked the post having(passed) postId
     *
     * @return List<DataRow> who all have linked current post
     */
    public List<DataRow> fetchPostLikes(Context context, final String postId, String offset) {
        // The server is asked for a page of 25 starting at offset. The list returned is always
        // read back from PostLike, though, so it holds every cached like for the post, not just
        // this page.
        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Getting post like details : " + postId + " : " + offset);
        String response = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        final DataRow user = LoginChecker.getUser(context);
        if (TextHelper.isBlank(user.get("id")) == false)
            params.add(new BasicNameValuePair("registrantid", user.get("id")));
        params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
        params.add(new BasicNameValuePair("limit", "25"));
        params.add(new BasicNameValuePair("postid", postId));
        params.add(new BasicNameValuePair("offset", offset));

        if (AppUtils.isOnline(context)) {
            response = ApiClient.request("activityFeed/likeby", params, context);
        }

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Post like list response : " + response);
        List<DataRow> posts = null;
        try {
            if (TextHelper.isBlank(response))
                posts = queryPostLikes(CurrentEvent.getInstance().getEventId(), postId);
            else {
                JSONObject json = new JSONObject(response);
                if (json.optString("status").equals("200")) {
                    JSONArray data = json.getJSONArray("data");
                    savePostLikes(data, CurrentEvent.getInstance().getEventId(), postId);
                    posts = queryPostLikes(CurrentEvent.getInstance().getEventId(), postId);
                } else {
                    posts = queryPostLikes(CurrentEvent.getInstance().getEventId(), postId);
                }
            }
        } catch (Exception e) {
            AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Error while getting post like data : " + e.getMessage());
        }
        return posts;
    }

    /**
     * Upserts each liking user, keyed by event, post and user id. PostId comes from the argument
     * because the like entries carry only the user's id. The stored eventid comes from each entry,
     * while the lookup uses the argument.
     */
    private void savePostLikes(JSONArray activityFeedLikes, String eventId, String postId) {
        final String tableActivityFeedLikes = "PostLike";
        int length = (activityFeedLikes == null) ? 0 : activityFeedLikes.length();
        for (int index = 0; index < length; index++) {
            try {
                JSONObject activityFeedLike = activityFeedLikes.getJSONObject(index);
                ContentValues values = new ContentValues();
                values.put("PostLikeUserId", activityFeedLike.optString("id"));
                values.put("eventid", activityFeedLike.optString("eventid"));
                values.put("PostId", postId);
                values.put("ScanCode", activityFeedLike.optString("scancode"));
                values.put("name", activityFeedLike.optString("name"));
                values.put("FirstName", activityFeedLike.optString("firstname"));
                values.put("Description", activityFeedLike.optString("description"));
                values.put("imageurl", activityFeedLike.optString("imageurl"));
                values.put("Email", activityFeedLike.optString("email"));
                values.put("Function", activityFeedLike.optString("function"));
                values.put("Company", activityFeedLike.optString("company"));
                values.put("Address", activityFeedLike.optString("address"));
                values.put("Country", activityFeedLike.optString("country"));
                values.put("PubNubChannelID", activityFeedLike.optString("pubnubchannelid"));

                String where = "eventid = " + sqlLiteral(eventId) + " AND PostId = " + sqlLiteral(postId) + " AND PostLikeUserId";
                if (DatabaseHelper.queryFirst(tableActivityFeedLikes, where, activityFeedLike.optString("id")).contains("PostLikeUserId")) {
                    DatabaseHelper.updateRow(tableActivityFeedLikes, values, "eventid=? AND PostId=? AND PostLikeUserId=?", new String[]{eventId, postId, activityFeedLike.optString("id")});
                } else {
                    DatabaseHelper.insertRow(tableActivityFeedLikes, values);
                }
            } catch (Exception e) {
                Log.e("TC : ActivityFeedFragment", "Error while parsing post data : " + e.getMessage());
            }
        }
    }

    /**
     * Returns null when the post id or event id is blank; otherwise it returns all cached likes
     * for that post, unpaged.
     */
    private List<DataRow> queryPostLikes(final String eventId, final String postId) {
        List<DataRow> posts = null;

        if (TextHelper.isBlank(postId) || TextHelper.isBlank(eventId))
            return posts;

        String where = "eventid=? AND PostId=?";
        List<String> wherePars = new ArrayList<String>();
        wherePars.add(eventId);
        wherePars.add(postId);
        String[] whereArgs = wherePars.toArray(new String[wherePars.size()]);

        posts = DatabaseHelper.queryAll("PostLike", where, whereArgs);
        return posts;
    }

    /**
     * search server for the registrants
     *
     * @param mentions     user who all has been mentioned in comment feature
     * @return List<DataRow> data of all the registrants
     */
    public List<DataRow> searchRegistrants(Context context, final String userFullName, Set<String> mentions) {
        // Search results are not cached. Offline, or with a non-200 status, it returns
        // Collections.emptyList, which is immutable, so callers must not add to it. An exception
        // returns null.
        List<DataRow> registrants = null;

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Getting registrant for input : " + userFullName);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
        params.add(new BasicNameValuePair("search", userFullName));
        params.add(new BasicNameValuePair("limit", "5"));

        // Joins the already-mentioned ids with commas in the Set's iteration order; for example, a
        // set holding "4" and "9" may give "4,9". When there are none, no mentions parameter is
        // sent.
        StringBuilder selectedIds = new StringBuilder();
        if (mentions != null && mentions.isEmpty() == false) {
            for (String id : mentions) {
                if (selectedIds.toString().isEmpty()) {
                    selectedIds.append(id);
                } else {
                    selectedIds.append(",").append(id);
                }
            }
        }

        if (TextHelper.isBlank(selectedIds.toString()) == false) {
            params.add(new BasicNameValuePair("mentions", selectedIds.toString()));
        }

        String response = null;
        if (AppUtils.isOnline(context)) {
            response = ApiClient.request("registrant/search", params, context);
        }

        AppConfig.Logger.logTagged("TC : ActivityFeedFragment", "Registrant search response : " + response);
        try {
            if (TextHelper.isBlank(response)) {
                registrants = Collections.emptyList();
            } else {
                JSONObject json = new JSONObject(response);

                if (json.optString("status").equals("200")) {
                    JSONArray data = json.getJSONArray("data");

                    int length = (data == null) ? 0 : data.length();

                    List<DataRow> parsedRegistrants = new ArrayList<DataRow>(length);
                    for (int index = 0; index < length; index++) {
                        // getJSONObject is outside the inner try, so a non-object element leaves
                        // the loop. registrants is then never assigned and the method returns null
                        // from the outer catch.
                        JSONObject obj = data.getJSONObject(index);
                        try {
                            DataRow registrantObject = new DataRow();
                            registrantObject.data.put("id", obj.optString("id"));
                            registrantObject.data.put("external_id", obj.optString("external_id"));
                            registrantObject.data.put("name", obj.optString("name"));
                            registrantObject.data.put("firstname", obj.optString("firstname"));
                            registrantObject.data.put("imageurl", obj.optString("imageurl"));
                            parsedRegistrants.add(registrantObject);
                        } catch (Exception e) {
                        }
                    }
                    registrants = parsedRegistrants;
                } else {
                    registrants = Collections.emptyList();
                }
            }
        } catch (Exception e) {
            Log.e("TC : ActivityFeedFragment", "Error while searching registrant : " + e.getMessage());
        }
        return registrants;
    }

    /**
     * Reads an array of topic objects from a streaming reader and upserts each one into Topics,
     * keeping only the listed keys. The reader must be positioned at the start of that array, and
     * on normal completion it is left just after its end. An exception anywhere stops the rest of
     * the array: earlier topics stay saved and the reader is left mid-array.
     */
    public void parseTopicsStream(JsonReader reader, String eventId) {
        Log.e("TC: ActivityFeed", "Parsing topic data from getEvent : " + eventId);
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                ContentValues values = new ContentValues();
                String id = null;
                while (reader.hasNext()) {
                    final String key = reader.nextName();
                    // Keys not on the list are skipped. eventid from the stream is kept only when
                    // no eventId argument is given; otherwise the argument is written after the
                    // loop.
                    if ("channelid".equals(key) == false && "name".equals(key) == false && "timestampcreated".equals(key) == false && "registrantid".equals(key) == false &&
                            "subscribed".equals(key) == false &&
                            key.equals("id") == false && key.equals("loggingpath") == false && key.equals("appid") == false &&
                            (eventId != null || key.equals("eventid") == false) &&
                            key.equals("venueid") == false) {
                        reader.skipValue();
                        continue;
                    }

                    // JSON null values are skipped, so the matching column is not written for that
                    // topic.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }

                    String value;
                    // Five stream keys are renamed to the table's column names. The others, such
                    // as id, appid or venueid, keep their stream name as the column.
                    switch (key) {
                        case "channelid":
                            value = "ChannelId";
                            break;
                        case "name":
                            value = "name";
                            break;
                        case "timestampcreated":
                            value = "TimeStampCreated";
                            break;
                        case "registrantid":
                            value = "RegistrantId";
                            break;
                        case "subscribed":
                            value = "Subscribed";
                            break;
                        default:
                            value = key;
                            break;
                    }
                    // nextString also accepts numbers and returns their text, so numeric ids are
                    // stored as strings. A boolean value throws and ends the parse.
                    String val = reader.nextString();
                    if ("id".equals(value)) id = val;
                    values.put(value, val);
                }

                if (!TextHelper.isBlank(eventId)) {
                    values.put("eventid", eventId);
                }

                // Topics without an id are read but not stored. With a null eventId, sqlLiteral
                // gives NULL, the lookup cannot match, and the topic is inserted with the stream's
                // eventid.
                if (!TextHelper.isBlank(id)) {
                    String where = "eventid = " + sqlLiteral(eventId) + " AND id";
                    if (DatabaseHelper.queryFirst("Topics", where, id).contains("id")) {
                        DatabaseHelper.updateRow("Topics", values, "eventid=? AND id=?", new String[]{eventId, id});
                    } else {
                        DatabaseHelper.insertRow("Topics", values);
                    }
                }
                reader.endObject();
            }
            reader.endArray();
        } catch (Exception e) {
            Log.e("TC: ActivityFeed", "Error while parsing topic data from getEvent" + e.getMessage());
        }
    }

    public int countTopics() {
        // Counts the cached topics of the current event. getSpeakerFollowState uses it to decide
        // whether a topic screen is worth showing.
        String eventId = CurrentEvent.getInstance().getEventId();
        String where = "eventid";
        return DatabaseHelper.countRows("Topics", where, eventId);
    }

    private static String sqlLiteral(String value) {
        // Quotes a value for inlining into a where clause. DatabaseUtils.sqlEscapeString wraps it
        // in single quotes and doubles any inner quote, so it's becomes 'it''s'. Null becomes the
        // bare keyword NULL. An equality test against NULL is never true, so the upsert lookups
        // treat a null event id as not found.
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }
}

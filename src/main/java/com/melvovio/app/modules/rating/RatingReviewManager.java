/*
 * Fetches, caches and submits star ratings and written reviews for a speaker (type "1") or a
 * session (type "2") in the current event, and opens the two rating screens. getRating, getReviews
 * and getUserReview share one pattern: when online, post to a rating endpoint; write a "200"
 * answer into the local "ratings" or "reviews" table through the upsert helpers; and read those
 * tables instead when the answer is blank, not "200", or fails to parse. Rating rows are keyed by
 * event id, type and the speaker or session id. Review rows are also keyed by a registrant id or a
 * device id. submitRating updates the cached counts and the user's own review locally, while
 * addRatingReview sends the rating to the server and records the device id on the cached rating
 * row.
 */
package com.melvovio.app.modules.rating;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.AppConfig.Logger;
import com.melvovio.app.utils.LoginChecker;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields. Every method works only on its arguments, the login state from LoginChecker,
 * the current event from CurrentEvent and the local tables, so any instance behaves like any
 * other.
 */
public class RatingReviewManager {

    // Get public rating for a speaker ("1") or session ("2")
    public DataRow getRating(Context context, String type, String id) {

        // Stays null when the id is blank or the type is neither "1" nor "2". In those cases no
        // request is made and no table is read.
        DataRow dataRow = null;

        Logger.logTagged("TC : RatingReview", "Getting rating for : " + type + " : " + id);

        List<NameValuePair> nameValuePairs = null;
        String response = null;

        if (!TextHelper.isBlank(id)) {
            nameValuePairs = new ArrayList<NameValuePair>();
            // Only the parameter name depends on the type: "1" sends speakerid and "2" sends
            // sessionid. Any other value returns null at once, before any request.
            switch (type) {
                case "1": {
                    nameValuePairs.add(new BasicNameValuePair("speakerid", id));
                }
                break;

                case "2": {
                    nameValuePairs.add(new BasicNameValuePair("sessionid", id));
                }
                break;

                default: {
                    return dataRow;
                }
            }

            // Pass registrant id when logged in
            String registrantId = LoginChecker.getRegistrantId(context);
            if (!TextHelper.isBlank(registrantId)) {
                nameValuePairs.add(new BasicNameValuePair("registrantid", registrantId));
            }

            // Unlike the review requests, the rating request always carries the device id, whether
            // or not a registrant id was added.
            String udId = DeviceUtils.getDeviceId(context.getApplicationContext());
            nameValuePairs.add(new BasicNameValuePair("udid", udId));
            nameValuePairs.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));

            // When offline, response stays null, and the blank check below then reads the local
            // cache.
            if (AppUtils.isOnline(context)) {
                response = ApiClient.postRequest("rating/results", nameValuePairs, context);
            }

            Logger.logTagged("TC : RatingReview", "Rating response : " + response);

            try {

                // Three outcomes fall back to the cached row: no answer, a status other than
                // "200", and any exception while parsing or storing. Only a "200" answer replaces
                // the cache.
                if (TextHelper.isBlank(response)) {
                    dataRow = readRating(CurrentEvent.getInstance().getEventId(), type, id);
                } else {
                    JSONObject object = new JSONObject(response);
                    String status = object.optString("status");
                    if (status.equals("200")) {
                        // The figures sit under "data". If that object is missing, storeRating
                        // returns null, so the method returns null rather than the cached row.
                        object = object.optJSONObject("data");
                        dataRow = storeRating(object, type, CurrentEvent.getInstance().getEventId(), id);
                    } else {
                        dataRow = readRating(CurrentEvent.getInstance().getEventId(), type, id);
                    }
                }

            } catch (Exception e) {
                Logger.logTagged("TC : RatingReview", "Error while getting rating data : " + e.getMessage());
                dataRow = readRating(CurrentEvent.getInstance().getEventId(), type, id);
            }
        }
        return dataRow;
    }

    // Read rating
    public DataRow readRating(String eventId, String type, String id) {

        String selection = null;

        // Returns the cached rating row for one event, type and id. eventId and type are written
        // straight into the SQL text, and the id goes separately to queryFirst. For example, event
        // "12" and type "1" give "eventid = 12 AND type = 1 AND ratingid".
        StringBuilder builder = new StringBuilder();
        builder.append("eventid");
        builder.append(" = ");
        builder.append(eventId);
        builder.append(" AND ");
        builder.append("type");
        builder.append(" = ");
        builder.append(type);
        builder.append(" AND ");
        builder.append("ratingid");

        selection = builder.toString();

        return DatabaseHelper.queryFirst("ratings", selection, id);
    }

    /**
     * Writes the server's rating figures for one item into "ratings" and returns them as a DataRow
     * of strings. Returns null when object is null or the upsert gives a row id of zero or less.
     * Every figure goes through optString, so a missing field is stored as an empty string rather
     * than left unchanged.
     */
    private DataRow storeRating(JSONObject object, String type, String eventId, String id) {

        DataRow dataRow = null;

        if (object != null) {

            ContentValues contentValues = new ContentValues();
            contentValues.put("ratingid", id);
            contentValues.put("type", type);
            contentValues.put("eventid", eventId);
            contentValues.put("averagerating", object.optString("averagerating"));
            contentValues.put("numberofrates", object.optString("numberofrates"));
            contentValues.put("ownrating", object.optString("ownrating"));
            contentValues.put("rated_1", object.optString("rated_1"));
            contentValues.put("rated_2", object.optString("rated_2"));
            contentValues.put("rated_3", object.optString("rated_3"));
            contentValues.put("rated_4", object.optString("rated_4"));
            contentValues.put("rated_5", object.optString("rated_5"));
            contentValues.put("ratingstatus", object.optString("ratingstatus"));

            long rowId = upsertRating(eventId, type, id, contentValues);
            if (rowId > 0) {
                dataRow = new DataRow();

                // The result is built from the values just written, not re-read, so at this point
                // it holds exactly these twelve keys.
                for (String key : contentValues.keySet()) {
                    dataRow.data.put(key, contentValues.getAsString(key));
                }

                // Check for device udid.
                DataRow localDataRow = readRating(eventId, type, id);
                // The server answer has no device id. Any deviceid that saveDeviceRating stored on
                // this row is therefore read back and added to the result.
                if (localDataRow != null && localDataRow.hasKey("deviceid")) {
                    dataRow.data.put("deviceid", localDataRow.getValue("deviceid"));
                }
            }
        }

        return dataRow;
    }

    // Save Rating
    private long upsertRating(String eventId, String type, String id, ContentValues contentValues) {

        // Inserts or updates the single "ratings" row for this event, type and id, depending on
        // whether readRating finds a row with a ratingid key. The result is whatever
        // DatabaseHelper returns, and storeRating treats values above zero as success.
        long rowId = -1;

        // hasKey is called on the lookup result without a null check, so readRating must return an
        // empty DataRow, not null, when nothing matches.
        DataRow dataRow = readRating(eventId, type, id);
        // Update if data exists
        if (dataRow.hasKey("ratingid")) {
            // Matches the same three keys as readRating, but here as bound arguments in the order
            // eventid, ratingid, type.
            String selection = "eventid=? AND ratingid=? AND type=?";

            String[] selectionArgs = {eventId, id, type};

            rowId = DatabaseHelper.updateRow("ratings", contentValues, selection, selectionArgs);
        } else {
            rowId = DatabaseHelper.insertRow("ratings", contentValues);
        }
        return rowId;
    }

    // Get public reviews for a speaker ("1") or session ("2")
    public List<DataRow> getReviews(Context context, String type, String id) {

        List<DataRow> dataRowList = null;

        // Returns the cached approved reviews for one speaker or session, first refreshing the
        // cache from the server when a "200" answer arrives.
        Logger.logTagged("TC : RatingReview", "Getting review for : " + type + " : " + id);

        String response = null;

        // Blank registrant and device ids mean no registrantid or udid parameter is sent, unlike
        // in getUserReview, which passes the user's identity.
        response = fetchReviewResponse(context, type, id, "", "");

        Logger.logTagged("TC : RatingReview", "Review response : " + response);

        try {

            // As in getRating, a missing answer, a non-"200" status or an exception falls back to
            // the cache, here filtered to approved reviews.
            if (TextHelper.isBlank(response)) {
                dataRowList = readApprovedReviews(CurrentEvent.getInstance().getEventId(), type, id);
            } else {
                JSONObject object = new JSONObject(response);
                String status = object.optString("status");
                if (status.equals("200")) {
                    // parseReviews rewrites the cache from this array and returns the approved
                    // subset. An empty or missing array clears all cached reviews for this item.
                    JSONArray array = object.optJSONArray("data");
                    dataRowList = parseReviews(array, CurrentEvent.getInstance().getEventId(), type, id);
                } else {
                    dataRowList = readApprovedReviews(CurrentEvent.getInstance().getEventId(), type, id);
                }
            }

        } catch (Exception e) {
            Logger.logTagged("TC : RatingReview", "Error while getting review data : " + e.getMessage());
            dataRowList = readApprovedReviews(CurrentEvent.getInstance().getEventId(), type, id);
        }

        return dataRowList;
    }

    /**
     * Builds "eventid = <eventId> AND type = <type> AND reviewstatus = 'approved' AND reviewid"
     * and passes the id to queryAll separately. For example, event "12" and type "2" give "eventid
     * = 12 AND type = 2 AND reviewstatus = 'approved' AND reviewid".
     */
    private List<DataRow> readApprovedReviews(String eventId, String type, String id) {

        String selection = null;

        StringBuilder builder = new StringBuilder();
        builder.append("eventid");
        builder.append(" = ");
        builder.append(eventId);
        builder.append(" AND ");
        builder.append("type");
        builder.append(" = ");
        builder.append(type);
        builder.append(" AND ");
        builder.append("reviewstatus");
        builder.append(" = 'approved' AND ");
        builder.append("reviewid");

        selection = builder.toString();

        return DatabaseHelper.queryAll("reviews", selection, id);
    }

    // Get own rating/review for a speaker or session
    public DataRow getUserReview(Context context, String type, String id) {

        DataRow reviewDataRow = null;

        // Returns the current user's own review of one item, identified by registrant id when
        // logged in and otherwise by device id.
        String registrantId = LoginChecker.getRegistrantId(context);
        // The device id is looked up only when there is no registrant id. At most one of the two
        // identities is therefore non-blank when passed on.
        String udId = "";
        if (TextHelper.isBlank(registrantId)) {
            udId = DeviceUtils.getDeviceId(context);
        }

        Logger.logTagged("TC : RatingReview", "Getting review for particular : " + type + " : " + id + registrantId + " : " + udId);

        String response = null;

        response = fetchReviewResponse(context, type, id, registrantId, udId);

        Logger.logTagged("TC : RatingReview", "Review response : " + response);

        try {

            // Every way of failing to get a usable first review falls back to readReview: no
            // answer, a non-"200" status, an empty or missing data array, a first element that is
            // not an object, an upsert with a row id of zero or less, or an exception.
            if (TextHelper.isBlank(response)) {
                reviewDataRow = readReview(CurrentEvent.getInstance().getEventId(), type, id, registrantId, udId);
            } else {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.optString("status");
                if (status.equals("200")) {

                    JSONArray array = jsonObject.optJSONArray("data");
                    if (array != null && array.length() != 0) {
                        // Only the first element of the array is read; any further entries are
                        // ignored.
                        JSONObject reviewJsonObject = array.optJSONObject(0);
                        if (reviewJsonObject != null) {
                            JSONObject ratingsJsonObject = reviewJsonObject.optJSONObject("ratings");
                            JSONObject registantJsonObject = reviewJsonObject.optJSONObject("registrant");

                            ContentValues contentValues = buildReviewValues(type, ratingsJsonObject, registantJsonObject);
                            // The row is matched on the local identity (registrantId or udId), not
                            // on the rr_ ids in the payload as in parseReviews. With no registrant
                            // id, the rr_id placed in reviewidentifier also takes part in the
                            // match.
                            long rowId = upsertReview(CurrentEvent.getInstance().getEventId(), type, registrantId, udId, id, contentValues);
                            if (rowId > 0) {
                                reviewDataRow = new DataRow();
                                // The result is built from the values written, so it also holds
                                // the registrant details added by buildReviewValues.
                                for (String key : contentValues.keySet()) {
                                    reviewDataRow.data.put(key, contentValues.getAsString(key));
                                }
                            } else {
                                reviewDataRow = readReview(CurrentEvent.getInstance().getEventId(), type, id, registrantId, udId);
                            }
                        } else {
                            reviewDataRow = readReview(CurrentEvent.getInstance().getEventId(), type, id, registrantId, udId);
                        }
                    } else {
                        reviewDataRow = readReview(CurrentEvent.getInstance().getEventId(), type, id, registrantId, udId);
                    }
                } else {
                    reviewDataRow = readReview(CurrentEvent.getInstance().getEventId(), type, id, registrantId, udId);
                }
            }

        } catch (Exception e) {
            Logger.logTagged("TC : RatingReview", "Error while getting review data : " + e.getMessage());
            reviewDataRow = readReview(CurrentEvent.getInstance().getEventId(), type, id, registrantId, udId);
        }

        return reviewDataRow;
    }


    // Read review row
    public DataRow readReview(String eventId, String type, String id, String registrantId, String udid) {

        // Returns the cached review of one user for one item, or null when both the registrant id
        // and the device id are blank. The registrant id takes precedence; the device id is the
        // filter only when no registrant id is given.
        boolean isLoged = false;
        DataRow dataRow = null;

        if (!TextHelper.isBlank(registrantId) || !TextHelper.isBlank(udid)) {
            isLoged = true;
        }

        if (isLoged) {

            String selection = null;
            String[] selectionArgs = null;

            StringBuilder builder = new StringBuilder();
            builder.append("eventid");
            builder.append("=? AND ");
            builder.append("type");
            builder.append("=? AND ");
            builder.append("reviewid");
            builder.append("=?");

            if (!TextHelper.isBlank(registrantId)) {
                builder.append(" AND ");
                builder.append("registrantid");
                builder.append("=?");

                selection = builder.toString();
                selectionArgs = new String[]{eventId, type, id, registrantId};
            } else if (!TextHelper.isBlank(udid)) {
                builder.append(" AND ");
                builder.append("deviceid");
                builder.append("=?");

                selection = builder.toString();
                selectionArgs = new String[]{eventId, type, id, udid};
            }
            // All values are bound arguments. For example, event "12", type "1", id "7" and
            // registrant "R5" give {"12", "1", "7", "R5"} for eventid, type, reviewid and
            // registrantid.
            dataRow = DatabaseHelper.queryFirst("reviews", selection, selectionArgs);

        } else {
            Logger.logTagged("TC : RatingReview", "Error while getting review : RegistrantId & DeviceId is empty");
        }

        return dataRow;
    }

    /**
     * Posts to "rating/reviews" and returns the raw answer. Returns null when the id is blank, the
     * type is not "1" or "2", or the device is offline. Sends at most one identity: registrantid
     * if present, otherwise udid, otherwise neither, which is how getReviews calls it.
     */
    private String fetchReviewResponse(Context context, String type, String id, String registrantId, String udId) {

        String response = null;
        List<NameValuePair> nameValuePairs = null;

        if (!TextHelper.isBlank(id)) {
            nameValuePairs = new ArrayList<NameValuePair>();

            switch (type) {
                case "1": {
                    nameValuePairs.add(new BasicNameValuePair("speakerid", id));
                }
                break;

                case "2": {
                    nameValuePairs.add(new BasicNameValuePair("sessionid", id));
                }
                break;


                default:
                    return response;
            }

            if (!TextHelper.isBlank(registrantId)) {
                nameValuePairs.add(new BasicNameValuePair("registrantid", registrantId));
            } else if (!TextHelper.isBlank(udId)) {
                nameValuePairs.add(new BasicNameValuePair("udid", udId));
            }
            nameValuePairs.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));

            if (AppUtils.isOnline(context)) {
                response = ApiClient.postRequest("rating/reviews", nameValuePairs, context);
            }
        }

        return response;
    }

    /**
     * Stores the device id on the cached rating row of this item, creating the row with only these
     * four columns if none exists. storeRating later copies this deviceid into its result.
     */
    private void saveDeviceRating(String id, String type, String eventId, String android_id) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("ratingid", id);
        contentValues.put("type", type);
        contentValues.put("eventid", eventId);
        contentValues.put("deviceid", android_id);

        upsertRating(eventId, type, id, contentValues);
    }

    /**
     * Updates the local cache as though the rating and review were accepted: first the item's
     * counts and average in "ratings", then the user's own row in "reviews". Makes no network
     * call.
     */
    public void submitRating(Context context, String type, String id, String eventId, float rating, String review) {


        ContentValues contentValues = new ContentValues();
        contentValues.put("ratingid", id);
        contentValues.put("type", type);
        contentValues.put("eventid", eventId);
        contentValues.put("ownrating", rating);

        // As in readRating, the selection ends at the ratingid column and the id is passed
        // separately. hasKey is called on the result directly, so the lookup must return a row
        // object even when nothing matches.
        DataRow ratingLocalDataRow = DatabaseHelper.queryFirst("ratings",
                "eventid" + " = " + eventId +
                        " AND " + "type" + " = " + type +
                        " AND " + "ratingid", id);

        if (ratingLocalDataRow.hasKey("ratingid")) {
            // Integer.valueOf throws NumberFormatException if a stored count is not a plain
            // integer string. The "0" default covers only a missing key, and nothing here catches
            // the exception.
            int numberOfRates = Integer.valueOf(ratingLocalDataRow.getValueOrDefault("numberofrates", "0"));
            numberOfRates++;
            contentValues.put("numberofrates", numberOfRates);
            float averageRating = Float.valueOf(ratingLocalDataRow.getValueOrDefault("averagerating", "0"));
            // Running average over the new count. With a stored average of 4.0 from 3 rates and a
            // new rating of 2, numberOfRates becomes 4 and (4.0 * 3 + 2) / 4 = 3.5 is stored as
            // "3.5". Locale.ENGLISH keeps the decimal separator a dot.
            contentValues.put("averagerating", String.format(Locale.ENGLISH, "%.1f", (averageRating * (numberOfRates - 1) + rating) / numberOfRates));


            // The rating is rounded to a whole star to pick a bucket, so 3.5 counts as 4 and 4.4
            // as 4. A value that rounds outside 1 to 5 raises no bucket but still counts in
            // numberofrates and the average.
            switch (Math.round(rating)) {
                case 1: {
                    int rated_1 = Integer.valueOf(ratingLocalDataRow.getValueOrDefault("rated_1", "0"));
                    rated_1++;
                    contentValues.put("rated_1", rated_1);

                }
                break;
                case 2: {
                    int rated_2 = Integer.valueOf(ratingLocalDataRow.getValueOrDefault("rated_2", "0"));
                    rated_2++;
                    contentValues.put("rated_2", rated_2);
                }
                break;
                case 3: {
                    int rated_3 = Integer.valueOf(ratingLocalDataRow.getValueOrDefault("rated_3", "0"));
                    rated_3++;
                    contentValues.put("rated_3", rated_3);
                }
                break;
                case 4: {
                    int rated_4 = Integer.valueOf(ratingLocalDataRow.getValueOrDefault("rated_4", "0"));
                    rated_4++;
                    contentValues.put("rated_4", rated_4);
                }
                break;
                case 5: {
                    int rated_5 = Integer.valueOf(ratingLocalDataRow.getValueOrDefault("rated_5", "0"));
                    rated_5++;
                    contentValues.put("rated_5", rated_5);
                }
                break;
            }

        } else {
            // First local rating for this item. The count is 1, the average is the raw rating
            // without the one-decimal formatting above, and all five buckets start at zero before
            // the matching one is set to 1.
            contentValues.put("numberofrates", 1);
            contentValues.put("averagerating", rating);
            contentValues.put("rated_1", 0);
            contentValues.put("rated_2", 0);
            contentValues.put("rated_3", 0);
            contentValues.put("rated_4", 0);
            contentValues.put("rated_5", 0);

            switch (Math.round(rating)) {
                case 1: {
                    contentValues.put("rated_1", 1);

                }
                break;
                case 2: {
                    contentValues.put("rated_2", 1);
                }
                break;
                case 3: {
                    contentValues.put("rated_3", 1);
                }
                break;
                case 4: {
                    contentValues.put("rated_4", 1);
                }
                break;
                case 5: {
                    contentValues.put("rated_5", 1);
                }
                break;
            }
        }

        upsertRating(eventId, type, id, contentValues);

        // Add local review.

        ContentValues reviewContentValues = new ContentValues();
        reviewContentValues.put("eventid", eventId);

        String registrantId = LoginChecker.getRegistrantId(context);
        String udId = DeviceUtils.getDeviceId(context);

        if (!TextHelper.isBlank(registrantId)) {
            reviewContentValues.put("registrantid", registrantId);
        }

        reviewContentValues.put("review", review);
        reviewContentValues.put("reviewid", id);
        // The review row always carries the device id, and carries the registrant id only when
        // logged in.
        reviewContentValues.put("deviceid", udId);
        reviewContentValues.put("type", type);

        // Without either identity there is no key for the review, so no review row is written;
        // upsertReview would also return -1 in that case.
        if (!TextHelper.isBlank(registrantId) || !TextHelper.isBlank(udId)) {
            // Look up an existing local review; the score is only set when there is none
            DataRow dataRow = null;

            if (!TextHelper.isBlank(registrantId)) {
                // Check by registrant id
                dataRow = DatabaseHelper.queryFirst("reviews",
                        "eventid" + "=? AND " + "type" + "=? AND " + "registrantid" + "=? AND " + "reviewid" + "=?",
                        new String[]{eventId, type, registrantId, id});
            } else {
                // Check by device udid
                dataRow = DatabaseHelper.queryFirst("reviews",
                        "eventid" + "=? AND " + "type" + "=? AND " + "deviceid" + "=? AND " + "reviewid" + "=?",
                        new String[]{eventId, type, udId, id});
            }

            // So an edit keeps the score of the first local review, while the review text is
            // overwritten every time.
            if (!dataRow.hasKey("reviewid")) {
                reviewContentValues.put("score", rating);
            }

            // No reviewidentifier is set here, so without a registrant id upsertReview matches by
            // device id alone.
            upsertReview(eventId, type, registrantId, udId, id, reviewContentValues);
        }
    }

    // Add rating/review for a speaker or session
    public DataRow addRatingReview(Context context, String type, String id, boolean isRating, boolean isReview, boolean isAnonymous, float rating, String review, boolean isForcedAnonymous) {

        DataRow dataRow = null;

        // Sends a rating and/or review to "rating/add" and returns a status row. Returns null when
        // the id is blank, the type is not "1" or "2", the answer is blank, the status or error is
        // not one handled below, or parsing fails.
        Logger.logTagged("TC : RatingReview", "Adding rating/review for : " + type + " : " + id);

        List<NameValuePair> nameValuePairs = null;
        String response = null;

        if (!TextHelper.isBlank(id)) {
            nameValuePairs = new ArrayList<NameValuePair>();

            switch (type) {
                case "1": {
                    nameValuePairs.add(new BasicNameValuePair("speakerid", id));
                }
                break;

                case "2": {
                    nameValuePairs.add(new BasicNameValuePair("sessionid", id));
                }
                break;


                default: {

                    return dataRow;
                }

            }

            nameValuePairs.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));

            String registrantId = LoginChecker.getRegistrantId(context);
            // Without a registrant id the post is always anonymous. With one, it is anonymous only
            // when isForcedAnonymous and isAnonymous are both true; for example, forced true with
            // isAnonymous false sends "0".
            if (TextHelper.isBlank(registrantId)) {
                nameValuePairs.add(new BasicNameValuePair("anonymous", "1"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("registrantid", registrantId));

                if (isForcedAnonymous) {
                    if (isAnonymous) {
                        nameValuePairs.add(new BasicNameValuePair("anonymous", "1"));
                    } else {
                        nameValuePairs.add(new BasicNameValuePair("anonymous", "0"));
                    }
                } else {
                    nameValuePairs.add(new BasicNameValuePair("anonymous", "0"));
                }
            }

            // A rating of zero or less counts as no rating, and the score parameter is left out.
            if (isRating && rating > 0.0f) {
                nameValuePairs.add(new BasicNameValuePair("score", String.valueOf(rating)));
            }

            if (isReview && !TextHelper.isBlank(review)) {
                try {
                    // Spaces become %20 instead of URLEncoder's "+", so "Good talk" is sent as
                    // "Good%20talk". If encoding throws, the text is sent unencoded.
                    review = URLEncoder.encode(review, "UTF-8").replace("+","%20");
                } catch (Exception e) {
                }
                nameValuePairs.add(new BasicNameValuePair("review", review));
            }

            String udId = DeviceUtils.getDeviceId(context.getApplicationContext());
            nameValuePairs.add(new BasicNameValuePair("udid", udId));

            if (AppUtils.isOnline(context)) {
                response = ApiClient.postRequest("rating/add", nameValuePairs, context);
            }

            Logger.logTagged("TC : RatingReview", "Adding rating/review response : " + response);

            try {

                // A blank answer, which includes being offline, leaves the result null.
                if (!TextHelper.isBlank(response)) {

                    JSONObject object = new JSONObject(response);
                    String status = object.optString("status", "");
                    String message = object.optString("error", "");
                    // Both success and the "Already rated." error store this device id on the
                    // cached rating row, so either way that row carries the device id.
                    if (status.equals("200")) {
                        saveDeviceRating(id, type, CurrentEvent.getInstance().getEventId(), udId);
                        dataRow = new DataRow();
                        dataRow.data.put("KEY_STATUS", "STATUS_SUCCESS");
                    } else if (status.equals("400")) {
                        // Any other 400 message, like any other status, leaves the result null,
                        // the same as a network failure.
                        if ("Already rated.".equals(message)) {
                            saveDeviceRating(id, type, CurrentEvent.getInstance().getEventId(), udId);
                            dataRow = new DataRow();
                            dataRow.data.put("KEY_STATUS", "STATUS_FAILED");
                            dataRow.data.put("KEY_ERROR", "ERROR_ALREADY_RATED");
                        }
                    }
                }

            } catch (Exception e) {
                Logger.logTagged("TC : RatingReview", "Error while getting add rating/review data : " + e.getMessage());
            }
        }
        return dataRow;
    }

    // Parse reviews response.
    private List<DataRow> parseReviews(JSONArray array, String eventId, String type, String id) {

        List<DataRow> dataRowList;

        // Caches every review in the array and returns only those whose reviewstatus equals
        // "approved", ignoring case.
        int count = array == null ? 0 : array.length();
        if (count <= 0) {
            // An empty or missing array deletes all cached reviews for this item, so the cache
            // matches the empty answer. The returned empty list is immutable.
            deleteReview(CurrentEvent.getInstance().getEventId(), type, id);
            dataRowList = Collections.emptyList();
        } else {

            dataRowList = new ArrayList<DataRow>(count);

            for (int i = 0; i < count; i++) {

                try {

                    JSONObject jsonObject = array.optJSONObject(i);

                    if (jsonObject != null) {

                        JSONObject ratingsJsonObject = jsonObject.optJSONObject("ratings");
                        JSONObject registantJsonObject = jsonObject.optJSONObject("registrant");

                        ContentValues contentValues = buildReviewValues(type, ratingsJsonObject, registantJsonObject);

                        // Each review is keyed by its own rr_registrantid and rr_udid from the
                        // payload. If both are blank, upsertReview writes nothing and returns -1,
                        // and the review is left out of the result. A missing "ratings" object
                        // makes this line throw, and the catch below skips that element.
                        long rowId = upsertReview(eventId, type, ratingsJsonObject.optString("rr_registrantid"), ratingsJsonObject.optString("rr_udid"), id, contentValues);
                        if (rowId > 0) {
                            DataRow dataRow = new DataRow();
                            for (String key : contentValues.keySet()) {
                                dataRow.data.put(key, contentValues.getAsString(key));
                            }

                            // Only approved review.
                            if (dataRow.getValue("reviewstatus").equalsIgnoreCase("approved")) {
                                dataRowList.add(dataRow);
                            }
                        }
                    }

                } catch (Exception e) {
                    // A failing element is logged and skipped, so the remaining reviews are still
                    // cached and returned.
                    Logger.logTagged("TC : RatingReview", "Error while parsing review data : " + e.getMessage());
                }
            }
        }

        return dataRowList;
    }

    /**
     * Removes every cached review of every user for one event, type and item id, whatever their
     * status.
     */
    private void deleteReview(String eventId, String type, String id) {
        String selection = "eventid=? AND type=? AND reviewid=?";
        String[] selectionArgs = new String[]{eventId, type, id};
        DatabaseHelper.deleteRows("reviews", selection, selectionArgs);
    }

    // Save reviews.
    private long upsertReview(String eventId, String type, String registrantId, String udId, String id, ContentValues contentValues) {

        // Inserts or updates one user's review row and returns the DatabaseHelper row id. Returns
        // -1 without touching the table when both registrantId and udId are blank.
        long rowId = -1;

        boolean isLoged = false;
        if (!TextHelper.isBlank(registrantId) || !TextHelper.isBlank(udId)) {
            isLoged = true;
        } else {
            return rowId;
        }

        if (isLoged) {

            DataRow dataRow = null;

            // Three key modes, used the same way for the lookup and the update. A registrant id is
            // used when present; otherwise the device id plus reviewidentifier when the values
            // carry one; otherwise the device id alone. For example, a server review with rr_id
            // "17" and no registrant is matched on both the device and "17".
            if (TextHelper.isBlank(registrantId) && TextHelper.isBlank(contentValues.getAsString("reviewidentifier"))) {
                // Check by device udid
                dataRow = DatabaseHelper.queryFirst("reviews",
                        "eventid" + "=? AND " + "type" + "=? AND " + "deviceid" + "=? AND " + "reviewid" + "=?",
                        new String[]{eventId, type, udId, id});
            } else if (TextHelper.isBlank(registrantId)) {
                // Check by device udid and review identifier
                dataRow = DatabaseHelper.queryFirst("reviews",
                        "eventid" + "=? AND " + "type" + "=? AND " + "deviceid" + "=? AND " + "reviewid" + "=? AND " + "reviewidentifier" + "=?",
                        new String[]{eventId, type, udId, id, contentValues.getAsString("reviewidentifier")});
            } else {
                // Check by registrant id
                dataRow = DatabaseHelper.queryFirst("reviews",
                        "eventid" + "=? AND " + "type" + "=? AND " + "registrantid" + "=? AND " + "reviewid" + "=?",
                        new String[]{eventId, type, registrantId, id});
            }


            // hasKey is called without a null check, so queryFirst must return an empty row when
            // nothing matches.
            if (dataRow.hasKey("reviewid")) {

                if (TextHelper.isBlank(registrantId) && TextHelper.isBlank(contentValues.getAsString("reviewidentifier"))) {
                    // Update by device udid
                    String selection = "eventid" + "=? AND " + "reviewid" + "=? AND " + "type" + "=? AND " + "deviceid" + "=?";
                    String[] selectionArgs = {eventId, id, type, udId};
                    rowId = DatabaseHelper.updateRow("reviews", contentValues, selection, selectionArgs);

                } else if (TextHelper.isBlank(registrantId)) {
                    // Update by device udid and review identifier
                    String selection = "eventid" + "=? AND " + "reviewid" + "=? AND " + "type" + "=? AND " + "deviceid" + "=? AND " + "reviewidentifier" + "=?";
                    String[] selectionArgs = {eventId, id, type, udId, contentValues.getAsString("reviewidentifier")};
                    rowId = DatabaseHelper.updateRow("reviews", contentValues, selection, selectionArgs);

                } else {
                    // Update by registrant id
                    String selection = "eventid" + "=? AND " + "reviewid" + "=? AND " + "type" + "=? AND " + "registrantid" + "=?";
                    String[] selectionArgs = {eventId, id, type, registrantId};
                    rowId = DatabaseHelper.updateRow("reviews", contentValues, selection, selectionArgs);

                }

            } else {
                // Insert
                rowId = DatabaseHelper.insertRow("reviews", contentValues);
            }
        }

        return rowId;
    }

    /**
     * Maps one server review to "reviews" columns: rr_ fields come from ratingsJsonObject and reg_
     * fields from registantJsonObject, each through optString, so a missing field becomes an empty
     * string. A null object adds none of its columns; type is always set.
     */
    private ContentValues buildReviewValues(String type, JSONObject ratingsJsonObject, JSONObject registantJsonObject) {

        ContentValues reviewContentValues = new ContentValues();

        if (ratingsJsonObject != null) {
            // rr_id is kept as reviewidentifier, which upsertReview uses to tell apart reviews
            // keyed only by device id.
            reviewContentValues.put("reviewidentifier", ratingsJsonObject.optString("rr_id"));
            reviewContentValues.put("eventid", ratingsJsonObject.optString("rr_eventid"));
            reviewContentValues.put("reviewstatus", ratingsJsonObject.optString("rr_ratingreviewstatus"));
            reviewContentValues.put("registrantid", ratingsJsonObject.optString("rr_registrantid"));
            reviewContentValues.put("review", ratingsJsonObject.optString("rr_review"));
            reviewContentValues.put("score", ratingsJsonObject.optString("rr_score"));

            // Speaker and session reviews share the reviewid column.
            if (ratingsJsonObject.has("rr_speakerid")) {
                // has checks only that the key is present, so an rr_speakerid that is present but
                // empty still wins over rr_sessionid.
                reviewContentValues.put("reviewid", ratingsJsonObject.optString("rr_speakerid"));
            } else {
                reviewContentValues.put("reviewid", ratingsJsonObject.optString("rr_sessionid"));
            }
            reviewContentValues.put("deviceid", ratingsJsonObject.optString("rr_udid"));
            // This column keeps the server's field name unchanged.
            reviewContentValues.put("rr_timestampcreated", ratingsJsonObject.optString("rr_timestampcreated"));
        }

        if (registantJsonObject != null) {
            reviewContentValues.put("registrantbarcode", registantJsonObject.optString("reg_barcode"));
            reviewContentValues.put("registrantcompany", registantJsonObject.optString("reg_company"));
            reviewContentValues.put("registrantcountry", registantJsonObject.optString("reg_country"));
            reviewContentValues.put("registrantemail", registantJsonObject.optString("reg_email"));
            reviewContentValues.put("registrantexternalid", registantJsonObject.optString("reg_external_id"));
            reviewContentValues.put("registrantfirstname", registantJsonObject.optString("reg_firstname"));
            reviewContentValues.put("registrantname", registantJsonObject.optString("reg_name"));
            reviewContentValues.put("registrantphonenum", registantJsonObject.optString("reg_phonenr"));

            reviewContentValues.put("registrantstatus", registantJsonObject.optString("reg_registrationstatus"));
            reviewContentValues.put("registrantscancode", registantJsonObject.optString("reg_scancode"));
            reviewContentValues.put("registrantimageurl", registantJsonObject.optString("reg_imageurl"));
        }

        reviewContentValues.put("type", type);
        return reviewContentValues;
    }

    public void openRatingReview(FragmentActivity fragmentActivity, String pageName, String type, String id, String imageUrl, String name, String company, String function, boolean isAllowRating, boolean isAllowReview, boolean isAllowAnonymous, boolean isModeration, boolean isShowDetail, boolean isShowReview, boolean isShowRating) {

        // Opens the rating and review screen as an activity, passing the item details and all
        // permission and display flags as intent extras.
        boolean isAnonymousAllowed = false;
        // Anonymous posting is offered only when the caller allows it and LoginChecker does too.
        // For example, isAllowAnonymous true with LoginChecker returning false passes false. When
        // the caller disallows it, LoginChecker is not asked.
        if (isAllowAnonymous) {
            isAnonymousAllowed = LoginChecker.isAnonymousAllowed(fragmentActivity.getApplicationContext());
        }

        Intent intent = new Intent();
        intent.putExtra("KEY_TYPE", type);
        intent.putExtra("KEY_ID", id);
        intent.putExtra("KEY_IMAGE_URL", imageUrl);
        intent.putExtra("KEY_NAME", name);
        intent.putExtra("KEY_COMPANY", company);
        intent.putExtra("KEY_FUNCTION", function);
        intent.putExtra("KEY_ALLOW_RATING", isAllowRating);
        intent.putExtra("KEY_ALLOW_REVIEW", isAllowReview);
        intent.putExtra("KEY_ALLOW_ANONYMOUS", isAnonymousAllowed);
        intent.putExtra("KEY_MODERATION", isModeration);
        intent.putExtra("KEY_SHOW_DETAIL", isShowDetail);
        intent.putExtra("KEY_SHOW_REVIEW", isShowReview);
        intent.putExtra("KEY_SHOW_RATING", isShowRating);

        FormNavigator.navigateWithMode(fragmentActivity, intent, FormNavigator.RATING_REVIEW_SCREEN, pageName, FormNavigator.NavigationMode.Activity, true);

    }

    public void openRatingResults(FragmentActivity fragmentActivity, String type, String id, String name, boolean isAllowRating, boolean isAllowReview, String imageUrl, String company, String function, boolean isShowRating, boolean isShowReview) {

        Intent intent = new Intent();
        intent.putExtra("KEY_TYPE", type);
        intent.putExtra("KEY_ID", id);
        intent.putExtra("KEY_IMAGE_URL", imageUrl);
        intent.putExtra("KEY_NAME", name);
        intent.putExtra("KEY_COMPANY", company);
        intent.putExtra("KEY_FUNCTION", function);

        // A section shows only when it is both allowed and requested; for example, isAllowRating
        // false with isShowRating true hides the rating.
        intent.putExtra("KEY_SHOW_RATING", isAllowRating && isShowRating);
        intent.putExtra("KEY_SHOW_REVIEW", isAllowReview && isShowReview);
        // The screen title is the localized "rating_label_results" text, since this method takes
        // no page name.
        FormNavigator.navigateWithMode(fragmentActivity, intent, FormNavigator.RATING_RESULTS_SCREEN, Localization.getLocalizedValue(fragmentActivity.getApplicationContext(), "rating_label_results"), FormNavigator.NavigationMode.Activity, true);
    }

}

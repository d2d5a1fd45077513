package com.melvovio.app.modules.leaderboard;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.LoginChecker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Leader board repository class
 */

public class LeaderboardRepository {

    private static final String LOG_TAG = "TC : Leaderboard";

    /**
     * Method to query leaders board data and return the list
     *
     * @param context context
     * @param offset  offset to get the data
     *                Note : A negative offset loads the data without paging
     * @return List of Data row if available or null
     */
    public List<DataRow> fetchLeaderboard(Context context, int offset) {

        // A negative offset leaves out the offset and limit parameters, so the server is asked for
        // the whole list without paging.
        Log.i(LOG_TAG, "Loading data with offset : " + offset);
        List<DataRow> leaderBoards = null;
        String response = null;
        DataRow currentUser = LoginChecker.getCurrentUser(context);
        // Page size sent to the server. It matches the LIMIT 25 used when the cache is read page
        // by page.
        int limit = 25;
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        // The registrant id is only sent when it is not blank. The same id later picks the cached
        // window around that registrant.
        if (!TextHelper.isBlank(currentUser.getString("id"))) {
            nameValuePairs.add(new BasicNameValuePair("registrantid", currentUser.getString("id")));
        }
        nameValuePairs.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
        if (offset >= 0) {
            nameValuePairs.add(new BasicNameValuePair("offset", String.valueOf(offset)));
            nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        }

        // When offline, the response stays null and the code below reads the cache instead.
        if (AppUtils.isOnline(context)) {
            response = ApiClient.request("leaderboard/getresults", nameValuePairs, context);
        }

        Log.i(LOG_TAG, "Leaderboard Response : " + response);
        try {
            if (response != null && !response.isEmpty()) {
                // Only status "200" counts as success. The data array is saved to the cache first
                // and then parsed for the return value. Any other status reads the cache.
                JSONObject object = new JSONObject(response);
                //If status is not 200 cached data may available in database
                if (object.getString("status").equals("200")) {
                    //Save data in cache
                    saveLeaderboard(object.getJSONArray("data"), CurrentEvent.getInstance().getEventId());

                    //Parse the leaderboard data set and return the list
                    leaderBoards = parseLeaderboard(object.getJSONArray("data"), CurrentEvent.getInstance().getEventId());
                } else {
                    //Get cached data if something goes wrong on server side
                    leaderBoards = queryLeaderboardCache(offset, currentUser.getString("id"), CurrentEvent.getInstance().getEventId());
                }
            } else {
                //Get cached data if something when it offline
                leaderBoards = queryLeaderboardCache(offset, currentUser.getString("id"), CurrentEvent.getInstance().getEventId());
            }
        } catch (Exception e) {
            // A request or JSON error returns null, not cached data, so callers must handle null.
            Log.e(LOG_TAG, "Error while getting loader board data");
        }

        // An empty list is possible when the server sends an empty data array.
        return leaderBoards;
    }


    /**
     * Method to parse JSONArray data set to Data row set
     *
     * @param data array sent by server
     * @return List of {@link DataRow} object
     */
    private List<DataRow> parseLeaderboard(JSONArray data, String eventid) {

        // Keys match the LeaderBoard columns written by saveLeaderboard, so server rows and cached
        // rows look the same to callers.
        List<DataRow> leaderBoards = new ArrayList<>();
        JSONObject jsonObject;
        int size = leaderBoards == null ? 0 : data.length();

        for (int i = 0; i < size; i++) {
            try {
                jsonObject = data.getJSONObject(i);

                DataRow dataRow = new DataRow();
                dataRow.values.put("RegistrantId", jsonObject.optString("registrantid"));
                dataRow.values.put("eventid", eventid);
                dataRow.values.put("Name", jsonObject.optString("name"));
                dataRow.values.put("FirstName", jsonObject.optString("firstname"));
                dataRow.values.put("Points", jsonObject.optString("points"));
                dataRow.values.put("ImageUrl", jsonObject.optString("imageurl"));
                dataRow.values.put("Position", jsonObject.optString("position"));

                leaderBoards.add(dataRow);

            } catch (Exception e) {
                // A bad entry is logged and skipped, and the loop goes on with the next one.
                AppConfig.Logger.logTagged(LOG_TAG, "Error while parsing leaderboard response : " + e.getMessage());
            }
        }
        return leaderBoards;
    }

    /**
     * Method  to fetch registrant details
     * @param context   context
     * @param registrantId  registrant id
     * @return  DataRow object if record available or null
     */
    public DataRow fetchRegistrant(Context context, String registrantId) {

        String response = null;
        DataRow registrant = null;

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("registrantid", registrantId));
        nameValuePairs.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));

        //Check for internet availability before calling the server
        if (AppUtils.isOnline(context)) {
            response = ApiClient.request("registrant/get", nameValuePairs, context);
        }

        if (response != null && !response.isEmpty()) {

            try {

                // On status 200 the registrant is saved and then read back, so the returned row
                // always comes from the registrant table.
                JSONObject jsonResponse = new JSONObject(response);

                //Check if the response gives status 200
                //If so save the data or else use the cached data
                if (jsonResponse.getString("status").equals("200")) {
                    //On success save data to local database as an offline data
                    saveRegistrant(jsonResponse.getJSONObject("data"), CurrentEvent.getInstance().getEventId());

                    // fetch records from the database
                    registrant = getCachedRegistrant(registrantId);

                } else {
                    //Get cached data if something goes wrong on server side
                    registrant = getCachedRegistrant(registrantId);
                }
            } catch (Exception e) {
                // A malformed response leaves registrant null. The cache is not read in this case.
                Log.e(LOG_TAG, "Error while getting loader board data");
            }
        } else {
            //Get cached data if something when it offline
            registrant = getCachedRegistrant(registrantId);
        }

        return registrant;

    }

    /**
     * Method to save registrant details to local table as an offline data
     * @param jsonObject    jsonObject that coming from server
     * @param eventid   eventid
     */
    private void saveRegistrant(JSONObject jsonObject, String eventid) {

        if (jsonObject != null) {
            try {

                ContentValues values = new ContentValues();
                // Missing fields are stored as empty strings, because optString returns "" for
                // absent keys.
                values.put("id", jsonObject.optString("id"));
                values.put("external_id", jsonObject.optString("external_id"));
                values.put("eventid", jsonObject.optString("eventid"));
                values.put("scancode", jsonObject.optString("scancode"));
                values.put("name", jsonObject.optString("name"));
                values.put("firstname", jsonObject.optString("firstname"));
                values.put("description", jsonObject.optString("description"));
                values.put("imageurl", jsonObject.optString("imageurl"));
                values.put("email", jsonObject.optString("email"));
                values.put("phonenr", jsonObject.optString("phonenr"));
                values.put("function", jsonObject.optString("function"));
                values.put("company", jsonObject.optString("company"));
                values.put("address", jsonObject.optString("address"));
                values.put("country", jsonObject.optString("country"));

                // Looked up by event and id, so the same id in another event keeps its own row.
                DataRow dataRow = DatabaseHelper.queryFirst("registrant", "eventid == " + eventid + " AND id", jsonObject.optString("id"));

                // Update on a hit and insert on a miss, keeping one row per event and id.
                if (dataRow.hasValue("id")) {
                    // Update the registrant if it is already stored
                    DatabaseHelper.updateRow("registrant", values, "eventid=? AND id=?", new String[]{eventid, jsonObject.optString("id")});
                } else {
                    // Insert a new row if the registrant is not stored yet
                    DatabaseHelper.insertRow("registrant", values);
                }

            } catch (Exception e) {
                Log.e("TC: Leaderboard", "Error while parsing registrant details");
            }
        }
    }

    /**
     * Get the cached data row
     * @param registrantId  registrant id
     * @return  DataRow object if record available or null
     */
    private DataRow getCachedRegistrant(String registrantId) {
        // Matches on the current event and id, like saveRegistrant.
        return DatabaseHelper.queryFirst("registrant", "eventid=? AND id=?", new String[]{CurrentEvent.getInstance().getEventId(), registrantId});
    }

    /**
     * Builds the offline list from the LeaderBoard table. Positions 1 to 3 always come first,
     * followed by a window chosen either by offset or by the registrant's own position. Returns
     * null or empty when no top three is cached.
     */
    private List<DataRow> queryLeaderboardCache(int offset, String registrantId, String eventId) {
        //Query top 3

        List<DataRow> topThree =
                DatabaseHelper.queryRaw("SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventId + " AND Position IN (1,2,3) ORDER BY Position ASC");
        List<DataRow> otherLeaders = null;

        //Without a cached top 3 nothing else is queried
        if (topThree == null || topThree.isEmpty()) {
            return topThree;
        }

        //Query other leaders based on scroll position
        if (offset >= 0 || TextHelper.isBlank(registrantId)) {
            // Paged mode, or no registrant to center on. A negative offset here means no paging
            // and no registrant, so only the first ten after the top three are read.
            if (offset < 0) {
                //Query the first leaders after the top 3
                otherLeaders = DatabaseHelper.queryRaw("SELECT DISTINCT * FROM LeaderBoard WHERE eventid == "
                        + eventId + " AND Position > 3 ORDER BY Position ASC LIMIT 10");
                offset = 3;
            } else {

                // Offsets 0 to 3 would overlap the top three, so paging starts after position 3.
                // For example, offset 0 reads Position > 3, and offset 25 reads positions 26
                // onward, at most 25 rows.
                if (4 > offset) {
                    offset = 3;
                }
                //Query based on offset
                otherLeaders = DatabaseHelper.queryRaw("SELECT DISTINCT * FROM LeaderBoard WHERE eventid == "
                        + eventId + " AND Position > " + offset + " ORDER BY Position ASC LIMIT 25");
            }

            // An empty page returns null rather than the top three alone.
            if (offset >= 0 && otherLeaders == null || otherLeaders.isEmpty()) {
                return null;
            }

        } else {
            //Find the registrant's position and query the leaders around it
            DataRow registrant = DatabaseHelper.queryFirst("LeaderBoard", "RegistrantId", registrantId);
            int position;
            String query;
            if (registrant != null && registrant.hasValue("Position")) {
                try {
                    position = Integer.valueOf(registrant.getString("Position"));
                    // Positions 1 to 3: read the first 25 after the top three.
                    if (4 > position) {
                        query = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == "
                                + eventId + " AND Position > 3 ORDER BY Position ASC LIMIT 25";
                    } else if (13 < position) {
                        // Ten places either side of the registrant. For example, position 20 reads
                        // 10 to 30, capped at 25 rows.
                        query = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventId +
                                " AND Position BETWEEN " + (position - 10) + " AND " + (position + 10) + " ORDER BY Position ASC LIMIT 25";
                    } else {
                        // Positions 4 to 13 start the window at 4 so it never reaches into the top
                        // three. For example, position 8 reads 4 to 18.
                        query = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == "
                                + eventId + " AND Position BETWEEN 4  AND " + (position + 10) + " ORDER BY Position ASC LIMIT 25";
                    }
                } catch (NumberFormatException e) {
                    // A stored position that is not a number falls back to the first ten after the
                    // top three.
                    query = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == "
                            + eventId + " AND Position > 3 ORDER BY Position ASC LIMIT 10";
                }
            } else {
                // Registrant not in the cached board: the first ten after the top three.
                query = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == "
                        + eventId + " AND Position > 3 ORDER BY Position ASC LIMIT 10";
            }

            otherLeaders = DatabaseHelper.queryRaw(query);
        }


        // The top three list is extended in place and returned. If the window query gave null, the
        // top three are returned alone.
        if (topThree != null) {
            if (otherLeaders == null) {
                otherLeaders = topThree;
            } else {
                topThree.addAll(otherLeaders);
                otherLeaders = topThree;
            }
        }
        return otherLeaders;
    }

    /**
     * Method to save data from JSONArray
     *
     * @param jsonArray JSONArray coming from server
     * @param eventId   event id
     */
    private void saveLeaderboard(JSONArray jsonArray, String eventId) {

        JSONObject jsonObject;
        // A null array saves nothing.
        int size = jsonArray == null ? 0 : jsonArray.length();

        for (int i = 0; i < size; i++) {
            try {
                jsonObject = jsonArray.getJSONObject(i);

                // Same columns as parseLeaderboard builds.
                ContentValues dataRow = new ContentValues();
                dataRow.put("RegistrantId", jsonObject.optString("registrantid"));
                dataRow.put("eventid", eventId);
                dataRow.put("Name", jsonObject.optString("name"));
                dataRow.put("FirstName", jsonObject.optString("firstname"));
                dataRow.put("Points", jsonObject.optString("points"));
                dataRow.put("ImageUrl", jsonObject.optString("imageurl"));
                dataRow.put("Position", jsonObject.optString("position"));


                //Always query for leaderboard by position and change the details if the position changes
                DataRow leaderBoard = DatabaseHelper.queryFirst("LeaderBoard", "eventid == "
                        + eventId + " AND Position", jsonObject.optString("position"));
                //If the position matches update the details
                if (leaderBoard.hasValue("RegistrantId")) {
                    //Check the position
                    //If position changes call delete to make sure enter only one registrants information is displayed to user
                    DataRow registrant = DatabaseHelper.queryFirst("LeaderBoard", "eventid == "
                            + eventId + " AND RegistrantId", jsonObject.optString("registrantid"));
                    if (registrant.hasValue("RegistrantId")) {
                        String oldPosition = leaderBoard.getValue("Position", "");
                        String newPosition = registrant.getValue("Position", "");

                        // If the incoming registrant already has a row at another position, that
                        // row is deleted so they appear once. For example, A moves from 5 to 2:
                        // A's row at 5 is removed and the row at 2 is overwritten with A.
                        if (!TextHelper.isBlank(oldPosition) && !TextHelper.isBlank(newPosition) && !oldPosition.equals(newPosition)) {
                            DatabaseHelper.deleteRows("LeaderBoard", "eventid=? AND RegistrantId=?", new String[]{eventId, jsonObject.optString("registrantid")});
                        }
                    }

                    // Whoever held this position is overwritten with the incoming entry.
                    DatabaseHelper.updateRow("LeaderBoard", dataRow, "eventid=? AND Position=?", new String[]{eventId, jsonObject.optString("position")});
                } else {
                    //Query using RegistrantId
                    DataRow registrant = DatabaseHelper.queryFirst("LeaderBoard", "eventid == " + eventId + " AND RegistrantId", jsonObject.optString("registrantid"));

                    // Position not cached yet: the registrant's existing row is moved to the new
                    // position, or a new row is inserted.
                    if (registrant.hasValue("RegistrantId")) {
                        DatabaseHelper.updateRow("LeaderBoard", dataRow, "eventid=? AND RegistrantId=?", new String[]{eventId, jsonObject.optString("registrantid")});
                    } else {
                        DatabaseHelper.insertRow("LeaderBoard", dataRow);
                    }
                }
            } catch (Exception e) {
                // A bad entry is skipped and the remaining entries are still saved.
                Log.e("TC: Leaderboard", "Error while parsing leader board details");
            }

        }

    }

}

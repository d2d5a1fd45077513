/*
 * Runs agenda work for the current event: it builds SQL text for sessions, personal-agenda
 * sessions, meetings and session search, and it dispatches async operation codes to handlers. Some
 * handlers call remote endpoints (myagenda add/remove/get, meeting/get,
 * myprogram/sessionAvailability), parse the JSON reply with readJson and copy the data into local
 * tables. Others run raw SQL on the local database and return the rows as DataRow lists. The query
 * builders and resolveAttendeeId read the event id from the CurrentEvent singleton each time they
 * run, so the SQL always targets whichever event is current then. A static context, the device id
 * and a five-item recent-agenda list are shared by every instance and static helper; the recent
 * list is written to per-event preferences as one comma-joined string.
 */
package com.melvovio.app.modules.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.AsyncOperation;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps operation codes to handlers through execute; the handlers return a DataRow, a list of
 * DataRows, a Boolean, a String or null, and callers must know which shape each code yields.
 */
public class AgendaRequestHandler implements AsyncOperation {

    /**
     * Set from the application instance when the class loads; the constructor overwrites it, so
     * static helpers such as saveRecentAgenda use whichever context was assigned last.
     */
    private static Context appContext = TCApplication.getInstance()
            .getApplicationContext();

    /**
     * Read once when the class loads; resolveAttendeeId falls back to it whenever no registrant id
     * applies.
     */
    static String androidId = Settings.Secure.getString(appContext.getContentResolver(),
            Settings.Secure.ANDROID_ID);
    /**
     * Refers to the aliases sp and tr and to the metavalues and tagsv2 tables, which only
     * buildSessionSearchQuery joins, so this clause fits only after that query's trailing AND.
     */
    public static String sessionSearchClause = "(sessions.name LIKE '%word%' OR " +
            " sessions.description LIKE '%word%'" +
            "OR  sp.name LIKE '%word%' OR tr.name LIKE '%word%' OR locations.name LIKE '%word%' OR sessiongroups.name LIKE '%word%'" +
            "OR tagsv2.tag LIKE '%word%' OR metavalues.value LIKE '%word%') ";
    /**
     * Starts with AND, so it has to follow a query that already has a WHERE, such as
     * buildMeetingsQuery, whose SQL ends in the event-id condition.
     */
    public static String meetingSearchClause = "AND (meetings.name LIKE '%word%' OR meetings.description LIKE '%word%' OR meetings.location LIKE '%word%')";

    /**
     * Holds at most five agenda ids in insertion order, oldest first, when it is changed only
     * through addRecentAgenda.
     */
    public static LinkedList<String> recentAgendaList = new LinkedList<>();

    /**
     * Selects top-level sessions (parentid 0 or NULL) of the current event that are not meetings
     * and have real start and end dates. Because myagenda is LEFT joined, every session appears
     * and ismyagenda is 1 only when a myagenda row exists. Joining sessiontracks yields one row
     * per track, and DISTINCT folds those rows back together. The speaker subqueries order by
     * speaker name, and the track colours order by numeric sortorder (the +0 forces numeric
     * comparison) descending, then name. The SQL has no trailing AND, so callers append " AND ..."
     * themselves.
     */
    public static String buildSessionsQuery() {

        return "SELECT DISTINCT sessiongroups.name AS groupname,\n" +
                "sessiongroups.id AS groupid, sessions.*, sessions.starttime,\n sessions.endtime, sessions.date, " +
                "\n premium.tableId AS premium,premium.extraline,locations.name AS locationname, " +
                "\n (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name)) AS speakernames," + "\n" +
                " (SELECT GROUP_CONCAT(id,',') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name)) AS speakerids," + "\n" +
                "(SELECT GROUP_CONCAT(color, ',') FROM (SELECT  * FROM tracks JOIN sessiontracks ON tracks.id = sessiontracks.trackid WHERE sessiontracks.sessionid = sessions.id ORDER BY tracks.sortorder+0 DESC,tracks.name)) AS trackscolor, NULL as \"meetingstatus\",date(startdate) AS stdate,case when myagenda.sessionid is null then 0 else 1 end  As ismyagenda" +
                "\n FROM sessions  \n LEFT OUTER  JOIN myagenda ON sessions.id=myagenda.sessionid \n" +
                " LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid \n" +
                "LEFT OUTER  JOIN sessiontracks ON sessiontracks.sessionid == sessions.id \n" +
                " LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session' \n" +
                " LEFT OUTER  JOIN locations ON sessions.locationid=locations.id " +
                "WHERE sessions.eventid='" + currentEventId() + "'\n AND (sessions.parentid = 0 OR sessions.parentid IS NULL) AND sessions.meeting = 0 AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'";
    }

    /**
     * Uses an inner join on myagenda filtered by the resolved attendee, so only sessions in that
     * attendee's agenda are returned and ismyagenda is always 1. Unlike buildSessionsQuery, it
     * does not filter on parentid, so child sessions are included, and it has no speakerids
     * column.
     */
    public static String buildMyAgendaSessionsQuery() {

        return "SELECT DISTINCT sessiongroups.name AS groupname,\n" +
                "sessiongroups.id AS groupid, sessions.*, sessions.starttime,\n sessions.endtime, sessions.date, " +
                "\n premium.tableId AS premium,premium.extraline,locations.name AS locationname, " +
                "\n (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name)) AS speakernames," + "\n" +
                "(SELECT GROUP_CONCAT(color, ',') FROM (SELECT  * FROM tracks JOIN sessiontracks ON tracks.id = sessiontracks.trackid WHERE sessiontracks.sessionid = sessions.id ORDER BY tracks.sortorder+0 DESC,tracks.name)) AS trackscolor, NULL as \"meetingstatus\",date(startdate) AS stdate," + "case when myagenda.sessionid is null then 0 else 1 end  As ismyagenda" +
                "\n FROM sessions  \n " +
                " JOIN myagenda ON sessions.id=myagenda.sessionid \n" +
                " LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid \n" +
                " LEFT OUTER  JOIN sessiontracks ON sessiontracks.sessionid == sessions.id \n" +
                " LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session' \n" +
                " LEFT OUTER  JOIN locations ON sessions.locationid=locations.id " +
                "WHERE sessions.eventid='" + currentEventId() + "'" +
                "AND myagenda.registrantid='" + resolveAttendeeId() + "'" +
                "\n AND  sessions.meeting = 0 AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'";
    }

    public static String buildAllSessionsQuery() {
        // The extra condition applies to the LEFT-joined myagenda, so sessions with no matching
        // row drop out, because a NULL registrantid fails the comparison. sqlEscapeString quotes
        // the id and doubles any embedded quote.
        return buildSessionsQuery() + " AND myagenda.registrantid=" + DatabaseUtils.sqlEscapeString(String.valueOf(resolveAttendeeId()));
    }

    public static String buildMeetingsQuery() {
        // Pads every session column that meetings lack with a NULL alias, so meeting rows carry
        // the same column names as the session queries' rows. Only meetings whose persprog row
        // belongs to the logged-in attendee and has a status ending in "onfirmed" are returned.
        // SQLite LIKE ignores ASCII case, so both "Confirmed" and "confirmed" match. This builder
        // uses LoginChecker.getAttendeeId, not resolveAttendeeId.
        return " Select NULL AS \"groupname\",NULL AS \"groupid\",meetings.id,meetings.appid,meetings.eventid,meetings.venueid,meetings.loggingpath,NULL AS \"allowSessionRating\",NULL AS \"allowQandA\",NULL AS \"meeting\",\n" +
                " name,NULL AS \"order_value\",description,starttime,endtime,NULL AS \"speaker\",meetings.location,NULL AS \"sessiongroupid\",NULL AS \"mapid\",\n" +
                "NULL AS \"xpos\",NULL AS \"ypos\",NULL AS \"imageurl\",NULL AS \"allowAddToAgenda\",NULL AS \"url\",NULL AS \"twitter\",NULL AS \"date\",NULL AS \"confrencebag\",\n" +
                "NULL AS \"imagethumb\",startdate,enddate,NULL AS \"parentid\",NULL AS \"allowAddToConfbag\",NULL AS \"registrationrequired\",NULL AS \"maximumcapacity\",\n" +
                "NULL AS \"isfull\",NULL AS \"isclosed\",NULL AS \"regcount\",\n" +
                "NULL AS locationid,NULL AS \"allowsessionreview\",NULL AS \"restrict\",starttime,endtime,NULL AS \"date\",NULL AS \"premium\",NULL AS \"extraline\",NULL AS \"locationname\",NULL AS \"speakernames\",NULL AS \"speakerids\",NULL AS \"trackscolor\",\n" +
                "persprog.meetingstatus,date(startdate)AS stdate," +
                "NULL AS ismyagenda\n" +
                " from meetings JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid =='" + LoginChecker.getAttendeeId(appContext) + "' " +
                "where meetings.eventid=='" + currentEventId() + "'";
    }

    public static String buildSessionSearchQuery() {

        // Joins metavalues (url, text and html types only), tags, speakers as sp and tracks as tr
        // so that sessionSearchClause can match on them. These one-to-many joins multiply rows,
        // and DISTINCT removes the duplicates. The SQL ends in "AND ", so a condition must be
        // appended before it is valid; speakerids is NULL here and date(startdate) has no alias.
        return "SELECT DISTINCT sessiongroups.name AS groupname,\n" +
                "sessiongroups.id AS groupid, sessions.*, sessions.starttime,\n sessions.endtime, sessions.date, " +
                "\n premium.tableId AS premium,premium.extraline as extraline,locations.name AS locationname, " +
                "\n (SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name)) AS speakernames, NULL AS speakerids," + "\n" +
                "(SELECT GROUP_CONCAT(color, ',') FROM (SELECT  * FROM tracks JOIN sessiontracks ON tracks.id = sessiontracks.trackid WHERE sessiontracks.sessionid = sessions.id ORDER BY tracks.sortorder+0 DESC,tracks.name)) AS trackscolor, NULL as \"meetingstatus\",date(startdate)," + "case when myagenda.sessionid is null then 0 else 1 end  As ismyagenda" +
                "\n FROM sessions  \n LEFT OUTER JOIN metavalues ON metavalues.parentId == sessions.id AND metavalues.parentType == 'session' AND " +
                "(metavalues.type=='url'OR metavalues.type=='text'OR metavalues.type=='html')\n " +
                " LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == sessions.id AND tagsv2.itemtype == 'session' \n " +
                " LEFT OUTER  JOIN speaker_session ON sessions.id=speaker_session.sessionid \n " +
                " LEFT OUTER JOIN speakers sp ON sp.id == speaker_session.speakerid\n" +
                " LEFT OUTER  JOIN myagenda ON sessions.id=myagenda.sessionid \n" +
                " LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid \n" +
                " LEFT OUTER  JOIN sessiontracks ON sessiontracks.sessionid == sessions.id \n" +
                " LEFT OUTER JOIN tracks tr ON tr.id == sessiontracks.trackid\n" +
                " LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session' \n" +
                " LEFT OUTER  JOIN locations ON sessions.locationid=locations.id " +
                "WHERE sessions.eventid=='" + currentEventId() + "'\n " +
                " AND sessions.meeting = 0 AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00' AND ";
    }

    /**
     * Picks the id used for agenda rows from the storelocally flag in this event's agendasettings
     * row, which defaults to "0" when there is no such row. "1" gives the device id. "0" gives the
     * registrant id, or the device id when there is none. For example, with no settings row and no
     * logged-in registrant, the result is the device id.
     */
    public static String resolveAttendeeId() {
        String attendeeId = "";
        String storeLocally = "0";

        DataRow row = DatabaseHelper.queryFirst(
                "agendasettings", "eventid", CurrentEvent.getInstance().getEventId());
        if (row != null) {
            storeLocally = row.get("storelocally");
        }
        // A null storelocally, or any value other than "0" or "1", skips both branches and leaves
        // the id as an empty string.
        if (storeLocally != null) {
            if (storeLocally.equalsIgnoreCase("1")) {
                //store locally.. use device id
                attendeeId = androidId;
            } else if (storeLocally.equalsIgnoreCase("0")) {
                // not stored locally, use the registrant id when there is one
                if (LoginChecker.getRegistrantId(appContext) != null) {
                    attendeeId = LoginChecker.getRegistrantId(appContext);
                } else {
                    attendeeId = androidId;
                }
            }
        }
        return attendeeId;
    }

    private static String currentEventId() {
        return CurrentEvent.getInstance().getEventId();
    }

    /**
     * Writes the shared static field, so creating any handler changes the context used by every
     * other instance and by the static methods.
     */
    public AgendaRequestHandler(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public Object execute(AsyncInputOperations inputOperations) {

        Object obj = null;
        AgendaRequestObject operation = (AgendaRequestObject) inputOperations.getPayload();

        switch (inputOperations.getOperationCode()) {
            // These four codes share loadSessions; the SQL to run comes from the request object,
            // so they differ only in what the caller passes.
            case 100019:
            case 100026:
            case 100030:
            case 100031:
                obj = loadSessions(operation);
                break;
            case 100020:
                obj = addToAgenda(operation);
                break;
            case 100021:
                obj = removeFromAgenda(operation);
                break;
            case 100024:
            case 100025:
                // When sync is blocked, this returns false at once, without any network call or
                // database change.
                obj = AgendaSyncState.getInstance().isSyncBlocked() ? Boolean.valueOf(false)
                        : syncMyAgenda(operation);
                break;
            case 100027:
                obj = fetchMeeting(operation);
                break;
            case 100028:
            // These codes run the caller's SQL as is, without the blank-date filling that
            // loadSessions performs.
            case 100029:
                obj = runAgendaQuery(operation);
                break;
            case 100032:
                obj = fetchSessionAvailability(operation);
                break;
        }

        return obj;
    }

    /**
     * Sends the request's params to the availability endpoint and, on success, copies each item's
     * isfull flag onto the matching sessions row by id. It always returns null, so callers see the
     * result only through the database. The single try encloses the whole loop, so an item that
     * lacks id or isfull stops the update of the items after it.
     */
    private Object fetchSessionAvailability(AgendaRequestObject operation) {
        ArrayList<NameValuePair> nvPairs = new ArrayList<>(operation.getParams());
        InputStream in;
        in = ApiClient.request("myprogram/sessionAvailability", nvPairs, appContext, operation.getForceRefresh());
        if (in != null) {
            JSONObject jsonObject = readJson(in);
            if (jsonObject != null) {
                String status = jsonObject.optString("status");
                String error = jsonObject.optString("error");
                //noinspection ConstantConditions
                if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                    try {
                        JSONArray arr = jsonObject.optJSONArray("data");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject jsonObject2 = arr.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put("isfull", jsonObject2.getString("isfull"));
                                DatabaseHelper.updateRow("sessions", values, "id=?", new String[]{jsonObject2.getString("id")});
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns an empty list when the SQL fails to compile; the failure is only logged.
     */
    private Object runAgendaQuery(AgendaRequestObject operation) {
        ArrayList<DataRow> dataRows = new ArrayList<>();
        Cursor c = null;

        try {
            // The request's session-id slot carries the full SQL text for these operations, not an
            // id.
            c = DatabaseHelper.getDatabase().rawQuery(operation.getSessionId(), null);
        } catch (Exception e) {
            e.printStackTrace();
            AppConfig.Logger.logTagged("App Crash Due to wrong Query:-- ", operation.getSessionId());
        }

        DataRow dataRow;
        if (c != null) {
            while (c.moveToNext()) {
                dataRow = new DataRow(c);
                dataRows.add(dataRow);
            }
            c.close();
        }

        return dataRows;
    }

    /**
     * Returns an empty DataRow after a success reply, whether or not meetings were saved. It
     * returns the error String when status or error signals failure, and null when there is no
     * stream or the body is not JSON, so callers must check the type of the result.
     */
    private Object fetchMeeting(AgendaRequestObject operation) {
        ArrayList<NameValuePair> nvPairs = new ArrayList<>(operation.getParams());
        Object dr = null;
        String id = "";
        List<ParcelableNameValuePair> listParams = operation.getParams();
        for (NameValuePair nameValuePair : listParams) {
            if (nameValuePair.getName().equalsIgnoreCase("id")) {
                id = nameValuePair.getValue();
                break;
            }
        }
        InputStream in = ApiClient.request("meeting/get", nvPairs, appContext, operation.getForceRefresh());

        if (in != null) {

            JSONObject jsonObject = readJson(in);
            if (jsonObject != null) {
                String status = jsonObject.optString("status");
                String error = jsonObject.optString("error");

                dr = new DataRow();
                if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                    try {
                        JSONObject data = jsonObject.optJSONObject("data");

                        if (data != null) {
                            JSONArray meetings = data.optJSONArray("meetings");
                            saveMeetings(meetings);
                        }
                    } catch (Exception e) {
                        AppConfig.Logger.logTagged(" MY AGENDA MEETING", "Error while parsing MY AGENDA MEETING  " + e.getMessage());
                    }
                } else {
                    AppConfig.Logger.logTagged("MY AGENDA MEETING", "Error code MY AGENDA MEETING api status:" + status + "error: " + error);
                    // The result becomes the API's error text, a String rather than a DataRow.
                    dr = error;
                }
            }
        }

        return dr;
    }

    /**
     * Each meeting object is stored twice, once as a sessions row and once as a meetings row. Then
     * one persprog row is added per participant, or one row for the logged-in attendee when
     * participants are missing or empty. A participant without attendeeid, mandatory,
     * meetingstatus or meetingrole makes getString throw; the outer catch then ends the whole
     * save, so later meetings are skipped. If meetings is null, the delete still runs before the
     * loop fails.
     */
    private void saveMeetings(JSONArray meetings) {
        try {
            // meetings from the api replace the ones stored earlier for this event
            DatabaseHelper.deleteWhereEquals("persprog", "origin == 'api' AND eventid", currentEventId());
            for (int index = 0, meetingCount = meetings.length(); index < meetingCount; index++) {
                JSONObject eachMeeting = meetings.getJSONObject(index);

                JsonSyncHelper.insertObject("sessions", eachMeeting);
                JsonSyncHelper.insertObject("meetings", eachMeeting);

                // Only participant rows carry meetingstatus, and buildMeetingsQuery requires a
                // status like "%onfirmed". The fallback rows written by saveMeetingAttendee have a
                // NULL status, so that query never returns them.
                if (eachMeeting.has("participants")) {
                    //noinspection ConstantConditions
                    JSONArray participants = eachMeeting.optJSONArray("participants");
                    if (participants != null && participants.length() > 0) {
                        int count = participants.length();

                        for (int i = 0; i < count; i++) {
                            JSONObject eachParticipant = participants.optJSONObject(i);

                            ContentValues cv = new ContentValues();
                            cv.put("sessionid", eachMeeting.optString("id"));
                            cv.put("eventid", eachMeeting.optString("eventid"));
                            cv.put("origin", "api");

                            cv.put("attendeeid", eachParticipant.getString("attendeeid"));
                            cv.put("mandatory", eachParticipant.getString("mandatory"));
                            cv.put("meetingstatus", eachParticipant.getString("meetingstatus"));
                            cv.put("meetingrole", eachParticipant.getString("meetingrole"));
                            DatabaseHelper.insertRow("persprog", cv);
                            // A nested attendee object is passed to the shared sync helper so that
                            // attendee details are stored alongside the meeting.
                            if (eachParticipant.has("attendee")) {
                                //noinspection ConstantConditions
                                JSONObject eachAttendee = eachParticipant.optJSONObject("attendee");
                                JsonSyncHelper.saveAttendees(eachAttendee);
                            }
                        }
                    } else {
                        saveMeetingAttendee(eachMeeting);
                    }
                } else {
                    saveMeetingAttendee(eachMeeting);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Links the meeting to the logged-in attendee with origin "api", so the next saveMeetings call
     * deletes it along with the other API rows.
     */
    private void saveMeetingAttendee(JSONObject eachMeeting) {
        ContentValues cv = new ContentValues();
        cv.put("sessionid", eachMeeting.optString("id"));
        cv.put("eventid", eachMeeting.optString("eventid"));
        cv.put("attendeeid", LoginChecker.getAttendeeId(appContext));
        cv.put("origin", "api");
        DatabaseHelper.insertRow("persprog", cv);
    }

    /**
     * Returns true when a success reply includes data, false when a stream arrived but anything
     * else failed, and null when ApiClient gave no stream. Agenda entries are saved first, then
     * sessions, groups, tracks, track links, locations, speakers and speaker links. Each save
     * method logs failures per item and continues, so one bad record does not stop the others.
     */
    private Object syncMyAgenda(AgendaRequestObject operation) {
        ArrayList<NameValuePair> nvPairs = new ArrayList<>(operation.getParams());
        Boolean synced = null;
        InputStream in = ApiClient.request("myagenda/get", nvPairs, appContext, operation.getForceRefresh());
        if (in != null) {
            JSONObject jsonObject = readJson(in);
            if (jsonObject != null) {
                String status = jsonObject.optString("status");
                String error = jsonObject.optString("error");

                if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                    try {
                        JSONObject data = jsonObject.optJSONObject("data");

                        // The call with a null column and value runs before data is checked, so it
                        // takes effect even when a success reply has no data and the method then
                        // returns false.
                        DatabaseHelper.deleteWhereEquals("myagenda", null, null);
                        if (data != null) {
                            saveMyAgendaEntries(data.optJSONArray("myagenda"));

                            saveSessions(data.optJSONArray("sessions"));
                            saveSessionGroups(data.optJSONArray("sessiongroups"));
                            saveTracks(data.optJSONArray("tracks"));

                            saveSessionTracks(data.optJSONArray("sessiontracks"));
                            saveLocations(data.optJSONArray("locations"));
                            saveSpeakers(data.optJSONArray("speakers"));
                            saveSpeakerSessions(data.optJSONArray("speaker_sessions"));

                            return true;
                        }
                    } catch (Exception e) {
                        AppConfig.Logger.logTagged("My Agenda ", "Error while updating or inserting myagenda table " + e.getMessage());
                    }
                }
            }
            // Reached on every failure path after a stream was obtained: bad JSON, a non-200
            // status, a non-empty error, a missing data object or a caught exception.
            synced = false;
        }
        return synced;
    }

    /**
     * Upserts by id: if a row with that id exists it is updated, otherwise a row is inserted. An
     * entry that throws is logged and the loop moves on to the next one.
     */
    private void saveMyAgendaEntries(JSONArray data) {
        int meetingCount = data == null ? 0 : data.length();
        for (int k = 0; k < meetingCount; k++) {
            try {
                JSONObject eachMeeting = data.optJSONObject(k);
                ContentValues cv = new ContentValues();
                cv.put("id", eachMeeting.optString("id"));
                cv.put("sessionid", eachMeeting.optString("sessionid"));
                cv.put("registrantid", eachMeeting.optString("registrantid"));
                if (DatabaseHelper.queryFirst("myagenda", "id",
                        eachMeeting.optString("id")).has("id")) {
                    DatabaseHelper.updateRow("myagenda", cv, "id=?", new String[]{eachMeeting.optString("id")});
                } else {
                    DatabaseHelper.insertRow("myagenda", cv);
                }
            } catch (Exception e) {
                AppConfig.Logger.logTagged("My Agenda ", "Error while updating or inserting myagenda table " + e.getMessage());
            }
        }
    }

    /**
     * Insert-only. rowExists checks the (speakerid, sessionid) pair, so a link that is already
     * stored is skipped and links are never updated or removed here.
     */
    private void saveSpeakerSessions(JSONArray speaker_sessions) {
        int meetingCount = speaker_sessions == null ? 0 : speaker_sessions.length();
        for (int k = 0; k < meetingCount; k++) {
            try {
                JSONObject eachMeeting = speaker_sessions.optJSONObject(k);
                ContentValues cv = new ContentValues();
                cv.put("speakerid", eachMeeting.optString("speakerid"));
                cv.put("sessionid", eachMeeting.optString("sessionid"));
                if (!rowExists(eachMeeting.optString("speakerid"), eachMeeting.optString("sessionid"), "speaker_session"))
                    DatabaseHelper.insertRow("speaker_session", cv);
            } catch (Exception e) {
                AppConfig.Logger.logTagged("My Agenda speaker_session", "Error while updating or inserting speaker_session table " + e.getMessage());
            }
        }
    }

    /**
     * Upserts each speaker by id and renames keys on the way: order becomes SpeakerOrder and email
     * becomes Email. For example, firstname "A" with lastname "B" stores name "B", so the
     * speakernames subquery renders "A B" from firstname || ' ' || name.
     */
    private void saveSpeakers(JSONArray speakers) {
        int meetingCount = speakers == null ? 0 : speakers.length();
        for (int k = 0; k < meetingCount; k++) {
            try {
                JSONObject eachMeeting = speakers.optJSONObject(k);
                ContentValues cv = new ContentValues();
                cv.put("id", eachMeeting.optString("id"));
                cv.put("eventid", eachMeeting.optString("eventid"));
                cv.put("company", eachMeeting.optString("company"));
                // The isNull check keeps a JSON null lastname from being stored in place of the
                // plain name.
                if (eachMeeting.has("lastname") && !eachMeeting.isNull("lastname")) {
                    cv.put("name", eachMeeting.optString("lastname"));
                } else {
                    cv.put("name", eachMeeting.optString("name"));
                }
                cv.put("function", eachMeeting.optString("function"));
                cv.put("imageurl", eachMeeting.optString("imageurl"));
                cv.put("description", eachMeeting.optString("description"));
                cv.put("SpeakerOrder", eachMeeting.optString("order"));
                cv.put("loggingpath", eachMeeting.optString("loggingpath"));
                cv.put("Email", eachMeeting.optString("email"));
                cv.put("registrantid", eachMeeting.optString("registrantid"));
                cv.put("allowspeakerrating", eachMeeting.optString("allowspeakerrating"));
                cv.put("allowspeakerreview", eachMeeting.optString("allowspeakerreview"));
                cv.put("firstname", eachMeeting.optString("firstname"));

                if (DatabaseHelper.queryFirst("speakers", "id",
                        eachMeeting.optString("id")).has("id")) {
                    DatabaseHelper.updateRow("speakers", cv, "id=?", new String[]{eachMeeting.optString("id")});
                } else {
                    DatabaseHelper.insertRow("speakers", cv);
                }
            } catch (Exception e) {
                AppConfig.Logger.logTagged("My Agenda Speakers", "Error while updating or inserting Speakers table " + e.getMessage());
            }
        }
    }

    /**
     * Upserts each location by id; the name stored here is what the session queries expose as
     * locationname.
     */
    private void saveLocations(JSONArray locations) {
        int meetingCount = locations == null ? 0 : locations.length();
        for (int k = 0; k < meetingCount; k++) {
            try {
                JSONObject eachMeeting = locations.optJSONObject(k);
                ContentValues cv = new ContentValues();
                cv.put("id", eachMeeting.optString("id"));
                cv.put("eventid", eachMeeting.optString("eventid"));
                cv.put("name", eachMeeting.optString("name"));
                cv.put("mapid", eachMeeting.optString("mapid"));
                cv.put("xpos", eachMeeting.optString("xpos"));
                cv.put("ypos", eachMeeting.optString("ypos"));
                cv.put("sortorder", eachMeeting.optString("sortorder"));

                if (DatabaseHelper.queryFirst("locations", "id",
                        eachMeeting.optString("id")).has("id")) {
                    DatabaseHelper.updateRow("locations", cv, "id=?", new String[]{eachMeeting.optString("id")});
                } else {
                    DatabaseHelper.insertRow("locations", cv);
                }
            } catch (Exception e) {
                AppConfig.Logger.logTagged("My Agenda locations", "Error while updating or inserting locations table " + e.getMessage());
            }
        }
    }

    /**
     * Inserts a track link only when the (trackid, sessionid) pair is new. The id column is filled
     * with the session id, so a session in two tracks gives two rows with the same id value.
     */
    private void saveSessionTracks(JSONArray sessiontracks) {
        int meetingCount = sessiontracks == null ? 0 : sessiontracks.length();
        for (int k = 0; k < meetingCount; k++) {
            try {
                JSONObject eachMeeting = sessiontracks.optJSONObject(k);
                ContentValues cv = new ContentValues();
                cv.put("id", eachMeeting.optString("sessionid"));
                cv.put("sessionid", eachMeeting.optString("sessionid"));
                cv.put("trackid", eachMeeting.optString("trackid"));
                if (!rowExists(eachMeeting.optString("trackid"), eachMeeting.optString("sessionid"), "sessiontracks"))
                    DatabaseHelper.insertRow("sessiontracks", cv);
            } catch (Exception e) {
                AppConfig.Logger.logTagged("My Agenda sessiontracks", "Error while updating or inserting sessiontracks table " + e.getMessage());
            }
        }
    }

    /**
     * Upserts each track by id; the colour stored here feeds the trackscolor list that the session
     * queries build.
     */
    private void saveTracks(JSONArray tracks) {
        int meetingCount = tracks == null ? 0 : tracks.length();
        for (int k = 0; k < meetingCount; k++) {
            try {
                JSONObject eachMeeting = tracks.optJSONObject(k);
                ContentValues cv = new ContentValues();
                cv.put("id", eachMeeting.optString("id"));
                cv.put("eventid", eachMeeting.optString("eventid"));
                cv.put("name", eachMeeting.optString("name"));
                cv.put("color", eachMeeting.optString("color"));
                cv.put("sortorder", eachMeeting.optString("sortorder"));

                if (DatabaseHelper.queryFirst("tracks", "id",
                        eachMeeting.optString("id")).has("id")) {
                    DatabaseHelper.updateRow("tracks", cv, "id=?", new String[]{eachMeeting.optString("id")});
                } else {
                    DatabaseHelper.insertRow("tracks", cv);
                }
            } catch (Exception e) {
                AppConfig.Logger.logTagged("My Agenda tracks", "Error while updating or inserting tracks table " + e.getMessage());
            }
        }
    }

    /**
     * The first argument is the track or speaker id and the second is the session id, bound
     * through ? placeholders. Only the sessiontracks and speaker_session table names are
     * recognised. The result is true when at least one row matches, and the cursor is closed
     * before returning.
     */
    private boolean rowExists(String speakerId, String tableId, String table) {
        String query = "";
        String[] args = null;
        if (table.equalsIgnoreCase("sessiontracks")) {
            query = "Select * from sessiontracks where trackid = ? and sessionid = ?";
            args = new String[]{speakerId, tableId};
        } else if (table.equalsIgnoreCase("speaker_session")) {
            query = "Select * from speaker_session where speakerid = ? and sessionid = ?";
            args = new String[]{speakerId, tableId};
        }
        Cursor c = DatabaseHelper.getDatabase().rawQuery(query, args);
        boolean exists = c != null && c.moveToNext();
        if (c != null) c.close();
        return exists;
    }

    /**
     * Upserts each group by id and maps the JSON key order to the order_value column.
     */
    private void saveSessionGroups(JSONArray sessionsGroup) {
        int meetingCount = sessionsGroup == null ? 0 : sessionsGroup.length();
        for (int k = 0; k < meetingCount; k++) {
            try {
                JSONObject eachMeeting = sessionsGroup.optJSONObject(k);
                ContentValues cv = new ContentValues();
                cv.put("id", eachMeeting.optString("id"));
                cv.put("eventid", eachMeeting.optString("eventid"));
                cv.put("name", eachMeeting.optString("name"));
                cv.put("order_value", eachMeeting.optString("order"));

                if (DatabaseHelper.queryFirst("sessiongroups", "id",
                        eachMeeting.optString("id")).has("id")) {
                    DatabaseHelper.updateRow("sessiongroups", cv, "id=?", new String[]{eachMeeting.optString("id")});
                } else {
                    DatabaseHelper.insertRow("sessiongroups", cv);
                }
            } catch (Exception e) {
                AppConfig.Logger.logTagged("My Agenda sessiongroup", "Error while updating or inserting sessiongroups table " + e.getMessage());
            }
        }
    }

    /**
     * Passes each session object to the shared sync helper; an item that throws is dropped without
     * logging.
     */
    private void saveSessions(JSONArray sessions) {
        int meetingCount = sessions == null ? 0 : sessions.length();
        for (int k = 0; k < meetingCount; k++) {
            try {
                JSONObject eachMeeting = sessions.optJSONObject(k);
                JsonSyncHelper.insertObject("sessions", eachMeeting);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Takes the session id from the sessionid param. On success it returns id with ismyagenda "0",
     * adds sessionIdToAdd when the request's search-query slot is not blank, and deletes the local
     * myagenda rows for that session. On an API failure it returns ismyagenda "1" with
     * errormessage, so the UI can keep the session marked. With no stream or bad JSON it returns
     * null.
     */
    private Object removeFromAgenda(AgendaRequestObject operation) {
        ArrayList<NameValuePair> nvPairs = new ArrayList<NameValuePair>(operation.getParams());
        DataRow dr = null;
        String sessionId = "";
        List<ParcelableNameValuePair> listParams = operation.getParams();
        String remoteAddToSessionId = operation.getSearchQuery();
        InputStream in = null;
        for (NameValuePair nameValuePair : listParams) {
            if (nameValuePair.getName().equalsIgnoreCase("sessionid")) {
                sessionId = nameValuePair.getValue();
                break;
            }
        }
        in = ApiClient.request("myagenda/remove", nvPairs, appContext, operation.getForceRefresh());
        if (in != null) {

            JSONObject jsonObject = readJson(in);
            if (jsonObject != null) {
                String status = jsonObject.optString("status");
                String error = jsonObject.optString("error");

                dr = new DataRow();
                //noinspection ConstantConditions
                if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                    try {
                        // optString falls back to "" rather than null, so this block runs for
                        // every success reply.
                        if (jsonObject.optString("data") != null) {
                            dr.values.put("id", sessionId);
                            dr.values.put("ismyagenda", "0");
                            if (!TextHelper.isBlank(remoteAddToSessionId))
                                dr.values.put("sessionIdToAdd", remoteAddToSessionId);
                        }
                    } catch (Exception e) {
                        AppConfig.Logger.logTagged("REMOVE AGENDA", "Error while parsing MY AGENDA REMOVE  " + e.getMessage());
                    }
                    try {
                        // Runs in its own try, so the local row is deleted even when building the
                        // result above threw.
                        DatabaseHelper.deleteWhereEquals("myagenda", "sessionid", sessionId);
                    } catch (Exception e) {
                        AppConfig.Logger.logTagged("REMOVE AGENDA", "Error while updating db MY AGENDA REMOVE " + e.getMessage());
                    }
                } else {
                    AppConfig.Logger.logTagged("REMOVE AGENDA", "Error code ADD AGENDA api status:" + status + "error: " + error);
                    dr = new DataRow();
                    dr.values.put("id", sessionId);
                    dr.values.put("ismyagenda", "1");
                    dr.values.put("errormessage", error);
                }
            }
        }
        return dr;
    }

    /**
     * Joins the lines without newlines, which JSON tolerates because line breaks outside strings
     * are only whitespace. Returns null on a read or parse error after logging the message.
     */
    private JSONObject readJson(InputStream in) {
        JSONObject result;
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = new JSONObject(sb.toString());
        } catch (IOException | JSONException e) {
            AppConfig.Logger.log(e.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Sends the add request first and then scans the params for sessionid, which serves as the
     * fallback id. On success the data's sessionid replaces it, and the local myagenda row is
     * upserted by session id. On failure the result carries ismyagenda "0" with the API's error
     * and message fields. Returns null when there is no stream or the JSON is bad.
     */
    private Object addToAgenda(AgendaRequestObject operation) {
        List<NameValuePair> nvPairs = new ArrayList<NameValuePair>(operation.getParams());
        DataRow dr = null;
        InputStream in = ApiClient.request("myagenda/add", nvPairs, appContext, operation.getForceRefresh());
        String sessionId = "";
        for (NameValuePair nameValuePair : nvPairs) {
            if (nameValuePair.getName().equalsIgnoreCase("sessionid")) {
                sessionId = nameValuePair.getValue();
                break;
            }
        }
        if (in != null) {

            JSONObject jsonObject = readJson(in);

            if (jsonObject != null) {
                String status = jsonObject.optString("status");
                String error = jsonObject.optString("error");

                dr = new DataRow();

                //noinspection ConstantConditions
                if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                    ContentValues values = new ContentValues();
                    try {
                        JSONObject data = jsonObject.optJSONObject("data");
                        String agendaRowId = "";
                        if (data != null) {
                            agendaRowId = data.optString("id");
                            String registrantId = data.optString("registrantid");
                            sessionId = data.optString("sessionid");
                            dr.values.put("id", sessionId);
                            dr.values.put("ismyagenda", "1");
                            values.put("id", agendaRowId);
                            values.put("sessionid", sessionId);
                            values.put("registrantid", registrantId);
                        }

                    } catch (Exception e) {
                        AppConfig.Logger.logTagged("ADD AGENDA", "Error while parsing MY AGENDA ADD  " + e.getMessage());
                    }
                    try {
                        // The lookup is by sessionid rather than the row id, so each session keeps
                        // a single local agenda row even when the server returns a new agenda-row
                        // id.
                        if (DatabaseHelper.queryFirst("myagenda", "sessionid",
                                sessionId).has("id")) {
                            DatabaseHelper.updateRow("myagenda", values, "sessionid=?", new String[]{sessionId});
                        } else {
                            DatabaseHelper.insertRow("myagenda", values);
                        }
                    } catch (Exception e) {
                        AppConfig.Logger.logTagged("ADD AGENDA", "Error while updating db MY AGENDA ADD " + e.getMessage());
                    }
                } else {
                    AppConfig.Logger.logTagged("ADD AGENDA", "Error code ADD AGENDA api status:" + status + "error: " + error);

                    String message = jsonObject.optString("message");
                    dr = new DataRow();
                    dr.values.put("id", sessionId);
                    dr.values.put("ismyagenda", "0");
                    dr.values.put("errormessage", error);
                    dr.values.put("message", message);
                }
            }
        }
        return dr;
    }

    /**
     * Expects "HHhMM" text; the minutes are copied unchanged. For example, "13h05" gives "1:05
     * PM", "12h30" gives "12:30 PM", "24h00" gives "0:00 AM" and "00h15" gives "0:15 AM", so
     * midnight shows as 0, not 12. Text without an h throws an index error, and a non-numeric hour
     * throws NumberFormatException.
     */
    public static String formatHourForDisplay(String time) {
        String[] parts = time.split("h");
        int hour = Integer.parseInt(parts[0]);
        String result;
        if (hour >= 12 && hour != 24) {
            int newHour = hour - 12;
            if (newHour == 0)
                newHour = 12;
            result = newHour + ":" + parts[1] + " PM";
        } else {
            if (hour == 24)
                hour = 0;
            result = hour + ":" + parts[1] + " AM";
        }
        return result;
    }

    /**
     * Runs the caller's SQL like runAgendaQuery. For each row with a blank date, it parses
     * startdate with the pattern yyyy-MM-dd hh:mm:ss and stores it back under date as dd/MM/yyyy,
     * so later readers always find a display date.
     */
    private Object loadSessions(AgendaRequestObject operation) {
        ArrayList<DataRow> dataRows = new ArrayList<>();
        Cursor c = null;
        try {
            c = DatabaseHelper.getDatabase().rawQuery(operation.getSessionId(), null);
        } catch (Exception e) {
            e.printStackTrace();
            AppConfig.Logger.logTagged("App Crash Due to wrong Query:-- ", operation.getSessionId());
        }

        DataRow dataRow;
        if (c != null) {
            while (c.moveToNext()) {
                dataRow = new DataRow(c);
                String startTime = dataRow.get("starttime");
                String endTime = dataRow.get("endtime");

                // derive the display date from the start date when none is stored
                if (TextHelper.isBlank(dataRow.get("date"))) {
                    String startDate = dataRow.get("startdate");
                    SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    Date date2 = null;
                    try {
                        date2 = format2.parse(startDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy");
                    String formatedDate = format1.format(date2);
                    dataRow.values.put("date", formatedDate);
                }

                dataRows.add(dataRow);
            }
            c.close();
        }
        return dataRows;
    }


    /**
     * Duplicates are ignored and do not move to the end. When the list already holds five ids, a
     * new id drops the oldest, e.g. [a,b,c,d,e] plus f gives [b,c,d,e,f]. A list longer than five,
     * which is possible because the field is public, gets nothing added. The list is saved on
     * every call, even when it did not change.
     */
    public static void addRecentAgenda(String agendaId) {
        if (recentAgendaList.size() < 5) {
            if (!recentAgendaList.contains(agendaId))
                recentAgendaList.add(agendaId);
        } else if (recentAgendaList.size() == 5) {
            if (!recentAgendaList.contains(agendaId)) {
                recentAgendaList.removeFirst();
                recentAgendaList.add(4, agendaId);
            }
        }
        saveRecentAgenda(recentAgendaList);
    }

    /**
     * Joins the ids with commas and no trailing comma, so an empty list stores "". commit writes
     * synchronously under the current event's preferences, so each event keeps its own list.
     */
    public static void saveRecentAgenda(LinkedList<String> recentAgendaList) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < recentAgendaList.size(); i++) {
            if (i < recentAgendaList.size() - 1)
                sb.append(recentAgendaList.get(i)).append(",");
            else
                sb.append(recentAgendaList.get(i));
        }
        LoginChecker.getPrefs(appContext,
                CurrentEvent.getInstance().getEventId()).edit().
                putString("recentagenda", sb.toString()).commit();
    }

    /**
     * Returns "" when the key was never written. It does not reload recentAgendaList, so the
     * in-memory list and the stored string can differ after a restart.
     */
    public static String getRecentAgenda() {
        SharedPreferences pref = LoginChecker.getPrefs(appContext,
                CurrentEvent.getInstance().getEventId());
        if (pref.contains("recentagenda"))
            return pref.getString("recentagenda", null);
        else
            return "";
    }

    /**
     * Scales by the system display density and truncates toward zero; for example, 10 dp at
     * density 2.75 gives 27 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density));
        return px;
    }

    /**
     * The hour text must contain an h; only the digits before it are kept, and the minutes are
     * appended after it. Only hourStr decides the PM branch. For example, "3h PM" with "45 PM"
     * gives "15h45", while 12 PM and 0 PM keep their hour. In the AM branch, hours below 10 are
     * zero-padded, so "9h" with "05 AM" gives "09h05", and 12 AM stays "12h...".
     */
    public static String convertTo24h(String hourStr, String minuteStr) {
        if (hourStr.contains(" PM")) {
            hourStr = hourStr.replace(" PM", "");
            minuteStr = minuteStr.replace(" PM", "");
            int hourNumber = Integer.parseInt(hourStr.substring(0, hourStr.indexOf("h")));
            hourStr = "" + (hourNumber > 0 && hourNumber != 12 ? hourNumber + 12 : hourNumber == 12 ? hourNumber : hourNumber);
            hourStr += "h" + minuteStr;
        } else {
            minuteStr = minuteStr.replace(" AM", "");
            int hNumb = Integer.parseInt(hourStr.substring(0, hourStr.indexOf("h")));
            hourStr = (hNumb < 10 ? ("0" + hNumb) : hNumb) + "h" + minuteStr;
        }
        return hourStr;
    }


    /**
     * Parses the input with the caller's pattern and reformats it as an abbreviated month, the day
     * without padding and a four-digit year, using the default locale's month names.
     */
    public static String formatDate(String dateStr, String dateformat) {
        SimpleDateFormat df = new SimpleDateFormat(dateformat);
        Date d = null;
        try {
            d = df.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM-d-yyyy");
        return dateFormat.format(d);
    }

    /**
     * Checks every stored session regardless of event, and returns true as soon as one row has
     * registrationrequired '1'.
     */
    public static boolean hasRegistrationRequiredSessions() {
        String str = "Select * from sessions where registrationrequired='1'";
        Cursor c = DatabaseHelper.getDatabase().rawQuery(str, null);
        if (c != null) {
            return c.moveToNext();
        }
        return false;
    }
}

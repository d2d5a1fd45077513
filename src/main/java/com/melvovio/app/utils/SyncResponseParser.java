/*
 * Parses server sync responses in JSON with Android's JsonReader, turns selected entries into
 * table rows and writes them to the local database, and returns a LoginStatus built from the
 * "message", "error" and "checklogin" entries. parseLogin and parseEventSync first read the whole
 * stream into a list of TableRow objects, using readRows or readVotingPolls and the column lists
 * in DatabaseSchema.tables. Only afterwards do they delete old data and insert the new rows, both
 * inside one transaction. Login and user fields go to shared preferences through parseUserSettings
 * and clearLoginPrefs. The userTables, eventTables and eventChildTables lists decide which tables
 * each delete pass may touch.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonReader;
import android.util.JsonToken;

import com.melvovio.app.modules.activityFeed1.ActivityFeedRepository;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.database.DatabaseSchema;
import com.melvovio.app.utils.LoginChecker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SyncResponseParser {

    private Context context;

    /**
     * Tables the delete passes always skip, so data held for the user survives both a login sync
     * and an event sync.
     */
    private ArrayList<String> userTables = new ArrayList<String>()
    {{
        add("personal");
        add("note");
        add("tag");
        add("favorites");
        add("push");
        add("messages");
        add("persprog");
        add("favoritesv2");
        add("checkins");
        add("userscore");
        add("posts");
        add("conversation");
        add("conversationparticipant");
        add("conversationmessage");
        add("Topics");
        add("ratings");
        add("reviews");
        add("formsubmissionV1");
        add("myagenda");
    }};
    /**
     * Tables emptied by deleteUnlistedTables after a login response, as long as they are also in
     * the schema and not in userTables.
     */
    private ArrayList<String> eventTables = new ArrayList<String>() {{
        add("app");
        add("appearance");
        add("eventappearance");
        add("eventlanguages");
        add("events");
        add("languages");
        add("venues");
        add("notaccessibleevents");
    }};
    /**
     * Tables deleteEventData leaves alone, so an event sync keeps their rows while replacing the
     * other event tables.
     */
    private ArrayList<String> eventChildTables = new ArrayList<String>() {{
        add("app");
        add("appearance");
        add("eventappearance");
        add("eventlanguages");
        add("languages");
        add("eventappearance");
        add("tags");
    }};

    /**
     * The context is used for shared preferences and to initialise DatabaseHelper before its
     * static calls.
     */
    public SyncResponseParser(Context _context) {
        context = _context;
    }

    /**
     * Continue is the default result. LoginText and Suspended come from a "NOT OK" message,
     * LoginPincode from settings.pincodes "1" after such a message, and NoAccess from one exact
     * error string.
     */
    public enum LoginStatus {
        Continue,
        LoginText,
        LoginPincode,
        NoAccess,
        Suspended
    }

    /**
     * Passes false, so a "checklogin" entry still stores its settings but cannot change the
     * returned status.
     */
    public LoginStatus parseLogin(InputStream inputStream) {
        return parseLogin(inputStream, false);
    }

    /**
     * Reads a login response, stores any schema-table rows it contains, and returns the status
     * taken from the last status-bearing key. For example, {"message":"... NOT OK
     * ...","timestamp":1} ends as Continue, because the later timestamp resets it.
     */
    public LoginStatus parseLogin(InputStream inputStream, boolean parseLoginPrefs)
    {
        LoginStatus status = LoginStatus.Continue;

        ArrayList<TableRow> rows = new ArrayList<TableRow>();

        try {
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            // Lenient mode lets the reader accept JSON that strict parsing would reject.
            reader.setLenient(true);

            reader.beginObject();
            while(reader.hasNext()) {
                String key = reader.nextName();

                if (key.equals("timestamp")) {
                    status = LoginStatus.Continue;
                    reader.skipValue();
                } else if (key.equals("message")) {
                    // For a LoginText message this call reads every remaining key of the top-level
                    // object, so no keys after "message" reach this loop.
                    status = readMessageStatus(reader);
                } else if (key.equals("checklogin")) {
                    // The three-argument overload gets an empty event id, so the settings are
                    // written to the login-wide preferences.
                    LoginStatus status_login = parseUserSettings(context, reader);
                    status = (parseLoginPrefs) ? status_login : status;
                } else if (DatabaseSchema.tables.containsKey(key)) {
                    // The event id is null, so each row keeps whatever eventid the JSON sent.
                    rows.addAll(readRows(key, reader, null));
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            reader.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Any result that asks the user to log in again also drops the stored user ids and the
        // stay-logged-in flag.
        if (status == LoginStatus.LoginText || status == LoginStatus.Suspended || status == LoginStatus.LoginPincode) {
            clearLoginPrefs();
        }

        if (rows.size() > 0) {
            // The instance is created first so the static transaction calls have a database to
            // work on.
            DatabaseHelper.getInstance(context);
            DatabaseHelper.beginTransaction();

            // Deleting and inserting inside one transaction means a reader of the database sees
            // either the old tables or the new rows, not a mix.
            deleteUnlistedTables();
            insertRows(rows);

            DatabaseHelper.setTransactionSuccessful();
            DatabaseHelper.endTransaction();
        }

        return status;
    }

    public LoginStatus parseEventSync(InputStream inputStream, String eventid)
    {
        return parseEventSync(inputStream, eventid, false);
    }

    /**
     * Encodes the string as UTF-8 for the stream overload. A null response gives a null stream,
     * which makes the reader constructor throw, so the call returns Continue without writing
     * anything.
     */
    public LoginStatus parseEventSync(String response, String eventid)
    {
        return parseEventSync(response == null ? null : new java.io.ByteArrayInputStream(response.getBytes(java.nio.charset.StandardCharsets.UTF_8)), eventid, false);
    }

    /**
     * Syncs one event. When ignoreChildTables is true, deleteEventData passes null instead of this
     * event id and also resets every event's timestamp.
     */
    public LoginStatus parseEventSync(InputStream inputStream, String eventid, boolean ignoreChildTables)
    {
        ArrayList<String> updatedTables = new ArrayList<String>();
        LoginStatus status = LoginStatus.Continue;

        ArrayList<TableRow> rows = new ArrayList<TableRow>();

        try {
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            reader.setLenient(true);

            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();

                // The rename happens before the key is recorded, so updatedTables lists
                // "registrant".
                if (key.equals("registrants")) { //'registrants' is stored in the 'registrant' table
                    key = "registrant";
                }
                // Every top-level key is recorded, including timestamp, message and error, and is
                // later handed to LoginChecker.saveEventTables.
                updatedTables.add(key);
                if (key.equals("timestamp")) {
                    status = LoginStatus.Continue;
                    reader.skipValue();
                } else if (key.equals("message")) {
                    status = readMessageStatus(reader);
                } else if (key.equals("error")) {
                    status = readErrorStatus(reader);
                } else if (key.equals("checklogin")) {
                    // Unlike parseLogin, the checklogin result always replaces the status here.
                    status = parseUserSettings(context, reader, eventid);
                } else if (key.equals("votingpolls")) {
                    // This test comes before the schema check so that polls and their nested
                    // participants are always parsed by readVotingPolls.
                    readVotingPolls(reader, eventid, rows);
                } else if (DatabaseSchema.tables.containsKey(key)) {
                    rows.addAll(readRows(key, reader, eventid));
                }
                else if ("activityfeedchannels".equals(key)) {
                    //not in the normal rows, parsed separately
                    ActivityFeedRepository feedRepository = new ActivityFeedRepository();
                    // The repository reads this value from the shared reader and must consume all
                    // of it, so the loop resumes at the next key.
                    feedRepository.parseTopicsStream(reader,eventid);
                }
                else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            reader.close();
        }

        catch (Exception e) {
            e.printStackTrace();
            // A parse failure returns before any delete, insert, "loaded" flag or saveEventTables
            // call, so the stored event stays as it was.
            return status;
        }

        if (rows.size() > 0) {
            DatabaseHelper.getInstance(context);
            DatabaseHelper.beginTransaction();

            // Old rows for the event are removed in the same transaction that inserts the new
            // ones.
            deleteEventData(eventid, ignoreChildTables);
            insertRows(rows);

            DatabaseHelper.setTransactionSuccessful();
            DatabaseHelper.endTransaction();

            PersonalProgramManager manager = new PersonalProgramManager();
            // The personal program is rescheduled only after the new rows are committed, and only
            // when the response contained rows.
            manager.reschedule(context, eventid,false);
        }

        // The event is marked as loaded even when the parse returned no rows.
        ContentValues cv = new ContentValues();
        cv.put("datafromgeteventcall", "1");
        DatabaseHelper.updateRow("events", cv, "id = ?", new String[]{eventid});

        LoginChecker.saveEventTables(eventid, updatedTables);

        return status;
    }

    /**
     * Turns each poll object into a votingpolls row and each entry of its nested "participants"
     * array into a participants row. Participant rows are added before their poll's row. pollId is
     * not reset between polls, so a participant takes the last poll id read so far; the server has
     * to send a poll's "id" before its "participants".
     */
    private void readVotingPolls(JsonReader reader, String eventId, ArrayList<TableRow> rows) throws IOException {
        String pollId = null;
        reader.beginArray();

        List<String> votingpollFields = Arrays.asList(DatabaseSchema.tables.get("votingpolls"));

        while (reader.hasNext()) {
            reader.beginObject();

            TableRow votingPoll = new TableRow("votingpolls");

            while (reader.hasNext()) {

                String key = reader.nextName();
                if (votingpollFields.contains(key) || key.equals("id")) {
                    // A JSON null leaves the column out of the row, so the insert uses the
                    // column's default.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    String value = reader.nextString();
                    votingPoll.put(key, value);

                    if (key.equals("id")) {
                        pollId = value;
                    }

                } else if (key.equals("participants")) {
                    reader.beginArray();

                    List<String> participantFields = Arrays.asList(DatabaseSchema.tables.get("participants"));

                    while (reader.hasNext()) {
                        reader.beginObject();
                        TableRow p = new TableRow("participants");

                        while (reader.hasNext()) {
                            String pk = reader.nextName();
                            if (participantFields.contains(pk) || pk.equals("id")) {
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                    continue;
                                }
                                String pv = reader.nextString();
                                if (pk.equals("id")) {
                                    // The participant's own id goes to participantid, which keeps
                                    // the "id" column free.
                                    p.put("participantid", pv);
                                    p.put("eventid", eventId);
                                } else p.put(pk, pv);
                            } else {
                                reader.skipValue();
                            }
                        }

                        if (eventId != null) {
                            votingPoll.put("eventid", eventId);
                        }
                        p.put("votingpollid", pollId);

                        rows.add(p);

                        reader.endObject();
                    }

                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }

            if (eventId != null) {
                votingPoll.put("eventid", eventId);
            }
            rows.add(votingPoll);

            reader.endObject();
        }

        reader.endArray();
    }

    /**
     * Consumes the message string. A message containing "NOT OK" marks the app type as private in
     * the TAPTARGET preferences. The result is Suspended when the text also contains "SUSPENDED",
     * and LoginText otherwise.
     */
    private LoginStatus readMessageStatus(JsonReader reader) throws IOException {

        LoginStatus status = LoginStatus.Continue;
        String message = reader.nextString();
        if (message.contains("NOT OK")) {
            if (message.contains("SUSPENDED")) {
                status = LoginStatus.Suspended;
            } else {
                status = LoginStatus.LoginText;
            }
            SharedPreferences prefs = context.getSharedPreferences("TAPTARGET", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("APPTYPE", "private");
            editor.commit();
        }

        // Reads the rest of the enclosing object looking for settings.pincodes. For example,
        // {"message":"NOT OK","settings":{"pincodes":"1"}} gives LoginPincode.
        if (status == LoginStatus.LoginText) {
            //try to read the 'settings' part to see if we should show pincode option or not.
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("settings")) {
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();
                        while (reader.hasNext() == true) {
                            String readerName = reader.nextName();
                            if (readerName.equals("pincodes")) {
                                String pincodesValue = reader.nextString();
                                if (pincodesValue.equals("1")) {
                                    status = LoginStatus.LoginPincode;
                                } else {
                                    status = LoginStatus.LoginText;
                                }
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else {
                        reader.skipValue();
                    }
                } else {
                    reader.skipValue();
                }
            }
        }

        return status;
    }

    /**
     * The exact text "User has no access to this event" gives NoAccess. Any text containing
     * "SUSPENDED" gives Suspended, and that check runs second, so it wins when both match.
     */
    private LoginStatus readErrorStatus(JsonReader reader) throws IOException {

        LoginStatus status = LoginStatus.Continue;
        String error = reader.nextString();

        if (error.equals("User has no access to this event")) {
            status = LoginStatus.NoAccess;
        }

        if (error.contains("SUSPENDED")) {
            status = LoginStatus.Suspended;
        }

        return status;
    }

    /**
     * An empty event id means the settings belong to the whole login, not to a single event.
     */
    public static LoginStatus parseUserSettings(Context context, JsonReader reader) throws IOException {
        return parseUserSettings(context, reader, "");
    }

    /**
     * Reads the settings and message parts of a checklogin object. It rewrites the
     * usermodulesettings row as fields arrive, stores user fields in the login preferences and,
     * for a non-empty eventid, also in that event's preferences. The returned status comes only
     * from the message.
     */
    public static LoginStatus parseUserSettings(Context context, JsonReader reader, String eventid) throws IOException {

        LoginStatus status = LoginStatus.Continue;
        String userId = null;
        String attendeeId = null;
        String leadFormId = null;
        String userRegistrantId = null;
        String externalUserId = null;
        String permissions = null;
        String id = null;
        String appId = null;
        String role = null;
        boolean stayloggedin = true;

        reader.beginObject();
        while (reader.hasNext()) {
            String s = reader.nextName();
            if (s.equals("settings")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String usermodulesettingcolumn = reader.nextName();

                    // Null values are skipped before the row rewrite below, so a null field leaves
                    // the usermodulesettings row untouched.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }

                    if (usermodulesettingcolumn.equals("attendeeid")) {
                        attendeeId = reader.nextString();
                    } else if (usermodulesettingcolumn.equals("leadformid")) {
                        leadFormId = reader.nextString();
                    } else if (usermodulesettingcolumn.equals("permissions")) {
                        permissions = reader.nextString();
                    } else if (usermodulesettingcolumn.equals("externaluserid")) {
                        externalUserId = reader.nextString();
                    } else if (usermodulesettingcolumn.equals("userid")) {
                        userId = reader.nextString();
                        // A user id of "0" is treated as no user and stored as null.
                        if (userId != null && userId.equals("0"))
                            userId = null;
                    } else if (usermodulesettingcolumn.equals("role")) {
                        role = reader.nextString();
                    } else if (usermodulesettingcolumn.equals("userregistrantid")) {
                        userRegistrantId = reader.nextString();
                    } else if (usermodulesettingcolumn.equals("stayloggedin")) {
                        String stayloggedinstring = reader.nextString();
                        if (stayloggedinstring != null && stayloggedinstring.equals("0"))
                            stayloggedin= false ;
                    }else if (usermodulesettingcolumn.equals("id")) {
                        id = reader.nextString();
                    } else if (usermodulesettingcolumn.equals("appid")) {
                        appId = reader.nextString();

                    } else {
                        reader.skipValue();
                    }
                    // The row is replaced after each non-null setting using the values gathered so
                    // far, so only the last replacement carries every field. Fields that appear
                    // after "id" are written to the same id.
                    ContentValues rowData = new ContentValues();
                    rowData.put("id", id);
                    rowData.put("appid", appId);
                    rowData.put(StringKeys.PreferenceKeys.permissionsKey, permissions);
                    rowData.put(StringKeys.PreferenceKeys.userRegistrantId, userRegistrantId);
                    rowData.put(StringKeys.PreferenceKeys.externalUserId, externalUserId);

                    DatabaseHelper.replaceRow("usermodulesettings",rowData);
                }
                reader.endObject();
            } else if (s.equals("message")) {

                String message = reader.nextString();

                if (message.contains("NOT OK")) {
                    if (message.contains("SUSPENDED")) {
                        status = LoginStatus.Suspended;
                    } else {
                        status = LoginStatus.LoginText;
                    }
                    // Credentials are cleared only when appid appeared in settings before the
                    // message and an event id was given.
                    if (!TextHelper.isBlank(appId) && !TextHelper.isBlank(eventid))
                        PrefsHelper.LoginCredentialStore.clearCredentials(context, appId, eventid);
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        SharedPreferences sp = LoginChecker.getLoginPreferences(context);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            // Login-wide user fields are written only for a successful login-level check, while
            // permissions are stored for every result.
            if (status == LoginStatus.Continue && eventid.isEmpty()) {
                e.putString("userid", userId);
                e.putString("attendeeid", attendeeId);
                e.putString("leadformid", leadFormId);
                e.putString("externaluserid", externalUserId);
                e.putString("role", role);
                e.putString("userregistrantid", userRegistrantId);
                e.putBoolean("stayloggedin", stayloggedin);
            }

            e.putString("permissions", permissions);
            e.commit();
        }

        if (!eventid.isEmpty()) {

            sp = null;
            if (!eventid.equals("")) {
                sp = LoginChecker.getEventPreferences(context, eventid);
            } else {
                sp = LoginChecker.getLoginPreferences(context);
            }

            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                // Event preferences get the user fields only when the check succeeded; otherwise
                // the commit just leaves them as they were.
                if (status == LoginStatus.Continue && e != null) {
                    e.putString("userid", userId);
                    e.putString("attendeeid", attendeeId);
                    e.putString("leadformid", leadFormId);
                    e.putString("externaluserid", externalUserId);
                    e.putString("role", role);
                    e.putString("userregistrantid", userRegistrantId);
                }
                e.commit();
            }
        }
        return status;
    }

    /**
     * Clears the stored user ids in the login preferences and turns off stay-logged-in, forcing a
     * fresh login.
     */
    private void clearLoginPrefs() {
        SharedPreferences sp = LoginChecker.getLoginPreferences(context);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("stayloggedin", false);
            e.putString("userid", null);
            e.putString("attendeeid", null);
            e.putString("leadformid", null);
            e.putString("userregistrantid", null);
            e.commit();
        }
    }

    /**
     * Reads a JSON array of objects into rows of tableName. Only keys that are schema columns,
     * plus id, loggingpath, appid, venueid, reg_roles and eventid (when no eventid argument is
     * given), are kept. A non-null eventid argument overrides the eventid of every row.
     */
    private ArrayList<TableRow> readRows(String tableName, JsonReader reader, String eventid) throws IOException {

        ArrayList<TableRow> rows = new ArrayList<TableRow>();
        if("launchers".equals(tableName))
        {
            tableName += "";
        }
        List<String> tableFields = Arrays.asList(DatabaseSchema.tables.get(tableName));
        reader.beginArray();

        while (reader.hasNext()) {

            reader.beginObject();
            TableRow newRow = new TableRow(tableName);
            boolean lastNameFound = false;
            boolean imageUrlUsed = false;
            while (reader.hasNext()) {
                String key = reader.nextName();

                // These names are SQL keywords, so they are stored in columns with a "_value"
                // suffix; for example "order" becomes "order_value".
                if((key.equals("table") || key.equals("order") || key.equals("autoincrement")) == true)
                {
                    key += "_value";
                }

                // For speakers, lastname is stored as name, and a name arriving after it is
                // dropped. Both {"name":"A","lastname":"B"} and {"lastname":"B","name":"A"} end
                // with name "B".
                if (tableName.equals("speakers") == true) { //use lastname as name when both are available
                    if (key.equals("lastname")) {
                        key = "name";
                        lastNameFound = true;
                    } else if (key.equals("name") && lastNameFound == true) {
                        reader.skipValue();
                        continue;
                    }
                }
                // The roles array is joined with commas, so ["admin","staff"] is stored as
                // "admin,staff".
                if(key.equalsIgnoreCase("reg_roles")) //array of roles
                {
                    reader.beginArray();
                    String roles = "";
                    while(reader.hasNext())
                    {
                        String role = reader.nextString();
                        if(TextHelper.isBlank(roles) == false)
                        {
                            roles += ",";
                        }
                        roles += role;
                    }
                    newRow.put("reg_roles", roles);
                    reader.endArray();
                }
                else if (tableFields.contains(key) || key.equals("id") || key.equals("loggingpath") || key.equals("appid") || (eventid == null && key.equals("eventid")) || key.equals("venueid")) {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    String value = reader.nextString();
                    newRow.put(key, value);

                    if (key.equals("imageurl")) {
                        imageUrlUsed = true;
                    }

                    // Tables with a name column also get the title in it. A later explicit "name"
                    // key overwrites that copy.
                    if (key.equals("title") && tableFields.contains("name")) {
                        newRow.put("name", value);
                    }

                    // Image fields fill imageurl only until this row has sent imageurl itself.
                    // From then on the fallbacks are ignored for the rest of this row.
                    if ((tableFields.contains("imageurl")) && (key.equals("image") || key.equals("image_thumb1") || key.equals("imagethumb") || key.equals("thumblogo")) && imageUrlUsed == false) {
                        newRow.put("imageurl", value);
                    }

                } else {
                    reader.skipValue();
                }
            }

            if (eventid != null) {
                newRow.put("eventid", eventid);
            }
            rows.add(newRow);

            reader.endObject();
        }

        reader.endArray();

        return rows;
    }

    /**
     * Runs once per schema table and catches failures per table, so one failing delete does not
     * stop the rest.
     */
    private void deleteUnlistedTables() {
        Iterator<String> i = DatabaseSchema.tables.keySet().iterator();

        while (i.hasNext()) {
            String tableName = i.next();
            if (!userTables.contains(tableName) && eventTables.contains(tableName)) {
                try {

                    DatabaseHelper.deleteWhereEquals(tableName, (String) null, (String) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the given event's rows from every schema table outside userTables and
     * eventChildTables. The events table is matched on id, and the others on eventid. Each table
     * is in its own try, so a failure skips only that table.
     */
    private void deleteEventData(String eventid, boolean killAllPersonal) {
        Iterator<String> i = DatabaseSchema.tables.keySet().iterator();
        while (i.hasNext()) {
            try {
                String tableName = i.next();
                if (!userTables.contains(tableName) && !eventChildTables.contains(tableName)) {
                    if (tableName.equals("events") == true) {
                        DatabaseHelper.deleteWhereEquals(tableName, "id", eventid);

                        if (killAllPersonal) {
                            ContentValues cv = new ContentValues();
                            cv.put("timestamp", "0");
                            // With no where clause this sets timestamp to "0" on every events row.
                            DatabaseHelper.updateRow("events", cv);
                        }
                    } else {
                        if (tableName.equals("sessions") == true) {
                            // The column expression keeps sessions whose meeting flag is not '0'
                            // and deletes only the plain event sessions.
                            DatabaseHelper.deleteWhereEquals(tableName, "meeting == '0' AND eventid", killAllPersonal ? null : eventid);
                        } else DatabaseHelper.deleteWhereEquals(tableName, "eventid", killAllPersonal ? null : eventid);
                        if (tableName.equals("votingpolls") == true) //a poll is only connected to an event so no poll, no participants with that poll
                        {
                            // Participants carry only the event id, so they are cleared along with
                            // the polls.
                            DatabaseHelper.deleteWhereEquals("participants", "eventid", killAllPersonal ? null : eventid);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A row refused because the phone holds one of the same id and event takes the held row's
     * place; the phone keeps its own read mark.
     */
    private void insertRows(ArrayList<TableRow> rowList) {
        for (TableRow row : rowList) {
            // The fallback update needs both id and eventid to find the held row. A failed insert
            // without either is dropped.
            if (DatabaseHelper.insertRow(row.tableName, row.values) == -1 && row.values.get("id") != null && row.values.get("eventid") != null) {
                row.values.remove("read");
                DatabaseHelper.updateRow(row.tableName, row.values, "id = ? AND eventid = ?", new String[]{row.values.getAsString("id"), row.values.getAsString("eventid")});
            }
        }
    }

    /**
     * Pairs a target table with the column values collected for one row. All values are stored as
     * strings.
     */
    private static class TableRow {
        public String tableName;
        public ContentValues values = new ContentValues();

        public TableRow(String name) {
            tableName = name;
        }

        public void put(String key, String value) {
            values.put(key, value);
        }
    }

}

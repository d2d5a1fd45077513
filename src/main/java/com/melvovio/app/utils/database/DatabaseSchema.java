/*
 * Defines every local table of the SQLCipher database as a name plus TEXT columns, and creates,
 * extends, drops and recreates those tables from that one definition. A static block turns the
 * schema rows into the tables map once, when the class loads. tableColumns then puts in front
 * whichever common columns a table does not list. allTables adds a tmp_ name for each temp-enabled
 * table, and baseTable lets that copy borrow its base table's columns. createTables, upgradeTables
 * and dropTables all walk the same list, so a column added to a schema row reaches new databases
 * through createTables and older ones through upgradeTables.
 */
package com.melvovio.app.utils.database;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The local tables and their columns. Every column is TEXT, as values are stored and read as
 * strings. A sync keeps only the keys listed for a table (plus the common columns below).
 */
public class DatabaseSchema {

    /**
     * The sync parsers keep these keys for every table, so every table gets them.
     */
    private static final String[] commonColumns = new String[] { "id", "eventid", "appid", "venueid", "loggingpath" };

    /**
     * Each row: the table name, then its columns. The order of the sessions columns matters: the
     * agenda queries put sessions.* in a UNION with a meetings select of the same shape.
     */
    private static final String[][] schema = new String[][] {
            {"ActivityFeed", "AuthorId", "ChannelId", "ColumnAttendeeId", "FirstName", "LastLike", "Like",
                "LikeCount", "Location", "Mentions", "ParentPostId", "PostId", "PostImage", "PostText",
                "RegistrantId", "ReplyCount", "SessionId", "Source", "SourceType", "SubType",
                "TimeStampCreated", "Type", "UserName", "eventid", "height", "id", "imageurl", "name", "width"},
            {"activityfeedsettings", "eventid", "moderation", "disable_comments", "disable_likes",
                "disable_socialfeeds", "disable_leaderboard", "allowspeakerfollowings"},
            {"ad", "id", "eventid", "image", "image_ipad", "website", "time", "logged_this_session", "icon"},
            {"agendasettings", "eventid", "displaytype", "initialfilteroption", "supportedfilteroptions",
                "storelocally", "myagendareadonly", "notallowparallelsessions"},
            {"analyticssettings", "eventid", "mixpanelenabled", "mixpaneltoken"},
            {"app", "id", "appid", "apptypeid", "name", "timestamp", "status", "initialbrandscreen", "token",
                "cookiedomain", "environment", "privacyurl", "tcappid", "tceventid"},
            {"appcontainer", "id", "accesscode", "tcappid", "tceventid", "environment", "appid",
                "cookiedomain", "initialbrandscreen", "status"},
            {"appearance", "appid", "type", "value", "image", "image_ipad", "icon", "controlname"},
            {"attendees", "id", "eventid", "external_id", "registrantid", "name", "firstname", "company",
                "function", "email", "phonenr", "address", "country", "description", "imageurl", "linkedin",
                "twitter", "facebook", "booth", "allowmessaging", "order_value"},
            {"attendeessettings", "eventid", "id", "offlineattendees"},
            {"catalog", "id", "eventid", "venueid", "name", "title", "description", "imageurl", "url",
                "urltitle", "pdf", "order_value", "loggingpath"},
            {"checkincount", "eventid", "sessionid", "checkincount", "checkoutcount", "incount"},
            {"checkins", "id", "server_id", "scancode", "parenttype", "parentid", "action", "ischeckin",
                "time", "ctime", "timestamp", "synced", "deleted", "registrantid", "attendeeid", "eventid",
                "from_downloader"},
            {"checkinsettings", "eventid", "checkintype", "cameratype", "disablecheckout",
                "disableeventcheckin", "restrict", "sessionlastallowedcheckinpercentage", "eseating",
                "selfserviceeventcheckin", "selfservicesessioncheckin", "supportofflinebehaviour"},
            {"confbag", "itemtable", "tableid", "documentlink"},
            {"conversation", "id", "eventid", "name", "pubnubchannelid", "public", "fromorganizer",
                "one_on_one_registrant_id", "lastmessage", "lastmessageauthor", "lastmessagedate", "muted",
                "unreadcount"},
            {"conversationmessage", "conversationid", "eventid", "senderid", "messagebody", "messagepayload",
                "imageurl", "timestamp", "read", "id"},
            {"conversationparticipant", "eventid", "conversationid", "registrantid", "status"},
            {"eventappearance", "controlname", "type", "value", "image", "image_ipad", "icon", "eventid"},
            {"eventlanguages", "eventid", "language"},
            {"events", "id", "appid", "name", "datefrom", "dateto", "timestamp", "launcherview",
                "homescreenurl", "environment", "imageurl", "eventlogo", "eventcoverphoto", "timezone",
                "timezoneid", "permissions", "accessCode", "datafromgeteventcall", "eventid"},
            {"exhibitors", "id", "eventid", "name", "booth", "description", "imageurl", "mapid", "x1", "y1", "order_value"},
            {"favoritesv2", "eventid", "tableid", "table_value", "venueid", "isDeleted", "isSynced"},
            {"formfieldoptions", "id", "formfieldid", "value", "isotheroption", "formflow_nextscreenid",
                "sortorder"},
            {"formfields", "id", "formscreenid", "order_value", "formfieldtypeid", "label", "placeholder",
                "defaultvalue", "required", "sticky", "sortorder"},
            {"forms", "id", "eventid", "launcherid", "title", "displaytype", "isactive", "isdeleted",
                "allowmutliplesubmissions", "submissionbuttonlabel", "submissionconfirmationtext",
                "linkedObjectId"},
            {"formscreens", "id", "formid", "order_value", "visible"},
            {"formsubmission", "id", "formid", "json", "leadcode", "moduletypeid"},
            {"formsubmissionV1", "id", "formid", "eventid", "launcherid", "linkedObjectId", "registrantid",
                "deviceId", "anonymous", "formData", "submitId", "submitted"},
            {"groupitems", "id", "groupid", "itemid", "itemtable"},
            {"groups", "id", "eventid", "name", "parentid", "imageurl", "order_value", "loggingpath",
                "attendeecategories"},
            {"indoor_routing_paths", "mapid", "map_routingpointid_start", "map_routingpointid_end", "length"},
            {"indoor_routing_points", "id", "mapid", "x", "y"},
            {"interests", "id", "registrantid", "eventid", "name", "isdeleted"},
            {"languages", "appid", "language"},
            {"launchers", "id", "eventid", "title", "name", "description", "icon", "image", "image_ipad",
                "moduletypeid", "order_value", "displaytype", "mobileurl", "groupid", "status",
                "splashscreenurl", "value", "offlineattendees", "bluetoothrequired", "internetrequired",
                "locationservicesrequired"},
            {"LeaderBoard", "eventid", "Position", "Points", "RegistrantId", "Name", "FirstName", "ImageUrl"},
            {"leads", "guid", "appid", "eventid", "venueid", "scannedcode", "scannedregistrantid", "userid",
                "synced", "deleted", "timestampcreated"},
            {"linkedobject", "id", "originitemid", "destinationitemid"},
            {"locations", "id", "eventid", "name", "mapid", "xpos", "ypos", "sortorder"},
            {"loginsettings", "eventid", "timeout", "timeoutenabled"},
            {"logscores", "adid", "path", "score"},
            {"map", "id", "eventid", "parentId", "title", "imageurl", "width", "height", "zoomlevel", "x", "y"},
            {"mapv2", "mapid", "title", "imageurl", "zoomlevel"},
            {"meetings", "id", "appid", "eventid", "venueid", "name", "description", "location", "locationid",
                "startdate", "enddate", "starttime", "endtime", "loggingpath"},
            {"messages", "id", "userid", "deleted", "read", "title", "description", "name", "senderusername",
                "meetingconfirmed", "timestampcreated", "eventid"},
            {"messagingsettings", "eventid", "enablechat", "pubnubsubscribekey", "pubnubpublishkey"},
            {"metavalues", "parentId", "parentType", "type", "name", "value"},
            {"mood", "id", "registrantid", "name", "isdeleted"},
            {"myagenda", "id", "sessionid", "registrantid", "eventid", "ismyagenda"},
            {"myprofilesettings", "eventid", "showbarcode", "hideattendeesinterests", "hideattendeestatus",
                "traveldetailsenabled"},
            {"news", "eventid", "datum", "id", "image", "title", "txt", "url"},
            {"notaccessibleevents", "id", "status", "tcappid", "tceventid", "initialbrandscreen"},
            {"note", "id", "type", "typeid", "guid", "eventid", "venueid", "title", "text", "moduletypeid"},
            {"notes", "launcherid"},
            {"participants", "participantid", "votingpollid", "eventid", "firstname", "name", "imageurl"},
            {"personal", "deleted", "id", "synced", "tableid", "type", "table_value", "launcherid", "eventid"},
            {"personal_download", "eventid", "registrantid", "isdeleted", "timestamplastupdate"},
            {"personalsettings", "launcherid", "eventid", "storelocally", "myagendareadonly",
                "allowlocalnotifications", "notallowparallelsessions"},
            {"persprog", "sessionid", "exhibitorsid", "attendeeid", "catalogid", "eventid", "origin",
                "mandatory", "meetingstatus", "meetingrole"},
            {"places", "id", "eventid", "title", "addr", "imageurl", "lat", "lng", "parentId"},
            {"PostLike", "Address", "Company", "Country", "Description", "Email", "FirstName", "Function",
                "PostId", "PostLikeUserId", "PubNubChannelID", "ScanCode", "eventid", "imageurl", "name"},
            {"posts", "postid", "parentpostid", "eventid", "text", "url", "type", "liked", "numberoflikes",
                "numberofcomments", "timestampcreated", "username", "attendeeid", "firstname", "name",
                "imageurl", "sessionid", "source"},
            {"premium", "tableId", "tablename", "extraline", "groupid", "parentid", "title"},
            {"push", "id", "read", "title", "description", "timestampcreated", "eventid"},
            {"pushtoken", "id", "eventid", "token", "enabled"},
            {"question", "id", "eventid", "question_registrantid", "question_askedbyname",
                "question_askedbycompany", "question_description", "question_answer",
                "question_answeredtimestamp", "question_anonymous", "question_isanswered",
                "question_isdeleted", "question_questionstatus", "question_sessionid", "question_speakerid",
                "question_showonexternalscreen", "question_sortorder", "question_timestampcreated",
                "like_count", "dislike_count", "like_dislike", "registrant_id"},
            {"questionsettings", "eventid", "allowanonymous", "allowlike", "allowdislike", "moderation",
                "displayquestions", "disableaskaquestionforspeakers"},
            {"ratings", "eventid", "type", "ratingid", "deviceid", "averagerating", "numberofrates",
                "ownrating", "rated_1", "rated_5", "ratingstatus", "rated_2", "rated_3", "rated_4"},
            {"ratingsnreviewssettings", "eventid", "allowsessionratings", "allowsessionreviews",
                "allowspeakerratings", "allowspeakerreviews", "anonymous", "sessionmoderation",
                "speakermoderation", "showratings", "showreviews"},
            {"registrant", "id", "eventid", "external_id", "scancode", "name", "firstname", "company",
                "function", "email", "phonenr", "address", "country", "description", "imageurl", "reg_roles",
                "pubnubchannelid", "pubnubchannellastmessagedate", "timestampupdated", "from_downloader", "isdeleted"},
            {"registrantcategory", "registrantid", "categoryid", "name"},
            {"registranteseatingdata", "registrantid", "tableid", "seatnumber", "eventid", "planname", "tablename"},
            {"registrantmetavalue", "registrantid", "type", "name", "value"},
            {"reviews", "registrantid", "reviewid", "reviewidentifier", "reviewstatus", "review", "score",
                "rr_timestampcreated", "registrantbarcode", "registrantcompany", "registrantcountry",
                "registrantemail", "registrantexternalid", "registrantfirstname", "registrantname",
                "averagerating", "deviceid", "eventid", "numberofrates", "ownrating", "rated_1", "rated_2",
                "rated_3", "rated_4", "rated_5", "ratingid", "type", "ratingstatus", "registrantphonenum",
                "registrantstatus", "registrantscancode", "registrantimageurl"},
            {"scanner", "id", "userid", "username", "name", "firstname", "imageurl"},
            {"scavengerhunt", "launcherid", "congratulationstext", "congratulationsurl"},
            {"scavengerhunt_queue", "appid", "eventid", "userid", "email", "catalogid"},
            {"sessiongroups", "id", "eventid", "name", "order_value"},
            {"sessions", "id", "appid", "eventid", "venueid", "loggingpath", "allowSessionRating",
                "allowQandA", "meeting", "name", "order_value", "description", "starttime", "endtime",
                "speaker", "location", "sessiongroupid", "mapid", "xpos", "ypos", "imageurl",
                "allowAddToAgenda", "url", "twitter", "date", "confrencebag", "imagethumb", "startdate",
                "enddate", "parentid", "allowAddToConfbag", "registrationrequired", "maximumcapacity",
                "isfull", "isclosed", "regcount", "locationid", "allowsessionreview", "restrict"},
            {"sessiontracks", "id", "sessionid", "trackid", "eventid"},
            {"social", "eventid", "twittersearchurl", "instagramsearchurl", "facebookid", "twithash", "twitter"},
            {"socialshare", "eventid", "launcherid"},
            {"speaker_session", "speakerid", "sessionid"},
            {"speakers", "id", "eventid", "name", "firstname", "company", "function", "description",
                "imageurl", "email", "telephone", "registrantid", "allowspeakerrating", "allowspeakerreview",
                "allowQandA", "SpeakerOrder", "order_value", "loggingpath", "Following", "ExternalId",
                "SessionId"},
            {"sponsorgroups", "id", "name", "order_value"},
            {"sponsors", "id", "eventid", "name", "description", "image", "imageurl", "sponsorgroupid", "order_value"},
            {"tagsv2", "itemid", "itemtype", "tag"},
            {"Topics", "ChannelId", "RegistrantId", "Subscribed", "TimeStampCreated", "eventid", "id", "name"},
            {"tracks", "id", "eventid", "name", "color", "sortorder"},
            {"traveldetails", "registrantid", "isdeleted", "traveltype", "name", "sortorder", "flighttype",
                "flightorigin", "flightdestination", "departuredatetime", "arrivaldatetime",
                "checkinfromdatetime", "checkouttodatetime", "airline", "flightnumber", "description"},
            {"usermodulesettings", "id", "appid", "permissions", "userregistrantid", "externaluserid"},
            {"userscore", "attendeeid", "score", "username", "firstname", "name", "imageurl"},
            {"venues", "id", "eventid", "name", "homescreenurl"},
            {"votingpollquestionoptions", "id", "votingpollquestionid", "optiontype", "name", "imageurl",
                "color", "sortorder", "answervotecount", "percentage"},
            {"votingpollquestions", "id", "votingpollid", "name", "sortorder", "isdeleted", "isanswered",
                "questionvotecount"},
            {"votingpolls", "id", "eventid", "launcherid", "sessionid", "name", "isactive", "visible",
                "displayparticipants", "votingpollpermission", "charttype", "scheduledfromtimestamp",
                "scheduledtotimestamp", "showinpolloverviewinapp", "showresultsinapp", "showinactivityfeed",
                "allowmultiplesubmission", "confirmationtext", "timestampcreated", "sortorder", "isdeleted",
                "pollcount", "isvotesubmitted"},
    };

    /**
     * Maps each table name to its listed columns, without the common ones. LinkedHashMap keeps the
     * schema order, so tables are created, upgraded and dropped in the order of the rows above,
     * with the tmp_ tables after them. The map is public and mutable, so any entry added to it
     * also becomes a table on the next create or upgrade.
     */
    public static final Map<String, String[]> tables = new LinkedHashMap<>();
    /**
     * A second name for the same map object, not a copy, so a change made through either name
     * shows in both.
     */
    public static final Map<String, String[]> columnsByTable = tables;

    /**
     * Tables that also get a "tmp_" copy with the same columns.
     */
    public static final String[] tempEnabledTables = new String[] { "registrant", "checkins" };

    static {
        // Runs once when the class loads. After this, every method reads the definitions only
        // through tables and never through schema. A repeated table name would replace the earlier
        // entry, because put overwrites.
        for (String[] row : schema) {
            // Drops the first element, which is the table name. For {"eventlanguages", "eventid",
            // "language"} this stores the two columns eventid and language under the key
            // eventlanguages.
            String[] columns = new String[row.length - 1];
            System.arraycopy(row, 1, columns, 0, columns.length);
            tables.put(row[0], columns);
        }
    }

    /**
     * Builds the full column list of a base table: first the common columns the table does not
     * list, in commonColumns order, then the listed columns in their own order and spelling. The
     * name must be a key of tables, or the lookup yields null and the loop throws a
     * NullPointerException. For notes, which lists only launcherid, the result is id, eventid,
     * appid, venueid, loggingpath, launcherid. For ad, which already lists id and eventid, it is
     * appid, venueid, loggingpath, then id, eventid, image and the rest.
     */
    private static List<String> tableColumns(String table) {
        List<String> columns = new ArrayList<>();
        List<String> listed = new ArrayList<>();
        // Listed names are lowercased only for this check, and the common names are all lowercase,
        // so a listed Id or EVENTID still counts as present. SQLite column names ignore case, so
        // adding a second id would make CREATE TABLE fail with a duplicate column.
        for (String column : tables.get(table)) {
            listed.add(column.toLowerCase());
        }
        // Common columns come first, so every table gets id and eventid. The UNIQUE (id, eventid)
        // clause in createTables depends on that, for example for tagsv2, which lists neither.
        for (String column : commonColumns) {
            if (!listed.contains(column)) {
                columns.add(column);
            }
        }
        // Listed columns keep their case as written, so events gets its accessCode column under
        // that exact spelling.
        for (String column : tables.get(table)) {
            columns.add(column);
        }
        return columns;
    }

    /**
     * Returns every base table followed by one tmp_ name per temp-enabled table: here the schema
     * tables, then tmp_registrant and tmp_checkins.
     */
    private static List<String> allTables() {
        List<String> names = new ArrayList<>(tables.keySet());
        for (String table : tempEnabledTables) {
            names.add("tmp_" + table);
        }
        return names;
    }

    /**
     * Maps a tmp_ name back to the table whose columns it shares, for example tmp_checkins to
     * checkins. A base name passes through unchanged as long as it does not contain tmp_.
     */
    private static String baseTable(String table) {
        return table.replace("tmp_", "");
    }

    /**
     * Creates each missing table with all its columns as TEXT. IF NOT EXISTS leaves existing
     * tables as they are, columns included, which is why upgradeTables exists. For notes the
     * statement is CREATE TABLE IF NOT EXISTS notes (id TEXT, eventid TEXT, appid TEXT, venueid
     * TEXT, loggingpath TEXT, launcherid TEXT, UNIQUE (id, eventid)).
     */
    public static void createTables(SQLiteDatabase db) {
        for (String table : allTables()) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
            List<String> columns = tableColumns(baseTable(table));
            // The separator goes before every column except the first. The appended UNIQUE clause
            // brings its own leading comma, so the list never ends in a stray comma.
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(columns.get(i)).append(" TEXT");
            }
            // a row is kept once per id and event: a resync that sends it again replaces it
            db.execSQL(sql.append(", UNIQUE (id, eventid))").toString());
        }
    }

    /**
     * Adds the columns an older database lacks to its existing tables.
     */
    public static void upgradeTables(SQLiteDatabase db) {
        for (String table : allTables()) {
            List<String> existing = new ArrayList<>();
            // Each result row describes one existing column, and its name field holds the column
            // name.
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (cursor.moveToNext()) {
                // Both sides are lowercased because SQLite column names ignore case, so an
                // existing AccessCode matches accessCode instead of triggering a duplicate ADD
                // COLUMN.
                existing.add(cursor.getString(cursor.getColumnIndex("name")).toLowerCase());
            }
            // The names are copied out first so the cursor can be closed before the table is
            // altered.
            cursor.close();
            for (String column : tableColumns(baseTable(table))) {
                if (!existing.contains(column.toLowerCase())) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " TEXT");
                }
            }
        }
    }

    /**
     * The tables are created again empty, so later queries and syncs still find them.
     */
    public static void dropTables(SQLiteDatabase db) {
        // Removes every table, the tmp_ copies included, and all stored rows with them.
        for (String table : allTables()) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        createTables(db);
    }

    /**
     * Has the same effect as dropTables: every table ends up empty, with the current columns.
     */
    public static void resetTables(SQLiteDatabase db) {
        dropTables(db);
    }

    /**
     * Runs one statement exactly as given, with no arguments bound. Any SQL error surfaces as the
     * exception execSQL throws.
     */
    public static void execSql(SQLiteDatabase db, String sql) {
        db.execSQL(sql);
    }
}

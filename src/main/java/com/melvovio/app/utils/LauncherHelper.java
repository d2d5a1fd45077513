/*
 * Resolves module type names to numeric module type ids and queries the local launchers table for
 * a launcher's id, title or presence within an event, plus a few per-event settings. Event-scoped
 * queries pass a column clause of the form eventid == '<id>' AND moduletypeid as the column
 * argument, with the module type id as the value to match. Event ids are inlined through
 * quoteLiteral, while isSocialShareEnabled binds its values as parameters instead.
 */
package com.melvovio.app.utils;

import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.HashMap;

public class LauncherHelper {

	/**
	 * Module type names that serve as keys into moduleTypeIds; getLauncherId, getLauncherTitle and
	 * hasLauncher expect one of these.
	 */
	public static String news          = "news";
	public static String exhibitors    = "exhibitors";
	public static String sessions      = "sessions";
	public static String attendees     = "attendees";
	public static String catalog       = "catalog";
	public static String sponsors      = "sponsors";
	public static String notes         = "notes";
	public static String speakers      = "speakers";
	public static String places        = "places";
	public static String favorites     = "favorites";
    public static String favoritesV2   = "favoritesv2";
    public static String myProfile     = "myprofile";
    public static String activityFeed  = "activityfeed";
    public static String meetingRequest= "meetingrequest";
    public static String checkIn       = "checkin";

    public static HashMap<String, String> moduleTypeIds = new HashMap<String, String>() {{
        put(news,        "1");
        put(exhibitors,  "2");
        put(attendees,   "14");
        put(catalog,     "15");
        put(sponsors,    "19");
        put(notes,       "35");
        put(speakers,    "40");
        put(places,      "54");
        put(favorites,   "42");
        put(favoritesV2, "74");
        put(myProfile,   "90");
        put(checkIn,     "93");
        put(activityFeed,"94");
        put(meetingRequest,"95");

        // The sessions id is chosen once, when the class is first initialized, from the event that
        // is current at that moment. An event id set later does not change it, and with no id set
        // the check compares eventid with the text 'null'.
        if(isLauncherInCurrentEvent("107"))
            put(sessions, "107");
        else
            put(sessions, "10");
    }};

    private static HashMap<String,String> legacyModuleIds = new HashMap<String, String>() {{
        put("newsitem",     "1");
        put("exhibitor",    "2");
        put("session",      "10");
        put("attendees",    "14");
        put("catalog",      "15");
        put("sponsor",      "19");
        put("event",        "21");
        put("speaker",      "40");
        put("place",        "54");
        put("session",      "107");
    }};

    public static String getLauncherTitle(String moduleType, String eventId) {
        return getLauncherTitleByModuleId(moduleTypeIds.get(moduleType), eventId);
    }

    public static String getLauncherId(String moduleType, String eventId) {
        DataRow launcher = DatabaseHelper.queryFirst("launchers", "eventid == " + quoteLiteral(eventId) + " AND moduletypeid", moduleTypeIds.get(moduleType));
        return launcher.getValue("id", "");
    }

    /**
     * Uses the singular entity names in legacyModuleIds, such as session or speaker, rather than
     * the launcher name constants.
     */
    public static String getLegacyLauncherId(String moduleType, String eventId) {
        DataRow launcher = DatabaseHelper.queryFirst("launchers", "eventid == " + quoteLiteral(eventId) + " AND moduletypeid", legacyModuleIds.get(moduleType));
        return launcher.getValue("id", "");
    }

    public static String getLauncherTitleByModuleId(String moduleTypeId, String eventId) {
        DataRow launcher = DatabaseHelper.queryFirst("launchers", "eventid == " + quoteLiteral(eventId) + " AND moduletypeid", moduleTypeId);
        return launcher.getValue("title", "");
    }

    public static String getLauncherIdByModuleId(String moduleTypeId, String eventId) {
        DataRow launcher = DatabaseHelper.queryFirst("launchers", "eventid == " + quoteLiteral(eventId) + " AND moduletypeid", moduleTypeId);
        return launcher.getValue("id", "");
    }

    @Deprecated
    public static boolean hasLauncher(String moduleType) {
        return DatabaseHelper.countRows("launchers", "moduletypeid", moduleTypeIds.get(moduleType)) > 0;
    }

    @Deprecated
    public static boolean hasLauncherForEvent(String moduleType, String eventId) {
        return DatabaseHelper.countRows("launchers", "eventid == " + quoteLiteral(eventId) + " AND moduletypeid", moduleTypeIds.get(moduleType)) > 0;
    }

    public static boolean isLauncherInCurrentEvent(String moduleTypeId) {
        return hasLauncherInEvent(moduleTypeId, CurrentEvent.getInstance().getEventId());
    }

    private static boolean hasLauncherInEvent(String moduleTypeId, String eventId) {
        return DatabaseHelper.countRows("launchers", "eventid == " + quoteLiteral(eventId) + " AND moduletypeid", moduleTypeId) > 0;
    }

    private static String quoteLiteral(String value) {
        // String.valueOf turns null into the text null, and doubling single quotes escapes
        // embedded ones, so O'Hare becomes 'O''Hare'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    public static boolean isSocialShareEnabled(String moduleType, String eventId) {
        boolean result = false;

        if( TextHelper.isBlank(moduleType) || TextHelper.isBlank(eventId) )
            return result;

        // The launcher is found by module type id alone, in any event, and moduleType is used
        // directly as that id rather than going through moduleTypeIds; only the socialshare count
        // is scoped to eventId.
        DataRow row = DatabaseHelper.queryFirst("launchers", "moduletypeid", moduleType);
        if ((row == null) || (!row.hasValue("id")))
            return result;

        result = DatabaseHelper.countRows("socialshare", "eventid =? AND launcherid =?", new String[] { eventId, row.getValue("id") }) > 0;

        return result;
    }

    public static boolean isOfflineAttendeesEnabled(String eventId) {
        DataRow row = DatabaseHelper.queryFirst("attendeessettings", "eventid", eventId);
        // Enabled only when the value exists and is not 1: a stored 0 gives true, while 1 or a
        // missing value gives false.
        return row.hasValue("offlineattendees") && !row.getValue("offlineattendees", "1").equals("1");
    }

    // Notes count only when a notes launcher exists and notes are linked to the launcher of the current event
    public static boolean isNotesEnabled(String notesTypeId) {
        // notesTypeId goes through getLauncherId, so it is read as a module type name; passing
        // notes resolves type id 35 and the current event's launcher.
        return (LauncherHelper.hasLauncher(LauncherHelper.notes)
                    && DatabaseHelper.countRows("notes", "launcherid", getLauncherId( notesTypeId, CurrentEvent.getInstance().getEventId())) != 0
               );
    }

    public static String getCurrentEventKey() {
        // Concatenating an empty string turns whatever build returns into a String before
        // appendKey receives it.
        return DeepLinkRouter.appendKey(UrlBuilder.build() + "");
    }

}

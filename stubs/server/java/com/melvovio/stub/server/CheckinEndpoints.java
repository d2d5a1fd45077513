/*
 * Part of the server stand-in (see EventServer): staff and self-service check-in (checkin/*,
 * registrant/checkinsearch, registrant/downloadlist). Scans are kept in the table checkinlog (id,
 * registrantid, scancode, parenttype, parentid, action, timestamp, event); its column "event" (not
 * "eventid") keeps it out of getEvent. A code must be a registrant's scancode of the event; a
 * restricted session admits only registrants who have it in their agenda (AgendaEndpoints' store).
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each endpoint reads request parameters from the string map, works on the shared EventServer
 * tables, and answers through EventServer.ok or EventServer.error. Nothing is kept between scans
 * except the checkinlog rows. Whether someone is in is worked out from those rows each time:
 * lastScan picks a registrant's newest row at a parent, scanned collects one row per registrant,
 * and currentlyIn keeps the registrants whose newest row is a check-in. The counts, the lists and
 * checkoutAll are all built from these three helpers, so adding or deleting a checkinlog row
 * changes every later answer.
 */
public class CheckinEndpoints {

    /**
     * The server whose tables every endpoint reads and writes; the rows live there, not in this
     * object.
     */
    private final EventServer s;

    private CheckinEndpoints(EventServer s) {
        this.s = s;
    }

    static void register(EventServer s) {
        // One instance serves every route, and the two scan routes differ only in the action
        // string the lambda passes in. The list routes pass 0, 1 or 2 to registrants, which picks
        // checked in, currently in or checked out.
        CheckinEndpoints c = new CheckinEndpoints(s);
        s.endpoints.put("checkin/checkinRegistrant", p -> c.scan(p, "checkin"));
        s.endpoints.put("checkin/checkoutRegistrant", p -> c.scan(p, "checkout"));
        s.endpoints.put("checkin/checkoutAllRegistrants", c::checkoutAll);
        s.endpoints.put("checkin/checkincount", c::count);
        s.endpoints.put("checkin/delete", c::delete);
        s.endpoints.put("checkin/checkedInRegistrants", p -> c.registrants(p, 0));
        s.endpoints.put("checkin/currentlyInRegistrants", p -> c.registrants(p, 1));
        s.endpoints.put("checkin/checkedOutRegistrants", p -> c.registrants(p, 2));
        s.endpoints.put("registrant/checkinsearch", c::search);
        s.endpoints.put("registrant/downloadlist", c::downloadRegistrants);
        s.endpoints.put("checkin/downloadlist", c::downloadCheckins);
    }

    /** The rows of a table, for tests. */
    public static JsonArray table(EventServer s, String name) {
        // Gives direct access to the live rows, so a test can seed or inspect checkinlog without
        // going through an endpoint.
        return s.rows(name);
    }

    /** The event a check-in parent belongs to: the event itself or the session's event. */
    private String eventOf(String parentType, String parentId) {
        // A scan at a session is matched against the registrants of that session's event. For any
        // other parent type, the parent id is used as the event id.
        if ("session".equals(parentType)) {
            return EventServer.str(s.first("sessions", "id", parentId), "eventid");
        }
        return parentId;
    }

    private JsonObject registrantByCode(String eventId, String code) {
        for (JsonElement e : EventServer.where(s.rows("registrant"), "eventid", eventId)) {
            // Codes match without regard to case, and the first registrant of the event in table
            // order wins. A null code matches no one, so scan answers "Invalid registrant".
            if (code != null && code.equalsIgnoreCase(EventServer.str(e.getAsJsonObject(), "scancode"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The newest scan of the registrant at the parent, or null. */
    private JsonObject lastScan(String registrantId, String parentType, String parentId) {
        JsonObject last = null;
        for (JsonElement e : EventServer.where(EventServer.where(s.rows("checkinlog"), "registrantid", registrantId), "parentid", parentId)) {
            JsonObject row = e.getAsJsonObject();
            // Timestamps compare as text, so they must share one fixed-width format. With >=, a
            // later row that has the same timestamp wins. For example, a checkin and a checkout
            // both at "1000" resolve to whichever row was stored last.
            if (parentType.equals(EventServer.str(row, "parenttype"))
                    && (last == null || EventServer.str(row, "timestamp").compareTo(EventServer.str(last, "timestamp")) >= 0)) {
                last = row;
            }
        }
        return last;
    }

    private JsonObject log(JsonObject registrant, String scanCode, String parentType, String parentId, String action, String timestamp) {
        JsonObject row = new JsonObject();
        // Each row gets a fresh id from the server, which is the id that checkin/delete and the
        // lists' server_id refer to.
        row.addProperty("id", s.nextId("checkinlog"));
        row.addProperty("event", EventServer.str(registrant, "eventid"));
        row.addProperty("registrantid", EventServer.str(registrant, "id"));
        row.addProperty("scancode", scanCode);
        row.addProperty("parenttype", parentType);
        row.addProperty("parentid", parentId);
        row.addProperty("action", action);
        row.addProperty("timestamp", timestamp);
        // The row goes straight into the live table, so the next lastScan or scanned call already
        // sees it.
        s.rows("checkinlog").add(row);
        return row;
    }

    /** checkin/checkinRegistrant and checkin/checkoutRegistrant: the registrant, and the stored scan. */
    String scan(Map<String, String> p, String action) {
        String parentType = p.get("parenttype");
        String parentId = p.get("parentid");
        JsonObject registrant = registrantByCode(eventOf(parentType, parentId), p.get("scancode"));
        if (registrant == null) {
            return EventServer.error("400", "Invalid registrant");
        }
        String registrantId = EventServer.str(registrant, "id");
        // The agenda check applies only when the session row has restrict "1". An event-level scan
        // or an unrestricted session skips it.
        JsonObject session = "session".equals(parentType) ? s.first("sessions", "id", parentId) : null;
        if (session != null && "1".equals(EventServer.str(session, "restrict"))
                && EventServer.where(EventServer.where(s.rows("agendaentries"), "registrantid", registrantId), "sessionid", parentId).size() == 0) {
            return EventServer.error("400", "Access denied");
        }
        // The previous state is read before the new row is logged. Reading it afterwards would
        // always find the new row and report the state of this very scan.
        JsonObject last = lastScan(registrantId, parentType, parentId);
        // A checkout scan is stored even when the registrant was never checked in; only the
        // alreadycheckedin flag depends on the earlier state.
        boolean already = last != null && "checkin".equals(EventServer.str(last, "action"));
        JsonObject row = log(registrant, p.get("scancode"), parentType, parentId, action, p.get("timestamp"));
        JsonObject scan = new JsonObject();
        for (String column : new String[] {"id", "registrantid", "scancode", "parenttype", "parentid", "timestamp"}) {
            scan.addProperty(column, EventServer.str(row, column));
        }
        scan.addProperty("eventid", EventServer.str(registrant, "eventid"));
        if ("checkin".equals(action)) {
            // Only check-in answers carry the flag. It is 1 when the newest earlier scan at this
            // parent was a check-in.
            scan.addProperty("alreadycheckedin", already ? 1 : 0);
        }
        JsonObject data = new JsonObject();
        data.add("registrant", registrant);
        data.add("registranteseatingdata", EventServer.where(s.rows("registranteseatingdata"), "registrantid", registrantId));
        data.add("metavalues", EventServer.where(s.rows("registrantmetavalue"), "registrantid", registrantId));
        data.add("categories", EventServer.where(s.rows("registrantcategory"), "registrantid", registrantId));
        // The scan is keyed by the action itself, so the app finds it under "checkin" or
        // "checkout".
        data.add(action, scan);
        return EventServer.ok(data);
    }

    /** checkin/checkoutAllRegistrants: everyone whose last scan at the parent is a check-in is checked out. */
    String checkoutAll(Map<String, String> p) {
        String parentType = p.get("parenttype");
        String parentId = p.get("parentid");
        JsonArray out = new JsonArray();
        // The set of who is in is complete before any checkout is logged, so the new rows cannot
        // change which registrants this loop visits.
        for (JsonObject in : currentlyIn(parentType, parentId).values()) {
            JsonObject registrant = s.first("registrant", "id", EventServer.str(in, "registrantid"));
            // The checkout reuses the code from the registrant's last check-in and takes the
            // timestamp from the request.
            out.add(log(registrant, EventServer.str(in, "scancode"), parentType, parentId, "checkout", p.get("timestamp")));
        }
        return EventServer.ok(out);
    }

    /** registrant id -> last scan, for the registrants whose last scan at the parent is a check-in. */
    private Map<String, JsonObject> currentlyIn(String parentType, String parentId) {
        Map<String, JsonObject> in = new LinkedHashMap<>();
        // Keys come from scans of any action, so a registrant whose only rows are checkouts is
        // looked up too. Such a registrant is then left out because their last row is not a
        // check-in.
        for (String registrantId : scanned(parentType, parentId, null).keySet()) {
            JsonObject last = lastScan(registrantId, parentType, parentId);
            if ("checkin".equals(EventServer.str(last, "action"))) {
                in.put(registrantId, last);
            }
        }
        return in;
    }

    /** registrant id -> a scan, for the registrants with a scan (of the action; null: any) at the parent. */
    private Map<String, JsonObject> scanned(String parentType, String parentId, String action) {
        Map<String, JsonObject> found = new LinkedHashMap<>();
        for (JsonElement e : EventServer.where(s.rows("checkinlog"), "parentid", parentId)) {
            JsonObject row = e.getAsJsonObject();
            if (parentType.equals(EventServer.str(row, "parenttype")) && (action == null || action.equals(EventServer.str(row, "action")))) {
                // put replaces the value but keeps the first insertion order. Each registrant
                // therefore appears once, in the order of their first matching row, paired with
                // their last matching row in table order.
                found.put(EventServer.str(row, "registrantid"), row);
            }
        }
        return found;
    }

    /** checkin/checkincount: per event and per session with scans, the registrants checked in, out and in now. */
    String count(Map<String, String> p) {
        String eventId = p.get("eventid");
        JsonArray data = new JsonArray();
        // The event row always comes first, with a null sessionid. A session row is added only if
        // that session has at least one scan.
        data.add(counts(eventId, null, "event", eventId));
        for (JsonElement e : EventServer.where(s.rows("sessions"), "eventid", eventId)) {
            String sessionId = EventServer.str(e.getAsJsonObject(), "id");
            if (!scanned("session", sessionId, null).isEmpty()) {
                data.add(counts(eventId, sessionId, "session", sessionId));
            }
        }
        return EventServer.ok(data);
    }

    private JsonObject counts(String eventId, String sessionId, String parentType, String parentId) {
        JsonObject row = new JsonObject();
        row.addProperty("eventid", eventId);
        row.addProperty("sessionid", sessionId);
        // These are counts of distinct registrants, not of scans. For example, A checks in, out
        // and in again, and B checks in once: checkincount is 2, checkoutcount 1 and incount 2.
        row.addProperty("checkincount", String.valueOf(scanned(parentType, parentId, "checkin").size()));
        row.addProperty("checkoutcount", String.valueOf(scanned(parentType, parentId, "checkout").size()));
        row.addProperty("incount", String.valueOf(currentlyIn(parentType, parentId).size()));
        return row;
    }

    /** checkin/delete: removes the scan with the id. */
    String delete(Map<String, String> p) {
        JsonObject row = s.first("checkinlog", "id", p.get("id"));
        if (row == null) {
            return EventServer.error("400", "Unknown checkin");
        }
        // Removing a row can change a registrant's newest scan. Deleting a checkout, for example,
        // makes the earlier check-in count as in again.
        s.rows("checkinlog").remove(row);
        return EventServer.ok(new JsonObject());
    }

    /** The registrant lists: 0 checked in, 1 currently in, 2 checked out; one scan per registrant, as tables the app stores. */
    String registrants(Map<String, String> p, int list) {
        String parentType = p.get("parenttype");
        String parentId = p.get("parentid");
        // For lists 0 and 2 the paired row is the registrant's last scan of that action. For list
        // 1 it is their newest scan overall, which is a check-in.
        Map<String, JsonObject> rows = list == 0 ? scanned(parentType, parentId, "checkin")
                : list == 1 ? currentlyIn(parentType, parentId) : scanned(parentType, parentId, "checkout");
        JsonArray registrants = new JsonArray();
        JsonArray checkins = new JsonArray();
        for (Map.Entry<String, JsonObject> e : rows.entrySet()) {
            // The registrant and checkins arrays are filled in the same loop, so the entries at
            // the same index belong together.
            registrants.add(s.first("registrant", "id", e.getKey()));
            checkins.add(appCheckin(e.getValue()));
        }
        JsonObject data = new JsonObject();
        data.add("registrant", registrants);
        data.add("checkins", checkins);
        return EventServer.ok(data);
    }

    /** A stored scan as the app's checkins table has it. */
    private static JsonObject appCheckin(JsonObject row) {
        JsonObject c = new JsonObject();
        c.addProperty("server_id", EventServer.str(row, "id"));
        for (String column : new String[] {"scancode", "parenttype", "parentid", "action", "timestamp", "registrantid"}) {
            c.addProperty(column, EventServer.str(row, column));
        }
        c.addProperty("eventid", EventServer.str(row, "event"));
        // The app's row carries the action twice: as text in action and as the "1"/"0" flag
        // ischeckin. Rows from the server are marked synced and not deleted.
        c.addProperty("ischeckin", "checkin".equals(EventServer.str(row, "action")) ? "1" : "0");
        c.addProperty("synced", "1");
        c.addProperty("deleted", "0");
        return c;
    }

    /** The answer's key of each table a search asks for in fields[...]. */
    private static final Map<String, String> SEARCH_FIELDS = Map.of("registrantmetavalue", "registrantmetavalues",
            "registrantcategory", "registrantcategories", "registranteseatingdata", "registranteseatingdata");

    /**
     * registrant/checkinsearch: the event's registrants whose name, company, e-mail or code contains the search,
     * with their rows of each table asked for in fields[...].
     */
    String search(Map<String, String> p) {
        // An empty or missing search matches every registrant of the event, because every string
        // contains "".
        String search = p.get("search") == null ? "" : p.get("search").toLowerCase();
        JsonArray found = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("registrant"), "eventid", p.get("eventid"))) {
            JsonObject r = e.getAsJsonObject();
            // The fields are joined with spaces, so the search also matches across two adjacent
            // fields. For example, "ann smith" finds first name "Ann" with name "Smith".
            String text = (EventServer.str(r, "firstname") + " " + EventServer.str(r, "name") + " " + EventServer.str(r, "company")
                    + " " + EventServer.str(r, "email") + " " + EventServer.str(r, "scancode")).toLowerCase();
            if (text.contains(search)) {
                found.add(r);
            }
        }
        JsonObject data = new JsonObject();
        data.add("registrants", found);
        // Indexes are read from fields[0] upward, stopping at the first one missing. With
        // fields[0] and fields[2] but no fields[1], the table in fields[2] is never read.
        for (int i = 0; p.containsKey("fields[" + i + "]"); i++) {
            String table = p.get("fields[" + i + "]");
            if (SEARCH_FIELDS.containsKey(table)) {
                JsonArray rows = new JsonArray();
                for (JsonElement r : found) {
                    // The rows are grouped by registrant in the order the registrants were found.
                    rows.addAll(EventServer.where(s.rows(table), "registrantid", EventServer.str(r.getAsJsonObject(), "id")));
                }
                data.add(SEARCH_FIELDS.get(table), rows);
            }
        }
        return EventServer.ok(data);
    }

    /** registrant/downloadlist: the event's registrants changed after lastsynctimestamp (offline use). */
    String downloadRegistrants(Map<String, String> p) {
        String since = p.get("lastsynctimestamp");
        JsonArray found = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("registrant"), "eventid", p.get("eventid"))) {
            String updated = EventServer.str(e.getAsJsonObject(), "timestampupdated");
            // Without a lastsynctimestamp every registrant of the event is returned, and so is any
            // registrant with no update time. The timestamps compare as text, as in lastScan.
            if (since == null || since.isEmpty() || updated == null || updated.compareTo(since) > 0) {
                found.add(e);
            }
        }
        JsonObject data = new JsonObject();
        data.add("registrants", found);
        return EventServer.ok(data);
    }

    /** checkin/downloadlist: the event's scans stored after lastsynctimestamp, with their time as ctime (offline use). */
    String downloadCheckins(Map<String, String> p) {
        // A missing lastsynctimestamp becomes "", which every non-empty time sorts after, so the
        // whole log of the event is returned.
        String since = p.get("lastsynctimestamp") == null ? "" : p.get("lastsynctimestamp");
        JsonArray found = new JsonArray();
        // Matching on "event" finds only rows written by log, which stores the registrant's event
        // id there.
        for (JsonElement e : EventServer.where(s.rows("checkinlog"), "event", p.get("eventid"))) {
            String time = String.valueOf(EventServer.str(e.getAsJsonObject(), "timestamp"));
            if (time.compareTo(since) > 0) {
                JsonObject c = appCheckin(e.getAsJsonObject());
                // On top of server_id from appCheckin, the download repeats the stored id as id
                // and the scan time as ctime.
                c.addProperty("id", EventServer.str(e.getAsJsonObject(), "id"));
                c.addProperty("ctime", time);
                found.add(c);
            }
        }
        JsonObject data = new JsonObject();
        data.add("checkins", found);
        return EventServer.ok(data);
    }
}

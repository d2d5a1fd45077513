/*
 * Part of the server stand-in (see EventServer): the server-side "my agenda" (myagenda/*), the
 * personal programme (myprogram/*) and the favourites sync. What users add is kept in the tables
 * agendaentries (id, registrantid, sessionid, event), programitems (userid, object, objectid,
 * event, mandatory) and favoritesstore (userid, tableid, table_value, isDeleted, event); their column "event"
 * (not "eventid") keeps them out of getEvent.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * Registers the handlers in the server's endpoint map; each takes the request parameters and
 * answers a text, mostly through EventServer.ok or error, though myprogram add, remove and
 * sessionlist answer bare values. They add and remove rows of the server's tables directly.
 * myagenda handlers find the user with loginUser after copying the event's appid into the
 * parameters when it is absent; myprogram handlers instead need personalhash to equal the sha1
 * over "tcadm", the app token, userid and, for add and remove, object and objectid. Session
 * capacity counts agenda entries and session programme items together, so both add paths share one
 * limit.
 */
public class AgendaEndpoints {

    private final EventServer s;

    private AgendaEndpoints(EventServer s) {
        this.s = s;
    }

    static void register(EventServer s) {
        AgendaEndpoints a = new AgendaEndpoints(s);
        s.endpoints.put("myagenda/get", a::getAgenda);
        s.endpoints.put("myagenda/add", a::addToAgenda);
        s.endpoints.put("myagenda/remove", a::removeFromAgenda);
        s.endpoints.put("myprogram/add", a::addToProgram);
        s.endpoints.put("myprogram/remove", a::removeFromProgram);
        s.endpoints.put("myprogram/sessionlist", a::sessionList);
        s.endpoints.put("myprogram/sessionAvailability", a::availability);
        s.endpoints.put("myprogram/downloadlist", a::downloadList);
        s.endpoints.put("favorites/sync", a::syncFavorites);
    }

    /** The rows of a table, for tests. */
    public static JsonArray table(EventServer s, String name) {
        return s.rows(name);
    }

    /** The registrant id of the logged-in user the request names (of the event's app: myagenda calls send no appid), or null. */
    private String registrantId(Map<String, String> p) {
        JsonObject event = s.first("events", "id", p.get("eventid"));
        if (!p.containsKey("appid") && event != null) {
            p.put("appid", EventServer.str(event, "appid"));
        }
        JsonObject user = s.loginUser(p);
        return user == null ? null : EventServer.str(user, "userregistrantid");
    }

    private JsonArray entries(String registrantId, String eventId) {
        return EventServer.where(EventServer.where(s.rows("agendaentries"), "registrantid", registrantId), "event", eventId);
    }

    /** Registrations of a session: agenda entries and programme items. */
    private int registrations(String sessionId) {
        return EventServer.where(s.rows("agendaentries"), "sessionid", sessionId).size()
                + EventServer.where(EventServer.where(s.rows("programitems"), "object", "session"), "objectid", sessionId).size();
    }

    private boolean isFull(JsonObject session) {
        String capacity = EventServer.str(session, "maximumcapacity");
        return "1".equals(EventServer.str(session, "isfull"))
                || ("1".equals(EventServer.str(session, "registrationrequired")) && capacity != null
                && Integer.parseInt(capacity) > 0 && registrations(EventServer.str(session, "id")) >= Integer.parseInt(capacity));
    }

    /** myagenda/get: the user's entries of the event and the sessions in them. */
    String getAgenda(Map<String, String> p) {
        String registrantId = registrantId(p);
        if (registrantId == null) {
            return EventServer.error("401", "Not logged in");
        }
        JsonArray myagenda = new JsonArray();
        JsonArray sessions = new JsonArray();
        for (JsonElement e : entries(registrantId, p.get("eventid"))) {
            JsonObject entry = e.getAsJsonObject();
            JsonObject out = new JsonObject();
            out.addProperty("id", EventServer.str(entry, "id"));
            out.addProperty("registrantid", registrantId);
            out.addProperty("sessionid", EventServer.str(entry, "sessionid"));
            myagenda.add(out);
            sessions.add(s.first("sessions", "id", EventServer.str(entry, "sessionid")));
        }
        JsonObject data = new JsonObject();
        data.add("myagenda", myagenda);
        data.add("sessions", sessions);
        return EventServer.ok(data);
    }

    /** myagenda/add: a new entry, unless the session is unknown, already in it, full or closed. */
    String addToAgenda(Map<String, String> p) {
        String registrantId = registrantId(p);
        JsonObject session = s.first("sessions", "id", p.get("sessionid"));
        if (registrantId == null) {
            return EventServer.error("401", "Not logged in");
        }
        if (session == null || !EventServer.str(session, "eventid").equals(p.get("eventid"))) {
            return EventServer.error("404", "Session not found");
        }
        if (EventServer.where(entries(registrantId, p.get("eventid")), "sessionid", p.get("sessionid")).size() > 0) {
            return EventServer.error("409", "Session already in my agenda");
        }
        if ("1".equals(EventServer.str(session, "isclosed"))) {
            return EventServer.error("400", "Registration is closed");
        }
        if (isFull(session)) {
            return EventServer.error("400", "Session is full");
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("id", s.nextId("agendaentries"));
        entry.addProperty("registrantid", registrantId);
        entry.addProperty("sessionid", p.get("sessionid"));
        entry.addProperty("event", p.get("eventid"));
        s.rows("agendaentries").add(entry);
        JsonObject data = entry.deepCopy();
        data.remove("event");
        return EventServer.ok(data);
    }

    /** myagenda/remove: drops the user's entry of the session. */
    String removeFromAgenda(Map<String, String> p) {
        String registrantId = registrantId(p);
        JsonArray found = EventServer.where(entries(registrantId, p.get("eventid")), "sessionid", p.get("sessionid"));
        if (registrantId == null || found.size() == 0) {
            return EventServer.error("404", "Session not in my agenda");
        }
        s.rows("agendaentries").remove(found.get(0));
        return EventServer.ok(new JsonPrimitive(p.get("sessionid")));
    }

    /** The user named by userid whose personalhash matches sha1("tcadm" + app token + userid + rest), or null. */
    private String programUser(Map<String, String> p, String rest) {
        JsonObject app = s.first("app", "id", p.get("appid"));
        String userId = p.get("userid");
        if (app == null || userId == null || userId.isEmpty()
                || !EventServer.sha1("tcadm" + EventServer.str(app, "token") + userId + rest).equals(p.get("personalhash"))) {
            return null;
        }
        return userId;
    }

    private JsonArray programItems(String userId, String eventId) {
        return EventServer.where(EventServer.where(s.rows("programitems"), "userid", userId), "event", eventId);
    }

    /** myprogram/add: the new item's id; a full or closed session is refused with a status and error. */
    String addToProgram(Map<String, String> p) {
        String userId = programUser(p, p.get("object") + p.get("objectid"));
        if (userId == null) {
            return EventServer.error("401", "Invalid personal hash");
        }
        JsonArray items = EventServer.where(programItems(userId, p.get("eventid")), "object", p.get("object"));
        if (EventServer.where(items, "objectid", p.get("objectid")).size() > 0) {
            return "true";
        }
        if ("session".equals(p.get("object"))) {
            JsonObject session = s.first("sessions", "id", p.get("objectid"));
            if (session == null) {
                return EventServer.error("404", "Session not found");
            }
            if ("1".equals(EventServer.str(session, "isclosed"))) {
                return EventServer.error("400", "Registration for this session is closed");
            }
            if (isFull(session)) {
                return EventServer.error("400", "This session is full");
            }
        }
        JsonObject item = new JsonObject();
        item.addProperty("id", s.nextId("programitems"));
        item.addProperty("userid", userId);
        item.addProperty("object", p.get("object"));
        item.addProperty("objectid", p.get("objectid"));
        item.addProperty("event", p.get("eventid"));
        s.rows("programitems").add(item);
        return EventServer.str(item, "id");
    }

    /** myprogram/remove: drops the user's item. */
    String removeFromProgram(Map<String, String> p) {
        String userId = programUser(p, p.get("object") + p.get("objectid"));
        if (userId == null) {
            return EventServer.error("401", "Invalid personal hash");
        }
        JsonArray found = EventServer.where(EventServer.where(programItems(userId, p.get("eventid")), "object", p.get("object")),
                "objectid", p.get("objectid"));
        for (JsonElement item : found) {
            s.rows("programitems").remove(item);
        }
        return found.size() > 0 ? "true" : EventServer.error("404", "Item not in the programme");
    }

    /** myprogram/sessionlist: a bare array of the sessions in the user's programme. */
    String sessionList(Map<String, String> p) {
        String userId = programUser(p, "");
        JsonArray out = new JsonArray();
        if (userId == null) {
            return out.toString();
        }
        for (JsonElement e : EventServer.where(programItems(userId, p.get("eventid")), "object", "session")) {
            JsonObject session = s.first("sessions", "id", EventServer.str(e.getAsJsonObject(), "objectid"));
            if (session != null) {
                JsonObject row = session.deepCopy();
                row.addProperty("mandatory", "1".equals(EventServer.str(e.getAsJsonObject(), "mandatory")) ? "1" : "0");
                out.add(row);
            }
        }
        return out.toString();
    }

    /** myprogram/downloadlist: who has sessions in a personal agenda at the event, a row per agenda entry (offline check-in). */
    String downloadList(Map<String, String> p) {
        JsonArray personal = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("agendaentries"), "event", p.get("eventid"))) {
            JsonObject row = new JsonObject();
            row.addProperty("id", EventServer.str(e.getAsJsonObject(), "id"));
            row.addProperty("eventid", p.get("eventid"));
            row.addProperty("registrantid", EventServer.str(e.getAsJsonObject(), "registrantid"));
            row.addProperty("isdeleted", "0");
            row.addProperty("timestamplastupdate", String.valueOf(System.currentTimeMillis() / 1000));
            personal.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("personal", personal);
        return EventServer.ok(data);
    }

    /** myprogram/sessionAvailability: isfull of every session of the event that needs a registration. */
    String availability(Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("sessions"), "eventid", p.get("eventid"))) {
            JsonObject session = e.getAsJsonObject();
            if ("1".equals(EventServer.str(session, "registrationrequired"))) {
                JsonObject row = new JsonObject();
                row.addProperty("id", EventServer.str(session, "id"));
                row.addProperty("isfull", isFull(session) ? "1" : "0");
                out.add(row);
            }
        }
        return EventServer.ok(out);
    }

    /** favorites/sync: keeps the user's favourites (added or deleted) as the app sends them. */
    String syncFavorites(Map<String, String> p) {
        JsonObject user = s.loginUser(p);
        if (user == null) {
            return EventServer.error("401", "Not logged in");
        }
        String userId = EventServer.str(user, "userid");
        for (JsonElement e : new JsonParser().parse(p.get("favorites")).getAsJsonArray()) {
            JsonObject fav = e.getAsJsonObject();
            JsonObject kept = null;
            for (JsonElement k : EventServer.where(EventServer.where(s.rows("favoritesstore"), "userid", userId), "event", p.get("eventid"))) {
                if (EventServer.str(fav, "tableid").equals(EventServer.str(k.getAsJsonObject(), "tableid"))
                        && EventServer.str(fav, "table_value").equals(EventServer.str(k.getAsJsonObject(), "table_value"))) {
                    kept = k.getAsJsonObject();
                }
            }
            if (kept == null) {
                kept = new JsonObject();
                kept.addProperty("userid", userId);
                kept.addProperty("event", p.get("eventid"));
                kept.addProperty("tableid", EventServer.str(fav, "tableid"));
                kept.addProperty("table_value", EventServer.str(fav, "table_value"));
                s.rows("favoritesstore").add(kept);
            }
            kept.addProperty("isDeleted", EventServer.str(fav, "isDeleted"));
        }
        return EventServer.ok(new JsonPrimitive("synced"));
    }
}

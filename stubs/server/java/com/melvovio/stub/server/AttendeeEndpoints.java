/*
 * Part of the server stand-in (see EventServer): the attendee directory of the sample event
 * (meeting requests: MeetingEndpoints).
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers search and get over the event's attendee rows: search keeps those whose first name,
 * name and company contain the text, ignoring case, narrowed by groupids through groupitems when
 * given; get keeps the one with attendeeid. Both answer copies under key attendees.
 */
class AttendeeEndpoints {

    static void register(EventServer s) {
        s.endpoints.put("attendees/search", p -> search(s, p));
        s.endpoints.put("attendees/get", p -> get(s, p));
    }

    static JsonObject profile(JsonObject row) {
        return row.deepCopy();
    }

    static JsonObject result(String key, JsonArray rows) {
        JsonObject data = new JsonObject();
        data.add(key, rows);
        return data;
    }

    /** attendees/search: the event's attendees whose name or company holds the text, in the groups asked for. */
    static String search(EventServer s, Map<String, String> p) {
        String text = p.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<String> groups = p.containsKey("groupids") ? Arrays.asList(p.get("groupids").split(",")) : null;
        JsonArray out = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("attendees"), "eventid", p.get("eventid"))) {
            JsonObject row = e.getAsJsonObject();
            String words = (EventServer.str(row, "firstname") + " " + EventServer.str(row, "name") + " "
                    + EventServer.str(row, "company")).toLowerCase(Locale.ROOT);
            if (words.contains(text) && (groups == null || inGroups(s, EventServer.str(row, "id"), groups))) {
                out.add(profile(row));
            }
        }
        return EventServer.ok(result("attendees", out));
    }

    static boolean inGroups(EventServer s, String attendeeId, List<String> groups) {
        for (JsonElement e : EventServer.where(s.rows("groupitems"), "itemid", attendeeId)) {
            if (groups.contains(EventServer.str(e.getAsJsonObject(), "groupid"))) {
                return true;
            }
        }
        return false;
    }

    /** attendees/get: the one attendee of the event, or none. */
    static String get(EventServer s, Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("attendees"), "eventid", p.get("eventid"))) {
            if (EventServer.str(e.getAsJsonObject(), "id").equals(p.get("attendeeid"))) {
                out.add(profile(e.getAsJsonObject()));
            }
        }
        return EventServer.ok(result("attendees", out));
    }
}

/*
 * Part of the server stand-in (see EventServer): the attendee directory and meeting requests of
 * the sample event. Meetings are kept in "meetingrequests", their participants in
 * "meetingparticipants"; the user's attendee is the one its "appusers" row names.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class AttendeeEndpoints {

    static void register(EventServer s) {
        s.endpoints.put("attendees/search", p -> search(s, p));
        s.endpoints.put("attendees/get", p -> get(s, p));
        s.endpoints.put("meeting/create", p -> create(s, p));
        s.endpoints.put("meeting/confirm", p -> respond(s, p, "confirmed"));
        s.endpoints.put("meeting/decline", p -> respond(s, p, "declined"));
        s.endpoints.put("meeting/get", p -> meetings(s, p));
    }

    static JsonObject profile(JsonObject row) {
        return row.deepCopy();
    }

    /** The attendee row of the logged-in user, or null. */
    static JsonObject attendeeOf(EventServer s, String userId) {
        JsonObject user = s.first("appusers", "userid", userId);
        return user == null ? null : s.first("attendees", "id", EventServer.str(user, "attendeeid"));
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

    /** meeting/create: stores the meeting with its owner (the user's attendee) and each invitee awaiting response. */
    static String create(EventServer s, Map<String, String> p) {
        JsonObject owner = attendeeOf(s, p.get("userid"));
        String title = p.getOrDefault("title", "");
        String invitees = p.getOrDefault("invitees", "");
        String start = p.getOrDefault("starttime", "");
        String end = p.getOrDefault("endtime", "");
        if (owner == null) {
            return EventServer.error("401", "Please log in to request a meeting");
        }
        if (title.isEmpty() || invitees.isEmpty()) {
            return EventServer.error("400", "A meeting needs a title and invitees");
        }
        if (end.compareTo(start) < 0) {
            return EventServer.error("400", "The meeting ends before it starts");
        }
        JsonObject meeting = new JsonObject();
        String id = s.nextId("meetingrequests");
        meeting.addProperty("id", id);
        meeting.addProperty("eventid", p.get("eventid"));
        meeting.addProperty("name", title);
        meeting.addProperty("description", p.getOrDefault("message", ""));
        meeting.addProperty("location", p.getOrDefault("location", ""));
        meeting.addProperty("startdate", start);
        meeting.addProperty("enddate", end);
        meeting.addProperty("starttime", start.length() >= 16 ? start.substring(11, 13) + "h" + start.substring(14, 16) : "");
        meeting.addProperty("endtime", end.length() >= 16 ? end.substring(11, 13) + "h" + end.substring(14, 16) : "");
        meeting.addProperty("meeting", "1");
        s.rows("meetingrequests").add(meeting);
        s.rows("meetingparticipants").add(participant(id, EventServer.str(owner, "id"), "confirmed", "owner"));
        for (String invitee : invitees.split(",")) {
            s.rows("meetingparticipants").add(participant(id, invitee.trim(), "awaiting response", "invitee"));
        }
        return EventServer.ok(result("meeting", meeting));
    }

    static JsonObject result(String key, JsonObject row) {
        JsonObject data = new JsonObject();
        data.add(key, row);
        return data;
    }

    static JsonObject participant(String meetingId, String attendeeId, String status, String role) {
        JsonObject row = new JsonObject();
        row.addProperty("meetingid", meetingId);
        row.addProperty("attendeeid", attendeeId);
        row.addProperty("mandatory", "1");
        row.addProperty("meetingstatus", status);
        row.addProperty("meetingrole", role);
        return row;
    }

    /** meeting/confirm, meeting/decline: the user's own invitation to the meeting takes the new status. */
    static String respond(EventServer s, Map<String, String> p, String status) {
        JsonObject user = attendeeOf(s, p.get("userid"));
        if (user == null) {
            return EventServer.error("401", "Please log in to answer the invitation");
        }
        for (JsonElement e : EventServer.where(s.rows("meetingparticipants"), "meetingid", p.get("meetingid"))) {
            JsonObject row = e.getAsJsonObject();
            if (EventServer.str(row, "attendeeid").equals(EventServer.str(user, "id"))) {
                if ("owner".equals(EventServer.str(row, "meetingrole"))) {
                    return EventServer.error("400", "You organise this meeting");
                }
                row.addProperty("meetingstatus", status);
                if (p.containsKey("message")) {
                    row.addProperty("message", p.get("message"));
                }
                return EventServer.ok(row);
            }
        }
        return EventServer.error("404", "No invitation to this meeting");
    }

    /** meeting/get: the event's meetings, each with its participants and their attendee rows. */
    static String meetings(EventServer s, Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("meetingrequests"), "eventid", p.get("eventid"))) {
            JsonObject meeting = e.getAsJsonObject().deepCopy();
            JsonArray participants = new JsonArray();
            for (JsonElement pe : EventServer.where(s.rows("meetingparticipants"), "meetingid", EventServer.str(meeting, "id"))) {
                JsonObject participant = pe.getAsJsonObject().deepCopy();
                participant.remove("meetingid");
                participant.remove("message");
                JsonObject attendee = s.first("attendees", "id", EventServer.str(participant, "attendeeid"));
                if (attendee != null) {
                    participant.add("attendee", profile(attendee));
                }
                participants.add(participant);
            }
            meeting.add("participants", participants);
            out.add(meeting);
        }
        return EventServer.ok(result("meetings", out));
    }
}

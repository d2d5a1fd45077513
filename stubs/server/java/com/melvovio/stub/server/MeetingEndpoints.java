/*
 * Part of the server stand-in (see EventServer): meeting requests of the sample event. Meetings are
 * kept in "meetingrequests", their participants in "meetingparticipants" (meetingid, attendeeid,
 * mandatory, meetingstatus, meetingrole owner|invitee, message); the user is the one whose login the
 * request proves, and the user's attendee is the one its "appusers" row names.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class MeetingEndpoints {

    static void register(EventServer s) {
        s.endpoints.put("meeting/create", p -> create(s, p));
        s.endpoints.put("meeting/confirm", p -> respond(s, p, "confirmed"));
        s.endpoints.put("meeting/decline", p -> respond(s, p, "declined"));
        s.endpoints.put("meeting/get", p -> meetings(s, p));
    }

    /** The participant rows of a meeting, for tests. */
    public static JsonArray participants(EventServer s, String meetingId) {
        return EventServer.where(s.rows("meetingparticipants"), "meetingid", meetingId);
    }

    /** The attendee row of the user whose login the request proves, or null; the app is the event's (of the meeting's when no eventid is sent). */
    static JsonObject attendee(EventServer s, Map<String, String> p) {
        JsonObject meeting = s.first("meetingrequests", "id", p.get("meetingid"));
        JsonObject event = s.first("events", "id", p.containsKey("eventid") || meeting == null ? p.get("eventid") : EventServer.str(meeting, "eventid"));
        if (event != null) {
            p.put("appid", EventServer.str(event, "appid"));
        }
        JsonObject user = s.loginUser(p);
        return EventServer.active(user) ? s.first("attendees", "id", EventServer.str(user, "attendeeid")) : null;
    }

    /** meeting/create: stores the meeting with its owner (the user's attendee) and each invitee awaiting response. */
    static String create(EventServer s, Map<String, String> p) {
        JsonObject owner = attendee(s, p);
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
        for (String invitee : invitees.split(",")) {
            if (s.first("attendees", "id", invitee.trim()) == null) {
                return EventServer.error("404", "Unknown invitee " + invitee.trim());
            }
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
        JsonObject data = new JsonObject();
        data.add("meeting", meeting);
        return EventServer.ok(data);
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
        JsonObject user = attendee(s, p);
        if (user == null) {
            return EventServer.error("401", "Please log in to answer the invitation");
        }
        for (JsonElement e : participants(s, p.get("meetingid"))) {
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

    /** meeting/get: the user's meetings of the event, each with its participants and their attendee rows. */
    static String meetings(EventServer s, Map<String, String> p) {
        JsonObject user = attendee(s, p);
        if (user == null) {
            return EventServer.error("401", "Please log in to see your meetings");
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("meetingrequests"), "eventid", p.get("eventid"))) {
            JsonObject meeting = e.getAsJsonObject().deepCopy();
            JsonArray participants = new JsonArray();
            boolean mine = false;
            for (JsonElement pe : participants(s, EventServer.str(meeting, "id"))) {
                JsonObject participant = pe.getAsJsonObject().deepCopy();
                participant.remove("meetingid");
                participant.remove("message");
                mine |= EventServer.str(participant, "attendeeid").equals(EventServer.str(user, "id"));
                JsonObject attendee = s.first("attendees", "id", EventServer.str(participant, "attendeeid"));
                if (attendee != null) {
                    participant.add("attendee", AttendeeEndpoints.profile(attendee));
                }
                participants.add(participant);
            }
            if (mine) {
                meeting.add("participants", participants);
                out.add(meeting);
            }
        }
        JsonObject data = new JsonObject();
        data.add("meetings", out);
        return EventServer.ok(data);
    }
}

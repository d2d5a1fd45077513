/*
 * Part of the server stand-in (see EventServer): the networking API under /telratix/ that the
 * Retrofit UserApiService calls (relationships, relationship requests, attendee configs, registrant
 * interests and status). Replies are {"error":null,"result":{"items":[...]}}; a refused call gets
 * an HTTP error with {"error":{"statusCode","code","message"}}. Attendees are named by their
 * etouches id (the number in attendees.external_id "etouches_<id>"); relationships, requests and
 * configs are kept in the tables "networkingrelationships", "networkingrequests" and
 * "networkingconfigs"; interests and status come from the profile's "interests" and "mood" rows, and their replies
 * are bare (a list, an object).
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class NetworkingEndpoints {

    static final String RELATIONSHIPS = "networkingrelationships";
    static final String REQUESTS = "networkingrequests";
    static final String CONFIGS = "networkingconfigs";

    /** A refused call: the HTTP status and the error body. */
    static class Refused extends RuntimeException {
        final int status;
        final int code;

        Refused(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One call: the attendee the login proves, the id in the path (or null) and the form. */
    interface Call {
        JsonElement answer(String me, String pathId, Map<String, String> p);
    }

    private final EventServer s;
    private final Map<String, Call> calls = new HashMap<>();

    NetworkingEndpoints(EventServer s) {
        this.s = s;
        calls.put("relationships/search", this::relationships);
        calls.put("relationships/delete", this::deleteRelationship);
        calls.put("relationshiprequests/send", this::sendRequest);
        calls.put("relationshiprequests/searchTo", (me, id, p) -> requests(me, "attendeeToId", "attendeeFromId"));
        calls.put("relationshiprequests/searchFrom", (me, id, p) -> requests(me, "attendeeFromId", "attendeeToId"));
        calls.put("relationshiprequests/accept", (me, id, p) -> answer(me, id, "accepted"));
        calls.put("relationshiprequests/reject", (me, id, p) -> answer(me, id, "rejected"));
        calls.put("attendees/searchbyevent", this::attendeesByEvent);
        calls.put("attendees/search", (me, id, p) -> items(config(self(me, id))));
        calls.put("attendees/config", this::updateConfig);
        calls.put("registrants/interests", this::interests);
        calls.put("registrants/mood", this::mood);
    }

    static void register(EventServer s) {
        NetworkingEndpoints n = new NetworkingEndpoints(s);
        s.contexts.put("/telratix/", n::handle);
        // the note of a contact: the gateway's addNote without a guid keeps one note per user and attendee
        Function<Map<String, String>, String> addNote = s.endpoints.get("addNote");
        s.endpoints.put("addNote", p -> n.addNote(addNote, p));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/telratix/".length()).split("/");
        Map<String, String> p = new HashMap<>();
        EventServer.decode(new String(EventServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), p);
        Call call = path.length >= 2 ? calls.get(path[0] + "/" + path[1]) : null;
        int status = 200;
        JsonObject out = new JsonObject();
        JsonElement reply = out;
        synchronized (s) {
            try {
                if (call == null) {
                    throw new Refused(404, 404, "Unknown method " + exchange.getRequestURI().getPath());
                }
                String me = loginAttendee(p);
                if (me == null) {
                    throw new Refused(401, 401, "Authorization Required");
                }
                JsonElement answer = call.answer(me, path.length > 2 ? path[2] : null, p);
                if (path[0].equals("registrants")) {
                    reply = answer;
                } else {
                    out.add("error", JsonNull.INSTANCE);
                    out.add("result", answer);
                }
            } catch (Refused refused) {
                status = refused.status;
                JsonObject error = new JsonObject();
                error.addProperty("statusCode", refused.status);
                error.addProperty("code", refused.code);
                error.addProperty("message", refused.getMessage());
                out.add("error", error);
            }
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    /** The etouches id of the app user whose login and hash the form carries, or null. */
    String loginAttendee(Map<String, String> p) {
        for (JsonElement e : s.rows("appusers")) {
            JsonObject user = e.getAsJsonObject();
            if (p.get("login") != null && p.get("login").equalsIgnoreCase(EventServer.str(user, "login"))
                    && EventServer.sha1(p.get("login") + p.get("currenttimestamp") + EventServer.str(user, "passhash") + "HASH_SALT_PLACEHOLDER").equals(p.get("hash"))) {
                return etouchesId(EventServer.str(user, "attendeeid"));
            }
        }
        return null;
    }

    String etouchesId(String attendeeId) {
        String external = attendeeId == null ? null : EventServer.str(s.first("attendees", "id", attendeeId), "external_id");
        return external == null ? attendeeId : external.substring(external.indexOf('_') + 1);
    }

    /** The path names the caller (by etouches id or by the app user's externaluserid); no one else may be asked for. */
    String self(String me, String pathId) {
        JsonObject user = s.first("appusers", "externaluserid", pathId);
        String named = user == null ? pathId : etouchesId(EventServer.str(user, "attendeeid"));
        if (!me.equals(named)) {
            throw new Refused(403, 403, "Access denied");
        }
        return me;
    }

    static JsonObject items(JsonElement... items) {
        JsonArray list = new JsonArray();
        for (JsonElement item : items) {
            list.add(item);
        }
        return items(list);
    }

    static JsonObject items(JsonArray list) {
        JsonObject result = new JsonObject();
        result.add("items", list);
        result.add("entries", new JsonArray());
        return result;
    }

    JsonObject relationship(String a, String b) {
        for (JsonElement e : s.rows(RELATIONSHIPS)) {
            JsonObject row = e.getAsJsonObject();
            String from = EventServer.str(row, "attendeeFromId");
            String to = EventServer.str(row, "attendeeToId");
            if ((a.equals(from) && b.equals(to)) || (a.equals(to) && b.equals(from))) {
                return row;
            }
        }
        return null;
    }

    /** relationships/search/{me}: my contacts, {id: the other attendee, connectionDate, connectionStatus, connectionSource}. */
    JsonElement relationships(String me, String pathId, Map<String, String> p) {
        self(me, pathId);
        JsonArray list = new JsonArray();
        for (JsonElement e : s.rows(RELATIONSHIPS)) {
            JsonObject row = e.getAsJsonObject();
            String other = me.equals(EventServer.str(row, "attendeeFromId")) ? EventServer.str(row, "attendeeToId")
                    : me.equals(EventServer.str(row, "attendeeToId")) ? EventServer.str(row, "attendeeFromId") : null;
            if (other != null && String.valueOf(p.get("eventid")).equals(EventServer.str(row, "eventId"))) {
                JsonObject item = new JsonObject();
                item.addProperty("id", other);
                item.addProperty("connectionDate", EventServer.str(row, "connectionDate"));
                item.addProperty("connectionStatus", EventServer.str(row, "connectionStatus"));
                item.addProperty("connectionSource", EventServer.str(row, "connectionSource"));
                list.add(item);
            }
        }
        return items(page(list, p));
    }

    static JsonArray page(JsonArray list, Map<String, String> p) {
        int offset = p.get("offset") == null ? 0 : Integer.parseInt(p.get("offset"));
        int limit = p.get("limit") == null ? list.size() : Integer.parseInt(p.get("limit"));
        JsonArray out = new JsonArray();
        for (int i = offset; i < list.size() && i < offset + limit; i++) {
            out.add(list.get(i));
        }
        return out;
    }

    /** relationships/delete/{me} (etouchesAttendeeToId): ends the relationship for both sides. */
    JsonElement deleteRelationship(String me, String pathId, Map<String, String> p) {
        JsonObject row = relationship(self(me, pathId), String.valueOf(p.get("etouchesAttendeeToId")));
        if (row == null) {
            throw new Refused(404, 404, "Relationship not found");
        }
        s.rows(RELATIONSHIPS).remove(row);
        return new JsonObject();
    }

    /** relationshiprequests/send/{me} (etouchesAttendeeToId, lat, lng, timeZone): {id} of the new request. */
    JsonElement sendRequest(String me, String pathId, Map<String, String> p) {
        String to = p.get("etouchesAttendeeToId");
        if (relationship(self(me, pathId), to) != null) {
            throw new Refused(409, 1002, "Relationship already exists");
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", s.nextId(REQUESTS));
        row.addProperty("eventId", p.get("eventid"));
        row.addProperty("attendeeFromId", me);
        row.addProperty("attendeeToId", to);
        row.addProperty("createdAt", Instant.now().toString());
        row.addProperty("lat", p.get("lat"));
        row.addProperty("lng", p.get("lng"));
        row.addProperty("timeZone", p.get("timeZone"));
        s.rows(REQUESTS).add(row);
        JsonObject result = new JsonObject();
        result.addProperty("id", EventServer.str(row, "id"));
        return items(result);
    }

    /** searchTo: requests to me {externalUserId (the sender), requestId, respondedAt}; searchFrom: mine {id (the receiver)}. */
    JsonElement requests(String me, String mine, String other) {
        JsonArray list = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows(REQUESTS), mine, me)) {
            JsonObject row = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            if (mine.equals("attendeeToId")) {
                item.addProperty("externalUserId", EventServer.str(row, other));
                item.addProperty("requestId", Long.parseLong(EventServer.str(row, "id")));
                String responded = EventServer.str(row, "respondedAt");
                item.addProperty("respondedAt", responded == null ? null : Long.valueOf(responded));
            } else {
                item.addProperty("id", Long.parseLong(EventServer.str(row, other)));
            }
            list.add(item);
        }
        return items(list);
    }

    /** accept/reject/{requestId}: only the receiver answers, once; accepting connects the two. */
    JsonElement answer(String me, String requestId, String response) {
        JsonObject request = s.first(REQUESTS, "id", requestId);
        if (request == null || !me.equals(EventServer.str(request, "attendeeToId"))) {
            throw new Refused(404, 404, "Request not found");
        }
        if (EventServer.str(request, "respondedAt") != null) {
            throw new Refused(409, 409, "Request already answered");
        }
        String from = EventServer.str(request, "attendeeFromId");
        if (response.equals("accepted")) {
            if (relationship(me, from) != null) {
                throw new Refused(409, 1002, "Relationship already exists");
            }
            JsonObject row = new JsonObject();
            row.addProperty("id", s.nextId(RELATIONSHIPS));
            row.addProperty("eventId", EventServer.str(request, "eventId"));
            row.addProperty("attendeeFromId", from);
            row.addProperty("attendeeToId", me);
            row.addProperty("connectionDate", Instant.now().toString());
            row.addProperty("connectionStatus", "connected");
            row.addProperty("connectionSource", "request");
            s.rows(RELATIONSHIPS).add(row);
        }
        request.addProperty("respondedAt", String.valueOf(System.currentTimeMillis() / 1000));
        request.addProperty("response", response);
        return new JsonObject();
    }

    /** An attendee's config {name: etouches id, enabled: discoverable}; attendees without a row are discoverable. */
    JsonObject config(String attendee) {
        JsonObject row = s.first(CONFIGS, "attendeeId", attendee);
        JsonObject item = new JsonObject();
        item.addProperty("name", attendee);
        item.addProperty("enabled", row == null || "1".equals(EventServer.str(row, "isDiscoverable")));
        return item;
    }

    /** attendees/searchbyevent (isDiscoverable): the event's attendees whose discoverability is the one asked. */
    JsonElement attendeesByEvent(String me, String pathId, Map<String, String> p) {
        boolean discoverable = Boolean.parseBoolean(p.get("isDiscoverable"));
        JsonArray list = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("attendees"), "eventid", p.get("eventid"))) {
            JsonObject item = config(etouchesId(EventServer.str(e.getAsJsonObject(), "id")));
            if (item.get("enabled").getAsBoolean() == discoverable) {
                list.add(item);
            }
        }
        return items(page(list, p));
    }

    /** attendees/config/{me} (isDiscoverable): my visibility to others. */
    JsonElement updateConfig(String me, String pathId, Map<String, String> p) {
        JsonObject row = s.first(CONFIGS, "attendeeId", self(me, pathId));
        if (row == null) {
            row = new JsonObject();
            row.addProperty("attendeeId", me);
            s.rows(CONFIGS).add(row);
        }
        row.addProperty("isDiscoverable", Boolean.parseBoolean(p.get("isDiscoverable")) ? "1" : "0");
        return config(me);
    }

    /** The registrant row of an attendee: the one with the same external_id. */
    JsonObject registrant(String etouchesId) {
        return s.first("registrant", "external_id", "etouches_" + etouchesId);
    }

    /** registrants/interests: the interests of the event's registrants, [{name, registrantExternalId, isdeleted}]. */
    JsonElement interests(String me, String pathId, Map<String, String> p) {
        JsonArray list = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("interests"), "eventid", p.get("eventid"))) {
            JsonObject row = e.getAsJsonObject();
            JsonObject registrant = s.first("registrant", "id", EventServer.str(row, "registrantid"));
            if (registrant != null) {
                JsonObject item = new JsonObject();
                item.addProperty("name", EventServer.str(row, "name"));
                item.addProperty("registrantExternalId", EventServer.str(registrant, "external_id"));
                item.addProperty("isdeleted", EventServer.str(row, "isdeleted"));
                list.add(item);
            }
        }
        return list;
    }

    /** registrants/mood/{attendee}: the attendee's status {id, title, description}. */
    JsonElement mood(String me, String attendee, Map<String, String> p) {
        JsonObject registrant = registrant(attendee);
        JsonObject mood = null;
        for (JsonElement e : EventServer.where(s.rows("mood"), "registrantid", registrant == null ? null : EventServer.str(registrant, "id"))) {
            if ("0".equals(EventServer.str(e.getAsJsonObject(), "isdeleted"))) {
                mood = e.getAsJsonObject();
            }
        }
        if (mood == null) {
            throw new Refused(404, 404, "No status");
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", Long.parseLong(EventServer.str(mood, "id")));
        out.addProperty("title", EventServer.str(mood, "name"));
        out.addProperty("description", EventServer.str(mood, "description") == null ? "" : EventServer.str(mood, "description"));
        return out;
    }

    /** addNote without a guid: the user's note on the object, replaced, or a new one; the reply also names it at the top ({id}). */
    String addNote(Function<Map<String, String>, String> addNote, Map<String, String> p) {
        if (p.get("guid") != null && !p.get("guid").isEmpty()) {
            return addNote.apply(p);
        }
        String guid = null;
        for (JsonElement e : EventServer.where(s.rows("usernotes"), "userid", p.get("userid"))) {
            JsonObject row = e.getAsJsonObject();
            if (String.valueOf(p.get("object")).equals(EventServer.str(row, "object"))
                    && String.valueOf(p.get("objectid")).equals(EventServer.str(row, "objectid"))) {
                guid = EventServer.str(row, "guid");
            }
        }
        p.put("guid", guid != null ? guid : java.util.UUID.randomUUID().toString());
        JsonObject out = new com.google.gson.JsonParser().parse(addNote.apply(p)).getAsJsonObject();
        out.addProperty("id", out.getAsJsonObject("data").get("id").getAsLong());
        return out.toString();
    }
}

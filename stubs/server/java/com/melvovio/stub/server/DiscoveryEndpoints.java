/*
 * Part of the server stand-in (see EventServer): the networking calls under /telratix/ for nearby
 * discovery and badges, beside NetworkingEndpoints (whose login check, replies and relationships
 * they share): attendees/discover finds the discoverable attendees behind badge ids; badges/sync
 * links a badge to me, badges/search lists my links, and relationships/upload connects me with the
 * attendees whose badges my badge met. Links are kept in "networkingbadges" (badgeId, attendeeId,
 * expiresAt: a link with an expiry has been released).
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoveryEndpoints {

    static final String BADGES = "networkingbadges";

    /** One call: the attendee the login proves, the id in the path (or null), the form and its badgeIds[]. */
    interface Call {
        JsonObject answer(String me, String pathId, Map<String, String> p, List<String> badgeIds);
    }

    private final EventServer s;
    private final NetworkingEndpoints n;

    DiscoveryEndpoints(EventServer s) {
        this.s = s;
        this.n = new NetworkingEndpoints(s);
    }

    static void register(EventServer s) {
        DiscoveryEndpoints d = new DiscoveryEndpoints(s);
        d.put("/telratix/attendees/discover", d::discover);
        d.put("/telratix/badges/sync/", d::sync);
        d.put("/telratix/badges/search/", (me, id, p, badgeIds) -> d.reply(NetworkingEndpoints.items(d.links(d.n.self(me, id)))));
        d.put("/telratix/relationships/upload", d::upload);
    }

    private void put(String path, Call call) {
        s.contexts.put(path, exchange -> handle(exchange, path, call));
    }

    private void handle(HttpExchange exchange, String prefix, Call call) throws IOException {
        String pathId = exchange.getRequestURI().getPath().substring(prefix.length());
        String form = new String(EventServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<>();
        EventServer.decode(form, p);
        List<String> badgeIds = new ArrayList<>();
        for (String pair : form.split("&")) {
            if (pair.startsWith("badgeIds%5B%5D=") || pair.startsWith("badgeIds[]=")) {
                badgeIds.add(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            }
        }
        int status = 200;
        JsonObject out;
        synchronized (s) {
            try {
                String me = n.loginAttendee(p);
                if (me == null) {
                    throw new NetworkingEndpoints.Refused(401, 401, "Authorization Required");
                }
                out = call.answer(me, pathId.isEmpty() ? null : pathId, p, badgeIds);
            } catch (NetworkingEndpoints.Refused refused) {
                status = refused.status;
                JsonObject error = new JsonObject();
                error.addProperty("statusCode", refused.status);
                error.addProperty("code", refused.code);
                error.addProperty("message", refused.getMessage());
                out = new JsonObject();
                out.add("error", error);
            }
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    JsonObject reply(JsonObject result) {
        JsonObject out = new JsonObject();
        out.add("error", JsonNull.INSTANCE);
        out.add("result", result);
        return out;
    }

    /** The attendee a badge is linked to now (a link without expiry), or null. */
    String owner(String badgeId) {
        for (JsonElement e : EventServer.where(s.rows(BADGES), "badgeId", badgeId)) {
            if (EventServer.str(e.getAsJsonObject(), "expiresAt") == null) {
                return EventServer.str(e.getAsJsonObject(), "attendeeId");
            }
        }
        return null;
    }

    /** An attendee's badge links, {value: badge id, expiresAt}. */
    JsonArray links(String attendee) {
        JsonArray list = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows(BADGES), "attendeeId", attendee)) {
            list.add(link(e.getAsJsonObject()));
        }
        return list;
    }

    static JsonObject link(JsonObject row) {
        JsonObject item = new JsonObject();
        item.addProperty("value", EventServer.str(row, "badgeId"));
        item.addProperty("expiresAt", EventServer.str(row, "expiresAt"));
        return item;
    }

    /** attendees/discover (badgeIds[]): {name: etouches id} of the discoverable attendees wearing these badges, me left out. */
    JsonObject discover(String me, String pathId, Map<String, String> p, List<String> badgeIds) {
        JsonArray list = new JsonArray();
        for (String badgeId : badgeIds) {
            String owner = owner(badgeId);
            if (owner != null && !owner.equals(me) && n.config(owner).get("enabled").getAsBoolean()) {
                JsonObject item = new JsonObject();
                item.addProperty("name", owner);
                list.add(item);
            }
        }
        return reply(NetworkingEndpoints.items(NetworkingEndpoints.page(list, p)));
    }

    /** badges/sync/{me} (badgeId): links the badge to me; 801 it is someone else's, 802 I wear another, 803 already mine. */
    JsonObject sync(String me, String pathId, Map<String, String> p, List<String> badgeIds) {
        n.self(me, pathId);
        String badgeId = p.get("badgeId");
        String owner = owner(badgeId);
        if (me.equals(owner)) {
            throw new NetworkingEndpoints.Refused(409, 803, "This badge has been already synced to this attendee");
        }
        if (owner != null) {
            throw new NetworkingEndpoints.Refused(409, 801, "This badge is already synced to other attendee");
        }
        for (JsonElement e : links(me)) {
            if (e.getAsJsonObject().get("expiresAt").isJsonNull()) {
                throw new NetworkingEndpoints.Refused(409, 802, "Attendee is already synced to other badge");
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", s.nextId(BADGES));
        row.addProperty("eventId", p.get("eventid"));
        row.addProperty("badgeId", badgeId);
        row.addProperty("attendeeId", me);
        row.addProperty("linkedAt", Instant.now().toString());
        s.rows(BADGES).add(row);
        return reply(NetworkingEndpoints.items(link(row)));
    }

    /**
     * relationships/upload (badgeId: mine, badgeIds[]: the badges it met): connects me with each
     * wearer; entries name the attendees met, items the badges no one wears. 804 the badge is
     * nobody's, 805 it is someone else's.
     */
    JsonObject upload(String me, String pathId, Map<String, String> p, List<String> badgeIds) {
        String owner = owner(p.get("badgeId"));
        if (owner == null) {
            throw new NetworkingEndpoints.Refused(404, 804, "Badge has not been synced");
        }
        if (!owner.equals(me)) {
            throw new NetworkingEndpoints.Refused(403, 805, "Badge has not been synced to specified attendee");
        }
        JsonArray failed = new JsonArray();
        JsonArray met = new JsonArray();
        for (String badgeId : badgeIds) {
            String other = owner(badgeId);
            if (other == null || other.equals(me)) {
                failed.add(badgeId);
                continue;
            }
            if (n.relationship(me, other) == null) {
                JsonObject row = new JsonObject();
                row.addProperty("id", s.nextId(NetworkingEndpoints.RELATIONSHIPS));
                row.addProperty("eventId", p.get("eventid"));
                row.addProperty("attendeeFromId", me);
                row.addProperty("attendeeToId", other);
                row.addProperty("connectionDate", Instant.now().toString());
                row.addProperty("connectionStatus", "connected");
                row.addProperty("connectionSource", "badge");
                s.rows(NetworkingEndpoints.RELATIONSHIPS).add(row);
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("name", other);
            met.add(entry);
        }
        JsonObject result = NetworkingEndpoints.items(failed);
        result.add("entries", met);
        JsonObject out = reply(result);
        out.addProperty("message", met.size() + " contacts exchanged, " + failed.size() + " badges not recognised");
        return out;
    }
}

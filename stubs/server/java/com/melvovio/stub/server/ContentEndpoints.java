/*
 * Part of the server stand-in (see EventServer): the content calls of speakers, exhibitors,
 * catalog and sponsors. Only speaker following is a call; it keeps who follows which speaker in
 * the table "speakerfollowers" (eventid, speakerid, registrantid). The catalog items' documents
 * are the files of the data folder, under /catalog/.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

public final class ContentEndpoints {

    private ContentEndpoints() {
    }

    static void register(EventServer s) {
        s.endpoints.put("speaker/following", p -> following(s, p));
        s.endpoints.put("speaker/follow", p -> follow(s, p, true));
        s.endpoints.put("speaker/unfollow", p -> follow(s, p, false));
        s.contexts.put("/catalog/", ContentEndpoints::document);
    }

    /** A catalog document: the file of the data folder with the path's file name, else 404. */
    static void document(HttpExchange exchange) throws IOException {
        File file = new File("stubs/server/data", new File(exchange.getRequestURI().getPath()).getName());
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/pdf");
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The event's speakers, each with follower "1" when the registrant follows it, else "0". */
    static String following(EventServer s, Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("speakers"), "eventid", p.get("eventid"))) {
            JsonObject speaker = e.getAsJsonObject().deepCopy();
            speaker.addProperty("follower", find(s, p.get("eventid"), EventServer.str(speaker, "id"), p.get("registrantid")) != null ? "1" : "0");
            out.add(speaker);
        }
        return EventServer.ok(out);
    }

    /** Adds or removes the follow; follower is "1" when the store changed, "0" when it already was so. */
    static String follow(EventServer s, Map<String, String> p, boolean add) {
        String eventId = p.get("eventid");
        String speakerId = p.get("speakerid");
        String registrantId = p.get("registrantid");
        if (registrantId == null || registrantId.isEmpty()) {
            return EventServer.error("400", "registrantid is required");
        }
        if (s.first("speakers", "id", speakerId) == null) {
            return EventServer.error("404", "Unknown speaker");
        }
        JsonObject row = find(s, eventId, speakerId, registrantId);
        boolean changed = add ? row == null : row != null;
        if (changed && add) {
            row = new JsonObject();
            row.addProperty("eventid", eventId);
            row.addProperty("speakerid", speakerId);
            row.addProperty("registrantid", registrantId);
            s.rows("speakerfollowers").add(row);
        } else if (changed) {
            s.rows("speakerfollowers").remove(row);
        }
        JsonObject data = new JsonObject();
        data.addProperty("speakerid", speakerId);
        data.addProperty("registrantid", registrantId);
        data.addProperty("follower", changed ? "1" : "0");
        return EventServer.ok(data);
    }

    static JsonObject find(EventServer s, String eventId, String speakerId, String registrantId) {
        for (JsonElement e : s.rows("speakerfollowers")) {
            JsonObject row = e.getAsJsonObject();
            if (String.valueOf(eventId).equals(EventServer.str(row, "eventid")) && String.valueOf(speakerId).equals(EventServer.str(row, "speakerid"))
                    && String.valueOf(registrantId).equals(EventServer.str(row, "registrantid"))) {
                return row;
            }
        }
        return null;
    }

    /** For tests: who follows the speaker. */
    public static boolean follows(EventServer s, String speakerId, String registrantId) {
        return find(s, "1001", speakerId, registrantId) != null;
    }

    /** For tests: the rows of a table of the store. */
    public static JsonArray table(EventServer s, String name) {
        return s.rows(name);
    }
}

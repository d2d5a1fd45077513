/*
 * Part of the server stand-in (see EventServer): the chat. The app's conversation/* calls and
 * the image upload; and, on the same port, the PubNub network's calls that the PubNub SDK makes
 * (subscribe long-poll, publish, history, push channels, presence leave/heartbeat, time), answered
 * in PubNub's wire format from the messages published to it. Tables: chatconversations,
 * chatparticipants (conversationid, registrantid, status), pubnubchannels (registrantid, pubnubchannelid:
 * personal channel), pubnubmessages (channel, timetoken,
 * publisher, message), pubnubpush (deviceid, type, channel), uploads.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers the conversation and upload handlers by name and the PubNub paths by prefix; pubnub
 * splits and decodes the path and query itself, picks the operation from the first segments, and
 * writes the HTTP reply. pubnub and the test helpers hold the server object's monitor, which lets
 * store wake waiting subscribe calls with notifyAll while subscribe gives up the lock in wait.
 * Timetokens only grow: store first raises the counter to the newest stored token, so a fresh
 * instance, such as publish makes, still issues a later one. Conversation handlers mark
 * participants joined or left rather than deleting rows.
 */
public class ChatEndpoints {

    /** How long a subscribe call waits for a message before it answers with none. */
    static final long LONG_POLL_MS = 20000;

    private final EventServer s;
    private long lastTimetoken;

    private ChatEndpoints(EventServer s) {
        this.s = s;
    }

    static void register(EventServer s) {
        ChatEndpoints c = new ChatEndpoints(s);
        s.endpoints.put("conversation/get", c::get);
        s.endpoints.put("conversation/add", c::add);
        s.endpoints.put("conversation/edit", c::edit);
        s.endpoints.put("conversation/leave", c::leave);
        s.endpoints.put("upload", c::upload);
        for (String prefix : new String[] {"/v2/subscribe/", "/publish/", "/v2/history/", "/v1/push/", "/v2/presence/", "/time/"}) {
            s.contexts.put(prefix, c::pubnub);
        }
    }

    /** The rows of a table, for tests. */
    public static JsonArray table(EventServer s, String name) {
        synchronized (s) {
            return s.rows(name);
        }
    }

    /** Publishes a message on a channel as another user's device would, for tests. */
    public static void publish(EventServer s, String channel, String publisher, JsonObject message) {
        synchronized (s) {
            new ChatEndpoints(s).store(channel, publisher, message);
        }
    }

    /** The registrant id of the logged-in user the request names, or null. */
    private String me(Map<String, String> p) {
        JsonObject event = s.first("events", "id", p.get("eventid"));
        if (!p.containsKey("appid") && event != null) {
            p.put("appid", EventServer.str(event, "appid"));
        }
        JsonObject user = s.loginUser(p);
        return user == null ? null : EventServer.str(user, "userregistrantid");
    }

    private JsonObject participant(String conversationId, String registrantId) {
        for (JsonElement e : EventServer.where(s.rows("chatparticipants"), "conversationid", conversationId)) {
            if (registrantId.equals(EventServer.str(e.getAsJsonObject(), "registrantid"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private boolean joined(String conversationId, String registrantId) {
        JsonObject p = participant(conversationId, registrantId);
        return p != null && "joined".equals(EventServer.str(p, "status"));
    }

    /** A conversation as the app reads it: its row and its participants with their registrant details. */
    private JsonObject describe(JsonObject conversation) {
        JsonObject out = conversation.deepCopy();
        JsonArray participants = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("chatparticipants"), "conversationid", EventServer.str(conversation, "id"))) {
            String registrantId = EventServer.str(e.getAsJsonObject(), "registrantid");
            JsonObject p = new JsonObject();
            for (JsonElement r : EventServer.where(s.rows("registrant"), "id", registrantId)) {
                if (EventServer.str(conversation, "eventid").equals(EventServer.str(r.getAsJsonObject(), "eventid"))) {
                    p = r.getAsJsonObject().deepCopy();
                }
            }
            p.addProperty("id", registrantId);
            // the registrant's personal channel
            JsonObject personal = s.first("pubnubchannels", "registrantid", registrantId);
            if (personal != null) {
                p.addProperty("pubnubchannelid", EventServer.str(personal, "pubnubchannelid"));
            }
            p.addProperty("status", EventServer.str(e.getAsJsonObject(), "status"));
            participants.add(p);
        }
        out.add("participants", participants);
        return out;
    }

    /** conversation/get: the event's conversations the user has joined, and the public ones. */
    String get(Map<String, String> p) {
        String me = me(p);
        if (me == null) {
            return EventServer.error("401", "Not logged in");
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("chatconversations"), "eventid", p.get("eventid"))) {
            JsonObject conversation = e.getAsJsonObject();
            if ("1".equals(EventServer.str(conversation, "public")) || joined(EventServer.str(conversation, "id"), me)) {
                out.add(describe(conversation));
            }
        }
        return EventServer.ok(out);
    }

    /** "[5103,5104]" -> the ids. */
    private static List<String> ids(String registrants) {
        List<String> out = new ArrayList<>();
        for (String id : (registrants == null ? "" : registrants.replace("[", "").replace("]", "")).split(",")) {
            if (!id.trim().isEmpty()) {
                out.add(id.trim());
            }
        }
        return out;
    }

    /** An error text when a registrant of the list is not one of the event's, else null. */
    private String unknownRegistrant(List<String> ids, String eventId) {
        for (String id : ids) {
            boolean known = false;
            for (JsonElement r : EventServer.where(s.rows("registrant"), "id", id)) {
                known |= eventId.equals(EventServer.str(r.getAsJsonObject(), "eventid"));
            }
            if (!known) {
                return "Unknown registrant " + id;
            }
        }
        return null;
    }

    private void join(String conversationId, String registrantId) {
        JsonObject row = participant(conversationId, registrantId);
        if (row == null) {
            row = new JsonObject();
            row.addProperty("conversationid", conversationId);
            row.addProperty("registrantid", registrantId);
            s.rows("chatparticipants").add(row);
        }
        row.addProperty("status", "joined");
    }

    /** conversation/add: a new conversation of the user and the registrants, on the channel the app chose. */
    String add(Map<String, String> p) {
        String me = me(p);
        if (me == null) {
            return EventServer.error("401", "Not logged in");
        }
        List<String> others = ids(p.get("registrants"));
        others.remove(me);
        String channel = p.get("pubnubchannelid");
        if (others.isEmpty() || channel == null || channel.isEmpty()) {
            return EventServer.error("400", "registrants and pubnubchannelid are required");
        }
        String unknown = unknownRegistrant(others, p.get("eventid"));
        if (unknown != null) {
            return EventServer.error("400", unknown);
        }
        JsonObject conversation = new JsonObject();
        conversation.addProperty("id", s.nextId("chatconversations"));
        conversation.addProperty("eventid", p.get("eventid"));
        // a 1:1 conversation has no name: the app shows the other participant's
        conversation.addProperty("name", p.get("name") == null || p.get("name").isEmpty() ? null : p.get("name"));
        conversation.addProperty("pubnubchannelid", channel);
        conversation.addProperty("public", "0");
        conversation.addProperty("fromorganizer", "0");
        s.rows("chatconversations").add(conversation);
        join(EventServer.str(conversation, "id"), me);
        for (String id : others) {
            join(EventServer.str(conversation, "id"), id);
        }
        return EventServer.ok(describe(conversation));
    }

    /** conversation/edit: a participant renames the conversation and sets its participant list. */
    String edit(Map<String, String> p) {
        String me = me(p);
        JsonObject conversation = s.first("chatconversations", "id", p.get("id"));
        if (me == null || conversation == null || !joined(p.get("id"), me)) {
            return EventServer.error("403", "Not a participant of this conversation");
        }
        if (p.get("name") == null || p.get("name").trim().isEmpty()) {
            return EventServer.error("400", "name is required");
        }
        List<String> members = ids(p.get("registrants"));
        String unknown = unknownRegistrant(members, EventServer.str(conversation, "eventid"));
        if (unknown != null) {
            return EventServer.error("400", unknown);
        }
        conversation.addProperty("name", p.get("name"));
        for (JsonElement e : EventServer.where(s.rows("chatparticipants"), "conversationid", p.get("id"))) {
            if (!members.contains(EventServer.str(e.getAsJsonObject(), "registrantid"))) {
                e.getAsJsonObject().addProperty("status", "left");
            }
        }
        for (String id : members) {
            join(p.get("id"), id);
        }
        return EventServer.ok(describe(conversation));
    }

    /** conversation/leave: the user leaves the conversation. */
    String leave(Map<String, String> p) {
        String me = me(p);
        if (me == null || !joined(p.get("id"), me)) {
            return EventServer.error("403", "Not a participant of this conversation");
        }
        participant(p.get("id"), me).addProperty("status", "left");
        JsonObject out = new JsonObject();
        out.addProperty("id", p.get("id"));
        return EventServer.ok(out);
    }

    /** upload: keeps the file's name and size and answers the URL it is served under. */
    String upload(Map<String, String> p) {
        if (p.get("file") == null || "0".equals(p.get("file.size"))) {
            return EventServer.error("400", "No file");
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", s.nextId("uploads"));
        row.addProperty("filename", p.get("file"));
        row.addProperty("size", p.get("file.size"));
        row.addProperty("url", "http://localhost:" + EventServer.PORT + "/uploads/" + EventServer.str(row, "id") + "/" + p.get("file"));
        s.rows("uploads").add(row);
        JsonObject data = new JsonObject();
        data.addProperty("url", EventServer.str(row, "url"));
        return EventServer.ok(data);
    }

    // ---- the PubNub network ----

    /** A new timetoken (100 ns units since the epoch), later than every one given before. */
    private long timetoken() {
        lastTimetoken = Math.max(System.currentTimeMillis() * 10000, lastTimetoken + 1);
        return lastTimetoken;
    }

    private long store(String channel, String publisher, JsonElement message) {
        for (JsonElement e : s.rows("pubnubmessages")) {
            lastTimetoken = Math.max(lastTimetoken, Long.parseLong(EventServer.str(e.getAsJsonObject(), "timetoken")));
        }
        long tt = timetoken();
        JsonObject row = new JsonObject();
        row.addProperty("channel", channel);
        row.addProperty("timetoken", String.valueOf(tt));
        row.addProperty("publisher", publisher);
        row.add("message", message);
        s.rows("pubnubmessages").add(row);
        s.notifyAll();
        return tt;
    }

    private void pubnub(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
        for (int i = 0; i < path.length; i++) {
            path[i] = URLDecoder.decode(path[i], "UTF-8");
        }
        Map<String, String> q = new HashMap<>();
        EventServer.decode(exchange.getRequestURI().getRawQuery(), q);
        String body;
        synchronized (s) {
            try {
                // A path that matches none of the tests below, presence leave and heartbeat among
                // them, gets a fixed OK and changes nothing, whereas PubNub tracks who is present
                // on each channel.
                if (path[0].equals("v2") && path[1].equals("subscribe")) {
                    // The subscribe key is never checked, only copied into each message, whereas
                    // PubNub rejects a key it does not know.
                    body = subscribe(path[2], new LinkedHashSet<>(Arrays.asList(path[3].split(","))), q);
                } else if (path[0].equals("publish")) {
                    String message = path.length > 6 ? path[6] : new String(EventServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    // The publish and subscribe keys in the path are ignored, whereas PubNub
                    // refuses a publish with keys it does not know.
                    long tt = store(path[4], q.get("uuid"), new JsonParser().parse(message));
                    body = "[1,\"Sent\",\"" + tt + "\"]";
                } else if (path[0].equals("v2") && path[1].equals("history")) {
                    body = history(path[5], q);
                } else if (path[0].equals("v1") && path[1].equals("push")) {
                    body = push(path[5], path.length > 6, q);
                } else if (path[0].equals("time")) {
                    body = "[" + timetoken() + "]";
                } else {
                    // presence: leave and heartbeat
                    body = "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}";
                }
            } catch (InterruptedException e) {
                body = "{\"t\":{\"t\":\"0\",\"r\":1},\"m\":[]}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        } catch (IOException clientGone) {
            // a subscribe the SDK cancelled (its channels changed) finds no one to answer
        }
    }

    /**
     * v2/subscribe: tt=0 gives the current timetoken to start from; else the messages published on
     * the channels after tt, waiting for one up to LONG_POLL_MS.
     */
    private String subscribe(String subKey, Set<String> channels, Map<String, String> q) throws InterruptedException {
        long since = q.get("tt") == null ? 0 : Long.parseLong(q.get("tt"));
        JsonObject out = new JsonObject();
        JsonArray messages = new JsonArray();
        // PubNub's servers hold a subscribe for about 280 seconds before an empty answer; this one
        // gives up after LONG_POLL_MS.
        long until = System.currentTimeMillis() + LONG_POLL_MS;
        long last = since == 0 ? timetoken() : since;
        while (since != 0) {
            for (JsonElement e : s.rows("pubnubmessages")) {
                JsonObject row = e.getAsJsonObject();
                long tt = Long.parseLong(EventServer.str(row, "timetoken"));
                if (tt > since && channels.contains(EventServer.str(row, "channel"))) {
                    JsonObject m = new JsonObject();
                    m.addProperty("a", "1");
                    m.addProperty("f", 0);
                    m.addProperty("i", EventServer.str(row, "publisher"));
                    JsonObject published = new JsonObject();
                    published.addProperty("t", String.valueOf(tt));
                    published.addProperty("r", 1);
                    m.add("p", published);
                    m.addProperty("k", subKey);
                    m.addProperty("c", EventServer.str(row, "channel"));
                    m.add("d", row.get("message"));
                    messages.add(m);
                    last = Math.max(last, tt);
                }
            }
            long left = until - System.currentTimeMillis();
            if (messages.size() > 0 || left <= 0) {
                break;
            }
            s.wait(left);
        }
        JsonObject t = new JsonObject();
        t.addProperty("t", String.valueOf(last));
        t.addProperty("r", 1);
        out.add("t", t);
        out.add("m", messages);
        return out.toString();
    }

    /**
     * v2/history: [[messages], first timetoken, last timetoken]. start (exclusive) gives the messages
     * before it; reverse=true gives the oldest first; count caps them (100).
     */
    private String history(String channel, Map<String, String> q) {
        long start = q.get("start") == null ? 0 : Long.parseLong(q.get("start"));
        // A count above 100 is honoured here, whereas PubNub returns at most 100 messages per
        // history call.
        int count = q.get("count") == null ? 100 : Integer.parseInt(q.get("count"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : EventServer.where(s.rows("pubnubmessages"), "channel", channel)) {
            if (start == 0 || Long.parseLong(EventServer.str(e.getAsJsonObject(), "timetoken")) < start) {
                found.add(e.getAsJsonObject());
            }
        }
        found.sort((a, b) -> Long.compare(Long.parseLong(EventServer.str(a, "timetoken")), Long.parseLong(EventServer.str(b, "timetoken"))));
        if (found.size() > count) {
            found = "true".equals(q.get("reverse")) ? found.subList(0, count) : found.subList(found.size() - count, found.size());
        }
        JsonArray items = new JsonArray();
        for (JsonObject row : found) {
            if ("true".equals(q.get("include_token"))) {
                JsonObject item = new JsonObject();
                item.add("message", row.get("message"));
                item.addProperty("timetoken", Long.parseLong(EventServer.str(row, "timetoken")));
                items.add(item);
            } else {
                items.add(row.get("message"));
            }
        }
        JsonArray out = new JsonArray();
        out.add(items);
        out.add(new JsonPrimitive(found.isEmpty() ? 0 : Long.parseLong(EventServer.str(found.get(0), "timetoken"))));
        out.add(new JsonPrimitive(found.isEmpty() ? 0 : Long.parseLong(EventServer.str(found.get(found.size() - 1), "timetoken"))));
        return out.toString();
    }

    /** v1/push: adds (add=) or removes (remove=) a device's push channels, removes all (/remove), or lists them. */
    private String push(String deviceId, boolean removeAll, Map<String, String> q) {
        JsonArray rows = s.rows("pubnubpush");
        if (removeAll || q.get("remove") != null) {
            List<String> channels = removeAll ? null : Arrays.asList(q.get("remove").split(","));
            for (int i = rows.size() - 1; i >= 0; i--) {
                JsonObject row = rows.get(i).getAsJsonObject();
                if (deviceId.equals(EventServer.str(row, "deviceid")) && (channels == null || channels.contains(EventServer.str(row, "channel")))) {
                    rows.remove(i);
                }
            }
            return removeAll ? "[1,\"Removed Device\"]" : "[1,\"Modified Channels\"]";
        }
        if (q.get("add") != null) {
            for (String channel : q.get("add").split(",")) {
                if (EventServer.where(EventServer.where(rows, "deviceid", deviceId), "channel", channel).size() > 0) {
                    continue;
                }
                JsonObject row = new JsonObject();
                row.addProperty("deviceid", deviceId);
                row.addProperty("type", q.get("type"));
                row.addProperty("channel", channel);
                rows.add(row);
            }
            return "[1,\"Modified Channels\"]";
        }
        JsonArray channels = new JsonArray();
        // The list ignores the push type, whereas PubNub keeps and lists a device's channels per
        // push type.
        for (JsonElement e : EventServer.where(rows, "deviceid", deviceId)) {
            channels.add(EventServer.str(e.getAsJsonObject(), "channel"));
        }
        return channels.toString();
    }
}

/*
 * Part of the server stand-in (see EventServer): my profile (registrant, interests, status/mood),
 * push registration and the travel details. Registrants, interests, moods and travel details are
 * kept in their tables (a travel detail's event in its column "event", not "eventid", which keeps
 * it out of getEvent); the device registrations for push in the table pushregistrations.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

public class ProfileEndpoints {

    static final String[] PROFILE_FIELDS = {"firstname", "name", "company", "function", "email", "phonenr",
            "description", "country", "imageurl"};

    private final EventServer s;

    private ProfileEndpoints(EventServer s) {
        this.s = s;
    }

    static void register(EventServer s) {
        ProfileEndpoints p = new ProfileEndpoints(s);
        s.endpoints.put("profile/get", p::getProfile);
        s.endpoints.put("profile/update", p::updateProfile);
        s.endpoints.put("interest/add", p::addInterest);
        s.endpoints.put("interest/delete", p::deleteInterest);
        s.endpoints.put("mood/update", p::updateMood);
        s.endpoints.put("push/register", p::registerPush);
        s.endpoints.put("push/enable", q -> p.setPush(q, "0"));
        s.endpoints.put("push/disable", q -> p.setPush(q, "1"));
        s.endpoints.put("traveldetail/get", p::travelDetails);
    }

    /** The rows of a table, for tests. */
    public static JsonArray table(EventServer s, String name) {
        return s.rows(name);
    }

    private JsonArray undeleted(String table, String registrantId) {
        JsonArray out = new JsonArray();
        for (JsonElement row : EventServer.where(s.rows(table), "registrantid", registrantId)) {
            if (!"1".equals(EventServer.str(row.getAsJsonObject(), "isdeleted"))) {
                out.add(row);
            }
        }
        return out;
    }

    /** profile/get: the registrant with its metavalues, its status and its interests in the event. */
    String getProfile(Map<String, String> p) {
        JsonObject registrant = s.first("registrant", "id", p.get("registrantid"));
        if (registrant == null) {
            return EventServer.error("404", "Registrant not found");
        }
        JsonObject out = registrant.deepCopy();
        out.add("metavalues", EventServer.where(s.rows("registrantmetavalue"), "registrantid", p.get("registrantid")));
        JsonArray moods = undeleted("mood", p.get("registrantid"));
        if (moods.size() > 0) {
            out.add("mood", moods.get(0));
        }
        out.add("interests", EventServer.where(undeleted("interests", p.get("registrantid")), "eventid", p.get("eventid")));
        return EventServer.ok(out);
    }

    /** profile/update (multipart): stores the sent fields; a sent picture becomes the registrant's image. */
    String updateProfile(Map<String, String> p) {
        JsonObject registrant = s.first("registrant", "id", p.get("registrantid"));
        if (registrant == null) {
            return EventServer.error("404", "Registrant not found");
        }
        for (String field : PROFILE_FIELDS) {
            if (p.containsKey(field)) {
                registrant.addProperty(field, p.get(field));
            }
        }
        if (p.containsKey("profilepicture")) {
            registrant.addProperty("imageurl", "http://localhost:" + EventServer.PORT + "/profilepictures/"
                    + p.get("registrantid") + "/" + p.get("profilepicture"));
        }
        registrant.addProperty("timestampupdated", String.valueOf(System.currentTimeMillis() / 1000));
        return EventServer.ok(new JsonPrimitive("ok"));
    }

    /** interest/add: a new interest of the registrant, unless empty or already there. */
    String addInterest(Map<String, String> p) {
        String name = p.get("interest") == null ? "" : p.get("interest").trim();
        if (name.isEmpty()) {
            return EventServer.error("400", "The interest is empty");
        }
        for (JsonElement row : undeleted("interests", p.get("registrantid"))) {
            if (name.equalsIgnoreCase(EventServer.str(row.getAsJsonObject(), "name"))
                    && p.get("eventid").equals(EventServer.str(row.getAsJsonObject(), "eventid"))) {
                return EventServer.error("409", "You already have this interest");
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", s.nextId("interests"));
        row.addProperty("registrantid", p.get("registrantid"));
        row.addProperty("eventid", p.get("eventid"));
        row.addProperty("name", name);
        row.addProperty("isdeleted", "0");
        s.rows("interests").add(row);
        return EventServer.ok(row);
    }

    /** interest/delete: marks the registrant's interest deleted. */
    String deleteInterest(Map<String, String> p) {
        for (JsonElement e : undeleted("interests", p.get("registrantid"))) {
            JsonObject row = e.getAsJsonObject();
            if (EventServer.str(row, "id").equals(p.get("interestid"))) {
                row.addProperty("isdeleted", "1");
                return EventServer.ok(new JsonPrimitive("ok"));
            }
        }
        return EventServer.error("404", "Interest not found");
    }

    /** mood/update: the registrant's status; the one row is changed in place. */
    String updateMood(Map<String, String> p) {
        String mood = p.get("mood") == null ? "" : p.get("mood").trim();
        if (mood.isEmpty()) {
            return EventServer.error("400", "The status is empty");
        }
        if (s.first("registrant", "id", p.get("registrantid")) == null) {
            return EventServer.error("404", "Registrant not found");
        }
        JsonArray moods = undeleted("mood", p.get("registrantid"));
        JsonObject row;
        if (moods.size() > 0) {
            row = moods.get(0).getAsJsonObject();
        } else {
            row = new JsonObject();
            row.addProperty("id", s.nextId("mood"));
            row.addProperty("registrantid", p.get("registrantid"));
            row.addProperty("isdeleted", "0");
            s.rows("mood").add(row);
        }
        row.addProperty("name", mood);
        return EventServer.ok(row);
    }

    /** push/register: one registration per device and event; the token is replaced when it changes. */
    String registerPush(Map<String, String> p) {
        JsonObject row = null;
        for (JsonElement e : EventServer.where(s.rows("pushregistrations"), "deviceid", p.get("deviceid"))) {
            if (p.get("eventid").equals(EventServer.str(e.getAsJsonObject(), "eventid"))) {
                row = e.getAsJsonObject();
            }
        }
        if (row == null) {
            row = new JsonObject();
            row.addProperty("id", s.nextId("pushregistrations"));
            row.addProperty("appid", p.get("appid"));
            row.addProperty("eventid", p.get("eventid"));
            row.addProperty("deviceid", p.get("deviceid"));
            row.addProperty("isdisabled", "0");
            s.rows("pushregistrations").add(row);
        }
        row.addProperty("token", p.get("token"));
        row.addProperty("os", p.get("os"));
        row.addProperty("lang", p.get("lang"));
        JsonObject out = new JsonObject();
        out.addProperty("id", EventServer.str(row, "id"));
        out.addProperty("isdisabled", EventServer.str(row, "isdisabled"));
        return EventServer.ok(out);
    }

    /** push/enable, push/disable: the device's registration is switched on or off. */
    String setPush(Map<String, String> p, String isDisabled) {
        JsonObject row = s.first("pushregistrations", "id", p.get("id"));
        if (row == null || !EventServer.str(row, "deviceid").equals(p.get("deviceid"))) {
            return EventServer.error("404", "Unknown push registration");
        }
        row.addProperty("isdisabled", isDisabled);
        return EventServer.ok(new JsonPrimitive("ok"));
    }

    /** traveldetail/get: the registrant's travel details at the event. */
    String travelDetails(Map<String, String> p) {
        return EventServer.ok(EventServer.where(EventServer.where(s.rows("traveldetails"), "registrantid", p.get("registrantid")), "event", p.get("eventid")));
    }
}

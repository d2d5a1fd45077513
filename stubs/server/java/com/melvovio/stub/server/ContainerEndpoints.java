/*
 * Part of the server stand-in: the global service's access-code lookup (containerapps) and the
 * container-mode calls app/get, appearance/get and accesscode/lost, answered from the store.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class ContainerEndpoints {

    static void register(EventServer s) {
        s.endpoints.put("containerapps", p -> containerApps(s, p));
        s.endpoints.put("app/get", p -> getApp(s, p));
        s.endpoints.put("appearance/get", p -> appearance(s, p));
        s.endpoints.put("accesscode/lost", p -> lostAccessCode(s, p));
    }

    /** The app containers the access code opens; an unknown code is an error. */
    static String containerApps(EventServer s, Map<String, String> p) {
        JsonArray rows = EventServer.where(s.rows("appcontainer"), "accesscode", p.get("accesscode"));
        return rows.size() == 0 ? EventServer.error("404", "Invalid access code") : EventServer.ok(rows);
    }

    /** app/get: the app with its events, venues, languages and not accessible events; an app that requires login needs a valid one. */
    static String getApp(EventServer s, Map<String, String> p) {
        String appId = p.get("appid");
        JsonObject app = s.first("app", "id", appId);
        if (app == null) {
            return EventServer.error("404", "App not found");
        }
        JsonObject user = s.loginUser(p);
        if (s.loginRequired(appId) && !EventServer.active(user)) {
            return EventServer.error("401", "Incorrect login");
        }
        JsonObject data = new JsonObject();
        JsonArray apps = new JsonArray();
        apps.add(app);
        data.add("app", apps);
        data.add("events", EventServer.where(s.rows("events"), "appid", appId));
        data.add("venues", EventServer.where(s.rows("venues"), "appid", appId));
        data.add("languages", EventServer.where(s.rows("languages"), "appid", appId));
        data.add("notaccessibleevents", EventServer.where(s.rows("notaccessibleevents"), "tcappid", appId));
        if (EventServer.hasLogin(p)) {
            data.add("checklogin", EventServer.checkLogin(user));
        }
        return EventServer.ok(data);
    }

    /** appearance/get: the app's appearance rows and those of its events. */
    static String appearance(EventServer s, Map<String, String> p) {
        JsonArray eventAppearance = new JsonArray();
        for (JsonElement event : EventServer.where(s.rows("events"), "appid", p.get("appid"))) {
            eventAppearance.addAll(EventServer.where(s.rows("eventappearance"), "eventid", EventServer.str(event.getAsJsonObject(), "id")));
        }
        JsonObject data = new JsonObject();
        data.add("appearance", EventServer.where(s.rows("appearance"), "appid", p.get("appid")));
        data.add("eventappearance", eventAppearance);
        return EventServer.ok(data);
    }

    /** accesscode/lost: mails the access codes held by the e-mail address (kept in "lostaccesscodemails"). */
    static String lostAccessCode(EventServer s, Map<String, String> p) {
        String email = p.get("email");
        JsonObject out = new JsonObject();
        if (email == null || email.isEmpty()) {
            out.addProperty("httpstatus", "400");
            out.addProperty("error", "Parameter not set");
            return out.toString();
        }
        StringBuilder codes = new StringBuilder();
        for (JsonElement e : s.rows("accesscodeholders")) {
            if (email.equalsIgnoreCase(EventServer.str(e.getAsJsonObject(), "email"))) {
                codes.append(codes.length() == 0 ? "" : ",").append(EventServer.str(e.getAsJsonObject(), "accesscode"));
            }
        }
        if (codes.length() == 0) {
            out.addProperty("httpstatus", "400");
            out.addProperty("error", "No events with accesscode for this e-mail address found.");
            return out.toString();
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("id", s.nextId("lostaccesscodemails"));
        mail.addProperty("email", email);
        mail.addProperty("accesscodes", codes.toString());
        s.rows("lostaccesscodemails").add(mail);
        out.addProperty("httpstatus", "200");
        out.addProperty("error", "");
        return out.toString();
    }

    /** For tests: the rows of a table the stand-in keeps. */
    public static JsonArray table(EventServer s, String name) {
        return s.rows(name);
    }
}

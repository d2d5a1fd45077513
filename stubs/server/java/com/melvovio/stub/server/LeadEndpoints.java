/*
 * Part of the server stand-in (see EventServer): lead capture (lead/*). Leads are kept in the table
 * leadstore (guid, appid, event, venueid, userid, scannedcode, scannedregistrantid,
 * timestampcreated, isdeleted); its column "event" (not "eventid") keeps it out of getEvent. The
 * scanners are the app's users (appusers); an "exhibitor admin" sees the leads of every user of
 * the same exhibitor, other users their own. Mails sent are kept in leadmails. The answers of
 * the exhibitor's lead form are kept with the lead (leadformid, leadform).
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

public class LeadEndpoints {

    private final EventServer s;

    private LeadEndpoints(EventServer s) {
        this.s = s;
    }

    static void register(EventServer s) {
        LeadEndpoints l = new LeadEndpoints(s);
        s.endpoints.put("lead/add", l::add);
        s.endpoints.put("lead/get", l::get);
        s.endpoints.put("lead/mail", l::mail);
        s.endpoints.put("leadform/submit", l::submitForm);
    }

    /** The rows of a table, for tests. */
    public static JsonArray table(EventServer s, String name) {
        return s.rows(name);
    }

    /** The event's registrant whose badge code is the scanned code (with or without a "usr" prefix). */
    private JsonObject registrantByCode(String eventId, String code) {
        String plain = code.replaceFirst("^(usr|USR)", "");
        for (JsonElement e : EventServer.where(s.rows("registrant"), "eventid", eventId)) {
            String scanCode = EventServer.str(e.getAsJsonObject(), "scancode");
            if (code.equalsIgnoreCase(scanCode) || plain.equalsIgnoreCase(scanCode)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** lead/add: keeps the lead (a retried guid replaces its row); a badge code names its registrant. */
    String add(Map<String, String> p) {
        if (s.first("appusers", "userid", p.get("userid")) == null) {
            return EventServer.error("400", "Unknown user");
        }
        String code = p.get("leadcode") == null ? "" : p.get("leadcode");
        JsonObject registrant = registrantByCode(p.get("eventid"), code);
        JsonObject lead = s.first("leadstore", "guid", p.get("guid"));
        if (lead == null) {
            lead = new JsonObject();
            lead.addProperty("guid", p.get("guid"));
            lead.addProperty("timestampcreated", java.time.LocalDateTime.now(java.time.ZoneOffset.UTC)
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            lead.addProperty("isdeleted", "0");
            s.rows("leadstore").add(lead);
        }
        lead.addProperty("appid", p.get("appid"));
        lead.addProperty("event", p.get("eventid"));
        lead.addProperty("venueid", p.get("venueid"));
        lead.addProperty("userid", p.get("userid"));
        lead.addProperty("scannedcode", code);
        lead.addProperty("scannedregistrantid", registrant == null ? "0" : EventServer.str(registrant, "id"));
        JsonObject data = new JsonObject();
        data.addProperty("table", registrant == null ? "other" : "registrant");
        data.addProperty("extra", registrant == null ? code : "");
        if (registrant != null) {
            data.add("registrant", registrant);
        }
        return EventServer.ok(data);
    }

    /** The users whose leads the user sees: the whole exhibitor team for an exhibitor admin. */
    private boolean sees(JsonObject user, String scannerId) {
        if (scannerId.equals(EventServer.str(user, "userid"))) {
            return true;
        }
        JsonObject scanner = s.first("appusers", "userid", scannerId);
        return "exhibitor admin".equals(EventServer.str(user, "role")) && scanner != null
                && EventServer.str(user, "exhibitorid") != null
                && EventServer.str(user, "exhibitorid").equals(EventServer.str(scanner, "exhibitorid"));
    }

    private JsonArray visibleLeads(JsonObject user, String eventId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("leadstore"), "event", eventId)) {
            if (sees(user, EventServer.str(e.getAsJsonObject(), "userid"))) {
                out.add(e);
            }
        }
        return out;
    }

    /** lead/get: the leads the user sees, each with its scanner and registrant. */
    String get(Map<String, String> p) {
        JsonObject user = s.first("appusers", "userid", p.get("userid"));
        if (user == null) {
            return EventServer.error("400", "Unknown user");
        }
        JsonArray data = new JsonArray();
        for (JsonElement e : visibleLeads(user, p.get("eventid"))) {
            JsonObject stored = e.getAsJsonObject();
            JsonObject lead = stored.deepCopy();
            lead.remove("event");
            lead.addProperty("eventid", EventServer.str(stored, "event"));
            JsonObject scanner = new JsonObject();
            JsonObject scannerUser = s.first("appusers", "userid", EventServer.str(stored, "userid"));
            scanner.addProperty("id", EventServer.str(scannerUser, "userid"));
            scanner.addProperty("userid", EventServer.str(scannerUser, "userid"));
            scanner.addProperty("username", EventServer.str(scannerUser, "login"));
            scanner.addProperty("firstname", EventServer.str(scannerUser, "firstname"));
            scanner.addProperty("name", EventServer.str(scannerUser, "name"));
            scanner.addProperty("imageurl", "");
            lead.add("scanner", scanner);
            JsonObject registrant = s.first("registrant", "id", EventServer.str(stored, "scannedregistrantid"));
            if (registrant != null) {
                lead.add("registrant", registrant);
            }
            data.add(lead);
        }
        return EventServer.ok(data);
    }

    /** lead/mail: sends (keeps) the user's visible leads to the address. */
    String mail(Map<String, String> p) {
        JsonObject user = s.first("appusers", "userid", p.get("userid"));
        String email = p.get("email");
        if (user == null || email == null || !email.contains("@")) {
            return EventServer.error("400", "Invalid request");
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("event", p.get("eventid"));
        mail.addProperty("userid", p.get("userid"));
        mail.addProperty("email", email);
        mail.addProperty("leads", String.valueOf(visibleLeads(user, p.get("eventid")).size()));
        s.rows("leadmails").add(mail);
        return EventServer.ok(new JsonObject());
    }

    /** leadform/submit: keeps the lead form's answers with the user's lead of the scanned code, once its required fields have values. */
    String submitForm(Map<String, String> p) {
        JsonObject form = s.first("forms", "id", p.get("formid"));
        if (form == null) {
            return EventServer.error("404", "Form not found");
        }
        JsonObject lead = null;
        for (JsonElement e : EventServer.where(s.rows("leadstore"), "userid", p.get("userid"))) {
            JsonObject row = e.getAsJsonObject();
            if ("0".equals(EventServer.str(row, "isdeleted")) && String.valueOf(p.get("leadcode")).equals(EventServer.str(row, "scannedcode"))) {
                lead = row;
            }
        }
        if (lead == null) {
            return EventServer.error("404", "Lead not found");
        }
        JsonArray fields;
        try {
            fields = new JsonParser().parse(p.get("fields")).getAsJsonArray();
        } catch (RuntimeException bad) {
            return EventServer.error("400", "Invalid fields");
        }
        String missing = FormsEndpoints.missingRequired(s, p.get("formid"), fields);
        if (missing != null) {
            return EventServer.error("400", missing + " is required");
        }
        lead.addProperty("leadformid", p.get("formid"));
        lead.add("leadform", fields);
        return EventServer.ok(new JsonObject());
    }
}

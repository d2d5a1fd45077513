/*
 * Part of the server stand-in (see EventServer): forms. The native forms' submitForm (kept in
 * "formsubmissions"), forms v2 (form/get answers a form with its screens, fields and options from
 * the sample event's tables; form/submit keeps answers in "formsubmissionsv2"), and the photo
 * upload host of picture fields (photoupload/index.php, kept in "photouploads").
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FormsEndpoints {

    static void register(EventServer s) {
        s.endpoints.put("submitForm", p -> submitForm(s, p));
        s.endpoints.put("form/get", p -> getForm(s, p));
        s.endpoints.put("form/submit", p -> submitFormV2(s, p));
        s.endpoints.put("photoupload/index.php", p -> uploadPhoto(s, p));
    }

    /** The rows the stand-in keeps for a table, for tests. */
    public static JsonArray table(EventServer s, String name) {
        return s.rows(name);
    }

    /** Keeps the answers of a native form when every required field of it has a value; replies with the new id, or ERROR. */
    static String submitForm(EventServer s, Map<String, String> p) {
        JsonObject form = s.first("forms", "id", p.get("formid"));
        if (form == null) {
            return "ERROR: unknown form";
        }
        JsonArray fields;
        try {
            fields = new JsonParser().parse(p.get("fields")).getAsJsonArray();
        } catch (RuntimeException bad) {
            return "ERROR: fields are not a JSON list";
        }
        String missing = missingRequired(s, EventServer.str(form, "id"), fields);
        if (missing != null) {
            return "ERROR: " + missing + " is required";
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", s.nextId("formsubmissions"));
        row.addProperty("formid", EventServer.str(form, "id"));
        row.addProperty("appid", p.get("appid"));
        row.addProperty("deviceid", p.get("deviceid"));
        row.addProperty("userid", p.get("userid"));
        row.add("fields", fields);
        s.rows("formsubmissions").add(row);
        return EventServer.str(row, "id");
    }

    /** The label of the first required field of the form without a value among the answers, or null. */
    static String missingRequired(EventServer s, String formId, JsonArray answers) {
        Set<String> answered = new HashSet<>();
        for (JsonElement e : answers) {
            JsonObject answer = e.getAsJsonObject();
            String value = EventServer.str(answer, "value");
            if (value != null && !value.trim().isEmpty()) {
                answered.add(EventServer.str(answer, "formfieldid"));
            }
        }
        for (JsonElement screen : EventServer.where(s.rows("formscreens"), "formid", formId)) {
            for (JsonElement f : EventServer.where(s.rows("formfields"), "formscreenid", EventServer.str(screen.getAsJsonObject(), "id"))) {
                JsonObject field = f.getAsJsonObject();
                if ("yes".equals(EventServer.str(field, "required")) && !answered.contains(EventServer.str(field, "id"))) {
                    return EventServer.str(field, "label");
                }
            }
        }
        return null;
    }

    /** The form behind a launcher or a linked object, with its screens, fields and options. */
    static String getForm(EventServer s, Map<String, String> p) {
        JsonObject form = null;
        if (p.get("linkedobjectid") != null) {
            JsonObject link = s.first("linkedobject", "id", p.get("linkedobjectid"));
            form = link == null ? null : s.first("forms", "id", EventServer.str(link, "destinationitemid"));
        } else if (p.get("launcherid") != null) {
            form = s.first("forms", "launcherid", p.get("launcherid"));
        }
        if (form == null || !String.valueOf(p.get("eventid")).equals(EventServer.str(form, "eventid"))) {
            return EventServer.error("404", "Form not found");
        }
        JsonArray screens = new JsonArray();
        JsonArray fields = new JsonArray();
        JsonArray options = new JsonArray();
        for (JsonElement screen : EventServer.where(s.rows("formscreens"), "formid", EventServer.str(form, "id"))) {
            screens.add(definition(screen));
            for (JsonElement field : EventServer.where(s.rows("formfields"), "formscreenid", EventServer.str(screen.getAsJsonObject(), "id"))) {
                fields.add(definition(field));
                for (JsonElement option : EventServer.where(s.rows("formfieldoptions"), "formfieldid", EventServer.str(field.getAsJsonObject(), "id"))) {
                    options.add(definition(option));
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("form", form);
        data.add("formscreens", screens);
        data.add("formfields", fields);
        data.add("formfieldoptions", options);
        return EventServer.ok(data);
    }

    /** A screen, field or option as form/get sends it: without the event id the sample data keeps for getEvent. */
    private static JsonObject definition(JsonElement row) {
        JsonObject out = row.getAsJsonObject().deepCopy();
        out.remove("eventid");
        return out;
    }

    /**
     * Keeps the answers of a v2 form and replies with the submission id. A form without multiple
     * submissions takes one per device and linked object.
     */
    static String submitFormV2(EventServer s, Map<String, String> p) {
        JsonObject form = s.first("forms", "id", p.get("formid"));
        if (form == null || !String.valueOf(p.get("eventid")).equals(EventServer.str(form, "eventid"))) {
            return EventServer.error("404", "Form not found");
        }
        String linked = p.get("linkedobjectid") == null ? "" : p.get("linkedobjectid");
        if (!"yes".equals(EventServer.str(form, "allowmutliplesubmissions"))) {
            for (JsonElement e : EventServer.where(s.rows("formsubmissionsv2"), "formid", p.get("formid"))) {
                JsonObject done = e.getAsJsonObject();
                if (String.valueOf(p.get("deviceid")).equals(EventServer.str(done, "deviceid")) && linked.equals(EventServer.str(done, "linkedobjectid"))) {
                    return EventServer.error("400", "Multiple submission not allowed.");
                }
            }
        }
        JsonArray fields;
        try {
            fields = new JsonParser().parse(p.get("fields")).getAsJsonArray();
        } catch (RuntimeException bad) {
            return EventServer.error("400", "Invalid fields");
        }
        String missing = missingRequired(s, p.get("formid"), fields);
        if (missing != null) {
            return EventServer.error("400", missing + " is required");
        }
        for (JsonElement e : fields) {
            // the app sends a typed answer (text field 1, multi-line text 5) percent-encoded
            JsonObject answer = e.getAsJsonObject();
            JsonObject field = s.first("formfields", "id", EventServer.str(answer, "formfieldid"));
            if (field != null && ("1".equals(EventServer.str(field, "formfieldtypeid")) || "5".equals(EventServer.str(field, "formfieldtypeid")))) {
                answer.addProperty("value", URLDecoder.decode(EventServer.str(answer, "value"), StandardCharsets.UTF_8));
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", s.nextId("formsubmissionsv2"));
        row.addProperty("formid", p.get("formid"));
        row.addProperty("eventid", p.get("eventid"));
        row.addProperty("deviceid", p.get("deviceid"));
        row.addProperty("linkedobjectid", linked);
        row.addProperty("anonymous", p.get("anonymous"));
        row.add("fields", fields);
        s.rows("formsubmissionsv2").add(row);
        return EventServer.ok(row.get("id"));
    }

    /** Keeps an uploaded picture's name and size; replies with the address it is kept under. */
    static String uploadPhoto(EventServer s, Map<String, String> p) {
        if (p.get("file") == null || "0".equals(p.get("file.size"))) {
            return "";
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", s.nextId("photouploads"));
        row.addProperty("filename", p.get("file"));
        row.addProperty("size", p.get("file.size"));
        row.addProperty("url", "http://localhost:" + EventServer.PORT + "/photoupload/files/" + EventServer.str(row, "id") + "-" + p.get("file"));
        s.rows("photouploads").add(row);
        return EventServer.str(row, "url");
    }
}

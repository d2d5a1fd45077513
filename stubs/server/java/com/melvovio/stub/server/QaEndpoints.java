/*
 * Part of the server stand-in (see EventServer): ask a question (question/*) and ratings & reviews
 * (rating/*). Questions are kept in the table "questions" (in the reply's question_* columns), the
 * likes and dislikes in "questionvotes" (one vote per voter and question), ratings and reviews in
 * "ratingreviews" (rr_* columns). None of them has an "eventid" column, so getEvent doesn't send them.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class QaEndpoints {

    static void register(EventServer s) {
        s.endpoints.put("question/get", p -> getQuestions(s, p));
        s.endpoints.put("question/add", p -> addQuestion(s, p));
        s.endpoints.put("question/addlike", p -> vote(s, p, "like", true));
        s.endpoints.put("question/removelike", p -> vote(s, p, "like", false));
        s.endpoints.put("question/adddislike", p -> vote(s, p, "dislike", true));
        s.endpoints.put("question/removedislike", p -> vote(s, p, "dislike", false));
        s.endpoints.put("question/approve", p -> status(s, p, "approved"));
        s.endpoints.put("question/deny", p -> status(s, p, "denied"));
        s.endpoints.put("question/sendtospeaker", p -> status(s, p, "senttospeaker"));
        s.endpoints.put("question/pullbackfromspeaker", p -> status(s, p, "approved"));
        s.endpoints.put("question/markanswered", p -> answered(s, p, "1"));
        s.endpoints.put("question/markunanswered", p -> answered(s, p, "0"));
        s.endpoints.put("question/showonexternalscreen", p -> external(s, p, "1"));
        s.endpoints.put("question/removedfromexternalscreen", p -> external(s, p, "0"));
        s.endpoints.put("question/answer", p -> answer(s, p));
        s.endpoints.put("question/delete", p -> delete(s, p));
        s.endpoints.put("rating/add", p -> addRating(s, p));
        s.endpoints.put("rating/results", p -> results(s, p));
        s.endpoints.put("rating/reviews", p -> reviews(s, p));
    }

    /** The rows the stand-in keeps for a table, for tests. */
    public static JsonArray table(EventServer s, String name) {
        return s.rows(name);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    private static boolean blank(String s) {
        return s == null || s.isEmpty() || s.equals("null");
    }

    /** The registrant a request speaks for: the one it names, else the logged-in user's (of the event's app). */
    private static String registrant(EventServer s, Map<String, String> p, String param) {
        return registrant(s, p, param, "HASH_SALT_PLACEHOLDER");
    }

    private static String registrant(EventServer s, Map<String, String> p, String param, String salt) {
        if (!blank(p.get(param))) {
            return p.get(param);
        }
        Map<String, String> login = new HashMap<>(p);
        JsonObject event = s.first("events", "id", p.get("eventid"));
        if (blank(login.get("appid")) && event != null) {
            login.put("appid", EventServer.str(event, "appid"));
        }
        JsonObject user = s.loginUser(login, salt);
        return user == null ? null : EventServer.str(user, "userregistrantid");
    }

    private static JsonObject registrantRow(EventServer s, String id) {
        return blank(id) ? null : s.first("registrant", "id", id);
    }

    /** The first of the registrant's reg_roles (an array, as the app reads it), attendee when none. */
    private static String role(EventServer s, String registrantId) {
        JsonObject reg = registrantRow(s, registrantId);
        JsonElement roles = reg == null ? null : reg.get("reg_roles");
        return roles == null || !roles.isJsonArray() || roles.getAsJsonArray().size() == 0 ? "attendee"
                : roles.getAsJsonArray().get(0).getAsString();
    }

    private static String moderation(EventServer s, String eventId) {
        JsonObject settings = s.first("questionsettings", "eventid", eventId);
        String mode = settings == null ? null : EventServer.str(settings, "moderation");
        return blank(mode) ? "none" : mode;
    }

    private static JsonObject question(EventServer s, Map<String, String> p) {
        JsonObject q = s.first("questions", "question_questionid", p.get("questionid"));
        return q != null && p.get("eventid") != null && p.get("eventid").equals(EventServer.str(q, "question_eventid"))
                && "0".equals(EventServer.str(q, "question_isdeleted")) ? q : null;
    }

    private static int count(EventServer s, String questionId, String vote) {
        int n = 0;
        for (JsonElement e : EventServer.where(s.rows("questionvotes"), "questionid", questionId)) {
            if (vote.equals(EventServer.str(e.getAsJsonObject(), "vote"))) {
                n++;
            }
        }
        return n;
    }

    private static JsonObject voteOf(EventServer s, String questionId, String voter) {
        for (JsonElement e : EventServer.where(s.rows("questionvotes"), "questionid", questionId)) {
            if (voter.equals(EventServer.str(e.getAsJsonObject(), "voter"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A voter without a login votes as the device's anonymous voter. */
    private static String voter(EventServer s, Map<String, String> p) {
        String id = registrant(s, p, "registrant");
        return blank(id) ? "anonymous" : id;
    }

    /**
     * question/get: the questions of a session or speaker, newest first or by likes minus dislikes
     * ("popular"), paged by offset and limit. With moderation on, attendees see approved, sent and
     * answered questions and their own; "moderated" keeps only the moderated ones.
     */
    static String getQuestions(EventServer s, Map<String, String> p) {
        String eventId = p.get("eventid");
        String registrantId = p.get("registrant");
        boolean staff = !role(s, registrantId).equals("attendee");
        boolean moderating = !moderation(s, eventId).equals("none");
        boolean moderatedOnly = "1".equals(p.get("moderated"));
        String voter = voter(s, p);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : EventServer.where(s.rows("questions"), "question_eventid", eventId)) {
            JsonObject q = e.getAsJsonObject();
            String status = EventServer.str(q, "question_questionstatus");
            boolean isModerated = status.equals("approved") || status.equals("senttospeaker") || status.equals("denied")
                    || "1".equals(EventServer.str(q, "question_isanswered"));
            boolean own = !blank(registrantId) && registrantId.equals(EventServer.str(q, "question_registrantid"));
            if (!"0".equals(EventServer.str(q, "question_isdeleted"))
                    || (!blank(p.get("sessionid")) && !p.get("sessionid").equals(EventServer.str(q, "question_sessionid")))
                    || (!blank(p.get("speakerid")) && !p.get("speakerid").equals(EventServer.str(q, "question_speakerid")))
                    || (moderatedOnly && !isModerated)
                    || (moderating && !staff && !own && !(isModerated && !status.equals("denied")))) {
                continue;
            }
            JsonObject row = q.deepCopy();
            String id = EventServer.str(q, "question_questionid");
            row.addProperty("like_count", String.valueOf(count(s, id, "like")));
            row.addProperty("dislike_count", String.valueOf(count(s, id, "dislike")));
            JsonObject mine = voteOf(s, id, voter);
            row.add("like_dislike", mine == null ? com.google.gson.JsonNull.INSTANCE : mine.get("vote"));
            row.addProperty("registrant_id", EventServer.str(q, "question_registrantid"));
            found.add(row);
        }
        boolean popular = "popular".equals(p.get("viewtype"));
        found.sort((a, b) -> {
            if (popular) {
                int byVotes = Integer.compare(popularity(b), popularity(a));
                if (byVotes != 0) {
                    return byVotes;
                }
            }
            return EventServer.str(b, "question_timestampcreated").compareTo(EventServer.str(a, "question_timestampcreated"));
        });
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(p.getOrDefault("limit", "10"));
        JsonArray page = new JsonArray();
        JsonObject registrants = new JsonObject();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
            JsonObject q = found.get(i);
            page.add(q);
            JsonObject reg = registrantRow(s, EventServer.str(q, "question_registrantid"));
            if (reg != null && !"1".equals(EventServer.str(q, "question_anonymous"))) {
                JsonObject r = new JsonObject();
                for (String column : new String[] {"id", "external_id", "eventid", "scancode", "name", "firstname", "imageurl", "email", "company"}) {
                    r.addProperty("registrant_" + column, EventServer.str(reg, column));
                }
                registrants.add(EventServer.str(reg, "id"), r);
            }
        }
        JsonObject data = new JsonObject();
        data.add("question", page);
        data.add("registrant", registrants);
        return EventServer.ok(data);
    }

    private static int popularity(JsonObject q) {
        return Integer.parseInt(EventServer.str(q, "like_count")) - Integer.parseInt(EventServer.str(q, "dislike_count"));
    }

    /** question/add: a question to a session and/or speaker; pending when the event moderates. */
    static String addQuestion(EventServer s, Map<String, String> p) {
        String eventId = p.get("eventid");
        if (s.first("events", "id", eventId) == null) {
            return EventServer.error("400", "Unknown event.");
        }
        if (blank(p.get("description"))) {
            return EventServer.error("400", "The question is empty.");
        }
        if (blank(p.get("sessionid")) && blank(p.get("speakerid"))) {
            return EventServer.error("400", "No session or speaker.");
        }
        String registrantId = registrant(s, p, "registrant");
        JsonObject reg = registrantRow(s, registrantId);
        boolean anonymous = "1".equals(p.get("anonymous"));
        String name = p.get("askbyname");
        String company = p.get("askbycompany");
        if (!anonymous && reg != null) {
            name = (blank(EventServer.str(reg, "firstname")) ? "" : EventServer.str(reg, "firstname") + " ") + EventServer.str(reg, "name");
            company = EventServer.str(reg, "company");
        }
        JsonObject q = new JsonObject();
        String id = nextId(s);
        q.addProperty("question_questionid", id);
        q.addProperty("question_eventid", eventId);
        q.addProperty("question_sessionid", blank(p.get("sessionid")) ? "" : p.get("sessionid"));
        q.addProperty("question_speakerid", blank(p.get("speakerid")) ? "" : p.get("speakerid"));
        q.addProperty("question_registrantid", blank(registrantId) ? "" : registrantId);
        q.addProperty("question_askedbyname", anonymous || blank(name) ? "" : name);
        q.addProperty("question_askedbycompany", anonymous || blank(company) ? "" : company);
        q.addProperty("question_description", p.get("description"));
        q.addProperty("question_answer", "");
        q.addProperty("question_answeredtimestamp", "");
        q.addProperty("question_anonymous", anonymous ? "1" : "0");
        q.addProperty("question_isanswered", "0");
        q.addProperty("question_isdeleted", "0");
        q.addProperty("question_questionstatus", moderation(s, eventId).equals("none") ? "approved" : "pending");
        q.addProperty("question_showonexternalscreen", "0");
        q.addProperty("question_sortorder", "0");
        q.addProperty("question_timestampcreated", now());
        s.rows("questions").add(q);
        JsonObject data = new JsonObject();
        data.addProperty("questionid", id);
        return EventServer.ok(data);
    }

    private static String nextId(EventServer s) {
        long max = 0;
        for (JsonElement e : s.rows("questions")) {
            max = Math.max(max, Long.parseLong(EventServer.str(e.getAsJsonObject(), "question_questionid")));
        }
        return String.valueOf(max + 1);
    }

    /** addlike/removelike/adddislike/removedislike: one vote per voter; a new vote replaces the other kind. */
    static String vote(EventServer s, Map<String, String> p, String kind, boolean add) {
        JsonObject q = question(s, p);
        if (q == null) {
            return EventServer.error("404", "Question not found.");
        }
        String id = EventServer.str(q, "question_questionid");
        String voter = voter(s, p);
        JsonObject mine = voteOf(s, id, voter);
        if (mine != null && (add || kind.equals(EventServer.str(mine, "vote")))) {
            s.rows("questionvotes").remove(mine);
        }
        if (add) {
            JsonObject v = new JsonObject();
            v.addProperty("questionid", id);
            v.addProperty("voter", voter);
            v.addProperty("vote", kind);
            s.rows("questionvotes").add(v);
        }
        JsonObject data = new JsonObject();
        data.addProperty("questionid", id);
        data.addProperty("registrant", voter);
        data.addProperty("likecount", String.valueOf(count(s, id, "like")));
        data.addProperty("dislikecount", String.valueOf(count(s, id, "dislike")));
        return EventServer.ok(data);
    }

    /** Staff actions are refused to attendees. */
    private static String staffOnly(EventServer s, Map<String, String> p) {
        return staffOnly(s, p, "HASH_SALT_PLACEHOLDER");
    }

    private static String staffOnly(EventServer s, Map<String, String> p, String salt) {
        return role(s, registrant(s, p, "registrant", salt)).equals("attendee") ? EventServer.error("403", "Not allowed.") : null;
    }

    static String status(EventServer s, Map<String, String> p, String status) {
        JsonObject q = question(s, p);
        String refused = staffOnly(s, p);
        if (refused != null || q == null) {
            return refused != null ? refused : EventServer.error("404", "Question not found.");
        }
        q.addProperty("question_questionstatus", status);
        JsonObject data = new JsonObject();
        data.addProperty("questionid", EventServer.str(q, "question_questionid"));
        data.addProperty("questionstatus", status);
        return EventServer.ok(data);
    }

    static String answered(EventServer s, Map<String, String> p, String answered) {
        JsonObject q = question(s, p);
        String refused = staffOnly(s, p);
        if (refused != null || q == null) {
            return refused != null ? refused : EventServer.error("404", "Question not found.");
        }
        q.addProperty("question_isanswered", answered);
        JsonObject data = new JsonObject();
        data.addProperty("questionid", EventServer.str(q, "question_questionid"));
        data.addProperty("isanswered", answered);
        return EventServer.ok(data);
    }

    static String external(EventServer s, Map<String, String> p, String shown) {
        JsonObject q = question(s, p);
        String refused = staffOnly(s, p);
        if (refused != null || q == null) {
            return refused != null ? refused : EventServer.error("404", "Question not found.");
        }
        q.addProperty("question_showonexternalscreen", shown);
        JsonObject data = new JsonObject();
        data.addProperty("questionid", EventServer.str(q, "question_questionid"));
        return EventServer.ok(data);
    }

    /** question/answer: the answer text marks the question answered; answer and time come back beside data. */
    static String answer(EventServer s, Map<String, String> p) {
        JsonObject q = question(s, p);
        // the answer call signs with its own salt (AnswerQuestionFragment)
        String refused = staffOnly(s, p, "YOUR_API_SALT");
        if (refused != null || q == null) {
            return refused != null ? refused : EventServer.error("404", "Question not found.");
        }
        if (blank(p.get("answer"))) {
            return EventServer.error("400", "The answer is empty.");
        }
        String time = now();
        q.addProperty("question_answer", p.get("answer"));
        q.addProperty("question_isanswered", "1");
        q.addProperty("question_answeredtimestamp", time);
        JsonObject data = new JsonObject();
        data.addProperty("questionid", EventServer.str(q, "question_questionid"));
        data.addProperty("isanswered", "1");
        JsonObject out = new com.google.gson.JsonParser().parse(EventServer.ok(data)).getAsJsonObject();
        out.addProperty("answer", p.get("answer"));
        out.addProperty("answeredtimestamp", time);
        return out.toString();
    }

    static String delete(EventServer s, Map<String, String> p) {
        JsonObject q = question(s, p);
        String refused = staffOnly(s, p);
        if (refused != null || q == null) {
            return refused != null ? refused : EventServer.error("404", "Question not found.");
        }
        q.addProperty("question_isdeleted", "1");
        JsonObject data = new JsonObject();
        data.addProperty("questionid", EventServer.str(q, "question_questionid"));
        return EventServer.ok(data);
    }

    /** "sessionid" or "speakerid" of a rating request, as the rr_ column and its value. */
    private static String[] target(Map<String, String> p) {
        return !blank(p.get("sessionid")) ? new String[] {"rr_sessionid", p.get("sessionid")}
                : !blank(p.get("speakerid")) ? new String[] {"rr_speakerid", p.get("speakerid")} : null;
    }

    private static List<JsonObject> ratingsOf(EventServer s, Map<String, String> p, String[] target) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : EventServer.where(s.rows("ratingreviews"), "rr_eventid", p.get("eventid"))) {
            if (target[1].equals(EventServer.str(e.getAsJsonObject(), target[0]))) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** The rater's own entry: by registrant when logged in, else by device. */
    private static boolean mine(JsonObject r, String registrantId, String udid) {
        return !blank(registrantId) ? registrantId.equals(EventServer.str(r, "rr_registrantid"))
                : !blank(udid) && udid.equals(EventServer.str(r, "rr_udid")) && blank(EventServer.str(r, "rr_registrantid"));
    }

    /** rating/add: one rating or review per rater and item; pending when the item's kind is moderated. */
    static String addRating(EventServer s, Map<String, String> p) {
        String[] target = target(p);
        JsonObject settings = s.first("ratingsnreviewssettings", "eventid", p.get("eventid"));
        if (target == null || settings == null) {
            return EventServer.error("400", "Nothing to rate.");
        }
        if (blank(p.get("score")) && blank(p.get("review"))) {
            return EventServer.error("400", "No rating or review.");
        }
        String registrantId = p.get("registrantid");
        for (JsonObject r : ratingsOf(s, p, target)) {
            if (mine(r, registrantId, p.get("udid"))) {
                return EventServer.error("400", "Already rated.");
            }
        }
        String review = "";
        if (!blank(p.get("review"))) {
            try {
                review = URLDecoder.decode(p.get("review"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                review = p.get("review");
            }
        }
        boolean moderated = "1".equals(EventServer.str(settings, target[0].equals("rr_sessionid") ? "sessionmoderation" : "speakermoderation"));
        JsonObject r = new JsonObject();
        long max = 0;
        for (JsonElement e : s.rows("ratingreviews")) {
            max = Math.max(max, Long.parseLong(EventServer.str(e.getAsJsonObject(), "rr_id")));
        }
        r.addProperty("rr_id", String.valueOf(max + 1));
        r.addProperty("rr_eventid", p.get("eventid"));
        r.addProperty("rr_sessionid", target[0].equals("rr_sessionid") ? target[1] : "");
        r.addProperty("rr_speakerid", target[0].equals("rr_speakerid") ? target[1] : "");
        r.addProperty("rr_registrantid", blank(registrantId) ? "" : registrantId);
        r.addProperty("rr_udid", blank(p.get("udid")) ? "" : p.get("udid"));
        r.addProperty("rr_score", blank(p.get("score")) ? "" : p.get("score"));
        r.addProperty("rr_review", review);
        r.addProperty("rr_anonymous", "1".equals(p.get("anonymous")) ? "1" : "0");
        r.addProperty("rr_ratingreviewstatus", moderated && !review.isEmpty() ? "pending" : "approved");
        r.addProperty("rr_timestampcreated", now());
        s.rows("ratingreviews").add(r);
        JsonObject data = new JsonObject();
        data.addProperty("id", EventServer.str(r, "rr_id"));
        return EventServer.ok(data);
    }

    /** rating/results: average and count of the scores, the count per star, and the rater's own. */
    static String results(EventServer s, Map<String, String> p) {
        String[] target = target(p);
        if (target == null) {
            return EventServer.error("400", "Nothing to rate.");
        }
        int[] stars = new int[6];
        double sum = 0;
        int n = 0;
        String own = "0";
        String ownStatus = "";
        for (JsonObject r : ratingsOf(s, p, target)) {
            String score = EventServer.str(r, "rr_score");
            if (mine(r, p.get("registrantid"), p.get("udid"))) {
                own = blank(score) ? "0" : score;
                ownStatus = EventServer.str(r, "rr_ratingreviewstatus");
            }
            if (!blank(score)) {
                double v = Double.parseDouble(score);
                sum += v;
                n++;
                stars[Math.max(1, Math.min(5, (int) Math.round(v)))]++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("averagerating", n == 0 ? "0" : String.format(Locale.ENGLISH, "%.1f", sum / n));
        data.addProperty("numberofrates", String.valueOf(n));
        data.addProperty("ownrating", own);
        for (int i = 1; i <= 5; i++) {
            data.addProperty("rated_" + i, String.valueOf(stars[i]));
        }
        data.addProperty("ratingstatus", ownStatus);
        return EventServer.ok(data);
    }

    /** rating/reviews: the rater's own entry when a registrant or device is named, else every review. */
    static String reviews(EventServer s, Map<String, String> p) {
        String[] target = target(p);
        if (target == null) {
            return EventServer.error("400", "Nothing to rate.");
        }
        boolean own = !blank(p.get("registrantid")) || !blank(p.get("udid"));
        JsonArray data = new JsonArray();
        for (JsonObject r : ratingsOf(s, p, target)) {
            if (own ? !mine(r, p.get("registrantid"), p.get("udid")) : blank(EventServer.str(r, "rr_review"))) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.add("ratings", r);
            JsonObject reg = "1".equals(EventServer.str(r, "rr_anonymous")) ? null : registrantRow(s, EventServer.str(r, "rr_registrantid"));
            JsonObject registrant = new JsonObject();
            if (reg != null) {
                registrant.addProperty("reg_barcode", EventServer.str(reg, "scancode"));
                registrant.addProperty("reg_company", EventServer.str(reg, "company"));
                registrant.addProperty("reg_country", EventServer.str(reg, "country"));
                registrant.addProperty("reg_email", EventServer.str(reg, "email"));
                registrant.addProperty("reg_external_id", EventServer.str(reg, "external_id"));
                registrant.addProperty("reg_firstname", EventServer.str(reg, "firstname"));
                registrant.addProperty("reg_name", EventServer.str(reg, "name"));
            }
            item.add("registrant", registrant);
            data.add(item);
        }
        return EventServer.ok(data);
    }
}

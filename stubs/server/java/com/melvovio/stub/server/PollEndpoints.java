/*
 * Part of the server stand-in (see EventServer): live polls. Polls ("votingpolls", with nested
 * "participants"), their questions and options come from the data file; every vote the app sends is
 * kept in "votingpollanswers" (votingpollid, votingpollquestionid, votingpollquestionanswerid, udid),
 * and the vote counts and results are computed from those rows.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class PollEndpoints {

    private PollEndpoints() {
    }

    static void register(EventServer s) {
        s.endpoints.put("voting/listpolls", p -> listPolls(s, p));
        s.endpoints.put("voting/getpoll", p -> getPoll(s, p));
        s.endpoints.put("voting/answerpollquestion", p -> answer(s, p));
        s.endpoints.put("voting/votingpollresults", p -> results(s, p));
    }

    /** The event's polls, each with pollcount (devices that voted) and isvotesubmitted for the asking device. */
    static String listPolls(EventServer s, Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("votingpolls"), "eventid", p.get("eventid"))) {
            out.add(withCounts(s, e.getAsJsonObject(), p.get("udid")));
        }
        return EventServer.ok(out);
    }

    /** One poll: its details and its questions with options, each question marked answered by this device or not. */
    static String getPoll(EventServer s, Map<String, String> p) {
        JsonObject poll = s.first("votingpolls", "id", p.get("pollid"));
        if (poll == null || !String.valueOf(p.get("eventid")).equals(EventServer.str(poll, "eventid"))) {
            return EventServer.error("404", "voting_alert_message_unknown_poll");
        }
        JsonArray questions = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("votingpollquestions"), "votingpollid", p.get("pollid"))) {
            JsonObject question = e.getAsJsonObject().deepCopy();
            String questionId = EventServer.str(question, "id");
            question.addProperty("isanswered", votes(s, "votingpollquestionid", questionId, p.get("udid")) > 0 ? "1" : "0");
            question.add("options", EventServer.where(s.rows("votingpollquestionoptions"), "votingpollquestionid", questionId));
            questions.add(question);
        }
        JsonObject data = new JsonObject();
        data.add("polldetails", withCounts(s, poll, p.get("udid")));
        data.add("questiondata", questions);
        return EventServer.ok(data);
    }

    /** Keeps the device's vote for an option of the question, while the poll is open and (unless it allows more) not yet answered. */
    static String answer(EventServer s, Map<String, String> p) {
        JsonObject poll = s.first("votingpolls", "id", p.get("votingpollid"));
        JsonObject question = s.first("votingpollquestions", "id", p.get("votingpollquestionid"));
        JsonObject option = s.first("votingpollquestionoptions", "id", p.get("votingpollquestionanswerid"));
        String udid = p.get("udid");
        if (poll == null || question == null || option == null || udid == null || udid.isEmpty()
                || !EventServer.str(poll, "id").equals(EventServer.str(question, "votingpollid"))
                || !EventServer.str(question, "id").equals(EventServer.str(option, "votingpollquestionid"))) {
            return EventServer.error("400", "general_alert_message_something_wrong");
        }
        if (!isOpen(poll)) {
            return EventServer.error("400", "voting_alert_message_poll_closed");
        }
        if (!"1".equals(EventServer.str(poll, "allowmultiplesubmission"))
                && votes(s, "votingpollquestionid", EventServer.str(question, "id"), udid) > 0) {
            return EventServer.error("400", "voting_alert_message_already_voted");
        }
        JsonObject vote = new JsonObject();
        vote.addProperty("id", s.nextId("votingpollanswers"));
        vote.addProperty("votingpollid", EventServer.str(poll, "id"));
        vote.addProperty("votingpollquestionid", EventServer.str(question, "id"));
        vote.addProperty("votingpollquestionanswerid", EventServer.str(option, "id"));
        vote.addProperty("udid", udid);
        s.rows("votingpollanswers").add(vote);
        return EventServer.ok(vote);
    }

    /** Per question: the number of votes, and per option its votes and share of them ("66.7%", "50%"). */
    static String results(EventServer s, Map<String, String> p) {
        JsonObject poll = s.first("votingpolls", "id", p.get("votingpollid"));
        if (poll == null || !"1".equals(EventServer.str(poll, "showresultsinapp"))) {
            return EventServer.error("400", "general_alert_message_something_wrong");
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("votingpollquestions"), "votingpollid", p.get("votingpollid"))) {
            String questionId = EventServer.str(e.getAsJsonObject(), "id");
            int total = votes(s, "votingpollquestionid", questionId, null);
            JsonArray options = new JsonArray();
            for (JsonElement o : EventServer.where(s.rows("votingpollquestionoptions"), "votingpollquestionid", questionId)) {
                JsonObject option = o.getAsJsonObject().deepCopy();
                int count = votes(s, "votingpollquestionanswerid", EventServer.str(option, "id"), null);
                double share = total == 0 ? 0 : Math.round(count * 1000.0 / total) / 10.0;
                option.addProperty("answervotecount", String.valueOf(count));
                option.addProperty("percentage", (share == Math.floor(share) ? String.valueOf((long) share) : String.valueOf(share)) + "%");
                options.add(option);
            }
            JsonObject question = new JsonObject();
            question.addProperty("questionid", questionId);
            question.addProperty("question", EventServer.str(e.getAsJsonObject(), "name"));
            question.addProperty("votingpollid", p.get("votingpollid"));
            question.addProperty("questionvotecount", String.valueOf(total));
            question.add("options", options);
            out.add(question);
        }
        return EventServer.ok(out);
    }

    static JsonObject withCounts(EventServer s, JsonObject poll, String udid) {
        JsonObject out = poll.deepCopy();
        Set<String> voters = new HashSet<>();
        for (JsonElement e : EventServer.where(s.rows("votingpollanswers"), "votingpollid", EventServer.str(poll, "id"))) {
            voters.add(EventServer.str(e.getAsJsonObject(), "udid"));
        }
        out.addProperty("pollcount", String.valueOf(voters.size()));
        out.addProperty("isvotesubmitted", voters.contains(udid) ? "1" : "0");
        return out;
    }

    /** Votes whose column has the value, of one device when udid is given. */
    static int votes(EventServer s, String column, String value, String udid) {
        int n = 0;
        for (JsonElement e : EventServer.where(s.rows("votingpollanswers"), column, value)) {
            if (udid == null || udid.equals(EventServer.str(e.getAsJsonObject(), "udid"))) {
                n++;
            }
        }
        return n;
    }

    /** Active, and now inside its window (times in UTC); an all-zero bound means no window. */
    static boolean isOpen(JsonObject poll) {
        if ("0".equals(EventServer.str(poll, "isactive"))) {
            return false;
        }
        String from = EventServer.str(poll, "scheduledfromtimestamp");
        String to = EventServer.str(poll, "scheduledtotimestamp");
        if ("0000-00-00 00:00:00".equals(from) || "0000-00-00 00:00:00".equals(to)) {
            return true;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long now = System.currentTimeMillis();
            return format.parse(from).getTime() <= now && now < format.parse(to).getTime();
        } catch (ParseException e) {
            return false;
        }
    }

    /** For tests: the votes the stand-in keeps. */
    public static JsonArray votes(EventServer s) {
        return s.rows("votingpollanswers");
    }

    /** For tests: the stored poll row. */
    public static JsonObject poll(EventServer s, String id) {
        return s.first("votingpolls", "id", id);
    }
}

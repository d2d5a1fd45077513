/*
 * Part of the server stand-in (see EventServer): the activity feed v1 (posts, comments, likes),
 * the leaderboards and the scavenger hunt. Posts, likes and scans are kept in the
 * tables feedposts, feedlikes and scavengerhunt_scans; the scores are counted from them.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class FeedEndpoints {

    static final int POST_POINTS = 10, COMMENT_POINTS = 5, LIKE_POINTS = 2, SCAN_POINTS = 20;

    private final EventServer s;

    private FeedEndpoints(EventServer s) {
        this.s = s;
    }

    static void register(EventServer s) {
        FeedEndpoints f = new FeedEndpoints(s);
        s.endpoints.put("activity/getPosts", f::getPosts);
        s.endpoints.put("activity/addPost", f::addPost);
        s.endpoints.put("activity/addLike", p -> f.setLike(p, true));
        s.endpoints.put("activity/removeLike", p -> f.setLike(p, false));
        s.endpoints.put("activity/getLeaderBoard", f::userScores);
        s.endpoints.put("leaderboard/getresults", f::results);
        s.endpoints.put("registrant/get", f::registrant);
        s.endpoints.put("scavengerhunt/add", f::scan);
    }

    /** A table of the store, for tests that look at or undo what a job stored. */
    public static JsonArray table(EventServer s, String name) {
        return s.rows(name);
    }

    /** The registrant whose email is the login sent with the request, or null. */
    private JsonObject user(Map<String, String> p) {
        String login = p.get("login");
        for (JsonElement e : s.rows("registrant")) {
            if (login != null && login.equalsIgnoreCase(EventServer.str(e.getAsJsonObject(), "email"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** activity/getPosts: the replies of parentpostid, or the top-level posts of sessionid, or of the event. */
    String getPosts(Map<String, String> p) {
        JsonObject user = user(p);
        String parent = p.get("parentpostid"), session = p.get("sessionid");
        JsonArray out = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("feedposts"), "eventid", p.get("eventid"))) {
            JsonObject row = e.getAsJsonObject();
            boolean match = parent != null ? parent.equals(EventServer.str(row, "parentpostid"))
                    : EventServer.str(row, "parentpostid") == null
                    && (session == null ? EventServer.str(row, "sessionid") == null : session.equals(EventServer.str(row, "sessionid")));
            if (match) {
                out.add(post(row, user));
            }
        }
        return EventServer.ok(out);
    }

    private JsonObject post(JsonObject row, JsonObject user) {
        String id = EventServer.str(row, "id");
        JsonObject post = new JsonObject();
        post.addProperty("id", id);
        post.addProperty("postid", id);
        for (String column : new String[] {"parentpostid", "sessionid", "eventid", "text", "url", "type", "timestampcreated"}) {
            if (row.has(column)) {
                post.add(column, row.get(column));
            }
        }
        post.addProperty("source", "activityfeed");
        JsonArray likes = EventServer.where(s.rows("feedlikes"), "postid", id);
        post.addProperty("numberoflikes", String.valueOf(likes.size()));
        post.addProperty("numberofcomments", String.valueOf(EventServer.where(s.rows("feedposts"), "parentpostid", id).size()));
        post.addProperty("liked", user != null && EventServer.where(likes, "attendeeid", EventServer.str(user, "id")).size() > 0 ? "1" : "0");
        JsonObject person = s.first("registrant", "id", EventServer.str(row, "attendeeid"));
        JsonObject author = new JsonObject();
        author.addProperty("attendeeid", EventServer.str(row, "attendeeid"));
        author.addProperty("username", EventServer.str(person, "email"));
        author.addProperty("firstname", EventServer.str(person, "firstname"));
        author.addProperty("name", EventServer.str(person, "name"));
        author.addProperty("imageurl", "".equals(EventServer.str(person, "imageurl")) ? "null" : EventServer.str(person, "imageurl"));
        post.add("author", author);
        return post;
    }

    /** activity/addPost: stores the logged-in user's post, session post or comment. */
    String addPost(Map<String, String> p) {
        JsonObject user = user(p);
        String text = p.get("text");
        if (user == null) {
            return EventServer.error("401", "Not logged in");
        }
        if (text == null || text.trim().isEmpty()) {
            return EventServer.error("400", "Empty post");
        }
        String parent = p.get("parentpostid");
        if (parent != null && s.first("feedposts", "id", parent) == null) {
            return EventServer.error("404", "Unknown post " + parent);
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", s.nextId("feedposts"));
        row.addProperty("eventid", p.get("eventid"));
        if (parent != null) {
            row.addProperty("parentpostid", parent);
        }
        if (p.get("sessionid") != null) {
            row.addProperty("sessionid", p.get("sessionid"));
        }
        row.addProperty("attendeeid", EventServer.str(user, "id"));
        row.addProperty("type", "text");
        row.addProperty("text", text.trim());
        row.addProperty("url", "");
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        row.addProperty("timestampcreated", gmt.format(new Date()));
        s.rows("feedposts").add(row);
        return EventServer.ok(post(row, user));
    }

    /** activity/addLike and activity/removeLike: one like per user and post. */
    String setLike(Map<String, String> p, boolean add) {
        JsonObject user = user(p);
        String postId = p.get("postid");
        if (user == null) {
            return EventServer.error("401", "Not logged in");
        }
        if (s.first("feedposts", "id", postId) == null) {
            return EventServer.error("404", "Unknown post " + postId);
        }
        JsonArray likes = s.rows("feedlikes");
        JsonObject mine = null;
        for (JsonElement e : EventServer.where(likes, "postid", postId)) {
            if (EventServer.str(user, "id").equals(EventServer.str(e.getAsJsonObject(), "attendeeid"))) {
                mine = e.getAsJsonObject();
            }
        }
        if (add && mine == null) {
            JsonObject like = new JsonObject();
            like.addProperty("postid", postId);
            like.addProperty("attendeeid", EventServer.str(user, "id"));
            like.addProperty("eventid", p.get("eventid"));
            likes.add(like);
        } else if (!add && mine != null) {
            likes.remove(mine);
        }
        return EventServer.ok(post(s.first("feedposts", "id", postId), user));
    }

    /** The event's registrants with their points, most points first. */
    private List<JsonObject> ranking(String eventId) {
        List<JsonObject> ranked = new ArrayList<>();
        JsonArray posts = EventServer.where(s.rows("feedposts"), "eventid", eventId);
        JsonArray likes = EventServer.where(s.rows("feedlikes"), "eventid", eventId);
        JsonArray scans = EventServer.where(s.rows("scavengerhunt_scans"), "eventid", eventId);
        for (JsonElement e : EventServer.where(s.rows("registrant"), "eventid", eventId)) {
            JsonObject r = e.getAsJsonObject();
            String id = EventServer.str(r, "id");
            int points = 0;
            for (JsonElement post : EventServer.where(posts, "attendeeid", id)) {
                points += post.getAsJsonObject().has("parentpostid") ? COMMENT_POINTS : POST_POINTS;
            }
            points += LIKE_POINTS * EventServer.where(likes, "attendeeid", id).size();
            for (JsonElement scan : scans) {
                JsonObject sc = scan.getAsJsonObject();
                JsonObject scanner = s.first("appusers", "userid", EventServer.str(sc, "userid"));
                if (scanner != null && id.equals(EventServer.str(scanner, "userregistrantid")) || String.valueOf(EventServer.str(sc, "email")).equalsIgnoreCase(EventServer.str(r, "email"))) {
                    points += SCAN_POINTS;
                }
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            entry.addProperty("firstname", EventServer.str(r, "firstname"));
            entry.addProperty("name", EventServer.str(r, "name"));
            entry.addProperty("email", EventServer.str(r, "email"));
            entry.addProperty("imageurl", EventServer.str(r, "imageurl"));
            entry.addProperty("points", points);
            ranked.add(entry);
        }
        ranked.sort((a, b) -> b.get("points").getAsInt() - a.get("points").getAsInt());
        return ranked;
    }

    /** activity/getLeaderBoard: every attendee's score (v1). */
    String userScores(Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonObject r : ranking(p.get("eventid"))) {
            JsonObject score = new JsonObject();
            score.addProperty("attendeeid", EventServer.str(r, "id"));
            score.addProperty("score", String.valueOf(r.get("points").getAsInt()));
            score.addProperty("username", EventServer.str(r, "email"));
            score.addProperty("firstname", EventServer.str(r, "firstname"));
            score.addProperty("name", EventServer.str(r, "name"));
            score.addProperty("imageurl", EventServer.str(r, "imageurl"));
            out.add(score);
        }
        return EventServer.ok(out);
    }

    /**
     * leaderboard/getresults: positions 1 to 3, then the page after offset (at most limit rows);
     * without an offset the whole ranking.
     */
    String results(Map<String, String> p) {
        List<JsonObject> ranked = ranking(p.get("eventid"));
        int offset = p.containsKey("offset") ? Math.max(3, Integer.parseInt(p.get("offset"))) : 0;
        int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : ranked.size();
        JsonArray out = new JsonArray();
        for (int i = 0; i < ranked.size(); i++) {
            if (i < 3 || (i >= offset && i < offset + limit)) {
                JsonObject r = ranked.get(i);
                JsonObject entry = new JsonObject();
                entry.addProperty("registrantid", EventServer.str(r, "id"));
                entry.addProperty("firstname", EventServer.str(r, "firstname"));
                entry.addProperty("name", EventServer.str(r, "name"));
                entry.addProperty("imageurl", EventServer.str(r, "imageurl"));
                entry.addProperty("points", String.valueOf(r.get("points").getAsInt()));
                entry.addProperty("position", String.valueOf(i + 1));
                out.add(entry);
            }
        }
        return EventServer.ok(out);
    }

    /** registrant/get: one registrant of the event. */
    String registrant(Map<String, String> p) {
        for (JsonElement e : EventServer.where(s.rows("registrant"), "eventid", p.get("eventid"))) {
            if (EventServer.str(e.getAsJsonObject(), "id").equals(p.get("registrantid"))) {
                return EventServer.ok(e);
            }
        }
        return EventServer.error("404", "Unknown registrant");
    }

    /** scavengerhunt/add: keeps one scan per request id of a catalog item of the event; replies "succes". */
    String scan(Map<String, String> p) {
        JsonObject item = s.first("catalog", "id", p.get("catalogid"));
        if (item == null || !EventServer.str(item, "eventid").equals(p.get("eventid"))) {
            return "unknown item";
        }
        if (s.first("scavengerhunt_scans", "id", p.get("id")) == null) {
            JsonObject row = new JsonObject();
            for (String column : new String[] {"id", "appid", "eventid", "userid", "email", "catalogid"}) {
                row.addProperty(column, p.get(column));
            }
            s.rows("scavengerhunt_scans").add(row);
        }
        return "succes";
    }
}

/*
 * Part of the server stand-in (see EventServer): the activity feed v2 with topics (channels),
 * posts with mentions, comments, likes and the registrant search for mentions. Posts, likes and
 * topic subscriptions are kept in the tables feed2posts, feed2likes and feed2subscriptions;
 * the topics are the rows of activityfeedchannels. A post of a moderated event is kept as
 * "pending" and shown to nobody. The pictures of picture posts are kept and served under
 * /feed2/images/.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Feed2Endpoints {

    private final EventServer s;
    /** The pictures of picture posts by post id, as the app uploaded them. */
    private final Map<String, byte[]> images = new HashMap<>();

    private Feed2Endpoints(EventServer s) {
        this.s = s;
    }

    static void register(EventServer s) {
        Feed2Endpoints f = new Feed2Endpoints(s);
        s.endpoints.put("activityFeedChannel/listChannels", f::listChannels);
        s.endpoints.put("activityFeedChannel/subscribe", p -> f.subscribe(p, true));
        s.endpoints.put("activityFeedChannel/unsubscribe", p -> f.subscribe(p, false));
        s.endpoints.put("activityFeed/listPosts", f::listPosts);
        s.endpoints.put("activityFeed/getPost", f::getPost);
        s.endpoints.put("activityFeed/listcomments", f::listComments);
        s.endpoints.put("activityFeed/addPost", f::addPost);
        s.endpoints.put("activityFeed/addComment", f::addPost);
        s.endpoints.put("activityFeed/addlike", p -> f.like(p, true));
        s.endpoints.put("activityFeed/removelike", p -> f.like(p, false));
        s.endpoints.put("activityFeed/likeby", f::likedBy);
        s.endpoints.put("registrant/search", f::searchRegistrants);
        s.contexts.put("/feed2/images/", f::image);
    }

    /** A table of the store, for tests that look at or undo what a job stored. */
    public static JsonArray table(EventServer s, String name) {
        return s.rows(name);
    }

    /** The registrant of the request: registrantid, else the one whose email is the login. */
    private JsonObject user(Map<String, String> p) {
        JsonObject byId = s.first("registrant", "id", p.get("registrantid"));
        if (byId != null || p.get("login") == null) {
            return byId;
        }
        for (JsonElement e : s.rows("registrant")) {
            if (p.get("login").equalsIgnoreCase(EventServer.str(e.getAsJsonObject(), "email"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String userId(JsonObject user) {
        return user == null ? null : EventServer.str(user, "id");
    }

    private JsonObject subscription(String eventId, String channelId, String registrantId) {
        for (JsonElement e : EventServer.where(s.rows("feed2subscriptions"), "eventid", eventId)) {
            JsonObject row = e.getAsJsonObject();
            if (channelId.equals(EventServer.str(row, "channelid")) && registrantId.equals(EventServer.str(row, "registrantid"))) {
                return row;
            }
        }
        return null;
    }

    /** activityFeedChannel/listChannels: the event's topics, subscribed "1" for the registrant's. */
    String listChannels(Map<String, String> p) {
        String registrantId = userId(user(p));
        JsonArray out = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("activityfeedchannels"), "eventid", p.get("eventid"))) {
            JsonObject topic = e.getAsJsonObject().deepCopy();
            boolean mine = registrantId != null && subscription(p.get("eventid"), EventServer.str(topic, "id"), registrantId) != null;
            topic.addProperty("registrantid", registrantId == null ? "" : registrantId);
            topic.addProperty("subscribed", mine ? "1" : "0");
            out.add(topic);
        }
        return EventServer.ok(out);
    }

    /** activityFeedChannel/subscribe and unsubscribe: subscribed is "1" when the store changed. */
    String subscribe(Map<String, String> p, boolean add) {
        String registrantId = userId(user(p));
        String channelId = p.get("activityfeedchannelid");
        if (registrantId == null) {
            return EventServer.error("401", "Not logged in");
        }
        JsonObject topic = s.first("activityfeedchannels", "id", channelId);
        if (topic == null || !EventServer.str(topic, "eventid").equals(p.get("eventid"))) {
            return EventServer.error("404", "Unknown topic " + channelId);
        }
        JsonObject row = subscription(p.get("eventid"), channelId, registrantId);
        boolean changed = add ? row == null : row != null;
        if (changed && add) {
            row = new JsonObject();
            row.addProperty("eventid", p.get("eventid"));
            row.addProperty("channelid", channelId);
            row.addProperty("registrantid", registrantId);
            s.rows("feed2subscriptions").add(row);
        } else if (changed) {
            s.rows("feed2subscriptions").remove(row);
        }
        JsonObject data = new JsonObject();
        data.addProperty("activityfeedchannelid", channelId);
        data.addProperty("subscribed", changed ? "1" : "0");
        return EventServer.ok(data);
    }

    private static boolean yes(Map<String, String> p, String flag) {
        return !"no".equals(p.get(flag));
    }

    private boolean visible(JsonObject row) {
        return !"pending".equals(EventServer.str(row, "status"));
    }

    /**
     * activityFeed/listPosts: the top-level posts of the topic (or those without a topic), of the
     * sources asked for, with the hashtag if one is given; newest first, or most liked first for
     * "mostpopular"; one page from offset.
     */
    String listPosts(Map<String, String> p) {
        JsonObject user = user(p);
        String channel = p.get("activityfeedchannelid");
        String hashtag = p.get("hashtag");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : EventServer.where(s.rows("feed2posts"), "eventid", p.get("eventid"))) {
            JsonObject row = e.getAsJsonObject();
            String source = EventServer.str(row, "sourcetype");
            boolean inChannel = channel == null ? EventServer.str(row, "channelid") == null : channel.equals(EventServer.str(row, "channelid"));
            boolean tagged = hashtag == null || java.net.URLDecoder.decode(String.valueOf(EventServer.str(row, "text")), java.nio.charset.StandardCharsets.UTF_8).toLowerCase(Locale.ENGLISH)
                    .matches("(?s).*#" + java.util.regex.Pattern.quote(hashtag.toLowerCase(Locale.ENGLISH)) + "\\b.*");
            if (EventServer.str(row, "parentpostid") == null && visible(row) && (hashtag != null || inChannel) && tagged
                    && yes(p, source + "posts")) {
                found.add(row);
            }
        }
        found.sort((a, b) -> EventServer.str(b, "timestampcreated").compareTo(EventServer.str(a, "timestampcreated")));
        if ("mostpopular".equals(p.get("filter"))) {
            found.sort((a, b) -> likes(b).size() - likes(a).size());
        }
        int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
        int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : found.size();
        JsonArray posts = new JsonArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            posts.add(post(found.get(i), user));
        }
        JsonObject data = new JsonObject();
        data.add("posts", posts);
        data.addProperty("deletedposts", "");
        return EventServer.ok(data);
    }

    private JsonArray likes(JsonObject row) {
        return EventServer.where(s.rows("feed2likes"), "postid", EventServer.str(row, "id"));
    }

    private JsonObject person(JsonObject registrant, String idKey) {
        JsonObject out = new JsonObject();
        out.addProperty(idKey, EventServer.str(registrant, "id"));
        out.addProperty("firstname", EventServer.str(registrant, "firstname"));
        out.addProperty("name", EventServer.str(registrant, "name"));
        out.addProperty("imageurl", EventServer.str(registrant, "imageurl"));
        return out;
    }

    /** A post as the app reads it: counts, the user's like, the author and the mentioned registrants. */
    private JsonObject post(JsonObject row, JsonObject user) {
        String id = EventServer.str(row, "id");
        JsonObject post = new JsonObject();
        post.addProperty("postid", id);
        for (String column : new String[] {"parentpostid", "eventid", "channelid", "type", "text", "url", "width", "height", "location", "sourcetype", "timestampcreated"}) {
            post.addProperty(column, row.has(column) ? EventServer.str(row, column) : "");
        }
        post.addProperty("source", "activityfeed");
        JsonArray likes = likes(row);
        post.addProperty("numberoflikes", String.valueOf(likes.size()));
        post.addProperty("numberofcomments", String.valueOf(EventServer.where(s.rows("feed2posts"), "parentpostid", id).size()));
        post.addProperty("liked", user != null && EventServer.where(likes, "registrantid", userId(user)).size() > 0 ? "1" : "0");
        JsonObject last = likes.size() == 0 ? null : s.first("registrant", "id", EventServer.str(likes.get(likes.size() - 1).getAsJsonObject(), "registrantid"));
        post.addProperty("lastlikeby", last == null ? "" : EventServer.str(last, "firstname") + " " + EventServer.str(last, "name"));
        JsonObject registrant = s.first("registrant", "id", EventServer.str(row, "registrantid"));
        JsonObject author = new JsonObject();
        author.addProperty("authorid", id);
        if (registrant != null) {
            author = person(registrant, "registrantid");
            author.addProperty("authorid", EventServer.str(registrant, "id"));
            author.addProperty("attendeeid", EventServer.str(registrant, "id"));
            author.addProperty("username", EventServer.str(registrant, "email"));
        } else {
            author.addProperty("username", EventServer.str(row, "username"));
        }
        post.add("author", author);
        JsonArray mentions = new JsonArray();
        String ids = EventServer.str(row, "mentions");
        for (String mentioned : ids == null || ids.isEmpty() ? new String[0] : ids.split(",")) {
            mentions.add(person(s.first("registrant", "id", mentioned), "id"));
        }
        post.add("mentions", mentions);
        return post;
    }

    private static JsonArray one(JsonObject post) {
        JsonArray out = new JsonArray();
        out.add(post);
        return out;
    }

    /** The visible post of the event with the id, or null. */
    private JsonObject find(Map<String, String> p, String postId) {
        JsonObject row = s.first("feed2posts", "id", postId);
        return row != null && EventServer.str(row, "eventid").equals(p.get("eventid")) && visible(row) ? row : null;
    }

    /** activityFeed/getPost: one post of the event. */
    String getPost(Map<String, String> p) {
        JsonObject row = find(p, p.get("postid"));
        return row == null ? EventServer.error("404", "Unknown post " + p.get("postid")) : EventServer.ok(one(post(row, user(p))));
    }

    /** activityFeed/listcomments: the comments of a post, oldest first, one page from offset. */
    String listComments(Map<String, String> p) {
        if (find(p, p.get("postid")) == null) {
            return EventServer.error("404", "Unknown post " + p.get("postid"));
        }
        JsonObject user = user(p);
        JsonArray comments = EventServer.where(s.rows("feed2posts"), "parentpostid", p.get("postid"));
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(p.getOrDefault("limit", "25"));
        JsonArray out = new JsonArray();
        for (int i = offset; i < comments.size() && i < offset + limit; i++) {
            out.add(post(comments.get(i).getAsJsonObject(), user));
        }
        return EventServer.ok(out);
    }

    /**
     * activityFeed/addPost and addComment: stores the registrant's post (text, or a picture with
     * optional text) in its topic, or a comment on parentpostid. Mentions must be registrants of
     * the event. Held as pending when the event moderates its feed.
     */
    String addPost(Map<String, String> p) {
        JsonObject user = user(p);
        String eventId = p.get("eventid");
        String text = p.get("text");
        String parent = p.get("parentpostid");
        String channel = p.get("channelid");
        boolean picture = "picture".equals(p.get("type"));
        if (user == null) {
            return EventServer.error("401", "Not logged in");
        }
        if (!picture && (text == null || text.trim().isEmpty()) || picture && (p.get("image") == null || p.get("image").isEmpty())) {
            return EventServer.error("400", "Empty post");
        }
        if (parent != null && find(p, parent) == null) {
            return EventServer.error("404", "Unknown post " + parent);
        }
        JsonObject topic = s.first("activityfeedchannels", "id", channel);
        if (channel != null && (topic == null || !EventServer.str(topic, "eventid").equals(eventId))) {
            return EventServer.error("404", "Unknown topic " + channel);
        }
        String mentions = p.get("mentions");
        for (String mentioned : mentions == null ? new String[0] : mentions.split(",")) {
            JsonObject r = s.first("registrant", "id", mentioned);
            if (r == null || !EventServer.str(r, "eventid").equals(eventId)) {
                return EventServer.error("400", "Unknown registrant " + mentioned);
            }
        }
        String id = s.nextId("feed2posts");
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("eventid", eventId);
        for (String column : Arrays.asList("parentpostid", "channelid", "location", "mentions", "width", "height")) {
            if (p.get(column) != null) {
                row.addProperty(column, p.get(column));
            }
        }
        boolean speaker = s.first("speakers", "registrantid", userId(user)) != null;
        row.addProperty("sourcetype", speaker ? "speaker" : "attendee");
        row.addProperty("registrantid", userId(user));
        row.addProperty("type", picture ? "picture" : "text");
        row.addProperty("text", text == null ? "" : text.trim());
        if (picture) {
            row.addProperty("url", "http://localhost:" + EventServer.PORT + "/feed2/images/" + id + ".png");
            images.put(id, Base64.getMimeDecoder().decode(p.get("image")));
        }
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        row.addProperty("timestampcreated", gmt.format(new Date()));
        JsonObject settings = s.first("activityfeedsettings", "eventid", eventId);
        if (parent == null && settings != null && "1".equals(EventServer.str(settings, "moderation"))) {
            row.addProperty("status", "pending");
        }
        s.rows("feed2posts").add(row);
        return EventServer.ok(one(post(row, user)));
    }

    /** activityFeed/addlike and removelike: one like per registrant and post; liked is the state after. */
    String like(Map<String, String> p, boolean add) {
        JsonObject user = user(p);
        JsonObject row = find(p, p.get("postid"));
        if (user == null) {
            return EventServer.error("401", "Not logged in");
        }
        if (row == null) {
            return EventServer.error("404", "Unknown post " + p.get("postid"));
        }
        JsonArray mine = EventServer.where(likes(row), "registrantid", userId(user));
        if (add && mine.size() == 0) {
            JsonObject like = new JsonObject();
            like.addProperty("eventid", p.get("eventid"));
            like.addProperty("postid", p.get("postid"));
            like.addProperty("registrantid", userId(user));
            s.rows("feed2likes").add(like);
        } else if (!add) {
            for (JsonElement like : mine) {
                s.rows("feed2likes").remove(like);
            }
        }
        return EventServer.ok(one(post(row, user)));
    }

    /** activityFeed/likeby: the registrants who like the post, one page from offset. */
    String likedBy(Map<String, String> p) {
        JsonObject row = find(p, p.get("postid"));
        if (row == null) {
            return EventServer.error("404", "Unknown post " + p.get("postid"));
        }
        JsonArray likes = likes(row);
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(p.getOrDefault("limit", "25"));
        JsonArray out = new JsonArray();
        for (int i = offset; i < likes.size() && i < offset + limit; i++) {
            JsonObject r = s.first("registrant", "id", EventServer.str(likes.get(i).getAsJsonObject(), "registrantid"));
            JsonObject liker = person(r, "id");
            liker.addProperty("eventid", p.get("eventid"));
            for (String column : new String[] {"email", "function", "company", "country"}) {
                liker.addProperty(column, EventServer.str(r, column));
            }
            out.add(liker);
        }
        return EventServer.ok(out);
    }

    /** /feed2/images/<postid>.png: the picture the app uploaded with the post, 404 for others. */
    void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/feed2/images/".length());
        byte[] png = images.get(name.replace(".png", ""));
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(png == null ? 404 : 200, png == null ? -1 : png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (png != null) {
                out.write(png);
            }
        }
    }

    /**
     * registrant/search: registrants of the event whose first name, name or full name starts with
     * the search (underscores as spaces), except those in mentions; at most limit.
     */
    String searchRegistrants(Map<String, String> p) {
        String search = String.valueOf(p.get("search")).replace('_', ' ').trim().toLowerCase(Locale.ENGLISH);
        List<String> excluded = p.get("mentions") == null ? new ArrayList<>() : Arrays.asList(p.get("mentions").split(","));
        int limit = Integer.parseInt(p.getOrDefault("limit", "25"));
        JsonArray out = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("registrant"), "eventid", p.get("eventid"))) {
            JsonObject r = e.getAsJsonObject();
            String first = String.valueOf(EventServer.str(r, "firstname")).toLowerCase(Locale.ENGLISH);
            String name = String.valueOf(EventServer.str(r, "name")).toLowerCase(Locale.ENGLISH);
            boolean match = !search.isEmpty() && (first.startsWith(search) || name.startsWith(search) || (first + " " + name).startsWith(search));
            if (match && !excluded.contains(EventServer.str(r, "id")) && out.size() < limit) {
                JsonObject found = person(r, "id");
                found.addProperty("external_id", "");
                out.add(found);
            }
        }
        return EventServer.ok(out);
    }
}

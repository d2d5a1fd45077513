/*
 * Part of the server stand-in (see EventServer): the news and social feeds (getNews/complete,
 * getSocialmedia/complete, getFacebook, and the Twitter and Instagram search URLs that the social
 * table points here) served from the sample event's feed tables, and the user's notes
 * (getNotes, addNote, removeNote, sendNote), kept in the table "usernotes".
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class NewsEndpoints {

    static void register(EventServer s) {
        s.endpoints.put("getNews/complete", p -> getNews(s, p));
        s.endpoints.put("getSocialmedia/complete", p -> getSocialmedia(s, p));
        s.endpoints.put("getFacebook", p -> getFacebook(s, p));
        s.endpoints.put("twitter/search.json", p -> twitterSearch(s, p.get("q")));
        s.endpoints.put("instagram/search", p -> instagramSearch(s, p.get("tag")));
        s.endpoints.put("getNotes", p -> getNotes(s, p));
        s.endpoints.put("addNote", p -> addNote(s, p));
        s.endpoints.put("removeNote", p -> removeNote(s, p));
        s.endpoints.put("sendNote", p -> sendNote(s, p));
    }

    /** The rows the stand-in keeps for a table, for tests. */
    public static JsonArray table(EventServer s, String name) {
        return s.rows(name);
    }

    /** The query parameters of one of the event's social URLs. */
    private static Map<String, String> query(String url) {
        Map<String, String> out = new HashMap<>();
        try {
            EventServer.decode(URI.create(url).getRawQuery(), out);
        } catch (Exception bad) {
            // no parameters
        }
        return out;
    }

    private static JsonObject social(EventServer s, String eventId) {
        return s.first("social", "eventid", eventId);
    }

    private static JsonArray tweets(EventServer s, String q) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.rows("tweets")) {
            String text = EventServer.str(e.getAsJsonObject(), "text");
            if (q != null && !q.isEmpty() && text.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) {
                out.add(e);
            }
        }
        return out;
    }

    private static JsonArray instagramPosts(EventServer s, String tag) {
        return EventServer.where(s.rows("instagramposts"), "tag", tag);
    }

    private static JsonArray facebookPosts(EventServer s, String page) {
        return EventServer.where(s.rows("facebookposts"), "page", page);
    }

    /** Search URL in the legacy Twitter format: {"results":[{id, from_user, profile_image_url, text, created_at}]}. */
    static String twitterSearch(EventServer s, String q) {
        JsonObject out = new JsonObject();
        out.add("results", tweets(s, q));
        return out.toString();
    }

    static String instagramSearch(EventServer s, String tag) {
        JsonObject out = new JsonObject();
        out.add("results", instagramPosts(s, tag));
        return out.toString();
    }

    /** getFacebook (type=event, id=eventid): the Graph feed of the event's Facebook page, as a JSON string under "0". */
    static String getFacebook(EventServer s, Map<String, String> p) {
        JsonObject social = social(s, p.get("id"));
        if (social == null) {
            return EventServer.error("404", "No Facebook page for " + p.get("type") + " " + p.get("id"));
        }
        JsonArray data = new JsonArray();
        for (JsonElement e : facebookPosts(s, EventServer.str(social, "facebookid"))) {
            JsonObject row = e.getAsJsonObject();
            JsonObject post = new JsonObject();
            for (String key : new String[] {"id", "type", "message", "story", "name", "description", "picture", "full_picture", "source", "link", "created_time"}) {
                String v = EventServer.str(row, key);
                if (v != null && !v.isEmpty()) {
                    post.addProperty(key, v);
                }
            }
            JsonObject from = new JsonObject();
            from.addProperty("id", EventServer.str(row, "from_id"));
            from.addProperty("name", EventServer.str(row, "from_name"));
            post.add("from", from);
            data.add(post);
        }
        JsonObject feed = new JsonObject();
        feed.add("data", data);
        JsonObject first = new JsonObject();
        first.addProperty("json", feed.toString());
        JsonObject out = new JsonObject();
        out.add("0", first);
        out.addProperty("hash", Integer.toHexString(feed.toString().hashCode()));
        return out.toString();
    }

    private static String gmt(String value, String pattern) {
        SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.ENGLISH);
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        out.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return out.format(in.parse(value));
        } catch (ParseException e) {
            return value;
        }
    }

    private static JsonObject item(String id, String date, String source, String title, String content,
                                   String imageUrl, String url, String authorName, String authorImage) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("date", date);
        o.addProperty("source", source);
        o.addProperty("title", title == null ? "" : title);
        o.addProperty("content", content == null ? "" : content);
        o.addProperty("imageurl", imageUrl == null ? "" : imageUrl);
        o.addProperty("url", url == null ? "" : url);
        o.addProperty("authorName", authorName == null ? "" : authorName);
        o.addProperty("authorImage", authorImage == null ? "" : authorImage);
        return o;
    }

    /** The event's news and social items, merged (dates as "yyyy-MM-dd HH:mm:ss" GMT). */
    private static JsonArray feed(EventServer s, String eventId) {
        JsonArray data = new JsonArray();
        SimpleDateFormat brussels = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        brussels.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));
        for (JsonElement e : EventServer.where(s.rows("news"), "eventid", eventId)) {
            JsonObject n = e.getAsJsonObject();
            String date = EventServer.str(n, "datum");
            try {
                SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                out.setTimeZone(TimeZone.getTimeZone("GMT"));
                date = out.format(brussels.parse(date));
            } catch (ParseException keep) {
                // sent as stored
            }
            data.add(item(EventServer.str(n, "id"), date, "news", EventServer.str(n, "title"), EventServer.str(n, "txt"),
                    EventServer.str(n, "image"), EventServer.str(n, "url"), null, null));
        }
        JsonObject social = social(s, eventId);
        if (social == null) {
            return data;
        }
        String twitterUrl = EventServer.str(social, "twittersearchurl");
        if (twitterUrl != null && !twitterUrl.isEmpty()) {
            for (JsonElement e : tweets(s, query(twitterUrl).get("q"))) {
                JsonObject t = e.getAsJsonObject();
                data.add(item(EventServer.str(t, "id"), gmt(EventServer.str(t, "created_at"), "EEE, dd MMM yyyy HH:mm:ss Z"), "twitter",
                        null, EventServer.str(t, "text"), null, null, EventServer.str(t, "from_user"), EventServer.str(t, "profile_image_url")));
            }
        }
        String page = EventServer.str(social, "facebookid");
        if (page != null && !page.isEmpty()) {
            for (JsonElement e : facebookPosts(s, page)) {
                JsonObject f = e.getAsJsonObject();
                String text = EventServer.str(f, "message") != null ? EventServer.str(f, "message") : EventServer.str(f, "description");
                data.add(item(EventServer.str(f, "id"), gmt(EventServer.str(f, "created_time"), "yyyy-MM-dd'T'HH:mm:ssZ"), "facebook",
                        EventServer.str(f, "name"), text, EventServer.str(f, "full_picture"), EventServer.str(f, "link"),
                        EventServer.str(f, "from_name"), "https://graph.facebook.com/" + EventServer.str(f, "from_id") + "/picture"));
            }
        }
        String instagramUrl = EventServer.str(social, "instagramsearchurl");
        if (instagramUrl != null && !instagramUrl.isEmpty()) {
            SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            out.setTimeZone(TimeZone.getTimeZone("GMT"));
            for (JsonElement e : instagramPosts(s, query(instagramUrl).get("tag"))) {
                JsonObject i = e.getAsJsonObject();
                String date = out.format(new Date(Long.parseLong(EventServer.str(i, "date")) * 1000));
                data.add(item(EventServer.str(i, "id"), date, "instagram", EventServer.str(i, "caption"), EventServer.str(i, "caption"),
                        EventServer.str(i, "url"), null, EventServer.str(i, "username"), EventServer.str(i, "profilepictureurl")));
            }
        }
        return data;
    }

    static String getNews(EventServer s, Map<String, String> p) {
        if (s.first("events", "id", p.get("eventid")) == null) {
            return EventServer.error("404", "Unknown event");
        }
        return EventServer.ok(feed(s, p.get("eventid")));
    }

    /** getSocialmedia/complete: the event's Twitter, Facebook and Instagram items as activity-feed posts. */
    static String getSocialmedia(EventServer s, Map<String, String> p) {
        String eventId = p.get("eventid");
        if (s.first("events", "id", eventId) == null) {
            return EventServer.error("404", "Unknown event");
        }
        JsonArray posts = new JsonArray();
        for (JsonElement e : feed(s, eventId)) {
            JsonObject item = e.getAsJsonObject();
            if ("news".equals(EventServer.str(item, "source"))) {
                continue;
            }
            JsonObject post = new JsonObject();
            post.addProperty("postid", EventServer.str(item, "source") + "_" + EventServer.str(item, "id"));
            post.addProperty("eventid", eventId);
            post.addProperty("text", EventServer.str(item, "content"));
            post.addProperty("url", EventServer.str(item, "url"));
            post.addProperty("type", "text");
            post.addProperty("timestampcreated", EventServer.str(item, "date"));
            post.addProperty("username", EventServer.str(item, "authorName"));
            post.addProperty("name", EventServer.str(item, "authorName"));
            post.addProperty("imageurl", EventServer.str(item, "authorImage"));
            post.addProperty("source", EventServer.str(item, "source"));
            posts.add(post);
        }
        return EventServer.ok(posts);
    }

    /** getNotes (appid, userid): {"notes":[{object, objectid, guid, eventid, venueid, title, message}]}. */
    static String getNotes(EventServer s, Map<String, String> p) {
        JsonArray notes = new JsonArray();
        for (JsonElement e : EventServer.where(s.rows("usernotes"), "userid", p.get("userid"))) {
            JsonObject row = e.getAsJsonObject();
            if (EventServer.str(row, "appid").equals(p.get("appid"))) {
                JsonObject note = new JsonObject();
                for (String key : new String[] {"object", "objectid", "guid", "eventid", "venueid", "title", "message"}) {
                    note.addProperty(key, EventServer.str(row, key));
                }
                notes.add(note);
            }
        }
        JsonObject out = new JsonObject();
        out.add("notes", notes);
        return out.toString();
    }

    /** addNote: stores the note, or replaces the one with the same guid (an edit). */
    static String addNote(EventServer s, Map<String, String> p) {
        if (p.get("guid") == null || p.get("guid").isEmpty()) {
            return EventServer.error("400", "guid is required");
        }
        JsonObject row = s.first("usernotes", "guid", p.get("guid"));
        if (row == null) {
            row = new JsonObject();
            row.addProperty("id", s.nextId("usernotes"));
            s.rows("usernotes").add(row);
        }
        for (String key : new String[] {"appid", "objectid", "object", "title", "message", "guid", "userid", "email", "eventid", "venueid"}) {
            row.addProperty(key, p.get(key));
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", EventServer.str(row, "id"));
        return EventServer.ok(data);
    }

    static String removeNote(EventServer s, Map<String, String> p) {
        JsonObject row = s.first("usernotes", "guid", p.get("guid"));
        if (row == null || !EventServer.str(row, "appid").equals(p.get("appid"))) {
            return EventServer.error("404", "Note not found");
        }
        s.rows("usernotes").remove(row);
        return EventServer.ok(new JsonObject());
    }

    /** sendNote: keeps the mail (address and notes) in the outbox table "notemails". */
    static String sendNote(EventServer s, Map<String, String> p) {
        String email = p.get("email");
        if (email == null || !email.contains("@")) {
            return EventServer.error("400", "A valid e-mail address is required");
        }
        JsonArray notes = new JsonParser().parse(p.get("notes")).getAsJsonArray();
        JsonObject mail = new JsonObject();
        mail.addProperty("id", s.nextId("notemails"));
        mail.addProperty("appid", p.get("appid"));
        mail.addProperty("email", email);
        mail.add("notes", notes);
        s.rows("notemails").add(mail);
        JsonObject data = new JsonObject();
        data.addProperty("sent", notes.size());
        return EventServer.ok(data);
    }
}

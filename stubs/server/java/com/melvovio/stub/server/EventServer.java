/*
 * Stand-in for the event platform's REST API, which can't be had here. A small JDK HTTP server on
 * this machine: it keeps its tables in memory, seeded from the files in stubs/server/data (one
 * sample event), stores what the app sends, and answers only the endpoints the app calls, from its
 * store and the request. Endpoints of a job live in a class of their own, listed in MODULES.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

public class EventServer {

    public static final int PORT = 8089;
    /** The path the app's base_api_url ends in. */
    public static final String API = "/gateway/call/1.5/";
    /** Tables that belong to the app, not to one event: getApp sends them, getEvent does not. */
    static final List<String> APP_TABLES = Arrays.asList("app", "events", "venues", "languages",
            "eventlanguages", "appearance", "eventappearance", "notaccessibleevents");

    /** table name -> rows, each row a JSON object of column -> value. */
    final Map<String, JsonArray> tables = new LinkedHashMap<>();
    final Map<String, Function<Map<String, String>, String>> endpoints = new HashMap<>();
    /** Handlers of whole paths outside the API (the PubNub network's calls): path prefix -> handler. */
    final Map<String, HttpHandler> contexts = new LinkedHashMap<>();
    private HttpServer http;

    /** Each job's endpoints register themselves here. */
    static final List<Consumer<EventServer>> MODULES = Arrays.asList(
            NewsEndpoints::register,
            PollEndpoints::register,
            FeedEndpoints::register,
            Feed2Endpoints::register,
            ContentEndpoints::register,
            AttendeeEndpoints::register,
            MeetingEndpoints::register,
            ProfileEndpoints::register,
            AgendaEndpoints::register,
            QaEndpoints::register,
            FormsEndpoints::register,
            ChatEndpoints::register,
            MapEndpoints::register,
            CheckinEndpoints::register,
            ContainerEndpoints::register,
            LeadEndpoints::register,
            NetworkingEndpoints::register,
            DiscoveryEndpoints::register,
            HomeEndpoints::register,
            EventServer::registerStart);

    /** Reads every .json file of the folder: each holds tables (name -> array of rows). */
    public EventServer(File dataDir) throws IOException {
        File[] files = dataDir.listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(files);
        for (File data : files) {
            try (Reader in = new InputStreamReader(Files.newInputStream(data.toPath()), StandardCharsets.UTF_8)) {
                JsonObject root = new JsonParser().parse(in).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    rows(e.getKey()).addAll(e.getValue().getAsJsonArray());
                }
            }
        }
        for (Consumer<EventServer> module : MODULES) {
            module.accept(this);
        }
    }

    void registerStart() {
        endpoints.put("getApp", this::getApp);
        endpoints.put("getEvent", this::getEvent);
        endpoints.put("app/checkupdate", this::checkUpdate);
        endpoints.put("getApplocalizations", this::localizations);
    }

    /** Starts a server on PORT with the sample event, or returns null when one already runs there. */
    public static EventServer startDefault() throws IOException {
        File data = new File("stubs/server/data");
        EventServer server = new EventServer(data);
        try {
            server.start(PORT);
        } catch (java.net.BindException alreadyRunning) {
            return null;
        }
        return server;
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        for (Map.Entry<String, HttpHandler> context : contexts.entrySet()) {
            http.createContext(context.getKey(), context.getValue());
        }
        // a long-poll (PubNub subscribe) must not hold up the other calls
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.startsWith(API) ? path.substring(API.length()) : path.substring(1);
        Map<String, String> params = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        byte[] form = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            decodeMultipart(form, type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim(), params);
        } else {
            decode(new String(form, StandardCharsets.UTF_8), params);
        }
        Function<Map<String, String>, String> endpoint = endpoints.get(name);
        String body;
        int status = 200;
        synchronized (this) {
            if (endpoint == null) {
                status = 404;
                body = "{\"status\":\"404\",\"error\":\"Unknown call " + name + "\"}";
            } else {
                body = endpoint.apply(params);
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void decode(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            // a parameter sent without a value (a null one, e.g. the login of a plain sync) is null
            into.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** A multipart form: text parts by name; a file part gives its file name and, under name + ".size", its length. */
    static void decodeMultipart(byte[] form, String boundary, Map<String, String> into) {
        String body = new String(form, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            if (file.find()) {
                into.put(name.group(1), file.group(1));
                into.put(name.group(1) + ".size", String.valueOf(content.length()));
            } else {
                into.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    /** The reply envelope of most calls: {"status":"200","error":"","data":...}. */
    static String ok(JsonElement data) {
        JsonObject out = new JsonObject();
        out.addProperty("status", "200");
        out.addProperty("error", "");
        out.add("data", data);
        return out.toString();
    }

    static String error(String status, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        out.addProperty("error", message);
        return out.toString();
    }

    /** A new id for a row of the table: one more than the largest numeric id in it. */
    String nextId(String table) {
        long max = 0;
        for (JsonElement row : rows(table)) {
            try {
                max = Math.max(max, Long.parseLong(str(row.getAsJsonObject(), "id")));
            } catch (RuntimeException notNumeric) {
                // ids that are not numbers don't take part
            }
        }
        return String.valueOf(max + 1);
    }

    JsonArray rows(String table) {
        return tables.computeIfAbsent(table, t -> new JsonArray());
    }

    JsonObject first(String table, String column, String value) {
        for (JsonElement row : rows(table)) {
            if (value != null && value.equals(str(row.getAsJsonObject(), column))) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    static String str(JsonObject row, String column) {
        JsonElement v = row.get(column);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    static JsonArray where(JsonArray rows, String column, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement row : rows) {
            if (value != null && value.equals(str(row.getAsJsonObject(), column))) {
                out.add(row);
            }
        }
        return out;
    }

    /**
     * getApp: the app-level tables of the requested app, or no rows when the app's timestamp is unchanged.
     * A request with a login gets "checklogin"; an app that requires login ("applogin") answers a request
     * without a valid login with a "NOT OK" message only, last, with the app's pincode setting.
     */
    String getApp(Map<String, String> p) {
        String appId = p.get("appid");
        JsonObject app = first("app", "id", appId);
        JsonObject user = loginUser(p);
        boolean allowed = !loginRequired(appId) || active(user);
        JsonObject out = new JsonObject();
        String timestamp = app == null ? "0" : str(app, "timestamp");
        out.addProperty("timestamp", timestamp);
        if (app != null && allowed && !timestamp.equals(p.get("timestamp"))) {
            for (String table : APP_TABLES) {
                String column = table.equals("app") ? "id" : "appid";
                JsonArray rows = where(rows(table), column, appId);
                if (rows.size() > 0) {
                    out.add(table, rows);
                }
            }
        }
        if (hasLogin(p)) {
            out.add("checklogin", checkLogin(user));
        }
        if (!allowed) {
            out.addProperty("message", user == null ? "Login NOT OK" : "Login NOT OK: account SUSPENDED");
            JsonObject settings = new JsonObject();
            settings.addProperty("pincodes", str(first("applogin", "appid", appId), "pincodes"));
            out.add("settings", settings);
        }
        return out.toString();
    }

    boolean loginRequired(String appId) {
        JsonObject settings = first("applogin", "appid", appId);
        return settings != null && "1".equals(str(settings, "required"));
    }

    static boolean hasLogin(Map<String, String> p) {
        return p.get("login") != null;
    }

    static boolean active(JsonObject user) {
        return user != null && !"suspended".equals(str(user, "status"));
    }

    /** The app's user whose login the request names and proves: hash = sha1(login + currenttimestamp + passhash + salt). */
    JsonObject loginUser(Map<String, String> p) {
        return loginUser(p, "HASH_SALT_PLACEHOLDER");
    }

    JsonObject loginUser(Map<String, String> p, String salt) {
        if (!hasLogin(p)) {
            return null;
        }
        for (JsonElement e : where(rows("appusers"), "appid", p.get("appid"))) {
            JsonObject user = e.getAsJsonObject();
            if (p.get("login").equalsIgnoreCase(str(user, "login"))
                    && sha1(p.get("login") + p.get("currenttimestamp") + str(user, "passhash") + salt).equals(p.get("hash"))) {
                return user;
            }
        }
        return null;
    }

    /** "checklogin": the user's settings and OK, or NOT OK (SUSPENDED for a suspended account). */
    static JsonObject checkLogin(JsonObject user) {
        JsonObject out = new JsonObject();
        if (active(user)) {
            JsonObject settings = new JsonObject();
            for (String column : new String[] {"id", "appid", "attendeeid", "leadformid", "permissions", "externaluserid",
                    "userid", "role", "userregistrantid", "stayloggedin"}) {
                settings.addProperty(column, str(user, column));
            }
            out.add("settings", settings);
            out.addProperty("message", "Login OK");
        } else {
            out.addProperty("message", user == null ? "Login NOT OK" : "Login NOT OK: account SUSPENDED");
        }
        return out;
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * getEvent: every event table's rows for the event, when the event's content (the newest
     * timestampupdated among them) is newer than the timestamp the app sends; else no rows.
     */
    String getEvent(Map<String, String> p) {
        String eventId = p.get("eventid");
        JsonObject event = first("events", "id", eventId);
        JsonObject out = new JsonObject();
        if (event == null) {
            out.addProperty("error", "User has no access to this event");
            return out.toString();
        }
        JsonObject user = loginUser(p);
        if (loginRequired(str(event, "appid")) && !active(user)) {
            out.add("checklogin", checkLogin(user));
            return out.toString();
        }
        long version = Long.parseLong(str(event, "timestamp"));
        Map<String, JsonArray> content = new LinkedHashMap<>();
        // the app replaces the event's own row with the one sent here
        JsonArray eventRow = new JsonArray();
        eventRow.add(event);
        content.put("events", eventRow);
        for (Map.Entry<String, JsonArray> table : tables.entrySet()) {
            if (APP_TABLES.contains(table.getKey()) || table.getKey().equals("localization")
                    || table.getKey().equals("appupdates")) {
                continue;
            }
            JsonArray rows = where(table.getValue(), "eventid", eventId);
            if (table.getKey().equals("votingpolls")) {
                // as voting/listpolls sends them: with the voters and this device's vote
                JsonArray polls = new JsonArray();
                rows.forEach(poll -> polls.add(PollEndpoints.withCounts(this, poll.getAsJsonObject(), p.get("deviceid"))));
                rows = polls;
            }
            for (JsonElement row : rows) {
                String updated = str(row.getAsJsonObject(), "timestampupdated");
                if (updated != null) {
                    version = Math.max(version, Long.parseLong(updated));
                }
            }
            if (rows.size() > 0) {
                content.put(table.getKey(), rows);
            }
        }
        out.addProperty("timestamp", String.valueOf(version));
        String since = p.get("timestamp");
        if (since == null || since.isEmpty() || Long.parseLong(since) < version) {
            for (Map.Entry<String, JsonArray> table : content.entrySet()) {
                out.add(table.getKey(), table.getValue());
            }
        }
        if (hasLogin(p)) {
            out.add("checklogin", checkLogin(user));
        }
        return out.toString();
    }

    /** app/checkupdate: 200 with the newest release of the bundle when it is newer than appversion, else 304. */
    String checkUpdate(Map<String, String> p) {
        JsonObject newest = null;
        for (JsonElement e : where(rows("appupdates"), "bundleid", p.get("bundleid"))) {
            JsonObject row = e.getAsJsonObject();
            if (compareVersions(str(row, "version"), p.get("appversion")) > 0
                    && (newest == null || compareVersions(str(row, "version"), str(newest, "version")) > 0)) {
                newest = row;
            }
        }
        JsonObject out = new JsonObject();
        if (newest == null) {
            out.addProperty("status", "304");
            return out.toString();
        }
        JsonObject data = new JsonObject();
        data.addProperty("notifyuser", str(newest, "notifyuser"));
        data.addProperty("shouldupdate", "1");
        data.addProperty("storeurl", str(newest, "storeurl"));
        out.addProperty("status", "200");
        out.add("data", data);
        return out.toString();
    }

    static int compareVersions(String a, String b) {
        String[] x = (a == null ? "0" : a).split("\\.");
        String[] y = (b == null ? "0" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** getApplocalizations: the app's texts in the language, changed after lastsynctimestamp. */
    String localizations(Map<String, String> p) {
        String since = p.get("lastsynctimestamp");
        JsonArray items = new JsonArray();
        for (JsonElement e : where(rows("localization"), "language_id", p.get("lang"))) {
            String updated = str(e.getAsJsonObject(), "timestampupdated");
            if (since == null || since.isEmpty() || Long.parseLong(updated) > Long.parseLong(since)) {
                items.add(e);
            }
        }
        JsonObject data = new JsonObject();
        data.add("localization", items);
        JsonObject out = new JsonObject();
        out.addProperty("status", "200");
        out.addProperty("error", "");
        out.add("data", data);
        return out.toString();
    }
}

/*
 * Stand-in for the servers the app talks to: the app data API and CMS (https://cms.example,
 * https://mea.miretra.net), stats (https://api.example) and user page data
 * (https://api.festival.example), plus the chat room pages, location check-ins, RSS feed and images
 * that the data points at. The app reaches it through the setting mea.server
 * (NetworkUtils.serverUrl). It does the work from the files of a data folder (see
 * stubs/server/README.md) and keeps what the app sends in memory.
 *
 * Run: java stubs/server/java/com/miretra/standin/StandInServer.java <port> stubs/server/data
 */
package com.miretra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's HTTP requests from the JSON and other files of a data folder, routing each
 * request by regular expressions on its path and method while holding the server's lock, so
 * handlers read and change the in-memory maps one at a time. Data documents are read through a
 * cache keyed by file and refreshed when the file's modification time changes, with the
 * placeholder ${base} replaced by the server's own address. A document without a collection takes
 * it from the app named by its "include". Stats, check-ins, page changes, confirmation codes and
 * chat state live only in memory and are read back through the synchronized accessors.
 */
public class StandInServer {
    /** The collections of an app data document, in the order they are served. */
    static final String[] COLLECTIONS = {"buttons", "banners", "pages", "events", "places", "routes", "sponsors",
            "pageTags", "eventTags", "mediaTags", "media", "alerts", "alertChannels", "informationItems", "news",
            "ticketPackages"};
    private static final Pattern RESIZED = Pattern.compile("(.+\\.(?:png|jpe?g|gif))-(?:\\d+|_)x(?:\\d+|_)\\.(?:png|jpe?g|gif)");

    private final HttpServer http;
    private final File dataDir;
    private final String base;
    private final Map<File, Object[]> files = new HashMap<>(); // file -> {lastModified, parsed JSON}
    private final List<Map<String, String>> stats = new ArrayList<>();
    private final Map<String, String> pageData = new LinkedHashMap<>();
    private final List<Map<String, Object>> checkins = new ArrayList<>();
    private final Map<String, Map<String, Object>> pageChanges = new HashMap<>(); // "app/page" -> changed fields
    private final Map<String, String> confirmationEmails = new LinkedHashMap<>();
    private final Set<String> confirmed = new LinkedHashSet<>();
    private final Map<String, Map<String, Map<String, Long>>> unread = new HashMap<>(); // "app/self" -> users|rooms -> id -> n
    private final Map<String, List<String[]>> messages = new HashMap<>(); // "app/room" -> {name, text}
    private final Map<String, Set<String>> members = new HashMap<>(); // "app/group:page" -> self page ids

    private StandInServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the port (0 = a free one) that serves the given data folder. */
    public static StandInServer start(int port, File dataDir) throws IOException {
        return new StandInServer(port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in server on " + server.base + " serving " + args[1]);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Each stats upload: its form fields, and "appId". */
    public synchronized List<Map<String, String>> statsUploads() {
        return new ArrayList<>(stats);
    }

    /** The last page-data body pushed per user id. */
    public synchronized Map<String, String> pageDataPushes() {
        return new LinkedHashMap<>(pageData);
    }

    /** Each location check-in: lat, lng, accessToken (if sent), appId, time. */
    public synchronized List<Map<String, Object>> checkins() {
        return new ArrayList<>(checkins);
    }

    /** The tag ids stored by updatePage for a page, or null when it was never updated. */
    @SuppressWarnings("unchecked")
    public synchronized List<Long> pageTags(long appId, long pageId) {
        Map<String, Object> changes = pageChanges.get(appId + "/" + pageId);
        return changes == null ? null : (List<Long>) changes.get("tagIds");
    }

    /** Issued e-mail confirmation codes and their e-mail addresses. */
    public synchronized Map<String, String> confirmationCodes() {
        return new LinkedHashMap<>(confirmationEmails);
    }

    // ---- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (this) {
                route(ex);
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        Matcher m;
        if ((m = match("/festival/(\\d+)/api/v\\d+/data", path)) != null && method.equals("GET")) {
            data(ex, Long.parseLong(m.group(1)), query);
        } else if ((m = match("/festival/(\\d+)/api/v\\d+/user", path)) != null && method.equals("GET")) {
            getUser(ex, Long.parseLong(m.group(1)));
        } else if ((m = match("/festival/(\\d+)/api/v\\d+/pages/(\\d+)", path)) != null && method.equals("PUT")) {
            updatePage(ex, Long.parseLong(m.group(1)), Long.parseLong(m.group(2)));
        } else if (match("/festival/\\d+/api/v\\d+/email-confirmations", path) != null && method.equals("POST")) {
            String code = UUID.randomUUID().toString().substring(0, 8);
            confirmationEmails.put(code, (String) asMap(parse(body(ex))).get("email"));
            System.out.println("[stand-in] confirm " + confirmationEmails.get(code) + ": " + base + "/confirm/" + code);
            sendJson(ex, 200, Collections.singletonMap("code", code));
        } else if ((m = match("/festival/\\d+/api/v\\d+/email-confirmations/([^/]+)", path)) != null) {
            String email = confirmationEmails.get(m.group(1));
            if (email == null || (query.containsKey("email") && !query.get("email").equalsIgnoreCase(email))) {
                send(ex, 404, "text/plain", "unknown code");
            } else {
                sendJson(ex, 200, Collections.singletonMap("confirmed", confirmed.contains(m.group(1))));
            }
        } else if ((m = match("/confirm/([^/]+)", path)) != null) {
            boolean known = confirmationEmails.containsKey(m.group(1));
            if (known) confirmed.add(m.group(1));
            send(ex, known ? 200 : 404, "text/html", known ? "<html><body>E-mail address confirmed.</body></html>" : "unknown code");
        } else if ((m = match("/festival/(\\d+)/api/v\\d+/stats", path)) != null && method.equals("POST")) {
            Map<String, String> upload = form(body(ex));
            upload.put("appId", m.group(1));
            stats.add(upload);
            send(ex, 200, "text/plain", "OK");
        } else if ((m = match("/festival/\\d+/api/v\\d+/user/([^/]+)/page-data", path)) != null && method.equals("PUT")) {
            String body = body(ex);
            parse(body); // a body that is no JSON is refused
            pageData.put(m.group(1), body);
            send(ex, 200, "text/plain", "OK");
        } else if ((m = match("/festival/(\\d+)/api/v\\d+/chat/(unread|read)", path)) != null) {
            Map<String, Map<String, Long>> counts = unread(m.group(1), query.get("pageId"));
            if (m.group(2).equals("read")) {
                counts.get("users").remove(query.get("room"));
                counts.get("rooms").remove(query.get("room"));
            }
            sendJson(ex, 200, counts);
        } else if ((m = match("/festival/(\\d+)/chat/(user|group|send)", path)) != null) {
            chat(ex, m.group(1), m.group(2), m.group(2).equals("send") ? form(body(ex)) : query);
        } else if ((m = match("/festival/(\\d+)/api/v\\d+/checkins", path)) != null && method.equals("POST")) {
            Map<String, Object> checkin = new LinkedHashMap<>(asMap(parse(body(ex))));
            checkin.put("appId", Long.parseLong(m.group(1)));
            checkin.put("time", stamp(System.currentTimeMillis()));
            checkins.add(checkin);
            System.out.println("[stand-in] check-in " + checkin);
            sendJson(ex, 200, Collections.emptyMap());
        } else if ((m = match("/festival/(\\d+)/api/v\\d+/checkins/friends", path)) != null) {
            friends(ex, Long.parseLong(m.group(1)), query.get("accessToken"));
        } else if ((m = match("/rss/(\\d+)\\.xml", path)) != null) {
            sendFile(ex, appFile(Long.parseLong(m.group(1)), "rss.xml"), "application/rss+xml");
        } else if ((m = match("/images/([^/]+)", path)) != null) {
            File image = new File(dataDir, "images/" + m.group(1));
            Matcher resized = RESIZED.matcher(m.group(1));
            if (!image.isFile() && resized.matches()) image = new File(dataDir, "images/" + resized.group(1));
            String name = image.getName();
            sendFile(ex, image, name.endsWith(".pdf") ? "application/pdf"
                    : "image/" + (name.endsWith(".png") ? "png" : name.endsWith(".gif") ? "gif" : "jpeg"));
        } else {
            send(ex, 404, "text/plain", "not found: " + method + " " + path);
        }
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    // ---- app data

    /** The data document of an app in a language, or its first language when there is none in that one. */
    private Map<String, Object> document(long appId, String lang) throws IOException {
        File dir = new File(dataDir, Long.toString(appId));
        File file = new File(dir, lang + ".json");
        if (!file.isFile()) {
            String[] names = dir.list((d, n) -> n.matches("[a-z]{2}\\.json"));
            if (names == null || names.length == 0) return null;
            java.util.Arrays.sort(names);
            file = new File(dir, names[0]);
        }
        return asMap(readJson(file));
    }

    private Object readJson(File file) throws IOException {
        Object[] cached = files.get(file);
        if (cached == null || (Long) cached[0] != file.lastModified()) {
            try {
                cached = new Object[]{file.lastModified(), parse(readText(file))};
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException(file + ": " + e.getMessage(), e);
            }
            files.put(file, cached);
        }
        return cached[1];
    }

    private String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${base}", base);
    }

    private void data(HttpExchange ex, long appId, Map<String, String> query) throws IOException {
        String lang = query.getOrDefault("lang", "en").replaceAll("[^A-Za-z_-]", "");
        Map<String, Object> doc = document(appId, lang);
        if (doc == null) {
            send(ex, 404, "text/plain", "no app " + appId);
            return;
        }
        Map<String, Object> festival = asMap(doc.get("festival"));
        String key = ex.getRequestHeaders().getFirst("X-User-Key");
        boolean locked = asList(festival.get("features")).contains("api-lockdown") && userByKey(key, appId) == null;
        long since = query.containsKey("since") ? Long.parseLong(query.get("since")) : 0;
        // A locked festival's own record is public (the login prompt shows its labels); the rest needs a user key.
        if (locked && (key != null || since != 0)) {
            send(ex, 401, "text/plain", "user key required");
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (since == 0 || time(festival) > since) {
            festival = new LinkedHashMap<>(festival);
            if (festival.get("parent") instanceof Long) {
                Map<String, Object> parentDoc = document((Long) festival.get("parent"), lang);
                festival.put("parent", parentDoc == null ? null : parentDoc.get("festival"));
            }
            out.put("festival", festival);
        }
        for (String collection : COLLECTIONS) {
            List<Object> records = new ArrayList<>();
            for (Object record : records(doc, collection, lang)) {
                if (collection.equals("pages")) record = page(appId, asMap(record));
                if (!locked && (since == 0 || time(asMap(record)) > since)) records.add(record);
            }
            out.put(collection, records);
        }
        sendJson(ex, 200, out);
    }

    /** The records of a collection; a document without it takes those of the app named by its "include". */
    private List<Object> records(Map<String, Object> doc, String collection, String lang) throws IOException {
        if (!doc.containsKey(collection) && doc.get("include") instanceof Long) {
            Map<String, Object> included = document((Long) doc.get("include"), lang);
            if (included != null && included != doc) return records(included, collection, lang);
        }
        return asList(doc.get(collection));
    }

    /** A file of the app's folder, else of the app its data includes. */
    private File appFile(long appId, String name) throws IOException {
        File file = new File(dataDir, appId + "/" + name);
        Map<String, Object> doc = file.isFile() ? null : document(appId, "en");
        return doc != null && doc.get("include") instanceof Long ? appFile((Long) doc.get("include"), name) : file;
    }

    /** A page record with the changes updatePage stored for it. */
    private Map<String, Object> page(long appId, Map<String, Object> page) {
        Map<String, Object> changes = pageChanges.get(appId + "/" + page.get("id"));
        if (changes == null) return page;
        Map<String, Object> changed = new LinkedHashMap<>(page);
        changed.putAll(changes);
        return changed;
    }

    private void updatePage(HttpExchange ex, long appId, long pageId) throws IOException {
        Map<String, Object> body = asMap(parse(body(ex)));
        Map<String, Object> doc = document(appId, "en");
        Map<String, Object> page = null;
        for (Object record : doc == null ? Collections.emptyList() : records(doc, "pages", "en")) {
            if (Long.valueOf(pageId).equals(asMap(record).get("id"))) page = asMap(record);
        }
        if (page == null) {
            send(ex, 404, "text/plain", "no page " + pageId);
            return;
        }
        Map<String, Object> changes = pageChanges.computeIfAbsent(appId + "/" + pageId, k -> new LinkedHashMap<>());
        if (body.containsKey("tagIds")) changes.put("tagIds", body.get("tagIds"));
        Object image = body.get("profileImageUrl");
        if (image instanceof String && !((String) image).isEmpty()) changes.put("profileImageUrl", image);
        changes.put("lastUpdated", stamp(System.currentTimeMillis()));
        sendJson(ex, 200, page(appId, page));
    }

    // ---- users

    private Map<String, Object> userByKey(String key, long appId) throws IOException {
        for (Object user : users()) {
            Map<String, Object> auth = asMap(asMap(user).get("auth"));
            if (key != null && key.equals(auth.get("key")) && asList(auth.get("festivalIds")).contains(appId)) return auth;
        }
        return null;
    }

    private List<Object> users() throws IOException {
        File file = new File(dataDir, "users.json");
        return file.isFile() ? asList(readJson(file)) : Collections.emptyList();
    }

    private void getUser(HttpExchange ex, long appId) throws IOException {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, Object> found = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            if (credentials.length == 2 && credentials[0].equals("api")) {
                found = userByKey(credentials[1], appId); // the key check of UserAuthService
            } else if (credentials.length == 2) {
                for (Object user : users()) {
                    Map<String, Object> u = asMap(user);
                    if (credentials[0].equals(u.get("user")) && credentials[1].equals(u.get("password"))
                            && asList(asMap(u.get("auth")).get("festivalIds")).contains(appId)) found = asMap(u.get("auth"));
                }
            }
        }
        if (found == null) send(ex, 403, "text/plain", "wrong user or password");
        else sendJson(ex, 200, found);
    }

    // ---- chat, check-ins

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Long>> unread(String appId, String self) throws IOException {
        Map<String, Map<String, Long>> counts = unread.get(appId + "/" + self);
        if (counts == null) {
            counts = new LinkedHashMap<>();
            File file = appFile(Long.parseLong(appId), "chat.json");
            Map<String, Object> initial = asMap(file.isFile() ? asMap(readJson(file)).get(self) : null);
            for (String kind : new String[]{"users", "rooms"}) {
                counts.put(kind, new LinkedHashMap<>((Map<String, Long>) (Map<?, ?>) asMap(initial.get(kind))));
            }
            unread.put(appId + "/" + self, counts);
        }
        return counts;
    }

    /** The HTML chat room of two pages (user) or of a page (group); send adds a message. */
    private void chat(HttpExchange ex, String appId, String kind, Map<String, String> p) throws IOException {
        String self = p.getOrDefault("self", ""), name = p.getOrDefault("name", self), room;
        if (kind.equals("send")) {
            room = p.get("room");
            messages.computeIfAbsent(appId + "/" + room, k -> new ArrayList<>()).add(new String[]{name, p.get("text")});
            String[] parts = room.split(":");
            if (parts[0].equals("user")) {
                String other = parts[1].equals(self) ? parts[2] : parts[1];
                unread(appId, other).get("users").merge(self, 1L, Long::sum);
            } else {
                for (String member : members.getOrDefault(appId + "/" + room, Collections.emptySet())) {
                    if (!member.equals(self)) unread(appId, member).get("rooms").merge(parts[1], 1L, Long::sum);
                }
            }
            ex.getResponseHeaders().add("Location", p.get("back"));
            send(ex, 303, "text/plain", "");
            return;
        }
        if (kind.equals("user")) {
            long a = Long.parseLong(self), b = Long.parseLong(p.get("other"));
            room = "user:" + Math.min(a, b) + ":" + Math.max(a, b);
            unread(appId, self).get("users").remove(p.get("other"));
        } else {
            room = "group:" + p.get("page");
            members.computeIfAbsent(appId + "/" + room, k -> new LinkedHashSet<>()).add(self);
            unread(appId, self).get("rooms").remove(p.get("page"));
        }
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Chat</title></head><body>");
        for (String[] message : messages.getOrDefault(appId + "/" + room, Collections.emptyList())) {
            html.append("<p><b>").append(escape(message[0])).append(":</b> ").append(escape(message[1])).append("</p>");
        }
        html.append("<form method=\"post\" action=\"").append(base).append("/festival/").append(appId).append("/chat/send\">")
                .append(hidden("room", room)).append(hidden("self", self)).append(hidden("name", name))
                .append(hidden("back", base + ex.getRequestURI()))
                .append("<input name=\"text\"><input type=\"submit\" value=\"Send\"></form></body></html>");
        send(ex, 200, "text/html", html.toString());
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\">";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The friends of the data folder, and the last check-in of each other token of the app. */
    private void friends(HttpExchange ex, long appId, String token) throws IOException {
        if (token == null || token.isEmpty()) {
            send(ex, 400, "text/plain", "accessToken required");
            return;
        }
        File file = appFile(appId, "friends.json");
        List<Object> friends = new ArrayList<>(file.isFile() ? asList(readJson(file)) : Collections.emptyList());
        Map<Object, Map<String, Object>> latest = new LinkedHashMap<>();
        for (Map<String, Object> checkin : checkins) {
            Object other = checkin.get("accessToken");
            if (other != null && !other.equals(token) && Long.valueOf(appId).equals(checkin.get("appId"))) {
                Map<String, Object> friend = new LinkedHashMap<>();
                friend.put("name", checkin.getOrDefault("name", other));
                friend.put("lat", checkin.get("lat"));
                friend.put("lng", checkin.get("lng"));
                friend.put("time", checkin.get("time"));
                latest.put(other, friend);
            }
        }
        friends.addAll(latest.values());
        sendJson(ex, 200, friends);
    }

    // ---- HTTP helpers

    private static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private void sendFile(HttpExchange ex, File file, String type) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "not found");
        } else if (!type.contains("xml")) {
            send(ex, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 200, type, readText(file));
        }
    }

    private void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        StringBuilder out = new StringBuilder();
        write(value, out);
        send(ex, status, "application/json", out.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    // ---- time stamps (yyyy-MM-dd'T'HH:mm:ssZ, as the app reads lastUpdated)

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String stamp(long millis) {
        return format().format(new Date(millis));
    }

    private static long time(Map<String, Object> record) {
        try {
            return record.get("lastUpdated") instanceof String ? format().parse((String) record.get("lastUpdated")).getTime() : 0;
        } catch (ParseException e) {
            return 0;
        }
    }

    // ---- a small JSON reader and writer: objects as LinkedHashMap, arrays as ArrayList, integers as Long

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object value) {
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }

    static Object parse(String text) {
        int[] at = {0};
        try {
            Object value = read(text, at);
            skip(text, at);
            if (at[0] == text.length()) return value;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("no JSON: " + e, e);
        }
        throw new IllegalArgumentException("no JSON: trailing text at " + at[0]);
    }

    private static void skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }

    private static Object read(String s, int[] at) {
        skip(s, at);
        if (at[0] >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            boolean object = c == '{';
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            at[0]++;
            skip(s, at);
            if (s.charAt(at[0]) == (object ? '}' : ']')) {
                at[0]++;
            } else {
                while (true) {
                    if (object) {
                        String key = (String) read(s, at);
                        skip(s, at);
                        if (s.charAt(at[0]++) != ':') throw new IllegalArgumentException("JSON: ':' expected at " + at[0]);
                        map.put(key, read(s, at));
                    } else {
                        list.add(read(s, at));
                    }
                    skip(s, at);
                    char next = s.charAt(at[0]++);
                    if (next == (object ? '}' : ']')) break;
                    if (next != ',') throw new IllegalArgumentException("JSON: ',' expected at " + at[0]);
                }
            }
            return object ? map : list;
        }
        if (c == '"') {
            StringBuilder out = new StringBuilder();
            // Raw control characters inside a string are kept as they are, which standard JSON
            // does not allow.
            for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
                char ch = s.charAt(at[0]);
                if (ch == '\\') {
                    ch = s.charAt(++at[0]);
                    if (ch == 'u') {
                        out.append((char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16));
                        at[0] += 4;
                    } else {
                        // Any other escaped character stands for itself, so \x reads as x, where
                        // standard JSON allows only a fixed set of escapes.
                        out.append(ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch);
                    }
                } else {
                    out.append(ch);
                }
            }
            at[0]++;
            return out.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && "{}[],:\" \t\r\n".indexOf(s.charAt(at[0])) < 0) at[0]++;
        String word = s.substring(start, at[0]);
        switch (word) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default:
                if (word.matches("-?\\d+")) return Long.parseLong(word);
                // Any word Double.parseDouble takes counts as a number, so NaN, Infinity or 1.5f
                // are read although standard JSON has no such numbers.
                return Double.parseDouble(word); // throws on anything that is no number
        }
    }

    static void write(Object value, StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                write(String.valueOf(entry.getKey()), out);
                out.append(':');
                write(entry.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            for (int i = 0; i < ((List<?>) value).size(); i++) {
                if (i > 0) out.append(',');
                write(((List<?>) value).get(i), out);
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        } else {
            out.append(value); // numbers, booleans, null
        }
    }
}

// Stands in for the vendor's server: the HTTP API that JYPenHttpApi calls and the WebSocket notify service of JWebSocketClientService.
package com.obradex.talkingpen.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The vendor's server, in memory, on loopback ports. get() starts it together with a second
 * instance for the "Chinese network" (cn()), and points Config at both through the system
 * properties talkingpen.http / talkingpen.socket and talkingpen.cn.http / talkingpen.cn.socket.
 * <p>
 * HTTP: the paths and fields of JYPenHttpApi's javadoc; POST, JSON body, header DY-Sign = access
 * token, HTTP 200 with {"errNo":0,"errMsg":"",...}. Besides those, the pen's own call device/bind
 * {deviceId, uid}, and GET files/... for what the replies link to (covers, ad pictures and pages,
 * avatars, video book packages).
 * <p>
 * Notify service: the app connects to /notify?DY-Sign=token, a pen to /device?deviceId=N. App
 * frames for the user's bound pen go on to it; the pen's frames go to its owner's apps, except
 * those the server keeps: "report" (the pen's whole state, sent on connect and after each change;
 * "ack" names the server command it answers), "study" (a reading session) and "download" (progress,
 * also relayed). The server tells apps "connected" (after the pen's first report) and
 * "disconnected", and sends the pen commands: startDownload, stopDownload, deleteFiles,
 * deleteBook, ota.
 */
public class VendorServer {
    public static final long ACCESS_LIFETIME = 2 * 3600;
    public static final long REFRESH_LIFETIME = 30 * 24 * 3600;
    private static final File CATALOGUE = new File("stubs/data/catalogue.json");
    private static final String SESSION_ENDED = "Your session has ended, please sign in again";

    private static VendorServer main;
    private static VendorServer china;

    private final HttpServer http;
    private final Notify notify;
    private final String base;
    private final String socketBase;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> packages = new HashMap<>();
    private volatile long fileSpeed;

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<Long, Device> devices = new HashMap<>();
    private final List<Record> records = new ArrayList<>();
    private JsonObject catalogue;
    private long accessLifetime;
    private long refreshLifetime;
    private long clockOffset;
    private int seq;

    /**
     * Starts the pair once per class loader: each Robolectric sandbox loads its own copy, so every
     * call points the properties at this copy again.
     */
    public static synchronized VendorServer get() {
        if (main == null) {
            try {
                main = new VendorServer();
                china = new VendorServer();
            } catch (Exception e) {
                throw new IllegalStateException("vendor server did not start", e);
            }
        }
        System.setProperty("talkingpen.http", main.base);
        System.setProperty("talkingpen.socket", main.socketBase + "notify");
        System.setProperty("talkingpen.cn.http", china.base);
        System.setProperty("talkingpen.cn.socket", china.socketBase + "notify");
        return main;
    }

    /** The "Chinese network" instance. */
    public static synchronized VendorServer cn() {
        get();
        return china;
    }

    /** Both instances forget everything (and drop every socket). */
    public static void reset() {
        get().clear();
        china.clear();
    }

    private VendorServer() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "VendorServer-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        notify = new Notify(new InetSocketAddress(loopback, 0));
        notify.start();
        if (!notify.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("notify service did not start");
        }
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        socketBase = "ws://127.0.0.1:" + notify.getPort() + "/";
        clear();
    }

    // ---- for tests ----

    public String httpUrl() {
        return base;
    }

    public String socketUrl() {
        return socketBase;
    }

    /** Registers an account as sign-up would, without a code; returns its uid. */
    public synchronized int addAccount(String email, String password) {
        return create(email.trim().toLowerCase(Locale.US), password).uid;
    }

    /** uid of the account with this e-mail, 0 when none. */
    public synchronized int uid(String email) {
        Account a = byEmail(email.trim().toLowerCase(Locale.US));
        return a != null ? a.uid : 0;
    }

    /** Sets a profile as user/updateInfo would (birthday "yyyy-MM-dd", photo JPEG bytes or null). */
    public synchronized void setProfile(int uid, String userName, String birthday, int sex, byte[] photo) {
        Account a = accounts.get(uid);
        a.userName = userName;
        a.birthday = birthday;
        a.sex = sex;
        if (photo != null) {
            a.photo = photo;
        }
    }

    /** The last verification code mailed to this e-mail, null when none is pending. */
    public synchronized String code(String email) {
        String[] c = codes.get(email.trim().toLowerCase(Locale.US));
        return c != null ? c[0] : null;
    }

    /** Lifetimes, in seconds, of the tokens issued from now on. */
    public synchronized void setTokenLifetimes(long accessSeconds, long refreshSeconds) {
        accessLifetime = accessSeconds;
        refreshLifetime = refreshSeconds;
    }

    /** Moves the server's clock on (tokens and codes expire by it; the app's clock stays). */
    public synchronized void elapse(long seconds) {
        clockOffset += seconds * 1000L;
    }

    /** Publishes a new version of a book or video book (its package is rebuilt). */
    public synchronized void release(int bookId) {
        JsonObject b = book(bookId, "books");
        if (b == null) {
            b = book(bookId, "videos");
        }
        b.addProperty("version", b.get("version").getAsInt() + 1);
        if (b.has("bookCode")) {
            pack(b);
        }
    }

    /** Bytes per second at which files go out, as over a slow network; 0 sends them at once. */
    public void setFileSpeed(long bytesPerSecond) {
        fileSpeed = bytesPerSecond;
    }

    /** The last log the user uploaded, null when none. */
    public synchronized String uploadedLog(int uid) {
        Account a = accounts.get(uid);
        return a != null ? a.log : null;
    }

    /** Whether an app signed in as this user is connected to the notify service. */
    public synchronized boolean listening(int uid) {
        for (WebSocket conn : notify.getConnections()) {
            if (Integer.valueOf(uid).equals(conn.getAttachment()) && conn.isOpen()) {
                return true;
            }
        }
        return false;
    }

    private synchronized void clear() {
        for (WebSocket conn : notify.getConnections()) {
            conn.close();
        }
        accounts.clear();
        codes.clear();
        sessions.clear();
        devices.clear();
        records.clear();
        accessLifetime = ACCESS_LIFETIME;
        refreshLifetime = REFRESH_LIFETIME;
        clockOffset = 0;
        fileSpeed = 0;
        try {
            catalogue = JsonParser.parseString(new String(Files.readAllBytes(CATALOGUE.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + CATALOGUE.getAbsolutePath(), e);
        }
        for (JsonElement v : catalogue.getAsJsonArray("videos")) {
            pack(v.getAsJsonObject());
        }
        notifyAll();
    }

    // ---- HTTP ----

    private static class Refusal extends Exception {
        final int errNo;

        Refusal(int errNo, String message) {
            super(message);
            this.errNo = errNo;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("files/")) {
                serve(ex, path.substring(6));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            JsonObject body;
            try {
                body = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                reply(ex, 400, "text/plain", "body is not a JSON object".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject answer;
            try {
                synchronized (this) {
                    answer = answer(path, body, ex.getRequestHeaders().getFirst("DY-Sign"));
                }
            } catch (Refusal r) {
                answer = result(r.errNo, r.getMessage());
            }
            reply(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonObject answer(String path, JsonObject body, String sign) throws Refusal, InterruptedException {
        switch (path) {
            case "user/login":
                return login(body);
            case "user/freshToken":
                return refresh(str(body, "freshToken"));
            case "user/sendVerify":
                return sendVerify(email(body));
            case "user/check":
                if (byEmail(email(body)) != null) {
                    throw new Refusal(1003, "This e-mail is already registered");
                }
                return ok();
            case "user/signup":
                return signup(body);
            case "user/forgot":
                return forgot(body);
            case "device/bind":
                return bind(num(body, "deviceId"), (int) num(body, "uid"));
            default:
                break;
        }
        Session session = session(sign);
        if (session == null) {
            throw new Refusal(1001, SESSION_ENDED);
        }
        Account me = accounts.get(session.uid);
        Device pen = penOf(me.uid);
        JsonObject r = ok();
        switch (path) {
            case "user/logout":
                sessions.remove(session);
                return r;
            case "user/info":
                r.addProperty("uid", me.uid);
                r.addProperty("userName", me.userName);
                r.addProperty("birthday", me.birthday);
                r.addProperty("sex", me.sex);
                r.addProperty("avatar", me.photo == null ? "" : base + "files/avatar/" + me.uid + ".jpg?v=" + Integer.toHexString(Arrays.hashCode(me.photo)));
                return r;
            case "user/updateInfo":
                return updateInfo(me, body);
            case "log/upload":
                me.log = str(body, "log");
                return r;
            case "device/info":
                r.addProperty("deviceId", pen != null ? pen.id : 0);
                r.addProperty("status", pen != null && pen.announced ? 1 : 0);
                r.addProperty("power", pen != null ? num(pen.state, "power") : 0);
                return r;
            case "device/version": {
                JsonObject latest = latestFirmware();
                int use = (int) num(bound(pen).state, "version");
                r.addProperty("version", latest.get("version").getAsInt());
                r.addProperty("useVersion", use);
                r.addProperty("versionAlias", str(latest, "alias"));
                r.addProperty("useVersionAlias", firmwareAlias(use));
                return r;
            }
            case "device/sd":
                r.addProperty("total", num(bound(pen).state, "total"));
                r.addProperty("used", num(pen.state, "used"));
                return r;
            case "device/media":
                r.addProperty("playing", bound(pen).state.has("playing") && pen.state.get("playing").getAsBoolean());
                return r;
            case "device/unbind":
                bound(pen);
                stopDownload(pen);
                pen.tasks.clear();
                pen.uid = 0;
                return r;
            case "device/ota": {
                JsonObject latest = latestFirmware();
                if (num(bound(pen).state, "version") >= latest.get("version").getAsInt()) {
                    throw new Refusal(2004, "The pen already has the latest firmware");
                }
                JsonObject p = new JsonObject();
                p.addProperty("version", latest.get("version").getAsInt());
                ask(pen, "ota", p);
                return r;
            }
            case "disk/index": {
                JsonArray list = new JsonArray();
                for (JsonElement f : folders(bound(pen))) {
                    JsonObject d = new JsonObject();
                    d.addProperty("name", str(f.getAsJsonObject(), "name"));
                    list.add(d);
                }
                r.add("directory", list);
                return r;
            }
            case "disk/files": {
                JsonArray list = new JsonArray();
                for (JsonElement f : folder(bound(pen), str(body, "directory")).getAsJsonArray("files")) {
                    JsonObject file = new JsonObject();
                    file.addProperty("name", str(f.getAsJsonObject(), "name"));
                    file.addProperty("trackId", num(f.getAsJsonObject(), "trackId"));
                    list.add(file);
                }
                r.add("files", list);
                return r;
            }
            case "disk/delete": {
                folder(bound(pen), str(body, "directory"));
                JsonObject p = new JsonObject();
                p.addProperty("directory", str(body, "directory"));
                p.add("trackIds", body.has("trackIds") ? body.get("trackIds") : new JsonArray());
                ask(pen, "deleteFiles", p);
                return r;
            }
            case "book/category":
                r.add("category", catalogue.get("categories"));
                return r;
            case "book/index": {
                int category = (int) num(body, "categoryId");
                List<JsonObject> found = new ArrayList<>();
                for (JsonElement e : catalogue.getAsJsonArray("books")) {
                    JsonObject b = e.getAsJsonObject();
                    if ((category == 0 || num(b, "categoryId") == category) && titled(b, str(body, "title"))) {
                        found.add(bookJson(b, penState(pen, b)));
                    }
                }
                r.add("books", page(found, body));
                return r;
            }
            case "book/delete": {
                int bookId = (int) num(body, "bookId");
                if (penFile(bound(pen), bookId) == null) {
                    throw new Refusal(3003, "This book is not on the pen");
                }
                JsonObject p = new JsonObject();
                p.addProperty("bookId", bookId);
                ask(pen, "deleteBook", p);
                return r;
            }
            case "app/book": {
                List<JsonObject> found = new ArrayList<>();
                for (JsonElement e : catalogue.getAsJsonArray("videos")) {
                    if (titled(e.getAsJsonObject(), str(body, "title"))) {
                        found.add(bookJson(e.getAsJsonObject(), 0));
                    }
                }
                r.add("books", page(found, body));
                return r;
            }
            case "app/ads": {
                JsonArray ads = new JsonArray();
                for (JsonElement e : catalogue.getAsJsonArray("ads")) {
                    JsonObject a = e.getAsJsonObject();
                    if (num(a, "type") == num(body, "type")) {
                        JsonObject ad = new JsonObject();
                        ad.addProperty("method", num(a, "method"));
                        ad.addProperty("url", base + "files/page/" + str(a, "name") + ".html");
                        ad.addProperty("pic", base + "files/ad/" + str(a, "name") + ".png");
                        ads.add(ad);
                    }
                }
                r.add("ads", ads);
                return r;
            }
            case "download/create":
                return createDownload(bound(pen), (int) num(body, "bookId"));
            case "download/index": {
                JsonArray tasks = new JsonArray();
                for (Task t : bound(pen).tasks) {
                    JsonObject task = new JsonObject();
                    task.addProperty("id", t.id);
                    task.addProperty("name", t.name);
                    task.addProperty("size", t.size);
                    task.addProperty("curDownloadProcess", t.done);
                    task.addProperty("process", t.process);
                    task.addProperty("speed", t.state == 2 ? t.speed : 0);
                    task.addProperty("state", t.state);
                    tasks.add(task);
                }
                r.add("tasks", tasks);
                return r;
            }
            case "download/delete": {
                Set<Long> ids = new HashSet<>();
                if (body.has("ids")) {
                    for (JsonElement id : body.getAsJsonArray("ids")) {
                        ids.add(id.getAsLong());
                    }
                }
                for (Iterator<Task> it = bound(pen).tasks.iterator(); it.hasNext(); ) {
                    Task t = it.next();
                    if (ids.contains(t.id)) {
                        stopDownload(pen, t);
                        it.remove();
                    }
                }
                schedule(pen);
                return r;
            }
            case "download/deleteAll":
                stopDownload(bound(pen));
                pen.tasks.clear();
                return r;
            case "download/pause": {
                Task t = task(bound(pen), num(body, "id"));
                stopDownload(pen, t);
                t.state = 1;
                schedule(pen);
                return r;
            }
            case "download/resume": {
                Task t = task(bound(pen), num(body, "id"));
                if (t.state == 1) {
                    t.state = 0;
                }
                schedule(pen);
                return r;
            }
            case "study/index":
            case "study/book": {
                List<JsonObject> books = studied(me.uid);
                long total = 0;
                Map<Integer, Long> totals = new HashMap<>();
                for (Record rec : records) {
                    totals.merge(rec.uid, (long) rec.seconds, Long::sum);
                    total += rec.uid == me.uid ? rec.seconds : 0;
                }
                int ranking = 1;
                for (long t : totals.values()) {
                    ranking += t > total ? 1 : 0;
                }
                r.addProperty("countTime", total);
                r.addProperty("ranking", ranking);
                r.add("books", "study/book".equals(path) ? page(books, body) : page(books, new JsonObject()));
                return r;
            }
            case "study/bookDetail":
                return studyDetail(me.uid, (int) num(body, "id"));
            default:
                throw new Refusal(404, "Unknown request: " + path);
        }
    }

    // ---- accounts and sessions ----

    private static class Account {
        int uid;
        String email;
        String password;
        long facebookId;
        String userName;
        String birthday;
        int sex;
        byte[] photo;
        String log;
    }

    private static class Session {
        int uid;
        String token;
        String freshToken;
        long expires;
        long freshExpires;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private Account create(String email, String password) {
        Account a = new Account();
        a.uid = accounts.size() + 1;
        a.email = email;
        a.password = password;
        a.userName = email != null && email.contains("@") ? email.substring(0, email.indexOf('@')) : "Reader " + a.uid;
        accounts.put(a.uid, a);
        return a;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email != null && a.email.equals(email)) {
                return a;
            }
        }
        return null;
    }

    private JsonObject login(JsonObject body) throws Refusal {
        String email = str(body, "email") != null ? str(body, "email").trim().toLowerCase(Locale.US) : "";
        String password = str(body, "password");
        long facebookId = num(body, "facebookId");
        Account account = null;
        if (password == null && facebookId != 0) {
            for (Account a : accounts.values()) {
                if (a.facebookId == facebookId) {
                    account = a;
                }
            }
            if (account == null) {
                account = byEmail(email);
                if (account == null) {
                    account = create(email.isEmpty() ? null : email, null);
                }
                account.facebookId = facebookId;
            }
        } else {
            account = byEmail(email);
            if (account == null || account.password == null || !account.password.equals(password)) {
                throw new Refusal(1002, "Wrong e-mail or password");
            }
        }
        return tokens(account.uid);
    }

    private JsonObject tokens(int uid) {
        Session s = new Session();
        s.uid = uid;
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.freshToken = UUID.randomUUID().toString().replace("-", "");
        s.expires = now() + accessLifetime * 1000L;
        s.freshExpires = now() + refreshLifetime * 1000L;
        sessions.add(s);
        JsonObject r = ok();
        r.addProperty("token", s.token);
        r.addProperty("freshToken", s.freshToken);
        r.addProperty("expireTime", accessLifetime);
        r.addProperty("freshExpireTime", refreshLifetime);
        return r;
    }

    private JsonObject refresh(String freshToken) throws Refusal {
        for (Session s : sessions) {
            if (s.freshToken.equals(freshToken)) {
                sessions.remove(s);
                if (s.freshExpires <= now()) {
                    break;
                }
                return tokens(s.uid);
            }
        }
        throw new Refusal(1001, SESSION_ENDED);
    }

    /** The session of a valid access token, or null. */
    private Session session(String token) {
        for (Session s : sessions) {
            if (s.token.equals(token)) {
                return s.expires > now() ? s : null;
            }
        }
        return null;
    }

    private String email(JsonObject body) throws Refusal {
        String email = str(body, "email");
        email = email != null ? email.trim().toLowerCase(Locale.US) : "";
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refusal(1006, "Invalid e-mail address");
        }
        return email;
    }

    private JsonObject sendVerify(String email) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(email, new String[]{code, String.valueOf(now())});
        System.out.println("[mail] To: " + email + "\n[mail] Subject: Your Talking Pen verification code\n"
                + "[mail] Your verification code is " + code + ". It is valid for 10 minutes.");
        return ok();
    }

    /** Checks the code and the new password, and uses the code up. */
    private void checkNew(String email, String password, String code) throws Refusal {
        if (password == null || password.length() < 6) {
            throw new Refusal(1007, "The password needs at least 6 characters");
        }
        String[] sent = codes.get(email);
        if (sent == null || !sent[0].equals(code) || now() - Long.parseLong(sent[1]) > 10 * 60 * 1000L) {
            throw new Refusal(1004, "Wrong or expired verification code");
        }
        codes.remove(email);
    }

    private JsonObject signup(JsonObject body) throws Refusal {
        String email = email(body);
        if (byEmail(email) != null) {
            throw new Refusal(1003, "This e-mail is already registered");
        }
        checkNew(email, str(body, "password"), str(body, "verifyCode"));
        create(email, str(body, "password"));
        return ok();
    }

    private JsonObject forgot(JsonObject body) throws Refusal {
        String email = email(body);
        Account a = byEmail(email);
        if (a == null) {
            throw new Refusal(1005, "No account uses this e-mail");
        }
        checkNew(email, str(body, "password"), str(body, "verifyCode"));
        a.password = str(body, "password");
        return ok();
    }

    private JsonObject updateInfo(Account me, JsonObject body) throws Refusal {
        String name = str(body, "userName");
        if (name != null && (name.trim().isEmpty() || name.trim().length() > 20)) {
            throw new Refusal(1008, "The name needs 1 to 20 characters");
        }
        String birthday = null;
        if (str(body, "birthday") != null) {
            try {
                String[] ymd = str(body, "birthday").trim().split("-");
                birthday = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2])).toString();
            } catch (RuntimeException e) {
                throw new Refusal(1009, "Invalid birthday");
            }
        }
        long sex = body.has("sex") ? num(body, "sex") : me.sex;
        if (sex < 0 || sex > 2) {
            throw new Refusal(1010, "Invalid gender");
        }
        byte[] photo = null;
        String uri = str(body, "photo");
        if (uri != null) {
            int comma = uri.indexOf(',');
            try {
                if (!uri.startsWith("data:image/") || !uri.substring(0, Math.max(comma, 0)).endsWith(";base64")) {
                    throw new IllegalArgumentException();
                }
                photo = Base64.getDecoder().decode(uri.substring(comma + 1));
            } catch (RuntimeException e) {
                throw new Refusal(1011, "Invalid photo");
            }
        }
        if (name != null) {
            me.userName = name.trim();
        }
        if (birthday != null) {
            me.birthday = birthday;
        }
        me.sex = (int) sex;
        if (photo != null) {
            me.photo = photo;
        }
        return ok();
    }

    // ---- pens ----

    private static class Device {
        final long id;
        int uid;
        WebSocket conn;
        boolean announced;
        int ack;
        JsonObject state = new JsonObject();
        final List<Task> tasks = new ArrayList<>();

        Device(long id) {
            this.id = id;
        }
    }

    /** A book the pen downloads; id is the book id (the app matches "download" events to both). */
    private static class Task {
        long id;
        String name;
        long size;
        long done;
        long speed;
        int process;
        int state; // 0 waiting, 1 paused, 2 downloading
    }

    private Device penOf(int uid) {
        for (Device d : devices.values()) {
            if (d.uid == uid && uid != 0) {
                return d;
            }
        }
        return null;
    }

    private static Device bound(Device pen) throws Refusal {
        if (pen == null) {
            throw new Refusal(2001, "No pen is bound to this account");
        }
        return pen;
    }

    /** The pen's call once it has the user's uid (set up over Bluetooth): binds it to that user. */
    private JsonObject bind(long deviceId, int uid) throws Refusal {
        if (deviceId <= 0 || !accounts.containsKey(uid)) {
            throw new Refusal(2005, "Unknown pen or user");
        }
        Device old = penOf(uid);
        Device d = devices.computeIfAbsent(deviceId, Device::new);
        if (old != null && old != d) {
            stopDownload(old);
            old.tasks.clear();
            old.uid = 0;
        }
        if (d.uid != uid) {
            stopDownload(d);
            d.tasks.clear();
            d.uid = uid;
            if (d.announced) {
                toApps(d, frame("connected", d, presence(d)));
            }
        }
        return ok();
    }

    private JsonObject latestFirmware() {
        JsonObject latest = null;
        for (JsonElement e : catalogue.getAsJsonArray("firmware")) {
            if (latest == null || num(e.getAsJsonObject(), "version") > num(latest, "version")) {
                latest = e.getAsJsonObject();
            }
        }
        return latest;
    }

    private String firmwareAlias(int version) {
        for (JsonElement e : catalogue.getAsJsonArray("firmware")) {
            if (num(e.getAsJsonObject(), "version") == version) {
                return str(e.getAsJsonObject(), "alias");
            }
        }
        return version + ".0.0";
    }

    private static JsonArray folders(Device d) {
        return d.state.has("folders") ? d.state.getAsJsonArray("folders") : new JsonArray();
    }

    private static JsonObject folder(Device d, String name) throws Refusal {
        for (JsonElement f : folders(d)) {
            if (f.getAsJsonObject().get("name").getAsString().equals(name)) {
                return f.getAsJsonObject();
            }
        }
        throw new Refusal(2006, "No such folder on the pen: " + name);
    }

    /** The pen's file of a book, or null. */
    private static JsonObject penFile(Device d, int bookId) {
        for (JsonElement f : folders(d)) {
            for (JsonElement file : f.getAsJsonObject().getAsJsonArray("files")) {
                if (num(file.getAsJsonObject(), "bookId") == bookId) {
                    return file.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** A pen book's state: 0 not on the pen, 1 on it, 2 an older version on it, 3 in the queue. */
    private static int penState(Device pen, JsonObject book) {
        if (pen == null) {
            return 0;
        }
        for (Task t : pen.tasks) {
            if (t.id == num(book, "id")) {
                return 3;
            }
        }
        JsonObject file = penFile(pen, (int) num(book, "id"));
        if (file == null) {
            return 0;
        }
        return num(file, "version") < num(book, "version") ? 2 : 1;
    }

    /** Sends the pen a command and waits (the lock released) for the report that acknowledges it. */
    private void ask(Device d, String event, JsonObject payload) throws Refusal, InterruptedException {
        if (d.conn == null) {
            throw new Refusal(2002, "The pen is offline");
        }
        JsonObject cmd = frame(event, d, payload);
        cmd.addProperty("seq", ++seq);
        int wanted = seq;
        d.conn.send(cmd.toString());
        long end = System.currentTimeMillis() + 5000;
        while (d.ack < wanted) {
            long left = end - System.currentTimeMillis();
            if (left <= 0 || d.conn == null) {
                throw new Refusal(2003, "The pen did not answer");
            }
            wait(left);
        }
    }

    private JsonObject createDownload(Device pen, int bookId) throws Refusal {
        JsonObject book = book(bookId, "books");
        if (book == null) {
            throw new Refusal(3001, "No such book");
        }
        int state = penState(pen, book);
        if (state == 3) {
            throw new Refusal(3002, "This book is already in the download queue");
        } else if (state == 1) {
            throw new Refusal(3004, "The pen already has this book");
        }
        Task t = new Task();
        t.id = bookId;
        t.name = str(book, "title");
        t.size = num(book, "size");
        pen.tasks.add(t);
        schedule(pen);
        return ok();
    }

    private static Task task(Device pen, long id) throws Refusal {
        for (Task t : pen.tasks) {
            if (t.id == id) {
                return t;
            }
        }
        throw new Refusal(3005, "No such download");
    }

    /** Hands the first waiting task to the pen when it is online and idle. */
    private void schedule(Device pen) {
        if (pen.conn == null || !pen.announced) {
            return;
        }
        for (Task t : pen.tasks) {
            if (t.state == 2) {
                return;
            }
        }
        for (Task t : pen.tasks) {
            if (t.state == 0) {
                t.state = 2;
                JsonObject p = new JsonObject();
                p.addProperty("taskId", t.id);
                p.addProperty("bookId", t.id);
                p.addProperty("title", t.name);
                p.addProperty("size", t.size);
                p.addProperty("version", num(book((int) t.id, "books"), "version"));
                p.addProperty("from", t.done);
                pen.conn.send(frame("startDownload", pen, p).toString());
                return;
            }
        }
    }

    private void stopDownload(Device pen) {
        for (Task t : pen.tasks) {
            stopDownload(pen, t);
        }
    }

    private void stopDownload(Device pen, Task t) {
        if (t.state == 2) {
            t.state = 0;
            if (pen.conn != null) {
                JsonObject p = new JsonObject();
                p.addProperty("taskId", t.id);
                pen.conn.send(frame("stopDownload", pen, p).toString());
            }
        }
    }

    // ---- study records ----

    private static class Record {
        int uid;
        int bookId;
        long time;
        int seconds;
        Set<Integer> pages = new HashSet<>();
    }

    /** The books the user read, last read first: id, title, cover, learningTime (last read), readCount. */
    private List<JsonObject> studied(int uid) {
        Map<Integer, JsonObject> books = new LinkedHashMap<>();
        Map<Integer, Long> last = new HashMap<>();
        for (Record r : records) {
            JsonObject book = book(r.bookId, "books");
            if (r.uid != uid || book == null) {
                continue;
            }
            JsonObject b = books.computeIfAbsent(r.bookId, id -> {
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("title", str(book, "title"));
                o.addProperty("cover", base + "files/cover/" + id + ".png");
                o.addProperty("readCount", 0);
                return o;
            });
            b.addProperty("readCount", num(b, "readCount") + 1);
            last.merge(r.bookId, r.time, Math::max);
            b.addProperty("learningTime", minute(last.get(r.bookId)));
        }
        List<JsonObject> list = new ArrayList<>(books.values());
        list.sort((a, b) -> Long.compare(last.get((int) num(b, "id")), last.get((int) num(a, "id"))));
        return list;
    }

    private JsonObject studyDetail(int uid, int bookId) throws Refusal {
        JsonObject book = book(bookId, "books");
        Set<Integer> pages = new HashSet<>();
        long last = 0;
        for (Record r : records) {
            if (r.uid == uid && r.bookId == bookId) {
                pages.addAll(r.pages);
                last = Math.max(last, r.time);
            }
        }
        if (book == null || last == 0) {
            throw new Refusal(3006, "This book has not been read");
        }
        JsonObject r = ok();
        r.addProperty("processes", (int) Math.min(100, pages.size() * 100L / Math.max(1, num(book, "pages"))));
        r.addProperty("latestTime", minute(last));
        r.add("book", bookJson(book, -1));
        return r;
    }

    private static String minute(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
    }

    // ---- notify service ----

    private class Notify extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Notify(InetSocketAddress address) {
            super(address);
            setReuseAddr(true);
            setDaemon(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            opened(conn, handshake.getResourceDescriptor());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            closed(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            received(conn, message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            System.out.println("VendorServer notify: " + ex);
        }
    }

    private synchronized void opened(WebSocket conn, String resource) {
        URI uri = URI.create(resource);
        Map<String, String> query = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        if ("/notify".equals(uri.getPath())) {
            Session s = session(query.get("DY-Sign"));
            if (s == null) {
                conn.close(4001, SESSION_ENDED);
                return;
            }
            conn.setAttachment(s.uid);
            Device pen = penOf(s.uid);
            if (pen != null && pen.announced) {
                conn.send(frame("connected", pen, presence(pen)).toString());
            }
        } else if ("/device".equals(uri.getPath()) && query.containsKey("deviceId")) {
            Device d = devices.computeIfAbsent(Long.parseLong(query.get("deviceId")), Device::new);
            if (d.conn != null) {
                d.conn.close();
            }
            d.conn = conn;
            d.announced = false;
            conn.setAttachment(d.id);
        } else {
            conn.close(1008, "unknown path");
        }
    }

    private synchronized void closed(WebSocket conn) {
        Object who = conn.getAttachment();
        Device d = who instanceof Long ? devices.get(who) : null;
        if (d == null || d.conn != conn) {
            return;
        }
        d.conn = null;
        for (Task t : d.tasks) {
            if (t.state == 2) {
                t.state = 0;
            }
        }
        if (d.announced) {
            d.announced = false;
            toApps(d, frame("disconnected", d, null));
        }
        notifyAll();
    }

    private synchronized void received(WebSocket conn, String text) {
        JsonObject f;
        try {
            f = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        Object who = conn.getAttachment();
        if (who instanceof Integer) {
            // From an app: on to the user's pen, when it is that pen and online.
            Device pen = penOf((Integer) who);
            if (pen != null && pen.conn != null && num(f, "deviceId") == pen.id) {
                pen.conn.send(text);
            }
            return;
        }
        Device d = who instanceof Long ? devices.get(who) : null;
        if (d == null || d.conn != conn) {
            return;
        }
        JsonObject payload = f.has("payload") && f.get("payload").isJsonObject() ? f.getAsJsonObject("payload") : new JsonObject();
        switch (String.valueOf(str(f, "event"))) {
            case "report":
                d.state = payload;
                d.ack = Math.max(d.ack, (int) num(f, "ack"));
                if (!d.announced) {
                    d.announced = true;
                    toApps(d, frame("connected", d, presence(d)));
                }
                schedule(d);
                notifyAll();
                break;
            case "study":
                if (d.uid != 0) {
                    Record r = new Record();
                    r.uid = d.uid;
                    r.bookId = (int) num(payload, "bookId");
                    r.seconds = (int) num(payload, "seconds");
                    r.time = payload.has("time") ? num(payload, "time") : now();
                    if (payload.has("pages")) {
                        for (JsonElement p : payload.getAsJsonArray("pages")) {
                            r.pages.add(p.getAsInt());
                        }
                    }
                    records.add(r);
                }
                break;
            case "download":
                for (Task t : d.tasks) {
                    if (t.id == num(payload, "taskId")) {
                        t.process = (int) num(payload, "process");
                        t.speed = num(payload, "speed");
                        t.done = payload.has("bytes") ? num(payload, "bytes") : t.size * t.process / 100;
                        if (t.process >= 100) {
                            d.tasks.remove(t);
                            schedule(d);
                        }
                        break;
                    }
                }
                toApps(d, f);
                break;
            default:
                toApps(d, f);
                break;
        }
    }

    /** What "connected" carries: power, lock and storage. */
    private static JsonObject presence(Device d) {
        JsonObject p = new JsonObject();
        p.addProperty("power", num(d.state, "power"));
        p.addProperty("lock", d.state.has("lock") && d.state.get("lock").getAsBoolean());
        JsonObject used = new JsonObject();
        used.addProperty("total", num(d.state, "total"));
        used.addProperty("used", num(d.state, "used"));
        p.add("used", used);
        return p;
    }

    private static JsonObject frame(String event, Device d, JsonObject payload) {
        JsonObject f = new JsonObject();
        f.addProperty("event", event);
        f.addProperty("deviceId", d.id);
        if (payload != null) {
            f.add("payload", payload);
        }
        return f;
    }

    /** Sends a frame to every app signed in as the pen's owner. */
    private void toApps(Device d, JsonObject frame) {
        if (d.uid == 0) {
            return;
        }
        frame.addProperty("deviceId", d.id);
        String text = frame.toString();
        for (WebSocket conn : notify.getConnections()) {
            if (Integer.valueOf(d.uid).equals(conn.getAttachment()) && conn.isOpen()) {
                conn.send(text);
            }
        }
    }

    // ---- catalogue and files ----

    private JsonObject book(int id, String list) {
        for (JsonElement e : catalogue.getAsJsonArray(list)) {
            if (num(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Builds a video book's package from its description; its size is the package's. */
    private void pack(JsonObject video) {
        String key = num(video, "id") + ":" + num(video, "version");
        byte[] bytes = packages.get(key);
        if (bytes == null) {
            BookPackages p = new BookPackages((int) num(video, "bookCode")).version((int) num(video, "version"));
            for (JsonElement e : video.getAsJsonArray("codes")) {
                JsonObject c = e.getAsJsonObject();
                p.code((int) num(c, "code"),
                        c.has("image") ? BookPackages.image(Integer.parseInt(str(c, "image").substring(1), 16)) : null,
                        c.has("sound") ? BookPackages.sound((int) num(c, "sound"), 250) : null,
                        null);
            }
            bytes = p.build();
            packages.put(key, bytes);
        }
        video.addProperty("size", bytes.length);
    }

    /** A book as the app reads it; state < 0 leaves it out. */
    private JsonObject bookJson(JsonObject b, int state) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "title", "desc", "date", "categoryId", "version", "size"}) {
            if (b.has(key)) {
                o.add(key, b.get(key));
            }
        }
        o.addProperty("cover", base + "files/cover/" + num(b, "id") + ".png");
        if (b.has("bookCode")) {
            o.addProperty("binary", base + "files/video/" + num(b, "id") + ".pkg");
        }
        if (state >= 0) {
            o.addProperty("state", state);
        }
        return o;
    }

    private static boolean titled(JsonObject book, String title) {
        return title == null || title.trim().isEmpty()
                || str(book, "title").toLowerCase(Locale.US).contains(title.trim().toLowerCase(Locale.US));
    }

    /** One page (page from 1, pageSize) of the list; without paging fields, all of it. */
    private static JsonArray page(List<JsonObject> list, JsonObject body) {
        long size = num(body, "pageSize");
        long from = size > 0 ? (Math.max(1, num(body, "page")) - 1) * size : 0;
        JsonArray out = new JsonArray();
        for (int i = (int) Math.min(from, list.size()); i < list.size() && (size <= 0 || i < from + size); i++) {
            out.add(list.get(i));
        }
        return out;
    }

    private void serve(HttpExchange ex, String name) throws IOException {
        byte[] bytes = null;
        String type = "image/png";
        String[] parts = name.split("/");
        synchronized (this) {
            String id = parts.length == 2 ? parts[1].replaceFirst("\\.[a-z]+$", "") : "";
            switch (parts[0]) {
                case "cover":
                case "ad":
                    bytes = BookPackages.image(id.hashCode() & 0xffffff);
                    break;
                case "page":
                    for (JsonElement e : catalogue.getAsJsonArray("ads")) {
                        if (id.equals(str(e.getAsJsonObject(), "name"))) {
                            type = "text/html; charset=utf-8";
                            bytes = ("<html><body><h1>" + str(e.getAsJsonObject(), "title") + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
                        }
                    }
                    break;
                case "avatar":
                    Account a = id.matches("\\d+") ? accounts.get(Integer.parseInt(id)) : null;
                    bytes = a != null ? a.photo : null;
                    type = "image/jpeg";
                    break;
                case "video":
                    JsonObject v = id.matches("\\d+") ? book(Integer.parseInt(id), "videos") : null;
                    bytes = v != null ? packages.get(num(v, "id") + ":" + num(v, "version")) : null;
                    type = "application/octet-stream";
                    break;
                default:
                    break;
            }
        }
        if (bytes == null) {
            reply(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // A download picks up where it stopped: "Range: bytes=N-" (or asks the length: "bytes=0-0").
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            int dash = range.indexOf('-');
            int from = Integer.parseInt(range.substring(6, dash));
            int to = dash + 1 < range.length() ? Math.min(bytes.length - 1, Integer.parseInt(range.substring(dash + 1))) : bytes.length - 1;
            if (from <= to) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
                byte[] rest = new byte[to + 1 - from];
                System.arraycopy(bytes, from, rest, 0, rest.length);
                send(ex, 206, type, rest);
                return;
            }
        }
        send(ex, 200, type, bytes);
    }

    /** A file at fileSpeed, a tenth of a second's worth at a time; the client may hang up midway. */
    private void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        long speed = fileSpeed;
        if (speed <= 0) {
            reply(ex, status, type, bytes);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            int step = (int) Math.max(1, speed / 10);
            for (int i = 0; i < bytes.length; i += step) {
                os.write(bytes, i, Math.min(step, bytes.length - i));
                os.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- plumbing ----

    private static JsonObject ok() {
        return result(0, "");
    }

    private static JsonObject result(int errNo, String errMsg) {
        JsonObject r = new JsonObject();
        r.addProperty("errNo", errNo);
        r.addProperty("errMsg", errMsg);
        return r;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsLong();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }
}

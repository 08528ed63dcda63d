// Stands in for the talking pen's network side: a device of the vendor's notify service that answers, from its own small state, what the app sends it.
package com.obradex.talkingpen.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A pen: bindTo(uid) binds it to a user at the server (what the pen does once set up over
 * Bluetooth), online() / offline() join and leave the server's notify service. While online it
 * answers the app's frames (media, actionVolume, record, startPlay, lock, shutdown, flushDirectory,
 * flushDeviceInfo) and the server's commands (startDownload, stopDownload, deleteFiles, deleteBook,
 * ota), and reports its whole state to the server after each (see VendorServer). Downloads advance
 * every 100 ms at the download speed; a finished book is kept as a file in EBOOK.
 */
public class PenStandIn {
    private static final long TOTAL_KIB = 4L * 1024 * 1024;

    private final long deviceId;
    private final VendorServer server;
    private Client client;
    private ScheduledExecutorService ticker;

    private int battery = 80;
    private boolean lock = false;
    private int volume = 5;
    private int firmware = 2;
    private final Map<String, List<Track>> folders = new LinkedHashMap<>();
    private int nextTrackId = 1;
    private String playDir = null;
    private int playTrack = 0;
    private boolean playing = false;
    private boolean recording = false;
    private long downloadSpeed = 1024 * 1024;
    private JsonObject download = null;
    private final List<JsonObject> unsent = new ArrayList<>();

    private static class Track {
        int trackId;
        String name;
        long size;
        int bookId;
        int version;
    }

    public PenStandIn(long deviceId) {
        this(deviceId, VendorServer.get());
    }

    public PenStandIn(long deviceId, VendorServer server) {
        this.deviceId = deviceId;
        this.server = server;
        for (String name : new String[]{"EBOOK", "MUSIC", "STORY", "REC"}) {
            folders.put(name, new ArrayList<>());
        }
        add("MUSIC", "ABC Song.mp3", 2457600, 0, 0);
        add("MUSIC", "Twinkle Twinkle.mp3", 3145728, 0, 0);
        add("MUSIC", "Old MacDonald.mp3", 2883584, 0, 0);
        add("STORY", "The Ugly Duckling.mp3", 6291456, 0, 0);
        add("STORY", "Goldilocks.mp3", 5767168, 0, 0);
    }

    public long getDeviceId() {
        return deviceId;
    }

    /** Binds the pen to the user at the server. */
    public void bindTo(long uid) {
        JsonObject body = new JsonObject();
        body.addProperty("deviceId", deviceId);
        body.addProperty("uid", uid);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.httpUrl() + "device/bind").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            JsonObject reply;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                reply = JsonParser.parseString(out.toString(StandardCharsets.UTF_8.name())).getAsJsonObject();
            }
            if (reply.get("errNo").getAsInt() != 0) {
                throw new IllegalStateException("bind refused: " + reply.get("errMsg").getAsString());
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("bind failed", e);
        }
    }

    /** Connects to the notify service as this device and reports its state. */
    public void online() {
        Client c;
        synchronized (this) {
            if (client != null) {
                return;
            }
            c = new Client(URI.create(server.socketUrl() + "device?deviceId=" + deviceId));
            client = c;
        }
        try {
            if (!c.connectBlocking(10, TimeUnit.SECONDS)) {
                closed(c);
                throw new IllegalStateException("pen " + deviceId + " could not connect");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        synchronized (this) {
            ticker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "PenStandIn-" + deviceId);
                t.setDaemon(true);
                return t;
            });
            ticker.scheduleAtFixedRate(this::tick, 100, 100, TimeUnit.MILLISECONDS);
            report(0);
            for (JsonObject session : unsent) {
                send("study", session);
            }
            unsent.clear();
        }
    }

    /** Leaves the notify service; the server tells the owner's apps. */
    public void offline() {
        Client c;
        synchronized (this) {
            c = client;
        }
        if (c != null) {
            try {
                c.closeBlocking();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public synchronized boolean isOnline() {
        return client != null && client.isOpen();
    }

    // ---- for tests ----

    /** Sets the battery; while online the pen tells the app (flushedDeviceInfo). */
    public synchronized void setBattery(int percent) {
        battery = percent;
        JsonObject p = new JsonObject();
        p.addProperty("power", battery);
        send("flushedDeviceInfo", p);
        report(0);
    }

    public synchronized void setFirmware(int version) {
        firmware = version;
        report(0);
    }

    /** Bytes per second of the pen's downloads; 0 holds them where they are. */
    public synchronized void setDownloadSpeed(long bytesPerSecond) {
        downloadSpeed = bytesPerSecond;
    }

    /** A reading session of a book: the pen records it and sends it to the server (at once, or when next online). */
    public synchronized void read(int bookId, int seconds, int... pages) {
        JsonObject session = new JsonObject();
        session.addProperty("bookId", bookId);
        session.addProperty("seconds", seconds);
        session.addProperty("time", System.currentTimeMillis());
        JsonArray list = new JsonArray();
        for (int page : pages) {
            list.add(page);
        }
        session.add("pages", list);
        if (isOnline()) {
            send("study", session);
        } else {
            unsent.add(session);
        }
    }

    public synchronized int getBattery() {
        return battery;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized boolean isLocked() {
        return lock;
    }

    public synchronized int getFirmware() {
        return firmware;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /** Names of the files in a folder, in order. */
    public synchronized List<String> files(String directory) {
        List<String> names = new ArrayList<>();
        for (Track t : folders.getOrDefault(directory, new ArrayList<>())) {
            names.add(t.name);
        }
        return names;
    }

    /** Name of the track the pen plays, null when it plays none. */
    public synchronized String playingTrack() {
        Track t = playing && playDir != null ? track(playDir, playTrack) : null;
        return t != null ? t.name : null;
    }

    /** The user records with the pen's own record key (pressed twice): a new track in REC. */
    public synchronized void recordOnPen() {
        record("startRec");
        record("stopRec");
        report(0);
    }

    // ---- the pen at work ----

    private class Client extends WebSocketClient {
        Client(URI uri) {
            super(uri);
            setDaemon(true);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            handle(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            closed(this);
        }

        @Override
        public void onError(Exception ex) {
            System.out.println("PenStandIn " + deviceId + ": " + ex);
        }
    }

    private synchronized void closed(Client c) {
        if (client != c) {
            return;
        }
        client = null;
        download = null;
        if (ticker != null) {
            ticker.shutdown();
            ticker = null;
        }
    }

    private synchronized void handle(String text) {
        JsonObject f;
        try {
            f = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        JsonObject p = f.has("payload") && f.get("payload").isJsonObject() ? f.getAsJsonObject("payload") : new JsonObject();
        String action = p.has("action") ? p.get("action").getAsString() : "";
        switch (f.has("event") ? f.get("event").getAsString() : "") {
            case "media":
                media(action);
                break;
            case "actionVolume":
                volume = "max".equals(action) ? 10 : "min".equals(action) ? 0
                        : Math.max(0, Math.min(10, volume + ("up".equals(action) ? 1 : "down".equals(action) ? -1 : 0)));
                break;
            case "record":
                record(action);
                break;
            case "startPlay":
                if (track(string(p, "directory"), (int) number(p, "trackId")) != null) {
                    start(string(p, "directory"), (int) number(p, "trackId"));
                }
                break;
            case "lock": {
                lock = number(p, "state") != 0;
                JsonObject answer = new JsonObject();
                answer.addProperty("lock", lock);
                send("flushedDeviceInfo", answer);
                break;
            }
            case "shutdown":
                client.close();
                return;
            case "flushDirectory": {
                JsonObject answer = new JsonObject();
                answer.addProperty("directory", string(p, "directory"));
                send("flushedDirectory", answer);
                break;
            }
            case "flushDeviceInfo":
                send("flushedDeviceInfo", attributes(p.has("attribute") ? p.getAsJsonArray("attribute") : new JsonArray()));
                break;
            case "startDownload":
                download = p;
                download.addProperty("bytes", number(p, "from"));
                break;
            case "stopDownload":
                if (download != null && number(download, "taskId") == number(p, "taskId")) {
                    download = null;
                }
                break;
            case "deleteFiles": {
                List<Long> ids = new ArrayList<>();
                for (JsonElement id : p.getAsJsonArray("trackIds")) {
                    ids.add(id.getAsLong());
                }
                delete(string(p, "directory"), t -> ids.contains((long) t.trackId));
                break;
            }
            case "deleteBook":
                delete("EBOOK", t -> t.bookId == number(p, "bookId"));
                break;
            case "ota":
                firmware = (int) number(p, "version");
                break;
            default:
                return;
        }
        report(f.has("seq") ? f.get("seq").getAsInt() : 0);
    }

    private void media(String action) {
        if (playDir == null || track(playDir, playTrack) == null) {
            if ("pause".equals(action) || "stop".equals(action)) {
                return;
            }
            for (Map.Entry<String, List<Track>> e : folders.entrySet()) {
                if (!"EBOOK".equals(e.getKey()) && !e.getValue().isEmpty()) {
                    start(e.getKey(), e.getValue().get(0).trackId);
                    return;
                }
            }
            return;
        }
        List<Track> list = folders.get(playDir);
        int i = list.indexOf(track(playDir, playTrack));
        switch (action) {
            case "play":
                playing = true;
                send("resume", playingPayload());
                break;
            case "pause":
            case "stop":
                playing = false;
                send("pause", playingPayload());
                break;
            case "next":
                start(playDir, list.get((i + 1) % list.size()).trackId);
                break;
            case "prev":
                start(playDir, list.get((i + list.size() - 1) % list.size()).trackId);
                break;
            default:
                break;
        }
    }

    private void record(String action) {
        switch (action) {
            case "startRec":
                if (playing) {
                    playing = false;
                    send("pause", playingPayload());
                }
                recording = true;
                break;
            case "stopRec":
                stopRecording();
                break;
            case "stop":
                if (recording) {
                    stopRecording();
                } else if (playing) {
                    playing = false;
                    send("pause", playingPayload());
                }
                break;
            case "play": {
                stopRecording();
                List<Track> rec = folders.get("REC");
                if (!rec.isEmpty()) {
                    start("REC", rec.get(rec.size() - 1).trackId);
                }
                break;
            }
            default:
                break;
        }
    }

    private void stopRecording() {
        if (recording) {
            recording = false;
            add("REC", String.format("REC%03d.wav", folders.get("REC").size() + 1), 98304, 0, 0);
        }
    }

    private void start(String directory, int trackId) {
        playDir = directory;
        playTrack = trackId;
        playing = true;
        send("mediaPlay", playingPayload());
    }

    private JsonObject playingPayload() {
        JsonObject p = new JsonObject();
        p.addProperty("directory", playDir);
        p.addProperty("trackId", playTrack);
        return p;
    }

    private JsonObject attributes(JsonArray asked) {
        JsonObject p = new JsonObject();
        for (JsonElement a : asked) {
            switch (a.getAsString()) {
                case "power":
                    p.addProperty("power", battery);
                    break;
                case "lock":
                    p.addProperty("lock", lock);
                    break;
                case "volume":
                    p.addProperty("volume", volume);
                    break;
                case "sd":
                    JsonObject used = new JsonObject();
                    used.addProperty("total", TOTAL_KIB);
                    used.addProperty("used", usedKib());
                    p.add("used", used);
                    break;
                default:
                    break;
            }
        }
        return p;
    }

    /** Advances the current download; a finished book replaces any older file of it in EBOOK. */
    private synchronized void tick() {
        if (download == null || downloadSpeed <= 0 || client == null) {
            return;
        }
        long size = number(download, "size");
        long bytes = Math.min(size, number(download, "bytes") + Math.max(1, downloadSpeed / 10));
        download.addProperty("bytes", bytes);
        JsonObject p = new JsonObject();
        p.addProperty("taskId", number(download, "taskId"));
        p.addProperty("process", bytes >= size ? 100 : (int) Math.min(99, bytes * 100 / Math.max(1, size)));
        p.addProperty("speed", downloadSpeed);
        p.addProperty("bytes", bytes);
        if (bytes >= size) {
            int bookId = (int) number(download, "bookId");
            delete("EBOOK", t -> t.bookId == bookId);
            add("EBOOK", string(download, "title") + ".pkg", size, bookId, (int) number(download, "version"));
            download = null;
            report(0);
        }
        send("download", p);
    }

    private void delete(String directory, java.util.function.Predicate<Track> which) {
        for (Iterator<Track> it = folders.getOrDefault(directory, new ArrayList<>()).iterator(); it.hasNext(); ) {
            Track t = it.next();
            if (which.test(t)) {
                it.remove();
                if (directory.equals(playDir) && t.trackId == playTrack) {
                    playing = false;
                    playDir = null;
                }
            }
        }
    }

    private void add(String directory, String name, long size, int bookId, int version) {
        Track t = new Track();
        t.trackId = nextTrackId++;
        t.name = name;
        t.size = size;
        t.bookId = bookId;
        t.version = version;
        folders.get(directory).add(t);
    }

    private Track track(String directory, int trackId) {
        for (Track t : folders.getOrDefault(directory, new ArrayList<>())) {
            if (t.trackId == trackId) {
                return t;
            }
        }
        return null;
    }

    private long usedKib() {
        long bytes = 0;
        for (List<Track> list : folders.values()) {
            for (Track t : list) {
                bytes += t.size;
            }
        }
        return (bytes + 1023) / 1024;
    }

    /** The pen's whole state, for the server; ack names the server command it answers. */
    private void report(int ack) {
        JsonObject p = new JsonObject();
        p.addProperty("power", battery);
        p.addProperty("lock", lock);
        p.addProperty("volume", volume);
        p.addProperty("version", firmware);
        p.addProperty("total", TOTAL_KIB);
        p.addProperty("used", usedKib());
        p.addProperty("playing", playing);
        p.addProperty("directory", playDir);
        p.addProperty("trackId", playTrack);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, List<Track>> e : folders.entrySet()) {
            JsonObject folder = new JsonObject();
            folder.addProperty("name", e.getKey());
            JsonArray files = new JsonArray();
            for (Track t : e.getValue()) {
                JsonObject file = new JsonObject();
                file.addProperty("trackId", t.trackId);
                file.addProperty("name", t.name);
                file.addProperty("size", t.size);
                file.addProperty("bookId", t.bookId);
                file.addProperty("version", t.version);
                files.add(file);
            }
            folder.add("files", files);
            list.add(folder);
        }
        p.add("folders", list);
        JsonObject f = frame("report", p);
        f.addProperty("ack", ack);
        if (client != null && client.isOpen()) {
            client.send(f.toString());
        }
    }

    private void send(String event, JsonObject payload) {
        if (client != null && client.isOpen()) {
            client.send(frame(event, payload).toString());
        }
    }

    private JsonObject frame(String event, JsonObject payload) {
        JsonObject f = new JsonObject();
        f.addProperty("event", event);
        f.addProperty("deviceId", deviceId);
        f.add("payload", payload);
        return f;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long number(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }
}

package com.jalteno.stubserver;

import com.jalteno.stubmeeting.Meeting;
import com.jalteno.stubmeeting.MeetingStandIn;
import com.jalteno.stubmeeting.Preset;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Replacement for the app's own server, which can't be had here: the REST API under api_url and
 * the SignalR hub "dermhub" (over the small protocol in the README), on 127.0.0.1. It keeps its
 * records in memory, starting from seed.json; uploads go to its uploads/ folder. It sends no mail
 * or SMS: codes are printed to System.out. It takes no payments: card and store payments answer
 * "not paid" unless a test calls markPaid.
 */
public class StubServer {
    final File dir;
    final File uploads;
    final Store store;
    final Hub hub;
    final Api api;
    String lastCode;
    /** The meeting service that answered calls meet in; none, unless one is attached. */
    MeetingStandIn meetings;
    private boolean meetingHive;
    private Preset[] meetingPresets;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "meeting-tokens");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private ExecutorService pool;

    public StubServer() throws Exception {
        this(new File(System.getProperty("stubserver.dir", "stubs/server")));
    }

    public StubServer(File dir) throws Exception {
        this.dir = dir;
        uploads = new File(dir, "uploads");
        store = new Store(new File(dir, "seed.json"));
        hub = new Hub(this);
        api = new Api(this);
    }

    public static void main(String[] args) throws Exception {
        new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8457);
    }

    public StubServer start(int port) throws IOException {
        uploads.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        System.out.println("Stub server on http://127.0.0.1:" + port + "/");
        return this;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last verification or password-reset code, which the server printed instead of mailing it. */
    public synchronized String lastCode() {
        return lastCode;
    }

    /** Marks a card payment reference, a Play purchase token or an Amazon receipt id as paid. */
    public void markPaid(String reference) {
        synchronized (store) {
            store.paidReferences.add(reference);
        }
    }

    /** Activates or deactivates an account, as the operators do, and tells the user's devices. */
    public void activate(String username, boolean active) {
        synchronized (store) {
            Store.User u = store.user(username);
            u.is_activated = active;
            hub.send(u.id, "activate_account", u.id, active);
        }
    }

    /** Drops every hub connection of the user, as a server restart would; returns how many there were. */
    public int dropHub(String username) {
        synchronized (store) {
            return hub.dropAll(store.user(username).id);
        }
    }

    /**
     * Attaches the meeting service: from then on an answered call gets a meeting there, with one
     * participant per side, and each side's devices get its participant token.
     */
    public StubServer meetings(MeetingStandIn standIn) {
        return meetings(standIn, false, Preset.host("participant"), Preset.host("participant"));
    }

    /**
     * As {@link #meetings(MeetingStandIn)}, with the kind of meeting a call gets (hive or room-node)
     * and the presets of its caller and its callee, as a test chooses them.
     */
    public StubServer meetings(MeetingStandIn standIn, boolean hive, Preset callerPreset, Preset calleePreset) {
        meetings = standIn;
        meetingHive = hive;
        meetingPresets = new Preset[]{callerPreset, calleePreset};
        return this;
    }

    /**
     * Makes a call's meeting on the attached meeting service (the caller's side first) and hands each
     * side its token. Like the meeting service, it answers a moment after the call is answered, by
     * which time each side's call screen is open.
     */
    void startMeeting(long videoid, Store.User... sides) {
        if (meetings == null) return;
        Meeting meeting = meetings.createMeeting("Video call", meetingHive, List.of(meetingPresets), "jalteno");
        for (int i = 0; i < sides.length; i++) {
            Store.User u = sides[i];
            String token = meetings.addParticipant(meeting.getId(), u.fullname(), meetingPresets[i].getName(), null, u.username, false).getToken();
            timer.schedule(() -> {
                synchronized (store) {
                    hub.send(u.id, "receive_participant_token_v3", "meeting", videoid, token);
                }
            }, 1, TimeUnit.SECONDS);
        }
    }

    /** Hands a user's devices a participant token for a call's meeting, as the meeting service does. */
    public void participantToken(String username, long videoid, String token) {
        synchronized (store) {
            hub.send(store.user(username).id, "receive_participant_token_v3", "meeting", videoid, token);
        }
    }

    synchronized void code(String what, String who, String code) {
        lastCode = code;
        System.out.println(what + " for " + who + ": " + code);
    }

    /** A failed call: its status and a short message the app shows. */
    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** One request: its route (slashes collapsed, so "a//b" matches "a/b"), query, headers and body. */
    static class Req {
        String method, path, host, auth, contentType;
        String[] segments;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
        final List<String> args = new ArrayList<>();

        boolean is(String method, String pattern) {
            if (!this.method.equals(method)) return false;
            String[] p = pattern.split("/");
            if (p.length != segments.length) return false;
            args.clear();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) args.add(segments[i]);
                else if (!p[i].equals(segments[i])) return false;
            }
            return true;
        }

        String arg(int i) { return args.get(i); }

        long id(int i) {
            try {
                return Long.parseLong(args.get(i));
            } catch (NumberFormatException e) {
                throw new Fail(404, "Not found");
            }
        }

        String text() {
            String cs = "UTF-8";
            if (contentType != null && contentType.toLowerCase().contains("charset=")) {
                cs = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).trim();
            }
            return new String(body, Charset.forName(cs));
        }

        /** "Basic xyz", "basic xyz" or the raw "xyz" of base64(username:password); null if none. */
        String[] credentials() {
            if (auth == null || auth.trim().isEmpty()) return null;
            String v = auth.trim();
            if (v.regionMatches(true, 0, "basic ", 0, 6)) v = v.substring(6).trim();
            try {
                String s = new String(Base64.getDecoder().decode(v), StandardCharsets.UTF_8);
                int c = s.indexOf(':');
                return c < 0 ? null : new String[]{s.substring(0, c), s.substring(c + 1)};
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        String base() { return "http://" + host + "/"; }
    }

    /** One part of a multipart/form-data body. */
    static class Part {
        String name, filename, type;
        byte[] data;
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    static Map<String, Part> multipart(Req r) {
        Map<String, Part> parts = new HashMap<>();
        if (r.contentType == null || !r.contentType.contains("boundary=")) throw new Fail(400, "Expected a multipart form");
        String boundary = r.contentType.substring(r.contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(r.body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < r.body.length && r.body[start] == '-' && r.body[start + 1] == '-') break;
            int next = indexOf(r.body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(r.body, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            for (String line : head.split("\r\n")) {
                String l = line.toLowerCase();
                if (l.startsWith("content-disposition")) {
                    p.name = attr(line, "name");
                    p.filename = attr(line, "filename");
                } else if (l.startsWith("content-type")) {
                    p.type = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            int end = next - 2;   // the CRLF before the delimiter
            p.data = java.util.Arrays.copyOfRange(r.body, headEnd + 4, Math.max(headEnd + 4, end));
            if (p.name != null) parts.put(p.name, p);
            at = next;
        }
        return parts;
    }

    private static String attr(String line, String name) {
        int i = line.indexOf(" " + name + "=\"");
        if (i < 0) i = line.indexOf(";" + name + "=\"");
        if (i < 0) return null;
        int s = i + name.length() + 3;
        return line.substring(s, line.indexOf('"', s));
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Stores an uploaded file under uploads/ and returns the URL it is served at. */
    String save(Req r, Part p) throws IOException {
        String name = p.filename == null ? "" : p.filename;
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : "";
        String stored = java.util.UUID.randomUUID() + ext;
        Files.write(new File(uploads, stored).toPath(), p.data);
        return r.base() + "files/" + stored;
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        // Taken from the raw text: a path such as "//api/user/personal" would parse as a host name.
        String uri = ex.getRequestURI().toString(), q = uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : null;
        r.path = uri.replaceAll("\\?.*", "").replaceAll("/+", "/").replaceAll("^/|/$", "");
        r.segments = r.path.split("/");
        if (q != null) {
            for (String kv : q.split("&")) {
                int e = kv.indexOf('=');
                String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
                r.query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
        r.host = ex.getRequestHeaders().getFirst("Host");
        r.auth = ex.getRequestHeaders().getFirst("AUTHORIZATION");
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        r.headers.put("u", ex.getRequestHeaders().getFirst("u"));
        r.body = ex.getRequestBody().readAllBytes();

        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Object reply;
            if (r.path.startsWith("signalr/")) {
                reply = hub.handle(r);
            } else if (r.is("GET", "files/*")) {
                File f = new File(uploads, r.arg(0).replaceAll("[^-.A-Za-z0-9]", ""));
                if (!f.isFile()) throw new Fail(404, "Not found");
                reply = Files.readAllBytes(f.toPath());
            } else {
                synchronized (store) {
                    reply = api.route(r);
                }
            }
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                String guess = URLConnection.guessContentTypeFromName(r.path);
                type = r.path.endsWith("download-file") ? "application/pdf" : guess == null ? "application/octet-stream" : guess;
            } else {
                out = (reply instanceof String ? (String) reply : Store.GSON.toJson(reply)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            if (!(e instanceof Fail)) e.printStackTrace();
            status = e instanceof Fail ? ((Fail) e).status : 500;
            String message = e instanceof Fail ? e.getMessage() : "Server error: " + e;
            out = (r.path.startsWith("signalr/") ? Store.GSON.toJson(Store.obj("error", message)) : message)
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Sets the minimum Android version number the server asks the app for, as a new release does. */
    public void minimumVersion(int number) {
        synchronized (store) {
            store.seed.getAsJsonObject("version").addProperty("minimumsupportedversionnumber", number);
        }
    }
}

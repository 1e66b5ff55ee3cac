package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.Credentials;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.StateChangedCallback;
import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

/**
 * Stand-in for the classic ASP.NET SignalR Java client's HubConnection. It is a small working
 * client for the replacement hub in stubs/server, over this protocol (plain HTTP/1.1, JSON bodies
 * in UTF-8; BASE is the URL given to the constructor, ending in "/", followed by "signalr/"):
 * <ul>
 * <li>Every request carries the headers that Credentials.prepareRequest adds.</li>
 * <li>POST BASE+"connect", body {"hub":"&lt;hub&gt;"}: 200 {"connectionId":"&lt;id&gt;"}, or 401
 * {"error":"..."} when AUTHORIZATION does not match user "u".</li>
 * <li>POST BASE+"invoke", body {"connectionId","hub","method","args":[...]}, each argument
 * serialised with Gson: 200 {"result":...}; any other status, body {"error":"..."}, fails the
 * invoke's SignalRFuture.</li>
 * <li>GET BASE+"poll?connectionId=&lt;id&gt;": waits up to 20 s for calls from the server; 200
 * [{"method","args":[...]}, ...], empty when none came in time; 404 when the id is unknown or was
 * dropped, and the connection then goes to Disconnected.</li>
 * <li>POST BASE+"disconnect?connectionId=&lt;id&gt;": 200 {}.</li>
 * </ul>
 * start() connects and then polls on one daemon thread; each polled call goes to the handler given
 * to HubProxy.subscribe. Invokes are posted in order on a second daemon thread. stop() ends both.
 */
public class HubConnection {
    private final String base;
    private final Gson gson = new Gson();
    private final Object lock = new Object();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signalr-invoke");
        t.setDaemon(true);
        return t;
    });
    private final Logger logger = new Logger() {
        @Override
        public void log(String message, LogLevel level) {
        }
    };
    private volatile ConnectionState state = ConnectionState.Disconnected;
    private volatile String connectionId;
    private volatile boolean stopped;
    private volatile HttpURLConnection polling;
    private StateChangedCallback onStateChanged;
    private Credentials credentials;
    private HubProxy proxy;

    public HubConnection(String url) {
        base = url + (url.endsWith("/") ? "" : "/") + "signalr/";
    }

    public HubProxy createHubProxy(String hubName) {
        proxy = new HubProxy(this, hubName);
        return proxy;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void stateChanged(StateChangedCallback callback) {
        onStateChanged = callback;
    }

    public ConnectionState getState() {
        return state;
    }

    public Logger getLogger() {
        return logger;
    }

    public SignalRFuture<Void> start(ServerSentEventsTransport transport) {
        final SignalRFuture<Void> future = new SignalRFuture<>();
        if (!changeState(ConnectionState.Disconnected, ConnectionState.Connecting)) {
            future.triggerError(new IllegalStateException("The connection was already started"));
            return future;
        }
        Thread t = new Thread(() -> run(future), "signalr-poll");
        t.setDaemon(true);
        t.start();
        return future;
    }

    public void stop() {
        stopped = true;
        final String id = connectionId;
        connectionId = null;
        if (id != null) {
            sender.execute(() -> {
                try {
                    request("POST", "disconnect?connectionId=" + encode(id), new JsonObject());
                } catch (Exception ignored) {
                }
            });
        }
        sender.shutdown();
        HttpURLConnection poll = polling;
        if (poll != null) poll.disconnect();
        changeState(state, ConnectionState.Disconnected);
    }

    public void disconnect() {
        stop();
    }

    private void run(SignalRFuture<Void> future) {
        String id;
        try {
            JsonObject body = new JsonObject();
            body.addProperty("hub", proxy == null ? null : proxy.getHubName());
            id = request("POST", "connect", body).getAsJsonObject().get("connectionId").getAsString();
        } catch (Exception e) {
            drop();
            future.triggerError(e);
            return;
        }
        connectionId = id;
        if (!changeState(ConnectionState.Connecting, ConnectionState.Connected)) {
            // stop() came while connecting: the hub is told here, as stop() had no id to send.
            connectionId = null;
            try {
                request("POST", "disconnect?connectionId=" + encode(id), new JsonObject());
            } catch (Exception ignored) {
            }
            future.triggerError(new IllegalStateException("The connection was stopped"));
            return;
        }
        future.setResult(null);
        while (!stopped) {
            JsonArray calls;
            try {
                calls = request("GET", "poll?connectionId=" + encode(connectionId), null).getAsJsonArray();
            } catch (Exception e) {
                drop();
                return;
            }
            for (JsonElement call : calls) {
                JsonObject c = call.getAsJsonObject();
                if (proxy != null && !stopped) proxy.dispatch(c.get("method").getAsString(), c.getAsJsonArray("args"));
            }
        }
    }

    /** A failed connect or poll: the connection ends unless stop() already ended it. */
    private void drop() {
        if (stopped) return;
        stopped = true;
        connectionId = null;
        sender.shutdown();
        changeState(state, ConnectionState.Disconnected);
    }

    /** Posts an invoke after those posted before it; the future fails unless the hub answers 200. */
    void send(String hub, String method, JsonArray args, SignalRFuture<Void> future) {
        final String id = connectionId;
        if (state != ConnectionState.Connected || id == null) {
            future.triggerError(new IllegalStateException("The connection is not active"));
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("connectionId", id);
        body.addProperty("hub", hub);
        body.addProperty("method", method);
        body.add("args", args);
        try {
            sender.execute(() -> {
                try {
                    request("POST", "invoke", body);
                    future.setResult(null);
                } catch (Exception e) {
                    future.triggerError(e);
                }
            });
        } catch (RuntimeException e) {
            future.triggerError(e);
        }
    }

    /** Moves from the given state to the next one and tells the callback; false if the state was another. */
    private boolean changeState(ConnectionState from, ConnectionState to) {
        synchronized (lock) {
            if (state != from || from == to) return false;
            state = to;
        }
        StateChangedCallback callback = onStateChanged;
        if (callback != null) {
            try {
                callback.stateChanged(from, to);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private JsonElement request(String verb, String path, JsonObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            c.setRequestMethod(verb);
            c.setConnectTimeout(15000);
            c.setReadTimeout(40000);
            Request request = new Request();
            if (credentials != null) credentials.prepareRequest(request);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                if (header.getValue() != null) c.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(bytes);
                }
            } else {
                polling = c;
                if (stopped) throw new IOException("The connection was stopped");
            }
            int code = c.getResponseCode();
            String text = read(code < 400 ? c.getInputStream() : c.getErrorStream());
            if (code != 200) {
                throw new IOException("HTTP " + code + " from " + path + ": " + text);
            }
            return JsonParser.parseString(text);
        } finally {
            if (body == null) polling = null;
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }
}

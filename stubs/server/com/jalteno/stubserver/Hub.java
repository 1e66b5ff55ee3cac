/*
 * Serves a long-polling message hub: a client connects with credentials and gets a connection id,
 * polls for queued server calls, and invokes named methods that update the shared store and queue
 * calls for other users' connections. Every route except polling runs while holding the store's
 * lock. A poll waits up to 20 seconds for the first queued call, then takes every call already
 * waiting. Connections with no active poll for over a minute are pruned whenever a user's
 * connections are listed. Messages are stored once per sender and guid, and each delivery queues a
 * confirmation to the sender and the message to the receiver.
 */
package com.jalteno.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalteno.stubserver.StubServer.Fail;
import com.jalteno.stubserver.StubServer.Req;
import com.jalteno.stubserver.Store.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.jalteno.stubserver.Store.dateText;
import static com.jalteno.stubserver.Store.obj;

/**
 * The hub "dermhub": connections that long-poll for the server's calls, and the client's
 * invokes, which store what they carry and relay it to the other user's connections.
 */
class Hub {
    static final String NAME = "dermhub";

    static class Conn {
        final String id = UUID.randomUUID().toString();
        long userId;
        String device = "";
        boolean bound;
        final LinkedBlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();
        final AtomicInteger polling = new AtomicInteger();
        volatile long lastPoll = System.currentTimeMillis();
    }

    private final Store store;
    private final StubServer server;
    private final Map<String, Conn> conns = new ConcurrentHashMap<>();
    private final Map<Long, Long> lastSeen = new HashMap<>();

    Hub(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    Object handle(Req r) throws Exception {
        if (r.is("GET", "signalr/poll")) return poll(r.query.get("connectionId"));
        JsonObject b = JsonParser.parseString(r.text().isEmpty() ? "{}" : r.text()).getAsJsonObject();
        synchronized (store) {
            if (r.is("POST", "signalr/connect")) return connect(r, b);
            if (r.is("POST", "signalr/disconnect")) {
                Conn c = conns.remove(String.valueOf(r.query.get("connectionId")));
                if (c != null) status(c.userId, null);
                return new JsonObject();
            }
            if (r.is("POST", "signalr/invoke")) {
                Conn c = conns.get(Api.str(b, "connectionId"));
                if (c == null) throw new Fail(404, "Unknown connection");
                if (!NAME.equalsIgnoreCase(Api.str(b, "hub"))) throw new Fail(404, "No hub named " + Api.str(b, "hub"));
                lastSeen.put(c.userId, System.currentTimeMillis());
                return obj("result", invoke(c, Api.str(b, "method").toLowerCase(), b.getAsJsonArray("args")));
            }
        }
        throw new Fail(404, "Not found");
    }

    private Object connect(Req r, JsonObject b) {
        String[] c = r.credentials();
        User u = c == null ? null : store.user(c[0]);
        if (u == null || !u.password.equals(c[1]) || !u.username.equalsIgnoreCase(String.valueOf(r.headers.get("u")))) {
            throw new Fail(401, "Wrong username or password");
        }
        if (!NAME.equalsIgnoreCase(Api.str(b, "hub"))) throw new Fail(404, "No hub named " + Api.str(b, "hub"));
        Conn conn = new Conn();
        conn.userId = u.id;
        conns.put(conn.id, conn);
        lastSeen.put(u.id, System.currentTimeMillis());
        return obj("connectionId", conn.id);
    }

    private Object poll(String id) throws InterruptedException {
        Conn c = id == null ? null : conns.get(id);
        if (c == null) throw new Fail(404, "Unknown connection");
        c.polling.incrementAndGet();
        c.lastPoll = System.currentTimeMillis();
        JsonArray out = new JsonArray();
        try {
            JsonObject first = c.queue.poll(20, TimeUnit.SECONDS);
            if (first != null) {
                out.add(first);
                List<JsonObject> rest = new ArrayList<>();
                c.queue.drainTo(rest);
                rest.forEach(out::add);
            }
        } finally {
            c.lastPoll = System.currentTimeMillis();
            c.polling.decrementAndGet();
        }
        if (!conns.containsKey(id)) throw new Fail(404, "Unknown connection");
        return out;
    }

    /** Connections of the user that are still polling; those silent for a minute are dropped. */
    private List<Conn> conns(long userId) {
        long now = System.currentTimeMillis();
        conns.values().removeIf(c -> c.polling.get() == 0 && now - c.lastPoll > 60000);
        List<Conn> out = new ArrayList<>();
        for (Conn c : conns.values()) if (c.userId == userId) out.add(c);
        return out;
    }

    /** Queues a call of the client's handler method for every connection of the user. */
    void send(long userId, String method, Object... args) {
        JsonObject call = obj("method", method, "args", Arrays.asList(args));
        for (Conn c : conns(userId)) c.queue.add(call);
    }

    /** Signs a device out: its connections are closed. */
    void drop(long userId, String device) {
        conns.values().removeIf(c -> c.userId == userId && java.util.Objects.equals(c.device, device));
        status(userId, null);
    }

    /** Closes all the user's connections at once, as a server restart would; returns how many. */
    int dropAll(long userId) {
        int n = 0;
        for (Conn c : conns.values()) {
            if (c.userId == userId && conns.remove(c.id) != null) {
                n++;
                c.queue.add(new JsonObject());
            }
        }
        return n;
    }

    private boolean online(long userId) {
        for (Conn c : conns(userId)) if (c.bound) return true;
        return false;
    }

    /** Tells one user (or, with to null, every other connected user) whether this user is online. */
    private void status(long userId, Long to) {
        String seen = dateText(lastSeen.get(userId));
        if (to != null) {
            send(to, "receiveuserstatus", userId, online(userId), seen);
            return;
        }
        Set<Long> others = new HashSet<>();
        for (Conn c : conns.values()) others.add(c.userId);
        others.remove(userId);
        for (long other : others) send(other, "receiveuserstatus", userId, online(userId), seen);
    }

    private User user(JsonElement username) {
        User u = username == null || username.isJsonNull() ? null : store.user(username.getAsString());
        if (u == null) throw new Fail(400, "No such user");
        return u;
    }

    private Message call(JsonElement videoid) {
        for (Message m : store.messages) if (m.videoid != null && m.videoid == videoid.getAsLong()) return m;
        throw new Fail(400, "No such call");
    }

    private Message message(JsonElement id, long toId) {
        if (id == null || id.isJsonNull()) throw new Fail(400, "No message id");
        for (Message m : store.messages) if (m.id == id.getAsLong() && m.toId == toId) return m;
        throw new Fail(400, "No such message");
    }

    private Object invoke(Conn c, String method, JsonArray a) {
        User me = store.user(c.userId);
        long now = System.currentTimeMillis();
        switch (method) {
            case "connectmobile":
                c.device = a.get(2).isJsonNull() ? null : a.get(2).getAsString();
                return null;
            case "presence":
                c.bound = a.get(0).getAsBoolean();
                User asker = a.size() > 1 && !a.get(1).isJsonNull() ? store.user(a.get(1).getAsString()) : null;
                status(me.id, asker == null ? null : asker.id);
                return null;
            case "checkpresence": {
                User other = user(a.get(0));
                if (conns(other.id).isEmpty()) status(other.id, me.id);
                else send(other.id, "recievecheckpresence", me.username);
                return null;
            }
            case "sendmessage": {
                User to = user(a.get(0));
                int before = store.messages.size();
                deliver(post(me, to, "normal", a.get(1).getAsString(), a.get(2).getAsString(), "derm/txt"));
                // a doctor's enabled auto-response answers each new message from a patient
                Store.AutoResponse auto = to.autoresponse;
                if (store.messages.size() > before && !me.isDoctor() && to.isDoctor() && auto != null && auto.isenabled)
                    deliver(post(to, me, "normal", auto.message, UUID.randomUUID().toString(), "derm/txt"));
                return null;
            }
            case "acknowledgedelivery": {
                Message m = message(a.get(0), me.id);
                if (m.datedelivered == null) m.datedelivered = now;
                return null;
            }
            case "acknowledgereadreciept": {
                Message m = message(a.get(0), me.id);
                if (m.datedelivered == null) m.datedelivered = now;
                if (m.dateread == null) m.dateread = now;
                send(me.id, "acknowledgereadreciept", m.id, false);
                return null;
            }
            case "sendinfectionuploads": {
                User doctor = user(a.get(0));
                Infection inf = null;
                for (Infection x : store.infections) if (x.id == a.get(1).getAsLong() && x.patientId == me.id) inf = x;
                if (inf == null || !inf.docIds.contains(doctor.id)) throw new Fail(400, "No such issue");
                Message m = post(me, doctor, "infection", inf.message, a.get(2).getAsString(), "derm/inf");
                m.infectionid = inf.id;
                m.filelink = inf.files.isEmpty() ? "" : inf.files.get(0);
                return deliver(m);
            }
            case "sendinvoice":
                return sendInvoice(me, a.get(0).getAsJsonObject(), a.get(1).getAsString());
            case "send_make_call_v3": {
                User callee = user(a.get(0));
                Message m = post(me, callee, "vidcall", "Video Call", a.get(1).getAsString(), "derm/vidcall");
                if (m.videoid == null) m.videoid = store.id();
                send(me.id, "confirm_send_make_call_v3", m.videoid, m.guid);
                send(callee.id, "receive_make_call_v3", store.userJson(me), m.videoid, m.threadId, m.id);
                return null;
            }
            case "make_call_resp_v3": {
                Message m = call(a.get(1));
                m.callResp = a.get(2).getAsBoolean() ? "accepted" : "rejected";
                m.callStart = now;
                send(user(a.get(0)).id, "receive_make_call_resp_v3", me.username, m.videoid, a.get(2).getAsBoolean());
                if (a.get(2).getAsBoolean()) server.startMeeting(m.videoid, user(a.get(0)), me);
                return null;
            }
            case "cancel_call_v3": {
                Message m = call(a.get(0));
                m.callResp = "missed";
                send(user(a.get(1)).id, "receive_cancel_call_v3", me.username, m.videoid);
                return null;
            }
            case "end_call_v3": {
                Message m = call(a.get(0));
                m.callEnd = now;
                send(user(a.get(1)).id, "receive_end_call_v3", me.username, m.videoid);
                return null;
            }
            case "send_rtc_vidcall_req_v3": {
                Message m = call(a.get(0));
                User other = user(a.get(1));
                boolean sent = !conns(other.id).isEmpty();
                send(me.id, "confirm_send_rtc_vidcall_req_v3", m.videoid, sent, sent ? "" : other.username + " is offline");
                if (sent) send(other.id, "receive_sent_rtc_vidcall_req", me.username, m.videoid, "");
                return null;
            }
            default:
                throw new Fail(400, "No hub method " + method);
        }
    }

    /** Stores a message once per sender and guid, so a resend after a reconnect is not doubled. */
    private Message post(User from, User to, String type, String text, String guid, String mediatype) {
        for (Message m : store.messages) if (guid.equals(m.guid) && m.fromId == from.id) return m;
        Message m = new Message();
        m.id = store.id();
        m.threadId = store.thread(from.id, to.id);
        m.fromId = from.id;
        m.toId = to.id;
        m.type = type;
        m.msg = text;
        m.guid = guid;
        m.mediatype = mediatype;
        m.datesent = System.currentTimeMillis();
        store.messages.add(m);
        return m;
    }

    /** Confirms the message to its sender's devices and hands it to the receiver's. */
    private Object deliver(Message m) {
        send(m.fromId, "sendmessageconfirm", store.threadJson(m, m.fromId), m.guid, false, "");
        send(m.toId, "recievemessage", store.threadJson(m, m.toId));
        return null;
    }

    /** An invoice from a doctor, as the client's Gson wrote InvoiceModel and its items. */
    private Object sendInvoice(User me, JsonObject model, String guid) {
        User to = user(model.get("recieveusername"));
        for (Message m : store.messages) if (guid.equals(m.guid) && m.fromId == me.id) return deliver(m);
        Invoice i = new Invoice();
        i.id = store.id();
        i.ownerusername = me.username;
        i.recieveusername = to.username;
        i.currency = Api.str(model, "currency");
        i.terms = Api.str(model, "terms");
        i.typeId = model.has("invoicetype_id") ? model.get("invoicetype_id").getAsInt() : 1;
        i.typeValue = Api.str(model, "invoicetype_Value").isEmpty() ? "invoice" : Api.str(model, "invoicetype_Value");
        i.typeDisplay = Api.str(model, "invoicetype").isEmpty() ? "Invoice" : Api.str(model, "invoicetype");
        i.invoicedate = System.currentTimeMillis();
        i.office = me.office;
        JsonArray items = model.has("items") && model.get("items").isJsonArray() ? model.getAsJsonArray("items") : new JsonArray();
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            Item it = new Item();
            it.id = store.id();
            it.itemname = !Api.str(o, "itemname").isEmpty() ? Api.str(o, "itemname") : Api.str(o, "name");
            it.itemdescription = !Api.str(o, "itemdescription").isEmpty() ? Api.str(o, "itemdescription") : Api.str(o, "desc");
            it.cost = o.has("cost") ? o.get("cost").getAsDouble() : 0;
            it.qty = o.has("qty") ? o.get("qty").getAsInt() : 1;
            it.price = o.has("price") ? o.get("price").getAsDouble() : it.cost * it.qty;
            i.items.add(it);
            i.total += it.price;
        }
        if (i.items.isEmpty()) throw new Fail(400, "An invoice needs items");
        store.invoices.add(i);
        Message m = post(me, to, "invoice", i.typeDisplay, guid, "derm/inv");
        m.invoiceid = i.id;
        return deliver(m);
    }
}

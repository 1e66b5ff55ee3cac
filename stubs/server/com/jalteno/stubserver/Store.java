/*
 * Construction parses seed.json, decodes its users and certifications with Gson, gives each
 * certificate a random guid and stamps users and certificates with the start time. After that,
 * records live only in these lists, found by linear scans. One counter in id() numbers every kind
 * of record, so the first new record of any kind gets 1001. The shaping helpers build replies from
 * alternating key/value pairs through obj and json, and paged and envelope wrap them. Nothing here
 * locks, so StubServer holds the store's monitor around API routing and hub sends.
 */
package com.jalteno.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The records of the replacement server, held in memory and started from seed.json, and the
 * JSON shapes in which the app's controllers read them.
 */
class Store {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    static class Office { String address = "", companyname = "", companyprofilepix = ""; boolean isshowlicenses; }
    static class Education { String university, graduation_date, degree_awarded; }
    static class BankAccount { String name, number, bankname, bankcode; }
    static class AutoResponse { long id; String message, guid; boolean isenabled; long dateadded, dateupdated; }

    static class User {
        long id, dateadded;
        String username, password, role, firstname, lastname, email, phonenumber = "", gender = "", dob, field = "",
                dermpin, profilepix = "", thumbnail = "", biography = "";
        int coincost, previous_cost;
        boolean promo_running, is_activated, is_email_verified, is_phone_number_verified, is_livhouse_doctor;
        int clinic_start_mins = 540, clinic_end_mins = 1020;
        Office office;
        List<Education> education = new ArrayList<>();
        BankAccount bank_account;
        AutoResponse autoresponse;
        Invoice template;
        boolean isDoctor() { return "doctor".equalsIgnoreCase(role); }
        String fullname() { return firstname + " " + lastname; }
    }

    static class Message {
        long id, threadId, fromId, toId;
        String guid, msg, type, mediatype, filelink = "", callResp = "noans";
        Long datesent, datedelivered, dateread, infectionid, invoiceid, videoid, callStart, callEnd;
    }

    static class Item { long id; String itemname, itemdescription; double price, cost; int qty; }

    static class Invoice {
        long id, invoicedate;
        String ownerusername, recieveusername, currency, terms, typeValue, typeDisplay;
        int typeId;
        List<Item> items = new ArrayList<>();
        double total;
        Double servicefee;
        boolean ispaid, hidden;
        Long paydate, bundleId, planId;
        Office office;
    }

    static class Consult { long id, fromid, toid, start, end, dateadded; String guid, paytype; int cost; }
    static class CoinRecord { long id, userId, dateadded; int debit, credit; String note; boolean pending; }
    static class CertFile { String file, thumbnail, mediatype; }
    static class Cert {
        long id, userId, dateadded;
        String guid, name, description, issuer, dateissued, expirydate;
        List<CertFile> files = new ArrayList<>();
    }
    static class Infection { long id, patientId, dateadded; String message; List<String> files = new ArrayList<>(); List<Long> docIds = new ArrayList<>(); }
    static class Note { long id, authorId, patientId, dateadded, dateupdated; String guid, title, notes; Set<Long> sharedWith = new HashSet<>(); }
    static class Subscription { long userId, planId, dateSubscribed, expiry, dateUpdated; boolean cancelled; Long dateCancelled; }
    static class Transfer {
        long id, userId, dateadded;
        String tid, currency, type, notes;
        double amount;
        Long invoiceid;
    }
    static class Rating { long id, fromId, toId, added, updated; double rating; String review; }
    static class Request { long id, fromId, toId, datesent; String topic, message; Long dateresponded; boolean isattendedto, isapproved; }
    static class Relation { long id, doctorId, patientId; }
    static class Payment { String reference; long invoiceId, userId; boolean applied; }
    static class CardTransaction {
        String transactionid, status, responsemessage, notes, currency, last4digits;
        long userId, invoiceid, dateadded;
        double amount;
    }

    final long started = System.currentTimeMillis();
    long nextId = 1000;
    final List<User> users;
    final List<Message> messages = new ArrayList<>();
    final List<long[]> threads = new ArrayList<>();   // {id, userA, userB}
    final List<Invoice> invoices = new ArrayList<>();
    final List<Consult> consults = new ArrayList<>();
    final List<CoinRecord> coins = new ArrayList<>();
    final List<Cert> certs = new ArrayList<>();
    final List<Infection> infections = new ArrayList<>();
    final List<Note> notes = new ArrayList<>();
    final List<Subscription> subscriptions = new ArrayList<>();
    final List<Transfer> transfers = new ArrayList<>();
    final List<Rating> ratings = new ArrayList<>();
    final List<Request> requests = new ArrayList<>();
    final List<Relation> relations = new ArrayList<>();
    final List<Payment> payments = new ArrayList<>();
    final List<CardTransaction> transactions = new ArrayList<>();
    final List<JsonObject> bmis = new ArrayList<>();
    final List<JsonObject> feedback = new ArrayList<>();
    final Set<String> usedVouchers = new HashSet<>();   // "<userId>:<code>"
    final Set<String> paidReferences = new HashSet<>();
    final Set<String> appliedStoreReceipts = new HashSet<>();
    final JsonObject seed;

    Store(File seedFile) throws Exception {
        seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        users = GSON.fromJson(seed.get("users"), new TypeToken<List<User>>() {}.getType());
        for (JsonElement e : seed.getAsJsonArray("certifications")) {
            Cert c = GSON.fromJson(e, Cert.class);
            c.guid = java.util.UUID.randomUUID().toString();
            c.dateadded = started;
            certs.add(c);
        }
        for (User u : users) u.dateadded = started;
    }

    long id() { return ++nextId; }

    User user(long id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    User user(String username) {
        for (User u : users) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    JsonObject seedItem(String list, long id) {
        for (JsonElement e : seed.getAsJsonArray(list)) if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    /** The thread between two users, made on first use. */
    long thread(long a, long b) {
        for (long[] t : threads) if ((t[1] == a && t[2] == b) || (t[1] == b && t[2] == a)) return t[0];
        long id = id();
        threads.add(new long[]{id, a, b});
        return id;
    }

    int balance(long userId) {
        int sum = 0;
        for (CoinRecord c : coins) if (c.userId == userId) sum += c.credit - c.debit;
        return sum;
    }

    void coin(long userId, int credit, int debit, String note) {
        CoinRecord c = new CoinRecord();
        c.id = id(); c.userId = userId; c.credit = credit; c.debit = debit; c.note = note;
        c.dateadded = System.currentTimeMillis();
        coins.add(c);
    }

    boolean related(long doctorId, long patientId) {
        for (Relation r : relations) if (r.doctorId == doctorId && r.patientId == patientId) return true;
        return false;
    }

    void relate(User a, User b) {
        User doctor = a.isDoctor() ? a : b, patient = a.isDoctor() ? b : a;
        if (doctor.isDoctor() && !patient.isDoctor() && !related(doctor.id, patient.id)) {
            Relation r = new Relation();
            r.id = id(); r.doctorId = doctor.id; r.patientId = patient.id;
            relations.add(r);
        }
    }

    double rating(long userId) {
        double sum = 0; int n = 0;
        for (Rating r : ratings) if (r.toId == userId) { sum += r.rating; n++; }
        return n == 0 ? 0 : Math.round(sum / n * 10) / 10.0;
    }

    // ---- JSON shapes ----

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object o : (Collection<?>) v) a.add(json(o));
            return a;
        }
        return GSON.toJsonTree(v);
    }

    /** DateUtils.processdate's form, in UTC; null stays null. */
    static String date(Long ms) {
        if (ms == null) return null;
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** A date that also survives the hub, whose client drops JSON nulls: the app reads the text "null" as none. */
    static String dateText(Long ms) {
        return ms == null ? "null" : date(ms);
    }

    static JsonObject basicUser(User u) {
        return obj("id", u.id, "firstname", u.firstname, "lastname", u.lastname, "role", u.role, "dermpin", u.dermpin,
                "profilepix", u.profilepix, "username", u.username, "email", u.email, "thumbnail", u.thumbnail);
    }

    JsonObject userJson(User u) {
        JsonObject o = basicUser(u);
        o.addProperty("field", u.field);
        o.addProperty("coincost", u.coincost);
        o.addProperty("previous_cost", u.previous_cost);
        o.addProperty("promo_running", u.promo_running);
        o.addProperty("rating", rating(u.id));
        o.addProperty("is_activated", u.is_activated);
        o.addProperty("is_email_verified", u.is_email_verified);
        o.addProperty("is_phone_number_verified", u.is_phone_number_verified);
        o.addProperty("phonenumber", u.phonenumber);
        o.addProperty("gender", u.gender);
        o.addProperty("biography", u.biography);
        o.addProperty("dateadded", date(u.dateadded));
        o.add("meta_data", obj("is_livhouse_doctor", u.is_livhouse_doctor));
        return o;
    }

    static final Map<String, String> CALL_TEXT = Map.of("noans", "No answer", "accepted", "Call accepted",
            "rejected", "Call rejected", "missed", "Missed call");

    /** One message as the viewer sees it (SessionController.processMsgThreadObj). */
    JsonObject threadJson(Message m, long viewerId) {
        boolean mine = m.fromId == viewerId;
        JsonObject msg = obj("msgid", m.id, "msg", m.msg, "datesent", dateText(m.datesent),
                "datedelivered", dateText(m.datedelivered), "dateread", dateText(m.dateread), "filelink", m.filelink,
                "mediatype", m.mediatype, "infectionid", m.infectionid, "invoiceid", m.invoiceid, "videoid", m.videoid,
                "prescriptionid", null, "isdelivered", m.datedelivered != null, "isread", m.dateread != null,
                "type", obj("id", typeId(m.type), "value", m.type));
        if (m.videoid != null) {
            // Times the call has not reached are 0, as the app stores them; resp is the text the chat shows.
            msg.add("vidcall", obj("id", m.videoid, "starttime", m.callStart == null ? 0 : m.callStart, "endtime",
                    m.callEnd == null ? 0 : m.callEnd, "resp", CALL_TEXT.get(m.callResp), "respval", m.callResp));
        }
        return obj("id", m.threadId, "ismine", mine, "otheruser", userJson(user(mine ? m.toId : m.fromId)), "message", msg);
    }

    static int typeId(String type) {
        switch (type) {
            case "infection": return 2;
            case "vidcall": return 3;
            case "invoice": return 4;
            default: return 1;
        }
    }

    static JsonObject officeJson(Office o) {
        return o == null ? null : obj("address", o.address, "companyname", o.companyname, "companyprofilepix", o.companyprofilepix);
    }

    JsonObject invoiceJson(Invoice i) {
        JsonArray items = new JsonArray();
        for (Item it : i.items) {
            items.add(obj("id", it.id, "itemname", it.itemname, "itemdescription", it.itemdescription,
                    "price", it.price, "cost", it.cost, "qty", it.qty));
        }
        return obj("invid", i.id, "items", items, "currency", i.currency, "total", i.total,
                "recieveusername", i.recieveusername, "ownerusername", i.ownerusername, "terms", i.terms,
                "invtype", obj("id", i.typeId, "value", i.typeValue, "displayvalue", i.typeDisplay),
                "ispaid", i.ispaid, "paydate", date(i.paydate), "invoicedate", date(i.invoicedate),
                "servicefee", i.servicefee, "officedetails", officeJson(i.office), "is_hidden", i.hidden);
    }

    static JsonObject consultJson(Consult c) {
        long now = System.currentTimeMillis();
        return obj("id", c.id, "fromid", c.fromid, "toid", c.toid, "guid", c.guid, "isaccepted", true,
                "isrespondedto", true, "isdone", c.end < now, "iscancelled", false, "start_time", date(c.start),
                "end_time", date(c.end), "dateadded", date(c.dateadded), "datecancelled", null,
                "seconds", (c.end - c.start) / 1000, "cost", c.cost, "paytype", c.paytype, "invoiceid", null);
    }

    JsonObject certJson(Cert c) {
        JsonArray files = new JsonArray();
        for (CertFile f : c.files) {
            files.add(obj("file", f.file, "thumbnail", f.thumbnail, "mediatype", f.mediatype));
        }
        CertFile first = c.files.isEmpty() ? new CertFile() : c.files.get(0);
        User u = user(c.userId);
        return obj("id", c.id, "guid", c.guid, "name", c.name, "description", c.description, "issuer", c.issuer,
                "dateissued", c.dateissued, "expirydate", c.expirydate, "file", first.file == null ? "" : first.file,
                "thumbnail", first.thumbnail == null ? "" : first.thumbnail,
                "mediatype", first.mediatype == null ? "" : first.mediatype,
                "user", u == null ? null : basicUser(u), "files", files);
    }

    static JsonObject transferJson(Transfer t) {
        return obj("id", t.id, "tid", t.tid, "currency", t.currency, "amount", t.amount, "type", t.type,
                "notes", t.notes, "invoiceid", t.invoiceid, "dateadded", date(t.dateadded), "dateattendedto", null,
                "isattendedto", false, "isconfirmed", false, "isagreed", false);
    }

    static JsonObject paged(List<JsonObject> all, int page, int size) {
        int pages = Math.max(1, (all.size() + size - 1) / size);
        int from = Math.min(all.size(), (page - 1) * size);
        return obj("collection", all.subList(from, Math.min(all.size(), from + size)), "TotalCount", all.size(),
                "TotalPageCount", pages, "PageIndex", page, "PageSize", size, "HasNextPage", page < pages,
                "HasPreviousPage", page > 1);
    }

    static JsonObject envelope(boolean ok, String message, Object payload) {
        return obj("Status", ok ? "success" : "failure", "Message", message, "PayLoad", payload);
    }
}

package com.jalteno.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalteno.stubserver.StubServer.Fail;
import com.jalteno.stubserver.StubServer.Part;
import com.jalteno.stubserver.StubServer.Req;
import com.jalteno.stubserver.Store.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import javax.imageio.ImageIO;

import static com.jalteno.stubserver.Store.date;
import static com.jalteno.stubserver.Store.envelope;
import static com.jalteno.stubserver.Store.obj;

/** The REST endpoints the app calls, grouped by area. Every call runs holding the store's lock. */
class Api {
    private final StubServer server;
    private final Store store;
    private final Random random = new Random();
    private final Map<String, String> otps = new HashMap<>();      // "<type>:<provider>" -> code
    private final Map<String, Long> resetCodes = new HashMap<>();  // code -> user id

    Api(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    Object route(Req r) throws Exception {
        // Account calls that come before sign-in.
        if (r.is("POST", "api/account/login")) return login(r);
        if (r.is("POST", "api/account/register")) return register(r);
        if (r.is("POST", "api/account/send-otp")) return sendOtp(r);
        if (r.is("POST", "api/account/send-otp/verify")) return checkOtp(r);
        if (r.is("POST", "api/account/password-reset")) return passwordReset(r);
        if (r.is("GET", "api/account/password-reset/verify-code/*")) return verifyResetCode(r);
        if (r.is("POST", "api/account/password-reset/new")) return newPassword(r);

        User me = me(r);
        if (r.is("POST", "api/account/logout")) return logout(r, me);
        if (r.is("POST", "api/cms/contact-us")) return feedback(r, me);
        if (r.is("POST", "api/upload/profile")) return uploadProfile(r, me);
        if (r.is("POST", "api/upload/office")) return uploadOffice(r, me);
        if (r.is("PUT", "api/user/personal")) return personal(r, me);
        if (r.is("PUT", "api/user/office")) return office(r, me);
        if (r.is("PUT", "api/user/*/bank-account")) return saveBank(r, self(r, me));
        if (r.is("GET", "api/user/*/bank-account")) return bank(self(r, me));
        if (r.is("GET", "api/version/android")) return store.seed.get("version");

        // Chat, invoices, consultations
        if (r.is("GET", "api/session/thread")) return threads(me);
        if (r.is("GET", "api/session/invoices")) return invoices(me);
        if (r.is("GET", "api/session/invoice/*")) return obj("Status", "success", "Message", "", "Entity", store.invoiceJson(invoice(r.id(0), me)));
        if (r.is("POST", "api/user/*/auto-response")) return saveAutoResponse(r, self(r, me));
        if (r.is("GET", "api/user/*/auto-response")) return autoResponse(self(r, me));
        if (r.is("GET", "api/user/*/consult")) return consults(self(r, me));
        if (r.is("GET", "api/user/*/consult-invoice")) return store.invoiceJson(template(self(r, me)));
        if (r.is("POST", "api/user/*/consult-invoice")) return saveTemplate(body(r), template(self(r, me)));

        // Coins and payments
        if (r.is("GET", "api/user/*/coin-record")) return coinRecords(self(r, me));
        if (r.is("GET", "api/coin/payout-exchange")) return store.seed.get("payout_exchange");
        if (r.is("POST", "api/user/*/coin-payout")) return payout(r, self(r, me));
        if (r.is("GET", "api/coin/android/bundle")) return bundles(r);
        if (r.is("POST", "api/coin/prepare/*")) return prepareBundle(r, me);
        if (r.is("POST", "api/user/*/redeem-voucher")) return redeem(r, self(r, me));
        if (r.is("POST", "api/coin/android/verify")) return verifyStore(me, body(r), "token", "bundleid", false);
        if (r.is("POST", "api/coin/amazon/verify")) return verifyStore(me, body(r), "receipt_id", "bundle_id", true);
        if (r.is("POST", "api/doctor/*/buy-consult")) return buyConsult(r, me);
        if (r.is("GET", "api/gateway/paystack/get-access-code/*")) return accessCode(r, me);
        if (r.is("GET", "api/gateway/paystack/verify/*")) return verifyCard(r, me);
        if (r.is("GET", "api/transactions/card")) return cardTransactions(me);
        if (r.is("GET", "api/user/*/transfers")) return transfers(self(r, me));
        if (r.is("GET", "api/bank")) return obj("data", store.seed.get("banks"));
        if (r.is("GET", "api/gateway/resolve")) return resolveAccount(r);

        // Doctors, patients, requests, ratings
        if (r.is("GET", "api/user/doctors")) return myDoctors(me);
        if (r.is("GET", "api/user/patients")) return myPatients(me);
        if (r.is("GET", "api/user/request")) return requests(r, me);
        if (r.is("POST", "api/request")) return sendRequest(r, me);
        if (r.is("PUT", "api/request")) return respond(r, me);
        if (r.is("GET", "api/user/*")) return store.userJson(user(r.id(0)));
        if (r.is("GET", "api/doctor/top")) return topDoctors();
        if (r.is("GET", "api/doctor/search")) return search(r);
        if (r.is("DELETE", "api/doctor/*")) return removeRelation(r, me, false);
        if (r.is("DELETE", "api/patient/*")) return removeRelation(r, me, true);
        if (r.is("GET", "api/doctor/*")) return profile(user(r.id(0)));
        if (r.is("POST", "api/doctor/*/rating")) return rate(r, me);
        if (r.is("GET", "api/doctor/*/rating")) return ratings(r);
        if (r.is("GET", "api/doctor/*/info")) return doctorInfo(user(r.id(0)));
        if (r.is("GET", "api/doctor/*/clinic")) return clinic(user(r.id(0)));

        // Infections, certifications, notes, prescriptions
        if (r.is("POST", "api/infection")) return sendInfection(r, me);
        if (r.is("GET", "api/infection/*")) return infection(r, me);
        if (r.is("GET", "api/certification/*")) return certification(r);
        if (r.is("GET", "api/user/*/certification")) return certifications(r.id(0));
        if (r.is("POST", "api/user/*/certification")) return uploadCertification(r, self(r, me));
        if (r.is("DELETE", "api/user/*/certification/*")) return deleteCertification(r, self(r, me));
        if (r.is("GET", "api/user/*/notes")) return notes(self(r, me));
        if (r.is("POST", "api/user/*/notes")) return saveNote(r, self(r, me), null);
        if (r.is("PUT", "api/user/*/notes/*")) return saveNote(r, self(r, me), note(r.id(1), me));
        if (r.is("DELETE", "api/user/*/notes/*")) return deleteNote(r, self(r, me));
        if (r.is("POST", "api/user/*/notes/*/share")) return shareNote(r, self(r, me));
        if (r.is("GET", "api/prescription/*")) return prescriptionJson(prescription(r.id(0), me));
        if (r.is("GET", "api/user/*/prescription")) return prescriptions(self(r, me));
        if (r.is("GET", "api/prescription/*/download-file")) return prescriptionPdf(prescription(r.id(0), me));

        // Subscriptions, symptom checker, BMI
        if (r.is("GET", "api/subscription")) return plans(null);
        if (r.is("GET", "api/user/*/subscription")) return plans(self(r, me));
        if (r.is("POST", "api/user/*/subscription/*/prepare")) return preparePlan(r, self(r, me));
        if (r.is("POST", "api/user/*/subscription/*/cancel")) return cancelPlan(r, self(r, me));
        if (r.is("GET", "api/symptom-checker/features")) return features(r);
        if (r.is("POST", "api/symptom-checker")) return evaluate(r);
        if (r.is("POST", "api/user/*/bmi")) return bmi(r, self(r, me));
        throw new Fail(404, "Not found");
    }

    // ---- helpers ----

    private User me(Req r) {
        String[] c = r.credentials();
        if (c == null) throw new Fail(401, "Please sign in");
        User u = store.user(c[0]);
        if (u == null || !u.password.equals(c[1])) throw new Fail(401, "Wrong username or password");
        return u;
    }

    /** The signed-in user, who must be the one named by the path's first id. */
    private User self(Req r, User me) {
        if (r.id(0) != me.id) throw new Fail(403, "Not allowed");
        return me;
    }

    private User user(long id) {
        User u = store.user(id);
        if (u == null) throw new Fail(404, "No such user");
        return u;
    }

    private static JsonObject body(Req r) {
        try {
            return JsonParser.parseString(r.text()).getAsJsonObject();
        } catch (Exception e) {
            throw new Fail(400, "Bad request");
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static JsonObject ok(String message) {
        return envelope(true, message, null);
    }

    private static JsonObject failure(String message) {
        return envelope(false, message, null);
    }

    // ---- account ----

    private Object login(Req r) {
        JsonObject b = body(r);
        User u = store.user(str(b, "username").trim());
        if (u == null || !u.password.equals(str(b, "password"))) return failure("Wrong username or password");
        return envelope(true, "", store.userJson(u));
    }

    private Object register(Req r) {
        JsonObject b = body(r).getAsJsonObject("user");
        String username = str(b, "username").trim().toLowerCase(), email = str(b, "email").trim();
        if (username.isEmpty() || str(b, "password").isEmpty() || email.isEmpty()) return failure("Username, password and email are required");
        if (store.user(username) != null) return failure("The username " + username + " is taken");
        for (User u : store.users) if (email.equalsIgnoreCase(u.email)) return failure("An account already uses " + email);
        User u = new User();
        u.id = store.id();
        u.username = username;
        u.password = str(b, "password");
        u.role = str(b, "role").equalsIgnoreCase("doctor") ? "doctor" : "user";
        u.firstname = str(b, "firstname");
        u.lastname = str(b, "lastname");
        u.email = email;
        u.gender = str(b, "gender");
        u.dob = str(b, "dob");
        u.phonenumber = str(b, "phonenumber");
        u.field = u.isDoctor() ? str(b, "field") : "";
        u.dermpin = newCode();
        u.dateadded = now();
        u.is_activated = !u.isDoctor();
        u.coincost = u.isDoctor() ? store.seed.get("default_coin_cost").getAsInt() : 0;
        store.users.add(u);
        return ok("Your account has been created");
    }

    private static String otpKey(String type, String provider) {
        return (type.startsWith("phone") ? "phone" : "email") + ":" + provider.trim().toLowerCase();
    }

    private User byProvider(String type, String provider) {
        for (User u : store.users) {
            String v = type.startsWith("phone") ? u.phonenumber : u.email;
            if (v != null && v.equalsIgnoreCase(provider.trim())) return u;
        }
        return null;
    }

    private Object sendOtp(Req r) {
        JsonObject b = body(r);
        String type = str(b, "type"), provider = str(b, "provider");
        if (byProvider(type, provider) == null) return failure("No account uses " + provider);
        String code = String.format("%04d", random.nextInt(10000));   // the app's form takes four digits
        otps.put(otpKey(type, provider), code);
        server.code("OTP", provider, code);
        return ok("A code has been sent to " + provider);
    }

    private Object checkOtp(Req r) {
        JsonObject b = body(r);
        String type = str(b, "type"), provider = str(b, "provider"), key = otpKey(type, provider);
        User u = byProvider(type, provider);
        if (u == null || !str(b, "otp").trim().equals(otps.get(key))) return failure("Wrong or expired code");
        otps.remove(key);
        if (type.startsWith("phone")) u.is_phone_number_verified = true;
        else u.is_email_verified = true;
        return ok("Verified");
    }

    private Object passwordReset(Req r) {
        String email = str(body(r), "email").trim();
        User u = byProvider("email", email);
        if (u == null) return failure("No account uses " + email);
        String code = newCode();
        resetCodes.put(code, u.id);
        server.code("Password reset code", email, code);
        return ok("A reset code has been sent to " + email);
    }

    private Object verifyResetCode(Req r) {
        Long id = resetCodes.get(r.arg(0));
        return id == null ? failure("Invalid or expired code") : envelope(true, "", store.userJson(store.user(id)));
    }

    private Object newPassword(Req r) {
        JsonObject b = body(r);
        Long id = resetCodes.get(str(b, "c"));
        if (id == null) return failure("Invalid or expired code");
        if (str(b, "password").isEmpty()) return failure("Enter a new password");
        store.user(id).password = str(b, "password");
        resetCodes.remove(str(b, "c"));
        return ok("Your password has been changed");
    }

    private Object logout(Req r, User me) {
        server.hub.drop(me.id, str(body(r), "deviceid"));
        return ok("Signed out");
    }

    private Object feedback(Req r, User me) {
        JsonObject b = body(r);
        b.addProperty("userid", me.id);
        b.addProperty("date", date(now()));
        store.feedback.add(b);
        return ok("Thank you for your feedback");
    }

    private Object uploadProfile(Req r, User me) throws Exception {
        Part p = StubServer.multipart(r).get("file_");
        if (p == null) throw new Fail(400, "No file");
        me.profilepix = server.save(r, p);
        me.thumbnail = thumbnail(r, p, me.profilepix);
        return obj("img", me.profilepix, "thumb", me.thumbnail);
    }

    private Object uploadOffice(Req r, User me) throws Exception {
        Part p = StubServer.multipart(r).get("file_");
        if (p == null) throw new Fail(400, "No file");
        if (me.office == null) me.office = new Office();
        me.office.companyprofilepix = server.save(r, p);
        return new com.google.gson.JsonPrimitive(me.office.companyprofilepix);
    }

    /** A 128-pixel-wide copy of an uploaded image; other files are their own thumbnail. */
    private String thumbnail(Req r, Part p, String url) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(p.data));
            if (img == null) return url;
            int w = 128, h = Math.max(1, img.getHeight() * 128 / img.getWidth());
            BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            t.createGraphics().drawImage(img, 0, 0, w, h, null);
            String name = UUID.randomUUID() + ".jpg";
            ImageIO.write(t, "jpg", new File(server.uploads, name));
            return r.base() + "files/" + name;
        } catch (Exception e) {
            return url;
        }
    }

    private Object personal(Req r, User me) {
        JsonObject b = body(r);
        me.firstname = str(b, "firstname");
        me.lastname = str(b, "lastname");
        if (!str(b, "gender").isEmpty()) me.gender = str(b, "gender");
        if (!str(b, "phonenumber").equals(me.phonenumber)) {
            me.phonenumber = str(b, "phonenumber");
            me.is_phone_number_verified = false;
        }
        return ok("Your profile has been updated");
    }

    private Object office(Req r, User me) {
        JsonObject b = body(r);
        if (me.office == null) me.office = new Office();
        me.office.address = str(b, "address");
        me.office.companyname = str(b, "companyname");
        me.office.isshowlicenses = b.has("isshowlicenses") && b.get("isshowlicenses").getAsBoolean();
        if (b.has("coin_cost") && b.get("coin_cost").getAsInt() != me.coincost) {
            me.previous_cost = me.coincost;
            me.coincost = b.get("coin_cost").getAsInt();
            me.promo_running = me.coincost < me.previous_cost;
        }
        return ok("Your office has been updated");
    }

    private Object saveBank(Req r, User me) {
        JsonObject b = body(r);
        BankAccount a = new BankAccount();
        a.name = str(b, "name");
        a.number = str(b, "number");
        a.bankname = str(b.getAsJsonObject("bank"), "bankname");
        a.bankcode = str(b.getAsJsonObject("bank"), "bankcode");
        me.bank_account = a;
        return ok("Your bank account has been saved");
    }

    private Object bank(User me) {
        BankAccount a = me.bank_account;
        return a == null ? "null" : obj("name", a.name, "number", a.number, "bank", obj("bankname", a.bankname, "bankcode", a.bankcode));
    }

    private Object resolveAccount(Req r) {
        String number = r.query.getOrDefault("account_number", ""), code = r.query.getOrDefault("bank_code", "");
        for (User u : store.users) {
            BankAccount a = u.bank_account;
            if (a != null && a.number.equals(number) && a.bankcode.equals(code)) return obj("name", a.name, "number", number);
        }
        for (JsonElement e : store.seed.getAsJsonArray("bank_directory")) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "number").equals(number) && str(a, "bank_code").equals(code)) return obj("name", str(a, "name"), "number", number);
        }
        return "null";
    }

    // ---- chat, invoices, consultations ----

    private Object threads(User me) {
        List<JsonObject> out = new ArrayList<>();
        for (int i = store.messages.size() - 1; i >= 0; i--) {
            Message m = store.messages.get(i);
            if (m.fromId == me.id || m.toId == me.id) out.add(store.threadJson(m, me.id));
        }
        return out;
    }

    private Object invoices(User me) {
        List<JsonObject> out = new ArrayList<>();
        for (Invoice i : store.invoices) {
            if (!i.hidden && (me.username.equals(i.ownerusername) || me.username.equals(i.recieveusername))) out.add(store.invoiceJson(i));
        }
        return out;
    }

    private Invoice invoice(long id, User me) {
        for (Invoice i : store.invoices) {
            if (i.id == id && (me.username.equals(i.ownerusername) || me.username.equals(i.recieveusername))) return i;
        }
        throw new Fail(404, "No such invoice");
    }

    /** The doctor's consultation invoice template, empty until first saved. */
    private Invoice template(User me) {
        if (me.template == null) {
            Invoice i = me.template = new Invoice();
            i.id = store.id();
            i.ownerusername = me.username;
            i.recieveusername = "";
            i.currency = str(store.seed.getAsJsonObject("payout_exchange"), "currencycode");
            i.typeId = 1;
            i.typeValue = "invoice";
            i.typeDisplay = "Invoice";
            i.invoicedate = now();
            i.hidden = true;
        }
        return me.template;
    }

    private Object saveTemplate(JsonObject b, Invoice i) {
        i.terms = str(b, "terms");
        i.items.clear();
        i.total = 0;
        for (JsonElement e : b.getAsJsonArray("items")) {
            JsonObject o = e.getAsJsonObject();
            Item it = new Item();
            it.id = store.id();
            it.itemname = str(o, "itemname");
            it.itemdescription = str(o, "itemdescription");
            it.price = o.get("price").getAsDouble();
            it.qty = o.get("qty").getAsInt();
            it.cost = o.get("cost").getAsDouble();
            i.items.add(it);
            i.total += it.price;
        }
        return ok("Saved");
    }

    private Object saveAutoResponse(Req r, User me) {
        JsonObject b = body(r);
        AutoResponse a = me.autoresponse;
        if (a == null) {
            a = me.autoresponse = new AutoResponse();
            a.id = store.id();
            a.guid = UUID.randomUUID().toString();
            a.dateadded = now();
        }
        a.message = str(b, "message");
        a.isenabled = b.has("isenabled") && b.get("isenabled").getAsBoolean();
        a.dateupdated = now();
        return envelope(true, "", obj("id", a.id, "dateupdated", date(a.dateupdated)));
    }

    private Object autoResponse(User me) {
        AutoResponse a = me.autoresponse;
        // SessionController reads this reply under two sets of names, so both are given.
        return a == null ? "null" : obj("id", a.id, "message", a.message, "msg", a.message, "isenabled", a.isenabled,
                "isEnabled", a.isenabled, "guid", a.guid, "dateadded", date(a.dateadded), "dateupdated", date(a.dateupdated));
    }

    private Object consults(User me) {
        List<JsonObject> out = new ArrayList<>();
        for (Consult c : store.consults) if (c.fromid == me.id || c.toid == me.id) out.add(Store.consultJson(c));
        return out;
    }

    private Object buyConsult(Req r, User me) {
        User doctor = user(r.id(0));
        if (!doctor.isDoctor()) return failure(doctor.fullname() + " is not a doctor");
        if (!doctor.is_activated) return failure("Dr. " + doctor.fullname() + " can't take consultations yet");
        if (me.isDoctor()) return failure("Doctors can't buy consultations");
        if (store.balance(me.id) < doctor.coincost) return failure("You don't have enough coins for this consultation");
        store.coin(me.id, 0, doctor.coincost, "Consultation with Dr. " + doctor.fullname());
        store.coin(doctor.id, doctor.coincost, 0, "Consultation with " + me.fullname());
        Consult c = new Consult();
        c.id = store.id();
        c.fromid = me.id;
        c.toid = doctor.id;
        c.guid = UUID.randomUUID().toString();
        c.paytype = "coins";
        c.cost = doctor.coincost;
        c.start = c.dateadded = now();
        c.end = c.start + store.seed.get("consult_minutes").getAsLong() * 60000;
        store.consults.add(c);
        store.relate(me, doctor);
        JsonObject state = Store.consultJson(c);
        server.hub.send(doctor.id, "receive_state", "consult_session", me.fullname() + " started a consultation", state);
        server.hub.send(me.id, "receive_state", "consult_session", "", state);
        return envelope(true, "Your consultation has started", obj("id", c.id, "paytype", c.paytype,
                "start_time", date(c.start), "end_time", date(c.end), "cost", c.cost));
    }

    // ---- coins and payments ----

    private Object coinRecords(User me) {
        List<JsonObject> out = new ArrayList<>();
        for (CoinRecord c : store.coins) {
            if (c.userId == me.id) out.add(obj("id", c.id, "debit", c.debit, "credit", c.credit, "note", c.note,
                    "dateadded", date(c.dateadded), "pending", c.pending));
        }
        return out;
    }

    private Object payout(Req r, User me) {
        JsonObject b = body(r), rate = store.seed.getAsJsonObject("payout_exchange");
        int coins = b.get("coins").getAsInt();
        if (!me.isDoctor()) return failure("Only doctors can request payouts");
        if (b.get("exchangeid").getAsLong() != rate.get("id").getAsLong()) return failure("The exchange rate has changed; please try again");
        if (coins <= 0 || coins > store.balance(me.id)) return failure("insufficient_balance");
        if (me.bank_account == null) return failure("Add a bank account first");
        store.coin(me.id, 0, coins, "Payout request");
        Transfer t = transfer(me.id, "payout", coins * rate.get("conversionrate").getAsDouble() / rate.get("coincount").getAsDouble(),
                str(rate, "currencycode"), "Payout of " + coins + " coins to " + me.bank_account.bankname + " " + me.bank_account.number, null);
        return envelope(true, "Your payout has been requested", Store.transferJson(t));
    }

    private Transfer transfer(long userId, String type, double amount, String currency, String notes, Long invoiceId) {
        Transfer t = new Transfer();
        t.id = store.id();
        t.tid = "TRF" + t.id;
        t.userId = userId;
        t.type = type;
        t.amount = amount;
        t.currency = currency;
        t.notes = notes;
        t.invoiceid = invoiceId;
        t.dateadded = now();
        store.transfers.add(t);
        return t;
    }

    private Object transfers(User me) {
        List<JsonObject> out = new ArrayList<>();
        for (Transfer t : store.transfers) if (t.userId == me.id) out.add(Store.transferJson(t));
        return out;
    }

    private Object bundles(Req r) {
        List<String> types = List.of(r.query.getOrDefault("provider_type_list", "").split(","));
        JsonArray out = new JsonArray();
        for (JsonElement e : store.seed.getAsJsonArray("bundles")) {
            if (types.contains("") || types.contains(str(e.getAsJsonObject(), "provider_type"))) out.add(e);
        }
        return out;
    }

    /** A hidden invoice from the system, paid by card to buy a bundle or a plan. */
    private Invoice systemInvoice(User me, String name, String description, double cost, String currency, String kind) {
        Invoice i = new Invoice();
        i.id = store.id();
        i.ownerusername = "system";
        i.recieveusername = me.username;
        i.currency = currency;
        i.terms = "";
        i.typeId = 2;
        i.typeValue = "systeminvoice";
        i.typeDisplay = kind;
        Item it = new Item();
        it.id = store.id();
        it.itemname = name;
        it.itemdescription = description;
        it.price = it.cost = i.total = cost;
        it.qty = 1;
        i.items.add(it);
        i.invoicedate = now();
        i.hidden = true;
        store.invoices.add(i);
        return i;
    }

    private Object prepareBundle(Req r, User me) {
        JsonObject b = store.seedItem("bundles", r.id(0));
        if (b == null) return failure("No such coin bundle");
        Invoice i = systemInvoice(me, b.get("coinvalue").getAsInt() + " coins", "Coin bundle", b.get("cost").getAsDouble(),
                str(b, "currencyname"), "Coin purchase");
        i.bundleId = r.id(0);
        return envelope(true, "", store.invoiceJson(i));
    }

    /** Message is the code the app reads: success, invalid or used_by_you. */
    private Object redeem(Req r, User me) {
        String code = str(body(r), "voucher").trim();
        for (JsonElement e : store.seed.getAsJsonArray("vouchers")) {
            JsonObject v = e.getAsJsonObject();
            if (!str(v, "code").equalsIgnoreCase(code)) continue;
            if (!store.usedVouchers.add(me.id + ":" + str(v, "code"))) return failure("used_by_you");
            int value = v.get("coinvalue").getAsInt();
            store.coin(me.id, value, 0, "Voucher " + str(v, "code"));
            return envelope(true, "success", obj("coinvalue", value));
        }
        return failure("invalid");
    }

    /** Play or Amazon purchases: paid only when a test has marked the token or receipt paid. */
    private Object verifyStore(User me, JsonObject b, String receiptKey, String bundleKey, boolean amazon) {
        String receipt = str(b, receiptKey);
        JsonObject bundle = store.seedItem("bundles", b.get(bundleKey).getAsLong());
        JsonObject retry = amazon ? obj("should_local_retry", false) : null;
        if (bundle == null) return envelope(false, "No such coin bundle", retry);
        if (!store.paidReferences.contains(receipt)) return envelope(false, "This purchase has not been paid", retry);
        if (store.appliedStoreReceipts.add(receipt)) store.coin(me.id, bundle.get("coinvalue").getAsInt(), 0, "Coin purchase");
        return envelope(true, "Purchase verified", retry);
    }

    private Object accessCode(Req r, User me) {
        Invoice i = invoice(r.id(0), me);
        if (!me.username.equals(i.recieveusername) || i.ispaid) {
            return obj("status", false, "message", i.ispaid ? "Invoice already paid" : "Not your invoice", "data", obj("access_code", ""));
        }
        Payment p = new Payment();
        p.reference = "ref" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        p.invoiceId = i.id;
        p.userId = me.id;
        store.payments.add(p);
        // The access code and the reference are one value, so either one finds the payment.
        return obj("status", true, "message", "Access code created", "data", obj("access_code", p.reference, "reference", p.reference));
    }

    private Object verifyCard(Req r, User me) {
        Payment p = null;
        for (Payment x : store.payments) if (x.reference.equals(r.arg(0)) && x.userId == me.id) p = x;
        if (p == null) return obj("status", false, "message", "Transaction not found",
                "data", obj("status", "failed", "gateway_response", "Transaction not found", "authorization", obj("last4", "")));
        Invoice i = invoice(p.invoiceId, me);
        boolean paid = store.paidReferences.contains(p.reference);
        if (paid && !p.applied) {
            p.applied = true;
            pay(i, me);
        }
        String response = paid ? "Approved" : "Not paid";
        CardTransaction t = null;
        for (CardTransaction x : store.transactions) if (x.transactionid.equals(p.reference)) t = x;
        if (t == null) {
            store.transactions.add(t = new CardTransaction());
            t.transactionid = p.reference;
            t.userId = me.id;
            t.invoiceid = i.id;
            t.amount = i.total + (i.servicefee == null ? 0 : i.servicefee);
            t.currency = i.currency;
            t.notes = i.typeDisplay + " #" + i.id;
        }
        t.status = paid ? "success" : "failed";
        t.responsemessage = response;
        t.last4digits = paid ? "0000" : "";
        t.dateadded = now();
        return obj("status", true, "message", "Verification done",
                "data", obj("status", t.status, "gateway_response", response, "authorization", obj("last4", t.last4digits)));
    }

    /** What a paid invoice buys: coins, a plan, or money owed to the doctor who sent it. */
    private void pay(Invoice i, User me) {
        i.ispaid = true;
        i.paydate = now();
        if (i.bundleId != null) {
            store.coin(me.id, store.seedItem("bundles", i.bundleId).get("coinvalue").getAsInt(), 0, "Coin purchase");
        } else if (i.planId != null) {
            JsonObject plan = store.seedItem("plans", i.planId);
            Subscription s = subscription(me, i.planId);
            if (s == null) {
                store.subscriptions.add(s = new Subscription());
                s.userId = me.id;
                s.planId = i.planId;
            }
            s.cancelled = false;
            s.dateCancelled = null;
            s.dateSubscribed = s.dateUpdated = now();
            s.expiry = Math.max(s.expiry, now()) + plan.get("duration").getAsLong() * 86400000L;
            if (plan.get("coin_package").getAsInt() > 0) store.coin(me.id, plan.get("coin_package").getAsInt(), 0, "Subscription " + str(plan, "name"));
        } else {
            User owner = store.user(i.ownerusername);
            if (owner != null) transfer(owner.id, "invoice", i.total, i.currency, "Invoice #" + i.id + " paid by " + me.fullname(), i.id);
        }
    }

    private Object cardTransactions(User me) {
        List<JsonObject> out = new ArrayList<>();
        for (CardTransaction t : store.transactions) {
            if (t.userId == me.id) out.add(obj("transactionid", t.transactionid, "amount", t.amount,
                    "invoiceid", String.valueOf(t.invoiceid), "status", t.status, "responsemessage", t.responsemessage,
                    "notes", t.notes, "dateadded", date(t.dateadded), "currency", t.currency, "last4digits", t.last4digits));
        }
        return out;
    }

    // ---- doctors, patients, requests, ratings ----

    private Object myDoctors(User me) {
        List<JsonObject> out = new ArrayList<>();
        for (Relation rel : store.relations) {
            if (rel.patientId == me.id) {
                JsonObject o = store.userJson(store.user(rel.doctorId));
                o.addProperty("relid", rel.id);
                out.add(o);
            }
        }
        return out;
    }

    private Object myPatients(User me) {
        List<JsonObject> out = new ArrayList<>();
        for (Relation rel : store.relations) {
            if (rel.doctorId == me.id) {
                JsonObject o = Store.basicUser(store.user(rel.patientId));
                o.addProperty("relid", rel.id);
                out.add(o);
            }
        }
        return out;
    }

    /** Removes a relation by the relid the lists carry: one of a patient's doctors, or one of a doctor's patients. */
    private Object removeRelation(Req r, User me, boolean patient) {
        boolean removed = store.relations.removeIf(rel -> rel.id == r.id(0) && (patient ? rel.doctorId : rel.patientId) == me.id);
        return removed ? ok(patient ? "Patient removed" : "Doctor removed") : failure("This is not on your list");
    }

    private List<User> doctors() {
        List<User> out = new ArrayList<>();
        for (User u : store.users) if (u.isDoctor() && u.is_activated) out.add(u);
        return out;
    }

    private Object topDoctors() {
        List<User> list = doctors();
        list.sort(Comparator.comparingDouble((User u) -> -store.rating(u.id)));
        List<JsonObject> out = new ArrayList<>();
        for (User u : list.subList(0, Math.min(10, list.size()))) out.add(store.userJson(u));
        return out;
    }

    /** Doctors of the given fields whose name, username or field holds the search text. */
    private Object search(Req r) {
        String s = r.query.getOrDefault("s", "").trim().toLowerCase();
        List<String> types = List.of(r.query.getOrDefault("type", "").toLowerCase().split(","));
        List<JsonObject> out = new ArrayList<>();
        for (User u : doctors()) {
            String field = u.field.toLowerCase();
            boolean typeOk = types.contains("") || types.stream().anyMatch(t -> !field.isEmpty() && (t.startsWith(field) || field.startsWith(t)));
            boolean textOk = (u.fullname() + " " + u.username + " " + field).toLowerCase().contains(s);
            if (typeOk && textOk) out.add(store.userJson(u));
        }
        if (!r.query.containsKey("pg")) return out;
        return Store.paged(out, Math.max(1, Integer.parseInt(r.query.get("pg"))), Integer.parseInt(r.query.getOrDefault("sz", "10")));
    }

    private Object profile(User u) {
        int patients = 0, active = 0, certs = 0;
        for (Relation rel : store.relations) if (rel.doctorId == u.id) patients++;
        for (Consult c : store.consults) if (c.toid == u.id && c.end > now()) active++;
        for (Cert c : store.certs) if (c.userId == u.id) certs++;
        JsonObject office = u.office == null ? null : Store.officeJson(u.office);
        if (office != null) office.addProperty("isshowlicenses", u.office.isshowlicenses);
        return obj("user", store.userJson(u), "office", office,
                "dashboard", obj("noofpatients", patients, "activesessions", active, "certifications", certs));
    }

    private Object rate(Req r, User me) {
        User doctor = user(r.id(0));
        JsonObject b = body(r);
        double value = b.get("rating").getAsDouble();
        if (!doctor.isDoctor() || doctor.id == me.id) return failure("You can only rate other doctors");
        if (value < 1 || value > 5) return failure("A rating is from 1 to 5");
        Rating rating = null;
        for (Rating x : store.ratings) if (x.fromId == me.id && x.toId == doctor.id) rating = x;
        if (rating == null) {
            store.ratings.add(rating = new Rating());
            rating.id = store.id();
            rating.fromId = me.id;
            rating.toId = doctor.id;
            rating.added = now();
        }
        rating.rating = value;
        rating.review = str(b, "review");
        rating.updated = now();
        return ok("Thank you for your rating");
    }

    private Object ratings(Req r) {
        long doctorId = r.id(0);
        List<JsonObject> out = new ArrayList<>();
        for (int i = store.ratings.size() - 1; i >= 0; i--) {
            Rating x = store.ratings.get(i);
            if (x.toId == doctorId) out.add(obj("id", x.id, "rating", x.rating, "review", x.review, "date_added", date(x.added),
                    "date_updated", date(x.updated), "from_user", store.userJson(store.user(x.fromId)), "to_user", store.userJson(store.user(x.toId))));
        }
        return Store.paged(out, Math.max(1, Integer.parseInt(r.query.getOrDefault("pg", "1"))), Integer.parseInt(r.query.getOrDefault("sz", "10")));
    }

    private Object doctorInfo(User u) {
        return obj("user", store.userJson(u), "certifications", certifications(u.id), "education", u.education);
    }

    private Object clinic(User u) {
        Office o = u.office == null ? new Office() : u.office;
        return obj("clinic_name", o.companyname, "clinic_address", o.address,
                "availability_start_time_mins", u.clinic_start_mins, "availability_end_time_mins", u.clinic_end_mins);
    }

    private Object sendRequest(Req r, User me) {
        JsonObject b = body(r);
        User to = store.user(str(b, "username"));
        if (to == null) return failure("No user named " + str(b, "username"));
        if (to.id == me.id) return failure("You can't send a request to yourself");
        for (Request x : store.requests) {
            if (x.fromId == me.id && x.toId == to.id && !x.isattendedto) return failure("You have already sent a request to " + to.fullname());
        }
        Request q = new Request();
        q.id = store.id();
        q.fromId = me.id;
        q.toId = to.id;
        q.topic = str(b, "dermpin");   // the callers put their topic in this field
        q.message = str(b, "message");
        q.datesent = now();
        store.requests.add(q);
        return ok("Your request has been sent to " + to.fullname());
    }

    private Object respond(Req r, User me) {
        JsonObject b = body(r);
        for (Request q : store.requests) {
            if (q.id != b.get("id").getAsLong() || q.toId != me.id) continue;
            if (q.isattendedto) return failure("This request has already been answered");
            q.isattendedto = true;
            q.isapproved = b.get("isapproved").getAsBoolean();
            q.dateresponded = now();
            if (q.isapproved) store.relate(store.user(q.fromId), me);
            return ok(q.isapproved ? "Request approved" : "Request declined");
        }
        return failure("No such request");
    }

    private Object requests(Req r, User me) {
        List<JsonObject> out = new ArrayList<>();
        for (int i = store.requests.size() - 1; i >= 0; i--) {
            Request q = store.requests.get(i);
            if (q.fromId == me.id || q.toId == me.id) out.add(obj("id", q.id, "datesent", date(q.datesent),
                    "dateresponded", date(q.dateresponded), "isattendedto", q.isattendedto, "isapproved", q.isapproved,
                    "topic", q.topic, "message", q.message,
                    "_fromuser", store.userJson(store.user(q.fromId)), "_touser", store.userJson(store.user(q.toId))));
        }
        return Store.paged(out, Math.max(1, Integer.parseInt(r.query.getOrDefault("pg", "1"))), Integer.parseInt(r.query.getOrDefault("sz", "10")));
    }

    // ---- infections, certifications, notes, prescriptions ----

    private Object sendInfection(Req r, User me) throws Exception {
        Map<String, Part> parts = StubServer.multipart(r);
        String docuser = parts.containsKey("docuser") ? parts.get("docuser").text().trim() : "";
        List<User> docs = new ArrayList<>();
        if (!docuser.isEmpty()) {
            User d = store.user(docuser);
            if (d == null || !d.isDoctor()) throw new Fail(400, "No doctor named " + docuser);
            docs.add(d);
        } else {
            // Unaddressed issues go to the patient's own doctors, or else to up to three active doctors.
            for (User d : doctors()) if (store.related(d.id, me.id)) docs.add(d);
            if (docs.isEmpty()) docs = doctors().subList(0, Math.min(3, doctors().size()));
            if (docs.isEmpty()) throw new Fail(400, "No doctor is available");
        }
        Infection inf = new Infection();
        inf.id = store.id();
        inf.patientId = me.id;
        inf.message = parts.containsKey("message") ? parts.get("message").text() : "";
        inf.dateadded = now();
        for (int i = 0; parts.containsKey("file_" + i); i++) inf.files.add(server.save(r, parts.get("file_" + i)));
        JsonArray allocated = new JsonArray();
        for (User d : docs) {
            inf.docIds.add(d.id);
            store.relate(me, d);
            allocated.add(obj("docid", d.id, "docusername", d.username, "docfullname", d.fullname(), "docfirstname", d.firstname,
                    "doclastname", d.lastname, "docprofile", d.profilepix, "docthumbnail", d.thumbnail, "coincost", d.coincost));
        }
        store.infections.add(inf);
        return obj("Entity", obj("infectionid", inf.id, "allocateddocs", allocated));
    }

    private Object infection(Req r, User me) {
        for (Infection inf : store.infections) {
            if (inf.id != r.id(0) || (inf.patientId != me.id && !inf.docIds.contains(me.id))) continue;
            JsonArray files = new JsonArray(), docs = new JsonArray();
            for (String f : inf.files) files.add(obj("file", f));
            for (long id : inf.docIds) {
                User d = store.user(id);
                docs.add(obj("docid", d.id, "docusername", d.username, "docfullname", d.fullname()));
            }
            return obj("message", inf.message, "dateadded", date(inf.dateadded), "filesuploaded", files, "allocateddocs", docs);
        }
        throw new Fail(404, "No such issue");
    }

    private Object certification(Req r) {
        for (Cert c : store.certs) if (c.id == r.id(0)) return store.certJson(c);
        return "null";
    }

    private List<JsonObject> certifications(long userId) {
        List<JsonObject> out = new ArrayList<>();
        for (Cert c : store.certs) if (c.userId == userId) out.add(store.certJson(c));
        return out;
    }

    private Object uploadCertification(Req r, User me) throws Exception {
        Map<String, Part> parts = StubServer.multipart(r);
        Cert c = new Cert();
        c.id = store.id();
        c.userId = me.id;
        c.guid = UUID.randomUUID().toString();
        c.dateadded = now();
        c.name = parts.containsKey("name") ? parts.get("name").text() : "";
        c.description = parts.containsKey("description") ? parts.get("description").text() : "";
        c.issuer = parts.containsKey("issuer") ? parts.get("issuer").text() : "";
        c.dateissued = parts.containsKey("dateissued") ? parts.get("dateissued").text() : "";
        c.expirydate = parts.containsKey("expirydate") ? parts.get("expirydate").text() : "";
        for (int i = 0; parts.containsKey("file_" + i); i++) {
            Part p = parts.get("file_" + i);
            CertFile f = new CertFile();
            f.file = server.save(r, p);
            f.thumbnail = thumbnail(r, p, f.file);
            f.mediatype = p.type == null ? "application/octet-stream" : p.type;
            c.files.add(f);
        }
        store.certs.add(c);
        JsonObject cert = store.certJson(c);
        return envelope(true, "", obj("id", c.id, "file", cert.get("file"), "thumbnail", cert.get("thumbnail")));
    }

    private Object deleteCertification(Req r, User me) {
        return store.certs.removeIf(c -> c.id == r.id(1) && c.userId == me.id) ? ok("Certification deleted") : failure("No such certification");
    }

    private Note note(long id, User me) {
        for (Note n : store.notes) if (n.id == id && n.authorId == me.id) return n;
        throw new Fail(404, "No such note");
    }

    private Object notes(User me) {
        List<JsonObject> out = new ArrayList<>();
        for (Note n : store.notes) {
            if (n.authorId != me.id && !n.sharedWith.contains(me.id)) continue;
            User p = store.user(n.patientId), a = store.user(n.authorId);
            out.add(obj("id", n.id, "guid", n.guid, "title", n.title, "notes", n.notes, "dateadded", date(n.dateadded),
                    "dateupdated", date(n.dateupdated), "patient", obj("id", p.id, "username", p.username),
                    "author", obj("id", a.id, "firstname", a.firstname, "lastname", a.lastname, "username", a.username)));
        }
        return out;
    }

    private Object saveNote(Req r, User me, Note n) {
        JsonObject b = body(r);
        User patient = store.user(b.getAsJsonObject("patient").get("id").getAsLong());
        if (patient == null) return failure("No such patient");
        if (n == null) {
            store.notes.add(n = new Note());
            n.id = store.id();
            n.guid = UUID.randomUUID().toString();
            n.authorId = me.id;
            n.dateadded = now();
        }
        n.patientId = patient.id;
        n.title = str(b, "title");
        n.notes = str(b, "notes");
        n.dateupdated = now();
        return envelope(true, "", obj("id", n.id, "guid", n.guid));
    }

    private Object deleteNote(Req r, User me) {
        store.notes.remove(note(r.id(1), me));
        return ok("Note deleted");
    }

    private Object shareNote(Req r, User me) {
        Note n = note(r.id(1), me);
        User to = store.user(str(body(r), "username"));
        if (to == null) return failure("No such user");
        n.sharedWith.add(to.id);
        return ok("Note shared with " + to.fullname());
    }

    private JsonObject prescription(long id, User me) {
        JsonObject p = store.seedItem("prescriptions", id);
        if (p == null || (p.get("user_id").getAsLong() != me.id && p.get("doctor_id").getAsLong() != me.id)) {
            throw new Fail(404, "No such prescription");
        }
        return p;
    }

    private JsonObject prescriptionJson(JsonObject p) {
        JsonObject o = p.deepCopy();
        User doctor = store.user(p.get("doctor_id").getAsLong());
        o.add("doctor", store.userJson(doctor));
        o.add("patient", store.userJson(store.user(p.get("user_id").getAsLong())));
        o.add("clinic_info", (JsonObject) clinic(doctor));
        return o;
    }

    private Object prescriptions(User me) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.seed.getAsJsonArray("prescriptions")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("user_id").getAsLong() == me.id || p.get("doctor_id").getAsLong() == me.id) out.add(prescriptionJson(p));
        }
        return out;
    }

    /** The prescription as a one-page PDF listing its medicines. */
    private byte[] prescriptionPdf(JsonObject p) {
        User doctor = store.user(p.get("doctor_id").getAsLong()), patient = store.user(p.get("user_id").getAsLong());
        List<String> lines = new ArrayList<>(List.of("Prescription #" + p.get("id").getAsLong() + " - " + str(p, "date_added"),
                "Doctor: Dr. " + doctor.fullname(), "Patient: " + patient.fullname(), ""));
        for (JsonElement e : p.getAsJsonArray("medicines")) {
            JsonObject m = e.getAsJsonObject();
            lines.add(str(m, "name") + ", " + str(m, "dosage") + ", " + str(m, "period") + ". " + str(m, "remark"));
        }
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 800 Td 16 TL");
        for (String l : lines) text.append(" (").append(l.replaceAll("[\\\\()]", "\\\\$0").replaceAll("[^\\x20-\\x7e]", "?")).append(") '");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) pdf.append(String.format("%010d 00000 n \n", o));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- subscriptions, symptom checker, BMI ----

    private Subscription subscription(User me, long planId) {
        for (Subscription s : store.subscriptions) if (s.userId == me.id && s.planId == planId) return s;
        return null;
    }

    /** The plan catalogue (me null), or the plans the user has subscribed to, with their state. */
    private Object plans(User me) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.seed.getAsJsonArray("plans")) {
            JsonObject plan = e.getAsJsonObject().deepCopy();
            Subscription s = me == null ? null : subscription(me, plan.get("id").getAsLong());
            if (me == null ? !plan.get("is_active").getAsBoolean() : s == null) continue;
            plan.addProperty("is_subscribed", s != null && !s.cancelled && s.expiry >= now());
            plan.addProperty("is_cancelled", s != null && s.cancelled);
            plan.addProperty("expiry_date", s == null ? null : date(s.expiry));
            plan.addProperty("date_subscribed", s == null ? null : date(s.dateSubscribed));
            plan.addProperty("date_cancelled", s == null ? null : date(s.dateCancelled));
            plan.addProperty("date_added", date(store.started));
            plan.addProperty("date_updated", date(s == null ? store.started : s.dateUpdated));
            out.add(plan);
        }
        return out;
    }

    private Object preparePlan(Req r, User me) {
        JsonObject plan = store.seedItem("plans", r.id(1));
        if (plan == null || !plan.get("is_active").getAsBoolean()) return failure("No such plan");
        Invoice i = systemInvoice(me, str(plan, "name"), plan.get("duration").getAsInt() + " days", plan.get("cost").getAsDouble(),
                str(plan, "currency_code"), "Subscription");
        i.planId = r.id(1);
        return envelope(true, "", store.invoiceJson(i));
    }

    private Object cancelPlan(Req r, User me) {
        Subscription s = subscription(me, r.id(1));
        if (s == null || s.cancelled) return failure("You have no such subscription");
        s.cancelled = true;
        s.dateCancelled = s.dateUpdated = now();
        return ok("Your subscription has been cancelled");
    }

    private JsonObject symptomSet(Req r) {
        JsonObject set = store.seed.getAsJsonObject("symptoms").getAsJsonObject(r.query.getOrDefault("type", ""));
        if (set == null) throw new Fail(404, "No such symptom checker");
        return set;
    }

    private Object features(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : symptomSet(r).getAsJsonArray("features")) {
            JsonObject f = e.getAsJsonObject();
            out.add(obj("id", f.get("id"), "name", f.get("name"), "options", f.get("options"), "value", null));
        }
        return out;
    }

    /**
     * Each answer scores its option's weight for each condition; a condition's probability is its
     * score over the highest score its questions allow.
     */
    private Object evaluate(Req r) {
        JsonObject set = symptomSet(r);
        JsonArray answers;
        try {
            answers = JsonParser.parseString(r.text()).getAsJsonArray();
        } catch (Exception e) {
            throw new Fail(400, "Bad request");
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement c : set.getAsJsonArray("conditions")) {
            double score = 0, max = 0;
            for (JsonElement e : set.getAsJsonArray("features")) {
                JsonObject f = e.getAsJsonObject();
                JsonArray w = f.getAsJsonObject("weights").getAsJsonArray(c.getAsString());
                double top = 0;
                for (JsonElement x : w) top = Math.max(top, x.getAsDouble());
                max += top;
                for (JsonElement a : answers) {
                    JsonObject ans = a.getAsJsonObject();
                    boolean same = ans.has("id") ? ans.get("id").getAsLong() == f.get("id").getAsLong() : str(ans, "name").equals(str(f, "name"));
                    int chosen = same ? f.getAsJsonArray("options").asList().indexOf(ans.get("value")) : -1;
                    if (chosen >= 0) score += w.get(chosen).getAsDouble();
                }
            }
            out.add(obj("name", c.getAsString(), "probability", max == 0 ? 0 : Math.round(score / max * 100) / 100.0));
        }
        out.sort(Comparator.comparingDouble(o -> -o.get("probability").getAsDouble()));
        return envelope(true, "", out);
    }

    private Object bmi(Req r, User me) {
        JsonArray values;
        try {
            values = JsonParser.parseString(r.text()).getAsJsonArray();
        } catch (Exception e) {
            throw new Fail(400, "Bad request");
        }
        for (JsonElement e : values) store.bmis.add(obj("userid", me.id, "value", e.getAsJsonObject().get("value"), "date", date(now())));
        return ok("Saved");
    }
}

/*
 * Drives a doctor-and-patient chat app end to end under Robolectric, against a local server on
 * port 8457. Each test registers fresh users over REST, signs one user into the app through its
 * splash screen and service, and plays the other side with a Device. A Device is a SignalR hub
 * connection that records what the hub calls on it. App-side helpers click through real views and
 * menus, while rest and lastMessage check what the server stored. Both sides share one thread, so
 * every wait keeps settling the app through AppHost.settle rather than sleeping.
 */
package com.jalteno;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalteno.controllers.AccountController;
import com.jalteno.controllers.MednotesController;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.ConsultationModel;
import com.jalteno.services.dermservice;
import com.jalteno.views.medical_notes;
import com.jalteno.views.med_notes_add;
import com.jalteno.views2.BuyCoins;
import com.jalteno.views2.CreateInvoice;
import com.jalteno.views2.ImagePreview;
import com.jalteno.views2.PayCoins;
import com.jalteno.views2.PhotoViewer;
import com.jalteno.views2.SendImage;
import com.jalteno.views2.SessionChat;
import com.jalteno.views2.SplashScreen;
import com.jalteno.views2.ViewInvoice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sessions and chat, from the app's start, with the other user's device on the hub. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * The app's hub service as started by the latest signIn; signIn polls it until its hub proxy
     * exists.
     */
    private dermservice service;

    /**
     * Each test is a fresh process: the file roots of earlier tests' folders, cached by
     * FileProvider, go (AppHost drops the broadcast manager's receivers).
     */
    @Before
    public void freshProcess() throws Exception {
        // The cache is a private static field, so it is read reflectively and fetched with a null
        // receiver.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * A message from the doctor makes a thread appear in the patient's session list; after the
     * doctor renames themselves, leaving the tab and coming back must show the new name.
     */
    @Test
    public void sessionListLoadsRefreshesAndOpensTheChat() throws Exception {
        String[] doctor = user("doctor"), patient = user("user");
        new Device(doctor).say(patient, "Welcome to the clinic");
        Activity home = signIn(patient);
        tab(home, R.id.session);
        waitFor(() -> AppHost.texts(home).contains("Welcome to the clinic") && AppHost.texts(home).contains(doctor[3]));
        // An empty phone number is sent along with the names; rest fails the test unless the
        // server answers 200.
        rest(doctor, "PUT", "api/user/personal", new JSONObject().put("firstname", "Renamed").put("lastname", "Doc")
                .put("phonenumber", "").toString());
        tab(home, R.id.explore);
        tab(home, R.id.session);
        waitFor(() -> AppHost.texts(home).contains("Renamed"));
        click(home, "Renamed");
        assertEquals(SessionChat.class, AppHost.follow(3000).getClass());
    }



    /**
     * The voucher gives the patient coins to pay with, in contrast to tooFewCoinsOffersBuyCoins,
     * which redeems none.
     */
    @Test
    public void patientPaysTheFeeAndTheChatOpensWithItsCountdown() throws Exception {
        String[] doctor = user("doctor"), patient = user("user");
        rest(patient, "POST", "api/user/" + patient[2] + "/redeem-voucher", "{\"voucher\":\"WELCOME10\"}");
        new Device(doctor).say(patient, "Hello, how can I help?");
        SessionChat chat = openChat(signIn(patient), doctor[3]);
        // Tapping the message box, rather than sending, is what leads to the pay screen here.
        chat.findViewById(R.id.edttext_writemessage).performClick();
        PayCoins pay = (PayCoins) AppHost.follow(3000);
        AppHost.settle(500);
        pay.findViewById(R.id.button_action).performClick();
        waitFor(pay::isFinishing);
        // The result the pay screen set when finishing is handed to the chat by hand, as
        // Robolectric does not deliver it on its own.
        shadowOf(chat).receiveResult(new Intent(chat, PayCoins.class), shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        waitFor(() -> ((TextView) chat.findViewById(R.id.tv_time_left)).getText().length() > 0);
        type(chat, "Thank you doctor");
        assertTrue(AppHost.texts(chat).contains("Thank you doctor"));
    }


    /**
     * A consultation record saved locally lies wholly in the past, so the chat shows no countdown
     * and sending sends the patient to pay.
     */
    @Test
    public void expiredConsultationSendsThePatientToPayCoins() throws Exception {
        String[] doctor = user("doctor"), patient = user("user");
        new Device(doctor).say(patient, "Hello");
        Activity home = signIn(patient);
        long now = System.currentTimeMillis();
        // The times passed lie one hour and one minute before now, and 3540 equals their gap in
        // seconds (3,600,000 − 60,000 ms); saveConsultation is passed false.
        new DBAdapter(home).saveConsultation(new ConsultationModel(0, Long.parseLong(patient[2]), Long.parseLong(doctor[2]),
                1, 1, now - 3600000, now - 60000, now - 3600000, 0, 3540L, 10, "g", 77L, 0, 0L, 0L, "coins", "coins", 0L), false);
        SessionChat chat = openChat(home, doctor[3]);
        assertEquals(View.GONE, chat.findViewById(R.id.time_left_panel).getVisibility());
        chat.findViewById(R.id.button_send).performClick();
        assertEquals(PayCoins.class, AppHost.follow(3000).getClass());
    }



    /**
     * The doctor builds an invoice from the chat menu; the patient's device must get it as an
     * invoice-type message, and the server must total it.
     */
    @Test
    public void doctorsInvoiceReachesThePatientsChat() throws Exception {
        String[] doctor = user("doctor"), patient = user("user");
        Device phone = new Device(patient);
        phone.say(doctor, "How much do I owe?");
        SessionChat chat = openChat(signIn(doctor), patient[3]);
        chat.findViewById(R.id.menu_btn).performClick();
        // The chat's menu is a popup in its own window, hence menu rather than click.
        menu("Create invoice");
        CreateInvoice form = (CreateInvoice) AppHost.follow(3000);
        AppHost.settle(1000);
        shadowOf(form).clickMenuItem(R.id.action_add_invoice_item);
        // The add-item action opens an AlertDialog; its four fields are filled before the positive
        // button adds the line.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextadd_invoice_name)).setText("Consultation");
        ((EditText) dialog.findViewById(R.id.editTextadd_invoice_description)).setText("Skin review");
        ((EditText) dialog.findViewById(R.id.editTextadd_invoice_price)).setText("2500");
        ((EditText) dialog.findViewById(R.id.editTextadd_invoice_qty)).setText("2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);
        assertTrue(AppHost.texts(form).contains("Consultation"));
        shadowOf(form).clickMenuItem(R.id.action_send);
        JSONObject got = new JSONObject(phone.await("recievemessage")).getJSONObject("message");
        assertEquals("invoice", got.getJSONObject("type").getString("value"));
        // The total is 2500 × 2 = 5000, the unit price times the quantity entered above.
        JSONObject invoice = new JSONArray(rest(patient, "GET", "api/session/invoices", null)).getJSONObject(0);
        assertEquals(5000, invoice.getDouble("total"), 0.001);
        // The panel only appears, and only gets its listener, once the chat has received the
        // invoice, so both are polled.
        waitFor(() -> chat.findViewById(R.id.my_chat_invoice_panel) != null && chat.findViewById(R.id.my_chat_invoice_panel).hasOnClickListeners());
        chat.findViewById(R.id.my_chat_invoice_panel).performClick();
        Activity view = AppHost.follow(3000);
        assertEquals(ViewInvoice.class, view.getClass());
        // the line reads its quantity at the unit cost, then the line's total
        waitFor(() -> AppHost.texts(view).contains("2 x 2,500.00"));
        assertTrue(AppHost.texts(view).contains("5,000.00"));
    }

    /**
     * A note written from the chat reaches the server, is cached locally, is shared with a second
     * doctor from the long-press menu and is then deleted.
     */
    @Test
    public void doctorWritesSharesAndDeletesMedicalNotes() throws Exception {
        String[] doctor = user("doctor"), colleague = user("doctor"), patient = user("user");
        new Device(patient).say(doctor, "Please keep notes");
        // The colleague also messages the doctor, so the two already share a thread before the
        // share list is shown.
        new Device(colleague).say(doctor, "Hello colleague");
        SessionChat chat = openChat(signIn(doctor), patient[3]);
        chat.findViewById(R.id.menu_btn).performClick();
        menu("Medical notes");
        medical_notes notes = (medical_notes) AppHost.follow(3000);
        notes.findViewById(R.id.action_add_med_note).performClick();
        med_notes_add add = (med_notes_add) AppHost.follow(3000);
        ((EditText) add.findViewById(R.id.TitleEditText)).setText("Eczema");
        ((EditText) add.findViewById(R.id.ContentEditText)).setText("Mild, on both arms");
        add.findViewById(R.id.addNoteToDB).performClick();
        waitFor(() -> rest(doctor, "GET", "api/user/" + doctor[2] + "/notes", null).contains("Eczema"));
        // the note is stored locally once the server has answered; the notes screen opened again lists it
        long patientId = notes.getIntent().getIntExtra("user_id", 0);
        waitFor(() -> new MednotesController(notes).getnotesffline(patientId).size() == 1);
        // A second notes screen is launched with the same intent, so the list is built from the
        // note now cached.
        medical_notes listed = AppHost.launch(medical_notes.class, notes.getIntent());
        waitFor(() -> AppHost.texts(listed).contains("Eczema"));
        // share with the colleague
        android.widget.GridView grid = listed.findViewById(R.id.grid_notes);
        // The long-press listener is called directly with no view; item 0 of the resulting list
        // dialog shares and item 1 deletes.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        pick(0);
        // The share dialog lists users by first name, so the colleague is clicked by theirs.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), colleague[3]);
        waitFor(() -> rest(colleague, "GET", "api/user/" + colleague[2] + "/notes", null).contains("Eczema"));
        // delete
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        pick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !rest(doctor, "GET", "api/user/" + doctor[2] + "/notes", null).contains("Eczema"));
    }


    /**
     * Covers both directions: opening the chat marks the patient's message read and shows
     * presence, and the doctor's reply is stored as sent and then acknowledged by the phone.
     */
    @Test
    public void chatTextIsSentConfirmedShownAndAcknowledged() throws Exception {
        String[] doctor = user("doctor"), patient = user("user");
        Device phone = new Device(patient);
        phone.say(doctor, "I have a rash");
        Activity home = signIn(doctor);
        // The chat asks for the patient's presence once, when its controllers have loaded, if its
        // service is bound by then, over the app's hub connection. The phone seeing the doctor
        // online tells that the connection is up; the host binds the chat's service at once, as
        // it starts, so the binding does not race the load.
        phone.awaitOnline(doctor);
        shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);
        SessionChat chat = openChat(home, patient[3]);
        assertTrue(AppHost.texts(chat).contains("I have a rash"));
        // lastMessage returns an empty object until the message is found, so optBoolean stays
        // false rather than throwing.
        waitFor(() -> lastMessage(patient, "I have a rash").optBoolean("isread"));
        waitFor(() -> ((TextView) chat.findViewById(R.id.tv_lastseen)).getText().toString().equals(chat.getString(R.string.online)));

        type(chat, "Send a photo please");
        JSONObject got = new JSONObject(phone.await("recievemessage"));
        assertEquals("Send a photo please", got.getJSONObject("message").getString("msg"));
        // A local row with a nonzero datesent shows the server confirmed the send.
        waitFor(() -> new DBAdapter(chat).getsessionmessages("datesent > 0 and msg = 'Send a photo please'").size() == 1);
        // The phone acknowledges delivery and then reading, each blocking on the invocation before
        // the server state is checked.
        phone.proxy.invoke("acknowledgedelivery", got.getJSONObject("message").getLong("msgid"), doctor[0], "phone").get();
        phone.proxy.invoke("acknowledgereadreciept", got.getJSONObject("message").getLong("msgid"), doctor[0]).get();
        assertTrue(lastMessage(doctor, "Send a photo please").getBoolean("isread"));

        phone.say(doctor, "Sending now");
        waitFor(() -> AppHost.texts(chat).contains("Sending now"));
        // The doctor's app must report delivery of the phone's new message back to the server.
        waitFor(() -> lastMessage(patient, "Sending now").optBoolean("isdelivered"));
    }
    /**
     * Two sends with the same GUID must show one message.
     */
    @Test
    public void duplicateMessageIdIsShownOnce() throws Exception {
        String[] doctor = user("doctor"), patient = user("user");
        Device phone = new Device(patient);
        phone.say(doctor, "first");
        SessionChat chat = openChat(signIn(doctor), patient[3]);
        String guid = UUID.randomUUID().toString();
        // The GUID is reused on purpose; say would make a fresh one each time.
        phone.proxy.invoke("sendmessage", doctor[0], "once only", guid).get();
        phone.proxy.invoke("sendmessage", doctor[0], "once only", guid).get();
        waitFor(() -> AppHost.texts(chat).contains("once only"));
        // The extra wait gives a second copy time to arrive before counting.
        AppHost.settle(1500);
        // Splitting on the text with limit −1 keeps trailing empty parts, so the part count minus
        // one is the occurrence count; "a once only b" splits into 2 parts, one occurrence.
        assertEquals(1, AppHost.texts(chat).split("once only", -1).length - 1);
    }
    /**
     * With no voucher redeemed, pressing pay starts BuyCoins instead of finishing.
     */
    @Test
    public void tooFewCoinsOffersBuyCoins() throws Exception {
        String[] doctor = user("doctor"), patient = user("user");
        new Device(doctor).say(patient, "Hello");
        SessionChat chat = openChat(signIn(patient), doctor[3]);
        chat.findViewById(R.id.button_send).performClick();
        PayCoins pay = (PayCoins) AppHost.follow(3000);
        AppHost.settle(500);
        pay.findViewById(R.id.button_action).performClick();
        // signIn drained earlier started intents, so the next one recorded is the one pressing pay
        // started.
        assertEquals(BuyCoins.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }
    /**
     * A photo with a caption goes out as an infection-type message, opens in ImagePreview from the
     * chat, and a thumbnail opens PhotoViewer.
     */
    @Test
    public void photosAreUploadedIntoTheChatAndOpenInThePreview() throws Exception {
        String[] doctor = user("doctor"), patient = user("user");
        Device desk = new Device(doctor);
        SessionChat chat = chatWithConsultation(patient, doctor, desk);
        sendPhoto(chat, "Is this a rash? – Adé");
        JSONObject got = new JSONObject(desk.await("recievemessage")).getJSONObject("message");
        assertEquals("infection", got.getJSONObject("type").getString("value"));
        assertEquals("Is this a rash? – Adé", got.getString("msg"));
        waitFor(() -> chat.findViewById(R.id.my_chat_issue_panel) != null && chat.findViewById(R.id.my_chat_issue_panel).hasOnClickListeners());
        chat.findViewById(R.id.my_chat_issue_panel).performClick();
        Activity preview = AppHost.follow(3000);
        assertEquals(ImagePreview.class, preview.getClass());
        waitFor(() -> AppHost.texts(preview).contains("Is this a rash? – Adé"));
        android.widget.GridView photos = preview.findViewById(R.id.gridIssuegallery);
        photos.performItemClick(null, 0, 0);
        assertEquals(PhotoViewer.class, AppHost.follow(3000).getClass());
    }
    /**
     * The upload is made while the server is stopped, so the chat offers retry; after a restart,
     * retrying delivers it.
     */
    @Test
    public void failedUploadIsRetried() throws Exception {
        String[] doctor = user("doctor"), patient = user("user");
        Device desk = new Device(doctor);
        SessionChat chat = chatWithConsultation(patient, doctor, desk);
        AppHost.server().stop();
        try {
            sendPhoto(chat, "Second photo");
            waitFor(() -> chat.findViewById(R.id.button_retry) != null && chat.findViewById(R.id.button_retry).getVisibility() == View.VISIBLE);
        } finally {
            // Restarting in finally keeps the server up for later tests even if the wait times
            // out.
            AppHost.server().start(8457);
        }
        // A fresh Device connects after the restart and waits until the hub reports the patient
        // online, so the retried upload has a live recipient.
        Device again = new Device(doctor);
        again.awaitOnline(patient);
        chat.findViewById(R.id.button_retry).performClick();
        JSONObject got = new JSONObject(again.await("recievemessage")).getJSONObject("message");
        assertEquals("Second photo", got.getString("msg"));
    }
    /**
     * A message typed and a read receipt made while the server is stopped are kept locally and go
     * out once the app reconnects.
     */
    @Test
    public void messagesAndReadReceiptsStoredWhileTheHubIsDownAreSentOnConnect() throws Exception {
        String[] doctor = user("doctor"), patient = user("user");
        Device phone = new Device(patient);
        Activity home = signIn(doctor);
        phone.awaitOnline(doctor);
        phone.say(doctor, "Are you there?");
        // The thread must be stored locally before the server stops, so the session list can still
        // show it offline.
        waitFor(() -> new DBAdapter(home).getsessionthreads("").size() == 1);
        AppHost.server().stop();
        SessionChat chat;
        try {
            chat = openChat(home, patient[3]);
            type(chat, "Back online soon");
            AppHost.settle(500);
        } finally {
            AppHost.server().start(8457);
        }
        Device again = new Device(patient);
        // The new Device, connected after the restart, must receive the message typed while the
        // server was down.
        assertEquals("Back online soon", new JSONObject(again.await("recievemessage")).getJSONObject("message").getString("msg"));
        waitFor(() -> lastMessage(patient, "Are you there?").optBoolean("isread"));
        // Every local server receipt must end up marked sent.
        waitFor(() -> new DBAdapter(chat).getServerReciepts("sent =0").isEmpty());
    }

    // ---- the app's side ----

    private Activity signIn(String[] user) {
        // Touches the server first so it is running before the login request.
        AppHost.server();
        assertTrue(new AccountController(RuntimeEnvironment.getApplication()).login(user[0], user[1]).getResponseModel().isStatus());
        service = AppHost.startService();
        AppHost.launch(SplashScreen.class, new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
        Activity home = AppHost.follow(3000);
        waitFor(() -> service.getmHubProxy() != null);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            AppHost.settle(20);
        }
        return home;
    }

    /** Opens the chat with the named user from the session list tab. */
    private SessionChat openChat(Activity home, String name) {
        tab(home, R.id.session);
        waitFor(() -> AppHost.texts(home).contains(name));
        AppHost.settle(1500);
        click(home, name);
        SessionChat chat = (SessionChat) AppHost.follow(3000);
        waitFor(() -> ((View) chat.findViewById(R.id.list_messages)).getVisibility() == View.VISIBLE);
        AppHost.settle(500);
        return chat;
    }

    /** A chat in which the patient has bought a consultation with the doctor. */
    private SessionChat chatWithConsultation(String[] patient, String[] doctor, Device desk) throws Exception {
        rest(patient, "POST", "api/user/" + patient[2] + "/redeem-voucher", "{\"voucher\":\"WELCOME10\"}");
        desk.say(patient, "Send me photos");
        Activity home = signIn(patient);
        desk.awaitOnline(patient);
        rest(patient, "POST", "api/doctor/" + doctor[2] + "/buy-consult", "{}");
        waitFor(() -> !new DBAdapter(home).getConsultingRecords(null).isEmpty());
        return openChat(home, doctor[3]);
    }

    /** Takes a photo in SendImage, as the camera would, and sends it with the message. */
    private void sendPhoto(SessionChat chat, String message) throws Exception {
        chat.findViewById(R.id.button_attach).performClick();
        SendImage send = (SendImage) AppHost.follow(3000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        send.findViewById(R.id.img_select_action).performClick();
        // Item 0 of the chooser dialog is the choice that starts the camera intent read next.
        pick(0);
        Intent camera = shadowOf(send).getNextStartedActivityForResult().intent;
        File[] shots = send.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).listFiles();
        // The newest file is taken as the last one listed.
        File shot = shots[shots.length - 1];
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFCC4444);
        try (OutputStream out = Files.newOutputStream(shot.toPath())) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(send).receiveResult(camera, Activity.RESULT_OK, new Intent());
        ((EditText) send.findViewById(R.id.editText_issue_message)).setText(message);
        send.findViewById(R.id.button_send).performClick();
        assertTrue(send.isFinishing());
    }


    /**
     * Switches the bottom navigation to a tab and lets the screen settle.
     */
    private static void tab(Activity home, int id) {
        ((BottomNavigationView) home.findViewById(R.id.BottomNavigation)).setSelectedItemId(id);
        AppHost.settle(300);
    }

    /**
     * Fills the message box and presses send, the same path a user's typing takes.
     */
    private static void type(SessionChat chat, String text) {
        ((EditText) chat.findViewById(R.id.edttext_writemessage)).setText(text);
        chat.findViewById(R.id.button_send).performClick();
        AppHost.settle(300);
    }

    private static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the nearest clickable view around the text. */
    private static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        AppHost.settle(300);
    }

    /**
     * Depth-first in child order; an invisible or gone view hides its whole subtree, and matching
     * is by substring.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks the item of the shown popup menu, from the window manager's views. */
    @SuppressWarnings("unchecked")
    private static void menu(String title) throws Exception {
        AppHost.settle(200);
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        for (View root : (List<View>) views.get(global)) {
            ListView list = findList(root);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (String.valueOf(list.getAdapter().getItem(i)).equals(title)) {
                    list.performItemClick(null, i, 0);
                    AppHost.settle(300);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Picks an item of the latest dialog's list. */
    private static void pick(int index) {
        findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, index, 0);
        AppHost.settle(300);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Polls the condition every 100 ms for up to 30 s, settling the app between polls, and fails
     * with "timed out" once the deadline passes.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that turns true at the
            // last poll still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.settle(100);
        }
    }

    // ---- the other user's device: REST and the hub ----

    /** Registers a new user: {username, password, id, firstname}; doctors are activated. */
    private static String[] user(String role) throws Exception {
        AppHost.server();
        String name = role.charAt(0) + UUID.randomUUID().toString().substring(0, 8), first = "F" + name;
        JSONObject u = new JSONObject().put("firstname", first).put("lastname", "L" + name).put("username", name)
                .put("password", "pw-" + name).put("gender", "female").put("dob", "01/01/1990").put("role", role)
                .put("email", name + "@example.com").put("field", "dermatology").put("phonenumber", "");
        rest(null, "POST", "api/account/register", new JSONObject().put("user", u).put("apikey", "k").toString());
        // Doctors are activated on the server before OTP verification; patients are not.
        if (role.equals("doctor")) AppHost.server().activate(name, true);
        JSONObject email = new JSONObject().put("provider", name + "@example.com").put("type", "email");
        rest(null, "POST", "api/account/send-otp", email.toString());
        rest(null, "POST", "api/account/send-otp/verify", email.put("otp", AppHost.server().lastCode()).toString());
        String[] user = {name, "pw-" + name, "", first};
        user[2] = String.valueOf(new JSONObject(rest(null, "POST", "api/account/login", new JSONObject()
                .put("username", name).put("password", user[1]).toString())).getJSONObject("PayLoad").getLong("id"));
        return user;
    }

    /**
     * HTTP Basic credentials: Base64 of "username:password" in UTF-8.
     */
    private static String auth(String[] user) {
        return Base64.getEncoder().encodeToString((user[0] + ":" + user[1]).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends one request to the local server with optional Basic auth and a JSON body. It fails the
     * test, showing the response body, on any status other than 200. I/O errors are rethrown
     * unchecked so rest can be used inside waitFor's lambdas.
     */
    private static String rest(String[] user, String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8457/" + path).openConnection();
            c.setRequestMethod(method);
            if (user != null) c.setRequestProperty("AUTHORIZATION", "Basic " + auth(user));
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, read so the assertion
            // can show it.
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                assertEquals(out.toString(StandardCharsets.UTF_8), 200, code);
                return out.toString(StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The newest message with this text, as the user's thread list on the server has it. */
    private static JSONObject lastMessage(String[] user, String text) {
        try {
            JSONArray threads = new JSONArray(rest(user, "GET", "api/session/thread", null));
            for (int i = 0; i < threads.length(); i++) {
                JSONObject m = threads.getJSONObject(i).getJSONObject("message");
                if (m.getString("msg").equals(text)) return m;
            }
            return new JSONObject();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The other user's phone or desk: a hub connection that records what the hub calls on it. */
    static final class Device {
        final String[] user;
        final HubProxy proxy;
        /**
         * Each entry is {method name, payload}; status calls record only the online flag.
         */
        final BlockingQueue<String[]> calls = new LinkedBlockingQueue<>();

        Device(String[] user) throws Exception {
            this.user = user;
            // The connection sends the username and Basic credentials as headers on every request.
            HubConnection hub = new HubConnection("http://127.0.0.1:8457/");
            hub.setCredentials(r -> {
                r.addHeader("u", user[0]);
                r.addHeader("AUTHORIZATION", auth(user));
            });
            proxy = hub.createHubProxy("dermhub");
            // The hub calls these public methods by name; a presence check is answered at once
            // with online, so the app always sees this device present.
            proxy.subscribe(new Object() {
                public void recievemessage(Object vm) {
                    calls.add(new String[]{"recievemessage", vm.toString()});
                }

                public void receiveuserstatus(long id, boolean online, String lastseen) {
                    calls.add(new String[]{"receiveuserstatus", String.valueOf(online)});
                }

                public void recievecheckpresence(String from) {
                    proxy.invoke("presence", true, from);
                }
            });
            hub.start(new ServerSentEventsTransport(hub.getLogger())).get(10, TimeUnit.SECONDS);
            // Registers this connection as a mobile client with the same api key used at
            // registration and a device id built from the username.
            proxy.invoke("connectmobile", auth(user), "k", "phone-" + user[0]).get(10, TimeUnit.SECONDS);
        }

        void say(String[] to, String text) throws Exception {
            // Each message gets a fresh GUID, so repeated texts count as distinct messages.
            proxy.invoke("sendmessage", to[0], text, UUID.randomUUID().toString()).get(10, TimeUnit.SECONDS);
        }

        /** The payload of the next call of this method, while the app's looper keeps running. */
        String await(String method) throws InterruptedException {
            String payload = await(method, 30000);
            if (payload == null) throw new AssertionError("no " + method);
            return payload;
        }

        /**
         * Polls the recorded calls until the deadline, settling the app 100 ms whenever the queue
         * is empty. Calls of other methods are taken off and dropped, so a later wait for them
         * will not see them. It returns null on timeout.
         */
        String await(String method, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) {
                String[] call = calls.poll();
                if (call == null) AppHost.settle(100);
                else if (call[0].equals(method)) return call[1];
            }
            return null;
        }

        /** Asks the hub for the user's presence until it answers online. */
        void awaitOnline(String[] other) throws Exception {
            // Each round asks the hub and waits up to 3 s for a status; an offline answer or none
            // retries until 30 s pass.
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                proxy.invoke("checkpresence", other[0]).get(10, TimeUnit.SECONDS);
                if ("true".equals(await("receiveuserstatus", 3000))) return;
            }
            throw new AssertionError(other[0] + " is not online");
        }
    }
}

/*
 * Tests call signalling between the app, signed in as a doctor, and a patient device driven from
 * the test. newUsers registers both users through the stub server's HTTP API and connects the
 * patient as a Peer. Every hub call the Peer receives is queued as a Call for the test to await.
 * signIn starts the app from its launcher, then binds dermservice and retries a presence invoke
 * until the app's hub connection answers. Tests then work the call screens and check both the hub
 * traffic and the screens' state. AppHost.settle lets real-time network replies reach the main
 * looper, while idleFor advances the looper clock to fire the screens' timers.
 */
package com.jalteno;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalteno.controllers.SessionController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.SessionMessageModel;
import com.jalteno.services.dermservice;
import com.jalteno.views2.IncomingCall;
import com.jalteno.views2.MakeCall;
import com.jalteno.views2.SessionChat;
import com.jalteno.views2.VideoCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import dyte.io.uikit.DyteUIKitBuilder;

import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Call signalling between the app, signed in as a doctor and started from its launcher, and a
 * patient whose device is the SignalR client driven from the test, both on the replacement hub.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * Every user these tests register shares this password; Peer.connect builds its basic
     * credentials from it.
     */
    static final String PASSWORD = "call-pass-1";
    /**
     * Set by newUsers in each test and stopped after it by stopPeer.
     */
    private Peer peer;
    private String me;

    // ---- helpers

    /** A call the hub made on the peer's device: its method name and arguments. */
    static final class Call {
        final String method;
        /**
         * The arguments in the order the hub sent them, so args[1] is the video id for most calls.
         */
        final Object[] args;

        Call(String method, Object... args) {
            this.method = method;
            this.args = args;
        }
    }

    /** The other user's device: a hub connection whose received calls are queued for the test. */
    public static final class Peer {
        final String username;
        final long id;
        /**
         * The queue is filled on the hub client's threads and polled on the test thread, so it
         * must be thread-safe.
         */
        final LinkedBlockingQueue<Call> calls = new LinkedBlockingQueue<>();
        HubConnection connection;
        HubProxy proxy;

        Peer(String username, long id) {
            this.username = username;
            this.id = id;
        }

        /**
         * proxy.subscribe(this) routes each hub call to the public method of the same name, so
         * these names must match the hub's method names.
         */
        public void receive_make_call_v3(Object caller, Long videoid, Long threadid, Long msgid) {
            calls.add(new Call("receive_make_call_v3", caller, videoid, threadid, msgid));
        }

        public void confirm_send_make_call_v3(Long videoid, String guid) {
            calls.add(new Call("confirm_send_make_call_v3", videoid, guid));
        }

        public void receive_make_call_resp_v3(String username, Long videoid, boolean accepted) {
            calls.add(new Call("receive_make_call_resp_v3", username, videoid, accepted));
        }

        public void receive_cancel_call_v3(String username, Long videoid) {
            calls.add(new Call("receive_cancel_call_v3", username, videoid));
        }

        public void receive_end_call_v3(String username, Long videoid) {
            calls.add(new Call("receive_end_call_v3", username, videoid));
        }

        public void receive_participant_token_v3(String username, Long videoid, String token) {
            calls.add(new Call("receive_participant_token_v3", username, videoid, token));
        }

        Peer connect() throws Exception {
            // The same port the stub server is started on in AppHost.server.
            connection = new HubConnection("http://127.0.0.1:8457/");
            String auth = Base64.getEncoder().encodeToString((username + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
            // Each request carries the username in a "u" header and Basic credentials of
            // username:PASSWORD.
            connection.setCredentials(request -> {
                request.addHeader("u", username);
                request.addHeader("AUTHORIZATION", auth);
            });
            proxy = connection.createHubProxy("dermhub");
            proxy.subscribe(this);
            // Blocks up to ten seconds until the connection is up, so the peer is reachable before
            // the app places any call.
            connection.start(new ServerSentEventsTransport(connection.getLogger())).get(10, TimeUnit.SECONDS);
            return this;
        }

        void invoke(String method, Object... args) throws Exception {
            // Waits up to ten seconds for the hub's reply; a failure or timeout surfaces as an
            // exception in the test.
            proxy.invoke(method, args).get(10, TimeUnit.SECONDS);
        }

        /** Waits (idling the app's main looper) for the next call of this name; others are skipped. */
        Call await(String method) {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                // Calls of other names are taken off the queue and dropped, so awaiting a later
                // call discards any earlier ones.
                Call c = calls.poll();
                if (c == null) {
                    // Idling the app's looper while waiting lets the app act on hub messages and
                    // answer, which produces the calls being awaited.
                    AppHost.settle(50);
                } else if (c.method.equals(method)) {
                    return c;
                }
            }
            throw new AssertionError("no " + method + " came to " + username);
        }
    }

    private static JsonObject post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8457/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a rejected request fails the test here
        // instead of returning a body.
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Registers a new user on the server and returns its id. */
    static long register(String username, String role) throws Exception {
        // The JSON is built by concatenation, so usernames here must not need escaping; the names
        // used are letters and hex digits.
        post("api/account/register", "{\"user\":{\"username\":\"" + username + "\",\"password\":\"" + PASSWORD
                + "\",\"email\":\"" + username + "@example.com\",\"role\":\"" + role + "\",\"firstname\":\"F"
                + username + "\",\"lastname\":\"L" + username + "\"}}");
        String email = "{\"type\":\"email\",\"provider\":\"" + username + "@example.com\"";
        post("api/account/send-otp", email + "}");
        // The code the stub server last issued is sent back, which verifies the new user's email.
        post("api/account/send-otp/verify", email + ",\"otp\":\"" + AppHost.server().lastCode() + "\"}");
        JsonObject login = post("api/account/login", "{\"username\":\"" + username + "\",\"password\":\"" + PASSWORD + "\"}");
        // The id comes from the login reply's PayLoad object.
        return login.getAsJsonObject("PayLoad").get("id").getAsLong();
    }

    /** A new doctor signed in on the app from its launcher, connected to the hub, and a new patient's device. */
    private Activity twoUsers() throws Exception {
        newUsers();
        return signIn();
    }

    private void newUsers() throws Exception {
        AppHost.server();
        // Eight hex characters of a random UUID make both usernames unique per test, so server
        // state from other tests never matches.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        me = "calldoc" + tag;
        register(me, "doctor");
        // The doctor is activated on the server before it signs in on the app.
        AppHost.server().activate(me, true);
        String patient = "callpat" + tag;
        // The patient is connected before the app signs in, so it is already on the hub when the
        // app's calls arrive.
        peer = new Peer(patient, register(patient, "user")).connect();
    }

    private Activity signIn() {
        return signIn(me, PASSWORD);
    }

    /** Signs the user in on the app from its launcher, and waits until the app's hub connection answers. */
    static Activity signIn(String username, String password) {
        Activity home = AppHost.startSignedIn(username, password);
        dermservice[] service = new dermservice[1];
        // AppHost.startService registered the service's binder for bindService, so this binding
        // hands back the running dermservice.
        RuntimeEnvironment.getApplication().bindService(new Intent(RuntimeEnvironment.getApplication(), dermservice.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service[0] = ((dermservice.LocalBinder) binder).getService();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // Lets the connection callback run on the main looper and fill service[0].
        AppHost.settle(50);
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                // While service[0] is null or the hub is not ready, the invoke throws; the catch
                // retries every 200 ms until ten seconds have passed.
                service[0].getmHubProxy().invoke("presence", true).get(1, TimeUnit.SECONDS);
                return home;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw new AssertionError("the app did not reach the hub", e);
                AppHost.settle(200);
            }
        }
    }

    @After
    public void stopPeer() {
        // Stops the patient's connection so it does not stay open on the shared hub after the
        // test.
        if (peer != null && peer.connection != null) peer.connection.stop();
    }

    /** Opens the chat with the peer as the session list does, and taps its video call button. */
    private MakeCall callFromChat() {
        chat().findViewById(R.id.vid_call).performClick();
        return open(MakeCall.class);
    }

    private SessionChat chat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SessionChat.class);
        // The name and other extras match the F and L prefixes register gave the patient, as the
        // session list would pass them.
        intent.putExtra("name", "L" + peer.username + " F" + peer.username);
        intent.putExtra("firstname", "F" + peer.username);
        intent.putExtra("lastname", "L" + peer.username);
        // The patient's server id is passed as an int, as this chat intent expects.
        intent.putExtra("servid", (int) peer.id);
        intent.putExtra("username", peer.username);
        intent.putExtra("rolename", "user");
        intent.putExtra("email", "N/A");
        SessionChat chat = AppHost.launch(SessionChat.class, intent);
        AppHost.settle(500);
        return chat;
    }

    /**
     * Waits for the app to start an activity of this class and launches it as the host would;
     * the screens Home opens by itself for a new doctor (tutorials) are passed over.
     */
    static <T extends Activity> T open(Class<T> cls) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Intents for other classes are popped and dropped, which passes over the tutorial
            // screens a new doctor's Home opens.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                AppHost.settle(50);
            } else if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return AppHost.launch(cls, next);
            }
        }
        throw new AssertionError("the app did not open " + cls.getSimpleName());
    }

    static void click(Activity activity, String text) {
        // The search is depth-first over the whole window and stops at the first TextView whose
        // text is exactly the given label.
        View button = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no button " + text, button);
        button.performClick();
        // Idles after the tap so the click's hub request and its reply can come through.
        AppHost.settle(300);
    }

    private static View find(View view, String text) {
        // contentEquals needs the whole text to match, so "Accept" would not match a longer label.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The peer calls the app; returns the call's id once the app's IncomingCall has opened. */
    private long ringMe() throws Exception {
        // The hub confirms to the caller with the new call's video id as the first argument.
        peer.invoke("send_make_call_v3", me, UUID.randomUUID().toString());
        return (Long) peer.await("confirm_send_make_call_v3").args[0];
    }

    private IncomingCall incoming() {
        IncomingCall incoming = open(IncomingCall.class);
        AppHost.settle(500);
        return incoming;
    }

    private static void awaitFinishing(Activity activity) {
        long end = System.currentTimeMillis() + 5000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) AppHost.settle(50);
        assertTrue(activity.getClass().getSimpleName() + " is still open", activity.isFinishing());
    }

    private static String status(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void awaitStatus(Activity activity, int id, int text) {
        long end = System.currentTimeMillis() + 5000;
        while (!activity.getString(text).equals(status(activity, id)) && System.currentTimeMillis() < end) AppHost.settle(50);
        assertEquals(activity.getString(text), status(activity, id));
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock and runs the delayed posts now due, without waiting in
        // real time; hub traffic still needs settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // ---- 1. placing a call

    @Test
    public void endOnMakeCallCancelsTheCall() throws Exception {
        twoUsers();
        MakeCall call = callFromChat();
        // The ring's second argument is the video id the cancel must carry.
        Call ring = peer.await("receive_make_call_v3");
        AppHost.settle(300);
        click(call, "End call");
        assertEquals(ring.args[1], peer.await("receive_cancel_call_v3").args[1]);
        assertTrue(call.isFinishing());
        // Past the thirty-second no-answer time, no further call reaches the peer, so ending the
        // call also stopped that timer.
        idleFor(30);
        AppHost.settle(300);
        assertTrue(peer.calls.isEmpty());
    }

    @Test
    public void unansweredCallIsCancelledAfter30Seconds() throws Exception {
        twoUsers();
        MakeCall call = callFromChat();
        Call ring = peer.await("receive_make_call_v3");
        AppHost.settle(300);
        // At 29 seconds nothing has been sent; the cancel goes out when the thirtieth second
        // passes.
        idleFor(29);
        assertTrue(peer.calls.isEmpty());
        idleFor(1);
        assertEquals(ring.args[1], peer.await("receive_cancel_call_v3").args[1]);
        assertEquals(call.getString(R.string.videocall_call_noans), status(call, R.id.tv_status));
        // The no-answer status stays up for two more seconds before the screen closes.
        idleFor(2);
        assertTrue(call.isFinishing());
    }

    @Test
    public void callerCancelClosesIncomingCallAndTheCallIsMissed() throws Exception {
        twoUsers();
        long videoid = ringMe();
        IncomingCall incoming = incoming();
        peer.invoke("cancel_call_v3", videoid, me);
        awaitFinishing(incoming);
        // The call's stored message is found by video id, and its answer value records the missed
        // call.
        SessionMessageModel message = new SessionController(incoming).getMessageVideoById(videoid);
        assertEquals("missed", message.getVidcall().getRespval());
    }

    // ---- 2. answering or rejecting

    @Test
    public void acceptOpensVideoCallAsTheCallee() throws Exception {
        twoUsers();
        long videoid = ringMe();
        IncomingCall incoming = incoming();
        click(incoming, "Accept");
        Call answer = peer.await("receive_make_call_resp_v3");
        // The answer names the same call the peer placed, and its third argument is the acceptance
        // flag.
        assertEquals(videoid, answer.args[1]);
        assertEquals(true, answer.args[2]);
        VideoCall video = open(VideoCall.class);
        // The default of true makes a missing extra fail, so the callee's VideoCall must state it
        // is not the initiator.
        assertFalse(video.getIntent().getBooleanExtra(DatabaseConstants.video_call_initiator, true));
        assertEquals(videoid, video.getIntent().getLongExtra("videoid", 0));
        // Once bound, the callee's VideoCall rejects the call in the app.
        assertEquals(false, peer.await("receive_make_call_resp_v3").args[2]);
        // The caller ending the call closes it.
        peer.invoke("end_call_v3", videoid, me);
        awaitFinishing(video);
    }

    @Test
    public void rejectTellsTheCaller() throws Exception {
        twoUsers();
        long videoid = ringMe();
        IncomingCall incoming = incoming();
        click(incoming, "Reject");
        Call answer = peer.await("receive_make_call_resp_v3");
        // A reject is sent as the same answer call with the flag false, and the screen closes.
        assertEquals(videoid, answer.args[1]);
        assertEquals(false, answer.args[2]);
        assertTrue(incoming.isFinishing());
    }

    @Test
    public void acceptedCallOpensVideoCallForTheCaller() throws Exception {
        twoUsers();
        MakeCall call = callFromChat();
        long videoid = (Long) peer.await("receive_make_call_v3").args[1];
        AppHost.settle(300);
        // The peer answers on the call the app placed, with the flag true for accepted.
        peer.invoke("make_call_resp_v3", me, videoid, true, false, "");
        VideoCall video = open(VideoCall.class);
        // MakeCall closes once the answer opens VideoCall.
        assertTrue(call.isFinishing());
        // The default of false makes a missing extra fail, so the caller's VideoCall must state it
        // is the initiator.
        assertTrue(video.getIntent().getBooleanExtra(DatabaseConstants.video_call_initiator, false));
        // Once bound, the initiator's VideoCall ends the call in the app, and the callee hears of it.
        assertEquals(videoid, peer.await("receive_end_call_v3").args[1]);
        video.findViewById(R.id.close_call).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void rejectedCallClosesMakeCall() throws Exception {
        twoUsers();
        MakeCall call = callFromChat();
        long videoid = (Long) peer.await("receive_make_call_v3").args[1];
        AppHost.settle(300);
        peer.invoke("make_call_resp_v3", me, videoid, false, false, "");
        // The rejected status shows first, then the screen closes three seconds later.
        awaitStatus(call, R.id.tv_status, R.string.videocall_call_rejected);
        idleFor(3);
        assertTrue(call.isFinishing());
        // The no-answer timer is stopped too: the rejected call is not cancelled as missed later.
        idleFor(30);
        AppHost.settle(300);
        assertTrue(peer.calls.isEmpty());
    }

    // ---- 3. VideoCall's screen

    @Test
    public void videoCallOffersTheCallOnTheWeb() throws Exception {
        twoUsers();
        ringMe();
        click(incoming(), "Accept");
        VideoCall video = open(VideoCall.class);
        // VideoCall's prompt is the latest popup; confirming it opens the call in the browser.
        PopupWindow alert = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        alert.getContentView().findViewById(R.id.button_confirm).performClick();
        Intent web;
        // Other started intents are skipped until the one with ACTION_VIEW comes.
        do {
            web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(web.getAction()));
        // The link is the web address with the patient's id and a 36-character id made of hex
        // digits and dashes; only the fixed part is quoted for the regex.
        assertTrue(web.getDataString(), web.getDataString().matches(Pattern.quote(video.getString(R.string.web_url)
                + "/account/session?action=call&value=" + peer.id + "&id=") + "[0-9a-f-]{36}"));
        assertTrue(video.isFinishing());
    }

    @Test
    public void failedCallShowsCallFailedAndCloses() throws Exception {
        twoUsers();
        long videoid = ringMe();
        click(incoming(), "Accept");
        VideoCall video = open(VideoCall.class);
        // The patient leaves the hub while the call is open.
        peer.connection.stop();
        // The doctor's other device asks the hub to reach the patient, who is gone.
        Peer other = new Peer(me, 0).connect();
        try {
            other.invoke("send_rtc_vidcall_req_v3", videoid, peer.username);
            // VideoCall shows the failed status, then closes two seconds later.
            awaitStatus(video, R.id.tv_vidcall_stat, R.string.call_failed);
            idleFor(2);
            assertTrue(video.isFinishing());
        } finally {
            // Stopped even when an assertion fails, so the extra connection does not stay on the
            // hub.
            other.connection.stop();
        }
    }

    // ---- 4. call messages in the chat

    @Test
    public void callRowsShowTheirState() throws Exception {
        twoUsers();
        // The first call is cancelled by the patient and the second is rejected by the patient,
        // giving one missed and one rejected row in the same chat.
        long missed = ringMe();
        IncomingCall incoming = incoming();
        peer.invoke("cancel_call_v3", missed, me);
        awaitFinishing(incoming);
        MakeCall call = callFromChat();
        long rejected = (Long) peer.await("receive_make_call_v3").args[1];
        AppHost.settle(300);
        peer.invoke("make_call_resp_v3", me, rejected, false, false, "");
        awaitStatus(call, R.id.tv_status, R.string.videocall_call_rejected);
        String rows = AppHost.texts(chat());
        // Each row's line must read direction, some detail, then the state's string resource,
        // ending at a line break.
        assertTrue(rows, rows.matches("(?s).*Incoming video call, [^\\n]*: " + call.getString(R.string.videocall_call_missed) + "\n.*"));
        assertTrue(rows, rows.matches("(?s).*Outgoing video call, [^\\n]*: " + call.getString(R.string.videocall_call_rejected) + "\n.*"));
    }

    @Test
    public void callRowSyncedFromTheServerShowsItsState() throws Exception {
        newUsers();
        // The call is placed and cancelled before the app signs in, so the app learns of it only
        // from the server.
        peer.invoke("send_make_call_v3", me, UUID.randomUUID().toString());
        peer.invoke("cancel_call_v3", (Long) peer.await("confirm_send_make_call_v3").args[0], me);
        Activity home = signIn();
        // The session list, empty on this new device, fetches the threads with their last message.
        ((BottomNavigationView) home.findViewById(R.id.BottomNavigation)).setSelectedItemId(R.id.session);
        // Two seconds of idling give the fetch time to answer and be stored before the chat opens.
        AppHost.settle(2000);
        String rows = AppHost.texts(chat());
        assertTrue(rows, rows.matches("(?s).*Incoming video call, [^\\n]*: " + RuntimeEnvironment.getApplication()
                .getString(R.string.videocall_call_missed) + "\n.*"));
    }

    // ---- 5. an answered call opens the meeting

    @Test
    public void answeredCallOpensTheMeetingWithBothSidesInTheGrid() throws Exception {
        try (MeetingCall call = MeetingCall.open()) {
            // Waits until the grid is shown with both users' names, then until the patient's side
            // lists the doctor as joined; leaving the try block closes the call.
            MeetingCall.waitFor(() -> call.screen.findViewById(dyte.io.uikit.R.id.dyteGridView) != null
                    && AppHost.texts(call.screen).contains(call.patientName()) && AppHost.texts(call.screen).contains(call.myName()));
            MeetingCall.waitFor(() -> call.patient.getParticipants().getJoined().stream().anyMatch(p -> p.getName().equals(call.myName())));
        }
    }

    // ---- branches

    @Test
    public void callScreensActOnlyOnTheirOwnCallAndTheFirstToken() throws Exception {
        twoUsers();
        long first = ringMe();
        IncomingCall firstScreen = incoming();
        long second = ringMe();
        // A second ring opens a second IncomingCall for a different video id.
        IncomingCall secondScreen = incoming();
        peer.invoke("cancel_call_v3", second, me);
        // Cancelling the second call closes only its own screen; the first stays open.
        awaitFinishing(secondScreen);
        assertFalse(firstScreen.isFinishing());

        click(firstScreen, "Accept");
        VideoCall video = open(VideoCall.class);
        // A token for the other call is sent first, then two for the accepted call.
        AppHost.server().participantToken(me, second, "token-of-another-call");
        AppHost.server().participantToken(me, first, "token-1");
        AppHost.server().participantToken(me, first, "token-2");
        // Gives the three tokens time to reach the app before the started activities are counted.
        AppHost.settle(1500);
        int meetings = 0;
        Intent started;
        // Every started activity is drained and only meeting activities are counted.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().endsWith("DyteMeetingActivity")) meetings++;
        }
        // Only one meeting opens, with the first token for the accepted call; the other call's
        // token and the later token are passed over.
        assertEquals(1, meetings);
        assertEquals("token-1", DyteUIKitBuilder.INSTANCE.getDyteUIKit().getMeetingInfoV2().getAuthToken());
    }
}

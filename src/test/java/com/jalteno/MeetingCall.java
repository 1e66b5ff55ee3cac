package com.jalteno;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalteno.stubmeeting.MeetingStandIn;
import com.jalteno.stubmeeting.Preset;
import com.jalteno.views2.IncomingCall;
import com.jalteno.views2.VideoCall;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import dyte.io.uikit.DyteUIKitBuilder;
import dyte.io.uikit.screens.DyteMeetingActivity;
import io.evbenor.core.DyteMeetingBuilder;
import io.evbenor.core.DyteMobileClient;
import io.evbenor.core.media.ScreenCaptureActivity;
import io.evbenor.core.media.ScreenCaptureService;
import io.evbenor.core.models.DyteMeetingInfoV2;
import kotlin.Unit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A call answered in the app, from its start, up to the meeting it opens: a new doctor signed in
 * on the app answers a new patient's call; the patient's device joins the call's meeting with an
 * SDK client of its own, and the app's DyteMeetingActivity is past its setup screen.
 */
final class MeetingCall implements AutoCloseable {
    final MeetingStandIn standIn;
    /** The doctor on the app, and the patient's device. */
    final String me;
    final CallJobsTest.Peer peer;
    final DyteMeetingActivity screen;
    /** The app's call screen, under the meeting. */
    final VideoCall video;
    final DyteMobileClient patient;

    /** A group call in a room-node meeting, where both sides may do everything a host does. */
    static MeetingCall open() throws Exception {
        return open(false, Preset.host("participant"), Preset.host("participant"));
    }

    /** A call in a meeting of the given kind, the patient (the caller) and the doctor with their presets, and the plugins the meeting service offers. */
    static MeetingCall open(boolean hive, Preset patientPreset, Preset doctorPreset, String... plugins) throws Exception {
        MeetingStandIn standIn = new MeetingStandIn().start();
        for (String plugin : plugins) standIn.addPlugin(plugin);
        AppHost.server().meetings(standIn, hive, patientPreset, doctorPreset);
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String me = "calldoc" + tag;
        CallJobsTest.register(me, "doctor");
        AppHost.server().activate(me, true);
        String patientName = "callpat" + tag;
        CallJobsTest.Peer peer = new CallJobsTest.Peer(patientName, CallJobsTest.register(patientName, "user")).connect();
        CallJobsTest.signIn(me, CallJobsTest.PASSWORD);
        peer.invoke("send_make_call_v3", me, UUID.randomUUID().toString());
        CallJobsTest.click(CallJobsTest.open(IncomingCall.class), "Accept");
        VideoCall video = CallJobsTest.open(VideoCall.class);
        String token = (String) peer.await("receive_participant_token_v3").args[2];
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        DyteMobileClient patient = DyteMeetingBuilder.INSTANCE.build(host);
        boolean[] joined = {false};
        patient.init(new DyteMeetingInfoV2(token, true, true, "evbenor.io"),
                () -> { patient.joinRoom(() -> { joined[0] = true; return Unit.INSTANCE; }, () -> Unit.INSTANCE); return Unit.INSTANCE; },
                error -> Unit.INSTANCE);
        DyteMeetingActivity screen = CallJobsTest.open(DyteMeetingActivity.class);
        waitFor(() -> screen.findViewById(dyte.io.uikit.R.id.btnSetupJoin) != null);
        screen.findViewById(dyte.io.uikit.R.id.btnSetupJoin).performClick();
        waitFor(() -> joined[0]);
        return new MeetingCall(standIn, me, peer, screen, video, patient);
    }

    private MeetingCall(MeetingStandIn standIn, String me, CallJobsTest.Peer peer, DyteMeetingActivity screen, VideoCall video, DyteMobileClient patient) {
        this.standIn = standIn;
        this.me = me;
        this.peer = peer;
        this.screen = screen;
        this.video = video;
        this.patient = patient;
    }

    /** The names the two sides go by in the meeting. */
    String myName() {
        return "F" + me + " L" + me;
    }

    String patientName() {
        return "F" + peer.username + " L" + peer.username;
    }

    /** The texts the view shows, one a line. */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Asserts that each button the screen's control bar shows lies on the screen, at least 48 dp wide, so it can be pressed. */
    void assertBarButtonsFit() {
        ViewGroup bar = (ViewGroup) screen.findViewById(dyte.io.uikit.R.id.btnBarLeave).getParent();
        int screenWidth = screen.getWindow().getDecorView().getWidth();
        int[] at = new int[2];
        for (int i = 0; i < bar.getChildCount(); i++) {
            View button = bar.getChildAt(i);
            if (button.getVisibility() != View.VISIBLE) continue;
            button.getLocationOnScreen(at);
            String name = button.getResources().getResourceEntryName(button.getId());
            assertTrue(name + " is too narrow", button.getWidth() >= 48 * button.getResources().getDisplayMetrics().density);
            assertTrue(name + " is off the screen", at[0] >= 0 && at[0] + button.getWidth() <= screenWidth);
        }
    }

    /** Grants the platform's screen-capture prompt that the SDK's share opens, as the user would. */
    static void grantScreenCapture() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = {null};
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && new ComponentName(app, ScreenCaptureActivity.class).equals(started[0].getComponent()));
        Activity prompt = Robolectric.buildActivity(ScreenCaptureActivity.class, started[0]).setup().get();
        shadowOf(prompt).receiveResult(shadowOf(prompt).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && new ComponentName(app, ScreenCaptureService.class).equals(started[0].getComponent()));
        Robolectric.buildService(ScreenCaptureService.class, started[0]).create().startCommand(0, 1);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.settle(50);
        }
    }

    @Override
    public void close() {
        patient.release(() -> Unit.INSTANCE, error -> Unit.INSTANCE);
        DyteUIKitBuilder.INSTANCE.getMeeting().release(() -> Unit.INSTANCE, error -> Unit.INSTANCE);
        AppHost.settle(500);
        peer.connection.stop();
        AppHost.server().meetings(null);
        standIn.close();
    }
}

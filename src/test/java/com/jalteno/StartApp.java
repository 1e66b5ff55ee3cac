package com.jalteno;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalteno.stubmeeting.MeetingStandIn;
import com.jalteno.stubserver.StubServer;
import com.jalteno.views2.IncomingCall;
import com.jalteno.views2.SplashScreen;
import com.jalteno.views2.VideoCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import dyte.io.uikit.screens.DyteMeetingActivity;
import io.evbenor.core.DyteMeetingBuilder;
import io.evbenor.core.DyteMobileClient;
import io.evbenor.core.models.DyteMeetingInfoV2;
import kotlin.Unit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the replacement server, launches the launcher activity
 * views2.SplashScreen under Robolectric, follows the screens the app opens by itself, and prints
 * the screen it reached and its texts. Saves target/screen.png when native graphics run here.
 * With -Dcall=true it also starts the meeting stand-in, signs in the seed patient emeka, has the
 * seed doctor dr.ada call and the app answer, and joins the meeting the call opens, from both sides.
 * Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("call")) {
            try (MeetingStandIn standIn = new MeetingStandIn().start()) {
                AppHost.server().meetings(standIn);
                show(call());
            }
            return;
        }
        StubServer server = new StubServer().start(8457);
        try {
            Activity screen = AppHost.launch(SplashScreen.class,
                    new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
            Activity next;
            while ((next = AppHost.follow(3000)) != null) {
                screen = next;
            }
            show(screen);
        } finally {
            server.stop();
        }
    }

    /** The app's meeting screen once emeka has answered dr.ada's call and both have joined. */
    private static Activity call() throws Exception {
        CallJobsTest.signIn("emeka", "emeka-pass-4");
        CallJobsTest.Peer doctor = new CallJobsTest.Peer("dr.ada", 0);
        doctor.password = "ada-pass-1";
        doctor.connect();
        doctor.invoke("send_make_call_v3", "emeka", UUID.randomUUID().toString());
        CallJobsTest.click(CallJobsTest.open(IncomingCall.class), "Accept");
        CallJobsTest.open(VideoCall.class);
        String token = (String) doctor.await("receive_participant_token_v3").args[2];
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        DyteMobileClient other = DyteMeetingBuilder.INSTANCE.build(host);
        other.init(new DyteMeetingInfoV2(token, true, true, "evbenor.io"),
                () -> { other.joinRoom(() -> Unit.INSTANCE, () -> Unit.INSTANCE); return Unit.INSTANCE; }, error -> Unit.INSTANCE);
        DyteMeetingActivity meeting = CallJobsTest.open(DyteMeetingActivity.class);
        long end = System.currentTimeMillis() + 30000;
        while (meeting.findViewById(dyte.io.uikit.R.id.btnSetupJoin) == null && System.currentTimeMillis() < end) AppHost.settle(100);
        meeting.findViewById(dyte.io.uikit.R.id.btnSetupJoin).performClick();
        while (!AppHost.texts(meeting).contains("Ada") && System.currentTimeMillis() < end) AppHost.settle(100);
        return meeting;
    }

    private static void show(Activity screen) {
        System.out.println("Screen reached: " + screen.getClass().getName());
        System.out.println(AppHost.texts(screen));
        try {
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        } catch (Throwable t) {
            System.out.println("No screenshot: " + t);
        }
    }
}

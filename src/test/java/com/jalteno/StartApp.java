package com.jalteno;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalteno.stubserver.StubServer;
import com.jalteno.views2.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the replacement server, launches the launcher activity
 * views2.SplashScreen under Robolectric, follows the screens the app opens by itself, and prints
 * the screen it reached and its texts. Saves target/screen.png when native graphics run here.
 * With -Dcall=true it also starts the meeting stand-in, signs in a new doctor, has a new patient
 * call and the app answer, and joins the meeting the call opens, from both sides (MeetingCall).
 * Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("call")) {
            try (MeetingCall call = MeetingCall.open()) {
                MeetingCall.waitFor(() -> AppHost.texts(call.screen).contains(call.patientName()));
                show(call.screen);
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

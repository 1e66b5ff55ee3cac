package com.jalteno;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalteno.controllers.AccountController;
import com.jalteno.services.dermservice;
import com.jalteno.stubserver.StubServer;
import com.jalteno.views2.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for the start command and the tests: launches activities under Robolectric,
 * lets the app's background work (executors, AsyncTasks) run while the main looper is idled, and
 * follows the activities the app starts.
 */
public final class AppHost {
    private static StubServer server;
    private static Application process;

    private AppHost() {
    }

    /** The replacement server on the port api_url names, started once for the test JVM. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer().start(8457);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * Starts services/dermservice as Android would for the app's startService and bindService
     * calls: created and started once, and handed to every binding.
     */
    public static dermservice startService() {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, dermservice.class);
        dermservice service = Robolectric.buildService(dermservice.class, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, dermservice.class),
                service.onBind(intent));
        return service;
    }

    /** Signs in through the app's own controller, then starts the app from its launcher up to Home. */
    public static Activity startSignedIn(String username, String password) {
        server();
        if (!new AccountController(RuntimeEnvironment.getApplication()).login(username, password)
                .getResponseModel().isStatus()) {
            throw new IllegalStateException("sign-in failed for " + username);
        }
        startService();
        launch(SplashScreen.class, new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
        return follow(3000);
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        newProcess();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle(300);
        return controller.get();
    }

    /**
     * Each test's application is a new process, but LocalBroadcastManager's singleton outlives it,
     * so screens of earlier tests would get this test's broadcasts: drop it when the application changes.
     */
    private static void newProcess() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != process) {
            process = app;
            try {
                Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Idles the main looper for about ms milliseconds of real time, so background work can post back. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to ms for the app to start an activity, and launches it as the host would. */
    public static Activity follow(long ms) {
        long end = System.currentTimeMillis() + ms;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                && System.currentTimeMillis() < end) {
            settle(50);
        }
        if (next == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return launch(cls, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts the activity's window shows, one per line. */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}

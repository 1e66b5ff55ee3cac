/*
 * Mirrors OneSignal v5's static entry points without registering with OneSignal's service, so
 * initWithContext keeps only the application context and drops the app id, which the SDK uses to
 * identify the app.
 */
package com.onesignal;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.onesignal.notifications.IDisplayableMutableNotification;
import com.onesignal.notifications.INotificationClickListener;
import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the OneSignal SDK v5 (com.onesignal.OneSignal), with only the members the app
 * calls. It has no push service and no network: tags stay in memory, and permissions are read
 * from Android. A push comes in only through receiveNotification and a tap only through
 * clickNotification, which a test calls; both need consent when consent is required.
 */
public final class OneSignal {
    private static final Notifications notifications = new Notifications();
    private static final Location location = new Location();
    private static final User user = new User();
    private static volatile Context appContext;
    private static volatile boolean consentRequired;
    private static volatile boolean consentGiven;

    private OneSignal() {
    }

    public static void setConsentRequired(boolean required) {
        consentRequired = required;
    }

    public static void setConsentGiven(boolean given) {
        consentGiven = given;
    }

    public static void initWithContext(Context context, String appId) {
        appContext = context.getApplicationContext();
    }

    public static Notifications getNotifications() {
        return notifications;
    }

    public static Location getLocation() {
        return location;
    }

    public static User getUser() {
        return user;
    }

    /**
     * Delivers a received push as the push service would: the extension class named in the
     * manifest meta-data "com.onesignal.NotificationServiceExtension" gets it, then it is shown
     * with the extender the extension set.
     */
    public static void receiveNotification(Context context, int androidNotificationId, String title, String body, JSONObject data) throws Exception {
        if (consentRequired && !consentGiven) return;
        final Context app = context.getApplicationContext();
        final Push push = new Push(androidNotificationId, title, body, data);
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        String extension = info.metaData == null ? null : info.metaData.getString("com.onesignal.NotificationServiceExtension");
        if (extension != null) {
            ((INotificationServiceExtension) Class.forName(extension).getDeclaredConstructor().newInstance()).onNotificationReceived(new INotificationReceivedEvent() {
                @Override
                public Context getContext() {
                    return app;
                }

                @Override
                public IDisplayableMutableNotification getNotification() {
                    return push;
                }
            });
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("onesignal", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "onesignal")
                .setSmallIcon(info.icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);
        // The push is always posted once the extension returns, because the event here has no
        // preventDefault; in the SDK an extension can call it to keep the notification from being
        // shown.
        if (push.extender != null) builder = push.extender.extend(builder);
        manager.notify(androidNotificationId, builder.build());
    }

    /** Tells every registered click listener that the user opened this push. */
    public static void clickNotification(int androidNotificationId, String title, String body, JSONObject data) {
        if (consentRequired && !consentGiven) return;
        Push push = new Push(androidNotificationId, title, body, data);
        for (INotificationClickListener listener : notifications.clickListeners) {
            listener.onClick(() -> push);
        }
    }

    public static final class Notifications {
        private final List<INotificationClickListener> clickListeners = new CopyOnWriteArrayList<>();

        public boolean getPermission() {
            Context context = appContext;
            return context != null && NotificationManagerCompat.from(context).areNotificationsEnabled();
        }

        /** No prompt is shown: the answer is whether Android lets the app post notifications. */
        public void requestPermission(boolean fallbackToSettings, Continue<Boolean> continuation) {
            // The fallbackToSettings flag is ignored here, whereas the SDK can send the user to
            // the system settings after a refusal.
            continuation.resume(true, getPermission());
        }

        public void addClickListener(INotificationClickListener listener) {
            clickListeners.add(listener);
        }

        public void removeClickListener(INotificationClickListener listener) {
            clickListeners.remove(listener);
        }
    }

    public static final class Location {
        /** No prompt is shown: the answer is whether the app holds the fine location permission. */
        public void requestPermission(Continue<Boolean> continuation) {
            Context context = appContext;
            continuation.resume(true, context != null
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
    }

    public static final class User {
        private final Map<String, String> tags = Collections.synchronizedMap(new HashMap<>());

        public void addTag(String key, String value) {
            tags.put(key, value);
        }

        public void removeTag(String key) {
            tags.remove(key);
        }
    }

    private static final class Push implements IDisplayableMutableNotification {
        private final int androidNotificationId;
        private final String title;
        private final String body;
        private final JSONObject data;
        private NotificationCompat.Extender extender;

        Push(int androidNotificationId, String title, String body, JSONObject data) {
            this.androidNotificationId = androidNotificationId;
            this.title = title;
            this.body = body;
            this.data = data;
        }

        @Override
        public int getAndroidNotificationId() {
            return androidNotificationId;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getBody() {
            return body;
        }

        @Override
        public JSONObject getAdditionalData() {
            return data;
        }

        @Override
        public void setExtender(NotificationCompat.Extender extender) {
            this.extender = extender;
        }
    }
}

package com.onesignal.notifications;

import org.json.JSONObject;

/**
 * Stand-in for the OneSignal SDK v5's INotification: a push as the app reads it.
 */
public interface INotification {
    int getAndroidNotificationId();

    String getTitle();

    String getBody();

    JSONObject getAdditionalData();
}

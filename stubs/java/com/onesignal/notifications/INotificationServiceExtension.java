package com.onesignal.notifications;

/**
 * Stand-in for the OneSignal SDK v5's INotificationServiceExtension: the app's class named in the
 * manifest meta-data "com.onesignal.NotificationServiceExtension" gets each received push.
 */
public interface INotificationServiceExtension {
    void onNotificationReceived(INotificationReceivedEvent event);
}

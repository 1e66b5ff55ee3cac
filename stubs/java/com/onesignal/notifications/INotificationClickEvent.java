package com.onesignal.notifications;

/**
 * Stand-in for the OneSignal SDK v5's INotificationClickEvent.
 */
public interface INotificationClickEvent {
    INotification getNotification();
}

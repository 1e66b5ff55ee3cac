package com.onesignal.notifications;

/**
 * Stand-in for the OneSignal SDK v5's INotificationClickListener.
 */
public interface INotificationClickListener {
    void onClick(INotificationClickEvent event);
}

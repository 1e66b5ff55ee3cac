package com.onesignal.notifications;

import android.content.Context;

/**
 * Stand-in for the OneSignal SDK v5's INotificationReceivedEvent.
 */
public interface INotificationReceivedEvent {
    Context getContext();

    IDisplayableMutableNotification getNotification();
}

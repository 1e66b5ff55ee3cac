package com.onesignal.notifications;

import androidx.core.app.NotificationCompat;

/**
 * Stand-in for the OneSignal SDK v5's IDisplayableMutableNotification: a received push whose
 * Android notification the extender may change before it is shown.
 */
public interface IDisplayableMutableNotification extends INotification {
    void setExtender(NotificationCompat.Extender extender);
}

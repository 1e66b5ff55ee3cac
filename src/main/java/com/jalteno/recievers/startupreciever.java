/*
 * On any broadcast it receives, initializes OneSignal push through NotificationUtils and logs that
 * it ran; the intent's action is not checked.
 */
package com.jalteno.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalteno.utils.NotificationUtils;

public class startupreciever extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        NotificationUtils.OneSignalInitialize(context);
        Log.d("BOOT-JALTENO-RECIEVED", "STARTED PUSH NOT CONTEXT");
    }
}

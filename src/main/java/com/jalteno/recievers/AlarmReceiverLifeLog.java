/*
 * Handles an alarm broadcast by logging it and queuing an Intent for dermservice through
 * jobService, which starts that service as background work.
 */
package com.jalteno.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalteno.services.dermservice;
import com.jalteno.services.jobService;

public class AlarmReceiverLifeLog extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("jalteno_log", "Alarm for Life Log...");
        jobService.enqueueWork(context, new Intent(context, dermservice.class));

    }
}

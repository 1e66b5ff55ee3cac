/*
 * Queues Intents as background work under one shared job id, then starts the service each queued
 * Intent names from the worker thread.
 */
package com.jalteno.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class jobService extends JobIntentService {
    public static final int DERM_SERVICE_JOB_ID = 1;
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, jobService.class,DERM_SERVICE_JOB_ID, work);
    }
    @Override
    protected void onHandleWork(Intent intent) {
        startService(intent);
    }
}

/*
 * Shows the screen for an incoming video call with the caller's name and picture, and rings until
 * the call is answered, rejected or cancelled. The call id and the conversation thread are loaded
 * on a worker thread, and doCreate then fills the views and starts the ringtone. Accept and reject
 * go through the bound service. Accepting opens the video call screen as the non-initiating side.
 * A cancel broadcast for the same call id stops the ringing and closes the screen.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalteno.R;
import com.jalteno.controllers.SessionController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.services.dermservice;
import com.jalteno.tasks.DownloadProfileTask2;
import com.jalteno.utils.EventUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IncomingCall extends BaseLivActivity {

    private int thrid;
    private Long Vidid;
    private SessionThreadModel sessionThread;
    Ringtone ringtoneSound;
    MediaPlayer mp;

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

        // Only a cancel for this call's id closes the screen. The other registered actions have no
        // effect in this handler.
        if (intent.getAction().equalsIgnoreCase(DatabaseConstants.intent_filter_video_call_canceld)) {

            if (Vidid == intent.getLongExtra("videoid", 0l)) {
                stopRinging();
                finish();
            }
        } else if (intent.getAction().equalsIgnoreCase("dsafrdad_newmessage")) {

        }
    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {

        filter.addAction(DatabaseConstants.intent_filter_video_call_rejected);
        filter.addAction(DatabaseConstants.intent_filter_video_call_connected);
        filter.addAction(DatabaseConstants.intent_filter_video_call_canceld);

        filter.addAction("asfdadfasd_vidcall_accepted");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call2);
        // The conversation id comes in under "user_id" and defaults to 0.
        thrid = getIntent().getIntExtra("user_id", 0);
        loadOfflineAccountUser();
    }

    private void loadOfflineAccountUser() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            SessionController sessionController = new SessionController(this);
            // Read on the worker thread, so the call id is set only after loading has started.
            Vidid = getIntent().getLongExtra("videoid", 0l);
            sessionThread = sessionController.getsessionthread(thrid);
            handler.post(() -> {
                if (isFinishing()) {
                    return;
                }
                doCreate();
            });
        });
        executor.shutdown();
    }

    private void doCreate() {
        ImageView imgcaller = findViewById(R.id.img_profile_logo);
        TextView tv_callerid = findViewById(R.id.tv_caller_id);
        TextView tv_status = findViewById(R.id.tv_status);

        tv_callerid.setText(String.format(getString(R.string.incoming_call_detail_format), sessionThread.getOtherUserFirstName(),
                sessionThread.getOtherUserLastname()));

        DownloadProfileTask2 downloadProfileTask = new DownloadProfileTask2(imgcaller, sessionThread.getOtherUserProfilePix(), this);
        downloadProfileTask.execute();

        // The default ringtone is played through Ringtone. MediaPlayer is created only as a
        // fallback when no Ringtone object is returned.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtoneSound = RingtoneManager.getRingtone(getApplicationContext(), notification);

        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        mp = ringtoneSound == null ? MediaPlayer.create(getApplicationContext(), alert) : null;

        if (ringtoneSound != null) {
            // setLooping exists only from API 28 (P). On older versions the ringtone plays once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtoneSound.setLooping(true);
            }
            ringtoneSound.play();
        } else if (mp != null) {
            mp.start();
        }
        EventUtils.logGenericActivity(this, "Incoming_Call");
    }

    /**
     * Does nothing until the thread has loaded. The accept is sent to the service before the video
     * call screen starts, and the new screen is told it is not the initiator.
     */
    public void acceptcall(View view) {

        if (sessionThread == null) {
            return;
        }
        final Intent intent = new Intent(IncomingCall.this, VideoCall.class);
        intent.putExtra(DatabaseConstants.video_call_initiator, false);
        intent.putExtra("user_id", sessionThread.getOtherUserId());
        intent.putExtra("videoid", Vidid);
        intent.putExtra("username", sessionThread.getOtherUserUserName());
        mdermservice.acceptCall(Vidid, sessionThread);
        if (ringtoneSound != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Looping is turned off before stop so the ringtone does not start again.
                ringtoneSound.setLooping(false);
            }
            ringtoneSound.stop();
        }
        stopRinging();
        startActivity(intent);
        finish();

    }

    /**
     * Sends the rejection to the service, stops both sound sources and closes the screen.
     */
    public void rejectcall(View view) {

        mdermservice.rejectCall(Vidid, sessionThread);
        stopRinging();
        if (ringtoneSound != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtoneSound.setLooping(false);
            }
            ringtoneSound.stop();
        }
        finish();
    }

    /**
     * Stops the sound if the screen closes by any other path, such as the back button.
     */
    @Override
    protected void onDestroy() {
        stopRinging();
        super.onDestroy();
    }

    /**
     * Safe to call more than once. The player is released and set to null, so a later call skips
     * it.
     */
    private void stopRinging() {
        if (ringtoneSound != null) {
            ringtoneSound.stop();
        }
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    @Override
    protected void onServiceConnected(dermservice mService) {

    }
}

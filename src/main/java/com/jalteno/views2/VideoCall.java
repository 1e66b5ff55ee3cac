/*
 * Hosts a video call screen identified by a call id and a thread id taken from the launching
 * intent. On create it shows an "unsupported" alert, which either opens the session on the web or
 * closes the screen. Once the base activity's service connects, doVideoCall loads the session
 * thread on a worker thread and then, on the main thread, asks the service to end the call if this
 * side started it or to reject it otherwise. Broadcasts for the same call id can close the screen,
 * show a failure, or deliver a participant token that starts one meeting through the Dyte UI kit.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalteno.R;
import com.jalteno.controllers.SessionController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;
import com.jalteno.utils.UIUtils;

import dyte.io.uikit.DyteUIKitBuilder;
import dyte.io.uikit.DyteUIKitInfo;

import io.evbenor.core.models.DyteMeetingInfoV2;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoCall extends BaseLivActivity {
    /**
     * Read from the "videoid" extra, defaulting to 0. Each broadcast branch compares its own
     * "videoid" extra with this value, so events for other calls are ignored.
     */
    private Long videoCallId;
    private SessionThreadModel sessionThreadModel;
    private Integer threadID;

    private boolean isInitiator;

    private SessionController controller;

    private final boolean IS_SUPPORTED = false;
    private TextView tv_status;

    /**
     * Guards isReceivedParticipantToken against token tasks running on separate executor threads.
     */
    private final Object lock = new Object();

    /**
     * Set once and never cleared, so any token after the first is dropped, including a repeat of
     * the same token.
     */
    private boolean isReceivedParticipantToken = false;

    @Override
    protected void onBroadcastReceive(final Context context, final Intent intent) {
        // Objects.requireNonNull throws a NullPointerException for an intent with no action.
        // Registered actions that match none of the three branches, such as the new-notification
        // and SDP-answer ones, are ignored here.
        if (Objects.requireNonNull(intent.getAction()).equalsIgnoreCase(DatabaseConstants.intent_filter_video_call_notify_endcall)) {
            // videoCallId is unboxed for the comparison. A broadcast without the extra reads as 0,
            // which matches only if this activity was also started without an id.
            if (videoCallId == intent.getLongExtra("videoid", 0)) {
                safeHangup();
                finish();
            }
        } else if (Objects.requireNonNull(intent.getAction()).equalsIgnoreCase(DatabaseConstants.intent_filter_video_call_receive_participant_token)) {
            if (videoCallId == intent.getLongExtra("videoid", 0)) {
                String token = intent.getStringExtra(DatabaseConstants.participant_token);
                // If the token extra is missing, nothing changes and the screen waits for another
                // token broadcast.
                if(token != null){
                    processParticipantToken(token);
                }
            }
        } else if (Objects.requireNonNull(intent.getAction()).equalsIgnoreCase(DatabaseConstants.intent_filter_rtc_error)) {
            if (videoCallId == intent.getLongExtra("videoid", 0)) {
                tv_status.setText(R.string.call_failed);

                // Finishing is delayed 1500 ms so the "call failed" text stays on screen long
                // enough to be read.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1500);
            }
        }
    }

    private void processParticipantToken(String token) {
       tv_status.setText(getString(R.string.connecting));
        // Each token gets its own single-thread executor. shutdown() right after execute() still
        // lets the queued task run, and then the thread exits.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Only the first received token starts the meeting
            synchronized(lock){
                if(!isReceivedParticipantToken){
                    isReceivedParticipantToken = true;
                    // The meeting is built and started on the main looper because the UI kit is
                    // given this activity as its context.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        DyteMeetingInfoV2 meeting = new DyteMeetingInfoV2(token, true, true,
                                "evbenor.io");
                        DyteUIKitInfo dyteUIKitInfo = new DyteUIKitInfo(VideoCall.this, meeting);
                        DyteUIKitBuilder.build(dyteUIKitInfo).startMeeting();
                    });
                }
            }
        });
        executor.shutdown();
    }

    private void safeHangup() {
    }

    @Override
    protected void addBroadCastReceiverFilter(final IntentFilter filter) {
        filter.addAction(DatabaseConstants.intent_filter_new_notification);
        filter.addAction(DatabaseConstants.intent_filter_video_call_receive_participant_token);
        filter.addAction(DatabaseConstants.intent_filter_video_call_notifysdpans);
        filter.addAction(DatabaseConstants.intent_filter_video_call_notify_endcall);
        filter.addAction(DatabaseConstants.intent_filter_rtc_error);
    }

    @Override
    protected void onServiceConnected(final dermservice service) {
        doVideoCall();
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_call2);

        isInitiator = getIntent().getBooleanExtra(DatabaseConstants.video_call_initiator, false);
        // Despite its key, this value is the thread id used both to load the session thread and to
        // build the web URL. It is -1 when the extra is missing.
        threadID = getIntent().getIntExtra("user_id", -1);
        videoCallId = getIntent().getLongExtra("videoid", 0L);
        tv_status = findViewById(R.id.tv_vidcall_stat);
        // post() defers the alert until the view is attached, after onCreate returns, so the
        // "initializing" text below is set first.
        tv_status.post(this::showUnsupported);

        tv_status.setText(getString(R.string.initializing));

        findViewById(R.id.close_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showUnsupported() {
        UIUtils.showAlert(this, getString(R.string.videocall), getString(R.string.vidcall_unsupported), UIUtils.OPTION.OPTION_POSITIVE_NEGATIVE, getString(R.string.call_on_web), getString(R.string.close), new OnUIUtilsPositiveNegativePopupListener() {
            @Override
            public void onPositiveClick(final boolean accepted, final PopupWindow alert) {
                // With threadID 42 the URL is web_url +
                // "/account/session?action=call&value=42&id=" + a random UUID, and the UUID is new
                // on every tap.
                final String url = getString(R.string.web_url) + "/account/session?action=call&value=" + threadID + "&id=" + UUID.randomUUID().toString();

                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

                alert.dismiss();

                VideoCall.this.finish();
            }

            @Override
            public void onNegativeClick(final boolean cancelled, final PopupWindow alert) {
                alert.dismiss();

                VideoCall.this.finish();
            }
        });
    }

    /**
     * Runs each time the base activity reports a service connection. The session thread is read
     * off the main thread, and the service call happens on the main thread.
     */
    private void doVideoCall() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // controller and sessionThreadModel are written on the worker thread. They are read
            // only inside the posted main-thread block, which runs after these writes.
            controller = new SessionController(VideoCall.this);
            sessionThreadModel = controller.getsessionthread(threadID);

            handler.post(() -> {
                // Skips logging and the service call if the user already closed the screen while
                // the lookup ran.
                if (isFinishing()) return;

                EventUtils.logGenericActivity(VideoCall.this, "In_VideoCall_" + sessionThreadModel.getOtherUserUserName());

                if (isInitiator) {
                    // The call id and the loaded thread model are passed together, so
                    // sessionThreadModel must be loaded before this point.
                    mdermservice.endCall(videoCallId, sessionThreadModel);
                } else {
                    mdermservice.rejectCall(videoCallId, sessionThreadModel);
                }
            });
        });
        executor.shutdown();
    }

    private void acceptCall() {
        mdermservice.acceptCall(videoCallId, sessionThreadModel);
    }

    private void createOffer() {
        mdermservice.sendRtcReq(videoCallId, sessionThreadModel);
    }
}

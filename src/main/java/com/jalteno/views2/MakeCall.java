/*
 * Runs the outgoing side of a video call: it shows who is being called, asks the bound dermservice
 * to place the call, and reacts to call broadcasts. onCreate loads the stored session thread for
 * the user_id extra off the main thread, then doCreate fills the caller views, falling back to
 * intent extras when nothing is stored. The call is placed in onServiceConnected once both
 * doCreate and service binding are done. A connected broadcast supplies the call id, and an
 * accepted one with that id hands over to VideoCall. A rejection, a 30 second no-answer timeout or
 * endcall closes the screen.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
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

public class MakeCall extends BaseLivActivity {

    private SessionThreadModel sthr;
    private String conv_uid;
    private CountDownTimer ringerTimer;
    /**
     * Zero means no call id has arrived yet; it is set from the connected broadcast and used to
     * match acceptance and to cancel.
     */
    private long callid = 0;
    private Long Vidid;
    /**
     * Guards against handing over to VideoCall twice if the accepted broadcast is delivered more
     * than once.
     */
    private boolean picked = false;
    private int userid;
    private TextView tv_status;
    /**
     * Set in onCreate and cleared once makecall is issued, so the call is placed exactly once
     * whichever callback comes last.
     */
    private boolean triggeredCalling = false;

    @Override
    protected void onBroadcastReceive(Context context, Intent i) {

        if (i.getAction().equalsIgnoreCase("asfdadfasd_vidcall_accepted")) {
            // An acceptance counts only for the current call: its videoid must equal the id from
            // the connected broadcast, for example 42 against a stored 42.
            if (Long.valueOf(i.getLongExtra("videoid", 0)).longValue() == this.callid && !picked) {


                Intent i2 = new Intent(MakeCall.this, VideoCall.class);
                i2.putExtra("videoid", i.getLongExtra("videoid", 0));
                // Marks this side as the caller so VideoCall can tell it started the call.
                i2.putExtra(DatabaseConstants.video_call_initiator, true);
                i2.putExtra("username", sthr.getOtherUserUserName());
                i2.putExtra("user_id", sthr.getOtherUserId());
                startActivity(i2);
                picked = true;
                ringerTimer.cancel();
                MakeCall.this.finish();
            }

        } else if (i.getAction().equalsIgnoreCase(DatabaseConstants.intent_filter_video_call_rejected)) {

            tv_status.setText(getString(R.string.videocall_call_rejected));
            tv_status.setTextColor(getResources().getColor(R.color.red));
            ringerTimer.cancel();
            // The rejection text stays visible for three seconds before the screen closes.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MakeCall.this.finish();
                }
            }, 3000);

        } else if (i.getAction().equalsIgnoreCase(DatabaseConstants.intent_filter_video_call_connected)) {
            // Only records the id; nothing on screen changes when the call connects.
            callid = i.getLongExtra("videoid", 0);
        }
    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter iff) {
        iff.addAction(DatabaseConstants.intent_filter_video_call_rejected);
        iff.addAction(DatabaseConstants.intent_filter_video_call_connected);
        iff.addAction("asfdadfasd_vidcall_accepted");
    }

    @Override
    protected void onServiceConnected(dermservice service) {
        // The call is placed once both the service and the thread (doCreate) are ready, whichever
        // comes last.
        if (triggeredCalling && tv_status != null) {
            // Reaching here requires doCreate to have run, since tv_status is set there, so sthr
            // is already filled from storage or from the extras.
            service.makecall(sthr);
            triggeredCalling = false;

            // Rings for 30 seconds with one-second ticks; ticks do nothing, and only the finish
            // matters.
            ringerTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {

                    tv_status.setText(getString(R.string.videocall_call_noans));
                    tv_status.setTextColor(getResources().getColor(R.color.red));
                    // Uses the id from the connected broadcast, which is still 0 if no connected
                    // broadcast arrived.
                    service.cancelcall(sthr.getOtherUserUserName(), callid);

                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MakeCall.this.finish();
                        }
                    }, 2000);
                }
            };
            ringerTimer.start();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_call2);

        userid = getIntent().getIntExtra("user_id", 0);
        // Marks the call as pending before any data loads, so whichever of doCreate or service
        // binding finishes last places it.
        triggeredCalling = true;
        loadOfflineAccountUser();

    }

    private void doCreate() {
        ImageView img_profile_logo = findViewById(R.id.img_profile_logo);
        TextView tv_caller_id = findViewById(R.id.tv_caller_id);
        tv_status = findViewById(R.id.tv_status);

        if (sthr != null) {
            conv_uid = sthr.getOtherUserUserName();
            sthr.getOtherUserId();

            tv_caller_id.setText(String.format(getString(R.string.incoming_call_detail_format), sthr.getOtherUserFirstName(), sthr.getOtherUserLastname()));
            new DownloadProfileTask2(img_profile_logo, sthr.getOtherUserProfilePix(), this).execute();

        } else {
            String firstname = getIntent().getStringExtra("firstname");
            String lastname = getIntent().getStringExtra("lastname");
            String profile = getIntent().getStringExtra("profile");
            String username = getIntent().getStringExtra("username");
            String description = getIntent().getStringExtra("thumbnail");
            String usertype = getIntent().getStringExtra("role");
            int coincost = getIntent().getIntExtra("coin_cost", 0);

            conv_uid = username;
            tv_caller_id.setText(String.format(getString(R.string.incoming_call_detail_format), firstname, lastname));
            new DownloadProfileTask2(img_profile_logo, profile, this).execute();

            sthr = new SessionThreadModel(-1, firstname, null, 1, userid, lastname, profile, username, null, "", null, description, usertype, coincost);
        }
        tv_status.setText(getString(R.string.videocall_ringing));
        EventUtils.logGenericActivity(this, "Make_Call");
        // Covers the case where the service was bound before doCreate finished; otherwise the bind
        // callback places the call later.
        if (isServiceBounded()) {
            onServiceConnected(mdermservice);
        }
    }


    private void loadOfflineAccountUser() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {

            SessionController sessionController = new SessionController(MakeCall.this);
            sthr = sessionController.getsessionthread(userid);

            handler.post(() -> {
                // Skips building the screen if the user left while the lookup ran.
                if (isFinishing()) {
                    return;
                }
                doCreate();
            });
        });
        executorService.shutdown();
    }

    public void endcall(View v) {

        // Asks the service to cancel only once a call id is known; before that it just closes.
        if (callid != 0) {
            mdermservice.cancelcall(conv_uid, callid);
        }
        // The timer exists only after the call was placed, so ending early skips it.
        if (ringerTimer != null) {
            ringerTimer.cancel();
        }

        MakeCall.this.finish();
    }
}

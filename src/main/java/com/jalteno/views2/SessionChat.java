/*
 * Runs one chat conversation screen. onCreate reads the peer's details from the intent extras and
 * binds the views. A worker thread then builds the session and account controllers, and doCreate
 * wires the listeners and starts a second background load that fills the message list. Broadcasts
 * that arrive before that list exists are queued and later replayed one per second. Sending text,
 * attaching an image and calling all pass consultingEnforceFee first, which may open the coin
 * payment screen; its result restarts the consultation countdown, a daemon Timer that ticks each
 * second and posts its updates to the main thread.
 */
package com.jalteno.views2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.jalteno.R;
import com.jalteno.adapter.SessionChatDataAdapter2;
import com.jalteno.controllers.AccountController;
import com.jalteno.controllers.SessionController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.OnSessionChatEventsHandler;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.models.ConsultationModel;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.NarrateModel;
import com.jalteno.models.PrescriptionModel;
import com.jalteno.models.ServerReceiptsModel;
import com.jalteno.models.SessionMessageModel;
import com.jalteno.models.UserModel;
import com.jalteno.services.dermservice;
import com.jalteno.tasks.DownloadProfileTask2;
import com.jalteno.utils.DateUtils;
import com.jalteno.utils.EventUtils;
import com.jalteno.utils.LogUtil;
import com.jalteno.utils.RoundedImageView;
import com.jalteno.utils.UIUtils;
import com.jalteno.views.InAppNotify;
import com.jalteno.views.medical_notes;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Chat screen for one conversation, picked by the "servid" extra held in otherUserId. Offline messages
 * load off the main thread, then service broadcasts update the list, the online status and the
 * consultation countdown.
 */
public class SessionChat extends BaseLivActivity implements  OnSessionChatEventsHandler {

    private RecyclerView recyclerView;


    /**
     * Stays null until loadOfflineMessages finishes on the main thread, and stays null if the
     * controller returned no list.
     */
    private SessionChatDataAdapter2 sda;
    /**
     * Built on a worker thread in loadOfflineAccountUser, so it is null during the first
     * onCreate/onResume pass; onResume checks for that.
     */
    private SessionController controller;
    private AccountController accountController;
    private EditText tvmessage;
    private ImageView attachButton;
    /**
     * Read from the "coin_cost" extra and forwarded unchanged to the profile, payment and rating
     * screens and to the stored peer record.
     */
    int coinCost;
    /**
     * Conversation key from the "servid" extra, 0 when absent. Every broadcast branch compares its
     * ids against this value before touching the list or the status line.
     */
    int otherUserId=0;

    String fullname;
    String username;
    String firstname;
    String lastname;
    String profilepix;
    String email;
    String thumbnail;

    /**
     * Records which slide animation toggleInchatMenu plays next; it flips as soon as an animation
     * starts, not when it ends.
     */
    private boolean isInchatMenuOpen = false;
    private ScrollView inChatMenuPanel;
    String role;
    /**
     * Boxed and null until the first online-status broadcast writes it; updateOnlineStatus runs
     * only after that write.
     */
    private Long lastseen;
    /**
     * Only forwarded to the profile screen, under the same key it was read from.
     */
    private boolean isLiveHouseDoctor;


    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {
        // broadcasts arriving while the chat is still loading are replayed afterwards
        if (isLoadingChat) {
            // Replayed by processBroadCastDelays once loadOfflineMessages clears isLoadingChat;
            // handling them earlier would reach the adapter and controller before they exist.
            delayedIntent.add(intent);
        } else {
            doBroadCastReceive(intent);
        }
    }

    /**
     * Dispatches on the action name, ignoring case. The "sdafsdafsad_messagefailed" action that
     * addBroadCastReceiverFilter registers matches no branch here, so it passes through with no
     * effect.
     */
    private void doBroadCastReceive(Intent intent) {
        if (intent.getAction().equalsIgnoreCase("safdasfasdf_messagesent")) {
            String msguid = intent.getExtras().getString("msgguid");
            long datesent = intent.getExtras().getLong("datesent");
            if (sda != null) {
                // Looks up the row by message guid and records the server send time on it.
                sda.updateitem(msguid, datesent);
            }

        } else if (intent.getAction().equalsIgnoreCase("dsafrdad_newmessage")) {
            long servid = intent.getExtras().getLong("servid");
            // A missing "convid" reads as 0, so it can only match when otherUserId is also 0.
            Long convid = intent.getExtras().getLong("convid");

            // convid is unboxed to long and the int otherUserId is widened, so this is a numeric
            // comparison, not a reference check.
            if (convid == otherUserId) {
                // The broadcast carries only the server id; the full message is read back through
                // the controller before the adapter updates it.
                SessionMessageModel messageModel = controller.getmessageserverid(servid);
                sda.updatemessage(messageModel);
                recyclerView.scrollToPosition(sda.getItemCount() - 1);

                NarrateModel narateModel = accountController.getNarateModel();
                if (narateModel != null) {
                    // The invoice-pay tutorial needs all three: the narrator flag set, an
                    // "invoice" message type and a current user who is not a doctor.
                    // isTutorialOpened limits it to one launch per activity instance.
                    if (narateModel.isShowInvoicePayTutorial() && messageModel.getType_value().equalsIgnoreCase("invoice") && !controller.isdoctor()) {
                        if (!isTutorialOpened) {
                            isTutorialOpened = true;
                            Intent intent1 = new Intent(this, SlideNarrator.class);
                            intent1.putExtra("nasdsrate", "show_invoice_pay_tutorial");
                            intent1.putExtra("narrate_inchat", true);
                            startActivity(intent1);
                        }
                    }
                }

            }

        } else if (intent.getAction().equalsIgnoreCase("dadfasdf_update_uploaditem")) {
            int id = intent.getExtras().getInt("id", 0);
            String messageguid = intent.getExtras().getString("infectionguid");
            SessionMessageModel messageModel = controller.getmessagebyid(id);

            if (messageModel != null) {
                if (messageModel.getConv_uid() == otherUserId) {
                    // The list scrolls to the newest row only when updatemessage reports false.
                    boolean doupdate = sda.updatemessage(messageModel);
                    if (!doupdate) {
                        recyclerView.scrollToPosition(sda.getItemCount() - 1);
                    }
                }

            }

        } else if (intent.getAction().equalsIgnoreCase(DatabaseConstants.intent_filter_upload_invoice)) {
            int id = intent.getExtras().getInt("id", 0);
            String messageguid = intent.getExtras().getString("guid");

            boolean isPaid = intent.getBooleanExtra("ispaid", false);
            // Paid invoices also raise a snackbar: with invoice type "Consult" and invid 17 the
            // text is "Consult #17 " followed by the invoice_paid string.
            if (isPaid){
                InvoiceModel invoiceModel = controller.getofflineinvoice(messageguid);
                displaymessage(invoiceModel.getInvoicetype() + " #" + invoiceModel.getInvid() + " " + getString(R.string.invoice_paid));
            }
            SessionMessageModel messageModel = controller.getmessage(messageguid);

            if (messageModel != null) {
                if (messageModel.getConv_uid() == otherUserId) {
                    boolean doupdate = sda.updatemessage(messageModel);
                    if (!doupdate) {
                        recyclerView.scrollToPosition(sda.getItemCount() - 1);
                    }
                }

            }

        } else if (intent.getAction().equalsIgnoreCase(DatabaseConstants.intent_filter_online_status)) {
            // Both fields are written before the conversation check; only the status-line refresh
            // depends on the ids matching.
            status = intent.getExtras().getBoolean(DatabaseConstants.status_online);
            lastseen = intent.getExtras().getLong(DatabaseConstants.status_lastseen);
            int serverid2 = intent.getExtras().getInt(DatabaseConstants.status_conversationid);
            if (otherUserId == serverid2) {
                updateOnlineStatus();
            }

        } else if (intent.getAction().equalsIgnoreCase(DatabaseConstants.intent_filter_consultation_state)) {
            boolean isCancelled = intent.getExtras().getBoolean("iscancelled");
            String message = intent.getExtras().getString(DatabaseConstants.state_changed_reason);
            Long fromid = intent.getExtras().getLong("fromid");
            Long toid = intent.getExtras().getLong("toid");
            // Either side of the state change may be this peer; fromid and toid are boxed longs,
            // so the comparisons are numeric after unboxing.
            if (otherUserId == fromid || otherUserId == toid){
                if (!message.isEmpty()){
                    displaymessage(message);
                }
                // A cancellation hides the panel and drops the timer; any other state change makes
                // startCountDown read the current consultation again.
                if (isCancelled){
                    stopCountDown();
                }
                else {
                    startCountDown();
                }
            }
        }
    }


    /**
     * Sets the last-seen text first and then overwrites it with "online" when status is true. With
     * status true and lastseen 1000, the user sees only the online label. A lastseen of 0 leaves
     * the previous text in place.
     */
    private void updateOnlineStatus() {
        if (lastseen != 0) {
            tv_lastseen.setText(String.format(getString(R.string.last_seen), DateUtils.getTimeago(lastseen)));
        }
        if (status) {
            tv_lastseen.setText(R.string.online);
        }
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        tv_lastseen.startAnimation(animation);
        tv_lastseen.setVisibility(View.VISIBLE);
    }


    private ShimmerFrameLayout shimmerLayout;
    /**
     * Filled only while isLoadingChat is true; processBroadCastDelays reads it by index.
     */
    private List<Intent> delayedIntent = new ArrayList<>();
    /**
     * Starts true and is cleared once, on the main thread, after the offline messages are shown.
     */
    private boolean isLoadingChat = true;
    public static final int DELAY = 60000;
    public static final int PERIOD = 60000;
    /**
     * Read from the "field" extra and forwarded to the profile screen and the stored peer record.
     */
    private String field;


    @Override
    public void onPause() {
        super.onPause();
        // The Timer reference is kept after the cancel; onResume calls startCountDown, which
        // cancels it again, a no-op for a cancelled Timer, and builds a fresh one.
        if (consultCountDownTimer != null) {
            consultCountDownTimer.cancel();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound here synchronously so that doCreate and both loaders, which run later,
        // can use them. Anything that needs the controller waits for loadOfflineAccountUser.
        setContentView(R.layout.activity_session_chat2);
        loadIntentInfo();
        TextView name = findViewById(R.id.tv_name);
        RoundedImageView usersthumbnail = findViewById(R.id.iv_thumbnail);
        name.setText(String.format("%s %s", firstname, lastname));
        // Starts at once because it needs only the view and the thumbnail extra, not the
        // controllers.
        new DownloadProfileTask2(usersthumbnail, thumbnail, this).execute();

        tvmessage = findViewById(R.id.edttext_writemessage);
        attachButton = findViewById(R.id.button_attach);
        shimmerLayout = findViewById(R.id.shimmer_result);
        timeLeft = findViewById(R.id.tv_time_left);
        timeLeftPanel = findViewById(R.id.time_left_panel);
        recyclerView = findViewById(R.id.list_messages);
        inChatMenuPanel = findViewById(R.id.scroll_inchat_menu);
        tv_lastseen = findViewById(R.id.tv_lastseen);

        loadOfflineAccountUser();
    }

    private void loadOfflineAccountUser() {
        // A single worker thread builds the controllers in order, because AccountController takes
        // controller.getuser(). The result is posted to the main looper for doCreate. shutdown
        // lets the submitted task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            //  Background work here
            controller = new SessionController(this);
            accountController = new AccountController(this, controller.getuser());
            handler.post(() -> {
                //UI Thread work here
                if (isFinishing()) {
                    return;
                }
                doCreate();
            });
        });
        executor.shutdown();
    }

    /**
     * Runs on the main thread only after both controllers exist, which is why every listener that
     * calls controller is attached here and not in onCreate.
     */
    private void doCreate() {
        linearLayoutManager = new LinearLayoutManager(this);
        ImageView menuBtn = findViewById(R.id.menu_btn);
        Toolbar mtoolbar = findViewById(R.id.toolbar_session_chat);
        RelativeLayout groupcontainer = findViewById(R.id.grid_container);
        ImageView vidcall = findViewById(R.id.vid_call);

        findViewById(R.id.back_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        inChatMenuPanel.setVerticalScrollBarEnabled(false);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showPopupMenu(v);

            }
        });

        vidcall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                makeVideoCall();

            }
        });

        ImageView sendmessage = findViewById(R.id.button_send);
        sendmessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptsendmessage();
            }
        });

        groupcontainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openprofile();
            }
        });

        setSupportActionBar(mtoolbar);

        recyclerView.setLayoutManager(linearLayoutManager);

        loadOfflineMessages();


        // Reacts only to downward scrolls (dy > 0). When the first visible index plus the visible
        // count reaches the total, for example 40 + 10 >= 50, it clears loading and logs; no
        // further page is fetched here.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Check you scroll down (and not up)
                if (dy > 0) {

                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();


                    // Lastly check if you've hit the end
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        loading = false;
                        LogUtil.log("pagination needed->" + totalItemCount + "-->" + pastVisiblesItems + "-->" + totalItemCount);
                    }
                }

            }
        });

        // Focusing the box and tapping it both run the fee check, so either one can open the
        // payment screen before any typing.
        tvmessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    consultingEnforceFee();
                }
            }
        });

        tvmessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consultingEnforceFee();
            }
        });
        // The first countdown start; it does nothing unless the controller reports a current
        // consultation for this peer.
        startCountDown();

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendImage();
            }
        });
        EventUtils.logGenericActivity(this, "Sess_Chat_" + username);

        CheckOnlineStatusDaemon onlineDaemon = new CheckOnlineStatusDaemon();
        // run() is called directly, so the presence check happens once on the main thread instead
        // of being scheduled on a Timer.
        onlineDaemon.run();
    }

    /**
     * Asks the bound service for the peer's presence, and only when both the service and the
     * username are non-null.
     */
    private class CheckOnlineStatusDaemon extends TimerTask {
        @Override
        public void run() {
            if (mdermservice != null) {
                if (username != null) {
                    mdermservice.checkpresence(username);
                }
            }
        }
    }

    private void loadOfflineMessages() {
        // The shimmer placeholder stays in place of the list until the worker thread's result has
        // been posted back.
        shimmerLayout.startShimmer();
        shimmerLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            List<SessionMessageModel> modelArrayList = controller.getmessages(otherUserId);
            handler.post(() -> {
                //UI Thread work here
                if (isFinishing()) {
                    return;
                }
                // A null result leaves sda null, yet the list is still shown, loading is marked
                // done and queued broadcasts are replayed.
                if (modelArrayList != null) {
                    sda = new SessionChatDataAdapter2(this, modelArrayList, this, controller.getuser());
                    recyclerView.setAdapter(sda);
                    recyclerView.scrollToPosition(sda.getItemCount() - 1);
                }
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                isLoadingChat = false;
                processBroadCastDelays();
            });
        });
        executor.shutdown();

    }

    /**
     * Posts queued intent i to run i seconds later: three queued intents run at 0, 1000 and 2000
     * ms, keeping their arrival order. The list itself is not cleared here.
     */
    private void processBroadCastDelays() {
        final Handler handler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < delayedIntent.size(); i++) {
            final int index = i;
            handler.postDelayed(() -> {
                doBroadCastReceive(delayedIntent.get(index));
            }, i * 1000L);
        }
    }


    /**
     * Assumes the intent carries an extras bundle. Missing int extras read as 0, missing strings
     * as null and "livhouse_doctor" as false.
     */
    private void loadIntentInfo() {
        otherUserId = getIntent().getExtras().getInt("servid");
        fullname = getIntent().getExtras().getString("name");
        username = getIntent().getExtras().getString("username");
        firstname = getIntent().getExtras().getString("firstname");
        lastname = getIntent().getExtras().getString("lastname");
        profilepix = getIntent().getExtras().getString("profilepix");
        email = getIntent().getExtras().getString("email");
        thumbnail = getIntent().getExtras().getString("thumbnail");
        role = getIntent().getExtras().getString("rolename");
        coinCost = getIntent().getExtras().getInt("coin_cost");
        field = getIntent().getExtras().getString("field");
        isLiveHouseDoctor = getIntent().getExtras().getBoolean("livhouse_doctor", false);
    }

    private void stopCountDown() {
        // Acts only while a timer exists. The panel slides up and becomes GONE when the animation
        // ends, and nulling the timer makes later calls do nothing.
        if (consultCountDownTimer != null) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    timeLeftPanel.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            timeLeftPanel.startAnimation(animation);
            if (consultCountDownTimer != null) {
                consultCountDownTimer.cancel();
                consultCountDownTimer = null;
            }
        }
    }

    private void openprofile() {

        // Forwards the same keys that loadIntentInfo read, plus the field and doctor flag.
        Intent secondPage = new Intent(this, ProfileView.class);
        secondPage.putExtra("name", fullname);
        secondPage.putExtra("firstname", firstname);
        secondPage.putExtra("lastname", lastname);
        secondPage.putExtra("servid", otherUserId);
        secondPage.putExtra("username", username);
        secondPage.putExtra("profilepix", profilepix);
        secondPage.putExtra("email", email);
        secondPage.putExtra("thumbnail", thumbnail);
        secondPage.putExtra("rolename", role);
        secondPage.putExtra("field", field);
        secondPage.putExtra("coin_cost", coinCost);
        secondPage.putExtra("livhouse_doctor", isLiveHouseDoctor);

        startActivity(secondPage);

    }


    /**
     * Set to false by the scroll listener when the bottom is reached; nothing else in this class
     * reads it.
     */
    boolean loading = true;
    LinearLayoutManager linearLayoutManager;
    int pastVisiblesItems, visibleItemCount, totalItemCount;
    private TextView timeLeft;
    private RelativeLayout timeLeftPanel;
    private TextView tv_lastseen;
    private boolean status = false;
    /**
     * Daemon Timer for the consultation countdown; replaced on each startCountDown and set to null
     * by stopCountDown.
     */
    private Timer consultCountDownTimer;
    /**
     * Once set, it stays true for the life of this activity instance.
     */
    private boolean isTutorialOpened = false;


    /**
     * Slides the time-left panel in and makes it visible after the animation, but only when a
     * current consultation exists. With an end time present, any previous timer is cancelled so
     * only one ticks.
     */
    private void startCountDown() {
        if (controller.getCurrentConsultation(otherUserId) != null) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    timeLeftPanel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            timeLeftPanel.startAnimation(animation);
            if (controller.getCurrentConsultation(otherUserId) != null) {
                Long end_time = controller.getCurrentConsultation(otherUserId).getEnd_time();
                if (end_time != null) {
                    if (consultCountDownTimer != null) {
                        consultCountDownTimer.cancel();
                    }
                    // true makes the Timer's thread a daemon, so it does not keep the process
                    // alive. The remaining time is computed on that thread and the views are
                    // touched only inside runOnUiThread.
                    consultCountDownTimer = new Timer(true);
                    TimerTask consultationTimer = new TimerTask() {
                        @Override
                        public void run() {
                            Long interval = end_time - System.currentTimeMillis();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The toast window is (299000, 300000] ms, one tick wide, so
                                    // normally a single tick lands in it: with 300500 ms left this
                                    // tick misses and the next, at 299500, shows the toast.
                                    if (interval <= (5 * 60 * 1000) && interval > (5 * 60 * 1000 - 1000)){ //5 minutes
                                        Toast.makeText(SessionChat.this, R.string.five_minutes_left, Toast.LENGTH_SHORT).show();
                                    }
                                    if (interval > 0) {
                                        timeLeft.setText(String.format(getString(R.string.consultation_active_s), DateUtils.formatInterval(interval)));
                                    } else {
                                        Toast.makeText(SessionChat.this, R.string.consultation_expired, Toast.LENGTH_LONG).show();
                                        // Runnable declares no cancel(), so this resolves to the
                                        // enclosing TimerTask's cancel; it stops this task but
                                        // leaves the Timer and the panel in place.
                                        cancel();
                                    }
                                }
                            });
                        }
                    };

                    // The first tick runs immediately, then one every 1000 ms at a fixed rate.
                    consultCountDownTimer.scheduleAtFixedRate(consultationTimer, 0, 1000);
                }
            }
        }
    }

    private boolean checkIsActive() {
        // An inactive user is sent to the in-app notice with a doctor-specific or general
        // restriction text and gets false; callers then stop their action.
        if (!controller.getuser().isActivated()) {
            Intent intent = new Intent(this, InAppNotify.class);
            intent.putExtra(DatabaseConstants.intent_restrict_message, getString(controller.getuser().getRolename().equalsIgnoreCase("doctor") ? R.string.restricted_inactive : R.string.account_restricted));
            startActivity(intent);
            return false;
        }
        return true;

    }

    /**
     * Returns true at once when the peer's role or the current user's role starts with "support",
     * ignoring case; "Support Team" passes. Otherwise the account must be active. A non-doctor
     * with no active consultation is sent to PayCoins through mStartForResult and gets false, so
     * the caller aborts. Doctors pass without an active consultation.
     */
    private boolean consultingEnforceFee() {
        if (!role.toLowerCase().startsWith("support")) {
            if (!controller.getuser().getRolename().toLowerCase().startsWith("support")) {
                //check if is active
                if (!checkIsActive()) {
                    return false;
                }
                //check if consultation is active
                if (!controller.isActiveConsultation(otherUserId) && !controller.isdoctor()) {
                    Intent intent = new Intent(this, PayCoins.class);
                    intent.putExtra("user_id", otherUserId);
                    intent.putExtra("username", username);
                    intent.putExtra("firstname", firstname);
                    intent.putExtra("lastname", lastname);
                    intent.putExtra("role", role);
                    intent.putExtra("profile", profilepix);
                    intent.putExtra("thumbnail", thumbnail);
                    intent.putExtra("coin_cost", coinCost);
                    mStartForResult.launch(intent);
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
                    return false;
                }
            }
        }
        return true;
    }

    private void rateDoctor() {
        // Passes the peer's identity and coin cost to the rating screen and slides it in from the
        // bottom.
        Intent intent = new Intent(this, RateDoctor.class);
        intent.putExtra("user_id", otherUserId);
        intent.putExtra("username", username);
        intent.putExtra("firstname", firstname);
        intent.putExtra("lastname", lastname);
        intent.putExtra("role", role);
        intent.putExtra("profile", profilepix);
        intent.putExtra("thumbnail", thumbnail);
        intent.putExtra("coin_cost", coinCost);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
    }


    private void displaymessage(final String message) {
        // Anchored on the window content view; the red action colour has no effect, since no
        // action is set.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).setActionTextColor(Color.RED)
                .show();
    }


    public void attemptsendmessage() {


        // The fee check may open the payment screen; the typed text then stays in the box for a
        // later send.
        if (!consultingEnforceFee()) {
            return;
        }
        String message = tvmessage.getText().toString();


        // Empty text shows a field error and neither stores nor sends anything.
        if (TextUtils.isEmpty(message)) {
            tvmessage.setError(getString(R.string.error_field_required));
            return;
        }

        UserModel userModel1;
        // The box is cleared before the message is built; the fresh UUID is the guid handed to the
        // service along with the text.
        tvmessage.setText("");
        final String infectionguidtimeline = UUID.randomUUID().toString();
        // A local id of -1 and the "derm/txt" type; the row is stored offline together with a peer
        // UserModel that carries the coin cost and field.
        SessionMessageModel messageModel = new SessionMessageModel(-1, message, null, System.currentTimeMillis(), null,
                null, null,
                null, infectionguidtimeline, null, "derm/txt", null, null, null, null, 0, 0, 1, "normal", (long) otherUserId, username, 1, null, 1);
        userModel1 = new UserModel(firstname, lastname, "", "", otherUserId, profilepix, username, email, 0, System.currentTimeMillis(),
                otherUserId, "", 0, thumbnail);
        userModel1.setCoinCost(coinCost);
        userModel1.setField(field);
        controller.storemessageoffline(messageModel, userModel1);

        // The message is stored and shown in the list before the service is asked to send it.
        sda.addItem(messageModel);
        recyclerView.scrollToPosition(sda.getItemCount() - 1);

        mdermservice.sendmessage(message, infectionguidtimeline, username, otherUserId);
    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {
        // Apart from the "messagefailed" action, each action here has a matching branch in
        // doBroadCastReceive.
        filter.addAction("sdafsdafsad_messagefailed");
        filter.addAction("dsafrdad_newmessage");
        filter.addAction("dadfasdf_update_uploaditem");
        filter.addAction(DatabaseConstants.intent_filter_upload_invoice);
        filter.addAction(DatabaseConstants.intent_filter_online_status);
        filter.addAction(DatabaseConstants.intent_filter_consultation_state);
        filter.addAction("safdasfasdf_messagesent");
    }

    @Override
    public void retryupload(SessionMessageModel messageModel) {
        // Passes the failed message to the bound service unchanged.
        mdermservice.retryuploadmessage(messageModel);
    }

    @Override
    public void sendReadReciept(SessionMessageModel messageModel) {

        ServerReceiptsModel serverReceiptsModel;
        // A receipt row is created only when none exists for this server id, so repeated calls for
        // one message store one receipt.
        if (controller.getReceipt(messageModel.getServerid()) == null) {
            String guid = UUID.randomUUID().toString();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("servid", messageModel.getServerid());
                jsonObject.put("username", messageModel.getConv_username());

                serverReceiptsModel = new ServerReceiptsModel(-1, "read_receipt",
                        jsonObject.toString(), 0, System.currentTimeMillis(), null, guid,
                        messageModel.getServerid());


                // The message is marked read with the receipt's own timestamp, and both the
                // message and the receipt are saved. Any JSON or save exception is caught and
                // dropped.
                messageModel.setIsread(true);
                messageModel.setDateread(serverReceiptsModel.getDate_added());
                // update database
                controller.saveMessage(messageModel, true);
                controller.saveReciept(serverReceiptsModel, false);
            } catch (Exception e) {

            }
        }
        //upload receipts

        if (isServiceBounded()) {
            mdermservice.sendreadreciept(messageModel);
        }

    }

    @Override
    public void onPrescriptionOpened(final PrescriptionModel model) {
        // The prescription view receives only the server id.
        Intent intent = new Intent(this, PrescriptionView.class);
        intent.putExtra("server_id", model.getServerId());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
    }


    @Override
    public void onInvoiceItemClicked(InvoiceModel invoice, int itemposition) {
        // Launched through mStartForResult with the adapter position, so a pay_invoice result can
        // refresh just that row.
        Intent intent = new Intent(this, ViewInvoice.class);
        intent.putExtra("invoiceid", invoice.getInvid());
        intent.putExtra(DatabaseConstants.item_position, itemposition);
        mStartForResult.launch(intent);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
    }


    /**
     * Builds the info text from the current consultation: "active" plus an expiry date when one
     * exists, otherwise "inactive" and an empty expiry part. Patients' text also includes
     * coinCost; doctors' does not.
     */
    public void viewInfoClick(View view) {
        ConsultationModel consultationModel = controller.getCurrentConsultation(otherUserId);

        String active = (getString(consultationModel == null ? R.string.inactive : R.string.active));
        String message = "";
        if (consultationModel != null) {
            message = String.format(getString(R.string.expires), DateUtils.getformatteddate((consultationModel.getEnd_time()))   );
        }
        if (!controller.isdoctor()) {
            message = String.format(getString(R.string.consult_info_inchat_patient), firstname, lastname, active, coinCost, message);
        } else {
            message = String.format(getString(R.string.consult_info_inchat_dr), firstname, lastname, active, message);
        }
        UIUtils.showAlert(this, getString(R.string.consultation_info),
                message, UIUtils.OPTION.OPTION_NEGATIVE, "", getString(R.string.close),
                new OnUIUtilsPositiveNegativePopupListener() {
                    @Override
                    public void onPositiveClick(boolean optioncheck, PopupWindow popupWindow) {

                    }

                    @Override
                    public void onNegativeClick(boolean optioncheck, PopupWindow popupWindow) {
                        popupWindow.dismiss();
                    }
                });
    }

    private void makeVideoCall() {

        // Same fee gate as sending text; when it returns false, no call screen opens.
        if (!consultingEnforceFee()) {
            return;
        }

        Intent intent = new Intent(this, MakeCall.class);
        intent.putExtra("user_id", otherUserId);
        intent.putExtra("username", username);
        intent.putExtra("firstname", firstname);
        intent.putExtra("lastname", lastname);
        intent.putExtra("role", role);
        intent.putExtra("profile", profilepix);
        intent.putExtra("thumbnail", thumbnail);
        startActivity(intent);

    }

    /**
     * When closing, the panel is hidden only at the end of the slide-out. When opening, it is made
     * visible before the slide-in so that the animation can be seen. The flag flips immediately,
     * so a second tap mid-animation reverses direction.
     */
    public void toggleInchatMenu(View view) {
        Animation slide_in_right;
        if (isInchatMenuOpen) {
            slide_in_right = AnimationUtils.loadAnimation(this, R.anim.anim_slide_out_right);
            slide_in_right.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    inChatMenuPanel.setVisibility(View.GONE);
                }
            });
            inChatMenuPanel.startAnimation(slide_in_right);
            isInchatMenuOpen = false;
        } else {
            slide_in_right = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_right);
            inChatMenuPanel.setVisibility(View.VISIBLE);
            slide_in_right.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {


                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            inChatMenuPanel.startAnimation(slide_in_right);
            isInchatMenuOpen = true;
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        // On the first resume the controller usually does not exist yet; doCreate starts the
        // countdown instead. Later resumes rebuild the timer that onPause cancelled.
        if (controller != null) {
            startCountDown();
        }
    }

    private void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        // Doctors and patients get different menu resources; an item id missing from the inflated
        // menu never reaches the listener below.
        if (controller.isdoctor()) {
            inflater.inflate(R.menu.session_chat_doctor_menu, popup.getMenu());
        } else {

            inflater.inflate(R.menu.session_chat_patient_menu2, popup.getMenu());

        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_doc_profile) {
                    openprofile();

                } else if (item.getItemId() == R.id.action_rate_doctor) {
                    rateDoctor();

                } else if (item.getItemId() == R.id.action_upload_issue) {
                    sendImage();

                } else if (item.getItemId() == android.R.id.home) {
                    finish();

                } else if (item.getItemId() == R.id.action_video_call) {
                    makeVideoCall();

                } else if (item.getItemId() == R.id.action_invoice) {
                    // Invoice creation and medical notes both require an active account;
                    // checkIsActive shows the restriction notice otherwise.
                    if (checkIsActive()) {
                        createInvoice();
                    }
                } else if (item.getItemId() == R.id.action_medi_notes) {
                    if (checkIsActive()) {
                        openPatientRecords();
                    }
                }

                // Every click is reported as handled, including ids that match no branch.
                return true;
            }
        });

        popup.show();
    }


    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the Activity Result API requires. The tag in the returned data tells a PayCoins result
     * from a ViewInvoice one.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            int tag = data.getIntExtra(DatabaseConstants.start_activity_request_tag, -1);
                            // Handle the Intent
                            if (tag == DatabaseConstants.pay_coins) {
                                // After a coin payment the countdown restarts and a "sysmsg" row
                                // is added only to the adapter; it is not passed to the controller
                                // for storage.
                                startCountDown();
                                SessionMessageModel messageModel = new SessionMessageModel(-1, "consultation_fee_paid", null,
                                        System.currentTimeMillis(), System.currentTimeMillis(), System.currentTimeMillis(),
                                        System.currentTimeMillis(),
                                        null, UUID.randomUUID().toString(), null, "sysmsg",
                                        null, -1L, null,
                                        null, 0, 0, 5, "sysmsg", (long) otherUserId, username, 0, null, 1);

                                sda.addItem(messageModel);
                                recyclerView.scrollToPosition(sda.getItemCount() - 1);
                            } else if (tag == DatabaseConstants.pay_invoice) {
                                // A missing position reads as -1 and is passed to
                                // notifyItemChanged as is.
                                int position = data.getIntExtra(DatabaseConstants.item_position, -1);
                                sda.notifyItemChanged(position);
                            }
                        }
                    }
                }
            });


    /**
     * Returns true when the fee gate blocks and false after opening the image screen; both callers
     * ignore the result.
     */
    private boolean sendImage() {
        if (!consultingEnforceFee()) {
            return true;
        }

        Intent intent = new Intent(this, SendImage.class);
        intent.putExtra("isauto", false);
        intent.putExtra("user_id", otherUserId);
        intent.putExtra("firstname", firstname);
        intent.putExtra("lastname", lastname);
        intent.putExtra("servid", otherUserId);
        intent.putExtra("username", username);
        intent.putExtra("profilepix", profilepix);
        intent.putExtra("email", email);
        intent.putExtra("thumbnail", thumbnail);
        intent.putExtra("rolename", role);
        startActivity(intent);
        return false;

    }


    @Override
    protected void onServiceConnected(dermservice service) {

    }

    public void stopConsultClick(View view) {
        // Shows only the not-supported toast; no consultation is stopped.
        Toast.makeText(this, R.string.not_currently_supported, Toast.LENGTH_SHORT).show();
    }

    private void createInvoice() {
        // The invoice screen receives the peer's id and username only.
        Intent intent = new Intent(this, CreateInvoice.class);
        intent.putExtra("user_id", otherUserId);
        intent.putExtra("username", username);
        startActivity(intent);
    }

    public void playClick(View view) {
    }

    private void openPatientRecords() {
        // The medical notes screen receives only the peer's id.
        Intent intent = new Intent(this, medical_notes.class);
        intent.putExtra("user_id", otherUserId);
        startActivity(intent);
    }
}

/*
 * Shows another user's profile and lets the viewer chat, call, view licenses or subscribe.
 * onCreate inflates the layout, then loadOfflineAccountUser builds the session, subscription and
 * request controllers and reads the active subscription plans on a background thread. Only after
 * that does it run doCreate on the main thread, which reads the intent extras, fills the header,
 * wires the buttons, builds the tabs for the profile's role and may schedule a subscribe prompt.
 * Presence updates arrive later as broadcasts and are matched by servId. The click handlers rely
 * on the controllers and activeSubscription already being set before doCreate runs.
 */
package com.jalteno.views2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jalteno.R;
import com.jalteno.adapter.DoctorProfileViewPagerAdapter;
import com.jalteno.adapter.PatientProfileViewPagerAdapter;
import com.jalteno.controllers.DoctorController;
import com.jalteno.controllers.RequestController;
import com.jalteno.controllers.SessionController;
import com.jalteno.controllers.SubscriptionController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.models.ProfileModel;
import com.jalteno.models.SubscriptionPlanModel;
import com.jalteno.services.dermservice;
import com.jalteno.tasks.DownloadProfileTask3NewUI;
import com.jalteno.utils.EventUtils;
import com.jalteno.utils.UIUtils;
import com.jalteno.views.InAppNotify;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfileView extends BaseLivActivity {

    // presence status
    private boolean status;
    /**
     * Last-seen value. It defaults to 0 when the extra is absent, is updated from broadcasts and
     * is passed on to SessionChat.
     */
    private Long lastseen;
    private ImageView iv_status;


    private RequestController reqcontroller;
    private SessionController sessController;
    private SubscriptionController subscriptionController;
    /**
     * Plans the viewer has active, loaded in the background before doCreate and added to when a
     * subscription flow returns OK. When it is empty, the badge and the auto prompt offer a
     * subscription; otherwise they offer a consultation.
     */
    private List<SubscriptionPlanModel> activeSubscription;

    // doctor info
    private String field;

    private ProgressDialog progress;
    /**
     * Server id of the viewed user. It stays 0 until doCreate reads it, and it is the key used to
     * match presence broadcasts and the id passed to the chat, call and payment screens.
     */
    private int servId = 0;
    private int coinCost;
    /**
     * showLicenses opens Certifications only when this is true; otherwise it shows a snackbar
     * naming the doctor.
     */
    private boolean isShowLicenses = false;
    private String fullname;
    private String username;
    private String role;
    private String firstname;
    private String lastname;
    private String email;
    private String profilepix;
    private String thumbnail;

    /**
     * Created in doCreate and needed by downloadProfile and by the tab adapters (through getUser),
     * so it must exist before either runs.
     */
    DoctorController controller;



    /**
     * Registered as a field initializer so that registration happens before the activity is
     * started, as the Activity Result API requires. On RESULT_OK it builds a plan from the extras
     * "name", "server_id" (default -1), "value" and "date_subscribed" (default -1) and appends it,
     * so later isEmpty checks see a subscription. Any other result shows an error message instead.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == Activity.RESULT_OK){

                        Intent data = result.getData();

                        SubscriptionPlanModel model = new SubscriptionPlanModel();
                        model.setName(data.getStringExtra("name"));
                        model.setServerId(data.getIntExtra("server_id", -1));
                        model.setValue(data.getStringExtra("value"));
                        model.setDateSubscribed(data.getLongExtra("date_subscribed", -1));
                        activeSubscription.add(model);


                    }else{
                        displayToast(getString(R.string.could_not_process_subcription));
                    }
                }
            });

    /**
     * Launches through mStartForResult so that the returned plan reaches the callback above; the
     * action tells the subscriptions screen to return a result.
     */
    private void openSubscriptionOffers(){
        Intent intent = new Intent(this, ManageSubscriptions.class);
        intent.setAction(DatabaseConstants.activity_should_return_result);
        mStartForResult.launch(intent);
    }


    private boolean isLiveHouseDoctor;

    /**
     * Hands the full identity, presence, cost and in-house-doctor flag to SessionChat without any
     * fee or activation check.
     */
    private void openChat() {
        Intent intent = new Intent(this, SessionChat.class);
        intent.putExtra("name", fullname);
        intent.putExtra("firstname", firstname);
        intent.putExtra("lastname", lastname);
        intent.putExtra("servid", servId);
        intent.putExtra("username", username);
        intent.putExtra("profilepix", profilepix);
        intent.putExtra("thumbnail", thumbnail);
        intent.putExtra("rolename", role);
        intent.putExtra("email", email);
        intent.putExtra("lastseen", lastseen);
        intent.putExtra("status", status);
        intent.putExtra("coin_cost", coinCost);
        intent.putExtra("field", field);
        intent.putExtra("livhouse_doctor", isLiveHouseDoctor);
        startActivity(intent);
    }

    private void updateOnlineStatus() {
        iv_status.setImageResource(status ? R.drawable.online : R.drawable.offline);
    }

    private void showLicenses() {
        if (!isShowLicenses) {
            displaymessage(String.format(getString(R.string.dr_does_not_support_showing_certifications_at_this_time), firstname, lastname));
            return;
        }
        Intent intent = new Intent(this, Certifications.class);
        intent.putExtra("name", fullname);
        intent.putExtra("firstname", firstname);
        intent.putExtra("lastname", lastname);
        intent.putExtra("servid", servId);
        intent.putExtra("username", username);
        intent.putExtra("profilepix", profilepix);
        intent.putExtra("thumbnail", thumbnail);
        intent.putExtra("email", email);
        intent.putExtra("rolename", role);
        intent.putExtra("field", field);
        startActivity(intent);
    }


    /**
     * Returns true for an activated session user. Otherwise it opens InAppNotify with the
     * restricted-account message and returns false, so the caller should stop.
     */
    private boolean verifyAccountActivation() {
        if (!sessController.getuser().isActivated()) {
            Intent intent = new Intent(this, InAppNotify.class);
            intent.putExtra(DatabaseConstants.intent_restrict_message, getString(R.string.restricted_inactive));
            startActivity(intent);
            return false;
        }
        return true;
    }


    /**
     * Decides whether a call may start, checking in this order. If the viewed profile's role
     * starts with "support" in any case, it passes with no activation check. Next, an inactive
     * viewer is blocked. Finally, a viewer who is not a doctor and has no current consultation
     * with servId is sent to PayCoins, and the method returns false. For example, a patient
     * opening a doctor with no consultation reaches PayCoins and no call starts, while a doctor
     * viewer gets true.
     */
    private boolean consultingEnforceFee() {

        if (role.toLowerCase().startsWith("support")) {
            return true;
        }

        if (!verifyAccountActivation()) {
            return false;
        }

        if (sessController.getCurrentConsultation(servId) == null && !sessController.isdoctor()) {

            Intent intent = new Intent(this, PayCoins.class);
            intent.putExtra("user_id", servId);
            intent.putExtra("username", username);
            intent.putExtra("firstname", firstname);
            intent.putExtra("lastname", lastname);
            intent.putExtra("role", role);
            intent.putExtra("profile", profilepix);
            intent.putExtra("thumbnail", thumbnail);
            intent.putExtra("coin_cost", coinCost);
            intent.putExtra("field", field);
            startActivity(intent);
            return false;
        }
        return true;
    }

    private void displaymessage(String m) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), m, Snackbar.LENGTH_LONG).setActionTextColor(Color.RED);
        snackbar.show();
    }


    /**
     * Fetches the profile on a single-use executor and posts back to the main thread. The only
     * visible result is a snackbar when the model comes back null. The isFinishing check avoids
     * touching views of an activity that is closing.
     */
    private void downloadProfile(int userId) {

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here
            ProfileModel model = controller.getProfile(userId);


            handler.post(() -> {
                //UI Thread work here
                if (isFinishing()) {
                    return;
                }
                if (model == null) {
                    displaymessage(getString(R.string.derm_api_couldnot_loadprofile));
                }
            });
        });
        // shutdown lets the task already queued run to completion and then releases the thread; no
        // further tasks are accepted.
        executor.shutdown();
    }


    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {
        // Only online-status broadcasts are handled. The local servId hides the field, which is
        // why the comparison uses this.servId, so updates about other users are ignored.
        if (intent.getAction().equalsIgnoreCase(DatabaseConstants.intent_filter_online_status)) {
            int servId = intent.getExtras().getInt(DatabaseConstants.status_conversationid);

            if (this.servId == servId) {
                status = intent.getExtras().getBoolean(DatabaseConstants.status_online);
                lastseen = intent.getExtras().getLong(DatabaseConstants.status_lastseen);
                updateOnlineStatus();
            }
        }
    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {
        // Without this action the base receiver would not deliver presence broadcasts to
        // onBroadcastReceive.
        filter.addAction(DatabaseConstants.intent_filter_online_status);
    }

    @Override
    protected void onServiceConnected(dermservice derm_api_service) {
        // The presence check is keyed by username, not servId.
        derm_api_service.checkpresence(username);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile2);

        iv_status = findViewById(R.id.iv_status);

        // The rest of the setup is deferred until the controllers exist; see
        // loadOfflineAccountUser.
        loadOfflineAccountUser();


    }

    /**
     * Builds the controllers and reads the offline subscription plans off the main thread, then
     * runs doCreate on the main thread. doCreate is skipped if the activity is already finishing,
     * so nothing else is set up in that case.
     */
    private void loadOfflineAccountUser() {

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here
            sessController = new SessionController(this);
            subscriptionController = new SubscriptionController(this,sessController.getuser());

            reqcontroller = new RequestController(this, sessController.getuser());

            activeSubscription = subscriptionController.getOfflineActiveSubscriptionPlan();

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

    private void doCreate(){
        // profile image,fullname
        TextView tv_name = findViewById(R.id.user_profile_name);
        ImageView user_profile_photo = findViewById(R.id.user_profile_photo);
        TextView tv_profile_tryagain = findViewById(R.id.tv_profile_tryagain);

        ImageButton btn_vidcall = findViewById(R.id.btn_vidcall);
        ImageButton btn_openchat = findViewById(R.id.btn_openchat);
        ImageButton btn_back = findViewById(R.id.btn_back);
        ImageView livhouse_status = findViewById(R.id.livhouse_status);
        ImageButton btn_add = findViewById(R.id.btn_add);
        TabLayout tab_options = findViewById(R.id.tab_options);
        ViewPager2 view_pager = (ViewPager2) findViewById(R.id.view_pager);


        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ProgressBar progress_img_load = findViewById(R.id.prog_profile_img_load);

        // getExtras() must be non-null here: the activity needs to be started with a bundle. The
        // keys are the same ones openChat, showLicenses and the call intent pass on.
        servId = getIntent().getExtras().getInt("servid");
        fullname = getIntent().getExtras().getString("name");
        username = getIntent().getExtras().getString("username");
        firstname = getIntent().getExtras().getString("firstname");
        lastname = getIntent().getExtras().getString("lastname");
        profilepix = getIntent().getExtras().getString("profilepix");
        thumbnail = getIntent().getExtras().getString("thumbnail");
        email = getIntent().getExtras().getString("email");
        field = getIntent().getExtras().getString("field");
        role = getIntent().getExtras().getString("rolename");
        coinCost = getIntent().getExtras().getInt("coin_cost", 0);
        lastseen = getIntent().getExtras().getLong("lastseen", 0);
        status = getIntent().getExtras().getBoolean("status", false);
        isLiveHouseDoctor = getIntent().getExtras().getBoolean("livhouse_doctor",false);

        // The in-house badge is shown only for flagged doctors. Each tap chooses its text from
        // activeSubscription at tap time.
        if(isLiveHouseDoctor){
            livhouse_status.setVisibility(View.VISIBLE);
            livhouse_status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    String title = getString(R.string.livhouse_doctor);
                    // With no plan, the dialog shows the description with "subscribe now", and the
                    // positive button opens the subscription offers. With a plan, it shows the
                    // subscribed text with "start consultation", and the positive button opens the
                    // chat.
                    String message = getString(activeSubscription.isEmpty() ? R.string.in_house_doc_description : R.string.in_house_doc_subscribed);

                    UIUtils.showAlert(ProfileView.this,title,message, UIUtils.OPTION.OPTION_POSITIVE_NEGATIVE,
                            getString(activeSubscription.isEmpty() ? R.string.subscribe_now : R.string.start_consultation),
                            getString(R.string.close), new OnUIUtilsPositiveNegativePopupListener() {
                                @Override
                                public void onPositiveClick(boolean isDoNotShowAgainChecked, PopupWindow k) {

                                    if(activeSubscription.isEmpty()){
                                        EventUtils.logGenericActivity(ProfileView.this,"Clicked_Open_Subscription_From_Profile_View_Manual_Button_Click_DrUser__" + username);

                                        openSubscriptionOffers();
                                    }else{
                                        openChat();
                                    }

                                    k.dismiss();
                                }

                                @Override
                                public void onNegativeClick(boolean isDoNotShowAgainChecked, PopupWindow k) {
                                    k.dismiss();
                                }
                            });
                }
            });
        }else{
            livhouse_status.setVisibility(View.GONE);
        }




        // The default must come before the role.equalsIgnoreCase calls below and the toLowerCase
        // in consultingEnforceFee, which would otherwise fail on a null role.
        if (role == null) {
            role = "user";
        }

        // Shows the presence taken from the extras until a broadcast arrives.
        updateOnlineStatus();

        DownloadProfileTask3NewUI downloadprofiletask2 = new DownloadProfileTask3NewUI(user_profile_photo, tv_profile_tryagain, progress_img_load, this, profilepix, firstname + " " + lastname);
        downloadprofiletask2.execute();


        // Must come before downloadProfile and the adapters, which all use controller.
        controller = new DoctorController(this);

        // The third format value is field for a doctor and the literal "Patient" for every other
        // role. For example, role "Doctor" with field "Dermatology" gives firstname, lastname,
        // "Dermatology".
        tv_name.setText(String.format(getString(R.string.user_profile_fullname2), firstname, lastname, (role.equalsIgnoreCase("doctor") ? field : "Patient")));
        downloadProfile(servId);

        btn_vidcall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A false result means another screen (InAppNotify or PayCoins) has already been
                // opened, so MakeCall is not started.
                if (!consultingEnforceFee()) {
                    return;
                }
                Intent intent = new Intent(ProfileView.this, MakeCall.class);
                intent.putExtra("user_id", servId);
                intent.putExtra("username", username);
                intent.putExtra("firstname", firstname);
                intent.putExtra("lastname", lastname);
                intent.putExtra("role", role);
                intent.putExtra("profile", profilepix);
                intent.putExtra("thumbnail", thumbnail);
                intent.putExtra("coin_cost", coinCost);
                intent.putExtra("field", field);
                startActivity(intent);
            }
        });
        btn_openchat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChat();
            }
        });


        // A doctor gets three tabs and any other role gets one. The adapter's page count must not
        // exceed the titles array, or titles[position] throws.
        if (role.equalsIgnoreCase("doctor")) {
            view_pager.setAdapter(new DoctorProfileViewPagerAdapter(this, getIntent().getExtras(), controller.getUser()));
            String[] titles = new String[]{
                    getString(R.string.doctor_s_info),
                    getString(R.string.clinic_s_info),
                    getString(R.string.feedbacks)
            };

            new TabLayoutMediator(tab_options, view_pager, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                    tab.setText(titles[position]);
                }
            }).attach();
        } else {
            view_pager.setAdapter(new PatientProfileViewPagerAdapter(this, getIntent().getExtras(), controller.getUser()));
            String[] titles = new String[]{
                    getString(R.string.patient_info) };

            new TabLayoutMediator(tab_options, view_pager, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                    tab.setText(titles[position]);
                }
            }).attach();
        }

        EventUtils.logGenericActivity(this,"View_Profile_" + username);


        // The prompt is shown 2000 ms after setup, only when the doctor is in-house and the viewer
        // had no plan at that point. The task cancels its own Timer so the timer thread ends after
        // this single run. runOnUiThread is needed because TimerTask runs on the timer's thread.
        if(isLiveHouseDoctor && activeSubscription.isEmpty()) {

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            promptLivHouseDoctorSubscribe();
                        }
                    });

                }
            }, 2000);
        }

    }

    /**
     * Stores the opt-out off the main thread; nothing waits for it to finish.
     */
    private void cancelPromptLivHouseDoctorSubscribe() {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            //Background work here
            subscriptionController.setCanShowLivHouseProfilePrompt(false);
        });
        executor.shutdown();

    }

    /**
     * Checks the plans again, together with the stored opt-out flag, because a subscription may
     * have been added during the delay. The dialog is skipped if either check fails or the
     * activity is finishing. With the "do not show" box ticked, either button stores the opt-out;
     * the positive button also opens the subscription offers.
     */
    private void promptLivHouseDoctorSubscribe() {

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here
            boolean shouldPrompt = activeSubscription.isEmpty() && subscriptionController.canShowLivHouseProfilePrompt();

            handler.post(() -> {
                //UI Thread work here
                if (isFinishing() || !shouldPrompt) {
                    return;
                }


                UIUtils.showAlert(this, getString(R.string.livhouse_doctor),getString(R.string.in_house_doc_description),
                        UIUtils.OPTION.OPTION_POSITIVE_NEGATIVE, UIUtils.LAYOUT.TITLE_MESSAGE_DO_NOT_SHOW,
                        getString(R.string.subscribe_now), getString(R.string.close), new OnUIUtilsPositiveNegativePopupListener() {
                            @Override
                            public void onPositiveClick(boolean isDoNotShowAgainChecked, PopupWindow k) {
                                if (isDoNotShowAgainChecked) {
                                    cancelPromptLivHouseDoctorSubscribe();
                                }

                                openSubscriptionOffers();
                                k.dismiss();

                                EventUtils.logGenericActivity(ProfileView.this,"Clicked_Open_Subscription_From_Profile_View_Auto_Prompt_DrUser__" + username);
                            }

                            @Override
                            public void onNegativeClick(boolean isDoNotShowAgainChecked, PopupWindow k) {
                                if (isDoNotShowAgainChecked) {
                                    cancelPromptLivHouseDoctorSubscribe();
                                }
                                k.dismiss();
                            }
                        });
            });
        });
        executor.shutdown();

    }
}

/*
 * Main home screen activity that, once the stored account user has been read off the main thread,
 * builds one controller per feature area, lets the user in only with a verified email, and wires a
 * side drawer plus a bottom navigation bar whose tabs swap preloaded fragments into a single
 * frame. Background work follows one pattern throughout: a single-thread executor runs a
 * controller call, a Handler on the main looper posts the result back to the views, and the
 * executor is shut down right after the task is submitted. A service started and bound in onStart
 * and released in onPause or onStop, together with a local broadcast receiver, reports paid
 * invoices. The launch intent's action and extras choose the first tab or open a feature screen
 * directly.
 */
package com.jalteno.views2;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.controllers.BMIController;
import com.jalteno.controllers.CoinController;
import com.jalteno.controllers.HomeController;
import com.jalteno.controllers.MednotesController;
import com.jalteno.controllers.PrescriptionController;
import com.jalteno.controllers.SessionController;
import com.jalteno.controllers.SubscriptionController;
import com.jalteno.controllers.VersionController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.SubscriptionPlanModel;
import com.jalteno.models.UserModel;
import com.jalteno.models.VersionModel;
import com.jalteno.services.dermservice;
import com.jalteno.tasks.DownloadProfileTask2;
import com.jalteno.tasks.SyncAutoResponse;
import com.jalteno.utils.UIUtils;
import com.jalteno.views.web;
import com.jalteno.views2.models.ExploreViewModel;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Home extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * The feature controllers below are all created in doCreate from the same loaded user, so
     * methods that touch them depend on doCreate having run first.
     */
    private HomeController controller;
    private AccountController account;
    private SessionController sessioncontroller;
    private PrescriptionController prescriptionController;
    private SubscriptionController subscriptionController;
    private VersionController versioncontroller;
    private CoinController coinController;
    private TextView txtCoinBalance;
    private ProgressDialog dialog;
    private TextView txtfullname;
    BMIController bmiController;
    private MednotesController medicalNotesController;
    private ImageView profile_pix;
    private CardView profilePixOutline;
    private BottomNavigationView bottomNavigation;
    /**
     * Last subscription list received from the offline or online lookup; it is replaced only when
     * a non-null list arrives.
     */
    List<SubscriptionPlanModel> activeSubscriptions;
    /**
     * Tab fragments built once by preLoadFragments; the same instances are put back into the main
     * frame each time their tab is selected.
     */
    Explore exploreFragment;
    SessionList sessionListFragment;
    DoctorPatientList doctorListFragment;

    /**
     * True while a bindService call is in effect; onPause and onStop both check it, so
     * unbindService runs once per successful bind even though both callbacks release the service.
     */
    private boolean bound = false;
    private dermservice mdermservice = null;

    /**
     * Shows a snackbar when an invoice-upload broadcast reports payment: the guid extra looks up
     * the offline invoice, and its type and id form the text, so an invoice of type T with id 42
     * gives "T #42 " followed by the paid string. Broadcasts with other actions, or with ispaid
     * absent or false, are ignored.
     */
    private BroadcastReceiver broadcastReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase(DatabaseConstants.intent_filter_upload_invoice)){
                int offlineinvid=intent.getExtras().getInt("id",0);
                String guid=intent.getExtras().getString("guid");
                boolean ispaid=intent.getBooleanExtra("ispaid",false);
                if(ispaid){
                    InvoiceModel invoice=sessioncontroller.getofflineinvoice(guid);
                    displaymessage(invoice.getInvoicetype()+" #"+invoice.getInvid()+
                            " "+getString(R.string.invoice_paid));
                }
            }
        }
    };


    /**
     * Scoped to this activity through ViewModelProvider; the sync callbacks push the refreshed
     * user and subscription list into it.
     */
    ExploreViewModel exploreViewModel;

    /**
     * The null checks skip resume work until doCreate has built the controllers. When onResume
     * runs before the background user load has reached doCreate, doCreate itself performs the
     * initial syncs instead.
     */
    @Override
    public void onResume(){
        super.onResume();
        if(controller!=null&&controller.getU()!=null){
            doResume();
        }
    }

    /**
     * Starts the service so it keeps running independently of the binding, then binds with
     * BIND_AUTO_CREATE and records whether the bind was accepted. The connection callback sets
     * bound again once the binder arrives. Any exception is printed and swallowed, which leaves
     * bound as it was.
     */
    private void attemptServiceStart(){
        try {
            IntentFilter f2 = new IntentFilter();
            f2.addAction("dadfasdf_update_uploaditem");
            f2.addAction(DatabaseConstants.intent_filter_new_notification);

            Intent intent = new Intent(this, dermservice.class);
            startService(intent);
            // Unregistering first keeps the receiver registered only once, since both onStart and
            // doResume call this method.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, f2);
            bound=bindService(intent,mConnection,Context.BIND_AUTO_CREATE);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        attemptServiceStart();
    }

    /**
     * Releases the receiver and the binding. onPause does the same, and the bound flag turns the
     * second release into a no-op for the service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if(bound){
            unbindService(mConnection);
            bound=false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if(bound){
            unbindService(mConnection);
            bound=false;
        }
    }

    /**
     * Runs on the main thread once the stored user has been read, in a fixed order. Controllers
     * come first because verifyEmailCheck reads the user through controller. Header views are
     * found before loadProfile, which writes into them. Fragments are built before the initial tab
     * is chosen. sessioncontroller is created before processIntentAction, which may ask it whether
     * the user has consulted. An unverified email returns early and finishes the activity, so none
     * of the views, listeners or syncs below are set up.
     */
    private void doCreate(UserModel currentuser) {
        account = new AccountController(Home.this, currentuser);
        controller =  new HomeController(Home.this, currentuser);
        versioncontroller = new VersionController(Home.this, currentuser);
        coinController = new CoinController(Home.this, currentuser);
        bmiController = new BMIController(Home.this, currentuser);
        prescriptionController = new PrescriptionController(Home.this, currentuser);
        subscriptionController = new SubscriptionController(Home.this, currentuser);
        medicalNotesController = new MednotesController(Home.this, currentuser);

        if (!verifyEmailCheck()) return;

        versionCheck();
        syncConsultCredits();
        syncMedicalNotes();
        NavigationView nav_view = findViewById(R.id.nav_patient_view);
        // Doctors and patients get different drawer and bottom-bar menus, so which item ids can
        // reach onNavigationItemSelected and the tab listener depends on the menu inflated here.
        nav_view.inflateMenu(account.getUser().isDoctor() ?
                R.menu.doctor_home_nav_drawer : R.menu.patient_home_nav_drawer2);
        nav_view.setNavigationItemSelectedListener(this);
        View headerView = nav_view.inflateHeaderView(R.layout.nav_header_menu2);

        bottomNavigation = findViewById(R.id.BottomNavigation);
        bottomNavigation.inflateMenu(account.getUser().isDoctor()?
                R.menu.bottom_nav_menu_doctor2 : R.menu.bottom_nav_menu2);
        txtfullname = headerView.findViewById(R.id.tv_nav_header_fullname);

        profile_pix = headerView.findViewById(R.id.imageView_nav_header_profile);
        profilePixOutline = headerView.findViewById(R.id.profile_image_outer_container);

        // Reused by attemptLogout as the blocking logging-out indicator.
        dialog = new ProgressDialog(this);

        txtCoinBalance = headerView.findViewById(R.id.txt_coin_count);
        ImageView btn_close = headerView.findViewById(R.id.btn_close);

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNavDrawer();
            }
        });

        profile_pix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Home.this, ProfileSettings.class);
                startActivity(intent);
            }
        });

        loadProfile();
        preLoadFragments();

        sessioncontroller = new SessionController(this, account.getUser());

        // When the session store has not been synced yet, the Narrator screen opens on top of this
        // one and the profile sync is skipped for now. doResume runs syncProfile once this screen
        // resumes.
        if (!sessioncontroller.isSynced()) {
            startActivity(new Intent(this, Narrator.class));
        } else syncProfile();

        new SyncAutoResponse(this).execute();

        syncConsultations();
        syncPrescriptionRecord();
        syncOfflineBMIs();

        // Creating the view model after syncProfile has started is still in time: syncProfile
        // posts its result to the main looper, and that callback cannot run until this method
        // returns.
        exploreViewModel = new ViewModelProvider(this).get(ExploreViewModel.class);

        Fragment openfragment = exploreFragment; //Default is explore fragment
        String openaction = getIntent().getStringExtra(DatabaseConstants.intent_open_home_view_command);

        // Only the patient/doctor list command picks a different tab, and it gets a new
        // DoctorPatientList rather than the preloaded one. The normal command and any other or
        // missing value both land on Explore. The tab listener is attached further down, so
        // setSelectedItemId here only highlights the tab, and the transaction below does the
        // actual swap.
        if (openaction != null && openaction.equalsIgnoreCase(DatabaseConstants.intent_open_patient_doctor_list_command)) {
            openfragment = new DoctorPatientList(account.getUser());
            bottomNavigation.setSelectedItemId(R.id.doclist);
        } else if (openaction != null && openaction.equalsIgnoreCase(DatabaseConstants.intent_open_normal_command)) {
            openfragment = exploreFragment;
            bottomNavigation.setSelectedItemId(R.id.explore);
        } else {
            openfragment = exploreFragment;
            bottomNavigation.setSelectedItemId(R.id.explore);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.mainframe, openfragment);
        ft.commit();

        // With a reselect listener set, tapping the tab that is already selected arrives here
        // instead of at the selection listener, so a second tap on More toggles the drawer.
        bottomNavigation.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(@NonNull MenuItem item) {
                if(item.getItemId()==R.id.more) toggleNavDrawer();
            }
        });

        // Each tap puts that tab's preloaded fragment into the main frame and sets the title, with
        // the doctor/patient list tab titled by role. More only opens or closes the drawer and
        // skips the transaction. Returning true marks the tapped item as selected in every case.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                Fragment fragment = null;
                if (id == R.id.explore) {
                    fragment = exploreFragment;
                    setTitle(getString(R.string.buttom_nav_explore));
                } else if (id == R.id.more) {
                    toggleNavDrawer();
                } else if (id == R.id.session) {
                    fragment = sessionListFragment;
                    setTitle(getString(R.string.buttom_nav_chat_session));
                } else if (id == R.id.doclist){
                    fragment = doctorListFragment;
                    setTitle(account.getUser().isDoctor()?
                            getString(R.string.buttom_nav_patients) : getString(R.string.buttom_nav_doctors));
                }
                if(id!=R.id.more){ //Anything but more
                    FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
                    ft1.replace(R.id.mainframe, fragment);
                    ft1.commit();
                }
                return true;
            }
        });

        // Runs after the tab setup so a launch action can override the tab chosen above; for
        // example, the open-session action selects the session tab through the listener that is
        // now attached.
        processIntentAction();
        loadOfflineActiveSubs();
    }

    /**
     * The layout is set at once, but all view wiring waits for loadOfflineAccountUser, because the
     * stored user is read off the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home2);

        loadOfflineAccountUser();
    }

    /**
     * Refresh on each return to the screen. Like doCreate, it stops at the email check. It then
     * redraws the header, starts the background syncs and rebinds the service that onPause
     * released. It calls syncActiveSubs directly rather than showing the offline list first.
     */
    private void doResume() {
        if (!verifyEmailCheck()) return;

        loadProfile();
        versionCheck();
        syncProfile();
        syncConsultCredits();
        syncConsultations();
        syncAutoResponse();
        syncActiveSubs();
        syncMedicalNotes();
        syncPrescriptionRecord();
        attemptServiceStart();
    }

    private void loadOfflineAccountAndResume(){
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            AccountController acc = new AccountController(Home.this);
            final UserModel userModel = acc.getUser();
            handler.post(()->{
                if(isFinishing()) return;
                account.setUser(userModel);
                controller.setUser(userModel);
                versioncontroller.setUser(userModel);
                coinController.setUser(userModel);
                bmiController.setUser(userModel);
                subscriptionController.setUser(userModel);
                medicalNotesController.setUser(userModel);
            });
        });
        executorService.shutdown();
    }

    /**
     * Reads the stored user on a worker thread and hands it to doCreate on the main thread. The
     * isFinishing check drops the result if the activity is already closing, so no views are built
     * for a screen that is going away.
     */
    private void loadOfflineAccountUser() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            AccountController acc = new AccountController(Home.this);
            final UserModel userModel = acc.getUser();
            handler.post(()->{
                if(isFinishing()) return;
                doCreate(userModel);
            });
        });
        executorService.shutdown();
    }

    /**
     * Shared by the drawer's close button, the More tab and its reselection: it opens the
     * start-side drawer when it is closed and closes it when it is open.
     */
    private void toggleNavDrawer(){
        DrawerLayout drawer = findViewById(R.id.patient_drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else  {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Builds the three tab fragments once from the current user; they are not rebuilt when the
     * profile is refreshed later.
     */
    private void preLoadFragments(){
        exploreFragment = new Explore(account.getUser());
        sessionListFragment = new SessionList(account.getUser());
        doctorListFragment = new DoctorPatientList(account.getUser());
    }

    private void loadAutostartPermissions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setIcon(R.mipmap.mainlogo);
        builder.setTitle(getString(R.string.action_confirm_action));
        builder.setMessage(R.string.action_confirm_auto_start);

        builder.setPositiveButton(R.string.action_allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserModel current = account.getUser();
                current.setAllowAutoStart(true);
                account.updateuser(current);
            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    
    /**
     * Resets the avatar to the default drawable before the download task runs, so the default is
     * shown until the task sets an image. Non-doctors see first name and last name, then username
     * on a second line. Doctors get a third line with the active or inactive account string,
     * chosen by isActivated.
     */
    private void loadProfile() {
        getCoinBalanceOfflineTask();

        profile_pix.setImageResource(R.drawable.avatar);

        new DownloadProfileTask2(profile_pix, controller.getU().getThumbnail(), this).execute();

        if (controller.getU().isDoctor()) {
            txtfullname.setText(String.format("%s %s\n%s\n%s",
                    controller.getU().firstname,
                    controller.getU().lastname,
                    controller.getU().getUsername(),
                    getApplicationContext().getString(controller.getU().isActivated()
                            ?R.string.doctor_account_active : R.string.doctor_account_inactive)));
        } else {
            txtfullname.setText(String.format("%s %s\n%s",
                    controller.getU().firstname,
                    controller.getU().lastname,
                    controller.getU().getUsername()));
        }
    }

    
    /**
     * Shows "--" until the worker thread has queried the balance. The posted callback formats the
     * balance with grouping, so 12345 becomes "12,345" inside the coins header format. The
     * callback is skipped when the activity is finishing.
     */
    private void getCoinBalanceOfflineTask() {
        txtCoinBalance.setText("--");

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            coinController.getCoinBalance();
            handler.post(()->{
                if(isFinishing()) return;
                txtCoinBalance.setText(String.format(getString(R.string.coins_nav_header_format),
                        new DecimalFormat("#,###").format(coinController.getCoinBalance())));
            });
        });
        executorService.shutdown();
    }

    /**
     * A back press first closes an open drawer; the default back behaviour runs only when the
     * drawer is already closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.patient_drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bound-service connection. On connect it keeps the service reference, which logout uses
     * later, and marks the service as bound through setBounded(true). A disconnect only clears the
     * flag and leaves mdermservice set.
     */
    public ServiceConnection mConnection = new ServiceConnection(){
        @Override
        public void onServiceDisconnected(ComponentName name){
            bound=false;
        }
        @Override
        public void onServiceConnected(ComponentName name,IBinder service){
            dermservice.LocalBinder binder=(dermservice.LocalBinder)service;
            mdermservice=binder.getService();
            bound=true;
            mdermservice.setBounded(true);
        }
    };

    /**
     * Routes a launch intent action to the matching screen; a null action does nothing. Most
     * actions are compared case-sensitively, while the blog and transfers actions use
     * equalsIgnoreCase. Only the first matching branch runs.
     */
    private void processIntentAction() {
        String intentAction = getIntent().getAction();
        if (intentAction == null) return;

        if (intentAction.equalsIgnoreCase(DatabaseConstants.intent_action_open_blog)) {
            openBlog();
        } else if (intentAction.equals(DatabaseConstants.intent_action_open_buy_credits)) {
            openBuyCoins();
        } else if (intentAction.equals(DatabaseConstants.intent_action_open_consultation_records)) {
            openConsultRecords();
        } else if (intentAction.equals(DatabaseConstants.intent_action_open_coin_records)) {
            openCoinRecords();
        } else if (intentAction.equals(DatabaseConstants.intent_action_open_requests)) {
            openRequest();
        } else if (intentAction.equals(DatabaseConstants.intent_action_open_invoices)) {
            openInvoices();
        }else if (intentAction.equals(DatabaseConstants.intent_action_open_bmi)) {
            openBMI();
        }else if (intentAction.equals(DatabaseConstants.intent_action_open_auto_responder)) {
            openAutoResponder();
        }else if (intentAction.equals(DatabaseConstants.intent_action_open_profile)) {
            openProfileSettings();
        }else if (intentAction.equals(DatabaseConstants.intent_action_open_report_problem)) {
            openReport();
        }else if (intentAction.equals(DatabaseConstants.intent_action_open_tutorials)) {
            openTutorial();
        }else if (intentAction.equals(DatabaseConstants.intent_action_open_manage_subscriptions)) {
            openManageSubscriptions();
        }else if (intentAction.equals(DatabaseConstants.intent_action_open_pregnancy_checker)) {
            openPregnancyChecker();
        }else if (intentAction.equalsIgnoreCase(DatabaseConstants.intent_action_open_transfers)) {
            openTransfers();
        } else if(intentAction.equals(DatabaseConstants.intent_action_open_bank_account)){
            openBankAccount();
        }else if(intentAction.equals(DatabaseConstants.intent_action_open_personal_profile)){
            openProfileSettings();
        }else if(intentAction.equals(DatabaseConstants.intent_action_open_transfers)){
            openTransfers();
        }else if(intentAction.equals(DatabaseConstants.intent_action_open_v_office)){
            openVOffice();
        }else if(intentAction.equals(DatabaseConstants.intent_action_open_v_certification)){
            openCertification();
        }else if(intentAction.equals("intent_action_open_payout_request")){
            openRequestPayout();
        }else if(intentAction.equals(DatabaseConstants.intent_action_open_prescriptions)){
            openPrescriptions();
        }else if(intentAction.equals(DatabaseConstants.intent_action_open_session)){
            bottomNavigation.setSelectedItemId(R.id.session);
        }else if (intentAction.equals(DatabaseConstants.intent_action_open_promo)) {
            // A promo applies only when its code equals the first-consultation code;
            // Objects.equals lets a missing code fall through to the not-applicable message. Users
            // who have already consulted get a notice instead. Otherwise the promo description is
            // shown and Explore is put into the main frame.
            String promoCode = getIntent().getStringExtra(DatabaseConstants.promo_code);
            String promoDescription = getIntent().getStringExtra(DatabaseConstants.promo_description);

            if (Objects.equals(promoCode, DatabaseConstants.promo_code_first_consultation)) {
                if (sessioncontroller.hasConsulted()) {
                    displaymessage(getString(R.string.already_consulted_message));
                } else {
                    displaymessage(promoDescription);
                    Explore exploreFragment = this.exploreFragment;
                    setTitle(R.string.buttom_nav_explore_doctors);
                    bottomNavigation.setSelectedItemId(R.id.explore);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.mainframe, exploreFragment);
                    ft.commit();
                }
            } else displaymessage(getString(R.string.promo_not_applicable));
        }
    }

    /**
     * Launches the settings or notifications screen, then always returns the superclass result so
     * other items keep their default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            //Profile
            Intent settingsIntent = new Intent(Home.this, ProfileSettings.class);
            startActivity(settingsIntent);
        } else if (id == R.id.action_notifications) {
            //Notifications
            Intent notification = new Intent(Home.this, Notifications.class);
            startActivity(notification);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Doctors need an activated account before opening requests, coin records or consult records,
     * and verifyAccountActivation shows the restriction alert when it is inactive; patients open
     * these directly. The drawer is closed after any item, and true is returned so the item shows
     * as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        DrawerLayout drawer = findViewById(R.id.patient_drawer_layout);

        if(id== R.id.nav_invoices) {
            openInvoices();
        } else if (id == R.id.nav_request) {
            if(account.getUser().isDoctor()){
                if(verifyAccountActivation()) openRequest();
            }else openRequest();
        } else if (id == R.id.nav_auto_responder) {
            openAutoResponder();
        } else if (id == R.id.nav_profile_settings) {
            openProfileSettings();
        } else if (id == R.id.nav_about) {
            openAbout();
        } else if (id == R.id.nav_prescription) {
            openPrescriptions();
        } else if (id == R.id.nav_buy_coins) {
            openBuyCoins();
        } else if (id == R.id.nav_coin_record) {
            if(account.getUser().isDoctor()){
                if(verifyAccountActivation()) openCoinRecords();
            }else openCoinRecords();
        } else if(id==R.id.nav_manage_subscriptions){
            openManageSubscriptions();
        } else if (id == R.id.nav_bmi_calculator) {
            openBMI();
        } else if (id == R.id.nav_pregnancy_checker) {
            openPregnancyChecker();
        } else if (id == R.id.nav_health_blog) {
            openBlog();
        } else if (id == R.id.nav_consult_records) {
            if(account.getUser().isDoctor()){
                if(verifyAccountActivation()) openConsultRecords();
            }else openConsultRecords();
        }else if (id == R.id.nav_report) {
            openReport();
        }else if (id == R.id.nav_send) {
            openManageSubscriptions();
        }
        else if(id==R.id.nav_office){
            openVOffice();
        }else if(id==R.id.nav_bank_settings){
            openBankAccount();
        }else if(id==R.id.nav_request_payout){
            // The && short-circuits, so for patients the activation check and its alert are never
            // reached and nothing opens.
            if(account.getUser().isDoctor() && verifyAccountActivation()){
                openRequestPayout();
            }
        }else if(id==R.id.nav_transferpipe){
            openTransfers();
        }
        else if (id == R.id.nav_logout) {
            attemptLogout();
        }else if(id==R.id.nav_tutorial){
            Intent tutorialIntent = new Intent(this, Tutorials.class);
            startActivity(tutorialIntent);
        }else if(id==R.id.nav_certifications){
            openCertification();
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void openTutorial() {
        Intent tutorialIntent = new Intent(this, Tutorials.class);
        startActivity(tutorialIntent);
    }

    private void openReport() {
        Intent i = new Intent(this, ReportProblem.class);
        startActivity(i);
    }

    private void openBMI() {
        Intent bmiIntent = new Intent(this, BMIChecker.class);
        startActivity(bmiIntent);
    }

    /**
     * Opens the symptom checker with the pregnancy type passed as the intent's action.
     */
    private void openPregnancyChecker() {
        Intent pregnancyCheckerIntent = new Intent(this, SymptomChecker.class);
        pregnancyCheckerIntent.setAction(DatabaseConstants.symptom_checker_type_pregnancy);
        startActivity(pregnancyCheckerIntent);
    }

    private void openCoinRecords() {
        Intent coinRecordsIntent = new Intent(Home.this, CoinRecord.class);
        startActivity(coinRecordsIntent);
    }

    private void openBuyCoins() {
        Intent buyCoinsIntent = new Intent(Home.this, BuyCoins.class);
        startActivity(buyCoinsIntent);
    }

    private void openPrescriptions() {
        Intent i = new Intent(Home.this, PrescriptionRecord.class);
        startActivity(i);
    }

    private void openAbout() {
        Intent aboutIntent = new Intent(Home.this, About.class);
        startActivity(aboutIntent);
    }

    /**
     * Passes the user's server id, names, email, pin, profile picture and thumbnail as named
     * extras to the certifications screen.
     */
    private void openCertification(){
        Intent certificationIntent = new Intent(Home.this, Certifications.class);
        certificationIntent.putExtra("servid", controller.getU().getServerid());
        certificationIntent.putExtra("firstname", controller.getU().getFirstname());
        certificationIntent.putExtra("lastname", controller.getU().getLastname());
        certificationIntent.putExtra("email", controller.getU().getEmail());
        certificationIntent.putExtra("dermpin", controller.getU().getDermpin());
        certificationIntent.putExtra("profilepix", controller.getU().getProfilepix());
        certificationIntent.putExtra("thumbnail", controller.getU().getThumbnail());
        startActivity(certificationIntent);
    }

    private void openProfileSettings() {
        Intent settingsIntent = new Intent(this, ProfileSettings.class);
        startActivity(settingsIntent);
    }

    private void openAutoResponder() {
        Intent autoResponder = new Intent(this, AutoResponder.class);
        startActivity(autoResponder);
    }

    private void openRequest(){
        Intent resIntent = new Intent(this, Requests.class);
        startActivity(resIntent);
    }

    private void openInvoices() {
        Intent invoiceIntent = new Intent(Home.this, InvoiceRecord.class);
        startActivity(invoiceIntent);
    }

    private void openManageSubscriptions() {
        Intent subscriptionIntent = new Intent(Home.this,
                ManageSubscriptions.class);
        startActivity(subscriptionIntent);
    }

    private void openTransfers() {
        Intent transfers = new Intent(Home.this,
                Transfers.class);
        startActivity(transfers);
    }

    private void openVOffice(){
        Intent office = new Intent(this, OfficeSettings.class);
        startActivity(office);
    }

    private void openBankAccount(){
        Intent bankIntent = new Intent(this, BankAccount.class);
        startActivity(bankIntent);
    }

    /**
     * Repeats the activation check so launch intents are gated as well as the drawer; an inactive
     * account gets the alert and no screen.
     */
    private void openRequestPayout(){
        if(verifyAccountActivation()){
            Intent reqPayoutIntent = new Intent(Home.this, RequestPayout.class);
            startActivity(reqPayoutIntent);
        }
    }

    /**
     * Returns true for an activated user. Otherwise it shows an alert with only a close button and
     * returns false; both popup callbacks just dismiss it, so callers must stop on false.
     */
    private boolean verifyAccountActivation(){
        if(!controller.getU().isActivated()){
            UIUtils.showAlert(this, getString(R.string.account_activation),
                    getString(R.string.restricted_inactive),
                    UIUtils.OPTION.OPTION_NEGATIVE, "", getString(R.string.close),
                    new OnUIUtilsPositiveNegativePopupListener() {
                @Override
                public void onPositiveClick(boolean result, PopupWindow popupWindow) {
                    popupWindow.dismiss();
                }

                @Override
                public void onNegativeClick(boolean result, PopupWindow popupWindow) {
                    popupWindow.dismiss();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Asks for confirmation first. On confirm it shows the non-cancelable progress dialog, tells
     * the service it is no longer bound, dismisses the prompt and starts logOut. Cancel only
     * dismisses the prompt.
     */
    private void attemptLogout() {
        //display a prompt
        UIUtils.showAlert(this, getString(R.string.action_logout),
                getString(R.string.confirm_logout), UIUtils.OPTION.OPTION_POSITIVE_NEGATIVE,
                getString(R.string.log_me_out), getString(R.string.cancel), new OnUIUtilsPositiveNegativePopupListener() {
            @Override
            public void onPositiveClick(boolean result, PopupWindow popupWindow) {
                dialog.setMessage(getString(R.string.loging_out_please_wait));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                mdermservice.setBounded(false);
                popupWindow.dismiss();
                logOut();
            }

            @Override
            public void onNegativeClick(boolean result, PopupWindow popupWindow) {
                popupWindow.dismiss();
            }
        });
    }

    public void displaytoast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Calls the account logout off the main thread. A null response and a false status both
     * dismiss the progress dialog and show the same toast, leaving this screen open. On success
     * the sign-in screen starts with CLEAR_TASK and NEW_TASK so the existing back stack is
     * dropped, then the service is disconnected and this activity finishes.
     */
    private void logOut() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(()->{
            ActionResponseModel actionResponseModel = account.logout();
            handler.post(()->{
                if(isFinishing()) return;
                if (actionResponseModel == null) {
                    dialog.dismiss();
                    displaytoast(getString(R.string.could_not_logout_atm));
                    return;
                }
                if (actionResponseModel.isStatus()) {
                    dialog.dismiss();
                    Intent loginIntent = new Intent(this, SignIn.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(loginIntent);
                    mdermservice.disconnect();
                    finish();
                } else {
                    dialog.dismiss();
                    displaytoast(getString(R.string.could_not_logout_atm));
                }
            });
        });
        executor.shutdown();
    }

    private void openConsultRecords(){
        Intent consultRecordIntent = new Intent(this, ConsultRecord.class);
        startActivity(consultRecordIntent);
    }

    /**
     * Opens the in-app web screen on the blog address, with the current username appended as a
     * query parameter.
     */
    private void openBlog(){
        Intent blogIntent = new Intent(this, web.class);
        blogIntent.putExtra("intent_url", "https://blog.clinic-app.example/?u=" + controller.getU().getUsername());
        startActivity(blogIntent);
    }

    /**
     * Long snackbar attached to the activity's content root, used for invoice and promo messages.
     */
    private void displaymessage(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setActionTextColor(Color.RED)
                .show();
    }

    /**
     * Fetches active plans from the server off the main thread. A null result leaves the previous
     * list and outline color untouched. Otherwise a non-empty list gives the avatar outline the
     * premium color, an empty one gives it grey, and the list is then passed to the view model.
     */
    private void syncActiveSubs() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
                List<SubscriptionPlanModel> subscriptionPlanModelList = subscriptionController
                        .getOnlineActiveSubscriptionPlans();
            handler.post(()->{
                if(isFinishing()) return;
                if (subscriptionPlanModelList == null) return;
                activeSubscriptions = subscriptionPlanModelList;
                if (!subscriptionPlanModelList.isEmpty()) {
                    profilePixOutline.setCardBackgroundColor(getResources()
                            .getColor(R.color.premium_subscription));
                } else {
                    profilePixOutline.setCardBackgroundColor(getResources().getColor(R.color.grey_400));
                }
                exploreViewModel.updateActiveSubscriptions(subscriptionPlanModelList);
            });
        });
        executorService.shutdown();
    }

    /**
     * Runs without a main-thread callback; nothing here uses the downloaded prescriptions.
     */
    private void syncPrescriptionRecord(){
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> prescriptionController.getOnlinePrescriptions());
        executorService.shutdown();
    }

    /**
     * Shows the locally stored plans first, so the outline color appears without waiting for the
     * network, then chains syncActiveSubs, whose result overwrites this one. A null offline list
     * returns early, so the online sync is not started from this path.
     */
    private void loadOfflineActiveSubs() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            List<SubscriptionPlanModel> subscriptionPlanModelList = subscriptionController
                    .getOfflineActiveSubscriptionPlan();
            handler.post(()->{
                if(isFinishing()) return;
                if (subscriptionPlanModelList == null) return;
                activeSubscriptions = subscriptionPlanModelList;
                if (!subscriptionPlanModelList.isEmpty()) {
                    profilePixOutline.setCardBackgroundColor(getResources()
                            .getColor(R.color.premium_subscription));
                } else {
                    profilePixOutline.setCardBackgroundColor(getResources().getColor(R.color.grey_400));
                }
                exploreViewModel.updateActiveSubscriptions(subscriptionPlanModelList);
                //Then sync subscriptions online
                syncActiveSubs();
            });
        });
        executorService.shutdown();
    }

    /**
     * Updates the header with the server balance when one is returned; a null balance keeps
     * whatever text is already shown, such as the "--" placeholder or the offline figure.
     */
    private void syncConsultCredits() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            Integer coinBalance = coinController.getCoinBalanceOnline();
            handler.post(() -> {
                if (coinBalance != null) {
                    txtCoinBalance.setText(String.format(getString(R.string.coins_nav_header_format),
                            new DecimalFormat("#,###").format(coinBalance)));
                }
            });
        });
        executorService.shutdown();
    }

    /**
     * Downloads consultations on a worker thread without a callback; sessioncontroller must
     * already exist, which holds only once doCreate has reached its creation.
     */
    private void syncConsultations() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> sessioncontroller.getOnlineConsultations());
        executorService.shutdown();
    }

    /**
     * Online counterpart of versionCheck. If the server's minimum supported version number exceeds
     * the fixed value 137, the update prompt opens and this activity finishes; for example, a
     * minimum of 138 triggers it and 137 does not. A null model changes nothing.
     */
    private void syncVersionControl() {
        ExecutorService executorService=Executors.newSingleThreadExecutor();
        Handler handler=new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            VersionModel versionModel = versioncontroller.getOnlineVersionModel();
            handler.post(()->{
                if(versionModel!=null){
                    if(137<versionModel.getMinimumsupportedversionnumber()){
                        Intent updateVersion=new Intent(this, UpdatePrompt.class);
                        startActivity(updateVersion);
                        finish();
                    }
                }
            });
        });
        executorService.shutdown();
    }

    /**
     * Pulls the profile from the server. A non-null user redraws the header through loadProfile
     * and is pushed to the view model; null leaves the screen as it was.
     */
    private void syncProfile() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            UserModel currentUser = controller.SyncProfileServer();
            handler.post(() -> {
                if (currentUser != null) {
                    loadProfile();
                    exploreViewModel.updateCurrentUser(currentUser);
                }
            });
        });
        executorService.shutdown();
    }

    /**
     * Background auto-response sync without a callback; like syncConsultations, it needs
     * sessioncontroller to be set.
     */
    private void syncAutoResponse() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> sessioncontroller.syncAutoResopnse());
        executorService.shutdown();
    }

    /**
     * Uploads locally stored BMI entries on a worker thread; only doCreate starts it.
     */
    private void syncOfflineBMIs(){
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> bmiController.syncOfflineBMIs());
        executorService.shutdown();
    }
    
    
    /**
     * Reads the stored version record first and starts the online check from the main-thread
     * callback, so the online request begins only after the local read. The same above-137 rule
     * applies to the stored record, so a local minimum above 137 opens the update prompt without
     * waiting for the server.
     */
    private void versionCheck() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            VersionModel offlineversionmodel = versioncontroller.getOfflineVersion();
            handler.post(() -> {
                syncVersionControl();
                if (offlineversionmodel != null) {
                    if (137 < offlineversionmodel.getMinimumsupportedversionnumber()) {
                        Intent updateVersion = new Intent(this, UpdatePrompt.class);
                        startActivity(updateVersion);
                        finish();
                    }
                }
            });
        });
        executorService.shutdown();
    }

    /**
     * Notes sync applies to doctors only; patients return before any executor is created.
     */
    private void syncMedicalNotes(){
        if(!account.getUser().isDoctor()) return;

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> medicalNotesController.getsyncnotes());
        executorService.shutdown();
    }

    /**
     * When the user's email is not verified, this opens the verification screen with the email
     * type, the address and the patient-home return target, finishes this activity and returns
     * false so doCreate and doResume stop. Verified users get true and nothing else happens.
     */
    private boolean verifyEmailCheck(){
        if(!controller.getU().isEmailVerified()){
            Intent verifyIntent = new Intent(this, VerifyAccount.class);
            verifyIntent.putExtra("intent_verify_account_type", DatabaseConstants.intent_verify_account_type_email);
            verifyIntent.putExtra("intent_verify_account_provider", controller.getU().getEmail());
            verifyIntent.putExtra(DatabaseConstants.intent_verify_account_return,
                    DatabaseConstants.intent_verify_account_return_patient_home);
            startActivity(verifyIntent);
            finish();
            return false;
        }else return true;
    }
}

/*
 * Drives the app end to end under Robolectric against the stub server that AppHost starts. Each
 * test signs in (or stays signed out) and launches screens through AppHost. It then checks which
 * activity or service the app starts next by reading the shadow application's queues. The private
 * helpers route links through AppLinkReciever, deliver a chat invoice as the service would, and
 * drain started activities. Those queues are consumed as they are read, so the order of calls to
 * started(), route(), follow() and getNextStartedActivity decides what each assertion sees.
 * WorkKeepingJobScheduler records enqueued work so a test can run it by hand.
 */
package com.jalteno;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.jalteno.controllers.AccountController;
import com.jalteno.db.DBAdapter;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.controllers.SessionController;
import com.jalteno.models.NarrateModel;
import com.jalteno.models.SessionMessageModel;
import com.jalteno.models.UserModel;
import com.jalteno.services.dermservice;
import com.jalteno.services.jobService;
import com.jalteno.views.AppLinkReciever;
import com.jalteno.views.web;
import com.jalteno.views2.BMIChecker;
import com.jalteno.views2.BankAccount;
import com.jalteno.views2.CoinRecord;
import com.jalteno.views2.BuyCoins;
import com.jalteno.views2.Home;
import com.jalteno.views2.Narrator;
import com.jalteno.views2.NewPassword;
import com.jalteno.views2.Notifications;
import com.jalteno.views2.PrescriptionRecord;
import com.jalteno.views2.Register;
import com.jalteno.views2.Requests;
import com.jalteno.views2.SessionChat;
import com.jalteno.views2.SignIn;
import com.jalteno.views2.SlideNarrator;
import com.jalteno.views2.Transfers;
import com.jalteno.views2.Tutorials;
import com.jalteno.views2.ViewInvoice;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tutorials, the in-app browser, deep links, push notifications and the background service. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Every shadowOf(app) query below reads the started activities, services and system managers
     * of this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tutorialsOfferTheRolesTutorialsAndShowTheirPages() {
        Activity home = AppHost.startSignedIn("emeka", "emeka-pass-4");
        // Draining what Home opened by itself on sign-in means the follow below catches the screen
        // the menu tap starts, not an earlier one.
        started();
        ((NavigationView) home.findViewById(R.id.nav_patient_view)).getMenu().performIdentifierAction(R.id.nav_tutorial, 0);
        Activity tutorials = AppHost.follow(2000);
        assertEquals(Tutorials.class, tutorials.getClass());
        // Signed in as a patient, only the patient's tutorial entries are visible; the doctor's
        // create-invoice entry stays hidden.
        assertTrue(tutorials.findViewById(R.id.pay_invoice_tutorial).isShown());
        assertFalse(tutorials.findViewById(R.id.create_invoice_tutorial).isShown());

        tutorials.findViewById(R.id.pay_invoice_tutorial).performClick();
        Activity narrator = AppHost.follow(2000);
        AppHost.settle(500);
        ViewPager pager = narrator.findViewById(R.id.pager);
        // One pager page per entry of the tutorial's string array, so the two counts must match.
        assertEquals(app.getResources().getStringArray(R.array.tutorial_pay_invoice).length, pager.getAdapter().getCount());
        // Opened from the tutorials list, the box is hidden; the in-chat test below expects the
        // same box to be shown.
        assertFalse(narrator.findViewById(R.id.ctv_dontshowagain).isShown());
        narrator.findViewById(R.id.btn_close).performClick();
        assertTrue(narrator.isFinishing());

        ArrayList<View> buyCoins = new ArrayList<>();
        // findViewsWithText matches views whose text contains the phrase, and the first match is
        // tapped.
        tutorials.getWindow().getDecorView().findViewsWithText(buyCoins, "How to buy coins", View.FIND_VIEWS_WITH_TEXT);
        buyCoins.get(0).performClick();
        // The tap's intent is only read here, not launched, so BuyCoins never runs in this test.
        assertEquals(BuyCoins.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inChatTutorialOpensUntilDontShowAgainIsTicked() {
        AppHost.startSignedIn("emeka", "emeka-pass-4");
        // The first invoice in the chat opens the in-chat tutorial; the returned intent is
        // launched by hand to reach its checkbox.
        Intent tutorial = invoiceArrives(9001L);
        assertEquals(SlideNarrator.class.getName(), tutorial.getComponent().getClassName());
        CheckBox dontShow = AppHost.launch(SlideNarrator.class, tutorial).findViewById(R.id.ctv_dontshowagain);
        assertTrue(dontShow.isShown());
        dontShow.performClick();
        // A second invoice, with a new server id so it counts as a new message, starts no activity
        // once the box is ticked.
        assertNull(invoiceArrives(9002L));
    }

    @Test
    public void payoutTutorialStoresItsOwnDontShowAgainAndKeepsItsPagesOnRotation() {
        AppHost.startSignedIn("dr.bayo", "bayo-pass-2");
        new AccountController(app).getNarateModel();
        // These extras pick the payout tutorial and the in-chat mode, which is the mode that shows
        // the don't-show-again box.
        ActivityController<SlideNarrator> narrator = Robolectric.buildActivity(SlideNarrator.class, new Intent(app, SlideNarrator.class)
                .putExtra("nasdsrate", "show_request_payout_tutorial").putExtra("narrate_inchat", true)).setup();
        AppHost.settle(500);
        narrator.get().findViewById(R.id.ctv_dontshowagain).performClick();
        // The model is read again after the tick: only the payout flag is cleared, and the
        // create-invoice flag keeps its true value.
        NarrateModel stored = new AccountController(app).getNarateModel();
        assertFalse(stored.isShowRequestPayoutTutorial());
        assertTrue(stored.isShowCreateInvoiceTutorial());
        // recreate destroys and rebuilds the activity as a rotation does; a drawable still in the
        // image view shows the pages came back.
        narrator.recreate();
        AppHost.settle(500);
        assertNotNull(((ImageView) narrator.get().findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void unsyncedHomeOpensNarratorWhichCloses() {
        AppHost.startSignedIn("dr.bayo", "bayo-pass-2");
        // No started() call here, so follow takes the first activity Home started on its own after
        // sign-in.
        Activity narrator = AppHost.follow(2000);
        assertEquals(Narrator.class, narrator.getClass());
        assertTrue(AppHost.texts(narrator).contains(app.getString(R.string.narrator_home)));
        narrator.findViewById(R.id.btn_close).performClick();
        assertTrue(narrator.isFinishing());
    }

    @Test
    public void blogOpensInTheInAppBrowser() {
        Activity home = AppHost.startSignedIn("emeka", "emeka-pass-4");
        started();
        ((NavigationView) home.findViewById(R.id.nav_patient_view)).getMenu().performIdentifierAction(R.id.nav_health_blog, 0);
        Activity browser = AppHost.follow(2000);
        assertEquals(web.class, browser.getClass());
        String url = shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
        // The WebView loads exactly the URL passed in the intent_url extra, and for the blog that
        // URL ends with the signed-in username.
        assertEquals(browser.getIntent().getStringExtra("intent_url"), url);
        assertTrue(url.endsWith("?u=emeka"));
    }

    @Test
    public void linksRouteToTheirScreensWhenSignedOut() {
        // Only the server is started; no one signs in, so every link here is routed for a
        // signed-out user.
        AppHost.server();
        Intent signUp = route("https://webapp.example/users/register?role=doctor");
        assertEquals(Register.class.getName(), signUp.getComponent().getClassName());
        // The role query parameter reaches Register through the registration_option_type extra.
        assertEquals("doctor", signUp.getStringExtra(DatabaseConstants.registration_option_type));
        assertEquals(NewPassword.class.getName(), route("https://webapp.example/users/user/reset-password?view=2&c=123456&email=a@b.example").getComponent().getClassName());
        Intent promo = route("app://com.jalteno/promo?c=first&p=Free");
        assertEquals(SignIn.class.getName(), promo.getComponent().getClassName());
        // The promo link still goes to SignIn, but it carries the promo action so the flow can
        // continue after sign-in.
        assertEquals(DatabaseConstants.intent_action_open_promo, promo.getAction());
        assertEquals(SignIn.class.getName(), route("app://com.jalteno/buy-credits").getComponent().getClassName());
    }

    @Test
    public void unknownLinkAndSignedOutDoctorLinkOpenTheWeb() {
        AppHost.server();
        // Both an unknown path and a doctor-only path, while signed out, go to the web screen with
        // the link passed on unchanged.
        for (String link : new String[]{"https://webapp.example/about", "https://webapp.example/users/docs/transfers"}) {
            Intent web = route(link);
            assertEquals(com.jalteno.views.web.class.getName(), web.getComponent().getClassName());
            assertEquals(link, web.getStringExtra("intent_url"));
        }
        assertEquals(com.jalteno.views.web.class.getName(), route("https://blog.webapp.example/skin-care").getComponent().getClassName());
        // route takes one started intent per link; an empty queue afterwards shows that each link
        // started exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void signedInPatientsUserLinksOpenTheirScreenThroughHome() {
        AppHost.startSignedIn("emeka", "emeka-pass-4");
        started();
        assertEquals(BMIChecker.class.getName(), throughHome("https://webapp.example/users/user/bmi"));
        assertEquals(CoinRecord.class.getName(), throughHome("https://webapp.example/users/user/coin-records"));
    }

    @Test
    public void signedInLinksOpenTheirScreenThroughHome() {
        AppHost.startSignedIn("dr.ada", "ada-pass-1");
        started();
        // The query parameter view=bank-account selects BankAccount among the doctor's profile
        // screens.
        assertEquals(BankAccount.class.getName(), throughHome("https://webapp.example/users/docs/profile?view=bank-account"));
        assertEquals(PrescriptionRecord.class.getName(), throughHome("app://com.jalteno/prescriptions"));
        // The session link starts Home itself; Home then selects the session tab instead of
        // opening another screen.
        Home home = AppHost.launch(Home.class, route("https://webapp.example/users/docs/session"));
        AppHost.settle(500);
        assertEquals(R.id.session, ((BottomNavigationView) home.findViewById(R.id.BottomNavigation)).getSelectedItemId());
    }

    @Test
    public void receivedPushIsStyledStoredAndListed() throws Exception {
        AppHost.server();
        // AppHost.startService must run before this class's newProcess, so that the cleared
        // JobIntentService map is rebuilt for this test's application.
        AppHost.startService();
        newProcess();
        new AccountController(app).login("emeka", "emeka-pass-4");
        // The push arrives with id 4101; the app posts it under the same id, with its own small
        // icon, and queues one job for jobService.
        OneSignal.receiveNotification(app, 4101, "Voucher", "You have a voucher", new JSONObject()
                .put("type", "voucher").put("voucher", "V-4101"));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4101);
        assertEquals(R.drawable.jalteno_logo, shown.getSmallIcon().getResId());
        assertEquals(jobService.class.getName(), pendingJob().getService().getClassName());
        Activity list = AppHost.launch(Notifications.class, new Intent(app, Notifications.class));
        AppHost.settle(500);
        assertTrue(AppHost.texts(list).contains("You have a voucher"));
        // a tapped row shows at once that it has been read
        RecyclerView rows = list.findViewById(R.id.recycleView);
        rows.getChildAt(0).findViewById(R.id.notification_layout).performClick();
        AppHost.settle(500);
        assertEquals(R.drawable.notification_read_el,
                shadowOf(rows.getChildAt(0).findViewById(R.id.im_read_status).getBackground()).getCreatedFromResId());
    }

    @Test
    public void tappedPushOpensTheScreenOfItsType() throws Exception {
        AppHost.server();
        new AccountController(app).login("emeka", "emeka-pass-4");
        JSONObject from = new JSONObject("{id:1,firstname:Ada,lastname:Obi,role:doctor,dermpin:'',profilepix:'',"
                + "username:'dr.ada',thumbnail:'',field:general,coincost:10,previous_cost:10,promo_running:false,"
                + "is_activated:true,is_phone_number_verified:true,is_email_verified:true,rating:5}");
        // Each row pairs a push type with the activity a tap should start; null means the tap must
        // start nothing.
        Object[][] routes = {
                {"new_request", Requests.class}, {"voucher", BuyCoins.class}, {"web_url", web.class},
                {"new_message", SessionChat.class}, {"pending_transfer_paid", Transfers.class},
                {"update_bank_account", BankAccount.class}, {"video_call", null},
                {"session_invoice_paid", ViewInvoice.class}, {"request_response_successfull", Home.class},
                {"consultation_fee_paid", SessionChat.class}, {"no_such_type", null}};
        for (Object[] route : routes) {
            // Clearing before each tap means next is either this tap's activity or null.
            shadowOf(app).clearNextStartedActivities();
            // One payload carries every field any of the types reads (voucher, url, from, data,
            // invoiceid), so each type finds what it needs.
            OneSignal.clickNotification(4200, "t", "b", new JSONObject().put("type", route[0]).put("voucher", "V")
                    .put("url", "https://webapp.example/").put("from", from).put("data", new JSONObject()).put("invoiceid", 5));
            Intent next = shadowOf(app).getNextStartedActivity();
            // The type is the assertion message, so a failure names the push type that routed
            // wrongly.
            assertEquals((String) route[0], route[1] == null ? null : ((Class<?>) route[1]).getName(),
                    next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void bootSetsUpPushTaps() throws Exception {
        // The user is written straight into the local database, with no sign-in through the
        // server, as a device restarting with a stored user would have.
        new DBAdapter(app).user(new UserModel("Emeka", "Eze", "user", "", 4, "", "emeka", "", 1,
                System.currentTimeMillis(), 1, "", 1, ""), false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the boot receiver's work run before the tap arrives.
        AppHost.settle(200);
        OneSignal.clickNotification(4300, "t", "b", new JSONObject().put("type", "new_request"));
        assertEquals(Requests.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = WorkKeepingJobScheduler.class)
    public void alarmQueuesWorkThatStartsTheService() throws Exception {
        AppHost.startService();
        newProcess();
        // Cleared so that getNextStartedService at the end returns the service started by the work
        // item and not the one startService left.
        shadowOf(app).clearStartedServices();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // Starting the service set a repeating alarm every fifteen minutes.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        // The list is static and outlives tests, so it is emptied before the alarm fires.
        WorkKeepingJobScheduler.work.clear();
        // Firing the alarm's PendingIntent is what enqueues the work that the shadow records.
        alarm.operation.send();
        AppHost.settle(200);
        assertEquals(jobService.class.getName(), pendingJob().getService().getClassName());
        // The first recorded work item is handed to a newly created jobService, as the scheduler
        // would when the job starts.
        runWork(Robolectric.buildService(jobService.class).create().get(), WorkKeepingJobScheduler.work.get(0).getIntent());
        assertEquals(dermservice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceConnectsOnceAUserIsStoredAndAfterADrop() {
        // A unique name per run keeps this account and its hub connections apart from earlier runs
        // on the same server.
        String username = "hub" + System.nanoTime();
        AccountController account = new AccountController(app);
        AppHost.server();
        assertTrue(account.createaccount("Hub", "User", username, "hub-pass", username + "@mail.example", "female",
                "1990-01-01", "user").isStatus());
        AppHost.startService();
        AppHost.settle(1000);
        // With no user stored yet, the service has not connected, so no connection is there to
        // drop.
        assertEquals(0, AppHost.server().dropHub(username));
        account.login(username, "hub-pass");
        // The first wait sees the connection made after sign-in and drops it; the second proves
        // the service connects again after the drop.
        assertTrue(awaitHub(username, 20000));
        assertTrue(awaitHub(username, 30000));
    }

    /** Opens the chat with dr.ada, and delivers an invoice from her as the service does; returns what the chat started. */
    private Intent invoiceArrives(long serverId) {
        // The doctor's server id is 7, the same id passed to the chat as servid and to the
        // broadcast as convid.
        UserModel ada = new UserModel("Ada", "Obi", "doctor", "", 7, "", "dr.ada", "", 0, System.currentTimeMillis(), 7, "", 0, "");
        // The invoice is stored locally under the given server id before the chat opens, so the
        // broadcast below finds a stored message.
        new SessionController(app).storemessageoffline(new SessionMessageModel(-1, "Invoice", serverId,
                System.currentTimeMillis(), null, null, null, null, UUID.randomUUID().toString(), null, "derm/txt",
                null, null, null, null, 0, 0, 3, "invoice", 7L, "dr.ada", 0, null, 0), ada);
        AppHost.launch(SessionChat.class, new Intent(app, SessionChat.class).putExtra("servid", 7)
                .putExtra("username", "dr.ada").putExtra("name", "Ada Obi").putExtra("rolename", "doctor"));
        AppHost.settle(500);
        // Drains what the chat started on opening, so the return value is only what the new
        // message started.
        started();
        // The broadcast carries the message's server id and the conversation id, as the service
        // sends them; a null return means nothing was started.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dsafrdad_newmessage")
                .putExtra("servid", serverId).putExtra("convid", 7L));
        AppHost.settle(300);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits for the user's connections to the hub, and drops them. */
    private static boolean awaitHub(String username, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Returns at the first poll where dropHub reports at least one connection dropped.
            if (AppHost.server().dropHub(username) > 0) return true;
            AppHost.settle(250);
        }
        return false;
    }

    /** Starts AppLinkReciever as the host does for a link, and returns what it started. */
    private Intent route(String link) {
        // Clearing first makes the returned intent the one the receiver started for this link.
        shadowOf(app).clearNextStartedActivities();
        Activity receiver = AppHost.launch(AppLinkReciever.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The receiver closes itself once it has routed the link.
        assertTrue(receiver.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    /** Routes a link to Home, starts Home with it, and returns the class of the last screen Home started. */
    private String throughHome(String link) {
        Intent toHome = route(link);
        assertEquals(Home.class.getName(), toHome.getComponent().getClassName());
        AppHost.launch(Home.class, toHome);
        AppHost.settle(500);
        List<String> opened = started();
        // Home may open other screens first, so the last-started one is taken as the screen the
        // link asked for.
        return opened.get(opened.size() - 1);
    }

    /** The classes of the activities started since the last call, in the order they were started. */
    private List<String> started() {
        List<String> out = new ArrayList<>();
        // Each intent is inserted at the front, so the list ends with the intent
        // getNextStartedActivity returned first.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) out.add(0, i.getComponent().getClassName());
        return out;
    }

    /** JobIntentService keeps each job's scheduler in a static map: a new process starts without it. */
    private static void newProcess() throws Exception {
        // Clearing the static map makes the next enqueue build its scheduler entry again against
        // the current application.
        Field queues = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        queues.setAccessible(true);
        ((Map<?, ?>) queues.get(null)).clear();
    }

    private JobInfo pendingJob() {
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // Exactly one pending job is expected; a second job would fail here before the service
        // class is checked.
        assertEquals(1, jobs.size());
        return jobs.get(0);
    }

    /** Runs a queued work item as the job scheduler would once the job starts. */
    private static void runWork(JobIntentService service, Intent work) throws Exception {
        // onHandleWork is protected, so reflection calls the subclass's own override directly on
        // the test thread.
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, work);
    }

    /** The host's job scheduler, which also keeps the work items enqueued with a job. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static and shared by every test that uses this shadow; the alarm test empties it before
         * use.
         */
        static final List<JobWorkItem> work = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The item is recorded first, then handed to the usual shadow, so pending-job checks
            // still see the job.
            work.add(item);
            return super.enqueue(job, item);
        }
    }
}

/*
 * Runs the app's coin, invoice, subscription and payout screens under Robolectric against
 * AppHost's test server, signing up a fresh user in each test. signUp goes through
 * AccountController and leaves that user signed in locally; start then signs in through the app to
 * Home, and open, followTo and AppHost.follow step from screen to screen. A card payment succeeds
 * only when the test has first marked the charge's reference paid on the server and told the
 * Paystack SDK to succeed that charge, which payByCard does before pressing Pay. Results are read
 * both from screen text and from the controllers' local and online balances.
 */
package com.jalteno;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.jalteno.controllers.AccountController;
import com.jalteno.controllers.CoinController;
import com.jalteno.controllers.GatewayController;
import com.jalteno.controllers.SessionController;
import com.jalteno.controllers.SubscriptionController;
import com.jalteno.controllers.TransactionController;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.BankAccountModel;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.models.SubscriptionPlanModel;
import com.jalteno.models.UserModel;
import com.jalteno.views2.BuyCoins;
import com.jalteno.views2.InvoiceRecord;
import com.jalteno.views2.MakePayment;
import com.jalteno.views2.ManageSubscriptions;
import com.jalteno.views2.Transfers;
import com.jalteno.views2.ViewInvoice;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import co.paystack.android.PaystackSdk;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Coins, payments, invoices, subscriptions and payouts, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    /**
     * The application context, shared by every controller and DBAdapter the tests build.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Registers and verifies a new user, and signs in as that user through the app's controller. */
    private UserModel signUp(String role) {
        AppHost.server();
        // The name is the role's first letter plus the first eight characters of a random UUID;
        // the email and the "pass-" password are built from it, and start relies on that same
        // password pattern.
        String name = role.charAt(0) + UUID.randomUUID().toString().substring(0, 8), email = name + "@example.com";
        AccountController account = new AccountController(context);
        assertTrue(account.createaccount("Test", "User", name, "pass-" + name, email, "female", "1990-01-01", role).isStatus());
        assertTrue(account.sendOTP(email, AccountController.VERIFY_ACCOUNT_TYPE.EMAIL).isStatus());
        // The code is read back from the test server with lastCode, so this check has to follow
        // sendOTP directly.
        assertTrue(account.checkOTP(email, AccountController.VERIFY_ACCOUNT_TYPE.EMAIL, AppHost.server().lastCode()).isStatus());
        // Only doctor accounts are activated on the server, and that happens before the login.
        if (role.equals("doctor")) AppHost.server().activate(name, true);
        assertTrue(new AccountController(context).login(name, "pass-" + name).getResponseModel().isStatus());
        // Returns the user the login stored locally; consultRecordListsConsultations signs up the
        // doctor first and the user last so that the user is the one signed in.
        return new DBAdapter(context).getuser();
    }

    private static Activity start(UserModel user) {
        return AppHost.startSignedIn(user.getUsername(), "pass-" + user.getUsername());
    }

    /** Picks an item of Home's drawer and follows the screen it opens. */
    private static Activity open(Activity home, int item) {
        // The cast below requires Home to implement the drawer's listener; findItem returns null
        // until the menu holds the item, so the item is awaited first, and the next screen is
        // whatever AppHost.follow returns within 3000 ms.
        NavigationView nav = home.findViewById(R.id.nav_patient_view);
        waitFor(() -> nav.getMenu().findItem(item) != null);
        ((NavigationView.OnNavigationItemSelectedListener) home).onNavigationItemSelected(nav.getMenu().findItem(item));
        return AppHost.follow(3000);
    }

    /** Follows the screens the app starts, past any tutorial, up to one of this class. */
    private static Activity followTo(Class<? extends Activity> cls) {
        Activity next;
        // Steps screen by screen past any others, such as a tutorial; the result is null if the
        // chain ends before a screen of the class appears.
        do {
            next = AppHost.follow(3000);
        } while (next != null && !cls.isInstance(next));
        return next;
    }

    private static void waitFor(BooleanSupplier ready) {
        // Up to 200 rounds of 50 ms, about ten seconds; it returns quietly on timeout, so callers
        // check the condition again themselves, as shows does.
        for (int i = 0; i < 200 && !ready.getAsBoolean(); i++) AppHost.settle(50);
    }

    /** Whether the screen shows the text, once its background work has had up to ten seconds. */
    private static boolean shows(Activity activity, String text) {
        waitFor(() -> AppHost.texts(activity).contains(text));
        return AppHost.texts(activity).contains(text);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id, long settleMs) {
        activity.findViewById(id).performClick();
        AppHost.settle(settleMs);
    }

    /** Taps the bundle at this place in BuyCoins' list. */
    private static void clickBundle(Activity buy, int index) {
        ViewGroup list = buy.findViewById(R.id.purchase_list);
        // Waits until the list holds more than index rows, so index 2 needs three rows.
        waitFor(() -> list.getChildCount() > index);
        list.getChildAt(index).findViewById(R.id.card).performClick();
        AppHost.settle(500);
    }

    /** Taps a button of the popup the screen shows (UIUtils.showAlert), once it is up. */
    private static void clickPopup(int buttonId) {
        // The popup is the application's latest popup window, looked up on the application's
        // shadow rather than on the activity.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(buttonId).performClick();
        AppHost.settle(300);
    }

    /** Fills the card form of MakePayment and presses Pay. */
    private static void enterCardAndPay(Activity payment) {
        // A non-empty amount means the invoice has loaded, so the form is filled only after that.
        waitFor(() -> ((TextView) payment.findViewById(R.id.txt_amount)).length() > 0);
        type(payment, R.id.card_name, "Test User");
        type(payment, R.id.card_number, "4084084084084081");
        type(payment, R.id.cvv, "408");
        type(payment, R.id.expiry_date, "1299");
        // The form formats the four expiry digits itself, turning 1299 into 12/99.
        assertEquals("12/99", ((TextView) payment.findViewById(R.id.expiry_date)).getText().toString());
        click(payment, R.id.btn_pay, 500);
    }

    /** Pays MakePayment's invoice: the test sets the gateway's next charge and the server's record paid. */
    private void payByCard(Activity payment) {
        // -1 when the extra is missing.
        long invoiceId = payment.getIntent().getLongExtra("invoiceid", -1);
        // The reference that the charge will use is the gateway's access code for this invoice,
        // fetched as the signed-in user.
        String reference = new GatewayController(context, new DBAdapter(context).getuser()).fetchAccessCode(invoiceId).getAccessCode();
        AppHost.server().markPaid(reference);
        // Both setup steps come before Pay; without them the charge fails, as
        // unpaidCardChargeShowsTheErrorAndLeavesTheInvoiceUnpaid shows.
        PaystackSdk.succeedNextChargeForTest(reference);
        enterCardAndPay(payment);
        // The success popup's close button ends the screen, which the next line checks.
        clickPopup(R.id.button_close);
        assertTrue(payment.isFinishing());
    }

    /** Hands the finished screen's result to the screen that started it, as Android does. */
    private static void returnResult(Activity caller, Activity finished) {
        // The caller receives the finished screen's starting intent, result code and result intent
        // through its shadow, and then gets 1500 ms for its follow-up work.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppHost.settle(1500);
    }

    /** A doctor's own device sends an invoice for a skin test through the hub. */
    private void sendInvoice(String doctor, String password, String to) throws Exception {
        // Acts as the doctor's own device over SignalR, outside the app's controllers.
        HubConnection hub = new HubConnection(context.getString(R.string.api_url));
        hub.setCredentials(request -> {
            request.addHeader("u", doctor);
            // The AUTHORIZATION value is the Base64 of "username:password" encoded as UTF-8.
            request.addHeader("AUTHORIZATION", Base64.getEncoder().encodeToString((doctor + ":" + password).getBytes(StandardCharsets.UTF_8)));
        });
        HubProxy proxy = hub.createHubProxy(context.getString(R.string.derm_api_hub));
        // Each get() blocks, here until the connection is up and below until the invoke completes,
        // so the invoice has been sent by the time this method returns.
        hub.start(new ServerSentEventsTransport(hub.getLogger())).get();
        // One item at price 3000 and quantity 1, cost 3000, which the invoice screens show as NGN
        // 3,000.00; the last argument is a fresh UUID string.
        proxy.invoke("sendinvoice", Map.of("recieveusername", to, "currency", "NGN", "terms", "",
                "items", List.of(Map.of("itemname", "Skin test", "itemdescription", "Patch test", "price", 3000, "qty", 1, "cost", 3000))),
                UUID.randomUUID().toString()).get();
        hub.stop();
    }

    @Test
    public void homeAndCoinRecordShowTheBalanceAndRecordsByMonth() {
        UserModel me = signUp("user");
        // HEALTH5 is expected to credit 5 coins, which both the drawer header and the records
        // screen must show.
        assertEquals("success", new CoinController(context).redeemVoucher("HEALTH5").getResponse());
        Activity home = start(me);
        Activity records = open(home, R.id.nav_coin_record);
        NavigationView nav = home.findViewById(R.id.nav_patient_view);
        assertEquals("5 coins", ((TextView) nav.getHeaderView(0).findViewById(R.id.txt_coin_count)).getText().toString());
        assertTrue(shows(records, "Voucher HEALTH5"));
        String texts = AppHost.texts(records);
        assertTrue(texts.contains("5 coins"));
        // The records sit under a heading for the current month, with the full month name and the
        // year.
        assertTrue(texts.contains(new SimpleDateFormat("MMMM yyyy").format(new Date())));
    }

    @Test
    public void playBundleAnswersUnpaidUntilATestSetPurchaseIsVerified() {
        UserModel me = signUp("user");
        // The installer is set to the Play Store's package before Home starts; tapping bundle 2
        // then ends in a pending-purchase alert and the balance stays at 0.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        Activity buy = open(start(me), R.id.nav_buy_coins);
        assertTrue(shows(buy, "coins_10 - "));
        clickBundle(buy, 2);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        TextView alert = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_message);
        assertEquals("Your purchase of coins_10 is pending", alert.getText().toString());
        assertTrue(AppHost.texts(buy).contains("0 coins"));

        // The token is marked paid on the server before the purchase is delivered, and only then
        // is the balance expected to reach 10.
        String token = "play-" + UUID.randomUUID();
        AppHost.server().markPaid(token);
        BillingClient.deliverPurchaseForTest(new Purchase("GPA.1", context.getPackageName(), Collections.singletonList("coins_10"),
                System.currentTimeMillis(), token, Purchase.PurchaseState.PURCHASED));
        assertTrue(shows(buy, "10 coins"));
        assertEquals(10, new CoinController(context).getCoinBalance());
    }

    @Test
    public void invoiceBundleIsPaidByCardAndCreditsItsCoins() {
        UserModel me = signUp("user");
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        Activity buy = open(start(me), R.id.nav_buy_coins);
        // Bundle 0, unlike bundle 2, leads on to MakePayment with an invoice.
        clickBundle(buy, 0);
        Activity payment = followTo(MakePayment.class);
        payByCard(payment);
        // The local copy of the invoice is already paid before the result reaches BuyCoins.
        assertTrue(new SessionController(context).getofflineinvoice(payment.getIntent().getLongExtra("invoiceid", -1)).getispaid());
        returnResult(buy, payment);
        assertTrue(shows(buy, "10 coins"));
        // After the result is handed back, 10 coins online and one local transaction record are
        // expected.
        assertEquals(Integer.valueOf(10), new CoinController(context).getCoinBalanceOnline());
        assertEquals(1, new TransactionController(context).getofflinetransactions().size());
    }

    @Test
    public void voucherRedeemsAndAWrongCodeShowsTheServersMessage() {
        UserModel me = signUp("user");
        Activity buy = open(start(me), R.id.nav_buy_coins);
        assertTrue(shows(buy, "0 coins"));
        // Redeemed from BuyCoins' own voucher field, which should give 10 coins.
        type(buy, R.id.txt_voucher, "WELCOME10");
        click(buy, R.id.btn_redeem_voucher, 0);
        assertTrue(shows(buy, "10 coins"));

        ((BuyCoins) buy).openVoucher(null);
        Activity redeem = AppHost.follow(3000);
        type(redeem, R.id.txt_voucher, "NOT-A-CODE");
        click(redeem, R.id.button_redeem, 0);
        assertTrue(shows(redeem, context.getString(R.string.invalid_voucher)));
        assertEquals(context.getString(R.string.invalid_voucher), ((TextView) redeem.findViewById(R.id.tv_message)).getText().toString());
        assertEquals(10, new CoinController(context).getCoinBalance());
    }

    @Test
    public void unpaidCardChargeShowsTheErrorAndLeavesTheInvoiceUnpaid() {
        UserModel me = signUp("user");
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        Activity buy = open(start(me), R.id.nav_buy_coins);
        clickBundle(buy, 0);
        Activity payment = followTo(MakePayment.class);
        // No markPaid or succeedNextChargeForTest here, so the charge should fail with a toast
        // mentioning "not available", the form still visible and the screen still open.
        enterCardAndPay(payment);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not available"));
        assertEquals(View.VISIBLE, payment.findViewById(R.id.content).getVisibility());
        assertFalse(payment.isFinishing());
        assertEquals(Integer.valueOf(0), new CoinController(context).getCoinBalanceOnline());
    }

    @Test
    public void unknownBundleIsRefused() {
        signUp("user");
        CoinController coins = new CoinController(context);
        // The server has no bundle 999, and its message is passed through unchanged.
        assertEquals("No such coin bundle", coins.prepareSubscription(999).getResponseModel().getMessage());
    }

    @Test
    public void doctorsInvoiceIsListedShownAndPaid() throws Exception {
        UserModel me = signUp("user");
        // The hub is signed into as dr.bayo, and the invoice for 3000 goes to the new user.
        sendInvoice("dr.bayo", "bayo-pass-2", me.getUsername());

        InvoiceRecord list = (InvoiceRecord) open(start(me), R.id.nav_invoices);
        assertTrue(shows(list, "NGN 3,000.00"));
        // Opens the first locally stored invoice, the one just sent.
        list.onInvoiceClicked(new SessionController(context).getofflineinvoices().get(0));
        // Built through an ActivityController from the next started intent, so the test can drive
        // its lifecycle later.
        ActivityController<ViewInvoice> shown = Robolectric.buildActivity(ViewInvoice.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Activity view = shown.get();
        assertTrue(shows(view, "Skin test"));
        assertTrue(AppHost.texts(view).contains("NGN 3,000.00"));

        click(view, R.id.btn_paynow, 0);
        payByCard(followTo(MakePayment.class));
        // Back from paying, the invoice screen goes through stop, restart and resume, after which
        // its pay button is expected to be gone.
        shown.pause().stop().restart().start().resume();
        waitFor(() -> view.findViewById(R.id.btn_paynow).getVisibility() == View.GONE);
        assertEquals(View.GONE, view.findViewById(R.id.btn_paynow).getVisibility());
        assertEquals(1, new TransactionController(context).getofflinetransactions().size());
    }

    @Test
    public void invoicePaidPushOpensThatInvoice() throws Exception {
        UserModel doctor = signUp("doctor");
        // The doctor sends an invoice to the user emeka and then opens the app.
        sendInvoice(doctor.getUsername(), "pass-" + doctor.getUsername(), "emeka");
        start(doctor);
        // The id of the first invoice held on the doctor's side.
        long id = new SessionController(context).getinvoices().get(0).getInvid();
        // Tapping a push of type session_invoice_paid that carries this id must open a screen
        // showing "#" followed by the id.
        OneSignal.clickNotification(7, "Invoice paid", "", new JSONObject().put("type", "session_invoice_paid").put("invoiceid", id));
        assertTrue(shows(AppHost.follow(3000), "#" + id));
    }

    @Test
    public void consultRecordListsConsultations() {
        UserModel doctor = signUp("doctor");
        UserModel me = signUp("user");
        CoinController coins = new CoinController(context);
        coins.redeemVoucher("WELCOME10");
        // The signed-in user buys a consultation with this doctor, using the coins from WELCOME10.
        assertTrue(coins.buyConsultation(new SessionThreadModel(-1, "Test", 0L, 0, doctor.getServerid(), "User", "",
                doctor.getUsername(), 0L, "", 0L, "", "doctor", 10)).isStatus());
        Activity records = open(start(me), R.id.nav_consult_records);
        // Each record shows today's day and month followed by " at ".
        assertTrue(shows(records, new SimpleDateFormat("d MMMM").format(new Date()) + " at "));
    }

    @Test
    public void subscribingPaysTheInvoiceAndCancelCancels() {
        UserModel me = signUp("user");
        ManageSubscriptions subs = (ManageSubscriptions) open(start(me), R.id.nav_manage_subscriptions);
        assertTrue(shows(subs, "Video calls with doctors"));
        assertTrue(AppHost.texts(subs).contains("Premium Monthly"));

        // The plan with server id 1, read from the locally stored list that the screen has just
        // loaded.
        SubscriptionPlanModel monthly = new SubscriptionController(context).getAllOfflineAvailableSubscriptions().stream()
                .filter(p -> p.getServerId() == 1).findFirst().get();
        subs.onSubscribeClick(monthly, 0);
        Activity payment = followTo(MakePayment.class);
        payByCard(payment);
        returnResult(subs, payment);
        // The subscriptions screen itself should finish with RESULT_OK once the payment result
        // reaches it.
        assertEquals(Activity.RESULT_OK, shadowOf(subs).getResultCode());
        List<SubscriptionPlanModel> active = new SubscriptionController(context).getOnlineActiveSubscriptionPlans();
        assertEquals(1, active.size());

        // Cancelling goes through the confirm popup; afterwards the plan stays in the active list
        // but is marked cancelled.
        subs.onUnsubscribeClick(monthly, 0);
        clickPopup(R.id.button_confirm);
        SubscriptionController plans = new SubscriptionController(context);
        waitFor(() -> plans.getOnlineActiveSubscriptionPlans().get(0).isCancelled());
        assertTrue(plans.getOnlineActiveSubscriptionPlans().get(0).isCancelled());
    }

    @Test
    public void subscriptionIsActiveUntilItsExpiry() throws Exception {
        signUp("user");
        SubscriptionController subs = new SubscriptionController(context);
        // Fills the local plan list from the server before a plan is taken from it.
        subs.getAllAvailableSubscriptionOptions();
        SubscriptionPlanModel plan = subs.getAllOfflineAvailableSubscriptions().get(0);
        DBAdapter db = new DBAdapter(context);
        db.open();
        // An expiry one minute ahead makes the plan active; saving the same plan again with an
        // expiry one minute behind is expected to bring the count from 1 to 0.
        plan.setExpiryDate(System.currentTimeMillis() + 60000);
        db.saveSubscription(plan, true);
        assertEquals(1, subs.getOfflineActiveSubscriptionPlan().size());
        plan.setExpiryDate(System.currentTimeMillis() - 60000);
        db.saveSubscription(plan, true);
        assertEquals(0, subs.getOfflineActiveSubscriptionPlan().size());
    }

    /** A doctor with 10 coins and a bank account, signed in up to Home. */
    private Activity startPayingDoctor() {
        UserModel doctor = signUp("doctor");
        // Ten coins from WELCOME10, with bank details added before Home starts.
        new CoinController(context).redeemVoucher("WELCOME10");
        assertTrue(new AccountController(context).updatebankdetails(new BankAccountModel("Test User", "2233445566", "Test Bank", "058",
                0L, 0L, -1)).isStatus());
        return start(doctor);
    }

    @Test
    public void payoutDebitsTheCoinsAndOpensTransfers() {
        Activity payout = open(startPayingDoctor(), R.id.nav_request_payout);
        // The payout screen should show N90 and a balance of 10 before any input.
        assertTrue(shows(payout, "N90"));
        assertEquals("10", ((TextView) payout.findViewById(R.id.txt_coin_count)).getText().toString());
        type(payout, R.id.txt_amount, "4");
        // Pays out 4 of the 10 coins; after the confirm, Transfers should show 360 and the local
        // balance 10 − 4 = 6.
        click(payout, R.id.button_payout, 0);
        clickPopup(R.id.button_confirm);
        Activity transfers = followTo(Transfers.class);
        assertTrue(shows(transfers, "360"));
        assertEquals(6, new CoinController(context).getCoinBalance());
    }

    @Test
    public void payoutAboveTheBalanceIsRefused() {
        Activity payout = open(startPayingDoctor(), R.id.nav_request_payout);
        assertTrue(shows(payout, "N90"));
        type(payout, R.id.txt_amount, "11");
        // 11 is more than the balance of 10, so within 500 ms an insufficient_coins toast is
        // expected, and the online balance stays at 10.
        click(payout, R.id.button_payout, 500);
        assertEquals(context.getString(R.string.insufficient_coins), ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(10), new CoinController(context).getCoinBalanceOnline());
    }
}

/*
 * Takes card details from the user and pays one stored invoice through the Paystack SDK, then
 * confirms the payment with the app's own server. onCreate reads the invoice id and
 * loadOfflineAccountUser builds the controllers and loads the invoice on a worker thread, then
 * posts doCreate to bind the views on the main thread. A tap on pay runs validateCardForm to build
 * the card, then startAFreshCharge and fetchAccessCode get a server access code, chargeCard hands
 * the charge to Paystack, and verifyOnServer checks the reference. The fields card, charge, inv
 * and the controllers are shared across these steps, so doCreate must finish before any payment
 * step runs.
 */
package com.jalteno.views2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.paystack.android.Paystack;
import co.paystack.android.PaystackSdk;
import co.paystack.android.Transaction;
import co.paystack.android.exceptions.ExpiredAccessCodeException;
import co.paystack.android.model.Card;
import co.paystack.android.model.Charge;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.controllers.GatewayController;
import com.jalteno.controllers.SessionController;
import com.jalteno.controllers.TransactionController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.models.AccessCodeGatewayModel;
import com.jalteno.models.InvoiceItemModel;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.TransactionModel;
import com.jalteno.models.VerifyPurchaseGatewayModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.CardExpiryTextWatcher;
import com.jalteno.utils.UIUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The caller gets RESULT_OK with an "invoiceid" extra only after a verified payment and a tap on
 * the alert's close button, and gets RESULT_CANCELED from the back button or a failed
 * verification.
 */
public class MakePayment extends BaseLivActivity {

    /**
     * With this pattern a value below one keeps its leading zero: 0.5 formats as "0.50", 1050 as
     * "1,050.00".
     */
    private static final DecimalFormat dFormart = new DecimalFormat("#,##0.00");


    /**
     * Rebuilt by validateCardForm on every pay tap and reset to null first, so a card from an
     * earlier attempt is never charged.
     */
    private Card card;
    /**
     * Replaced with a new Charge for each attempt, including the retry after an expired access
     * code.
     */
    private Charge charge;
    private ProgressDialog dialog;
    private EditText mEditCardNum, mEditCVC, mEditExpiryDate, mEditFullName;
    /**
     * Falls back to -1 when the starting intent has no "invoiceid" extra.
     */
    private long invoiceid;
    /**
     * Loaded on the worker thread, and reloaded after a verified payment so later values come from
     * the stored paid invoice.
     */
    private InvoiceModel inv;

    private GatewayController gatewayController;

    /**
     * Assigned on the worker thread in loadOfflineAccountUser, and read on the main thread only
     * after doCreate has been posted.
     */
    SessionController controller;
    private TransactionController transactioncontroller;

    /**
     * These views are bound in doCreate, so showProgress cannot be called before doCreate has run.
     */
    ScrollView content;
    AnimationDrawable loadingAnimationAll;
    private ImageView mLoadingAll;
    private TextView tvMessage;




    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_payment2);
        invoiceid=getIntent().getLongExtra("invoiceid",-1);
        loadOfflineAccountUser();
    }



    @Override
    protected void onServiceConnected(dermservice service) {

    }


    /**
     * Switches between the form and the loading view: true hides the form and starts the animation
     * with the given message, false reverses this.
     */
    private void showProgress(boolean show, String message) {
        if (show) {
            tvMessage.setVisibility(View.VISIBLE);
            mLoadingAll.setVisibility(View.VISIBLE);
            loadingAnimationAll.start();
            tvMessage.setText(message);
            content.setVisibility(View.GONE);
        } else {
            tvMessage.setVisibility(View.GONE);
            loadingAnimationAll.stop();
            mLoadingAll.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Keeps the controller and database work off the main thread, then posts doCreate back to it.
     * shutdown only stops new tasks, so the submitted task still runs and its single thread ends
     * afterwards.
     */
    private void loadOfflineAccountUser(){
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(()->{
            controller = new SessionController(this);
            transactioncontroller=new TransactionController(this,controller.getuser());
            gatewayController=new GatewayController(this, controller.getuser());
            inv=controller.getofflineinvoice(invoiceid);
            handler.post(()->{
               // If the activity closed while the invoice was loading, the view setup is skipped.
               if (isFinishing()) return;
                doCreate();
            });
        });
        executorService.shutdown();

    }

    private void doCreate(){
        final String publicKey=getString(R.string.derm_api_pay_stack_public_key);
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView txtAmount = findViewById(R.id.txt_amount);
        PaystackSdk.setPublicKey(publicKey);
        mEditCardNum = findViewById(R.id.card_number);
        mEditCVC = findViewById(R.id.cvv);
        mEditExpiryDate = findViewById(R.id.expiry_date);
        mEditFullName = findViewById(R.id.card_name);
        mLoadingAll = findViewById(R.id.loading_all);
        tvMessage = findViewById(R.id.txt_message);
        content = findViewById(R.id.content);

        // The background is set before it is read back, and the cast works only while
        // loading_infinite is an animation drawable.
        mLoadingAll.setBackgroundResource(R.drawable.loading_infinite);
        loadingAnimationAll =
                (AnimationDrawable) mLoadingAll.getBackground();



        // The expiry field is later split on "/", so its text is expected in MM/YY form.
        mEditExpiryDate.addTextChangedListener(new CardExpiryTextWatcher(mEditExpiryDate));


        Button payButton = findViewById(R.id.btn_pay);
        ImageView backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        PaystackSdk.setPublicKey(publicKey);


        // The views are bound before this check, but inv is used only after it, so a missing
        // invoice just closes the screen.
        if(inv==null){
            finish();return;
        }
        // The service fee is shown only to the receiver: with a total of 1000, a fee of 50 and
        // currency NGN, the receiver sees "NGN 1,050.00" and anyone else sees "NGN 1,000.00".
        boolean isReciever=(controller.getuser().getUsername()).equals(inv.getRecieveusername());
        txtAmount.setText(new StringBuilder().append(inv.getCurrency()).append(" ").append(dFormart.format(inv.getTotal()+(isReciever&&inv.getServicefee()!=null?inv.getServicefee().doubleValue():0))).toString());

        // A title passed by the caller wins; otherwise it reads as the pay label, the invoice type
        // and "#" with the id, for example "... #42".
        if(getIntent().hasExtra(DatabaseConstants.make_payment_title))
            tvTitle.setText(getIntent().getStringExtra(DatabaseConstants.make_payment_title));
        else tvTitle.setText(String.format("%s %s #%d", getString(R.string.derm_pay_pay), inv.getInvoicetype(), invoiceid));

        /*
         * Initialize Paystack Sdk from Paystack SDK. this code is to be used before we do any transaction
         */
        PaystackSdk.initialize(getApplicationContext());


        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets card, or leaves it null or incomplete after putting an error on the first
                // bad field.
                validateCardForm();
                //check if a card is provided 
                if (card == null || !card.isValid()) {
                    return;
                }
                try {
                    // Only errors thrown at once are caught here; gateway errors arrive later in
                    // the chargeCard callbacks.
                    startAFreshCharge();
                } catch (Exception e) {
                    displayToast(String.format("An error occured while charging card: %s %s", e.getClass().getSimpleName(), e.getMessage()));
                }
            }
        });
    }

    /**
     * Each attempt needs a new Charge and a new access code from the server, so this is also the
     * restart path when Paystack reports an expired code.
     */
    private void startAFreshCharge() {
        charge = new Charge();
        fetchAccessCode(inv.getInvid());
    }
    
    /**
     * Checks the fields in order (name, number, CVV, expiry) and stops at the first failure. Once
     * the number passes, card is no longer null, so a later failure leaves it built but
     * incomplete.
     */
    private void validateCardForm() {
        card = null;
        if (isEmpty(mEditFullName.getText().toString().trim())) {
            mEditFullName.setError(getString(R.string.invalid_card_name));
            return;
        }
        //check card details here then 
        //build card object with ONLY the number, cvc and expiry date
        String cardNum = mEditCardNum.getText().toString().trim();
        if (isEmpty(cardNum)) {
            mEditCardNum.setError("Empty Card Number");
            return;
        }
        //build card object with empty values for expiry and cvc
        card = new Card.Builder(cardNum, 0, 0, "").build();
        if (!card.validNumber()) {
            mEditCardNum.setError("Invalid Card Number");
            return;
        }

        String cvc = mEditCVC.getText().toString().trim();
        if (isEmpty(cvc)) {
            mEditCVC.setError("Empty CVV");
            return;
        }
        card.setCvc(cvc);
        if (!card.validCVC()) {
            mEditCVC.setError("Invalid CVV");
            return;
        }
        String expiry = mEditExpiryDate.getText().toString();

        // "08/27" splits into "08" and "27", giving month 8 and year 27; "0827" gives one part and
        // "08/27/1" gives three, and both fail the length check.
        final String [] exp = expiry.split("/");

        if(exp.length != 2){
            mEditExpiryDate.setError(getString(R.string.invalid_date_mm_yy));
            return;
        }

        final String exp_m = exp[0].trim();
        // The -1 sentinel survives a parse failure, so the check below rejects both non-numeric
        // text and 0. Months above 12 pass here and are left to validExpiryDate.
        int exp_month = -1;
        try{
            exp_month = Integer.parseInt(exp_m);
        }catch(Exception ignore){}
        if(exp_month < 1){
            mEditExpiryDate.setError(getString(R.string.invalid_date_mm_yy));
            return;
        }


        card.setExpiryMonth(exp_month);

        final String exp_y = exp[1].trim();
        // The same sentinel applies to the year, and whether the card has expired is decided by
        // validExpiryDate.
        int exp_year = -1;
        try{
            exp_year = Integer.parseInt(exp_y);
        }catch(Exception ignore){}
        if(exp_year < 1){
            mEditExpiryDate.setError(getString(R.string.invalid_date_mm_yy));
            return;
        }
        card.setExpiryYear(exp_year);
        if (!card.validExpiryDate()) {
            mEditExpiryDate.setError(getString(R.string.invalid_date_mm_yy));
            return;
        }
    }


    /**
     * Sends one purchase event to both Facebook app events and Firebase. The total always adds the
     * service fee, unlike the on-screen amount: 1000 plus 50 logs 1050 as "NGN 1,050.00".
     * Currency.getInstance throws IllegalArgumentException if the invoice currency is not an ISO
     * 4217 code.
     */
    private void logItemsPurchased(InvoiceModel forInvoice){
        AccountController accountController=new AccountController(this);
        double total = inv.getTotal()+(forInvoice.getServicefee()!=null?forInvoice.getServicefee().doubleValue():0);
        List<InvoiceItemModel> items = controller.getinvoiceitems(forInvoice.getInvid());
        String formattedPrice = String.format("%s %s", forInvoice.getCurrency(), new DecimalFormat("#,##0.00").format(total));
        Bundle purchaseParams = new Bundle();
        purchaseParams.putString("fb_content_type", "HOSPITAL_INVOICE_PAYMENT");
        purchaseParams.putString("username", accountController.getUser().getUsername());
        purchaseParams.putString("role", accountController.getUser().getRolename());
        // The other party is the receiver when the current user owns the invoice, and the owner
        // otherwise, compared without regard to case.
        purchaseParams.putString("other_username",forInvoice.getOwnerusername().equalsIgnoreCase(accountController.getUser().getUsername()) ? forInvoice.getRecieveusername():forInvoice.getOwnerusername());
        purchaseParams.putString("other_userrole", DatabaseConstants.doctor);
        purchaseParams.putString("formatted_price", formattedPrice);
        purchaseParams.putString("fb_content_id", String.valueOf(forInvoice.getInvid()));
        purchaseParams.putInt("fb_num_items", items.size());
        purchaseParams.putString("fb_currency", inv.getCurrency());
        //Then log an event for this purchase
        AppEventsLogger.newLogger(this).logPurchase(BigDecimal.valueOf(total),
                Currency.getInstance(inv.getCurrency()),
                purchaseParams);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("Purchase_Content", purchaseParams);
    }

    /**
     * Runs only after fetchAccessCode has put an access code on the charge. The progress view
     * stays up until a callback or verifyOnServer hides it.
     */
    private void chargeCard() {
        showProgress(true,getString(R.string.connecting_to_gateway));
        charge.setCard(card); //sets the card to charge

        PaystackSdk.chargeCard(MakePayment.this, charge, new Paystack.TransactionCallback() {
            @Override
            public void onSuccess(Transaction transaction) {
                // This is called only after transaction is successful
                verifyOnServer(transaction.getReference());
            }

            // The reference is shown before the OTP step so the user still sees it if that step
            // fails.
            @Override
            public void beforeValidate(Transaction transaction) {
                // This is called only before requesting OTP
                // Save reference so you may send to server. If
                // error occurs with OTP, you should still verify on server
                Toast.makeText(MakePayment.this,transaction.getReference(),Toast.LENGTH_LONG).show();
            }

            // An expired code restarts silently. If a reference exists, the charge may still have
            // gone through, so it is checked on the server anyway. With no reference, nothing is
            // checked and the form comes back with the error.
            @Override
            public void onError(final Throwable error, final Transaction transaction) {
                // If an access code has expired, simply ask your server for a new one
                // and restart the charge instead of displaying error
                if (error instanceof ExpiredAccessCodeException) {
                    startAFreshCharge();
                    return;
                }

                if(transaction.getReference()!=null){
                    Toast.makeText(MakePayment.this,transaction.getReference()+" concluded with error: "+error.getMessage(),Toast.LENGTH_LONG).show();
                    verifyOnServer(transaction.getReference());
                }else{
                    showProgress(false,"");
                    Toast.makeText(MakePayment.this,error.getMessage(),Toast.LENGTH_LONG).show();
                }
            }
        });
    }



    private void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_derm_pay, menu);
        return true;
    }


    /**
     * Callers trim first, so a field holding only spaces counts as empty.
     */
    private boolean isEmpty(String s) {
        return s == null || s.length() < 1;
    }


    /**
     * The gateway call runs on a worker thread. A null model means no usable reply and leads to
     * the connection message, while a false status means the server refused and leads to the
     * failed-transaction message. Only a true status moves on to chargeCard.
     */
    private void fetchAccessCode(Long invoiceId) {
        showProgress(true,getString(R.string.performing_transaction_please_wait));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(()->{
            AccessCodeGatewayModel model = gatewayController.fetchAccessCode(invoiceId);
            handler.post(()->{
                // Skips all UI work if the activity is closing by the time the reply comes back.
                if(isFinishing()) return;
                if(model==null){
                    showProgress(false,"");
                    displayToast(getString(R.string.derm_pay_check_internet_connection));
                }else{
                    if(model.isStatus()){
                        charge.setAccessCode(model.getAccessCode());
                        charge.setCard(card);
                        chargeCard();
                    }else{
                        showProgress(false,"");
                        displayToast(getString(R.string.derm_pay_failed_transaction));
                    }
                }
            });
        });
        executor.shutdown();

    }

    /**
     * Trusts only the server's check of the reference. On success it marks the invoice paid,
     * stores a transaction and logs the purchase before showing the alert. The alert is shown for
     * both outcomes, and a null reply only shows a toast and brings the form back.
     */
    private void verifyOnServer(String reference) {
        showProgress(true,getString(R.string.verifying_transaction_please_wait));
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(()->{
            VerifyPurchaseGatewayModel verifyPurchaseGatewayModel=gatewayController.verifyPurchaseOnServer(reference);
            handler.post(()->{
                if(isFinishing())return;
                if(verifyPurchaseGatewayModel!=null){
                    if(verifyPurchaseGatewayModel.isStatus()) {
                        controller.setinvoicepaid(inv.getInvid());
                        // Reloading after setinvoicepaid makes the stored transaction and the
                        // alert use the invoice as stored after payment.
                        inv=controller.getofflineinvoice(inv.getInvid());
                        // The stored amount adds the service fee whoever pays, for example 1000
                        // plus 50 stores 1050, together with the gateway response and the card's
                        // last four digits.
                        transactioncontroller.storetransaction(new TransactionModel(-1, getString(R.string.derm_pay_successful_payment) + " " + inv.getInvid(),
                                reference, inv.getTotal()+(inv.getServicefee()!=null?inv.getServicefee().doubleValue():0), inv.getInvid(),
                                "success", verifyPurchaseGatewayModel.getGatewayResponse(), System.currentTimeMillis(), inv.currency, verifyPurchaseGatewayModel.getLast4Digits()),false);
                        logItemsPurchased(inv);
                    }
                    UIUtils.showAlert(this,(inv.getInvoicetype() + " #" + inv.getInvid()),
                            verifyPurchaseGatewayModel.isStatus() ? getString(R.string.derm_pay_successful_transaction) : getString(R.string.derm_pay_failed_transaction) + " " + verifyPurchaseGatewayModel.getGatewayResponse(),
                            UIUtils.OPTION.OPTION_NEGATIVE,
                            "",
                            getString(R.string.close), new OnUIUtilsPositiveNegativePopupListener() {
                                @Override
                                public void onPositiveClick(boolean dialog, PopupWindow popupWindow) {

                                }

                                @Override
                                public void onNegativeClick(boolean dialog, PopupWindow popupWindow) {
                                    Intent intent=new Intent();
                                    intent.putExtra("invoiceid", inv.getInvid());
                                    if (verifyPurchaseGatewayModel.isStatus()) {
                                        setResult(RESULT_OK ,intent);
                                        finish();
                                    } else {
                                        setResult(RESULT_CANCELED);
                                        // After a failed verification the activity stays open and
                                        // the form comes back, so the user can try again.
                                        showProgress(false,"");
                                    }
                                }
                    });

                }else{
                    displayToast(getString(R.string.derm_pay_check_internet_connection));
                    showProgress(false,"");
                }
            });
        });
        executorService.shutdown();

    }
}

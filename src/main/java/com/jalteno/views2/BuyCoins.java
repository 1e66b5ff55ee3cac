/*
 * Activity that lets the user top up a coin balance in three ways: a voucher code, a
 * server-prepared invoice paid in a separate payment screen, or a Google Play Billing product.
 * Startup builds a CoinController on a worker thread and only then wires the views in doCreate.
 * doCreate loads the bundle list, connects to Google Play Billing when the controller says store
 * setup is needed, and renders one card per bundle. Google Play purchases flow from
 * onPurchasesUpdated to handlePurchase, which consumes each purchased product and parks its
 * verification data in verifyPurchaseHashMap under the purchase token; onConsumeResponse then
 * sends that data to the server through verifyPurchase. Background work runs on single-thread
 * executors and reports back through a main-looper Handler, and loadingProgress shows or hides the
 * shared loading panel around each step.
 */
package com.jalteno.views2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.internal.model.ImmutableList;
import com.jalteno.R;
import com.jalteno.adapter.CoinPurchaseDataAdapter2;
import com.jalteno.controllers.CoinController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.CoinPurchaseListener;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.ActionResponsePayloadModel;
import com.jalteno.models.CoinPurchaseBundle;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.VerifyPurchaseModel;
import com.jalteno.models.VoucherModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;
import com.jalteno.utils.UIUtils;
import com.jalteno.utils.Utils;
import com.jalteno.views.RedeemVoucher;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements CoinPurchaseListener so bundle cards route clicks into OnPurchaseSelected, and is
 * also the billing client's purchase listener and the consume callback.
 */
public class BuyCoins extends BaseLivActivity implements CoinPurchaseListener, PurchasesUpdatedListener, ConsumeResponseListener {

    private enum RETRY {LOAD_BUNDLES, VERIFY_PURCHASE, NONE}

    private TextView coinText;
    TextView titleTextView;
    private EditText editVoucher;
    private Button redeemVoucher;
    private RelativeLayout loadingPanel;
    private Button retryButton;
    private TextView tv_progress_info;
    private ImageView mLoading;
    private LinearLayout layoutShimmer;
    private CoinController coinController;
    AnimationDrawable loadingAnimation;
    ShimmerFrameLayout shimmerFrameLayout;
    /**
     * Total duration of the balance count-up; countUpPurchase divides it by the coin difference,
     * so a rise of 250 coins sleeps 1000 / 250 = 4 ms per step.
     */
    private static final int COUNT_UP_ANIMATION_COINS_MILLISECS = 1000;
    private LinearLayout purchaseList;
    private List<CoinPurchaseBundle> bundles;
    /**
     * Invoice prepared by startInvoicePurchaseWF; the payment result callback compares the
     * returned invoiceid extra against it before crediting, and deletes its local item afterwards.
     */
    private Long invoiceId;
    /**
     * Bundle of the invoice purchase in progress; it is set just before the payment screen
     * launches and cleared in the result callback, which ignores results while it is null.
     */
    private CoinPurchaseBundle selectedCoinPurchaseBundle;
    private boolean isActivity = false;
    boolean isAmazonStore = false;
    private String amazonStoreCurrentUserId = null;
    private String amazonStoreCurrentMarketPlace = null;
    boolean isGooglePlayStore = false;
    private CoinPurchaseDataAdapter2 dataAdapter;
    /**
     * Groups thousands, so 12345 is shown as 12,345.
     */
    DecimalFormat formatter = new DecimalFormat("#,###");
    /**
     * Last balance the coin text was animated to; refreshUIBalance compares against it to choose
     * between a direct text update and a count-up.
     */
    int currentCoinBalance = 0;
    private BillingClient googlePlayBillingClient;
    /**
     * Verification data for consumed Google Play purchases, keyed by purchase token so
     * onConsumeResponse can find the entry for the token the consume call reports.
     */
    private HashMap<String, VerifyPurchaseModel> verifyPurchaseHashMap;
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started; startInvoicePurchaseWF launches the payment screen through
     * it.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (selectedCoinPurchaseBundle == null) return;

                    Bundle bundle = new Bundle();
                    bundle.putString("Coin_Purchase_Bundle_Details", selectedCoinPurchaseBundle.getCostDisplayString());
                    bundle.putInt("Coin_Purchase_Bundle_ID", selectedCoinPurchaseBundle.getServerId());
                    bundle.putDouble("Coin_Purchase_Bundle_Cost", selectedCoinPurchaseBundle.getCost());
                    String bundleEvent = "";
                    // Coins are credited only on RESULT_OK with an invoice id matching the one
                    // prepared; any other result code counts as a failed payment.
                    if (result.getResultCode() == RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        // -1 is the fallback used when the payment screen returns no invoiceid
                        // extra.
                        long id = data.getLongExtra("invoiceid", -1);
                        if (id == invoiceId && selectedCoinPurchaseBundle != null) {
                            // Credits the bundle locally; refreshUIBalance then animates the
                            // counter up to the new balance.
                            coinController.creditCoinOffline(selectedCoinPurchaseBundle);
                            refreshUIBalance();
                            Toast.makeText(BuyCoins.this, R.string.thank_you_for_your_purchase, Toast.LENGTH_LONG).show();
                            setResult(RESULT_OK);
                            bundleEvent = "Coin_Purchase_Bundle_Clicked_Successful";
                        }
                    } else {
                        displayToast(getString(R.string.could_not_process_payment));
                        bundleEvent = "Coin_Purchase_Bundle_Clicked_Failed";
                    }
                    EventUtils.logGenericActivity(BuyCoins.this, bundleEvent, coinController.getU(), bundle);
                    // The local invoice item is removed whatever the outcome, on a background
                    // thread.
                    deleteInvoiceItem(invoiceId);
                    selectedCoinPurchaseBundle = null;
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_coins2);
        shimmerFrameLayout = findViewById(R.id.shimmer_result);
        titleTextView = findViewById(R.id.tv_title);
        titleTextView.setText(R.string.nav_buy_coins);
        // The layout is set here, but everything that depends on the coin controller waits for
        // doCreate.
        loadOfflineAccountUser();

    }

    private void loadOfflineAccountUser() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // CoinController is constructed off the main thread; doCreate must not run before it
            // exists, because nearly all of its steps use coinController.
            coinController = new CoinController(BuyCoins.this);

            handler.post(() -> {
                // Skips setup when the activity was closed while the controller was being built,
                // so no views are touched after finish.
                if (isFinishing()) return;
                doCreate();
            });
        });
    }

    private void doCreate() {
        purchaseList = findViewById(R.id.purchase_list);
        coinText = findViewById(R.id.txt_coin_count);
        tv_progress_info = findViewById(R.id.tv_progress_text);
        layoutShimmer = findViewById(R.id.layout_shimmer);
        editVoucher = findViewById(R.id.txt_voucher);
        redeemVoucher = findViewById(R.id.btn_redeem_voucher);
        loadingPanel = findViewById(R.id.loading_panel);
        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLoading = findViewById(R.id.loading);
        mLoading.setBackgroundResource(R.drawable.loading_infinite);
        // Reads back the drawable just set as the background so loadingProgress can start and stop
        // its frames.
        loadingAnimation = (AnimationDrawable) mLoading.getBackground();
        retryButton = findViewById(R.id.retry_button);
        shimmerFrameLayout.startShimmer();
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        // Created before loadPurchaseBundles, because loading bundles may connect billing, and
        // purchase callbacks then write into this map.
        verifyPurchaseHashMap = new HashMap<>();
        // This activity receives purchase updates; enablePendingPurchases lets PENDING purchases
        // reach handlePurchase.
        googlePlayBillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        redeemVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptVoucher();
            }
        });
        // Shows the locally stored balance first; syncConsultCredits then overwrites the text with
        // the server balance if that call returns non-null.
        refreshUIBalance();
        syncConsultCredits();
        loadPurchaseBundles();

        // Locks the screen to portrait only below Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Intent intent = getIntent();
        String voucher = intent.getStringExtra(DatabaseConstants.notification_voucher);
        // A voucher passed in the launching intent is filled in and redeemed straight away, as if
        // the user had pressed redeem.
        if (voucher != null) {
            editVoucher.setText(voucher);
            attemptVoucher();
        }
    }

    @Override
    protected void onServiceConnected(dermservice myService) {

    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
        // The token passed here is the one given to consumeAsync, which handlePurchase also used
        // as the map key.
        VerifyPurchaseModel verifyPurchaseModel = verifyPurchaseHashMap.get(outToken);
        // Verification is sent only after the purchase was consumed successfully; this callback
        // may arrive off the main thread, so UI work is posted with runOnUiThread.
        if (verifyPurchaseModel != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    verifyPurchase(verifyPurchaseModel);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed consume or an unknown token just hides the loading panel, and the
                    // map entry stays in place.
                    loadingProgress("", false);
                }
            });
        }
    }

    private void retryBillingConnection(CoinPurchaseBundle.BundleProviderType providerType) {
        // Asks whether to retry a failed or lost billing connection.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setIcon(R.mipmap.mainlogo);
        builder.setTitle(getString(R.string.action_confirm_action));
        builder.setMessage(R.string.action_confirm_billing_retry);
        // Only Google Play has a reconnect path; choosing retry for any other provider closes the
        // dialog without further action.
        builder.setPositiveButton(R.string.action_retry, (dialog, which) -> {
            if (providerType == CoinPurchaseBundle.BundleProviderType.GOOGLE_PLAY) {
                connectGooglePlayBilling();
            }
        });
        // Declining closes the whole activity.
        builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> finish());
        builder.show();
    }

    public void openVoucher(View view) {
        startActivity(new Intent(this, RedeemVoucher.class));
    }

    private void connectGooglePlayBilling() {
        // Marks the session as using Google Play before the asynchronous connection starts.
        isGooglePlayStore = true;
        googlePlayBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_progress_info.setText(R.string.loading_local_cost_information);
                        }
                    });
                    // On success, prices are queried for every Google Play bundle; that query's
                    // callback later hides the loading panel and builds the list.
                    loadGooglePlayFormattedPrices();
                } else {
                    retryBillingConnection(CoinPurchaseBundle.BundleProviderType.GOOGLE_PLAY);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection offers a retry only while isActivity is true.
                if (isActivity) {
                    retryBillingConnection(CoinPurchaseBundle.BundleProviderType.GOOGLE_PLAY);
                }
            }
        });
    }

    private void refreshUIBalance() {
        // Equal balances update the text directly; otherwise the count-up runs from the last shown
        // value and the new value is remembered, for example 0 to 250 on first load with 250
        // coins.
        int newBal = coinController.getCoinBalance();
        if (newBal == currentCoinBalance)
            coinText.setText(String.format(getString(R.string.coins_nav_header_format), formatter.format(newBal)));
        else {
            countUpPurchase(newBal, currentCoinBalance);
            currentCoinBalance = newBal;
        }
    }

    private void attemptVoucher() {


        // While the loading panel is shown the redeem button is disabled, so a second tap cannot
        // start another redemption while this one runs.
        loadingProgress(getString(R.string.validating_voucher_please_wait), true);
        String vc = editVoucher.getText().toString();

        // An empty code is rejected before any network call, and the panel is hidden again.
        if (vc.isEmpty()) {
            editVoucher.setError(getString(R.string.error_field_required));
            loadingProgress("", false);
            return;
        }
        Utils.hideKeyboard(BuyCoins.this);
        redeemVoucher(vc);
    }

    private void redeemVoucher(@NonNull String voucher) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // The server call runs off the main thread, and its result is handled on the main looper.
        executor.execute(() -> {
            VoucherModel response = coinController.redeemVoucher(voucher);
            handler.post(() -> {
                // A null response means the call itself failed; a non-null response is branched on
                // its response string.
                if (response != null) {
                    // Only "success" credits coins, using the coin count the server returned under
                    // the "voucher_purchase" reason; "invalid" and "used_by_you" show their
                    // messages, and any other response shows nothing.
                    if (response.getResponse().equalsIgnoreCase("success")) {
                        displayToast(String.format(getString(R.string.congratulations_you_just_got_credited_d_coin_s), response.getCoinCost()));
                        coinController.credit(response.getCoinCost(), "voucher_purchase");
                        editVoucher.setText("");
                        refreshUIBalance();
                    } else if (response.getResponse().equalsIgnoreCase("invalid")) {
                        displayToast(getString(R.string.invalid_voucher));
                    } else if (response.getResponse().equalsIgnoreCase("used_by_you")) {
                        displayToast(getString(R.string.used_by_you_voucher));
                    }

                } else {
                    //call to api failed
                    displayToast(getString(R.string.request_failed_tryagain));
                }
                // Hidden in every outcome, which also re-enables the redeem button.
                loadingProgress("", false);
            });
        });

    }

    private void loadingProgress(String msg, boolean value) {
        // true fades in the spinner and message and disables redeeming; false stops the animation
        // and hides the panel, spinner and message, so msg is only used when showing.
        if (value) {
            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            mLoading.startAnimation(animation);
            mLoading.setVisibility(View.VISIBLE);
            loadingAnimation.start();
            tv_progress_info.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            tv_progress_info.setVisibility(View.VISIBLE);
            tv_progress_info.setText(msg);
            redeemVoucher.setEnabled(false);
            loadingPanel.setVisibility(View.VISIBLE);
        } else {
            loadingAnimation.stop();
            loadingAnimation.setVisible(false, true);
            mLoading.setVisibility(View.GONE);
            loadingPanel.setVisibility(View.GONE);
            redeemVoucher.setEnabled(true);
            tv_progress_info.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            tv_progress_info.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Every menu item is reported as handled, while only the home item closes the screen.
        return true;
    }

    //close button
    public void close(View view) {
        finish();
    }

    private void countUpPurchase(final int toCoins, final int existingCoins) {

        // A one-element array lets the worker thread and the posted UI runnables share a mutable
        // counter.
        final int[] counter = {existingCoins};
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // Counts upward only; when toCoins is not above existingCoins the loop never runs.
                // refreshUIBalance calls this only with differing values, so the divisor below is
                // never zero.
                while (counter[0] < toCoins) {
                    try {
                        // Each step sleeps an even share of one second, for example 1000 / 4 = 250
                        // ms for a rise of 4; integer division gives 0 ms once the rise exceeds
                        // 1000 coins.
                        Thread.sleep(COUNT_UP_ANIMATION_COINS_MILLISECS / Math.abs((toCoins - existingCoins)));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Text updates go through the view's post because this loop runs on its own
                    // thread.
                    coinText.post(new Runnable() {
                        @Override
                        public void run() {
                            coinText.setText(String.format(getString(R.string.coins_nav_header_format), formatter.format(counter[0])));
                        }
                    });
                    counter[0] += 1;
                }
            }
        });
        th.start();
    }

    /***********************************************************************************************
     * region Coin Bundle UI and Purchase logic
     **********************************************************************************************/

    @Override
    public void OnPurchaseSelected(@NonNull CoinPurchaseBundle bundle) {
        // Routes by provider: Google Play opens the billing flow, INVOICE bundles go through a
        // server invoice and the payment screen, AMAZON_PAY bundles do nothing, and any other
        // provider shows an invalid-bundle message.
        if (bundle.getProviderType() == CoinPurchaseBundle.BundleProviderType.GOOGLE_PLAY)
            startGooglePlayPurchaseWF(bundle);
        else if (bundle.getProviderType() == CoinPurchaseBundle.BundleProviderType.INVOICE)
            startInvoicePurchaseWF(bundle);
        else if (bundle.getProviderType() == CoinPurchaseBundle.BundleProviderType.AMAZON_PAY) {
            // Amazon Pay bundles have no purchase flow
        } else displayToast(getString(R.string.invalid_bundle));
    }

    private void startGooglePlayPurchaseWF(@NonNull CoinPurchaseBundle bundle) {
        // Without a ready client, the user is offered a reconnect instead.
        if (googlePlayBillingClient.isReady()) {
            // Set by loadGooglePlayFormattedPrices when the product query returned this bundle's
            // id.
            ProductDetails productDetails = bundle.getGoogleProductDetails();
            ImmutableList productDetailsParamsList =
                    ImmutableList.from(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build());

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // The outcome arrives later through onPurchasesUpdated.
            googlePlayBillingClient.launchBillingFlow(this, billingFlowParams);
        } else {
            retryBillingConnection(CoinPurchaseBundle.BundleProviderType.GOOGLE_PLAY);
        }
    }

    private void deleteInvoiceItem(final long invoiceId) {
        //run a background thread to remove the purchase item from the invoice
        Executor executor = Executors.newSingleThreadExecutor();
        // Fire-and-forget: nothing waits for the deletion to finish.
        executor.execute(() -> coinController.deleteLocalInvoiceItem(invoiceId));
    }

    private void startInvoicePurchaseWF(@NonNull CoinPurchaseBundle bundle) {
        // Prepares an invoice for the bundle's server id on a background thread before any payment
        // screen opens.
        loadingProgress(getString(R.string.preparing_coin_purchase), true);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ActionResponsePayloadModel pmodel = coinController.prepareSubscription(bundle.getServerId());
            handler.post(() -> {
                // The result is dropped if the activity is closing.
                if (isFinishing()) return;
                loadingProgress("", false);
                // NO_NETWORK shows a generic toast and FAILURE shows the server's message in an
                // alert; any other status is treated as success, with an InvoiceModel payload.
                if (pmodel.getResponseModel().getResultStatus() == ActionResponseModel.STATUS.NO_NETWORK)
                    displayToast(getString(R.string.something_went_wrong));
                else if (pmodel.getResponseModel().getResultStatus() == ActionResponseModel.STATUS.FAILURE)
                    showSimpleCustomAlert(pmodel.getResponseModel().getMessage());
                else {
                    invoiceId = ((InvoiceModel) pmodel.getPayLoad()).getInvid();
                    // Both fields are set before launching so the result callback can check the
                    // invoice id and credit this bundle.
                    selectedCoinPurchaseBundle = bundle;
                    Intent mpayment = new Intent(this, MakePayment.class);
                    mpayment.putExtra("invoiceid", invoiceId);
                    mpayment.putExtra(DatabaseConstants.make_payment_title, bundle.getCostDisplayString());
                    mStartForResult.launch(mpayment);
                }
            });
        });

        // The click event is logged right away on the main thread, before the background
        // preparation finishes.
        Bundle b = new Bundle();
        b.putString("Coin_Purchase_Bundle_Details", bundle.getCostDisplayString());
        b.putInt("Coin_Purchase_Bundle_ID", bundle.getServerId());
        b.putDouble("Coin_Purchase_Bundle_Cost", bundle.getCost());
        EventUtils.logGenericActivity(this, "Coin_Purchase_Bundle_Clicked", coinController.getU(), b);
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    /**
     * Receives the purchase updates from Google Play billing and handles each successful purchase.
     *
     * @param billingResult
     * @param purchases
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Cancelled or failed updates, and a null list, are ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    private void handlePurchase(Purchase purchase) {
        // A purchase can cover several product ids, and each one is matched to a loaded bundle.
        for (String productId : purchase.getProducts()) {
            CoinPurchaseBundle coinPurchase = getCoinPurchase(productId);
            // Only PURCHASED purchases are consumed; PENDING ones just get an informational popup,
            // and other states are skipped.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                String purchaseToken = purchase.getPurchaseToken();
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                loadingProgress(getString(R.string.processing_please_wait), true);
                // The loading panel stays up until onConsumeResponse or verifyPurchase hides it;
                // the map entry below is keyed by the same token that the consume callback
                // reports.
                googlePlayBillingClient.consumeAsync(consumeParams, this);
                //we perform consume first then ask our server to verify the purchase
                verifyPurchaseHashMap.put(purchaseToken,
                        new VerifyPurchaseModel(-1, coinPurchase.getServerId(), coinPurchase.getProductID(), purchaseToken, "",
                                purchase.getOrderId(), purchase.getPackageName(), purchase.getPurchaseTime(), coinPurchase.getCoinValue()));
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // The popup has only a positive button, which just dismisses it; no coins are
                // credited here for a pending purchase.
                UIUtils.showAlert(this, getString(R.string.nav_buy_coins),
                        String.format(getString(R.string.pending_purchase), coinPurchase.getGoogleProductDetails().getTitle()), UIUtils.OPTION.OPTION_POSITIVE,
                        getString(R.string.ok_gotit), "", new OnUIUtilsPositiveNegativePopupListener() {
                            @Override
                            public void onPositiveClick(boolean doNotDisplagain, @NonNull PopupWindow pw) {
                                pw.dismiss();
                            }

                            @Override
                            public void onNegativeClick(boolean doNotDisplagain, @NonNull PopupWindow pw) {

                            }
                        });
            }
        }
    }

    public CoinPurchaseBundle getCoinPurchase(String productId) {
        // Linear search that returns the first bundle with that product id.
        for (CoinPurchaseBundle c : bundles) {
            if (c.getProductID().equals(productId))
                return c;
        }
        // null when no loaded bundle has the id.
        return null;
    }

    private void loadGooglePlayFormattedPrices() {
        // Only Google Play bundles are queried.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (CoinPurchaseBundle bundle : bundles) {
            if (bundle.getProviderType() == CoinPurchaseBundle.BundleProviderType.GOOGLE_PLAY) {
                QueryProductDetailsParams.Product.Builder builder = QueryProductDetailsParams.Product.newBuilder();
                builder.setProductId(bundle.getProductID());
                // Product type "one_time" maps to an in-app product; any other value is queried as
                // a subscription.
                builder.setProductType(bundle.getProductType().equals("one_time") ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS);
                productList.add(builder.build());
            }
        }

        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
        builder.setProductList(productList);
        // The response may arrive off the main thread, so both branches switch to it with
        // runOnUiThread.
        googlePlayBillingClient.queryProductDetailsAsync(builder.build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<ProductDetails> productDetailsList) {
                        // check billingResult
                        // process returned productDetailsList
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Each returned detail is attached to every bundle sharing its product
                            // id; bundles with no returned detail keep none and show placeholders
                            // in loadBundleUI.
                            for (ProductDetails pd : productDetailsList) {
                                for (CoinPurchaseBundle bundle : bundles) {
                                    if (bundle.getProductID().equals(pd.getProductId())) {
                                        bundle.setGoogleProductDetails(pd);
                                    }
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadBundleUI();
                                    loadingProgress("", false);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_progress_info.setText(R.string.something_went_wrong);
                                    retryButton.startAnimation(AnimationUtils.loadAnimation(BuyCoins.this, android.R.anim.fade_in));
                                    retryButton.setVisibility(View.VISIBLE);
                                    retryButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            retryButton.setVisibility(View.GONE);
                                            // Retry reloads the bundles from the start, which
                                            // reconnects billing if setup is still needed.
                                            loadPurchaseBundles();
                                        }
                                    });
                                }
                            });
                        }
                    }
                });

    }


    private void syncConsultCredits() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Asks for the server balance in the background; a null result leaves the local
            // balance on screen.
            Integer credits = coinController.getCoinBalanceOnline();
            handler.post(() -> {
                // Writes the text directly without touching currentCoinBalance, so a later
                // refreshUIBalance still compares against the local value.
                if (credits != null)
                    coinText.setText(String.format(getString(R.string.coins_nav_header_format), new DecimalFormat("#,###").format(credits)));
            });
        });
    }

    private void verifyPurchase(VerifyPurchaseModel verifyPurchaseModel) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Server verification of a consumed purchase runs in the background.
            ActionResponseModel amodel = coinController.verifyPurchase(verifyPurchaseModel);
            handler.post(() -> {
                // On success, the balance is re-read from the controller and animated.
                if (amodel.isStatus()) {
                    refreshUIBalance();
                    Toast.makeText(BuyCoins.this, R.string.thank_you_for_your_purchase, Toast.LENGTH_LONG).show();
                } else {
                    // On failure, the same model is kept for the retry button, so the purchase is
                    // verified again without being consumed again.
                    tv_progress_info.setText(R.string.something_went_wrong);
                    retryButton.startAnimation(AnimationUtils.loadAnimation(BuyCoins.this, android.R.anim.fade_in));
                    retryButton.setVisibility(View.VISIBLE);
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            retryButton.setVisibility(View.GONE);
                            verifyPurchase(verifyPurchaseModel);
                        }
                    });
                }
                // Hidden in both outcomes.
                loadingProgress("", false);
            });
        });
    }

    private void loadBundleUI() {
        // The list is hidden and cleared before rebuilding, so repeated loads never stack
        // duplicate cards.
        purchaseList.setVisibility(View.GONE);
        shimmerFrameLayout.stopShimmer();
        shimmerFrameLayout.setVisibility(View.GONE);
        purchaseList.removeAllViews();

        for (CoinPurchaseBundle bundle : bundles) {
            String cost = bundle.getCostDisplayString();
            // Google Play bundles show the store's title and localized price instead of the
            // server's cost string, with "..." where no product details were loaded.
            if (bundle.getProviderType() == CoinPurchaseBundle.BundleProviderType.GOOGLE_PLAY)
                cost = String.format(getString(R.string.coin_purchase_format),
                        (bundle.getGoogleProductDetails() != null) ? bundle.getGoogleProductDetails().getTitle() : "...",
                        (bundle.getGoogleProductDetails() != null) ? bundle.getGoogleProductDetails().getOneTimePurchaseOfferDetails().getFormattedPrice() : "...");
            // Inflated without a parent; the card is appended to purchaseList, and its click
            // passes this loop's bundle to OnPurchaseSelected.
            View view = getLayoutInflater().inflate(R.layout.coin_button_item2, null, false);
            ImageView cimage = view.findViewById(R.id.image_coin);
            TextView tv = view.findViewById(R.id.bundleTextView);
            tv.setText(cost);
            Button bt = view.findViewById(R.id.buy);
            bt.setText(R.string.buy);
            bt.setBackgroundResource(R.drawable.buy_coin_box_noh);
            cimage.setImageResource(R.drawable.coin2);
            cimage.setBackgroundResource(android.R.color.transparent);
            tv.setBackgroundResource(android.R.color.transparent);
            CardView card = view.findViewById(R.id.card);
            purchaseList.addView(view);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnPurchaseSelected(bundle);//cardclicked
                }
            });
        }
        purchaseList.setVisibility(View.VISIBLE);
    }

    private void loadPurchaseBundles() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        loadingProgress(getString(R.string.loading_bundles), true);
        executor.execute(() -> {
            // null from the controller means the bundle list could not be fetched.
            List<CoinPurchaseBundle> lbundles = coinController.getCoinPurchaseBundle();
            handler.post(() -> {
                if (lbundles != null) {
                    // Stored before any billing setup, since price loading, purchase matching and
                    // the list all read bundles.
                    bundles = lbundles;
                    //check if the store billing has to be set up first
                    if (coinController.needsStoreSetup()) {
                        final PackageManager packageManager = getPackageManager();
                        String installer = packageManager.getInstallerPackageName(getPackageName());
                        // Billing is connected only when the installer package is
                        // com.android.vending; any other installer skips the Google Play setup.
                        if (installer != null && !installer.startsWith("com.amazon") && "com.android.vending".equals(installer))
                            connectGooglePlayBilling();
                    } else {
                        // No store setup is needed, so the list is drawn straight from the server
                        // bundles.
                        loadingProgress("", false);
                        loadBundleUI();
                    }
                } else {
                    // On failure, a retry button appears that hides itself and runs this load
                    // again.
                    tv_progress_info.setText(R.string.something_went_wrong);
                    retryButton.startAnimation(AnimationUtils.loadAnimation(BuyCoins.this, android.R.anim.fade_in));
                    retryButton.setVisibility(View.VISIBLE);
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            retryButton.setVisibility(View.GONE);
                            loadPurchaseBundles();
                        }
                    });
                }
            });
        });


    }
/***********************************************************************************************
 * endregion Coin UI Logic
 **********************************************************************************************/
}

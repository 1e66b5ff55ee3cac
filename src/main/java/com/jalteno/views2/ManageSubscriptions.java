/*
 * Shows the available subscription plans and a benefits table, and lets the user subscribe or
 * cancel. Startup runs in stages. onCreate builds the controller on a worker thread. doCreate then
 * wires the views and calls loadOfflineSubscriptions, which creates both adapters from locally
 * stored plans and then calls loadOnlineSubscriptions to merge server data into those same
 * adapters. Subscribing goes through onSubscribeClick and startSubscriptionWF, which prepares an
 * invoice off the main thread, stores invoiceId, selectedPlanModel and selectedPlanPosition, and
 * launches MakePayment; the result callback reads that shared state back. Each background task
 * posts to the main looper and skips its UI work if the activity is finishing.
 */
package com.jalteno.views2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalteno.R;
import com.jalteno.adapter.SubscriptionBenefitsTableDataAdapter2;
import com.jalteno.adapter.SubscriptionOfferDataAdapter2;
import com.jalteno.controllers.SubscriptionController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.ActionResponsePayloadModel;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.SubscriptionBenefitModel;
import com.jalteno.models.SubscriptionPlanModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;
import com.jalteno.utils.UIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the offer adapter's listener, so subscribe and unsubscribe clicks on a plan row arrive
 * here with the plan and its adapter position.
 */
public class ManageSubscriptions extends BaseLivActivity implements SubscriptionOfferDataAdapter2.SubscriptionOfferListener {

    Button retryButton;
    TextView tvMessage;
    RecyclerView subscriptionOffers, tableBenefitComparisons;
    LinearLayout mainContent;
    ShimmerFrameLayout shimmerContent;
    SubscriptionOfferDataAdapter2 subscriptionOfferAdapter;
    SubscriptionController subscriptionController;
    SubscriptionBenefitsTableDataAdapter2 subscriptionBenefitsTableDataAdapter;
    ProgressDialog progressDialog;
    /**
     * Adapter position of the plan being paid for. It is set together with selectedPlanModel once
     * an invoice is prepared, so the result callback can refresh that row.
     */
    int selectedPlanPosition;
    /**
     * Plan whose payment is in flight. It stays null until startSubscriptionWF gets an invoice,
     * and it is reset to null after each payment result.
     */
    SubscriptionPlanModel selectedPlanModel;
    /**
     * Plans the user holds. They come first from local storage, are replaced by the online list
     * when the server returns one, and a successful payment appends to them.
     */
    List<SubscriptionPlanModel> activeSubscriptionPlans;
    /**
     * Server invoice id from the last prepared subscription. It is sent to MakePayment and
     * compared with the id that MakePayment returns.
     */
    private Long invoiceId;


    //---------------------------------------------------------------
    //activity result
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
                // Runs when MakePayment returns. The launcher is registered in a field initializer
                // because AndroidX requires registration before the activity is started. A null
                // selection means no prepared invoice is pending, so only a failure toast is
                // shown; nothing is logged or deleted.
                @Override
                public void onActivityResult(ActivityResult result) {
                    String eventName = "";
                    if (selectedPlanModel == null) { //no plan is selected
                        displayToast(getString(R.string.could_not_process_subcription));
                        return;
                    }
                    // The analytics bundle is built before the result code is checked, so both the
                    // success path and the failure path log the plan's name, server id and cost.
                    Bundle bundle = new Bundle();
                    bundle.putString("Subscription_Name", selectedPlanModel.getName());
                    bundle.putInt("Subscription_ID", selectedPlanModel.getServerId());
                    bundle.putDouble("Subscription_Cost", selectedPlanModel.getCost());
                    if(result.getResultCode() == RESULT_OK) {
                        // Success counts only when MakePayment hands back the same invoice id that
                        // was sent with the launch. -1 is used when the extra is absent. A
                        // different or missing id leaves the plan unchanged.
                        if(result.getData().getLongExtra("invoiceid", -1) == invoiceId && selectedPlanModel != null){
                            //reflect this in the plan if that's not already been done for this subscription.
                            selectedPlanModel.setSubscribed(true);
                            // Both dates are set to the current time in epoch milliseconds.
                            selectedPlanModel.setDateSubscribed(System.currentTimeMillis());
                            selectedPlanModel.setDateUpdated(System.currentTimeMillis());
                            // Passes the position stored at launch, so the adapter updates the row
                            // that was tapped.
                            subscriptionOfferAdapter.reflectSubscription(selectedPlanPosition);

                            //update the activeSubmodelList
                            activeSubscriptionPlans.add(selectedPlanModel);

                            //show a success message
                            displayToast(getString(R.string.thank_you_for_subscribing));

                            //return to the jalteno activity.
                            Intent i = new Intent();
                            // These extras, together with RESULT_OK, become this activity's result
                            // for its caller. setResult only records the result; the caller
                            // receives it once this activity finishes.
                            i.putExtra("name", selectedPlanModel.getName());
                            i.putExtra("server_id", selectedPlanModel.getServerId());
                            i.putExtra("value", selectedPlanModel.getValue());
                            i.putExtra("date_subscribed", selectedPlanModel.getDateSubscribed());
                            setResult(RESULT_OK, i);
                            eventName = "Manage_Subscriptions_Clicked_Successful_Purchase";
                        }
                    } else {
                        //Payment was cancelled
                        displayToast(getString(R.string.could_not_process_subcription));
                        // Any code other than RESULT_OK takes this branch, including the user
                        // backing out of MakePayment.
                        eventName = "Manage_Subscriptions_Clicked_Failed_Purchase";
                    }
                    // Logs the event name chosen above, with the user and the plan bundle.
                    EventUtils.logGenericActivity(ManageSubscriptions.this, eventName, subscriptionController.getUser(), bundle);
                    //cleanup
                    deleteInvoiceItem(invoiceId);
                    // Clearing the selection means a later result without a new invoice stops at
                    // the null check above.
                    selectedPlanModel = null;
                }
            }
    );

    /**
     * Runs the controller's local invoice delete on a new single-thread executor, so the main
     * thread does not wait for it.
     */
    private void deleteInvoiceItem(long invoiceId) {
        Executors.newSingleThreadExecutor().execute(() -> {
            subscriptionController.deleteLocalInvoiceItem(invoiceId);
        });
    }
    //end activity results
    //---------------------------------------------------------------



    @Override
    protected void onServiceConnected(dermservice mService) {
    }

    /**
     * This screen adds no broadcast actions and handles none, so this method and
     * onBroadcastReceive have empty bodies.
     */
    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {
    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_manager2);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.manage_subscriptions);

        // Only the title is set in onCreate. The remaining views are wired later in doCreate,
        // because they need subscriptionController, which loadOfflineAccountUser creates off the
        // main thread.
        loadOfflineAccountUser();
    }

    /**
     * Runs on the main thread once subscriptionController exists. Views must be looked up here
     * before loadOfflineSubscriptions runs, since its posted callback sets adapters on them.
     */
    private void doCreate() {
        progressDialog = new ProgressDialog(this);
        retryButton = (Button) findViewById(R.id.button_retry);
        tvMessage = (TextView) findViewById(R.id.tv_message);
        subscriptionOffers = (RecyclerView) findViewById(R.id.subscription_offers);
        tableBenefitComparisons = (RecyclerView) findViewById(R.id.table_benefits_comparisons);
        mainContent = (LinearLayout) findViewById(R.id.main_content);
        shimmerContent = (ShimmerFrameLayout) findViewById(R.id.shimmer_content);
        subscriptionOffers.setLayoutManager(new LinearLayoutManager(this));
        tableBenefitComparisons.setLayoutManager(new LinearLayoutManager(this));

        // Both lists change size as plans and benefits arrive, so RecyclerView must not assume a
        // fixed size.
        subscriptionOffers.setHasFixedSize(false);
        tableBenefitComparisons.setHasFixedSize(false);

        // Turns off nested scrolling on both lists, so a scrolling parent in the layout handles
        // the gestures instead.
        subscriptionOffers.setNestedScrollingEnabled(false);
        tableBenefitComparisons.setNestedScrollingEnabled(false);

        ((ImageView) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Starts the two-stage load. This call returns at once, and the lists fill in later.
        loadOfflineSubscriptions();

        //log event for manage subscription page accessed
        EventUtils.logGenericActivity(this, "Manage_Subscriptions_Open", subscriptionController.getUser());
    }

    /**
     * Builds the controller on a worker thread, then hands control to doCreate on the main thread.
     * Every other method relies on this having finished.
     */
    private void loadOfflineAccountUser() {
        ExecutorService s = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        s.execute(() -> {
            subscriptionController = new SubscriptionController(ManageSubscriptions.this);
            handler.post(() -> {
                //update UI
                if(isFinishing()) return; //neutralized this task
                // The finishing check above keeps doCreate from touching the views of an activity
                // the user has already left.
                doCreate();
            });
        });
    }

    /**
     * Fetches all available plans and the user's active plans from the server and merges them into
     * the adapters that loadOfflineSubscriptions created. It must run after that method, because
     * it calls both adapters directly.
     */
    private void loadOnlineSubscriptions() {
        // Hides the error views, so a retry starts from a clean state.
        tvMessage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        ExecutorService s = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        s.execute(() -> {
            //Get subscriptions
            List<SubscriptionPlanModel> subscriptionPlanList = subscriptionController.getAllAvailableSubscriptionOptions();
            //Get the current active subscriptions
            List<SubscriptionPlanModel> activeSubscriptionPlans = subscriptionController.getOnlineActiveSubscriptionPlans();

            //update UI
            handler.post(() -> {
                if (isFinishing()) return; //neutralized this task
                // A null plan list counts as a failed fetch. A null active list on its own does
                // not; it only skips the merge below.
                if (subscriptionPlanList == null) {
                    // an error occurred, show retry button
                    shimmerContent.stopShimmer();
                    // Example: if the offline stage showed 3 plans, a failed fetch leaves them
                    // visible with no error shown. With 0 plans, the message and the retry button
                    // appear.
                    if (subscriptionOfferAdapter.getItemCount() == 0) {//do not show this if some options are already displayed.
                        tvMessage.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry reruns only the online stage; the adapters from the
                                // offline stage are kept.
                                loadOnlineSubscriptions();
                            }
                        });
                    }
                    return;
                }
                // Available plans are merged only when the active list also came back. The active
                // plans are merged after them, so for a plan in both lists the active copy is
                // applied last.
                if (activeSubscriptionPlans != null) {
                    for (SubscriptionPlanModel activeSubscriptionPlan : subscriptionPlanList)
                        subscriptionOfferAdapter.addUpdateSubscriptionPlan(activeSubscriptionPlan);

                    for (SubscriptionPlanModel activeSubscriptionPlan : activeSubscriptionPlans)
                        subscriptionOfferAdapter.addUpdateSubscriptionPlan(activeSubscriptionPlan);

                    // Inside a lambda, this is the activity, so this line assigns the field that
                    // the local of the same name shadows. It happens only inside this null check,
                    // so a failed active-plan fetch keeps the offline list.
                    this.activeSubscriptionPlans = activeSubscriptionPlans;
                }

                // The benefits table uses only the first plan's benefits, adding each one or
                // updating it in place.
                if (subscriptionPlanList.size() > 0) {
                    //Update the Benefits Table.
                    SubscriptionPlanModel firstSubscriptionPlan = subscriptionPlanList.get(0);
                    for (SubscriptionBenefitModel subscriptionBenefitModel : firstSubscriptionPlan.getSubscriptionBenefitModels()) {
                        subscriptionBenefitsTableDataAdapter.addOrUpdateBenefit(subscriptionBenefitModel);
                    }
                }

                // With an empty online list, the shimmer stays up unless the offline stage already
                // hid it.
                if (subscriptionPlanList.size() > 0) {
                    mainContent.setVisibility(View.VISIBLE);
                    shimmerContent.setVisibility(View.GONE);
                }
            });
        });
    }

    /**
     * First stage. It reads locally stored plans, creates and attaches both adapters, and then
     * starts the online stage from its main-thread callback.
     */
    private void loadOfflineSubscriptions() {
        shimmerContent.startShimmer();
        shimmerContent.setVisibility(View.VISIBLE);

        ExecutorService s = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // The worker assigns activeSubscriptionPlans directly, and the posted callback reads it
        // afterwards on the main thread.
        s.execute(() -> {
            //Get subscriptions
            List<SubscriptionPlanModel> subscriptionPlanList = subscriptionController.getAllOfflineAvailableSubscriptions();
            //Get the current active subscriptions
            activeSubscriptionPlans = subscriptionController.getOfflineActiveSubscriptionPlan();

            //update UI
            handler.post(() -> {
                if (isFinishing()) return; //neutralize this task
                // A null local list stops here. Neither adapter is created,
                // loadOnlineSubscriptions is never called, and the shimmer keeps running.
                if (subscriptionPlanList == null) return;
                // The adapter starts with the local plan list, and then each active plan is merged
                // in.
                subscriptionOfferAdapter = new SubscriptionOfferDataAdapter2(ManageSubscriptions.this, subscriptionPlanList, ManageSubscriptions.this);
                subscriptionOffers.setAdapter(subscriptionOfferAdapter);
                if (activeSubscriptionPlans != null) {
                    for (SubscriptionPlanModel activeSubscriptionPlan : activeSubscriptionPlans)
                        subscriptionOfferAdapter.addUpdateSubscriptionPlan(activeSubscriptionPlan);
                }
                // An empty local list still gets an empty benefits adapter, so the online stage
                // can add benefits to it later.
                if (subscriptionPlanList.size() > 0) {
                    //Update the Benefits Table.
                    SubscriptionPlanModel firstSubscriptionPlan = subscriptionPlanList.get(0);
                    subscriptionBenefitsTableDataAdapter = new SubscriptionBenefitsTableDataAdapter2(firstSubscriptionPlan.getSubscriptionBenefitModels());
                } else {
                    subscriptionBenefitsTableDataAdapter = new SubscriptionBenefitsTableDataAdapter2(new ArrayList<>());
                }
                tableBenefitComparisons.setAdapter(subscriptionBenefitsTableDataAdapter);
                // Content shows only when there is at least one local plan. Otherwise the shimmer
                // stays until the online stage finds some.
                if (subscriptionPlanList.size() > 0) {
                    mainContent.setVisibility(View.VISIBLE);
                    shimmerContent.setVisibility(View.GONE);
                }

                // Called only here, after both adapters exist, because the online stage writes
                // into them.
                loadOnlineSubscriptions();
            });
        });
    }

    @Override
    public void onSubscribeClick(SubscriptionPlanModel subscriptionPlan, int adapterPosition) {
        // A plan with info text first shows that text in a Continue/Close alert, and the purchase
        // starts only on Continue. A plan without info text starts at once.
        if (subscriptionPlan.isHasInfoText()) {
            //Subscribe on selection (after displaying the info text)
            UIUtils.showAlert(ManageSubscriptions.this, getString(R.string.subscriptions), subscriptionPlan.getInfoText(), UIUtils.OPTION.OPTION_POSITIVE_NEGATIVE, getString(R.string.continue_), getString(R.string.close), new OnUIUtilsPositiveNegativePopupListener() {
                @Override
                public void onPositiveClick(boolean checkboxValue, PopupWindow popupWindow) {
                    //Start with this plan
                    startSubscriptionWF(subscriptionPlan, adapterPosition);
                    popupWindow.dismiss();
                }

                @Override
                public void onNegativeClick(boolean checkboxValue, PopupWindow popupWindow) {
                    popupWindow.dismiss();
                }
            });
        } else {
            //Subscribe immediately.
            startSubscriptionWF(subscriptionPlan, adapterPosition);
        }
    }

    /**
     * Shows a non-cancelable progress dialog while the server prepares an invoice for the plan's
     * server id. NO_NETWORK shows a toast, FAILURE shows the server message, and any other status
     * treats the payload as an InvoiceModel and launches MakePayment. The selection fields are set
     * only on that last path, just before launch, so the result callback sees the matching plan.
     */
    private void startSubscriptionWF(SubscriptionPlanModel subscriptionPlanModel, int adapterPosition) {
        progressDialog.setMessage(getString(R.string.preparing_subscription));
        progressDialog.setCancelable(false);
        progressDialog.show();
        ExecutorService s = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        s.execute(() -> {
            ActionResponsePayloadModel invoiceResponsePayload = subscriptionController.prepareSubscription(subscriptionPlanModel.getServerId());

            //update UI
            handler.post(() -> {
                if (isFinishing()) return; //neutralize this task
                progressDialog.dismiss();
                if (invoiceResponsePayload.getResponseModel().getResultStatus() == ActionResponseModel.STATUS.NO_NETWORK) {
                    // no network. The device does not have internet access
                    displayToast(getString(R.string.something_went_wrong));
                } else if (invoiceResponsePayload.getResponseModel().getResultStatus() == ActionResponseModel.STATUS.FAILURE) {
                    showSimpleCustomAlert(invoiceResponsePayload.getResponseModel().getMessage());
                } else {
                    //subscription preparation successful
                    InvoiceModel invoice = (InvoiceModel) invoiceResponsePayload.getPayLoad();
                    invoiceId = invoice.getInvid();
                    selectedPlanModel = subscriptionPlanModel;
                    selectedPlanPosition = adapterPosition;
                    //redirect to make payment activity
                    Intent intent = new Intent(ManageSubscriptions.this, MakePayment.class);
                    // Sends the invoice id under the same key that the result callback reads back,
                    // so the two can be matched.
                    intent.putExtra("invoiceid", invoiceId);//retrieve in the activity result
                    intent.putExtra(DatabaseConstants.make_payment_title, subscriptionPlanModel.getName());
                    mStartForResult.launch(intent);
                }
            });
        });
        //log event for subscription clicked
        Bundle bundle = new Bundle();
        // The click is logged at once on the main thread, before the invoice is ready and whatever
        // the outcome.
        bundle.putString("Subscription_Name", subscriptionPlanModel.getName());
        bundle.putInt("Subscription_ID", subscriptionPlanModel.getServerId());
        bundle.putDouble("Subscription_Cost", subscriptionPlanModel.getCost());
        EventUtils.logGenericActivity(this, "Manage_Subscriptions_Clicked", subscriptionController.getUser(), bundle);
    }

    /**
     * Asks the server to cancel the plan while a non-cancelable dialog shows. A null response
     * means the call failed and shows a toast. SUCCESS updates the plan and redraws its row. Any
     * other status shows the server's reason. Both non-null cases end in one alert.
     */
    private void cancelSubscription(SubscriptionPlanModel subscriptionPlanModel, int adapterPosition) {
        progressDialog.setMessage(getString(R.string.canceling_subscription_please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
        ExecutorService s = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        s.execute(() -> {
            ActionResponseModel cancelResultModel = subscriptionController.cancelSubscription(subscriptionPlanModel.getServerId());

            //update UI
            handler.post(() -> {
                if (isFinishing()) return; //neutralize this task
                progressDialog.dismiss();
                if (cancelResultModel == null) {
                    // an error occurred
                    displayToast(getString(R.string.something_went_wrong));
                } else {
                    //show a success dialog
                    String msg = "";
                    if (cancelResultModel.getResultStatus() == ActionResponseModel.STATUS.SUCCESS) {
                        // Cancellation successful. This subscription is still effective until the expiry date.
                        String dateExpiresString;
                        // Without an expiry date, the literal text Expiry Date fills the message.
                        // Otherwise the epoch-millisecond value is shown with Date.toString, in
                        // the device time zone.
                        if (subscriptionPlanModel.getExpiryDate() == null) {
                            dateExpiresString = "Expiry Date";
                        } else {
                            dateExpiresString = new Date(subscriptionPlanModel.getExpiryDate()).toString();
                        }

                        msg = String.format(getString(R.string.cancellation_successful_prompt), subscriptionPlanModel.getName(), dateExpiresString);
                        //update the current active subscription list.
                        subscriptionPlanModel.setSubscribed(false);
                        subscriptionPlanModel.setCancelled(true);
                        subscriptionPlanModel.setDateCancelled(System.currentTimeMillis());
                        subscriptionPlanModel.setDateUpdated(System.currentTimeMillis());
                        //update ui
                        subscriptionOfferAdapter.notifyItemChanged(adapterPosition);
                    } else {
                        //Cancellation failed
                        // Cancellation of this subscription could not be completed, with the reason.
                        msg = String.format(getString(R.string.failed_cancelation_prompt), subscriptionPlanModel.getName(), cancelResultModel.getMessage());
                    }
                    showSimpleCustomAlert(msg);//the right messages are already set above.
                }
            });
        });
    }

    /**
     * Cancellation starts only after the user confirms in the alert; Close only dismisses it.
     */
    @Override
    public void onUnsubscribeClick(SubscriptionPlanModel subscriptionPlanModel, int adapterPosition) {
        //show a simple message informing the user.
        UIUtils.showAlert(this, getString(R.string.subscriptions), getString(R.string.cancel_subscription_confirmation_prompt), UIUtils.OPTION.OPTION_POSITIVE_NEGATIVE, getString(R.string.cancel_subscription), getString(R.string.close), new OnUIUtilsPositiveNegativePopupListener() {
            @Override
            public void onPositiveClick(boolean checkboxValue, PopupWindow popupWindow) {
                //start cancel process.
                cancelSubscription(subscriptionPlanModel, adapterPosition);
                popupWindow.dismiss();
            }

            @Override
            public void onNegativeClick(boolean checkboxValue, PopupWindow popupWindow) {
                //do nothing
                popupWindow.dismiss();
            }
        });
    }
}

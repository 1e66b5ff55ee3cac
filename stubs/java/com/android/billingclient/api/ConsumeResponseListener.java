package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's ConsumeResponseListener (com.android.billingclient.api, Billing 5-7 API), with
 * only the members the app calls. See BillingClient.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

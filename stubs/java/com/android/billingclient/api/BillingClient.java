package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api, Billing 5-7
 * API), with only the members the app calls. There is no store here, so it answers unpaid: the
 * connection comes up, each product asked for is offered under its own id with no price, and each
 * purchase flow ends with a purchase that is not paid (PENDING). Only a test's own call,
 * deliverPurchaseForTest, hands a paid purchase to the app. Listeners are called on the main thread.
 */
public final class BillingClient {
    private static volatile BillingClient latest;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> owned = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        List<String> products = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) {
            products.add(p.productDetails.getProductId());
        }
        Purchase unpaid = new Purchase(null, activity.getPackageName(), products, System.currentTimeMillis(),
                UUID.randomUUID().toString(), Purchase.PurchaseState.PENDING);
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                Collections.singletonList(unpaid)));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, product.productId,
                    new ProductDetails.OneTimePurchaseOfferDetails("")));
        }
        main.post(() -> detailsListener.onProductDetailsResponse(new BillingResult(code), ready ? details : new ArrayList<>()));
    }

    /** Only a purchase handed in by deliverPurchaseForTest is owned, and it can be consumed once. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        int code = owned.remove(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> consumeListener.onConsumeResponse(new BillingResult(code), token));
    }

    /**
     * For tests only: hands the purchase to the listener of the client built last, as the store
     * does once a user has paid, and lets that client consume it.
     */
    public static void deliverPurchaseForTest(Purchase purchase) {
        BillingClient client = latest;
        client.owned.add(purchase.getPurchaseToken());
        client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            BillingClient client = new BillingClient(listener);
            latest = client;
            return client;
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }
}

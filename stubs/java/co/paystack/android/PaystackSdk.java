package co.paystack.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.paystack.android.model.Charge;

/**
 * Stand-in for the Paystack Android SDK (co.paystack.android.PaystackSdk), with only the members
 * the app calls. There is no payment gateway here, so it answers unpaid: each charge ends in
 * onError with no reference, as when nothing was charged. Only a test's own call,
 * succeedNextChargeForTest, makes the next charge succeed. Callbacks come on the main thread.
 */
public final class PaystackSdk {
    private static String nextReference;

    private PaystackSdk() {
    }

    /** Nothing to set up: there is no gateway to reach. */
    public static void initialize(Context context) {
    }

    /** Nothing to set up: there is no gateway to reach. */
    public static void setPublicKey(String publicKey) {
    }

    public static void chargeCard(Activity activity, Charge charge, Paystack.TransactionCallback callback) {
        final String reference;
        synchronized (PaystackSdk.class) {
            reference = nextReference;
            nextReference = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (reference != null) {
                callback.onSuccess(new Transaction(reference));
            } else {
                callback.onError(new Exception("Card payments are not available: no payment gateway is set up"), new Transaction(null));
            }
        });
    }

    /** For tests only: the next charge succeeds with this gateway reference. */
    public static synchronized void succeedNextChargeForTest(String reference) {
        nextReference = reference;
    }
}

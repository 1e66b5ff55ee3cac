package co.paystack.android;

/**
 * Stand-in for the Paystack Android SDK's Paystack, which here only holds the charge callback
 * type. See PaystackSdk.
 */
public final class Paystack {
    private Paystack() {
    }

    public interface TransactionCallback {
        void onSuccess(Transaction transaction);

        void beforeValidate(Transaction transaction);

        void onError(Throwable error, Transaction transaction);
    }
}

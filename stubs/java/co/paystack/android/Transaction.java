package co.paystack.android;

/**
 * Stand-in for the Paystack Android SDK's Transaction: the gateway's reference of a charge, null
 * when nothing reached the gateway. See PaystackSdk.
 */
public final class Transaction {
    private final String reference;

    Transaction(String reference) {
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }
}

package co.paystack.android.exceptions;

/**
 * Stand-in for the Paystack Android SDK's ExpiredAccessCodeException: a charge's access code is no
 * longer valid.
 */
public class ExpiredAccessCodeException extends RuntimeException {
    public ExpiredAccessCodeException(String message) {
        super(message);
    }
}

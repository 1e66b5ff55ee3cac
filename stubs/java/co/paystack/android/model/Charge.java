package co.paystack.android.model;

/**
 * Stand-in for the Paystack Android SDK's Charge: the card and the access code of one charge.
 */
public class Charge {
    private Card card;
    private String accessCode;

    public void setCard(Card card) {
        this.card = card;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }
}

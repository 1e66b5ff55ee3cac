package com.jalteno.models;

/**
 * The gateway's verdict on a card payment: whether it succeeded, the masked card number and the
 * gateway's own message.
 */
public class VerifyPurchaseGatewayModel {

    private boolean status;
    private String last4Digits;
    private String gatewayResponse;

    public VerifyPurchaseGatewayModel(boolean status, String last4Digits, String gatewayResponse) {
        this.status = status;
        this.last4Digits = last4Digits;
        this.gatewayResponse = gatewayResponse;
    }

    public boolean isStatus() {
        return status;
    }

    public String getLast4Digits() {
        return last4Digits;
    }

    public String getGatewayResponse() {
        return gatewayResponse;
    }
}

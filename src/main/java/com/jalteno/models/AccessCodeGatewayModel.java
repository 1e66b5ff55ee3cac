package com.jalteno.models;

/**
 * The gateway's reply to an access code request: whether it succeeded, and the code that starts
 * the card charge.
 */
public class AccessCodeGatewayModel {

    private boolean status;
    private String accessCode;

    public AccessCodeGatewayModel(boolean status, String accessCode) {
        this.status = status;
        this.accessCode = accessCode;
    }

    public boolean isStatus() {
        return status;
    }

    public String getAccessCode() {
        return accessCode;
    }
}

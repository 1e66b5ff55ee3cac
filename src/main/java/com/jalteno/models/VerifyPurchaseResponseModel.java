/*
 * Wraps a single server flag that tells the caller whether a purchase verification should be
 * retried locally.
 */
package com.jalteno.models;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPurchaseResponseModel {
    private boolean shouldLocalRetry;

    public VerifyPurchaseResponseModel(boolean shouldLocalRetry) {
        this.shouldLocalRetry = shouldLocalRetry;
    }

    public boolean isShouldLocalRetry() {
        return shouldLocalRetry;
    }

    /**
     * Reads the required boolean "should_local_retry"; org.json throws JSONException when the key
     * is missing or not a boolean.
     */
    public static VerifyPurchaseResponseModel createFromJSONObject(JSONObject object) throws JSONException {
        boolean shouldLocalRetry = object.getBoolean("should_local_retry");
        return new VerifyPurchaseResponseModel(shouldLocalRetry);
    }
}

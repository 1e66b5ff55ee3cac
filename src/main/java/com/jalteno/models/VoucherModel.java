/*
 * Holds one voucher result: a response string, the voucher string, the time it was added and its
 * cost in coins, all set by the constructor and changeable through setters.
 */
package com.jalteno.models;

public class VoucherModel {
    private String response;
    private String voucher;
    private Long dateadded;
    private int coinCost;

    public VoucherModel(String response, String voucher, Long dateadded, int coinCost) {
        this.response = response;
        this.voucher = voucher;
        this.dateadded = dateadded;
        this.coinCost = coinCost;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    /**
     * Returns the boxed value as stored, so null passes through unchanged.
     */
    public Long getDateadded() {
        return dateadded;
    }

    public void setDateadded(Long dateadded) {
        this.dateadded = dateadded;
    }

    public int getCoinCost() {
        return coinCost;
    }

    public void setCoinCost(int coinCost) {
        this.coinCost = coinCost;
    }

}

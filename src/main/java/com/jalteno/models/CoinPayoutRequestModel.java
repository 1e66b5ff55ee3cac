/*
 * Holds one coin payout request: its local id and server id, the currency by name, code and id, a
 * tid, the amount and notes, and three flags (attended to, confirmed, agreed), two of which have a
 * time. Unlike the other models here, its flags arrive as booleans and its server id is a plain
 * int, so the constructor does no conversion.
 */
package com.jalteno.models;

public class CoinPayoutRequestModel {

    private int id;
    private String currency;
    private String currencyCode;
    private int currencyId;
    private String tid;
    private Long dateadded;
    private Long dateattendedto;
    private boolean isattendedto;
    private boolean isconfirmed;
    private boolean isagreed;
    private String notes;
    /**
     * A double, so a decimal amount may not be held exactly.
     */
    private double amount;
    /**
     * A primitive int, unlike the boxed Long server ids in other models, so it can never be null.
     */
    private int serverid;
    private Long dateaggreed;


    /**
     * Argument order differs from field order: dateaggreed comes right after dateattendedto and
     * before the three booleans, which go attendedto, confirmed, agreed. Adjacent Long or boolean
     * arguments would still compile if swapped.
     */
    public CoinPayoutRequestModel(int id,String currency,String currencyCode,int currencyId,String tid,Long dateadded
    ,Long dateattendedto,Long dateaggreed,boolean isattendedto,boolean isconfirmed,boolean isagreed,String notes,double amount,int serverid){
        this.id = id;
        this.currency = currency;
        this.currencyCode = currencyCode;
        this.currencyId = currencyId;
        this.tid = tid;
        this.dateadded = dateadded;
        this.dateattendedto = dateattendedto;
        this.isattendedto = isattendedto;

        this.isconfirmed = isconfirmed;
        this.isagreed = isagreed;
        this.notes = notes;
        this.amount = amount;
        this.serverid = serverid;
        this.dateaggreed = dateaggreed;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public Long getDateadded() {
        return dateadded;
    }

    public void setDateadded(Long dateadded) {
        this.dateadded = dateadded;
    }

    public Long getDateattendedto() {
        return dateattendedto;
    }

    public void setDateattendedto(Long dateattendedto) {
        this.dateattendedto = dateattendedto;
    }

    /**
     * The getter names keep the doubled "Is" from the field names, so the accessors are
     * isIsattendedto, isIsconfirmed and isIsagreed.
     */
    public boolean isIsattendedto() {
        return isattendedto;
    }

    public void setIsattendedto(boolean isattendedto) {
        this.isattendedto = isattendedto;
    }

    public boolean isIsconfirmed() {
        return isconfirmed;
    }

    public void setIsconfirmed(boolean isconfirmed) {
        this.isconfirmed = isconfirmed;
    }

    public boolean isIsagreed() {
        return isagreed;
    }

    public void setIsagreed(boolean isagreed) {
        this.isagreed = isagreed;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getServerid() {
        return serverid;
    }

    public void setServerid(int serverid) {
        this.serverid = serverid;
    }
}

/*
 * Holds one payout request with its currency, amount, notes, three timestamps and three status
 * flags, and derives a status key from two of those flags. Flags arrive as integers in the
 * constructor and become booleans, then every field is read or replaced through accessor pairs.
 * getStatus reads only isconfirmed and isagreed, so isattendedto and the dates never affect its
 * result.
 */
package com.jalteno.models;

public class PayoutRequestModel {
    private int id;
    private String currency;
    private String currencyCode;
    private int currencyId;
    private String tid;
    /**
     * The three dates are boxed Longs that may be null; nothing here ties dateagreed to isagreed
     * or dateattendedto to isattendedto.
     */
    private Long dateadded;
    private Long dateattendedto;
    private Long dateagreed;
    private boolean isattendedto;
    private boolean isconfirmed;
    private boolean isagreed;
    private String notes;
    /**
     * amount is a double, so decimal sums such as 0.1 plus 0.2 carry binary rounding error.
     */
    private double amount;
    private Long serverid;

    /**
     * isattendedto, isconfirmed and isagreed become true only for the integer 1, so 0, 2 or -1 all
     * give false; the other arguments are stored unchanged.
     */
    public PayoutRequestModel(int id, String currency, String currencyCode, int currencyId, String tid, Long dateadded, Long dateattendedto, Long dateagreed, int isattendedto, int isconfirmed, int isagreed, String notes, double amount, Long serverid) {
        this.id = id;
        this.currency = currency;
        this.currencyCode = currencyCode;
        this.currencyId = currencyId;
        this.tid = tid;
        this.dateadded = dateadded;
        this.dateattendedto = dateattendedto;
        this.dateagreed = dateagreed;
        this.isattendedto = isattendedto == 1;
        this.isconfirmed = isconfirmed == 1;
        this.isagreed = isagreed == 1;
        this.notes = notes;
        this.amount = amount;
        this.serverid = serverid;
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

    public Long getDateagreed() {
        return dateagreed;
    }

    public void setDateagreed(Long dateagreed) {
        this.dateagreed = dateagreed;
    }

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

    public Long getServerid() {
        return serverid;
    }

    public void setServerid(Long serverid) {
        this.serverid = serverid;
    }

    /**
     * Checks isconfirmed first, so an unconfirmed request reports pending even when isagreed is
     * true. Examples: confirmed 0 and agreed 1 gives pending; confirmed 1 and agreed 1 gives
     * payoutrequestconfirmed; confirmed 1 and agreed 0 gives payoutrequestnotconfirmed.
     */
    public String getStatus() {
        if (!isconfirmed) {
            return "pending";
        } else if (isagreed) {
            return "payoutrequestconfirmed";
        } else {
            return "payoutrequestnotconfirmed";
        }
    }
}

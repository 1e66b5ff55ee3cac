/*
 * Holds one payment record built in a single constructor call; setId is its only setter, so id can
 * be replaced later while every other field keeps its constructed value.
 */
package com.jalteno.models;

/**
 * A card payment made through the gateway. transactionid is the gateway reference, invoiceid the
 * server id of the invoice it paid, and dateadded is in epoch milliseconds.
 */
public class TransactionModel {

    private int id;
    private String notes;
    private String transactionid;
    private double amount;
    private Long invoiceid;
    private String status;
    private String responsemessage;
    /**
     * dateadded is a boxed Long and may be null; getDateadded then returns null rather than 0.
     */
    private Long dateadded;
    private String currency;
    /**
     * last4digits is kept as a String, so leading zeros such as 0042 survive.
     */
    private String last4digits;

    /**
     * Arguments are stored in the order given with no checks, so a null status or currency passes
     * straight through to the getters.
     */
    public TransactionModel(int id, String notes, String transactionid, double amount, Long invoiceid, String status,
                            String responsemessage, Long dateadded, String currency, String last4digits) {
        this.id = id;
        this.notes = notes;
        this.transactionid = transactionid;
        this.amount = amount;
        this.invoiceid = invoiceid;
        this.status = status;
        this.responsemessage = responsemessage;
        this.dateadded = dateadded;
        this.currency = currency;
        this.last4digits = last4digits;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNotes() {
        return notes;
    }

    public String getTransactionid() {
        return transactionid;
    }

    public double getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    public Long getDateadded() {
        return dateadded;
    }

    public String getCurrency() {
        return currency;
    }

    public String getLast4digits() {
        return last4digits;
    }
}

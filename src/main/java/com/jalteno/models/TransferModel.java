/*
 * Holds one fund transfer record: currency, amount, transaction id, notes, type, invoice and
 * server ids, two timestamps and three status flags. The constructor turns the int flags into
 * booleans that are true only for 1. getStatus maps the confirmed and agreed flags to one of three
 * status strings, and neither the attended-to flag nor its date affects that status.
 */
package com.jalteno.models;

public class TransferModel {
    private int id;
    private String currency;
    private String tid;
    private Long dateadded;
    private Long dateattendedto;
    private boolean isattendedto;
    private boolean isconfirmed;
    private boolean isagreed;
    private String notes;
    private double amount;
    private int invoiceid;
    private int serverid;
    private String type;

    /**
     * Each flag is true only when its int is exactly 1, so isattendedto 1 gives true while 0 or
     * any other value gives false; the note argument is stored into notes.
     */
    public TransferModel(int id, String currency, String tid, Long dateadded, Long dateattendedto, int isattendedto, int isconfirmed, int isagreed, String note, double amount, int invoiceid, int serverid, String type) {
        this.id = id;
        this.currency = currency;
        this.tid = tid;
        this.dateadded = dateadded;
        this.dateattendedto = dateattendedto;
        this.isattendedto = isattendedto == 1;
        this.isconfirmed = isconfirmed == 1;
        this.isagreed = isagreed == 1;
        this.notes = note;
        this.amount = amount;
        this.invoiceid = invoiceid;
        this.serverid = serverid;
        this.type = type;
    }

    /**
     * Checks isconfirmed first, so an unconfirmed transfer reads "pending" even when isagreed is
     * true. Worked cases: confirmed false and agreed true gives "pending"; confirmed true and
     * agreed true gives "fundtransferconfirmed"; confirmed true and agreed false gives
     * "fundtransfernotconfirmed".
     */
    public String getStatus() {
        if (!this.isconfirmed) {
            return "pending";
        } else if (this.isagreed) {
            return "fundtransferconfirmed";
        }
        return "fundtransfernotconfirmed";
    }

    public int getServerid() {
        return serverid;
    }

    public void setServerid(int serverid) {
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

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public Long getDateadded() {
        return dateadded;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public boolean isattendedto() {
        return isattendedto;
    }

    public void setIsattendedto(boolean isattendedto) {
        this.isattendedto = isattendedto;
    }

    public boolean isconfirmed() {
        return isconfirmed;
    }

    /**
     * The status is computed on each getStatus call and never stored, so changing isconfirmed or
     * isagreed through these setters changes the next result.
     */
    public void setIsconfirmed(boolean isconfirmed) {
        this.isconfirmed = isconfirmed;
    }

    public boolean isagreed() {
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

    public int getInvoiceid() {
        return invoiceid;
    }

    public void setInvoiceid(int invoiceid) {
        this.invoiceid = invoiceid;
    }
}

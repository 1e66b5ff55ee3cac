package com.jalteno.models;

/**
 * One row of the coin ledger. A row holds either a debit or a credit, both as positive counts.
 * serverid is -1 for rows written only on this device. consultId may be null.
 */
public class CoinRecordModel {

    private int id;
    /**
     * A primitive, so that record lists can match server ids with ==.
     */
    private long serverid;
    private int debit;
    private int credit;
    private String notes;
    private Long consultId;
    private Long dateadded;
    private boolean pending;

    /**
     * pending counts as true only when it is 1.
     */
    public CoinRecordModel(int id, long serverid, int debit, int credit, String notes, Long consultId, Long dateadded, int pending) {
        this.id = id;
        this.serverid = serverid;
        this.debit = debit;
        this.credit = credit;
        this.notes = notes;
        this.consultId = consultId;
        this.dateadded = dateadded;
        this.pending = pending == 1;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getServerid() {
        return serverid;
    }

    public void setServerid(long serverid) {
        this.serverid = serverid;
    }

    public int getDebit() {
        return debit;
    }

    public void setDebit(int debit) {
        this.debit = debit;
    }

    public int getCredit() {
        return credit;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Long getConsultId() {
        return consultId;
    }

    public void setConsultId(Long consultId) {
        this.consultId = consultId;
    }

    public Long getDateadded() {
        return dateadded;
    }

    public void setDateadded(Long dateadded) {
        this.dateadded = dateadded;
    }

    public boolean isPending() {
        return pending;
    }
}

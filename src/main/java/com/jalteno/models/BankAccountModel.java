/*
 * Holds one bank account's details as plain fields: the constructor stores its seven arguments as
 * given, and each field has a getter and setter that read or replace it with no checks, so an
 * empty or null name, number or bank code passes through unchanged.
 */
package com.jalteno.models;

/**
 * The user's payout bank account. The app keeps one, in row 1 of accounttable. Dates are epoch
 * milliseconds and are null on a model built only for an account lookup.
 */
public class BankAccountModel {

    private String name;
    private String number;
    private String bank_name;
    private String bank_code;
    /**
     * The two dates are boxed Long so they can hold null; reading getDateadded or getDateupdated
     * into a long while it is null throws NullPointerException.
     */
    private Long dateadded;
    private Long dateupdated;
    private int id;

    /**
     * id comes last here, after the dates, unlike BankModel where it sits third.
     */
    public BankAccountModel(String name, String number, String bank_name, String bank_code, Long dateadded, Long dateupdated, int id) {
        this.name = name;
        this.number = number;
        this.bank_name = bank_name;
        this.bank_code = bank_code;
        this.dateadded = dateadded;
        this.dateupdated = dateupdated;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBank_name() {
        return bank_name;
    }

    public void setBank_name(String bank_name) {
        this.bank_name = bank_name;
    }

    public String getBank_code() {
        return bank_code;
    }

    public void setBank_code(String bank_code) {
        this.bank_code = bank_code;
    }

    public Long getDateadded() {
        return dateadded;
    }

    public void setDateadded(Long dateadded) {
        this.dateadded = dateadded;
    }

    public Long getDateupdated() {
        return dateupdated;
    }

    public void setDateupdated(Long dateupdated) {
        this.dateupdated = dateupdated;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}

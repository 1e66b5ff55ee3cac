/*
 * Holds a cached bank's name and code; name, code and dateupdated can be replaced through setters,
 * while id and dateadded keep the values the constructor was given.
 */
package com.jalteno.models;

/**
 * A bank from the gateway's list, cached in banktable and matched by its code.
 */
public class BankModel {

    private String name;
    private String code;
    private int id;
    /**
     * Primitive long, so unlike BankAccountModel these dates cannot be null and a caller must
     * always pass a number.
     */
    private long dateadded;
    private long dateupdated;

    public BankModel(String name, String code, int id, long dateadded, long dateupdated) {
        this.name = name;
        this.code = code;
        this.id = id;
        this.dateadded = dateadded;
        this.dateupdated = dateupdated;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public long getDateadded() {
        return dateadded;
    }

    public long getDateupdated() {
        return dateupdated;
    }

    public void setDateupdated(long dateupdated) {
        this.dateupdated = dateupdated;
    }
}

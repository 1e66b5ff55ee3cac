/*
 * Holds one QR login record: its code, device details, expiry, added and last-seen times, and
 * whether it is logged in. The constructor takes the logged-in state as an int and turns it into a
 * boolean; after that every field is read and changed through plain getters and setters.
 */
package com.jalteno.models;

public class QRModel {

    private String code;
    private String devicedetails;
    private Long expirydate,dateadded,lastseen;
    private boolean loggedin;
    private int id;

    /**
     * Only a loggedin value of exactly 1 gives true; 0, 2 or -1 all give false. The three
     * timestamps are boxed Longs and are stored as passed, null included.
     */
    public QRModel(int id, String code, String devicedetails, Long expirydate, Long dateadded, int loggedin, Long lastseen) {
        this.code = code;
        this.devicedetails = devicedetails;
        this.expirydate = expirydate;
        this.dateadded = dateadded;
        this.loggedin = (loggedin == 1);
        this.lastseen = lastseen;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isLoggedin() {
        return loggedin;
    }

    public void setLoggedin(boolean loggedin) {
        this.loggedin = loggedin;
    }

    public Long getLastseen() {
        return lastseen;
    }

    public void setLastseen(Long lastseen) {
        this.lastseen = lastseen;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDevicedetails() {
        return devicedetails;
    }

    public void setDevicedetails(String devicedetails) {
        this.devicedetails = devicedetails;
    }

    public Long getExpirydate() {
        return expirydate;
    }

    public void setExpirydate(Long expirydate) {
        this.expirydate = expirydate;
    }

    public Long getDateadded() {
        return dateadded;
    }

    public void setDateadded(Long dateadded) {
        this.dateadded = dateadded;
    }
}

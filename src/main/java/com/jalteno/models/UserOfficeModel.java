/*
 * Holds one office entry for a user: address, company name and picture, an android Location, an
 * id, a licence-display flag and a coin cost. Three constructors build it with progressively more
 * values; the wider ones decode a 0/1 int into showLicenses and set coinCost. username is never
 * set by a constructor, only through setUsername or the public field.
 */
package com.jalteno.models;

import android.location.Location;

public class UserOfficeModel {
    public String address;
    public Location location;
    public int id;
    public String companyname;
    public String companyprofilepix;
    public String username;
    public boolean showLicenses;
    private int coinCost;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCompanyname() {
        return companyname;
    }

    public void setCompanyname(String companyname) {
        this.companyname = companyname;
    }

    public String getCompanyprofilepix() {
        return companyprofilepix;
    }

    public void setCompanyprofilepix(String companyprofilepix) {
        this.companyprofilepix = companyprofilepix;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isShowLicenses() {
        return showLicenses;
    }

    public void setShowLicenses(boolean showLicenses) {
        this.showLicenses = showLicenses;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * showLicenses stays false and coinCost stays 0 with this constructor; location is stored as
     * the given reference.
     */
    public UserOfficeModel(String address, String companyname, Location location, String companyprofilepix, int id, String client_id) {
        this.address = address;
        this.companyname = companyname;
        this.location = location;
        this.id = id;
        this.companyprofilepix = companyprofilepix;
    }

    /**
     * showLicensesInt counts as true only when it equals 1, so 0 or 2 both hide licences; coinCost
     * stays 0.
     */
    public UserOfficeModel(String address, String companyname, Location location, String companyprofilepix, int id, String client_id, int showLicensesInt) {
        this.address = address;
        this.companyname = companyname;
        this.location = location;
        this.id = id;
        this.companyprofilepix = companyprofilepix;
        this.showLicenses = showLicensesInt == 1;
    }

    /**
     * Same as the previous constructor, with coinCost also stored.
     */
    public UserOfficeModel(String address, String companyname, Location location, String companyprofilepix, int id, String client_id, int showLicensesInt, int coinCost) {
        this.address = address;
        this.companyname = companyname;
        this.location = location;
        this.id = id;
        this.companyprofilepix = companyprofilepix;
        this.showLicenses = showLicensesInt == 1;
        this.coinCost = coinCost;
    }

    public int getCoinCost() {
        return coinCost;
    }

    public void setCoinCost(int coinCost) {
        this.coinCost = coinCost;
    }
}

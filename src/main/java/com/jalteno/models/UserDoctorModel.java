/*
 * Pairs a UserModel with an int relid; both fields are public, so callers can read or replace them
 * directly as well as through the accessors.
 */
package com.jalteno.models;

public class UserDoctorModel {
    public int relid;
    public UserModel user;

    public int getRelid() {
        return relid;
    }

    public void setRelid(int relid) {
        this.relid = relid;
    }

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }

    public UserDoctorModel(int relid, UserModel user) {
        this.relid = relid;
        this.user = user;
    }
}

/*
 * Holds one request from one user to another, with when it was sent and answered and whether it
 * was attended to and approved. createFromJSONObject reads both users through UserModel and both
 * dates through DateUtils.processdate, then calls the constructor, whose argument order (from-user
 * first, id and to-user last) must be kept in step with that call.
 */
package com.jalteno.models;

import com.jalteno.utils.DateUtils;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestModel{
    private UserModel fromUser;
    private Long datesent,dateresponded;
    private boolean isattendedto,isapproved;
    private int id;
    private UserModel toUser;

    public RequestModel(UserModel _fromuser, Long _datesent, Long _dateresponded, boolean _isattendedto, boolean _isapproved,int id,UserModel _touser){
        this.fromUser = _fromuser;
        this.datesent = _datesent;
        this.dateresponded = _dateresponded;
        this.isattendedto = _isattendedto;
        this.isapproved = _isapproved;
        this.id = id;
        this.toUser = _touser;
    }


    public UserModel getFromUser() {
        return fromUser;
    }

    public void setFromUser(UserModel fromUser) {
        this.fromUser = fromUser;
    }

    public Long getDatesent() {
        return datesent;
    }

    public void setDatesent(Long datesent) {
        this.datesent = datesent;
    }

    public Long getDateresponded() {
        return dateresponded;
    }

    public void setDateresponded(Long dateresponded) {
        this.dateresponded = dateresponded;
    }

    public boolean isattendedto() {
        return isattendedto;
    }

    public void setIsattendedto(boolean isattendedto) {
        this.isattendedto = isattendedto;
    }

    public boolean isapproved() {
        return isapproved;
    }

    public void setIsapproved(boolean isapproved) {
        this.isapproved = isapproved;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UserModel getToUser() {
        return toUser;
    }

    public void setToUser(UserModel toUser) {
        this.toUser = toUser;
    }

    /**
     * Every key is required: getJSONObject, getString, getBoolean and getInt throw JSONException
     * when a key is missing or has the wrong type, so a request lacking "dateresponded" fails as a
     * whole instead of leaving that field null.
     */
    public static RequestModel createFromJSONObject(JSONObject object) throws JSONException, ParseException {
        JSONObject _fromuser = object.getJSONObject("_fromuser");
        JSONObject _touser = object.getJSONObject("_touser");
        UserModel fromUser = UserModel.createUserModelFromJSONObject(_fromuser);
        UserModel toUser = UserModel.createUserModelFromJSONObject(_touser);
        // getBoolean accepts JSON booleans and the strings "true" and "false" in any case; any
        // other value throws.
        return new RequestModel(fromUser,
                                DateUtils.processdate(object.getString("datesent")),
                                DateUtils.processdate(object.getString("dateresponded")),
                                object.getBoolean("isattendedto"),
                                object.getBoolean("isapproved"),
                                object.getInt("id"),
                                toUser);
    }
}

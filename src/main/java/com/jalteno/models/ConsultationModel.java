/*
 * Holds one consultation record between two user ids: acceptance, response, completion and
 * cancellation flags, timing values, cost and payment details. The long constructor takes each
 * flag as an int and stores true only for 1. It also derives the pay-type enum from the pay-type
 * value string at that moment. createFromJsonObject maps a server JSON object onto that
 * constructor, converting JSON booleans to 1 or 0 and passing every timestamp string through
 * DateUtils.processdate. Every field except payType has a public setter, and none of the setters
 * touch the derived payType.
 */
package com.jalteno.models;

import com.jalteno.utils.DateUtils;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationModel {
    private int id;
    private Long fromid;
    private Long toid;
    private boolean isaccepted;
    private boolean isrespondedto;
    private Long start_time;

    public Long getInvid() {
        return invid;
    }

    public void setInvid(Long invid) {
        this.invid = invid;
    }

    private Long end_time;

    public String getPayTypeName() {
        return payTypeName;
    }

    public void setPayTypeName(String payTypeName) {
        this.payTypeName = payTypeName;
    }

    public String getPayTypeValue() {
        return payTypeValue;
    }

    public void setPayTypeValue(String payTypeValue) {
        this.payTypeValue = payTypeValue;
    }

    private Long dateadded;
    private boolean isdone;
    private Long seconds;
    private int cost;
    private String guid;
    private String payTypeName;
    private String payTypeValue;
    private Long invid;


    /**
     * Neither constructor path sets this; it stays null until setOtherUser is called.
     */
    private UserModel otherUser;

    public UserModel getOtherUser() {
        return otherUser;
    }

    public void setOtherUser(UserModel otherUser) {
        this.otherUser = otherUser;
    }

    public Long getDatecancelled() {
        return datecancelled;
    }

    public Long getDateresponded() {
        return dateresponded;
    }

    public void setDateresponded(Long dateresponded) {
        this.dateresponded = dateresponded;
    }

    public void setDatecancelled(Long datecancelled) {
        this.datecancelled = datecancelled;
    }

    private Long dateresponded;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Long getFromid() {
        return fromid;
    }

    public void setFromid(Long fromid) {
        this.fromid = fromid;
    }

    public boolean isIscancelled() {
        return iscancelled;
    }

    public void setIscancelled(boolean iscancelled) {
        this.iscancelled = iscancelled;
    }

    public Long getToid() {
        return toid;
    }

    private boolean iscancelled;

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    private Long serverId;
    private Long datecancelled;

    public void setToid(Long toid) {
        this.toid = toid;
    }

    public boolean isIsaccepted() {
        return isaccepted;
    }

    public void setIsaccepted(boolean isaccepted) {
        this.isaccepted = isaccepted;
    }

    public boolean isIsrespondedto() {
        return isrespondedto;
    }

    public void setIsrespondedto(boolean isrespondedto) {
        this.isrespondedto = isrespondedto;
    }

    public Long getStart_time() {
        return start_time;
    }

    public void setStart_time(Long start_time) {
        this.start_time = start_time;
    }

    public Long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(Long end_time) {
        this.end_time = end_time;
    }

    public Long getDateadded() {
        return dateadded;
    }

    public void setDateadded(Long dateadded) {
        this.dateadded = dateadded;
    }

    public boolean isIsdone() {
        return isdone;
    }

    public void setIsdone(boolean isdone) {
        this.isdone = isdone;
    }

    public Long getSeconds() {
        return seconds;
    }

    public void setSeconds(Long seconds) {
        this.seconds = seconds;
    }

    public int getCost() {
        return cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public ConsultationPayType getPayType() {
        return payType;
    }

    private ConsultationPayType payType;

    /**
     * Flag arguments follow a 1-means-true rule: 1 gives true, while 0, 2 or -1 all give false.
     */
    public ConsultationModel(int id, Long fromid, Long toid, int isaccepted, int isrespondedto, Long start_time, Long end_time, Long dateadded, int isdone, Long seconds, int cost, String guid, Long serverId,int iscancelled,Long datecancelled,Long dateresponded,String payTypeName,String payTypeValue,Long invid) {
        this.id = id;
        this.fromid = fromid;
        this.toid = toid;
        this.isaccepted = isaccepted == 1;
        this.isrespondedto = isrespondedto == 1;
        this.start_time = start_time;
        this.end_time = end_time;
        this.dateadded = dateadded;
        this.isdone = isdone == 1;
        this.seconds = seconds;
        this.cost = cost;
        this.guid = guid;
        this.serverId = serverId;
        this.iscancelled=iscancelled==1;
        this.datecancelled=datecancelled;
        this.dateresponded=dateresponded;
        this.payTypeValue=payTypeValue;
        this.payTypeName=payTypeName;
        this.invid=invid;
        // Case-insensitive match on the value, not the name: "Coin" gives COIN, "INVOICE" gives
        // INVOICE, anything else gives UNKNOWN. payTypeValue must be non-null here. This is
        // computed once, so a later setPayTypeValue leaves payType unchanged.
        this.payType=payTypeValue.equalsIgnoreCase("coin") ? ConsultationPayType.COIN:payTypeValue.equalsIgnoreCase("invoice") ? ConsultationPayType.INVOICE:ConsultationPayType.UNKNOWN;
    }

    /**
     * UNKNOWN covers every pay-type value other than coin and invoice.
     */
    public enum ConsultationPayType{
        COIN,INVOICE,UNKNOWN
    }

    /**
     * The local id is fixed at -1, and the JSON "id" goes into serverId; guid starts empty and
     * dateresponded null. A missing or JSON-null timestamp key is passed to DateUtils.processdate
     * as the literal string "null", not a Java null. The single "paytype" string fills both
     * payTypeName and payTypeValue, and a missing or null "invoiceid" gives a null invid. fromid,
     * toid, seconds, cost, paytype and the boolean keys are required; getLong, getInt, getBoolean
     * or getString throws JSONException when one is absent.
     */
    public static ConsultationModel createFromJsonObject(JSONObject o) throws JSONException, ParseException {
        return new ConsultationModel(-1,o.getLong("fromid"),o.getLong("toid"),o.getBoolean("isaccepted")?1:0,o.getBoolean("isrespondedto")?1:0,DateUtils.processdate(!o.isNull("start_time") ? o.getString("start_time"):"null"),DateUtils.processdate(!o.isNull("end_time") ? o.getString("end_time"):"null"),DateUtils.processdate(!o.isNull("dateadded") ? o.getString("dateadded"):"null"),o.getBoolean("isdone")?1:0,o.getLong("seconds"),o.getInt("cost"),"",o.getLong("id"),o.getBoolean("iscancelled") ? 1:0,DateUtils.processdate(!o.isNull("datecancelled") ? o.getString("datecancelled"):"null"),null,o.getString("paytype"),o.getString("paytype"),!o.isNull("invoiceid") ? o.getLong("invoiceid"):null);
    }
}

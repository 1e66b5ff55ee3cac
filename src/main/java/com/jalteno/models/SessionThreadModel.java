/*
 * Holds one chat thread as seen from the current user: the other participant's name, role,
 * pictures, field and coin cost, plus the thread's last message, dates, server id and flags.
 * Instances come from a UserModel, from createFromJSON parsing a server JSON object, or from flat
 * values through the other constructors, whose int flags become booleans only when equal to 1.
 * equals and hashCode both key on the other participant, so two threads with the same user details
 * compare equal even when their messages or dates differ. Metadata takes part in equality through
 * its JSON string form.
 */
package com.jalteno.models;

import com.jalteno.utils.DateUtils;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionThreadModel {
    private String thumbnail;
    /**
     * No constructor sets this; it is filled only through setDraft.
     */
    private String draft;
    /**
     * Set only through setOtherUserMetadata; while it is null, equality falls back to the default
     * JSON from UserMetaDataModel.
     */
    private UserMetaDataModel otherUserMetadata;
    /* local data id */
    private int id;
    private String otherUserFirstName;
    private Long dateAdded;
    /**
     * True only when the constructor's int flag was exactly 1; 0, 2 or -1 all give false.
     */
    private boolean isMine;
    private String otherUserRole;
    private int otherUserId;
    private String otherUserLastname;
    private String otherUserProfilePix;
    private String otherUserUserName;
    private Long serverId;
    private String lastMessage;
    private Long dateUpdated;
    private String field;
    private String fieldId;
    /**
     * Among the constructors, only the one taking an int isDisappearingMessageOn argument sets
     * this; every other constructor leaves it false.
     */
    private boolean isDisappearingMessageOn;
    private int coinCost;

    /**
     * otherUser must be non-null because every detail is read from it, coinCost included.
     * isDisappearingMessageOn keeps its default of false.
     */
    public SessionThreadModel(int id, UserModel otherUser, Long dateadded, int ismine, Long serverid, String lastMessage, Long dateUpdated) {

        this.id = id;
        this.otherUserFirstName = otherUser.getFirstname();
        this.otherUserLastname = otherUser.getLastname();
        this.otherUserRole = otherUser.getRolename();
        this.otherUserProfilePix = otherUser.getProfilepix();
        this.otherUserUserName = otherUser.getUsername();
        this.otherUserId = otherUser.getServerid();
        this.dateAdded = dateadded;
        this.dateUpdated = dateUpdated;
        this.isMine = ismine == 1;
        this.serverId = serverid;
        this.lastMessage = lastMessage;
        this.field = otherUser.getField();
        // fieldId takes the same otherUser.getField() value as field, so both hold identical text
        // for threads built this way.
        this.fieldId = otherUser.getField();
        this.thumbnail = otherUser.getThumbnail();
        this.coinCost = otherUser.getCoinCost();

    }

    /**
     * field and fieldId stay null here. Because of that, equals on such a thread returns false
     * against any other thread, since getField() throws inside the try.
     */
    public SessionThreadModel(int id, String otherUserFirstName, Long dateAdded, int isMine, int otherUserId, String otherUserLastname, String otherUserProfilePix, String otherUserUserName, Long serverId, String lastMessage, Long dateUpdated, String thumbnail, String otherUserRole, int coinCost) {
        this.id = id;
        this.otherUserFirstName = otherUserFirstName;
        this.dateAdded = dateAdded;
        this.isMine = isMine == 1;
        this.otherUserId = otherUserId;
        this.otherUserLastname = otherUserLastname;
        this.otherUserProfilePix = otherUserProfilePix;
        this.otherUserUserName = otherUserUserName;
        this.serverId = serverId;
        this.lastMessage = lastMessage;
        this.dateUpdated = dateUpdated;
        this.thumbnail = thumbnail;
        this.otherUserRole = otherUserRole;
        this.coinCost = coinCost;
    }

    /**
     * The only flat constructor that fills field and fieldId; it leaves isDisappearingMessageOn
     * false.
     */
    public SessionThreadModel(int id, String otherUserFirstName, Long dateAdded, int isMine, int otherUserId, String otherUserLastname, String otherUserProfilePix, String otherUserUserName, Long serverId, String lastMessage, Long dateUpdated, String thumbnail, String otherUserRole, int coinCost, String field, String fieldId) {
        this.id = id;
        this.otherUserFirstName = otherUserFirstName;
        this.dateAdded = dateAdded;
        this.isMine = isMine == 1;
        this.otherUserId = otherUserId;
        this.otherUserLastname = otherUserLastname;
        this.otherUserProfilePix = otherUserProfilePix;
        this.otherUserUserName = otherUserUserName;
        this.serverId = serverId;
        this.lastMessage = lastMessage;
        this.dateUpdated = dateUpdated;
        this.thumbnail = thumbnail;
        this.otherUserRole = otherUserRole;
        this.coinCost = coinCost;
        this.field = field;
        this.fieldId = fieldId;

    }

    /**
     * Sets isDisappearingMessageOn, true only when the int is 1, while field and fieldId stay null
     * as in the fourteen-argument form.
     */
    public SessionThreadModel(int id, String otherUserFirstName, Long dateAdded, int isMine, int otherUserId, String otherUserLastname, String otherUserProfilePix, String otherUserUserName, Long serverId, String lastMessage, Long dateUpdated, String thumbnail, String otherUserRole, int coinCost, int isDisappearingMessageOn) {
        this.id = id;
        this.otherUserFirstName = otherUserFirstName;
        this.dateAdded = dateAdded;
        this.isMine = isMine == 1;
        this.otherUserId = otherUserId;
        this.otherUserLastname = otherUserLastname;
        this.otherUserProfilePix = otherUserProfilePix;
        this.otherUserUserName = otherUserUserName;
        this.serverId = serverId;
        this.lastMessage = lastMessage;
        this.dateUpdated = dateUpdated;
        this.thumbnail = thumbnail;
        this.otherUserRole = otherUserRole;
        this.coinCost = coinCost;
        this.isDisappearingMessageOn = isDisappearingMessageOn == 1;
    }

    /*
     * Builds a thread from a JSON object holding "message", "otheruser" and "ismine";
     * a "null" datesent falls back to the current time.
     */
    public static SessionThreadModel createFromJSON(JSONObject thread) throws JSONException, ParseException {
        // getJSONObject throws JSONException when "message" or "otheruser" is missing or is not an
        // object, so a malformed thread never yields a partial model.
        JSONObject jsonMessage = thread.getJSONObject("message");
        UserModel otherUser = UserModel.createUserModelFromJSONObject(thread.getJSONObject("otheruser"));
        // The local id starts at 0, the thread's own "id" becomes serverId, message "msg" becomes
        // lastMessage, and datesent feeds both dateAdded and dateUpdated. datesent is read and
        // parsed once for each date, and for the string "null" in any letter case
        // System.currentTimeMillis() is called once for each date, so the two dates can differ
        // slightly.
        SessionThreadModel model = new SessionThreadModel(0
                , otherUser
                , !jsonMessage.getString("datesent").equalsIgnoreCase("null") ? DateUtils.processdate(jsonMessage.getString("datesent")) : Long.valueOf(System.currentTimeMillis())
                , (thread.getBoolean("ismine") ? 1 : 0)
                , thread.getLong("id")
                , jsonMessage.getString("msg")
                , !jsonMessage.getString("datesent").equalsIgnoreCase("null") ? DateUtils.processdate(jsonMessage.getString("datesent")) : Long.valueOf(System.currentTimeMillis()));
        return model;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOtherUserFirstName() {
        return otherUserFirstName;
    }

    public void setOtherUserFirstName(String otherUserFirstName) {
        this.otherUserFirstName = otherUserFirstName;
    }

    public Long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public boolean ismine() {
        return isMine;
    }

    public void setMine(boolean mine) {
        isMine = mine;
    }

    public int getOtherUserId() {
        return otherUserId;
    }

    public void setOtherUserId(int otherUserId) {
        this.otherUserId = otherUserId;
    }

    public String getOtherUserLastname() {
        return otherUserLastname;
    }

    public void setOtherUserLastname(String otherUserLastname) {
        this.otherUserLastname = otherUserLastname;
    }

    public String getOtherUserProfilePix() {
        return otherUserProfilePix;
    }

    public void setOtherUserProfilePix(String otherUserProfilePix) {
        this.otherUserProfilePix = otherUserProfilePix;
    }

    public String getOtherUserUserName() {
        return otherUserUserName;
    }

    public void setOtherUserUserName(String otherUserUserName) {
        this.otherUserUserName = otherUserUserName;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Long getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(Long dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    /**
     * The comparison ignores case, so "Doctor" or "DOCTOR" also count; a null otherUserRole throws
     * NullPointerException.
     */
    public boolean isdoctor() {
        return otherUserRole.equalsIgnoreCase("doctor");
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }


    public boolean isDisappearingMessageOn() {
        return isDisappearingMessageOn;
    }

    public void setDisappearingMessageOn(boolean disappearingMessageOn) {
        isDisappearingMessageOn = disappearingMessageOn;
    }

    public int getCoinCost() {
        return coinCost;
    }

    public void setCoinCost(int coinCost) {
        this.coinCost = coinCost;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getOtherUserRole() {
        return otherUserRole;
    }

    public void setOtherUserRole(String otherUserRole) {
        this.otherUserRole = otherUserRole;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Compares only the other participant. Thumbnail, profile picture, last name and field ignore
     * case, the first name is case-sensitive, otherUserId must match exactly, and the metadata
     * JSON strings must match. id, serverId, lastMessage, the dates, draft and coinCost play no
     * part. The && chain stops at the first false, so a null value on this side throws only after
     * every earlier check has passed. A null on the other side simply yields false, and any
     * exception is printed and turned into false.
     */
    @Override
    public boolean equals(Object obj) {
        // A thread is equal to itself. An object of another class, or a null obj, returns false.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SessionThreadModel)) {
            return false;
        }
        SessionThreadModel model = (SessionThreadModel) obj;
        try {
            // For example, a thread with no metadata and one whose metadata has isLivHouseDoctor
            // false both give the default JSON string, so they still compare equal.
            return this.getThumbnail().equalsIgnoreCase(model.getThumbnail()) &&
                    this.getOtherUserFirstName().equals(model.getOtherUserFirstName()) &&
                    this.getOtherUserProfilePix().equalsIgnoreCase(model.getOtherUserProfilePix()) &&
                    this.getOtherUserLastname().equalsIgnoreCase(model.getOtherUserLastname()) &&
                    this.getOtherUserId() == model.getOtherUserId() &&
                    this.getField().equalsIgnoreCase(model.getField())
                    && getOtherUserMetadataJSONString()
                    .equalsIgnoreCase(model.getOtherUserMetadataJSONString())
                    ;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses only otherUserId, which equals requires to match. Threads that are equal under
        // equals therefore always share a hash code, and every thread with the same participant
        // lands in the same bucket.
        return otherUserId;
    }

    /**
     * Returns the metadata's JSON text, or the default JSON with is_livhouse_doctor false when no
     * metadata was set; either branch returns null if building the JSON fails.
     */
    public String getOtherUserMetadataJSONString() {
        if (this.otherUserMetadata != null) {
            return otherUserMetadata.toJSONString();
        }
        return UserMetaDataModel.getDefaultJSON();
    }

    public UserMetaDataModel getOtherUserMetadata() {
        return otherUserMetadata;
    }

    public void setOtherUserMetadata(UserMetaDataModel otherUserMetadata) {
        this.otherUserMetadata = otherUserMetadata;
    }


}

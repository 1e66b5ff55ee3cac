/*
 * Holds an int id, three string identifiers (uid, feeduid, replyuid), media and mediatype strings,
 * the reply text, dateadded and dateupdated timestamps, and a UserModel. Nothing is parsed or
 * validated. The constructor copies its arguments, and each field has a plain getter and setter.
 */
package com.jalteno.models;

public class FeedResponseModel {

    private int id;
    private UserModel user;
    private String uid;
    private String feeduid;
    private String replyuid;
    private String media;
    private String mediatype;
    private String reply;
    private Long dateadded;
    /**
     * These are boxed Longs, so they may be null, and callers unboxing them must check first.
     */
    private Long dateupdated;

    /**
     * Six String parameters sit in a row, uid through reply, so the compiler cannot catch two of
     * them being swapped. Also note that id comes first but user comes last, after the two
     * timestamps.
     */
    public FeedResponseModel(int id, String uid, String feeduid, String replyuid, String media, String mediatype, String reply, Long dateadded, Long dateupdated, UserModel user) {
        this.uid = uid;
        this.id = id;
        this.feeduid = feeduid;
        this.replyuid = replyuid;
        this.media = media;
        this.mediatype = mediatype;
        this.reply = reply;
        this.dateadded = dateadded;
        this.dateupdated = dateupdated;
        this.user = user;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFeeduid() {
        return feeduid;
    }

    public void setFeeduid(String feeduid) {
        this.feeduid = feeduid;
    }

    public String getReplyuid() {
        return replyuid;
    }

    public void setReplyuid(String replyuid) {
        this.replyuid = replyuid;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getMediatype() {
        return mediatype;
    }

    public void setMediatype(String mediatype) {
        this.mediatype = mediatype;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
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

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }
}

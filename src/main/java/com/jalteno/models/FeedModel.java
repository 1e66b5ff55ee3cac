/*
 * Carries one feed post, with no setters, so every value stays as the constructor set it; the four
 * int flags become booleans at construction and are read back through the lowercase is-methods.
 */
package com.jalteno.models;

/**
 * A feed post with its author. Flags are built from ints where only 1 is true, and dates are
 * epoch milliseconds.
 */
public class FeedModel {

    private int id;
    private String uid;
    private String content;
    private String caption;
    private String media;
    private String mediatype;
    /**
     * Stored by reference: getUser hands back the same UserModel the caller passed, so changes
     * made to it show here too.
     */
    private UserModel user;
    private long dateadded;
    private long dateupdated;
    private String thumbnail;
    /**
     * likes and replies are stored as the counts given, with no lower bound enforced.
     */
    private int likes;
    private int replies;
    private boolean islocal;
    private boolean isuploaded;
    private boolean ismine;
    private boolean isliked;

    /**
     * Each int flag maps to true only for 1: islocal 1 gives true, while 0, 2 or -1 all give
     * false.
     */
    public FeedModel(int id, String uid, String content, String caption, String media, String mediatype, UserModel user,
                     long dateadded, long dateupdated, String thumbnail, int likes, int replies, int islocal,
                     int isuploaded, int ismine, int isliked) {
        this.id = id;
        this.uid = uid;
        this.content = content;
        this.caption = caption;
        this.media = media;
        this.mediatype = mediatype;
        this.user = user;
        this.dateadded = dateadded;
        this.dateupdated = dateupdated;
        this.thumbnail = thumbnail;
        this.likes = likes;
        this.replies = replies;
        this.islocal = islocal == 1;
        this.isuploaded = isuploaded == 1;
        this.ismine = ismine == 1;
        this.isliked = isliked == 1;
    }

    public int getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getContent() {
        return content;
    }

    public String getCaption() {
        return caption;
    }

    public String getMedia() {
        return media;
    }

    public String getMediatype() {
        return mediatype;
    }

    public UserModel getUser() {
        return user;
    }

    public long getDateadded() {
        return dateadded;
    }

    public long getDateupdated() {
        return dateupdated;
    }

    /**
     * These four return the converted flags; the original int values are not kept.
     */
    public boolean islocal() {
        return islocal;
    }

    public boolean isuploaded() {
        return isuploaded;
    }

    public boolean ismine() {
        return ismine;
    }

    public boolean isliked() {
        return isliked;
    }
}

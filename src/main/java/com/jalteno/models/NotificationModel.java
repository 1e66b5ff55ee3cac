/*
 * Holds one stored notification: its data, content, caption, type, read and deleted flags, two
 * timestamps and a separate int androidnotificationid. The constructor takes the flags as integers
 * and keeps true only for 1. After that every field is read or replaced through accessor pairs
 * with no checks.
 */
package com.jalteno.models;

public class NotificationModel {

    private int id;
    private String data;
    private String content;
    private boolean isdeleted;
    private boolean isread;
    private String caption;
    private Long dateread;
    private Long dateadded;
    private String type;
    /**
     * androidnotificationid is distinct from id; both are plain ints set in the constructor and
     * changeable through their setters.
     */
    private int androidnotificationid;

    public int getAndroidnotificationid() {
        return androidnotificationid;
    }

    public void setAndroidnotificationid(int androidnotificationid) {
        this.androidnotificationid = androidnotificationid;
    }


    /**
     * isdeleted and isread become true only when their argument equals 1, so 0, 2 or -1 all give
     * false; dateread and dateadded are boxed and may be null.
     */
    public NotificationModel(int id, String data, String content, int isdeleted, int isread, String caption, Long dateread, Long dateadded, String type, int androidnotificationid) {
        this.id = id;
        this.data = data;
        this.content = content;
        this.isdeleted = isdeleted == 1 ? true : false;
        this.isread = isread == 1 ? true : false;
        this.caption = caption;
        this.dateread = dateread;
        this.dateadded = dateadded;
        this.type = type;
        this.androidnotificationid = androidnotificationid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The boolean getters are named isdeleted and isread, without a get prefix, to match the field
     * names.
     */
    public boolean isdeleted() {
        return isdeleted;
    }

    public void setIsdeleted(boolean isdeleted) {
        this.isdeleted = isdeleted;
    }

    public boolean isread() {
        return isread;
    }

    public void setIsread(boolean isread) {
        this.isread = isread;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Long getDateread() {
        return dateread;
    }

    public void setDateread(Long dateread) {
        this.dateread = dateread;
    }

    public Long getDateadded() {
        return dateadded;
    }

    public void setDateadded(Long dateadded) {
        this.dateadded = dateadded;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

/*
 * Holds a stored auto-response message with its local id, server id and guid, its added and
 * updated times, and its enabled and synced flags. The constructor takes the two flags as
 * integers, while the setters take booleans.
 */
package com.jalteno.models;

public class AutoResponseModel {


    private String message;
    private Long dateadded;
    private Long dateupdated;
    private boolean isEnabled;
    /**
     * A boxed Long, so it may be null, unlike the primitive local id.
     */
    private Long serverId;
    private String guid;
    private boolean isSync;

    private int id;

    /**
     * Argument order differs from field order: the flags come before guid, and id comes before
     * serverId. Only 1 counts as true for isEnabled and isSync; 0, 2 or -1 all give false.
     */
    public AutoResponseModel(String message,Long dateadded,Long dateupdated,int isEnabled,
                             int isSync,String guid,int id,Long serverId){

        this.message = message;
        this.dateadded = dateadded;
        this.dateupdated = dateupdated;
        this.isEnabled = isEnabled == 1;
        this.serverId = serverId;
        this.guid = guid;
        this.isSync = isSync == 1;
        this.id = id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public Long getDateadded() {
        return dateadded;
    }

    public Long getDateupdated() {
        return dateupdated;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public Long getServerId() {
        return serverId;
    }

    public int getId() {
        return id;
    }

    public boolean isSync() {
        return isSync;
    }


    public String getGuid() {
        return guid;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDateadded(Long dateadded) {
        this.dateadded = dateadded;
    }

    public void setDateupdated(Long dateupdated) {
        this.dateupdated = dateupdated;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public void setSync(boolean sync) {
        isSync = sync;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}

package com.jalteno.models;

/**
 * A receipt queued for the hub, such as a read receipt, until the server acknowledges it. data is
 * a JSON string, for a read receipt {servid, username}. message_id is the message's server id.
 */
public class ServerReceiptsModel {

    private int id;
    private String type;
    private String data;
    private boolean sent;
    private Long date_added;
    private Long date_sent;
    private String guid;
    private Long message_id;

    /**
     * sent counts as true only when it is 1.
     */
    public ServerReceiptsModel(int id, String type, String data, int sent, Long date_added, Long date_sent, String guid, Long message_id) {
        this.id = id;
        this.type = type;
        this.data = data;
        this.sent = sent == 1;
        this.date_added = date_added;
        this.date_sent = date_sent;
        this.guid = guid;
        this.message_id = message_id;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public Long getDate_added() {
        return date_added;
    }

    public Long getDate_sent() {
        return date_sent;
    }

    public void setDate_sent(Long date_sent) {
        this.date_sent = date_sent;
    }

    public String getGuid() {
        return guid;
    }

    public Long getMessage_id() {
        return message_id;
    }
}

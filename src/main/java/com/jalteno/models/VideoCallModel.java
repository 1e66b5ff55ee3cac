/*
 * Holds one video call record: an id, start and end times, and two response strings. Fields are
 * public and also reachable through getters and setters.
 */
package com.jalteno.models;

public class VideoCallModel {
    public Long id;
    public Long starttime;
    public Long endtime;


    public String resp;
    public String respval;
    /**
     * Unboxes the Long field, so this and the other long getters throw NullPointerException when
     * the field is null.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }


    public long getStarttime() {
        return starttime;
    }

    public void setStarttime(long starttime) {
        this.starttime = starttime;
    }

    public long getEndtime() {
        return endtime;
    }

    public void setEndtime(long endtime) {
        this.endtime = endtime;
    }

    public String getResp() {
        return resp;
    }

    public void setResp(String resp) {
        this.resp = resp;
    }

    public String getRespval() {
        return respval;
    }

    public void setRespval(String respval) {
        this.respval = respval;
    }

    /**
     * Takes boxed Longs, so a record may be built with null times.
     */
    public VideoCallModel(Long id, Long starttime, Long endtime,  String resp, String respval) {
        this.id = id;
        this.starttime = starttime;
        this.endtime = endtime;


        this.resp= resp;
        this.respval=respval;
    }
}

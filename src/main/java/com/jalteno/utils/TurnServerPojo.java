/*
 * Gson model of a TURN server response. The short JSON keys v, s, e and p map to public fields,
 * with v holding the list of ICE servers.
 */
package com.jalteno.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalteno.models.IceServer;

import java.util.List;

public class TurnServerPojo {
    @SerializedName("v")
    @Expose
    public IceServerList iceServerList;
    @SerializedName("s")
    @Expose
    public Integer s;
    @SerializedName("e")
    @Expose
    public Object e;
    @SerializedName("p")
    @Expose
    public String p;


    public class IceServerList {

        @SerializedName("iceServers")
        @Expose
        public List<IceServer> iceServers = null;

    }
}

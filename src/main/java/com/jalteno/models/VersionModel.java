/*
 * Stores version information: a local id, a server id, and the latest and minimum supported
 * versions, each kept both as text and as an int number. No method here compares versions or
 * checks that the text and number agree; the class only carries the values.
 */
package com.jalteno.models;

public class VersionModel {
    private int id;
    private String latestversion;
    private int latestversionnumber;
    private String minimumsupportedversion;
    private int minimumsupportedversionnumber;
    private int serverid;

    public int getServerid() {
        return serverid;
    }

    public void setServerid(int serverid) {
        this.serverid = serverid;
    }

    /**
     * Arguments are positional: latest version text, then its number, then the minimum supported
     * version text and its number, with id first and serverid last.
     */
    public VersionModel(int id, String latestversion, int latestversionnumber, String minimumsupportedversion, int minimumsupportedversionnumber, int serverid) {
        this.id = id;
        this.latestversion = latestversion;
        this.latestversionnumber = latestversionnumber;
        this.minimumsupportedversion = minimumsupportedversion;
        this.minimumsupportedversionnumber = minimumsupportedversionnumber;
        this.serverid = serverid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLatestversion() {
        return latestversion;
    }

    public void setLatestversion(String latestversion) {
        this.latestversion = latestversion;
    }

    /**
     * Int form of the latest version, kept separately from the text returned by getLatestversion.
     */
    public int getLatestversionnumber() {
        return latestversionnumber;
    }

    public void setLatestversionnumber(int latestversionnumber) {
        this.latestversionnumber = latestversionnumber;
    }

    public String getMinimumsupportedversion() {
        return minimumsupportedversion;
    }

    public void setMinimumsupportedversion(String minimumsupportedversion) {
        this.minimumsupportedversion = minimumsupportedversion;
    }

    /**
     * Int form of the minimum supported version, kept separately from its text.
     */
    public int getMinimumsupportedversionnumber() {
        return minimumsupportedversionnumber;
    }

    public void setMinimumsupportedversionnumber(int minimumsupportedversionnumber) {
        this.minimumsupportedversionnumber = minimumsupportedversionnumber;
    }
}

/*
 * Holds one file record tied to an infection: a local path, a server path, the infection's guid
 * and id, an upload flag stored as an int, a date and a row id. Every field is public and also has
 * a getter and setter. The three constructors differ in which fields they set, and any field they
 * skip keeps its Java default.
 */
package com.jalteno.models;

public class InfectionFileModel {
    public String localfile;
    public String serverfile;
    public String infectionguid;
    public Long infectionid;
    public int isuploaded;
    public Long dateadded;
    public int id;

    public String getLocalfile() {
        return localfile;
    }

    public void setLocalfile(String localfile) {
        this.localfile = localfile;
    }

    public String getServerfile() {
        return serverfile;
    }

    public void setServerfile(String serverfile) {
        this.serverfile = serverfile;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getInfectionguid() {
        return infectionguid;
    }

    public void setInfectionguid(String infectionguid) {
        this.infectionguid = infectionguid;
    }

    public Long getInfectionid() {
        return infectionid;
    }

    public void setInfectionid(Long infectionid) {
        this.infectionid = infectionid;
    }

    public int getIsuploaded() {
        return isuploaded;
    }

    public void setIsuploaded(int isuploaded) {
        this.isuploaded = isuploaded;
    }

    public Long getDateadded() {
        return dateadded;
    }

    public void setDateadded(Long dateadded) {
        this.dateadded = dateadded;
    }

    /**
     * The only constructor that sets id and isuploaded.
     */
    public InfectionFileModel(int id,String localfile, String serverfile, String infectionguid, Long infectionid, int isuploaded, Long dateadded) {
        this.localfile = localfile;
        this.serverfile = serverfile;
        this.infectionguid = infectionguid;
        this.infectionid = infectionid;
        this.isuploaded = isuploaded;
        this.dateadded = dateadded;
        this.id=id;
    }

    /**
     * Sets only localfile, infectionguid and dateadded; serverfile and infectionid stay null, and
     * isuploaded and id stay 0.
     */
    public InfectionFileModel(String localfileUri, String guid, Long dateadded){
        this.localfile=localfileUri;
        this.infectionguid=guid;
        this.dateadded=dateadded;
    }
    /**
     * Sets every field except isuploaded and id, which stay 0.
     */
    public InfectionFileModel(String localfile, String serverfile, String infectionguid, Long infectionid, Long dateadded) {
        this.localfile = localfile;
        this.serverfile = serverfile;
        this.infectionguid = infectionguid;
        this.infectionid = infectionid;
        this.dateadded = dateadded;
    }
}

/*
 * Holds one file attached to a certification: local and server paths for the file and its
 * thumbnail, its media type, the parent certification's server id and guid, a local id and an
 * uploaded flag. CertificationModel.createFromJSONObject builds these from a server reply with
 * null local paths, id -1 and uploaded set. It links each file to its parent by the parent's
 * server id and guid.
 */
package com.jalteno.models;

/**
 * Model for certification file
 */

public class CertificationFileModel {
    /**
     * Local and server paths are kept separately, so a file can carry either pair or both; files
     * built from the server reply have only the server pair.
     */
    private String localfile;
    private String localthumbnail;
    private String serverfile;
    private String serverthumbnail;
    private Long dateadded;
    /**
     * Together with certificationguid, ties the file to its parent; createFromJSONObject fills
     * both from the parent certification.
     */
    private Long certificationid;
    private String certificationguid;
    private int id;
    private boolean isUploaded;
    private String mediaType;

    /**
     * Parameters follow the field order; only uploaded is converted, with 1 giving true and any
     * other value giving false.
     */
    public CertificationFileModel(String localfile,String localthumbnail,String serverfile,
                                  String serverthumbnail,Long dateadded,Long certificationid,
                                  String certificationguid,int id,int uploaded,String mediaType){
        this.localfile = localfile;
        this.localthumbnail = localthumbnail;
        this.serverfile = serverfile;
        this.serverthumbnail = serverthumbnail;
        this.dateadded = dateadded;
        this.certificationid = certificationid;
        this.certificationguid = certificationguid;
        this.id = id;
        this.isUploaded = uploaded == 1;
        this.mediaType = mediaType;

    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getLocalfile() {
        return localfile;
    }

    public void setLocalfile(String localfile) {
        this.localfile = localfile;
    }

    public String getLocalthumbnail() {
        return localthumbnail;
    }

    public void setLocalthumbnail(String localthumbnail) {
        this.localthumbnail = localthumbnail;
    }

    public String getServerfile() {
        return serverfile;
    }

    public void setServerfile(String serverfile) {
        this.serverfile = serverfile;
    }

    public String getServerthumbnail() {
        return serverthumbnail;
    }

    public void setServerthumbnail(String serverthumbnail) {
        this.serverthumbnail = serverthumbnail;
    }

    public Long getDateadded() {
        return dateadded;
    }

    public void setDateadded(Long dateadded) {
        this.dateadded = dateadded;
    }

    public Long getCertificationid() {
        return certificationid;
    }

    public void setCertificationid(Long certificationid) {
        this.certificationid = certificationid;
    }

    public String getCertificationguid() {
        return certificationguid;
    }

    public void setCertificationguid(String certificationguid) {
        this.certificationguid = certificationguid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }
}

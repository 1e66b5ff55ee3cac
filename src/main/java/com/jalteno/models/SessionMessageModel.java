/*
 * Holds one session message with its local and server ids, sent, delivered and read times, linked
 * ids (infection, invoice, thread, video, prescription), file link and media type, and the other
 * party's id and name. The constructor takes every value at once, receiving the delivered, read,
 * mine and local flags as ints and turning each into a boolean. Afterwards most fields are public
 * and also have getters and setters; consultid and islocal are private and reached only through
 * their accessors.
 */
package com.jalteno.models;

public class SessionMessageModel {
    public String msg;
    public Long serverid;
    public Long infectionid;

    /**
     * Not among the constructor arguments, so it is null until setConsultid is called.
     */
    private Long consultid;

    /**
     * Local identifier, taken from the first constructor argument; serverid holds the server's
     * identifier separately.
     */
    public int id;
    public Long dateadded;
    public Long datedelivered;
    public Long datesent;
    public Long dateread;

    /**
     * Has a getter but no setter; it is set by the constructor or by writing the public field
     * directly.
     */
    public Long prescriptionId;

    public String filelink;
    public String guid;


    public String mediatype;
    public Long invoiceid;
    public Long threadid;
    public Long videoid;
    public boolean isdelivered;
    public boolean isread;
    /**
     * type_id and type_value are stored exactly as given; the constructor does not check one
     * against the other.
     */
    public int type_id;
    public String type_value;
    /**
     * Set only by the int flag in the constructor or by setIslocal, and read through getIslocal.
     */
    private boolean islocal;

    public Long getConsultid() {
        return consultid;
    }

    public void setConsultid(Long consultid) {
        this.consultid = consultid;
    }

    public boolean getIslocal() {
        return islocal;
    }

    public void setIslocal(boolean islocal) {
        this.islocal = islocal;
    }

    public Long conv_uid;
    public String conv_username;
    /**
     * Set from an int in the constructor, where only 1 means true.
     */
    public boolean ismine;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Long getServerid() {
        return serverid;
    }

    public void setServerid(Long serverid) {
        this.serverid = serverid;
    }

    public Long getDateadded() {
        return dateadded;
    }

    public void setDateadded(Long dateadded) {
        this.dateadded = dateadded;
    }

    public Long getDatedelivered() {
        return datedelivered;
    }

    public void setDatedelivered(Long datedelivered) {
        this.datedelivered = datedelivered;
    }

    public Long getDatesent() {
        return datesent;
    }

    public void setDatesent(Long datesent) {
        this.datesent = datesent;
    }

    public Long getDateread() {
        return dateread;
    }

    public void setDateread(Long dateread) {
        this.dateread = dateread;
    }

    public String getFilelink() {
        return filelink;
    }

    public void setFilelink(String filelink) {
        this.filelink = filelink;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Long getInfectionid() {
        return infectionid;
    }

    public void setInfectionid(Long infectionid) {
        this.infectionid = infectionid;
    }

    public String getMediatype() {
        return mediatype;
    }

    public void setMediatype(String mediatype) {
        this.mediatype = mediatype;
    }

    public Long getConv_uid() {
        return conv_uid;
    }

    public void setConv_uid(Long conv_uid) {
        this.conv_uid = conv_uid;
    }

    public Long getPrescriptionId() {
        return prescriptionId;
    }

    public String getConv_username() {
        return conv_username;
    }

    public void setConv_username(String conv_username) {
        this.conv_username = conv_username;
    }

    public Long getInvoiceid() {
        return invoiceid;
    }

    public void setInvoiceid(Long invoiceid) {
        this.invoiceid = invoiceid;
    }

    public Long getThreadid() {
        return threadid;
    }

    public void setThreadid(Long threadid) {
        this.threadid = threadid;
    }

    public Long getVideoid() {
        return videoid;
    }

    public void setVideoid(Long videoid) {
        this.videoid = videoid;
    }

    public boolean isdelivered() {
        return isdelivered;
    }

    public void setIsdelivered(boolean isdelivered) {
        this.isdelivered = isdelivered;
    }

    public boolean isread() {
        return isread;
    }

    public void setIsread(boolean isread) {
        this.isread = isread;
    }

    public int getType_id() {
        return type_id;
    }

    public void setType_id(int type_id) {
        this.type_id = type_id;
    }

    public String getType_value() {
        return type_value;
    }

    public void setType_value(String type_value) {
        this.type_value = type_value;
    }

    public boolean ismine() {
        return ismine;
    }

    public void setIsmine(boolean ismine) {
        this.ismine = ismine;
    }

    public VideoCallModel getVidcall() {
        return vidcall;
    }

    public void setVidcall(VideoCallModel vidcall) {
        this.vidcall = vidcall;
    }

    /**
     * Declared after its accessors but an ordinary field; it comes in as the twenty-third
     * constructor argument and is stored without any null check.
     */
    public VideoCallModel vidcall;

    /**
     * The parameter order does not follow the field order: prescriptionId comes after videoid, and
     * the int flags isdelivered, isread, ismine and islocal are spread among the other values, so
     * calls must match this list exactly. Each flag becomes true only when it equals 1, so
     * isdelivered 1 with isread 0 gives a delivered but unread message.
     */
    public SessionMessageModel(int id, String msg, Long serverid, Long dateadded, Long datedelivered, Long datesent, Long dateread, String filelink, String guid, Long infectionid, String mediatype, Long invoiceid, Long threadid, Long videoid, Long prescriptionId, int isdelivered, int isread, int type_id, String type_value, Long conv_uid, String conv_username, int ismine, VideoCallModel vidcall, int islocal){
        this.id = id;
        this.msg = msg;
        this.serverid = serverid;
        this.dateadded = dateadded;
        this.datedelivered = datedelivered;
        this.datesent = datesent;
        this.dateread = dateread;
        this.filelink = filelink;
        this.guid = guid;
        this.infectionid = infectionid;
        this.mediatype = mediatype;
        this.invoiceid = invoiceid;
        this.threadid = threadid;
        this.videoid = videoid;
        this.isdelivered = (isdelivered == 1);
        this.isread = (isread == 1);
        this.type_id = type_id;
        this.type_value = type_value;
        this.conv_uid = conv_uid;
        this.conv_username = conv_username;
        this.ismine = (ismine == 1);
        this.vidcall = vidcall;
        this.islocal = (islocal == 1);
        this.prescriptionId = prescriptionId;
    }

}

/*
 * Holds one certification with its issuer, dates, owner, files and upload state, and parses a
 * server JSON reply into that form. The full constructor turns integer flags into booleans, and
 * the int state field doubles as a CertificationUploadProgressState through a values() lookup.
 * createFromJSONObject builds the user first and uses its server id as the certification's userid.
 * It then builds the file list and attaches it with setFiles once the certification exists,
 * because each file takes the certification's server id and guid.
 */
package com.jalteno.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificationModel   {

    /**
     * createFromJSONObject sets this local id to -1, while serverid takes the JSON "id".
     */
    private int id;
    private String guid;
    private Long serverid;
    private boolean islocal;
    private boolean ismine;
    private String name;
    private String description;
    private String issuer;
    private int userid;
    /**
     * The issue and expiry dates are kept as the strings the JSON supplies, without parsing.
     */
    private String dateissued;
    private String expirydate;
    private Long dateadded;
    private String file;
    private String thumbnail;
    private String mediatype;
    private UserModel user;
    private List<CertificationFileModel> files;
    private boolean isuploaded;
    private String localfile;
    private String localthumbnail;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Long getServerid() {
        return serverid;
    }

    public void setServerid(Long serverid) {
        this.serverid = serverid;
    }

    public boolean islocal() {
        return islocal;
    }

    public void setIslocal(boolean islocal) {
        this.islocal = islocal;
    }

    public boolean ismine() {
        return ismine;
    }

    public void setIsmine(boolean ismine) {
        this.ismine = ismine;
    }

    public boolean isuploaded() {
        return isuploaded;
    }

    public void setIsuploaded(boolean isuploaded) {
        this.isuploaded = isuploaded;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getDateissued() {
        return dateissued;
    }

    public void setDateissued(String dateissued) {
        this.dateissued = dateissued;
    }

    public String getExpirydate() {
        return expirydate;
    }

    public void setExpirydate(String expirydate) {
        this.expirydate = expirydate;
    }

    public Long getDateadded() {
        return dateadded;
    }

    public void setDateadded(Long dateadded) {
        this.dateadded = dateadded;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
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

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMediatype() {
        return mediatype;
    }

    public void setMediatype(String mediatype) {
        this.mediatype = mediatype;
    }

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }

    public List<CertificationFileModel> getFiles() {
        return files;
    }

    public void setFiles(List<CertificationFileModel> files) {
        this.files = files;
    }

    //to hold state for uploading a file on the certification
    public int state;
    /**
     * Stores the raw int with no range check; getUploadProgressState later throws for any value
     * outside 0 to 4.
     */
    public void setState(int state){
        this.state = state;
    }
    public int getState(){
        return this.state;
    }

    /**
     * Public like state and unbounded; createFromJSONObject starts it at 0.
     */
    public int progress;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Stores getValue(), which must equal the constant's ordinal for getUploadProgressState to
     * read it back. With the current enum, UPLOADING_PROGRESS_STATE stores 4, and values()[4]
     * returns it.
     */
    public void setUploadProgressState(CertificationUploadProgressState state){
        this.state = state.getValue();
    }

    /**
     * Indexes values() by the stored int, so state must lie in 0 to 4 or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public CertificationUploadProgressState getUploadProgressState(){
        return CertificationUploadProgressState.values()[state];
    }

    /**
     * Argument order must match exactly because many neighbouring parameters share a type.
     * islocal, ismine and isuploaded turn 1 into true and anything else into false.
     */
    public CertificationModel(int id,String guid,Long serverid,int islocal,int ismine,String name,
                              String description,String issuer,int userid,String dateissued,
                              String expirydate,Long dateadded,String file,String thumbnail,String mediatype,
                              UserModel user,List<CertificationFileModel> files,int isuploaded,
                              String localfile,String localthumbnail, int state, int progress){

        this.id = id;
        this.state = state;
        this.progress = progress;

        this.guid = guid;
        this.serverid = serverid;
        this.islocal = islocal == 1;
        this.ismine = ismine == 1;
        this.name = name;
        this.description = description;
        this.issuer = issuer;
        this.userid = userid;
        this.dateissued = dateissued;
        this.expirydate = expirydate;
        this.dateadded = dateadded;
        this.file = file;
        this.thumbnail = thumbnail;
        this.mediatype = mediatype;
        this.user = user;

        this.files = files;
        this.isuploaded = isuploaded == 1 ? true: false;
        this.localfile = localfile;
        this.localthumbnail = localthumbnail;
    }

    public static CertificationModel createFromJSONObject(JSONObject jsonObject) throws JSONException{


        // Stays null when "user" is absent or JSON null. The userModel.getServerid() call below
        // then throws a NullPointerException, so the reply must carry a user.
        UserModel userModel = null;
        if (!jsonObject.isNull("user")) {
            JSONObject userJson = jsonObject.getJSONObject("user");
            // If any user key read here is missing, getString or getInt throws JSONException; the
            // user's "id" is passed in two argument positions.
            userModel = new UserModel(userJson.getString("firstname"), userJson.getString("lastname"), userJson.getString("role"), userJson.getString("dermpin"), userJson.getInt("id"), userJson.getString("profilepix"), userJson.getString("username"), userJson.getString("email"), 0, -1L, userJson.getInt("id"),"", 0, userJson.getString("thumbnail"));
        }

        // Fills in the local-only values: id -1, islocal and ismine 0, dateadded as the current
        // time, files null until set below, isuploaded 1, no local paths, state as
        // COMPLETED_STATE's ordinal 2, and progress 0.
        CertificationModel certificationModel = new CertificationModel(-1,jsonObject.getString("guid"),jsonObject.getLong("id")
                ,0,0,jsonObject.getString("name"),jsonObject.getString("description"),jsonObject.getString("issuer"),userModel.getServerid(),
                jsonObject.getString("dateissued"),jsonObject.getString("expirydate"),System.currentTimeMillis(),jsonObject.getString("file"),
                jsonObject.getString("thumbnail"),jsonObject.getString("mediatype"),userModel,null,1,null,null
                ,CertificationUploadProgressState.COMPLETED_STATE.ordinal(),0);

        List<CertificationFileModel> certificationFileModels = new ArrayList<>();

        // getJSONArray throws JSONException if "files" is missing; an empty array produces an
        // empty list rather than null.
        JSONArray fileArray = jsonObject.getJSONArray("files");
        for (int i = 0; i < fileArray.length(); i++){

            JSONObject fileJsonObject = fileArray.getJSONObject(i);

            // Each file gets null local paths, the current time, the parent's server id and guid,
            // local id -1 and uploaded 1, so it reads as already on the server.
            CertificationFileModel certificationFileModel = new CertificationFileModel(null,null,fileJsonObject.getString("file")
                    ,fileJsonObject.getString("thumbnail"),System.currentTimeMillis(),certificationModel.getServerid(),certificationModel.getGuid(),-1
            ,1,fileJsonObject.getString("mediatype"));

            certificationFileModels.add(certificationFileModel);
        }

        // Replaces the null file list that was passed to the constructor.
        certificationModel.setFiles(certificationFileModels);
        return certificationModel;
    }




}

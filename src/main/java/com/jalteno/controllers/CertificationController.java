/*
 * Keeps certifications in the local database in step with the server, for the current user and for
 * other users. Offline getters read certification rows and their file rows by user, server id or
 * guid. Online getters fetch JSON, rewrite the file rows of each certification, then insert or
 * update its row depending on whether a row with that server id already exists. The stored user,
 * loaded by the first constructor or passed to the second, supplies the Basic authentication and
 * decides whether a certification is flagged as the user's own.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.CertificationFileModel;
import com.jalteno.models.CertificationModel;
import com.jalteno.models.CertificationUploadProgressState;
import com.jalteno.models.UserModel;
import com.jalteno.utils.httputils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CertificationController {
    String rooturl = "api/certification/";
    String userroot = "api/user/";
    private Context context;
    DBAdapter dba;
    private UserModel u;

    public UserModel getU() {
        return u;
    }

    public CertificationController(Context context) {
        this.context = context;
        dba = new DBAdapter(context);

        dba.open();
        u = dba.getuser();
        dba.closedb();
    }

    /**
     * Unlike the other constructor, this one does not touch the database; the given user is used
     * as is.
     */
    public CertificationController(Context context, UserModel u) {
        this.context = context;
        this.u = u;
        dba = new DBAdapter(context);
    }


    /**
     * True when at least one certification row, of any user, still has isuploaded = 0.
     */
    public boolean getIsUploading() {
        dba.open();
        List<CertificationModel> results = dba.getcertifications(
                "isuploaded = 0"
        );
        dba.closedb();
        return results.size() > 0;
    }

    /**
     * a function to retreve offline certification data
     */
    public List<CertificationModel> getOfflineCertifications(int userserverid) {
        // Returns every stored certification row for that user id; file rows are not attached
        // here.
        dba.open();
        List<CertificationModel> results = dba.getcertifications(
                "userid =" + userserverid
        );
        dba.closedb();
        return results;
    }

    /**
     * Reads the certification with this server id and its file rows, and attaches the files to the
     * first match; returns null when no row exists. It opens and closes the database itself, which
     * matters to callers that already hold it open.
     */
    public CertificationModel getOfflineCertificationServerId(Long certserverid) {
        dba.open();
        List<CertificationModel> certs = dba.getcertifications(
                "serverid =" + certserverid
        );
        List<CertificationFileModel> files = dba.getcertificationfiles("certificationid =" + certserverid);
        dba.closedb();
        if (certs.size() > 0) {
            CertificationModel cm = certs.get(0);
            cm.setFiles(files);
            return cm;
        } else {
            return null;
        }
    }

    /**
     * Same lookup as by server id but keyed on the guid, with files matched by certificationguid.
     * A null guid becomes the text "null" through String.valueOf and is searched for as that
     * literal.
     */
    public CertificationModel getOfflineCertificationGuid(String certguid) {
        // escape single quotes so the guid stays inside the SQL string literal
        String escapedguid = String.valueOf(certguid).replace("'", "''");
        dba.open();
        List<CertificationModel> certs = dba.getcertifications(
                "guid ='" + escapedguid + "'"
        );
        List<CertificationFileModel> files = dba.getcertificationfiles("certificationguid ='" + escapedguid + "'");
        dba.closedb();
        if (certs.size() > 0) {
            CertificationModel cm = certs.get(0);
            cm.setFiles(files);
            return cm;
        } else {
            return null;
        }
    }


    /**
     * a function to retreve online certification data
     */

    public CertificationModel getOnlineCertification(Long certificationserverid) {
        // Fetches one certification, refreshes its local rows and returns it with its files. A
        // reply of the literal text "null" means the server has no such certification, so its
        // local file and certification rows are deleted and null is returned.
        try {
            dba.open();
            String url = context.getString(R.string.api_url) + rooturl + certificationserverid;
            String response = httputils.HttpAction(url, null, "GET", "Basic " + u.getAuthentication());
            if (response.equals("null")) {
                dba.executerawquery("delete from certification_file where certificationid =" + certificationserverid);
                dba.executerawquery("delete from certification_table where serverid =" + certificationserverid);
                dba.closedb();
                return null;
            } else {
                //process the response
                JSONObject certificate = new JSONObject(response);
                JSONObject userdata = certificate.getJSONObject("user");
                // Builds the owner from the reply's user object; the user id is passed in two
                // places and the remaining arguments are fixed defaults.
                UserModel u = new UserModel(
                        userdata.getString("firstname"),
                        userdata.getString("lastname"),
                        userdata.getString("role"),
                        userdata.getString("dermpin"),
                        userdata.getInt("id"),
                        userdata.getString("profilepix"),
                        userdata.getString("username"),
                        userdata.getString("email"),
                        0, -1L, userdata.getInt("id"), "", 0,
                        userdata.getString("thumbnail")
                );

                // The fifth argument is 1 when the owner's server id equals the stored user's,
                // otherwise 0; the progress state is COMPLETED_STATE because the record came from
                // the server.
                CertificationModel cm = new CertificationModel(-1, certificate.getString("guid"),
                        certificate.getLong("id"), 0, u.getServerid() == this.u.getServerid() ? 1 : 0,
                        certificate.getString("name"), certificate.getString("description"),
                        certificate.getString("issuer"), u.getServerid(), certificate.getString("dateissued"),
                        certificate.getString("expirydate"), System.currentTimeMillis(),
                        certificate.getString("file"),
                        certificate.getString("thumbnail"), certificate.getString("mediatype"),
                        u, null, 1, null, null,
                        CertificationUploadProgressState.COMPLETED_STATE.ordinal(), 0
                );
                List<CertificationFileModel> files = new ArrayList<>();
                JSONArray fdatas = certificate.getJSONArray("files");
                //delete all previous certification files for this certification
                dba.executerawquery("delete from certification_file where certificationid =" + certificationserverid);
                // Old file rows were deleted just above, so each file in the reply is stored as a
                // new row; a reply with an empty files array leaves this certification with no
                // file rows.
                for (int c = 0; c < fdatas.length(); c++) {
                    JSONObject fd = fdatas.getJSONObject(c);
                    CertificationFileModel certfile = new CertificationFileModel(null, null,
                            fd.getString("file"), fd.getString("thumbnail"), System.currentTimeMillis(),
                            cm.getServerid(), cm.getGuid(), -1, 1, fd.getString("mediatype"));
                    //save to local dba
                    dba.storecertificationfile(
                            certfile, false
                    );
                    files.add(certfile);
                }
                // This lookup closes the database when it returns, which is why the database is
                // reopened on the next line before saving.
                CertificationModel localvalue = getOfflineCertificationServerId(certificationserverid);
                dba.open();
                // With no local row the certification is inserted; otherwise the local id is
                // copied so the save updates that row and does not add a second one.
                if (localvalue == null) {

                    dba.savecertification(cm, false);
                } else {
                    cm.setId(localvalue.getId());
                    dba.savecertification(cm, true);
                }
                cm.setFiles(files);
                dba.closedb();
                return cm;
            }

        } catch (Exception e) {
            // Any error, including a reply that is not valid JSON, closes the database and returns
            // null.
            e.printStackTrace();
            dba.closedb();
            return null;
        }

    }

    /**
     * Returns the stored file rows whose certificationid equals the given server id.
     */
    public List<CertificationFileModel> getCertificationFiles(int
                                                                      certserverid) {
        dba.open();
        List<CertificationFileModel> results =
                dba.getcertificationfiles("certificationid =" + certserverid
                );
        dba.closedb();
        return results;
    }

    /**
     * Deletes on the server first and removes the local rows only when the reply's Status equals
     * "success", ignoring case; any other status or an exception returns a failed response and
     * leaves the local rows in place.
     */
    public ActionResponseModel deleteCertification(Long certid) {
        try {
            String url = context.getString(R.string.api_url) +
                    "api/user/" + u.getServerid() + "/certification/" + certid;
            String response = httputils.HttpAction(url, null, "DELETE", "Basic " + u.getAuthentication());
            //process the response here
            JSONObject response_json = new JSONObject(response);
            if (response_json.getString("Status").equalsIgnoreCase("success")) {
                dba.open();
                dba.executerawquery("delete from certification_table where serverid =" + certid
                );
                dba.executerawquery("delete from certification_file where certificationid =" + certid
                );
                dba.closedb();
                return new ActionResponseModel("", true);
            } else {

                return new ActionResponseModel("", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            dba.closedb();
            return new ActionResponseModel("", false);
        }
    }

    /**
     * Fetches all certifications of the given user and mirrors each into the local database the
     * same way getOnlineCertification does for one. Returns null rather than a partial list when
     * any step throws, though rows saved before the failure stay written.
     */
    public List<CertificationModel> getOnlineCertifications(int userserverid) {
        List<CertificationModel> certifications = new ArrayList<>();
        try {
            dba.open();
            String url = context.getString(R.string.api_url) + userroot + userserverid + "/certification";
            String allcerts = httputils.HttpAction(url, null, "GET", "Basic " + u.getAuthentication());
            //now that it has returned lets save
            JSONArray certdatas = new JSONArray(allcerts);
            for (int c = 0; c < certdatas.length(); c++) {
                JSONObject certificate = certdatas.getJSONObject(c);
                UserModel u = null;
                // isNull is true both when the user field is absent and when it is JSON null; in
                // either case the owner stays null unless the next check sets it.
                if (!certificate.isNull("user")) {
                    JSONObject userdata = certificate.getJSONObject("user");
                    u = new UserModel(
                            userdata.getString("firstname"),
                            userdata.getString("lastname"),
                            userdata.getString("role"),
                            userdata.getString("dermpin"),
                            userdata.getInt("id"),
                            userdata.getString("profilepix"),
                            userdata.getString("username"),
                            userdata.getString("email"),
                            0, -1L, userdata.getInt("id"), "", 0,
                            userdata.getString("thumbnail")
                    );
                }
                // When listing the stored user's own certifications, that user object is used as
                // the owner instead of one parsed from the reply.
                if (userserverid == this.u.getServerid()) {
                    u = this.u;
                }
                // Here the ownership flag and the user id come from the requested userserverid
                // rather than from the reply's user object.
                CertificationModel cm = new CertificationModel(-1, certificate.getString("guid"),
                        certificate.getLong("id"), 0, userserverid == this.u.getServerid() ? 1 : 0,
                        certificate.getString("name"), certificate.getString("description"),
                        certificate.getString("issuer"), userserverid, certificate.getString("dateissued"),
                        certificate.getString("expirydate"), System.currentTimeMillis(),
                        certificate.getString("file"),
                        certificate.getString("thumbnail"), certificate.getString("mediatype"),
                        u, null, 1, null, null,
                        CertificationUploadProgressState.COMPLETED_STATE.ordinal(), 0
                );
                List<CertificationFileModel> files = new ArrayList<>();
                JSONArray fdatas = certificate.getJSONArray("files");
                //delete all previous certification files for this certification
                dba.executerawquery("delete from certification_file where certificationid =" + cm.getServerid());
                for (int i = 0; i < fdatas.length(); i++) {
                    JSONObject fd = fdatas.getJSONObject(i);
                    CertificationFileModel certfile = new CertificationFileModel(null, null,
                            fd.getString("file"), fd.getString("thumbnail"), System.currentTimeMillis(),
                            cm.getServerid(), cm.getGuid(), -1, 1, fd.getString("mediatype"));
                    //save to local dba
                    dba.storecertificationfile(
                            certfile, false
                    );
                    files.add(certfile);
                }
                // As in getOnlineCertification, this lookup closes the database, so it is reopened
                // before the save.
                CertificationModel localvalue = getOfflineCertificationServerId(cm.getServerid());
                dba.open();
                if (localvalue == null) {
                    dba.savecertification(cm, false);
                } else {
                    cm.setId(localvalue.getId());
                    dba.savecertification(cm, true);
                }
                certifications.add(cm);
            }
            dba.closedb();
        } catch (Exception e) {
            e.printStackTrace();
            dba.closedb();
            return null;
        }
        return certifications;

    }

    /**
     * Inserts the certification and every file row it carries as new rows. A null file list throws
     * inside the try, and that error, like any other, is swallowed after the database is closed,
     * so callers get no signal of failure.
     */
    public void saveCertification(CertificationModel localcertification) {
        try {
            dba.open();
            dba.savecertification(localcertification, false);
            for (CertificationFileModel fm :
                    localcertification.getFiles()) {
                dba.storecertificationfile(fm, false);
            }
            dba.closedb();
        } catch (Exception e) {
            dba.closedb();
        }
    }
}

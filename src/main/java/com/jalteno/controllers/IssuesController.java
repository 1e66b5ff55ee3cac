/*
 * Keeps infection issues in the local database in step with the server. It loads stored infections
 * together with their files and allocated doctors, downloads one infection by server id and stores
 * it, and uploads a new one as a multipart request. During an upload it reports progress to a
 * listener and links the issue to conversation threads and messages. Every method works through
 * the shared dba field, opening it before and closing it after each operation. Network calls need
 * a non-null user, whose authentication value is sent as a Basic authorization header.
 */
package com.jalteno.controllers;

import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.interfaces.OnUpdateControllerActionListener;
import com.jalteno.models.AllocatedDocsModel;
import com.jalteno.models.InfectionFileModel;
import com.jalteno.models.InfectionModel;
import com.jalteno.models.IssueUploadProgressStateModel;
import com.jalteno.models.SessionMessageModel;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.DateUtils;
import com.jalteno.utils.MultipartUtility;
import com.jalteno.utils.httputils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class IssuesController {


    /**
     * Shared by all methods; each operation opens the adapter and closes it again on every path it
     * ends on.
     */
    DBAdapter dba;
    private UserModel user;
    private Context context;
    private String rooturl = "api/infection/";

    /**
     * Reads the stored user from the local database, so network calls use whatever account is
     * saved there.
     */
    public IssuesController(Context c)
    {
        context = c;
        dba = new DBAdapter(c);
        user = dba.getuser();
        dba.closedb();
    }
    /**
     * Uses the supplied user as is and does not read the database, which leaves the adapter
     * unopened until a method opens it.
     */
    public IssuesController(Context c, UserModel model)
    {
        context = c;
        dba = new DBAdapter(c);
        user = model;

    }
    /**
     * Compares the role name case-insensitively, so "Doctor" and "DOCTOR" both count; user must be
     * non-null or this throws.
     */
    public boolean getuseisdoctor()
    {
        return user.rolename.equalsIgnoreCase("doctor");
    }

    //loads a locally stored infection by its guid, with its files and allocated doctors
    public InfectionModel getofflineinfection(String guid)
    {
        dba.open();
        // The guid is escaped with sqlEscapeString before it goes into the where clause; only the
        // first matching row is used.
        List<InfectionModel> infList = dba.getinfections("infectionguid = " + DatabaseUtils.sqlEscapeString(guid));
        if (infList.size() != 0)
        {
            InfectionModel infectionModel = infList.get(0);
            infectionModel.files  = dba.getinfectionfiles("infectionguid = " + DatabaseUtils.sqlEscapeString(guid));
            // Doctors are matched on the numeric infectionid of the row found, not on the guid,
            // while files are matched on the guid.
            List<AllocatedDocsModel> docslist = dba.getallocateddocs("infectionid = "+ infectionModel.infectionid);
            dba.closedb();
            infectionModel.allocateddocses = docslist;
            return infectionModel;

        }
        else
        {
            dba.closedb();
            return null;
        }

    }

    /**
     * Same as the guid overload, except the row, its files and its doctors are all matched on the
     * infectionid column.
     */
    public InfectionModel getofflineinfection(Long id)
    {
        dba.open();
        List<InfectionModel> infList = dba.getinfections("infectionid ="+ id );
        if (infList.size() != 0)
        {
            InfectionModel infectionModel = infList.get(0);
            infectionModel.setFiles(dba.getinfectionfiles(("infectionid = " + infectionModel.getInfectionid())));
            List<AllocatedDocsModel> docslist = dba.getallocateddocs("infectionid = "+ infectionModel.getInfectionid());
            dba.closedb();
            infectionModel.setAllocateddocses(docslist);
            return infectionModel;

        }
        else
        {
            dba.closedb();
            return null;
        }

    }

    //get the session thread with the specified user
    public SessionThreadModel convwith(Long doctorid)
    {
        dba.open();
        // Expects at least one thread for this user; an empty result makes get(0) throw
        // IndexOutOfBoundsException.
        SessionThreadModel s = dba.getsessionthreads(("user_id=" + doctorid)).get(0);
        dba.closedb();
        return s;
    }

    /**
     * Returns null when there is no user, when the device is not connected, or when any step
     * throws; otherwise it returns the stored issue.
     */
    public InfectionModel getinfection(Long serverinfectionid)
    {

        try {
            dba.open();
            if (user != null)
            {
                // A new local guid is generated for the downloaded issue, and every file row
                // stored below shares it.
                String guid = UUID.randomUUID().toString();
                String url = context.getString(R.string.api_url) + rooturl + serverinfectionid;
                if (!httputils.isConnected(context)) {
                    dba.closedb();
                    return null;
                }
                // Sends a GET to api_url + "api/infection/" + the server id, with "Basic " + the
                // user's authentication value as the header.
                String result = httputils.HttpAction(url, null, "GET", "Basic " + user.authentication);
                JSONObject obj = new JSONObject(result);
                String quest = obj.getString("message");
                //file
                JSONArray filesarray = obj.getJSONArray("filesuploaded");
                List<InfectionFileModel> infectionFileModels = new ArrayList<>();
                for(int i =0; i< filesarray.length(); i++)
                {
                    JSONObject s = filesarray.getJSONObject(i);
                    // Each entry of "filesuploaded" becomes a file row carrying the server id and
                    // the new guid; its first argument is an empty string.
                    InfectionFileModel infectionFileModel1 = new InfectionFileModel("",s.getString("file"),guid, serverinfectionid, null);
                    dba.storeinfectionfile(infectionFileModel1, false);
                    infectionFileModels.add(infectionFileModel1);

                }

                //doctors
                JSONArray docarray = obj.getJSONArray("allocateddocs");
                List<AllocatedDocsModel> docs = new ArrayList<>();
                for(int i =0; i< docarray.length(); i++)
                {
                    JSONObject s = docarray.getJSONObject(i);
                    // Each entry of "allocateddocs" supplies docid, docusername and docfullname
                    // for one doctor row tied to the server id.
                    AllocatedDocsModel infectionFileModel1 = new AllocatedDocsModel(s.getInt("docid"), s.getString("docusername"),s.getString("docfullname"), serverinfectionid,0, null);
                    docs.add(infectionFileModel1);
                    dba.storeallocateddocs(infectionFileModel1, false);

                }

                InfectionModel issue = new InfectionModel(infectionFileModels, quest, DateUtils.processdate(obj.getString("dateadded")),1,0, serverinfectionid, guid,docs, 0, 0, 100);
                // Marked completed because the issue already exists on the server and needs no
                // upload.
                issue.setState(IssueUploadProgressStateModel.COMPLETED_STATE);
                dba.storeinfection(issue, false);
                dba.closedb();

                return issue;
            }
        }
        catch (Exception ex)
        {
            dba.closedb();
            ex.printStackTrace();
            Log.e("issue_download", ex.toString());
            return null;
        }

        // Reached only when user is null.
        dba.closedb();
        return null;
    }
    /**
     * Passes true as the store flag, unlike the fresh inserts elsewhere, which pass false.
     */
    public void updateinfection (InfectionModel model)
    {
        dba.open();
        dba.storeinfection(model, true);
        dba.closedb();
    }
    public void updateallocateddoctor (AllocatedDocsModel model)
    {
        dba.open();
        dba.storeallocateddocs(model,true);
        dba.closedb();
    }

    //this function uploads the files and question and updates the local issue records
    public void sendinfection(String[] files, String doctor, String quest, OnUpdateControllerActionListener controllerActionListener) {
        // Milestones go to the listener in this order: 20 after the local insert, 30 after the
        // request is built, 45 after the response, 60 after the server id is known, then 85; the
        // stored progress ends at 100.
        try {
            dba.open();
            // This guid ties the infection row, its file rows and, when a doctor is named, the
            // session message (msgguid) together until the server id is known.
            String guid = UUID.randomUUID().toString();

            // With a named doctor, the thread is looked up by username before uploading; if none
            // exists, no message is stored here.
            if (!doctor.isEmpty())
            {

                List<SessionThreadModel> threads = dba.getsessionthreads(("username=" + DatabaseUtils.sqlEscapeString(doctor)));
                SessionThreadModel threadModel;
                if (threads.size() != 0)
                {
                    threadModel = threads.get(0);

                    SessionMessageModel messageModel = new SessionMessageModel(0, quest, null, System.currentTimeMillis(), null, null,null, null,guid,null,"derm/inf",null,null,null,null,0,0,2,"infection", (long) threadModel.getOtherUserId(), doctor, 1, null, 1);
                    threadModel.setLastMessage(quest);
                    threadModel.setDateUpdated(System.currentTimeMillis());
                    dba.storesessionthread(threadModel,true);
                    dba.storesessionmessage(messageModel,false);
                }
            }
            // The ninth argument is 1 when no doctor is named and 0 otherwise; the state is the
            // ordinal of UPLOADING_PROGRESS_STATE.
            InfectionModel issue = new InfectionModel(null, quest, System.currentTimeMillis(), 0, -1, null, guid, null, (doctor.isEmpty())? 1 : 0, IssueUploadProgressStateModel.UPLOADING_PROGRESS_STATE.ordinal(), 20);
            dba.storeinfection(issue,false);
            // Re-reads the just-stored row by its guid and works on that copy from here on, so
            // later updates carry the values the adapter stored.
            InfectionModel model = dba.getinfections("infectionguid='"+issue.infectionguid +"'").get(0);
            controllerActionListener.updateinfectioncontrolleractionprogress(20, model);
            model.progress = 20;
            if (user != null)
            {
                MultipartUtility multipart = null;
                JSONObject object = null;

                try {
                    String url = context.getString(R.string.api_url)+rooturl;
                    // Form fields are sent as UTF-8.
                    multipart = new MultipartUtility(url, "UTF-8", user.authentication);
                    multipart.addFormField("docuser",doctor);
                    multipart.addFormField("message", quest);
                    List<InfectionFileModel> fileForms = new ArrayList<>();
                    // Each path becomes a part named by its index and a local file row with the
                    // shared guid; for example, two paths give file_0 and file_1.
                    for(int i =0; i< files.length;i++)
                    {
                        File file = new File(files[i]);
                        multipart.addFilePart("file_"+i, file);
                        InfectionFileModel fileModel = new InfectionFileModel(files[i], guid,System.currentTimeMillis());
                        fileForms.add(fileModel);
                        dba.storeinfectionfile(fileModel, false);
                    }
                    model.files = fileForms;
                    model.setProgress(30);
                    dba.storeinfection(model, true);
                    controllerActionListener.updateinfectioncontrolleractionprogress(30, model);

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    model.setState(IssueUploadProgressStateModel.FAILED_UPLOAD_PROGRESS_STATE);
                    model.setIsSuccessfull(false);
                    dba.storeinfection(model, true);
                    dba.closedb();
                    return;
                }

                try
                {
                    // finish() sends the request; the response must be a JSON array whose first
                    // element holds an "Entity" object, or the catch below runs.
                    String output = multipart.finish().toString();
                    JSONArray main = new JSONArray(output);
                    object = main.getJSONObject(0).getJSONObject("Entity");
                    model.setProgress(45);
                    dba.storeinfection(model, true);
                    controllerActionListener.updateinfectioncontrolleractionprogress(45, model);

                } catch (Exception e) {
                    model.setState(IssueUploadProgressStateModel.FAILED_UPLOAD_PROGRESS_STATE);
                    model.setIsSuccessfull(false);
                    dba.storeinfection(model, true);
                    e.printStackTrace();
                    dba.closedb();
                }

                if (object != null)
                {
                    JSONArray docsarray = object.getJSONArray("allocateddocs");

                    // From here on the server's infectionid replaces the guid as the link to the
                    // server record.
                    Long infectionid = object.getLong("infectionid");
                    model.setInfectionid(infectionid);
                    model.setState(IssueUploadProgressStateModel.UPLOADED_PROGRESS_STATE);
                    model.setProgress(60);
                    dba.storeinfection(model, true);
                    controllerActionListener.updateinfectioncontrolleractionprogress(60, model);

                    // With a named doctor, the message stored before the upload is found by its
                    // guid and given the server id; allocated doctors from the response are not
                    // stored in this case.
                    if (!doctor.isEmpty())
                    {
                        //only if user has specified someone
                        List<SessionMessageModel> messagemodels = dba.getsessionmessages(("msgguid = '" + guid + "'"));

                        if (messagemodels.size() != 0)
                        {
                            SessionMessageModel model1 = messagemodels.get(0);
                            model1.setInfectionid(infectionid);
                            dba.storesessionmessage(model1,true);
                        }
                    }
                    else
                    {

                        // Without a named doctor, each doctor the server allocated gets a stored
                        // doctor row and a message with its own fresh guid, and its thread is
                        // either refreshed or created.
                        AllocatedDocsModel[] models1 = new AllocatedDocsModel[docsarray.length()];
                        for(int a = 0; a < docsarray.length();a++)
                        {
                            JSONObject s = docsarray.getJSONObject(a);

                            AllocatedDocsModel infectionFileModel1 = new AllocatedDocsModel(0, s.getInt("docid"),s.getString("docusername"), s.getString("docfullname"), infectionid,0,guid, System.currentTimeMillis(), null);

                            models1[a] = infectionFileModel1;
                            dba.storeallocateddocs(infectionFileModel1, false);
                            //doctor message and thread
                            //add to message sessionmessage
                            SessionMessageModel messageModel = new SessionMessageModel(0, quest, null, System.currentTimeMillis(), null, null, null, null, UUID.randomUUID().toString(), infectionid, "derm/inf", null, null, null, null,0,0,2,"infection", s.getLong("docid"), s.getString("docusername"), 1, null, 1);

                                //check if there is existing thread with the doctor, if no, make a new one
                                List<SessionThreadModel> threadModels = dba.getsessionthreads(("username=" + DatabaseUtils.sqlEscapeString(s.getString("docusername"))));
                                if (threadModels.size() > 0 )
                                {
                                    SessionThreadModel threadModel = threadModels.get(0);
                                    threadModel.setDateUpdated(messageModel.dateadded);
                                    threadModel.setLastMessage(quest);
                                    dba.storesessionthread(threadModel, true);

                                }
                                else
                                {
                                    // A new thread is built from the doctor fields docfirstname,
                                    // doclastname, docprofile, docusername, docthumbnail and
                                    // coincost in the response.
                                    SessionThreadModel threadModel = new SessionThreadModel(0, s.getString("docfirstname"), System.currentTimeMillis(), 1, s.getInt("docid"), s.getString("doclastname"), s.getString("docprofile"), s.getString("docusername"),null,quest,System.currentTimeMillis(),s.getString("docthumbnail"),"doctor",s.getInt("coincost"));

                                    dba.storesessionthread(threadModel, false);
                                }


                            dba.storesessionmessage(messageModel, false);

                        }

                    }

                    // The stored row ends at progress 100, while the listener is passed 85.
                    model.setState(IssueUploadProgressStateModel.COMPLETED_STATE);
                    model.setProgress(100);
                    model.setIsSuccessfull(true);
                    dba.storeinfection(model, true);
                    controllerActionListener.updateinfectioncontrolleractionprogress(85, model);


                    //link the stored files to the server infection id
                    dba.executerawquery("update issue_files set infectionid = "+ infectionid + " where infectionguid = '" + guid + "'");

                    dba.closedb();
                }
            }
            else
            {
                // With no user, only the local row at progress 20 (and any message stored above)
                // remains.
                dba.closedb();
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("issue_getinfection", ex.toString());
            dba.closedb();
        }
    }
    //get the first conversation with the specified user
    public SessionThreadModel getconversation(int userid)
    {


        dba.open();
        // Returns the first thread whose user_id matches, or null when there is none.
        List<SessionThreadModel> threads = dba.getsessionthreads(("user_id = " + userid));
        dba.closedb();
        if (threads.size() > 0)
        {
            return threads.get(0);
        }

        return null;
    }

    public InfectionFileModel getinfectionfile(int id)
    {
        dba.open();
        // Matches on the local id column, not on an infection id.
        List<InfectionFileModel> models = dba.getinfectionfiles("id= " + id);
        dba.closedb();
        if (models.size() > 0)
        {
            return models.get(0);
        }
        else
        {
            return null;
        }
    }

    //return list of infections where isauto = 1;
    public List<InfectionModel> getautoinfectionlist()
    {
        dba.open();
        // Returns every stored infection whose isauto column is 1, in the adapter's order.
        List<InfectionModel> infectionModels = dba.getinfections(("isauto = 1"));
        dba.closedb();
        return infectionModels;
    }

    public UserModel getUser() {
        return user;
    }
}

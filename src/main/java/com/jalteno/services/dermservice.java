/*
 * Runs a long-lived Android service that keeps a SignalR hub connection open for chat, read
 * receipts and video-call signalling, and stores everything it sends or receives in the local
 * database through DBAdapter and the controllers. onCreate loads the stored user and builds the
 * controllers. The first onStartCommand starts a polling thread, which calls startSignalR to build
 * the connection and subscribe the server callbacks. When the state becomes Connected, the code
 * replays unsent messages, invoices and read receipts. Public methods, reached through
 * LocalBinder, call hub methods on the shared mHubProxy, and most of them do nothing while it is
 * null. Uploads of issues, certifications and invoices go through AsyncTasks or direct calls that
 * save each progress step, post a multipart request, update a notification and announce progress
 * with local broadcasts.
 */
package com.jalteno.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.controllers.CoinController;
import com.jalteno.controllers.IssuesController;
import com.jalteno.controllers.SessionController;
import com.jalteno.db.DBAdapter;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.AllocatedDocsModel;
import com.jalteno.models.CertificationFileModel;
import com.jalteno.models.CertificationModel;
import com.jalteno.models.CertificationUploadProgressState;
import com.jalteno.models.ConsultationModel;
import com.jalteno.models.InfectionFileModel;
import com.jalteno.models.InfectionModel;
import com.jalteno.models.InvoiceItemModel;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.InvoiceUploadProgressStateModel;
import com.jalteno.models.IssueUploadProgressStateModel;
import com.jalteno.models.ServerReceiptsModel;
import com.jalteno.models.SessionMessageModel;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.models.UserModel;
import com.jalteno.models.VerifyPurchaseModel;
import com.jalteno.models.VideoCallModel;
import com.jalteno.utils.DateUtils;
import com.jalteno.utils.EventUtils;
import com.jalteno.utils.MultipartUtility;
import com.jalteno.utils.NotificationUtils;
import com.jalteno.utils.httputils;
import com.jalteno.views2.IncomingCall;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.Credentials;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.StateChangedCallback;
import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started service, since onStartCommand returns START_STICKY, that can also be bound. Callers in
 * the same process get the instance through LocalBinder and call its public methods directly. The
 * binding state also drives the "presence" value sent to the hub.
 */
public class dermservice extends Service {

    public boolean isChannelReady = true;
    /**
     * Channel ids and names. setUpChannels registers the messages and uploads channels on API 26
     * and above. The upload tasks attach CHANNELIDUPLOADS to their progress notifications, so that
     * id has to match the one registered there.
     */
    private final static String CHANNELNAMEMESSAGES = "Messages";
    private final static String CHANNELNAMEUPLOADS = "Upload Progress";
    private final static String CHANNELIDMESSAGES = "jalteno_messaging_id";
    private final static String CHANNELIDUPLOADS = "jalteno_uploads_id";
    private final static String CHANNELIDEMERGENCY = "jalteno_emergency";
    private Notification foreNotification;
    private boolean isPersistNotification = false;

    /**
     * Every broadcast goes through LocalBroadcastManager. Only receivers registered with
     * LocalBroadcastManager in this process see these intents; receivers declared in the manifest
     * or registered with the system do not.
     */
    private void sendbroadcast(Intent intent){
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //Downloads an image into the cache directory, reusing the cached copy when present
    private Bitmap getlogo(String url, String name){
        Bitmap bitmap = null;
        try{
            File file = new File(getCacheDir(), name + ".png");
            // A cached file is returned as soon as it exists, with no network call and no check
            // that it came from this url.
            if(file.exists()){
                return BitmapFactory.decodeFile(file.getPath());
            }
            InputStream inputStream = new URL(url).openStream();
            // The file is created before any bytes arrive. A copy that fails part-way deletes it,
            // so a later call does not return a truncated cached image.
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                IOUtils.copy(inputStream, outputStream);
            } catch (Exception e) {
                file.delete();
                throw e;
            }
            // The bitmap is decoded from the saved file rather than from the stream. If the bytes
            // are not an image, decodeFile gives null but the file stays in the cache and is
            // reused next time.
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            inputStream.close();
            outputStream.close();
            return bitmap;
        }catch (Exception ex){
            Log.e("Error", ex.getMessage());
            ex.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Hands the service object itself to bound clients. The single mBinder instance is returned
     * from every onBind, so all clients share one service and one hub connection.
     */
    public class LocalBinder extends Binder {

        public dermservice getService() {
            return dermservice.this;
        }
    }

    /**
     * Records whether a UI client is attached and reports the same flag to the hub as "presence".
     * Before startSignalR has created the proxy, only the local flag changes.
     */
    public void setBounded(boolean bounded) {
        isBounded = bounded;

        if(mHubProxy!=null){
            mHubProxy.invoke("presence",isBounded);
        }
    }

    private Handler mHandler;
    private NotificationManager mNotifyManager;
    /**
     * Created once per service instance and returned by every onBind call.
     */
    private final IBinder mBinder = new LocalBinder();
    Timer checkConnectionTimer;

    /**
     * The signed-in user. onCreate sets it and each startSignalR run reloads it from the database;
     * disconnect clears it. The hub credentials read its username and authentication on every
     * request, and uploadCertificationTask uses it for the URL and auth header.
     */
    private UserModel currentuser;
    private SessionController sessioncontroller;
    private IssuesController issuecontroller;
    private AccountController account;
    private Long RETRYMILLISECONDS = (long)10000;
    private CoinController coinController;

    /**
     * Counter used to give notification ids. Each upload task's constructor takes ID++, so uploads
     * started one after another get separate progress notifications.
     */
    private int ID = 130213;
    private int FOREGROUNDID = 10;
    /**
     * Both stay null until startSignalR runs with a stored user, and each startSignalR run
     * replaces them with new objects. Most public methods check mHubProxy for null, so calls made
     * before the first connection send nothing.
     */
    private HubConnection mHubConnection;
    private HubProxy mHubProxy;
    /**
     * Set by attemptConnection so that repeated onStartCommand calls do not start a second polling
     * thread.
     */
    boolean threadstarted = false;


    @Override
    public void onCreate() {
        super.onCreate();
        NotificationUtils.SetupPersisitentService(dermservice.this);
        // The user is read once here so that currentuser is set before any bound client calls the
        // upload methods. startSignalR reads it again whenever it connects.
        DBAdapter dba = new DBAdapter(this);
        currentuser = dba.getuser();
        dba.closedb();
        // A handler on the main looper, created so that work can be posted to the UI thread from
        // the background threads below.
        mHandler = new Handler(Looper.getMainLooper());
        sessioncontroller = new SessionController(this);
        issuecontroller = new IssuesController(this);
        coinController  = new CoinController(this);
        account = new AccountController(this);
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Creates the notification channels before any task can post an upload notification to
        // them.
        setUpForeground();
        isPersistNotification = true;
    }

    /**
     * Calls only setUpChannels. It is also used by persisitNotification(true).
     */
    private void setUpForeground(){

        //Ensure ALl of Notification Channels Are Setup
        setUpChannels();
    }

    /**
     * Runs on every start request. Only the first request starts the connection thread.
     * START_STICKY asks the system to recreate the service after it is killed; the intent can then
     * be null, which is harmless because the intent is not read here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent,flags,startId);
        if (!threadstarted){
            attemptConnection();
        }
        return START_STICKY;
    }

    /**
     * The presence flag is set to false before the connection stops, so the server is told the
     * user left while the hub can still carry the call.
     */
    @Override
    public void onDestroy() {
        if(mHubConnection !=null){
            if(mHubProxy!=null){
                mHubProxy.invoke("presence", false);
            }
            mHubConnection.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if(mHubProxy!= null){
            mHubProxy.invoke("presence", true);
        }
        isBounded = true;
        return mBinder;
    }

    public boolean videoCallStarted = false;
    /**
     * True while a client is bound. onBind, onUnbind and setBounded keep it in step with the
     * presence value sent to the hub.
     */
    public boolean isBounded = false;

    @Override
    public boolean onUnbind(Intent intent) {
        if(mHubProxy!= null){
            mHubProxy.invoke("presence", false);
        }
        isBounded = false;
        return false;
    }

    /**
     * Starts an outgoing video call. A placeholder "Video Call" message with a new guid and a
     * "noans" VideoCallModel is stored, the thread for the other user is created or refreshed, and
     * then the hub is asked to ring that username. The server's confirm_send_make_call_v3 comes
     * back with the same guid and writes the server videoid onto this stored message.
     */
    public void makecall( SessionThreadModel sessionthreadmodel){
        // The guid is the only key that ties the local message to the later server confirmation.
        // It must be passed both into the message and into the hub call.
        final String guid = UUID.randomUUID().toString();
        DBAdapter dba = new DBAdapter(dermservice.this);
        try{
            dba.open();
            SessionMessageModel messageModel = new SessionMessageModel(-1,"Video Call",null, System.currentTimeMillis(), System.currentTimeMillis(),System.currentTimeMillis(), System.currentTimeMillis(),"",guid,null,"derm/vidcall",null,null,null,null,1,1,3,"vidcall",Long.parseLong(sessionthreadmodel.getOtherUserId()+""),sessionthreadmodel.getOtherUserUserName(),1,new VideoCallModel(null,null,null,getString(R.string.videocall_call_noans),"noans"),1 );
            dba.storesessionmessage(messageModel,false);
            SessionThreadModel threadModel = new SessionThreadModel(-1,sessionthreadmodel.getOtherUserFirstName(),System.currentTimeMillis(),0,sessionthreadmodel.getOtherUserId(),sessionthreadmodel.getOtherUserLastname(),sessionthreadmodel.getOtherUserProfilePix(),sessionthreadmodel.getOtherUserUserName(),messageModel.getServerid(),messageModel.getMsg(),System.currentTimeMillis(),sessionthreadmodel.getThumbnail(),sessionthreadmodel.getOtherUserRole(),sessionthreadmodel.getCoinCost(),sessionthreadmodel.getField(),sessionthreadmodel.getFieldId());
            // Looks the thread up by the other user's server id, so a call to a user with no chat
            // yet creates the thread row.
            List<SessionThreadModel> result = dba.getsessionthreads("user_id = "+sessionthreadmodel.getOtherUserId() );
            // No thread found: insert the new one. Otherwise the existing row is updated in place
            // (true) with the call as its last message and a new date, which moves it up the list.
            if (result.size() == 0) {
                dba.storesessionthread(threadModel,false);

            } else {
                SessionThreadModel modelthread=  result.get(0);
                modelthread.setLastMessage(messageModel.getMsg());
                modelthread.setDateUpdated(threadModel.getDateUpdated());
                dba.storesessionthread(modelthread,true);
            }

            // This call has no null check. If the hub is not connected, the exception is caught
            // below after the message and thread are already stored.
            mHubProxy.invoke("send_make_call_v3",sessionthreadmodel.getOtherUserUserName(),guid);

        }catch (Exception ex){
            ex.printStackTrace();
            dba.closedb();
        }


    }

    /**
     * Marks the local call record as Rejected with an end time, then tells the hub. If no stored
     * message matches videoid, or it has no VideoCallModel, the hub is still told to cancel.
     */
    public void cancelcall(String username, long videoid){

        SessionMessageModel message = this.sessioncontroller.getMessageVideoById(videoid);
        if (message!= null){
            if(message.getVidcall() != null){
                VideoCallModel videoCallModel =  message.getVidcall();
                videoCallModel.setEndtime(System.currentTimeMillis());
                videoCallModel.setResp("Rejected");
                videoCallModel.setRespval("rejected");
                sessioncontroller.saveMessage(message, true);
            }
        }
        if(mHubProxy != null){
            mHubProxy.invoke("cancel_call_v3",videoid,username);
        }
    }

    /**
     * Chooses a retry by message type, ignoring case. Only "infection" starts a task. A message
     * with a null type_value would throw here.
     */
    public void retryuploadmessage(SessionMessageModel messageModel){
        if(messageModel.getType_value().equalsIgnoreCase("infection")){
            new retryInfectionUpload(messageModel).execute();
        }
        else if(messageModel.getType_value().equalsIgnoreCase("invoice")){
        }
    }

    private class retryInvoiceUploadTask extends AsyncTask< Void, Integer, ActionResponseModel> {


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected ActionResponseModel doInBackground(Void... voids) {
            return null;
        }
    }

    /**
     * Re-sends an issue whose first upload failed. It reloads the stored InfectionModel by the
     * message guid, rebuilds the multipart request from the saved local file paths, and then
     * handles the response in the same way as SendInfectionTask. startSignalR starts it for stored
     * issues in the FAILED_UPLOAD state.
     */
    private class retryInfectionUpload extends  AsyncTask< Void, Integer, ActionResponseModel>{
        private SessionMessageModel messageModel;
        int notificationid;
        Notification.Builder mBuilder;
        InfectionModel infection;
        public retryInfectionUpload(SessionMessageModel model){
            notificationid = ID++;
            mBuilder = new Notification.Builder(dermservice.this);
            // The notification id ends up as the message's local id, so repeated retries of the
            // same message update one notification instead of adding new ones.
            notificationid = model.getId();
            messageModel = model;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mBuilder.setChannelId(CHANNELIDUPLOADS);

            mBuilder.setContentTitle(getString(R.string.issue)).setContentText(getString(R.string.sending_issue_to)+ model.getMsg()).setSmallIcon(R.mipmap.mainlogo);
            // Shows the notification at 10 of 100 right away, on the thread that builds the task.
            mBuilder.setProgress(100,10,false);
            mNotifyManager.notify(notificationid, mBuilder.build());

        }
        @Override
        protected ActionResponseModel doInBackground(Void... voids) {
            // One intent object is reused for every progress broadcast and its extras are
            // overwritten each time. Where "id" is put twice, the later value wins, so receivers
            // see the message id.
            Intent intent = new Intent("dadfasdf_update_uploaditem");
            DBAdapter dba = new DBAdapter(dermservice.this);
            UserModel userModel = sessioncontroller.getuser();
            int id = this.messageModel.getId();
            String username = this.messageModel.getConv_username();
            String message = this.messageModel.getMsg();
            InfectionModel infectionModel;

            try{
                dba.open();
                String msgguid = this.messageModel.getGuid();
                // SendInfectionTask saves the infection with the same guid as its chat message,
                // which is why the message guid finds the infection here.
                infectionModel =  issuecontroller.getofflineinfection(this.messageModel.getGuid());
                intent.putExtra("id",infectionModel.getId());
                intent.putExtra("progress",20);
                intent.putExtra("id",id);
                intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                List<InfectionFileModel> infectionFileModelList =  infectionModel.getFiles();
                // The uploading state and progress 20 are saved before any network work. If the
                // process dies mid-upload, the record stays in the uploading state, which the
                // replay in startSignalR neither resends nor retries.
                infectionModel.setState(IssueUploadProgressStateModel.UPLOADING_PROGRESS_STATE);
                sendbroadcast(intent);
                publishProgress(20);
                infectionModel.progress = 20;
                dba.storeinfection(infectionModel,true);

                // With no signed-in user the task returns a failure right away, and the stored
                // state stays uploading.
                if(userModel == null){
                    return  new ActionResponseModel(getString(R.string.error_issue_upload_failed),false);
                }else{
                    MultipartUtility multipartUtility ;
                    try {
                        // The request goes to api_url + "api/infection/" with the user's
                        // authentication. docuser carries the chosen doctor's username; when it is
                        // empty, the response's allocateddocs list is used below.
                        String  url = getString(R.string.api_url) + "api/infection/";
                        multipartUtility = new MultipartUtility(url,  "UTF-8",userModel.getAuthentication());
                        multipartUtility.addFormField("docuser",username);
                        multipartUtility.addFormField("message",message);
                        List<String> filesbase64 = new ArrayList<>();

                        // The file parts are named file_0, file_1 and so on, in the order of the
                        // stored file list.
                        for (int  i =0; i < infectionFileModelList.size(); i++){

                            File file = new File(infectionFileModelList.get(i).getLocalfile());
                            multipartUtility.addFilePart("file_" + i, file);
                        }

                        infectionModel.setProgress(60);
                        dba.storeinfection(infectionModel,true);
                        publishProgress(60);
                        intent.putExtra("id",infectionModel.getId());
                        intent.putExtra("progress",30);
                        intent.putExtra("id",id);
                        intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                        sendbroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        infectionModel.setState(IssueUploadProgressStateModel.FAILED_UPLOAD_PROGRESS_STATE);
                        infectionModel.setIsSuccessfull(false);
                        dba.storeinfection(infectionModel,true);
                        intent.putExtra("id",infectionModel.getId());
                        intent.putExtra("id",id);
                        intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                        sendbroadcast(intent);
                        dba.closedb();
                        return new  ActionResponseModel(getString(R.string.error_issue_upload_failed),false);
                    }
                    JSONObject object;
                    try{
                        // finish() sends the request and returns the body. The body must be a JSON
                        // array whose first element has an "Entity" object. Anything else ends in
                        // the failure branch below.
                        String responsestring = multipartUtility.finish().toString();
                        JSONArray result =  new JSONArray(responsestring);
                        object =  result.getJSONObject(0).getJSONObject("Entity");
                        infectionModel.setProgress(65);
                        dba.storeinfection(infectionModel,true);
                        publishProgress(65);
                        intent.putExtra("id",infectionModel.getId());
                        intent.putExtra("progress",45);
                        intent.putExtra("id",id);
                        intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                        sendbroadcast(intent);
                    }
                    catch (Exception e){
                        infectionModel.setState(IssueUploadProgressStateModel.FAILED_UPLOAD_PROGRESS_STATE);
                        infectionModel.setIsSuccessfull(false);
                        dba.storeinfection(infectionModel,true);
                        e.printStackTrace();
                        dba.closedb();
                        intent.putExtra("id",infectionModel.getId());
                        intent.putExtra("id",id);
                        intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                        sendbroadcast(intent);
                        return  new ActionResponseModel(getString(R.string.error_issue_upload_successful),false);
                    }

                    if(object!= null) {
                        // The server's entity supplies the allocated doctors list and the server
                        // infection id. Both keys must be present, or the outer catch returns a
                        // failure.
                        JSONArray allocateddocs = object.getJSONArray("allocateddocs");
                        Long infectionid = object.getLong("infectionid");
                        infectionModel.setInfectionid(infectionid);
                        // The chat message gets the server infection id and is saved, linking the
                        // chat entry to the server record. The replay in startSignalR looks the
                        // infection up through this id.
                        messageModel.setInfectionid(infectionid);
                        infectionModel.setState(IssueUploadProgressStateModel.UPLOADED_PROGRESS_STATE);
                        infectionModel.setProgress(75);
                        dba.storeinfection(infectionModel,true);
                        dba.storesessionmessage(messageModel,true);

                        intent.putExtra("id",infectionModel.getId());
                        intent.putExtra("progress",75);
                        intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                        publishProgress(75);
                        sendbroadcast(intent);
                        // With a named recipient, only the existing message with this guid gets
                        // the infection id. With no recipient, each doctor the server allocated
                        // gets an allocation row, a new message and a new or updated thread.
                        if (!username.isEmpty()) {
                            List<SessionMessageModel> result2  = dba.getsessionmessages("msgguid = " + DatabaseUtils.sqlEscapeString(msgguid));
                            if (result2.size()!= 0){
                                SessionMessageModel modelmessage = result2.get(0);
                                modelmessage.setInfectionid(infectionid);
                                dba.storesessionmessage(modelmessage,true);
                            }

                        } else {
                            // For each allocated doctor: store the allocation, build an
                            // "infection" message with a new guid, then update or create that
                            // doctor's thread. A missing key in any doctor object throws, leaving
                            // the rows already written for earlier doctors in place.
                            AllocatedDocsModel[] models = new AllocatedDocsModel[allocateddocs.length()];
                            for (int i = 0; i < allocateddocs.length(); i++) {
                                JSONObject doc = allocateddocs.getJSONObject(i);
                                AllocatedDocsModel allocatedDocsModel = new AllocatedDocsModel(0, doc.getInt("docid"), doc.getString("docusername"),
                                        doc.getString("docfullname"), infectionid, 0, msgguid, System.currentTimeMillis(), null);
                                models[i] = allocatedDocsModel;
                                dba.storeallocateddocs(allocatedDocsModel, false);
                                // Each doctor's message gets its own guid, so every row can be
                                // confirmed separately by sendmessageconfirm.
                                String uidstring = UUID.randomUUID().toString();
                                SessionMessageModel message1 = new SessionMessageModel(0, message.toString(), null, System.currentTimeMillis(), null,
                                        null, null, null, uidstring, infectionid, "derm/inf", null, null, null, null,
                                        0, 0, 2, "infection", doc.getLong("docid"), doc.getString("docusername"), 1, null,1);
                                // The thread is matched by the doctor's username, escaped for SQL.
                                // An existing thread only gets the issue text and the new
                                // message's date.
                                List<SessionThreadModel> result2 = dba.getsessionthreads("username=" + DatabaseUtils.sqlEscapeString(doc.getString("docusername")));

                                if (result2.size() > 0) {
                                    SessionThreadModel threadModel = result2.get(0);
                                    threadModel.setDateUpdated(message1.dateadded);
                                    threadModel.setLastMessage(message.toString());
                                    dba.storesessionthread(threadModel, true);
                                } else {
                                    // No thread exists for this doctor yet, so one is built from
                                    // the doctor fields in the response. docfirstname,
                                    // doclastname, docprofile, docthumbnail and coincost are
                                    // required here.
                                    dba.storesessionthread(new SessionThreadModel(0, doc.getString("docfirstname")
                                            , System.currentTimeMillis(), 1, doc.getInt("docid"),
                                            doc.getString("doclastname"), doc.getString("docprofile"),
                                            doc.getString("docusername"), null, message.toString(),
                                            System.currentTimeMillis(), doc.getString("docthumbnail"),
                                            "doctor", doc.getInt("coincost")), false);
                                }

                                dba.storesessionmessage(message1, false);
                            }


                        }
                        // The stored record is marked completed at 100 with success true, while
                        // the notification and broadcast show 85 until the hub call below is made.
                        infectionModel.setState(IssueUploadProgressStateModel.COMPLETED_STATE);
                        infectionModel.setProgress(100);
                        infectionModel.setIsSuccessfull(true);
                        dba.storeinfection(infectionModel,true);
                        intent.putExtra("id",infectionModel.getId());
                        intent.putExtra("progress",85);
                        intent.putExtra("id",id);
                        publishProgress(85);
                        intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                        sendbroadcast(intent);
                        // Copies the server infection id onto every issue_files row whose
                        // infectionguid equals the message guid. The guid is escaped; the id is a
                        // number read from JSON.
                        dba.executerawquery("update issue_files set infectionid = "+ infectionid + " where infectionguid = "+ DatabaseUtils.sqlEscapeString(msgguid));
                        dba.closedb();
                    }else{
                        return  new ActionResponseModel(getString(R.string.error_issue_upload_failed),false);
                    }


                }


            }catch (Exception ex){
                ex.printStackTrace();
                Log.e("issue_getinfection",ex.toString());
                dba.closedb();
                return new ActionResponseModel(getString(R.string.error_issue_upload_failed),false) ;
            }

            if(infectionModel != null){
                intent.putExtra("id",infectionModel.getId());
                intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                intent.putExtra("id",id);
                sendbroadcast(intent);
                publishProgress(90);

                // The failure states are checked on the in-memory model. If either is set, the
                // task returns before the hub is told about the upload.
                if(infectionModel.getstate() == IssueUploadProgressStateModel.FAILED_UPLOAD_PROGRESS_STATE){
                    intent.putExtra("infectionguid",infectionModel.infectionguid);
                    sendbroadcast(intent);
                    return new ActionResponseModel("Upload failed",false);
                }

                if(infectionModel.getstate() == IssueUploadProgressStateModel.FAILED_ALLOCATION_PROGRESS_STATE){
                    intent.putExtra("infectionguid",infectionModel.infectionguid);
                    sendbroadcast(intent);
                    return new ActionResponseModel("Allocation failed",false);
                }
                try{

                    // Tells the hub which user, which server infection and which message guid to
                    // deliver. If the proxy is null, the upload still reports success; the message
                    // has no datesent, so the Connected replay in startSignalR sends it later
                    // because the infection is marked successful.
                    if(mHubProxy!=null){
                        mHubProxy.invoke("sendinfectionuploads",username,infectionModel.getInfectionid(),messageModel.getGuid());
                    }
                    publishProgress(100);
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                intent.putExtra("id",infectionModel.getId());
                intent.putExtra("id",id);
                intent.putExtra("progress",100);
                intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                sendbroadcast(intent);

                return new ActionResponseModel(getString(R.string.error_issue_upload_successful),true);
            }
            intent.putExtra("id",infectionModel.getInfectionid());
            intent.putExtra("id",id);
            intent.putExtra("infectionguid",infectionModel.getInfectionguid());
            sendbroadcast(intent);
            return new  ActionResponseModel(getString(R.string.error_issue_upload_failed),false);



        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread for each publishProgress call and redraws the bar out of 100
            // with the latest value.
            mBuilder.setProgress(100,values[0], false);
            mNotifyManager.notify(notificationid,mBuilder.build());
        }

        @Override
        protected void onPostExecute(ActionResponseModel actionResponseModel) {
            super.onPostExecute(actionResponseModel);
            // Passing 0,0 removes the progress bar. The text is replaced by the result message,
            // which every path of doInBackground sets.
            mBuilder.setProgress(0,0,false);
            mBuilder.setContentText(actionResponseModel.message);
            mNotifyManager.notify(notificationid,mBuilder.build());
        }



    }

    /**
     * Starts a background refresh of every stored thread. A broadcast carrying user_id is sent
     * only for threads whose refreshed copy differs from the stored one, so the list redraws just
     * those rows.
     */
    public void updatethreads(){
        new updateThreadsTask().execute();
    }

    private class updateThreadsTask extends AsyncTask<Void, Void, Void>{


        @Override
        protected Void doInBackground(Void... voids) {
            for(SessionThreadModel threadModel : sessioncontroller.getthreads()){
                SessionThreadModel threadModel1 = sessioncontroller.updateSessionThread(threadModel.getOtherUserId());
                if(threadModel1 != null){
                    if (!threadModel1.equals(threadModel)){
                        Intent intent = new Intent(DatabaseConstants.intent_filter_update_session_list);
                        intent.putExtra("user_id",threadModel1.getOtherUserId());
                        sendbroadcast(intent);
                    }
                }
            }

            return null;
        }

    }

    /**
     * Sends an invoice on the caller's thread, with database work included. It saves or reloads
     * the invoice by guid, adds an "invoice" chat message with the same guid when a thread with
     * the receiver exists, saves the items, and passes the model to the hub. Delivery is confirmed
     * later in sendmessageconfirm, matched by that guid.
     */
    public void sendinvoice(InvoiceModel invoiceModel){
        Intent intent = new Intent(DatabaseConstants.intent_filter_upload_invoice);
        DBAdapter dba = new DBAdapter(dermservice.this);
        try{
            dba.open();
            String guid = invoiceModel.getGuid();
            invoiceModel.setState(InvoiceUploadProgressStateModel.UPLOADING_PROGRESS_STATE);
            invoiceModel.setIssuccessful(false);
            invoiceModel.setProgress(10);
            List<InvoiceModel> items =  dba.getinvoices("guid='"+invoiceModel.getGuid()+"'");
            // When a row with this guid already exists, the stored copy replaces the argument. The
            // uploading state, success flag and progress set just above then stay only on the
            // discarded object.
            if(items.size() != 0 ) {
                invoiceModel = items.get(0);
            }
            else{
                // Inserts the invoice, then reads it back by guid to learn the row id the database
                // assigned.
                dba.saveinvoice(invoiceModel,false);
                List<InvoiceModel> items1 =  dba.getinvoices("guid='"+invoiceModel.getGuid()+"'");
                if(items1.size() != 0 ) {
                    invoiceModel.setId(items1.get(0).getId());
                }
            }

            List<SessionThreadModel> threadresult = dba.getsessionthreads("username=" + DatabaseUtils.sqlEscapeString(invoiceModel.getRecieveusername()));

            if(threadresult .size() != 0){
                SessionThreadModel threadModel  = threadresult.get(0);
                // The message shares the invoice guid. sendmessageconfirm uses the guid to find
                // this message and, because its type is "invoice", also broadcasts invoice
                // progress 100.
                SessionMessageModel  messageModel   = new SessionMessageModel(0,invoiceModel.getInvoicetype(),null, System.currentTimeMillis(), null,System.currentTimeMillis(), null,null,guid,null, "derm/inv",null,null,null,null,0,0,2,"invoice",(long)threadModel.getOtherUserId(),invoiceModel.getRecieveusername(),1,null,1);
                threadModel.setLastMessage(invoiceModel.getInvoicetype());
                threadModel.setDateUpdated(System.currentTimeMillis());
                dba.storesessionthread(threadModel,true);
                dba.storesessionmessage(messageModel,false);

                List<SessionMessageModel> result2  = dba.getsessionmessages("msgguid = '" + guid + "'" );
                if (result2.size() != 0){
                    threadModel.setServerId(result2.get(0).getId() + 0l);
                }
            }else{
                List<SessionMessageModel> result2  = dba.getsessionmessages("msgguid = '" + guid + "'" );
                if (result2.size() != 0){
                    result2.get(0).getId();
                }
            }
            // Every item is tagged with the invoice guid and inserted as a new row. The replay in
            // startSignalR loads the items back by this guid.
            for(InvoiceItemModel item :  invoiceModel.getItems()){
                item.setGuid(guid);
                dba.saveinvoiceitem(item,false);
            }

            if(mHubProxy!= null){
                // The model object goes straight to the hub, which serializes it. A null proxy
                // skips sending, but the invoice is still saved at progress 100 below.
                mHubProxy.invoke("sendinvoice",invoiceModel,guid);
            }

            invoiceModel.setProgress(100);
            dba.saveinvoice(invoiceModel,true);
            dba.closedb();

        }catch (Exception ex){
            ex.printStackTrace();
            invoiceModel.setState(InvoiceUploadProgressStateModel.FAILED_UPLOAD_PROGRESS_STATE);
            invoiceModel.setIssuccessful(false);
            dba.saveinvoice(invoiceModel,true);

        }
    }

  /**
   * Starts an asynchronous upload of a certification that has already been saved locally.
   */
  public void uploadCertification(CertificationModel certificationModel) {
    new uploadCertificationTask(certificationModel).execute();
  }

  /**
   * Reloads the certification and its files by guid, posts them as a multipart request to the
   * user's certification endpoint, and on success stores the server id, file and thumbnail.
   * Progress is saved, shown in a notification and broadcast with the guid at 20, 40, 90 and 100.
   */
  private class uploadCertificationTask extends AsyncTask<Void, Integer, ActionResponseModel> {

    private CertificationModel certificationModel;
    int notificationid;
    Notification.Builder mBuilder;

    public uploadCertificationTask(CertificationModel certificationModel) {
      notificationid = ID++;
      this.certificationModel = certificationModel;
      mBuilder = new Notification.Builder(dermservice.this);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        mBuilder.setChannelId(CHANNELIDUPLOADS);

      mBuilder.setContentTitle(getString(R.string.certfication)).setContentText(getString(R.string.uploading_certification)).setSmallIcon(R.mipmap.mainlogo);
      mBuilder.setProgress(100, 10, false);
      mNotifyManager.notify(notificationid, mBuilder.build());
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
      mBuilder.setProgress(100, values[0], false);
      mNotifyManager.notify(notificationid, mBuilder.build());

    }

    @Override
    protected void onPostExecute(ActionResponseModel actionResponseModel) {
      super.onPostExecute(actionResponseModel);
      mBuilder.setProgress(0, 0, false);
      mBuilder.setContentText(actionResponseModel.message);
      mNotifyManager.notify(notificationid, mBuilder.build());
    }

    @Override
    protected ActionResponseModel doInBackground(Void... voids) {

      DBAdapter dba = new DBAdapter(dermservice.this);

      try {

        Intent intent = new Intent(DatabaseConstants.intent_filter_upload_certification);
        dba.open();
        // The argument is replaced by the stored row, so the caller's object is only used for its
        // guid. If no row matches, get(0) throws and the outer catch returns a failure.
        List<CertificationModel> models = dba.getcertifications("guid ='" + certificationModel.getGuid() + "'");
        this.certificationModel = models.get(0);
        List<CertificationFileModel> fileModels = dba.getcertificationfiles("certificationguid ='" + certificationModel.getGuid() + "'");
        certificationModel.setFiles(fileModels);
        //At this point the certification will always be in database, update the progress bar
        publishProgress(20);
        certificationModel.setProgress(20);
        certificationModel.setUploadProgressState(CertificationUploadProgressState.UPLOADING_PROGRESS_STATE);
        dba.savecertification(certificationModel, true);
        intent.putExtra("guid", certificationModel.getGuid());
        intent.putExtra("progress", 20);
        sendbroadcast(intent);

        // Uses the service's currentuser, not the session controller. When it is null, for example
        // after disconnect, the task skips the upload and returns the final failure with the
        // record left at 20 and uploading.
        if (currentuser != null) {

          MultipartUtility multipartUtility;
          try {
            // Example: with server id 42 the URL is api_url + "api/user/42/certification". The
            // form fields send the model's strings as they are, dates included.
            String url = getString(R.string.api_url) + "api/user/" + currentuser.getServerid() + "/certification";
            multipartUtility = new MultipartUtility(url, "UTF-8", currentuser.getAuthentication());
            multipartUtility.addFormField("name", certificationModel.getName());
            multipartUtility.addFormField("description", certificationModel.getDescription());
            multipartUtility.addFormField("dateissued", certificationModel.getDateissued());
            multipartUtility.addFormField("expirydate", certificationModel.getExpirydate());
            multipartUtility.addFormField("issuer", certificationModel.getIssuer());

            List<CertificationFileModel> results = certificationModel.getFiles();

            for (int i = 0; i < results.size(); i++) {
              File file = new File(results.get(i).getLocalfile());
              multipartUtility.addFilePart("file_" + i, file);
            }

            publishProgress(40);
            certificationModel.setProgress(40);
            certificationModel.setUploadProgressState(CertificationUploadProgressState.UPLOADING_PROGRESS_STATE);
            dba.savecertification(certificationModel, true);
            intent.putExtra("guid", certificationModel.getGuid());
            intent.putExtra("progress", 40);
            sendbroadcast(intent);
          } catch (Exception e) {
            e.printStackTrace();
            certificationModel.setUploadProgressState(CertificationUploadProgressState.FAILED_UPLOAD_PROGRESS_STATE);
            certificationModel.setIsuploaded(false);
            dba.savecertification(certificationModel, true);
            intent.putExtra("guid", certificationModel.getGuid());
            intent.putExtra("progress", 0);
            sendbroadcast(intent);
            dba.closedb();
            return new ActionResponseModel(getString(R.string.certfication_upload_failed), false);
          }

          JSONObject object;
          try {
            // The body must be a JSON array whose first element has a "PayLoad" object. A parse
            // error or a failed request marks the record failed.
            String responsestring = multipartUtility.finish().toString();
            JSONArray result = new JSONArray(responsestring);
            object = result.getJSONObject(0).getJSONObject("PayLoad");
            publishProgress(90);
            certificationModel.setProgress(90);
            certificationModel.setUploadProgressState(CertificationUploadProgressState.UPLOADED_PROGRESS_STATE);
            dba.savecertification(certificationModel, true);
            intent.putExtra("guid", certificationModel.getGuid());
            intent.putExtra("progress", 90);
            sendbroadcast(intent);
          } catch (Exception e) {
            certificationModel.setUploadProgressState(CertificationUploadProgressState.FAILED_UPLOAD_PROGRESS_STATE);
            certificationModel.setIsuploaded(false);
            dba.savecertification(certificationModel, true);
            e.printStackTrace();
            dba.closedb();
            intent.putExtra("guid", certificationModel.getGuid());
            sendbroadcast(intent);
            return new ActionResponseModel(getString(R.string.certfication_upload_failed), false);
          }

          // The payload's id, file and thumbnail are required. Each local file row is then updated
          // with the server certification id.
          if (object != null) {

            Long serverid = object.getLong("id");
            String file = object.getString("file");
            String thumbnail = object.getString("thumbnail");
            certificationModel.setServerid(serverid);
            certificationModel.setIsuploaded(true);
            certificationModel.setFile(file);
            certificationModel.setThumbnail(thumbnail);
            certificationModel.setProgress(100);
            certificationModel.setUploadProgressState(CertificationUploadProgressState.COMPLETED_STATE);

            dba.savecertification(certificationModel, true);
            for (CertificationFileModel model : certificationModel.getFiles()) {
              model.setCertificationid(serverid);
              dba.storecertificationfile(model, true);
            }

            intent.putExtra("guid", certificationModel.getGuid());
            intent.putExtra("progress", 100);
            sendbroadcast(intent);
            // Logs an analytics event with the current account before reporting success.
            EventUtils.logGenericActivity(dermservice.this, "Add_Crt_Uploaded", account.getUser());
            return new ActionResponseModel(getString(R.string.certfication_upload_successful), true);
          }

        }
      } catch (Exception e) {
        return new ActionResponseModel(getString(R.string.certfication_upload_failed), false);
      }


      return new ActionResponseModel(getString(R.string.certfication_upload_failed), false);
    }
  }

    /**
     * Stops the hub connection, forgets the user, then calls persisitNotification(false), which
     * removes the foreground notification and stops the service.
     */
    public void disconnect(){
        mHubConnection.disconnect();
        currentuser = null;
        persisitNotification(false);
    }

    /**
     * Asks the hub to forward an RTC request for this call. The result comes back through
     * confirm_send_rtc_vidcall_req_v3, matched by video id.
     */
    public void sendRtcReq(Long videoid, SessionThreadModel threadModel){
        if(mHubProxy!= null){
            mHubProxy.invoke("send_rtc_vidcall_req_v3",videoid,threadModel.getOtherUserUserName());
        }
    }

    /**
     * Accepting and rejecting use the same hub method with the same arguments except the first
     * boolean, true here. The second boolean is always false and the last string always empty.
     */
    public void acceptCall(Long videoid, SessionThreadModel threadModel){
        if(mHubProxy!= null){
            mHubProxy.invoke("make_call_resp_v3",threadModel.getOtherUserUserName(),videoid,true,false,"");
        }
    }

    public void rejectCall(Long videoid, SessionThreadModel threadModel){
        if(mHubProxy!= null){
            mHubProxy.invoke("make_call_resp_v3",threadModel.getOtherUserUserName(),videoid,false,false,"");
        }
    }

    /**
     * Marks the local call record Completed with an end time, then tells the hub. The stored
     * message must exist, because getVidcall is called on it without a null check.
     */
    public void endCall(Long videoid, SessionThreadModel threadModel){
        SessionMessageModel message =  sessioncontroller.getMessageVideoById(videoid);
        if(message.getVidcall()!= null){
            message.getVidcall().setEndtime(System.currentTimeMillis());
            message.getVidcall().setResp("Completed");
            sessioncontroller.saveMessage(message,true);
        }
        if(mHubProxy!= null){
            mHubProxy.invoke("end_call_v3",videoid,threadModel.getOtherUserUserName());
        }
    }

    /**
     * Asks the hub about another user's presence. Other clients answer presence queries through
     * the recievecheckpresence handler below.
     */
    public void checkpresence(String username){
        if(mHubProxy != null){
            mHubProxy.invoke("checkpresence",username);
        }
    }

    /**
     * Starts SendInfectionTask. An empty doctor asks the server to allocate doctors; a non-empty
     * one sends to that username.
     */
    public void sendinfection(String[] files, String doctor, String message){
        new SendInfectionTask(files, doctor, message).execute();
    }

    /**
     * Creates and uploads a new issue. It stores a chat message when a thread with the doctor
     * exists, an infection record and its file rows, all under one new guid. It then posts the
     * text and files, applies the server's infection id and doctor allocations, and notifies the
     * hub so the doctors receive it.
     */
    public class SendInfectionTask extends AsyncTask<Void, Integer, ActionResponseModel> {
        Notification.Builder mBuilder;
        int notificationid;
        String[] files;
        String doctor;
        String message;
        InfectionModel infection;
        public SendInfectionTask(String[] files, String doctor,String message){
            notificationid = ID++;
            mBuilder = new Notification.Builder(dermservice.this);
            this.files =  files;
            this.doctor = doctor;
            this.message =  message;
            // The notification text adds "to: doctor" only when a doctor is named. doctor must not
            // be null, because equals is called on it here.
            mBuilder.setContentTitle("Issue").setContentText("Sending issue " + (!doctor.equals("")?"to: " + doctor: "")).setSmallIcon(R.mipmap.mainlogo);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mBuilder.setChannelId(CHANNELIDUPLOADS);
            mNotifyManager.notify(notificationid, mBuilder.build());

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mBuilder.setProgress(100,values[0], false);
            mNotifyManager.notify(notificationid,mBuilder.build());
        }

        @Override
        protected void onPostExecute(ActionResponseModel actionResponseModel) {
            super.onPostExecute(actionResponseModel);
            mBuilder.setProgress(0,0,false);
            mBuilder.setContentText(actionResponseModel.message);
            mNotifyManager.notify(notificationid,mBuilder.build());
        }

        @Override
        protected ActionResponseModel doInBackground(Void... voids) {
            Intent intent = new Intent("dadfasdf_update_uploaditem");
            DBAdapter dba = new DBAdapter(dermservice.this);
            UserModel userModel = sessioncontroller.getuser();
            String guid =  "";
            int id = 0;
            InfectionModel infectionModel;
            try{
                dba.open();
                // One guid is shared by the chat message, the infection record and its file rows.
                // Later lookups, the issue_files update and the hub call for a named doctor all
                // depend on it.
                guid = UUID.randomUUID().toString();
                SessionMessageModel message = null;
                // A chat message is created up front only when a doctor is named and a thread with
                // that username already exists. Otherwise message stays null and id stays 0.
                if(!doctor.isEmpty()){
                    List<SessionThreadModel> threadresult = dba.getsessionthreads("username=" + DatabaseUtils.sqlEscapeString(doctor));

                    if(threadresult .size() != 0){

                        SessionThreadModel threadModel  = threadresult.get(0);
                        message   = new SessionMessageModel(0,this.message,null, System.currentTimeMillis(), null,System.currentTimeMillis(), null,null,guid,null, "derm/inf",null,null,null,null,0,0,2,"infection",(long)threadModel.getOtherUserId(),doctor,1,null,1);
                        threadModel.setLastMessage(this.message);
                        threadModel.setDateUpdated(System.currentTimeMillis());
                        dba.storesessionthread(threadModel,true);
                        dba.storesessionmessage(message,false);
                        // Reads the message back by guid to get its row id, which the broadcasts
                        // carry as "id".
                        List<SessionMessageModel> result2  = dba.getsessionmessages("msgguid = '" + guid + "'" );
                        if (result2.size() != 0){
                            message = result2.get(0);
                            id = result2.get(0).getId();
                        }else{
                            message = null;
                        }

                    }
                }


                // The record starts in the uploading state at progress 20. The flag argument is 1
                // when no doctor was named and 0 otherwise.
                InfectionModel infectionModel1   =  new InfectionModel(null,this.message,System.currentTimeMillis(),0,-1,null,guid,null,doctor.isEmpty()?1:0,IssueUploadProgressStateModel.UPLOADING_PROGRESS_STATE.ordinal(),20);
                dba.storeinfection(infectionModel1,false);

                List<InfectionFileModel> filemodels  = new ArrayList<>();
                // Each file path is stored as its own row linked by guid. retryInfectionUpload
                // later rebuilds the request from these saved paths.
                for (int i =0; i < files.length; i++){
                    InfectionFileModel infectionFileModel = new InfectionFileModel(files[i],guid,System.currentTimeMillis());
                    filemodels.add(infectionFileModel);
                    dba.storeinfectionfile(infectionFileModel,false);

                }
                // Reads the infection back to get its row id. If the insert failed, get(0) throws
                // and the outer catch returns a failure.
                infectionModel =  dba.getinfections("infectionguid='"+infectionModel1.getInfectionguid() + "'").get(0);

                intent.putExtra("id",infectionModel.getId());
                intent.putExtra("progress",20);
                intent.putExtra("id",id);
                intent.putExtra("infectionguid",infectionModel.getInfectionguid());

                infectionModel.setFiles(filemodels);
                sendbroadcast(intent);
                publishProgress(20);
                infectionModel.progress = 20;

                // Without a signed-in user nothing is sent and the stored state stays uploading.
                if(userModel == null){
                    return  new ActionResponseModel(getString(R.string.error_issue_upload_failed),false);
                }else{
                    MultipartUtility multipartUtility ;
                    try {
                        // Same endpoint and fields as the retry task. The files come straight from
                        // the paths passed in, not from the stored rows.
                        String  url = getString(R.string.api_url) + "api/infection/";
                        multipartUtility = new MultipartUtility(url,  "UTF-8",userModel.authentication);
                        multipartUtility.addFormField("docuser",doctor);
                        multipartUtility.addFormField("message",this.message);
                        for (int  i =0; i < files.length; i++){

                            File file = new File(files[i]);
                            multipartUtility.addFilePart("file_" + i, file);
                        }
                        infectionModel.setProgress(30);
                        dba.storeinfection(infectionModel,true);
                        publishProgress(30);
                        intent.putExtra("id",infectionModel.getId());
                        intent.putExtra("progress",30);
                        intent.putExtra("id",id);
                        intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                        sendbroadcast(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                        infectionModel.setState(IssueUploadProgressStateModel.FAILED_UPLOAD_PROGRESS_STATE);
                        infectionModel.setIsSuccessfull(false);
                        dba.storeinfection(infectionModel,true);
                        intent.putExtra("id",infectionModel.getId());
                        intent.putExtra("id",id);
                        intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                        sendbroadcast(intent);
                        dba.closedb();
                        return new  ActionResponseModel(getString(R.string.error_issue_upload_failed),false);
                    }

                    JSONObject object;
                    try{
                        // The response must be a JSON array whose first element carries the
                        // "Entity" object with allocateddocs and infectionid.
                        String responsestring = multipartUtility.finish().toString();
                        JSONArray result =  new JSONArray(responsestring);
                        object =  result.getJSONObject(0).getJSONObject("Entity");
                        infectionModel.setProgress(45);
                        dba.storeinfection(infectionModel,true);
                        publishProgress(45);
                        intent.putExtra("id",infectionModel.getId());
                        intent.putExtra("progress",45);
                        intent.putExtra("id",id);
                        intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                        sendbroadcast(intent);
                    }
                    catch (Exception e){
                        infectionModel.setState(IssueUploadProgressStateModel.FAILED_UPLOAD_PROGRESS_STATE);
                        infectionModel.setIsSuccessfull(false);
                        dba.storeinfection(infectionModel,true);
                        e.printStackTrace();
                        dba.closedb();
                        intent.putExtra("id",infectionModel.getId());
                        intent.putExtra("id",id);
                        intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                        sendbroadcast(intent);
                        return  new ActionResponseModel(getString(R.string.error_issue_upload_successful),false);
                    }

                    if(object!= null) {
                        JSONArray allocateddocs = object.getJSONArray("allocateddocs");
                        Long infectionid = object.getLong("infectionid");
                        infectionModel.setInfectionid(infectionid);

                        infectionModel.setState(IssueUploadProgressStateModel.UPLOADED_PROGRESS_STATE);
                        infectionModel.setProgress(60);
                        // The up-front chat message, if one was made, is linked to the server
                        // infection id.
                        if(message != null) {
                            message.setInfectionid(infectionid);

                            dba.storesessionmessage(message,true);
                        }
                        dba.storeinfection(infectionModel,true);
                        intent.putExtra("id",infectionModel.getId());
                        intent.putExtra("progress",60);
                        intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                        publishProgress(60);
                        sendbroadcast(intent);
                        // A named doctor needs only the guid-matched message updated. With no
                        // doctor, each allocated doctor gets an allocation row, a message with its
                        // own guid and a thread, as in retryInfectionUpload.
                        if (!doctor.isEmpty()) {
                            List<SessionMessageModel> result2  = dba.getsessionmessages("msgguid = '" + guid + "'" );
                            if (result2.size() != 0){
                                SessionMessageModel modelmessage = result2.get(0);
                                modelmessage.setInfectionid(infectionid);
                                dba.storesessionmessage(modelmessage,true);
                            }

                        } else {
                            AllocatedDocsModel[] models = new AllocatedDocsModel[allocateddocs.length()];
                            for (int i = 0; i < allocateddocs.length(); i++) {
                                JSONObject doc = allocateddocs.getJSONObject(i);
                                AllocatedDocsModel allocatedDocsModel = new AllocatedDocsModel(0, doc.getInt("docid"), doc.getString("docusername"),
                                        doc.getString("docfullname"), infectionid, 0, guid, System.currentTimeMillis(), null);
                                models[i] = allocatedDocsModel;
                                dba.storeallocateddocs(allocatedDocsModel, false);
                                String uidstring = UUID.randomUUID().toString();
                                SessionMessageModel message1 = new SessionMessageModel(0, this.message.toString(), null, System.currentTimeMillis(), null,
                                        null, null, null, uidstring, infectionid, "derm/inf", null, null, null, null,
                                        0, 0, 2, "infection", doc.getLong("docid"), doc.getString("docusername"), 1, null,1);
                                List<SessionThreadModel> result2 = dba.getsessionthreads("username=" + DatabaseUtils.sqlEscapeString(doc.getString("docusername")));

                                if (result2.size() > 0) {
                                    SessionThreadModel threadModel = result2.get(0);
                                    threadModel.setDateUpdated(message1.dateadded);
                                    threadModel.setLastMessage(this.message.toString());
                                    dba.storesessionthread(threadModel, true);
                                } else {
                                    dba.storesessionthread(new SessionThreadModel(0, doc.getString("docfirstname")
                                            , System.currentTimeMillis(), 1, doc.getInt("docid"),
                                            doc.getString("doclastname"), doc.getString("docprofile"),
                                            doc.getString("docusername"), null, this.message.toString(),
                                            System.currentTimeMillis(), doc.getString("docthumbnail"),
                                            "doctor", doc.getInt("coincost")), false);
                                }

                                dba.storesessionmessage(message1, false);
                            }


                        }
                        // The record is saved as completed at 100 while the broadcast shows 85.
                        // The final 100 is sent only after the hub has been notified.
                        infectionModel.setState(IssueUploadProgressStateModel.COMPLETED_STATE);
                        infectionModel.setProgress(100);
                        infectionModel.setIsSuccessfull(true);
                        dba.storeinfection(infectionModel,true);
                        intent.putExtra("id",infectionModel.getId());
                        intent.putExtra("progress",85);
                        intent.putExtra("id",id);
                        publishProgress(85);
                        intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                        sendbroadcast(intent);
                        // Links the stored file rows to the server infection through the shared
                        // guid.
                        dba.executerawquery("update issue_files set infectionid = "+ infectionid + " where infectionguid = "+ DatabaseUtils.sqlEscapeString(guid));
                    }else{
                        return  new ActionResponseModel(getString(R.string.error_issue_upload_failed),false);
                    }


                }

            }catch (Exception ex){
                ex.printStackTrace();
                Log.e("issue_getinfection",ex.toString());
                dba.closedb();
                return new ActionResponseModel(getString(R.string.error_issue_upload_failed),false) ;
            }

            if(infectionModel != null){
                intent.putExtra("id",infectionModel.getId());
                intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                intent.putExtra("id",id);
                sendbroadcast(intent);
                publishProgress(90);

                if(infectionModel.getstate() == IssueUploadProgressStateModel.FAILED_UPLOAD_PROGRESS_STATE){
                    intent.putExtra("infectionguid",infectionModel.infectionguid);
                    sendbroadcast(intent);
                    return new ActionResponseModel("Upload failed",false);
                }
                if(infectionModel.getstate() == IssueUploadProgressStateModel.FAILED_ALLOCATION_PROGRESS_STATE){
                    intent.putExtra("infectionguid",infectionModel.infectionguid);
                    sendbroadcast(intent);
                    return new ActionResponseModel("Allocation failed",false);
                }
                try{
                    // With no named doctor, each "infection" message for this infection that has
                    // no datesent gets one hub call with that message's recipient and guid. With a
                    // named doctor, a single call uses the infection guid, which equals the
                    // message guid.
                    if(doctor.isEmpty()){
                        List<SessionMessageModel> sessionMessageModels = dba.getsessionmessages("infectionid = "+infectionModel.infectionid+" and datesent IS NULL ");
                        for (SessionMessageModel model : sessionMessageModels){
                            if(model.type_value.equalsIgnoreCase("infection")){
                                if(mHubProxy!=null){
                                    mHubProxy.invoke("sendinfectionuploads",model.getConv_username(),infectionModel.getInfectionid(),model.getGuid());
                                }
                            }
                        }
                    }else{
                        if(mHubProxy!=null){
                            mHubProxy.invoke("sendinfectionuploads",doctor,infectionModel.getInfectionid(),infectionModel.getInfectionguid());
                        }
                    }


                    intent.putExtra("id",infectionModel.getId());
                    intent.putExtra("id",id);
                    intent.putExtra("progress",100);
                    intent.putExtra("infectionguid",infectionModel.getInfectionguid());
                    sendbroadcast(intent);
                    publishProgress(100);
                    dba.closedb();
                    return new ActionResponseModel(getString(R.string.error_issue_upload_successful),true);
                }catch (Exception ex){
                    ex.printStackTrace();
                    dba.closedb();
                    return new ActionResponseModel(getString(R.string.error_issue_upload_failed),false);
                }
            }
            intent.putExtra("id",infection.getInfectionid());
            intent.putExtra("id",id);
            intent.putExtra("infectionguid",infectionModel.getInfectionguid());
            sendbroadcast(intent);
            return new  ActionResponseModel(getString(R.string.error_issue_upload_failed),false);



        }
    }

    /**
     * Sends a chat message through the hub. When the proxy is null nothing is sent, but any stored
     * copy without a datesent is resent by the Connected replay in startSignalR. The server
     * confirms through sendmessageconfirm with the same guid.
     */
    public void sendmessage(String message, String guid, String username, long remote){

        if(mHubProxy != null){

            mHubProxy.invoke("sendmessage",username,message,guid);
        }
    }

    /**
     * Sends a read receipt with the message's server id and the conversation username. Receipts
     * saved with sent = 0 are replayed on connect, and the acknowledgereadreciept handler marks
     * them sent.
     */
    public void sendreadreciept(SessionMessageModel messageModel){

        if(mHubProxy != null){
            mHubProxy.invoke("acknowledgereadreciept",messageModel.getServerid(),messageModel.getConv_username());
        }
    }

    /**
     * Keeps the SignalR connection alive, polling its state in a background thread
     */
    private void attemptConnection() {
        // Set before the thread starts, so a second onStartCommand arriving meanwhile does not
        // start another loop.
        threadstarted = true;
        setUpChannels();
        Thread t = new Thread("signlaRConnect") {

            @Override
            public void run() {

                Looper.prepare(); //For Preparing Message Pool for the child Thread
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); //Priority for Thread
                // The loop never ends and swallows every exception, including interrupts during
                // sleep. Poll times: no connection means a start attempt (only with network) and
                // then 5 s; Connected and Reconnecting wait 10 s; Disconnected restarts and then
                // waits 10 s; Connecting waits 15 s.
                while (true) {
                    try {
                        if (mHubConnection == null) {
                            if (httputils.isConnected(dermservice.this)) {
                                // startSignalR waits on connect.get(), so this thread stays
                                // blocked until the start attempt succeeds or fails.
                                startSignalR();
                            }
                            Thread.sleep(5000);
                        } else {
                            ConnectionState state = mHubConnection.getState();
                            switch (state) {

                                case Connected:
                                    Thread.sleep(10000);
                                    break;

                                case Disconnected:
                                    // Each restart builds a new HubConnection and proxy, replacing
                                    // the fields that the public methods read.
                                    startSignalR();
                                    Thread.sleep(10000);
                                    break;

                                case Reconnecting:
                                    Thread.sleep(10000);
                                    break;

                                case Connecting:
                                    Thread.sleep(15000);
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }


        };
        t.start();


    }

    /**
     * Runs from onCreate and again from attemptConnection. Creating a channel whose id already
     * exists does not change its sound, vibration or importance on Android, so changes made here
     * reach only installs where the channel does not exist yet.
     */
    private void setUpChannels() {
        // The messages channel sound is the app's raw newchat resource, given as an
        // android.resource URI built from the package name.
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.newchat);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //Soundpath
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            //Setup Messaging channel
            NotificationChannel adminchannel = new NotificationChannel(CHANNELIDMESSAGES, CHANNELNAMEMESSAGES,NotificationManager.IMPORTANCE_HIGH);
            adminchannel.setSound(sound, audioAttributes);
            // Pattern in milliseconds: no delay, 400 on, 200 off, 400 on.
            long[] vibrationpattern = {0, 400, 200, 400};
            adminchannel.setVibrationPattern(vibrationpattern);
            adminchannel.enableVibration(true);

            notificationManager.createNotificationChannel(adminchannel);

            //Setup upload progress channel
            NotificationChannel uploadChannel = new NotificationChannel(CHANNELIDUPLOADS, CHANNELNAMEUPLOADS,NotificationManager.IMPORTANCE_HIGH);
            // The upload channel has no sound, so the many progress updates do not ring each time.
            uploadChannel.setSound(null, null);
            notificationManager.createNotificationChannel(uploadChannel);
        }
    }

    /**
     * Returns the current proxy, which may be null before the first connection and is replaced on
     * each reconnect, so callers should fetch it again rather than keep it.
     */
    public HubProxy getmHubProxy() {
        return mHubProxy;
    }

    /**
     * Needs a stored user; without one it returns and the polling thread tries again later. It
     * sets the credentials, the state callback and the server callbacks, then starts the
     * connection over server-sent events and blocks until the start finishes.
     */
    private void startSignalR() {
        final DBAdapter dba = new DBAdapter(this);
        currentuser = dba.getuser();
        if(currentuser != null){
            // The device's ANDROID_ID goes out as the User-Agent header, in connectmobile and in
            // every delivery acknowledgement.
            final String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            Credentials credentials = new Credentials() {
                @Override
                public void prepareRequest(Request request)  {
                    // The headers read currentuser each time a request is prepared, not when this
                    // object is built.
                    request.addHeader("u", currentuser.username);
                    request.addHeader("AUTHORIZATION", currentuser.authentication);
                    request.addHeader("User-Agent",android_id);
                }
            };

            String connectionurl = getString(R.string.api_url);
            mHubConnection = new HubConnection(connectionurl);

            mHubConnection.stateChanged(new StateChangedCallback() {
                @Override
                public void stateChanged(ConnectionState old, ConnectionState current) {
                    // On every move to Connected: register this device, start offline purchase
                    // verification, resend messages and invoices that have no datesent, and resend
                    // unsent read receipts. connectmobile is invoked before any of the resends.
                    if(current.equals(ConnectionState.Connected)){
                        dba.open();
                        mHubProxy.invoke("connectmobile",currentuser.authentication,getString(R.string.derm_api_key),android_id);

                        //Verify Offline Purchases
                        new VerifyOfflinePurchases().execute();

                        // A message counts as unsent when datesent is null or 0. Each one is
                        // handled by type: infection, invoice or plain text.
                        List<SessionMessageModel> models = dba.getsessionmessages("datesent IS NULL or datesent = 0");
                        for(SessionMessageModel messageModel: models){


                            if(messageModel.type_value.equalsIgnoreCase("infection")){
                                // A successfully uploaded issue only needs the hub notified. One
                                // that failed to upload is queued for retryInfectionUpload. An
                                // issue in any other state is left as it is.
                                InfectionModel infectionModel =   issuecontroller.getofflineinfection(messageModel.getInfectionid());
                                if(infectionModel.isSuccessfull()){
                                    mHubProxy.invoke("sendinfectionuploads",messageModel.getConv_username(),infectionModel.getInfectionid(),messageModel.getGuid());
                                }else if(infectionModel.getstate() == IssueUploadProgressStateModel.FAILED_UPLOAD_PROGRESS_STATE){
                                    new retryInfectionUpload(messageModel).execute();
                                }

                            }else if(messageModel.getType_value().equalsIgnoreCase("invoice")){

                               //Check to see if the invoice has already been sent
                               List<InvoiceModel> invoiceModels =  dba.getinvoices("guid="+DatabaseUtils.sqlEscapeString(messageModel.getGuid()) +" and islocal = 1");
                               if(invoiceModels.size() != 0) {
                                   InvoiceModel model = invoiceModels.get(0);
                                   //Get the items
                                   List<InvoiceItemModel> models1 = dba.getinvoiceitems("guid=" + DatabaseUtils.sqlEscapeString(messageModel.getGuid()));
                                   model.setItems(models1);
                                   model.setConversationid(Integer.parseInt(messageModel.getConv_uid().toString()));
                                   model.setOfficedetails(account.getUserOffice());
                                    mHubProxy.invoke("sendinvoice",model,messageModel.getGuid());
                               }
                            }
                            else{
                                // Every other type is resent as plain text with its original guid,
                                // which sendmessageconfirm later uses to mark it delivered.
                                mHubProxy.invoke("sendmessage",messageModel.conv_username,messageModel.msg,messageModel.guid);
                            }

                        }

                        // Only receipts of type "read_receipt" with sent = 0 are resent. Their
                        // data field must be JSON with a username, and a bad entry is skipped
                        // silently.
                        List<ServerReceiptsModel> receiptsModelList = dba.getServerReciepts("sent =0");
                        for(ServerReceiptsModel receiptsModel : receiptsModelList){
                            if(receiptsModel.getType().equalsIgnoreCase("read_receipt")){
                                try{
                                    JSONObject object = new JSONObject(receiptsModel.getData());
                                    mHubProxy.invoke("acknowledgereadreciept",receiptsModel.getMessage_id(),object.getString("username"));
                                }catch (Exception ex){

                                }
                            }
                        }

                        dba.closedb();

                    }
                    else if(current.equals(ConnectionState.Disconnected) || current.equals(ConnectionState.Connecting)){

                    }else if(old.equals(ConnectionState.Reconnecting)){

                    }


                }
            });

            mHubConnection.setCredentials(credentials);

            String hubstring = getString(R.string.derm_api_hub);
            // The hub name comes from a string resource. It must be created before start and
            // subscribe, because both use this proxy.
            mHubProxy = mHubConnection.createHubProxy(hubstring);


            ServerSentEventsTransport transport = new ServerSentEventsTransport(mHubConnection.getLogger());
            // The transport is fixed to server-sent events rather than left to negotiation. The
            // returned future is waited on at the end of this method.
            SignalRFuture<Void> connect = mHubConnection.start(transport);
            // The SignalR client matches server calls to the public methods of this object by
            // name, so every method name and its parameter types must stay exactly as the server
            // sends them. Each method handles its own errors.
            mHubProxy.subscribe(new Object() {
                // confirmdelivery updates the message matched by guid from the server data.
                // Listeners get the guid with the local receive time as datesent. Invoice messages
                // also get an invoice-progress broadcast at 100 with the message's row id. Errors,
                // such as no match, are ignored.
                public void sendmessageconfirm(Object vm, String msgguid, boolean isreciept, String data) {
                    try{
                       SessionMessageModel message  = sessioncontroller.confirmdelivery(msgguid,vm);
                        Intent intent = new Intent("safdasfasdf_messagesent");
                        intent.putExtra("msgguid",msgguid);
                        intent.putExtra("datesent",System.currentTimeMillis());
                        sendbroadcast(intent);
                        if (message.getType_value().equalsIgnoreCase("invoice")){
                            Intent intent1 =  new Intent(DatabaseConstants.intent_filter_upload_invoice);
                            intent1.putExtra("guid",msgguid);
                            intent1.putExtra("progress",100);
                            intent1.putExtra("id",message.getId());
                            sendbroadcast(intent1);
                        }


                    }catch (Exception ex){


                    }


                }

                // The first argument, named msgguid, is a numeric server message id. The stored
                // receipt is marked sent now. The message is marked read with the receipt's
                // date_added, not the time of this call. Unknown ids change nothing.
                public void acknowledgereadreciept(Long msgguid, boolean isdeleted) {
                    ServerReceiptsModel receiptsModel = sessioncontroller.getReceipt(msgguid);
                    if(receiptsModel != null){
                        receiptsModel.setDate_sent(System.currentTimeMillis());
                        receiptsModel.setSent(true);
                        sessioncontroller.saveReciept(receiptsModel,true);
                        SessionMessageModel messageModel =  sessioncontroller.getmessageserverid(msgguid);
                        if(messageModel!=null){
                            messageModel.setDateread(receiptsModel.getDate_added());
                            messageModel.setIsread(true);
                            sessioncontroller.saveMessage(messageModel,true);
                        }

                    }
                }

                // Applies only when userid equals the signed-in user's server id. The activation
                // flag is stored, and the same value goes to a OneSignal tag and a Crashlytics key
                // so both match the account state.
                public void activate_account(int userid,boolean isactive){
                    try{
                        if(userid == sessioncontroller.getuser().serverid){
                            UserModel model  = sessioncontroller.getuser();
                            model.setActivated(isactive);
                            OneSignal.getUser().addTag("activation",isactive?"active":"inactive");
                            FirebaseCrashlytics.getInstance().setCustomKey("activation",isactive?"active":"inactive");
                            account.updateuser(model);
                        }
                    }catch (Exception ex){

                    }
                }

                // Forwards another user's online flag and last-seen time. A lastseen that
                // processdate cannot turn into a time is sent as 0.
                public void receiveuserstatus(int user_id, boolean isonline, String lastseen) {
                    try{
                        Intent intent = new Intent(DatabaseConstants.intent_filter_online_status);
                        intent.putExtra(DatabaseConstants.status_online,isonline);
                        intent.putExtra(DatabaseConstants.status_conversationid,user_id);
                        Long lastseenremote  = DateUtils.processdate(lastseen);
                        intent.putExtra(DatabaseConstants.status_lastseen,lastseenremote== null?0l:lastseenremote);
                        sendbroadcast(intent);
                    }catch(Exception ex){

                    }

                }

                // Answers another user's presence query with this device's binding state,
                // addressed back to fromid.
                public void recievecheckpresence(String fromid){
                    mHubProxy.invoke("presence",isBounded,fromid);
                }

                // The payload is turned into JSON through Gson to read message.msgid. A message
                // whose server id is already stored is ignored, so a repeated delivery is neither
                // saved nor acknowledged twice. New messages are saved by processMsgThreadObj and
                // broadcast; only messages from other users are acknowledged, along with the
                // device id.
                public void recievemessage(Object vm) {
                    DBAdapter adapter = new DBAdapter(dermservice.this);
                    try {

                        Gson gson = new Gson();
                        String serialised = gson.toJson(vm);
                        JSONObject object = new JSONObject(serialised);
                        JSONObject obj1 = object.getJSONObject("message");
                        List<SessionMessageModel> result2  = adapter.getsessionmessages("servid=" + obj1.getLong("msgid"));
                        if (result2.size() == 0){
                            SessionMessageModel messageModel = sessioncontroller.processMsgThreadObj(adapter,object);
                            Intent intent1 = new Intent("dsafrdad_newmessage");
                            intent1.putExtra("servid",messageModel.serverid);
                            intent1.putExtra("dateadded",messageModel.dateadded);
                            intent1.putExtra("convid",messageModel.conv_uid);
                            intent1.putExtra("msg",messageModel.msg);
                            sendbroadcast(intent1);
                                if (!messageModel.ismine()) {
                                    mHubProxy.invoke("acknowledgedelivery", messageModel.serverid, messageModel.conv_username,android_id);
                                }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        adapter.closedb();
                    }

                }

                // Writes the server video id onto the outgoing call message matched by guid and
                // broadcasts that the call is connected. Uses the same steps as
                // confirm_send_make_call_v3.
                public void notifycurrentcallid(Long videoid, String msgguid){

                    DBAdapter adapter = new DBAdapter(dermservice.this);
                    adapter.open();
                    try{
                        List<SessionMessageModel> model = adapter.getsessionmessages("msgguid = "+ DatabaseUtils.sqlEscapeString(msgguid));
                        if (model.size() > 0){
                            SessionMessageModel messageModel =  model.get(0);
                            //**Update Message Model
                            VideoCallModel videoCallModel= messageModel.getVidcall();
                            messageModel.setVideoid(videoid);
                            //여기서 VideoId를 업데이트 해줘야 함

                            adapter.storesessionmessage(messageModel,true);
                            adapter.closedb();
                            Intent intent = new Intent(DatabaseConstants.intent_filter_video_call_connected);
                            intent.putExtra("videoid",videoid);
                            sendbroadcast(intent);

                        }

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                // The Long second argument is matched against the videoid column and sent as the
                // "videoid" extra. The String first argument is sent as "username". The first
                // matching message is marked rejected, and a VideoCallModel is created for it if
                // it had none.
                public void notifycallrejected(String videoid, Long userid){
                    DBAdapter adapter = new DBAdapter(dermservice.this);
                    adapter.open();
                    try{
                        List<SessionMessageModel> model = adapter.getsessionmessages("videoid =" + userid);
                        if (model.size() > 0){
                            SessionMessageModel messageModel =  model.get(0);
                            //**Update Message Model
                            VideoCallModel videoCallModel= messageModel.getVidcall();
                            if(videoCallModel!= null){
                                videoCallModel.setStarttime(System.currentTimeMillis());
                                videoCallModel.setResp(getString(R.string.videocall_call_rejected));
                                videoCallModel.setRespval("rejected");
                            }else{
                                videoCallModel = new VideoCallModel(userid,System.currentTimeMillis(),null,getString(R.string.videocall_call_rejected),"rejected");
                            }
                            messageModel.setVidcall(videoCallModel);
                            adapter.storesessionmessage(messageModel,true);
                            adapter.closedb();
                            Intent intent = new Intent(DatabaseConstants.intent_filter_video_call_rejected);
                            intent.putExtra("videoid", userid);
                            intent.putExtra("username", videoid);
                            sendbroadcast(intent);

                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                // Same lookup and argument order as notifycallrejected, but the call is marked
                // missed and the cancelled action is broadcast.
                public void notifycallcancelled(String videoid, Long userid){
                    DBAdapter adapter = new DBAdapter(dermservice.this);
                    adapter.open();
                    try{
                        List<SessionMessageModel> model = adapter.getsessionmessages("videoid =" + userid);
                        if (model.size() > 0){
                            SessionMessageModel messageModel =  model.get(0);
                            //**Update Message Model
                            VideoCallModel videoCallModel= messageModel.getVidcall();
                            if(videoCallModel!= null){
                                videoCallModel.setStarttime(System.currentTimeMillis());
                                videoCallModel.setResp(getString(R.string.videocall_call_missed));
                                videoCallModel.setRespval("missed");
                            }else{
                                videoCallModel = new VideoCallModel(userid,System.currentTimeMillis(),null,getString(R.string.videocall_call_missed),"missed");
                            }
                            messageModel.setVidcall(videoCallModel);
                            adapter.storesessionmessage(messageModel,true);
                            adapter.closedb();
                            Intent intent = new Intent(DatabaseConstants.intent_filter_video_call_canceld);
                            intent.putExtra("videoid", userid);
                            intent.putExtra("username", videoid);
                            sendbroadcast(intent);

                        }

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                // Marks the matching call accepted and forwards the SDP with the conversation's
                // username and user id, so the call screen can answer without another database
                // read.
                public void notifycallaccepted(String videoid, Long userid, String sdp){
                    DBAdapter adapter = new DBAdapter(dermservice.this);
                    adapter.open();
                    try{
                        List<SessionMessageModel> model = adapter.getsessionmessages("videoid =" + userid);
                        if (model.size() > 0){
                            SessionMessageModel messageModel =  model.get(0);
                            //**Update Message Model
                            VideoCallModel videoCallModel= messageModel.getVidcall();
                            if(videoCallModel!= null){
                                videoCallModel.setStarttime(System.currentTimeMillis());
                                videoCallModel.setResp(getString(R.string.videocall_call_accpeted));
                                videoCallModel.setRespval("accepted");
                            }else{
                                videoCallModel = new VideoCallModel(userid,System.currentTimeMillis(),null,getString(R.string.videocall_call_accpeted),"accepted");
                            }
                            messageModel.setVidcall(videoCallModel);
                            adapter.storesessionmessage(messageModel,true);
                            adapter.closedb();
                            Intent intent = new Intent("asfdadfasd_vidcall_accepted");
                            intent.putExtra("videoid",userid);
                            intent.putExtra("username",messageModel.getConv_username());
                            intent.putExtra("user_id", messageModel.getConv_uid());
                            intent.putExtra(DatabaseConstants.video_call_sdp, sdp);
                            sendbroadcast(intent);

                        }

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                // Handles an incoming call. The caller JSON must contain firstname, lastname,
                // role, id, profilepix, username, thumbnail and coincost. Only when no message
                // with server id siid exists does it store a "noans" call message, update the
                // thread, broadcast the new message and open IncomingCall. A repeated notice
                // therefore does not ring twice.
                public void notifybegincall(Object object, Long videoid, Long msgid, Long siid){
                    Gson gson = new Gson();
                    DBAdapter adapter = new DBAdapter(dermservice.this);

                    adapter.open();
                    try {
                        JSONObject caller =  new JSONObject(gson.toJson(object));
                        UserModel fromUser= new UserModel(caller.getString("firstname"),caller.getString("lastname"),caller.getString("role"),"",caller.getInt("id"),caller.getString("profilepix"),caller.getString("username"),"",0,-1L,caller.getInt("id"),"",0,caller.getString("thumbnail"));
                        fromUser.setCoinCost(caller.getInt("coincost"));
                        List<SessionMessageModel> result2  = adapter.getsessionmessages("servid= " + siid );
                        if(result2.size()==0){
                            SessionMessageModel model = (new SessionMessageModel(-1,"Video Call",siid, System.currentTimeMillis(), System.currentTimeMillis(),System.currentTimeMillis(), System.currentTimeMillis(),"", UUID.randomUUID().toString(),null,"derm/vidcall",null,msgid,videoid,null,1,1,3,"vidcall",caller.getLong("id"),fromUser.getUsername(),0,new VideoCallModel(videoid,null,null,getString(R.string.videocall_call_noans),"noans"),0 ));
                            adapter.storesessionmessage(model,false);
                            SessionThreadModel threadModel = new SessionThreadModel(-1,fromUser.getFirstname(),System.currentTimeMillis(),0,fromUser.getServerid(),fromUser.getLastname(),fromUser.getProfilepix(),fromUser.getUsername(),model.getServerid(),model.getMsg(),System.currentTimeMillis(),caller.getString("thumbnail"),caller.getString("role").toLowerCase(),fromUser.getCoinCost(),fromUser.getField(),fromUser.getField());
                            List<SessionThreadModel> result = adapter.getsessionthreads("user_id = "+fromUser.getServerid());
                            if (result.size() == 0) {
                                adapter.storesessionthread(threadModel,false);

                            } else {
                                SessionThreadModel modelthread=  result.get(0);
                                modelthread.setLastMessage(model.getMsg());
                                modelthread.setDateUpdated(threadModel.getDateUpdated());
                                adapter.storesessionthread(modelthread,true);
                            }

                            Intent intent1 = new Intent("dsafrdad_newmessage");
                            intent1.putExtra("servid",model.serverid);
                            intent1.putExtra("dateadded",model.dateadded);
                            intent1.putExtra("convid",model.conv_uid);
                            intent1.putExtra("msg",model.msg);
                            sendbroadcast(intent1);


                            Intent intent = new Intent(dermservice.this, IncomingCall.class);
                            intent.putExtra("user_id", fromUser.getServerid());
                            intent.putExtra("videoid", videoid);
                            // The activity is started from a service context, which Android allows
                            // only with FLAG_ACTIVITY_NEW_TASK.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        adapter.closedb();
                    }
                }

                // Only forwards the remote SDP answer. Nothing is stored.
                public void notifyans(Long videoid, String username, String sdp) {
                    try {
                        Intent intent = new Intent(DatabaseConstants.intent_filter_video_call_notifysdpans);
                        intent.putExtra("videoid", videoid);
                        intent.putExtra("username", username);
                        intent.putExtra(DatabaseConstants.video_call_sdp, sdp);
                        sendbroadcast(intent);
                    } catch (Exception e) {

                    }
                }


                // The Long argument, named username, is the video id used to find the stored call
                // and is sent as "videoid". The String is sent as "username". A stored message
                // with no VideoCallModel throws here and the broadcast is skipped.
                public void notifyendcall(String videoid, Long username) {
                    try {
                        //UPDATE END OF CALL TIME
                        SessionMessageModel messageModel = sessioncontroller.getMessageVideoById(username);
                        if (messageModel != null) {
                            messageModel.getVidcall().setEndtime(System.currentTimeMillis());
                            sessioncontroller.saveMessage(messageModel, true);
                        }

                        Intent intent = new Intent(DatabaseConstants.intent_filter_video_call_notify_endcall);
                        intent.putExtra("videoid", username);
                        intent.putExtra("username", videoid);
                        sendbroadcast(intent);
                    } catch (Exception e) {
                    }
                }

                // The server's reply to makecall: the guid created there finds the placeholder
                // message, which then gets the server video id.
                public void confirm_send_make_call_v3(Long videoid, String msgguid) {
                    DBAdapter adapter = new DBAdapter(dermservice.this);
                    adapter.open();
                    try {
                        List<SessionMessageModel> model = adapter.getsessionmessages("msgguid = " + DatabaseUtils.sqlEscapeString(msgguid));
                        if (model.size() > 0) {
                            SessionMessageModel messageModel = model.get(0);
                            //**Update Message Model
                            VideoCallModel videoCallModel = messageModel.getVidcall();
                            messageModel.setVideoid(videoid);

                            adapter.storesessionmessage(messageModel, true);
                            adapter.closedb();
                            Intent intent = new Intent(DatabaseConstants.intent_filter_video_call_connected);
                            intent.putExtra("videoid", videoid);
                            sendbroadcast(intent);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        adapter.closedb();
                    }
                }

                // The same incoming-call steps as notifybegincall. Here the userid argument is
                // stored in the slot where notifybegincall stores msgid.
                public void receive_make_call_v3(Object object, Long videoid, Long userid, Long siid) {
                    Gson gson = new Gson();
                    DBAdapter adapter = new DBAdapter(dermservice.this);

                    adapter.open();
                    try {
                        JSONObject caller =  new JSONObject(gson.toJson(object));
                        UserModel fromUser= new UserModel(caller.getString("firstname"),caller.getString("lastname"),caller.getString("role"),"",caller.getInt("id"),caller.getString("profilepix"),caller.getString("username"),"",0,-1L,caller.getInt("id"),"",0,caller.getString("thumbnail"));
                        fromUser.setCoinCost(caller.getInt("coincost"));

                        List<SessionMessageModel> result2  = adapter.getsessionmessages("servid= " + siid );
                        if(result2.size()==0){
                            SessionMessageModel model = (new SessionMessageModel(-1,"Video Call",siid, System.currentTimeMillis(), System.currentTimeMillis(),System.currentTimeMillis(), System.currentTimeMillis(),"", UUID.randomUUID().toString(),null,"derm/vidcall",null,userid,videoid,null,1,1,3,"vidcall",caller.getLong("id"),fromUser.getUsername(),0,new VideoCallModel(videoid,null,null,getString(R.string.videocall_call_noans),"noans"),0 ));
                            adapter.storesessionmessage(model,false);
                            SessionThreadModel threadModel = new SessionThreadModel(-1,fromUser.getFirstname(),System.currentTimeMillis(),0,fromUser.getServerid(),fromUser.getLastname(),fromUser.getProfilepix(),fromUser.getUsername(),model.getServerid(),model.getMsg(),System.currentTimeMillis(),caller.getString("thumbnail"),caller.getString("role").toLowerCase(),fromUser.getCoinCost(),fromUser.getField(),fromUser.getField());
                            List<SessionThreadModel> result = adapter.getsessionthreads("user_id = "+fromUser.getServerid());
                            if (result.size() == 0) {
                                adapter.storesessionthread(threadModel,false);

                            } else {
                                SessionThreadModel modelthread=  result.get(0);
                                modelthread.setLastMessage(model.getMsg());
                                modelthread.setDateUpdated(threadModel.getDateUpdated());
                                adapter.storesessionthread(modelthread,true);
                            }

                            Intent intent1 = new Intent("dsafrdad_newmessage");
                            intent1.putExtra("servid",model.serverid);
                            intent1.putExtra("dateadded",model.dateadded);
                            intent1.putExtra("convid",model.conv_uid);
                            intent1.putExtra("msg",model.msg);
                            sendbroadcast(intent1);


                            Intent intent = new Intent(dermservice.this, IncomingCall.class);
                            intent.putExtra("user_id", fromUser.getServerid());
                            intent.putExtra("videoid", videoid);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        adapter.closedb();
                    }
                }

                // One handler for both replies: isaccepted picks the stored text, the respval
                // ("accepted" or "rejected") and the broadcast action. For example, false stores
                // the rejected text and sends the rejected-call action with siid, the username and
                // the user id.
                public void receive_make_call_resp_v3(String username, Long siid, boolean isaccepted) {
                    DBAdapter adapter = new DBAdapter(dermservice.this);
                    String respval = isaccepted ? "accepted" : "rejected";
                    String intent_filter = isaccepted ? "asfdadfasd_vidcall_accepted" : DatabaseConstants.intent_filter_video_call_rejected;

                    adapter.open();
                    try {
                        List<SessionMessageModel> model = adapter.getsessionmessages("videoid =" + siid);
                        if (model.size() > 0) {
                            SessionMessageModel messageModel = model.get(0);
                            //**Update Message Model
                            VideoCallModel videoCallModel = messageModel.getVidcall();
                            if (videoCallModel != null) {
                                videoCallModel.setStarttime(System.currentTimeMillis());
                                videoCallModel.setResp(getString(isaccepted ? R.string.videocall_call_accpeted : R.string.videocall_call_rejected));
                                videoCallModel.setRespval(respval);
                            } else {
                                videoCallModel = new VideoCallModel(siid, System.currentTimeMillis(), null, getString(isaccepted ? R.string.videocall_call_accpeted : R.string.videocall_call_rejected), respval);
                            }
                            messageModel.setVidcall(videoCallModel);

                            adapter.storesessionmessage(messageModel, true);
                            adapter.closedb();
                            Intent intent = new Intent(intent_filter);
                            intent.putExtra("videoid", siid);
                            intent.putExtra("username", messageModel.getConv_username());
                            intent.putExtra("user_id", messageModel.getConv_uid());
                            sendbroadcast(intent);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Reports whether the server forwarded the RTC request by broadcasting the success
                // or the error action. The error text itself is not forwarded, and nothing is sent
                // if no call matches siid.
                public void confirm_send_rtc_vidcall_req_v3(Long siid, boolean sent, String error) {
                    DBAdapter adapter = new DBAdapter(dermservice.this);
                    String resp = sent ? DatabaseConstants.intent_filter_rtc_success : DatabaseConstants.intent_filter_rtc_error;

                    adapter.open();
                    try {
                        List<SessionMessageModel> model = adapter.getsessionmessages("videoid =" + siid);
                        if (model.size() > 0) {
                            SessionMessageModel messageModel = model.get(0);
                            VideoCallModel videoCallModel = messageModel.getVidcall();
                            Intent intent = new Intent(resp);
                            intent.putExtra("videoid", siid);
                            intent.putExtra("username", messageModel.getConv_username());
                            intent.putExtra("user_id", messageModel.getConv_uid());
                            sendbroadcast(intent);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Forwards a peer's SDP offer with the conversation's username and user id. The
                // database is closed right after the lookup because nothing is written.
                public void receive_sent_rtc_vidcall_req(String username, Long siid, String sdp) {
                    DBAdapter adapter = new DBAdapter(dermservice.this);
                    String intentvalue = DatabaseConstants.intent_filter_receive_sent_rtc_sdp_req;

                    adapter.open();
                    try {
                        List<SessionMessageModel> model = adapter.getsessionmessages("videoid =" + siid);
                        adapter.closedb();
                        if (model.size() > 0) {
                            SessionMessageModel messageModel = model.get(0);
                            VideoCallModel videoCallModel = messageModel.getVidcall();

                            Intent intent = new Intent(intentvalue);
                            intent.putExtra("videoid", siid);
                            intent.putExtra("username", messageModel.getConv_username());
                            intent.putExtra("user_id", messageModel.getConv_uid());
                            intent.putExtra(DatabaseConstants.video_call_sdp, sdp);
                            sendbroadcast(intent);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }


                // Sets the end time on the call matched by video id, then broadcasts the end with
                // the username.
                public void receive_end_call_v3(String username, Long userid) {
                    try {

                        //UPDATE END OF CALL TIME
                        SessionMessageModel messageModel = sessioncontroller.getMessageVideoById(userid);
                        if (messageModel != null) {
                            messageModel.getVidcall().setEndtime(System.currentTimeMillis());
                            sessioncontroller.saveMessage(messageModel, true);
                        }

                        Intent intent = new Intent(DatabaseConstants.intent_filter_video_call_notify_endcall);
                        intent.putExtra("videoid", userid);
                        intent.putExtra("username", username);
                        sendbroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The third argument, named sdp, is forwarded under the participant_token key.
                public void receive_participant_token_v3(String username, Long userid, String sdp) {
                    Intent intent = new Intent(DatabaseConstants.intent_filter_video_call_receive_participant_token);
                    intent.putExtra("videoid", userid);
                    intent.putExtra("username", username);
                    intent.putExtra(DatabaseConstants.participant_token, sdp);
                    sendbroadcast(intent);
                }

                // Only "consult_session" state changes are handled. The object is turned into a
                // ConsultationModel, saved, and broadcast with its cancel flag, ids and the
                // triggerby reason.
                public void receive_state(String pages, String triggerby, Object object){
                    try{
                        if (pages.equalsIgnoreCase("consult_session")){
                            Gson gson = new Gson();
                            String serialised = gson.toJson(object);
                            JSONObject object1 = new JSONObject(serialised);
                            ConsultationModel consultationModel = ConsultationModel.createFromJsonObject(object1);
                            sessioncontroller.updateConsultation(consultationModel);
                            Intent intent = new Intent(DatabaseConstants.intent_filter_consultation_state);
                            intent.putExtra("iscancelled",consultationModel.isIscancelled());
                            intent.putExtra("id",consultationModel.getServerId());
                            intent.putExtra("fromid",consultationModel.getFromid());
                            intent.putExtra("toid",consultationModel.getToid());
                            intent.putExtra(DatabaseConstants.state_changed_reason,triggerby);
                            sendbroadcast(intent);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                }


                // The caller cancelled: the stored call is marked missed and listeners get the
                // cancelled action with the video id and username.
                public void receive_cancel_call_v3(String username, Long videoid) {
                    DBAdapter adapter = new DBAdapter(dermservice.this);
                    adapter.open();
                    try {
                        List<SessionMessageModel> model = adapter.getsessionmessages("videoid =" + videoid);
                        if (model.size() > 0) {
                            SessionMessageModel messageModel = model.get(0);
                            //**Update Message Model
                            VideoCallModel videoCallModel = messageModel.getVidcall();
                            if (videoCallModel != null) {
                                videoCallModel.setStarttime(System.currentTimeMillis());
                                videoCallModel.setResp(getString(R.string.videocall_call_missed));
                                videoCallModel.setRespval("missed");
                            } else {
                                videoCallModel = new VideoCallModel(videoid, System.currentTimeMillis(), null, getString(R.string.videocall_call_missed), "missed");
                            }
                            messageModel.setVidcall(videoCallModel);

                            adapter.storesessionmessage(messageModel, true);
                            adapter.closedb();
                            Intent intent = new Intent(DatabaseConstants.intent_filter_video_call_canceld);
                            intent.putExtra("videoid", videoid);
                            intent.putExtra("username", username);
                            sendbroadcast(intent);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            try {
                // Waits for the start to finish. Failures are only logged; the polling loop in
                // attemptConnection sees the connection state on its next pass and acts on it.
                connect.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    //Persistent Notification
    public void persisitNotification(boolean show){
        // true only re-creates the channels. false removes the foreground notification and stops
        // the service, which leads to onDestroy sending presence false.
        if(show){
            setUpForeground();
        }else{
            stopForeground(true);
            stopSelf();
        }
    }


    /**
     * Shows a one-off notification on the given context. It always uses id 1 and channel
     * "channel-01", so each call replaces the previous one. On Android 8 and later the channel's
     * settings decide the sound, so the sound argument applies only on older versions.
     */
    public void showNotification(Context context, String title, String body, Intent intent, Uri sound) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = 1;
        String channelId = "channel-01";
        String channelName = "Channel Name";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher_liv)
                .setContentTitle(title)
                .setSound(sound)
                .setContentText(body);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT means each call replaces the extras of the
        // previous pending intent. FLAG_IMMUTABLE is required for pending intents on recent
        // Android versions.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Started on each Connected event. It passes every offline purchase that still needs checking
     * to the coin controller. The try is around the whole loop, so one failure stops the remaining
     * checks until the next connect.
     */
    private class VerifyOfflinePurchases extends AsyncTask<Void, Void,Void> {
        public VerifyOfflinePurchases(){

        }


        @Override
        protected Void doInBackground(Void... voids) {

            try{
                List<VerifyPurchaseModel> result = coinController.getOfflineVerifyPurchases();

                for(VerifyPurchaseModel model : result){
                    coinController.verifyOfflinePurchase(model);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * A timer-task form of the polling in attemptConnection. It starts SignalR when there is no
     * connection and the network is up, or when the connection is Disconnected, and leaves other
     * states alone.
     */
    private class CheckConnectionDaemon extends TimerTask {
        @Override
        public void run() {
            synchronized (mHubConnection) {
                try {


                    if (mHubConnection == null) {
                        if (httputils.isConnected(dermservice.this)) {

                            startSignalR();
                        }
                    } else {
                        ConnectionState state = mHubConnection.getState();
                        switch (state) {

                            case Connected:
                                break;

                            case Disconnected:
                                startSignalR();
                                break;

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends an invoice in the background. On the first attempt it may add an "invoice" chat
     * message and saves the invoice and items. With isretry set it skips both and only looks up
     * the existing message's id. Progress is broadcast with the guid at 40, 60 and 90, and the
     * model is passed to the hub.
     */
    private class uploadInvoiceTask extends AsyncTask<Void, Integer, ActionResponseModel> {
        InfectionModel infection;
        int notificationid;
        Notification.Builder mBuilder;
        private InvoiceModel invoiceModel;
        private boolean isretry;

        public uploadInvoiceTask(InvoiceModel invoiceModel, boolean isretry){
            notificationid = ID++;
            mBuilder = new Notification.Builder(dermservice.this);
            this.invoiceModel = invoiceModel;
            this.isretry = isretry;
            mBuilder.setContentTitle(invoiceModel.getInvoicetype()).setContentText(getString(R.string.sending_invoice_to) + invoiceModel.getRecieveusername()).setSmallIcon(R.mipmap.mainlogo);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mBuilder.setChannelId(CHANNELIDUPLOADS);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mBuilder.setProgress(100,values[0], false);
        }

        @Override
        protected ActionResponseModel doInBackground(Void... voids) {
            Intent intent = new Intent(DatabaseConstants.intent_filter_upload_invoice);
            DBAdapter dba = new DBAdapter(dermservice.this);
            try{
                dba.open();
                String guid = invoiceModel.getGuid();
                invoiceModel.setState(InvoiceUploadProgressStateModel.UPLOADING_PROGRESS_STATE);
                invoiceModel.setIssuccessful(false);
                invoiceModel.setProgress(10);
                List<InvoiceModel> items =  dba.getinvoices("guid='"+invoiceModel.getGuid()+"'");
                if(items.size() != 0 ) {
                    invoiceModel = items.get(0);
                }
                else{
                    dba.saveinvoice(invoiceModel,false);
                    List<InvoiceModel> items1 =  dba.getinvoices("guid='"+invoiceModel.getGuid()+"'");
                    if(items1.size() != 0 ) {
                        invoiceModel.setId(items1.get(0).getId());
                    }
                }

                List<SessionThreadModel> threadresult = dba.getsessionthreads("username=" + DatabaseUtils.sqlEscapeString(invoiceModel.getRecieveusername()));
                int id;
                // A new message is created only on a first attempt to a user who already has a
                // thread. Otherwise the existing message with this guid supplies the id, or 0 if
                // there is none.
                if(threadresult.size() != 0 && !isretry){
                    SessionThreadModel threadModel  = threadresult.get(0);
                    SessionMessageModel  messageModel   = new SessionMessageModel(0,invoiceModel.getInvoicetype(),null, System.currentTimeMillis(), null,null, null,null,guid,null, "derm/inv",null,null,null,null,0,0,2,"invoice",(long)threadModel.getOtherUserId(),invoiceModel.getRecieveusername(),1,null,1);
                    threadModel.setLastMessage(invoiceModel.getInvoicetype());
                    threadModel.setDateUpdated(System.currentTimeMillis());
                    dba.storesessionthread(threadModel,true);
                    dba.storesessionmessage(messageModel,false);

                    List<SessionMessageModel> result2  = dba.getsessionmessages("msgguid = '" + guid + "'" );
                    if (result2.size() != 0){
                        id = result2.get(0).getId();
                        threadModel.setServerId((long) id);
                    }else{
                        id = 0;
                    }
                }else{
                    List<SessionMessageModel> result2  = dba.getsessionmessages("msgguid = '" + guid + "'" );
                    if (result2.size() != 0){
                        id = result2.get(0).getId();
                    }else{
                        id = 0;
                    }
                }
                publishProgress(40);
                intent.putExtra("guid",guid);
                intent.putExtra("progress",40);
                intent.putExtra("id",id);
                sendbroadcast(intent);

                JSONObject invoiceObject = new JSONObject();
                JSONObject officeObject = new JSONObject();
                if(!isretry){
                    dba.saveinvoice(invoiceModel,false);
                }
                officeObject.put("companyname", invoiceModel.getOfficedetails() != null ? invoiceModel.getOfficedetails().getCompanyname() : "");
                officeObject.put("companyprofilepix","");
                officeObject.put("latitude",null);
                officeObject.put("longitude",null);
                officeObject.put("address", invoiceModel.getOfficedetails() != null ? invoiceModel.getOfficedetails().getAddress() : "");
                invoiceObject.put("officedetails",officeObject);
                invoiceObject.put("total",invoiceModel.getTotal());
                invoiceObject.put("ownerusername",sessioncontroller.getuser().getUsername());
                invoiceObject.put("terms",invoiceModel.getTerms());
                JSONArray itemsArray = new JSONArray();
                for(InvoiceItemModel item : invoiceModel.getItems()){
                    JSONObject itemObject = new JSONObject();
                    itemObject.put("description",item.getItemdescription());
                    itemObject.put("cost",item.getCost());
                    itemObject.put("price",item.getPrice());
                    itemObject.put("qty",item.getQty());
                    itemObject.put("name",item.getItemname());
                    // Each item is tagged with the invoice guid before being saved, so later
                    // lookups by guid find the items.
                    item.setGuid(guid);
                    if(!isretry){
                        dba.saveinvoiceitem(item,false);
                    }
                    itemsArray.put(itemObject);
                }
                invoiceObject.put("items",itemsArray);
                intent.putExtra("guid",guid);
                intent.putExtra("progress",60);
                intent.putExtra("id",id);
                sendbroadcast(intent);

                if(mHubProxy!= null){
                    // The hub gets the model object and the guid. Delivery is confirmed later by
                    // sendmessageconfirm, matched by the guid.
                    mHubProxy.invoke("sendinvoice",invoiceModel,guid);
                }

                invoiceModel.setProgress(100);
                dba.saveinvoice(invoiceModel,true);
                dba.closedb();
                publishProgress(100);
                intent.putExtra("guid",guid);
                intent.putExtra("progress",90);
                intent.putExtra("id",id);
                sendbroadcast(intent);
                // On success the notification text is the invoice type, the localized sent text
                // and the receiver's username.
                return new ActionResponseModel(invoiceModel.getInvoicetype() + " " + getString(R.string.invoice_sent) + " " + invoiceModel.getRecieveusername(),true);

            }catch (Exception ex){
                ex.printStackTrace();
                invoiceModel.setState(InvoiceUploadProgressStateModel.FAILED_UPLOAD_PROGRESS_STATE);
                invoiceModel.setIssuccessful(false);
                dba.saveinvoice(invoiceModel,true);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ActionResponseModel actionResponseModel) {
            super.onPostExecute(actionResponseModel);
        }
    }

}

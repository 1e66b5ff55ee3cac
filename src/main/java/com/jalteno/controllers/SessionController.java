/*
 * Bridges the app's REST API and the local database for chat threads, messages, invoices,
 * auto-responses and consultations. Nearly every method opens the shared DBAdapter, reads or
 * writes rows, and closes it before returning. Network methods send a request through httputils
 * with a "Basic " header built from the held user's authentication, parse the JSON reply into
 * models, and upsert them locally, matching on a server id, guid or username so repeated syncs
 * update rows instead of adding them. On any exception most network methods close the adapter and
 * return null or a failed ActionResponseModel, so callers must handle a null result.
 */
package com.jalteno.controllers;

import android.content.Context;
import android.database.DatabaseUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.AutoResponseModel;
import com.jalteno.models.ConsultationModel;
import com.jalteno.models.IceServer;
import com.jalteno.models.InvoiceItemModel;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.InvoiceUploadProgressStateModel;
import com.jalteno.models.ServerReceiptsModel;
import com.jalteno.models.SessionMessageModel;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.models.UserModel;
import com.jalteno.models.UserOfficeModel;
import com.jalteno.models.VideoCallModel;
import com.jalteno.utils.DateUtils;
import com.jalteno.utils.httputils;
import com.onesignal.OneSignal;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one adapter and one user snapshot, so every request it makes carries the
 * credentials the snapshot had at construction time.
 */
public class SessionController {

    /**
     * Supplies the api_url and message string resources as well as the adapter's context.
     */
    private Context context;
    /**
     * Shared by all methods, which open it at the start of each call and close it before
     * returning, so no method relies on it staying open between calls.
     */
    private DBAdapter dba;
    /**
     * Session endpoints are api_url followed by this path, for example api_url + "api/session" +
     * "/thread" for the conversation list.
     */
    private String rooturl = "api/session";
    /**
     * Base path for per-user endpoints such as a profile, the consult invoice template and the
     * auto-response.
     */
    private String userurl = "api/user";
    /**
     * Signed-in user; its authentication value follows "Basic " in every request header, and
     * isdoctor and isSynced read their answers from it.
     */
    private UserModel u;


    /**
     * Loads the stored user once, opening and closing the adapter only around that read.
     */
    public SessionController(Context context) {
        this.context = context;
        dba = new DBAdapter(context);
        dba.open();
        u = dba.getuser();
        dba.closedb();
    }

    /**
     * Takes the user from the caller instead of the database; the adapter is created but not
     * opened, since each method opens it when needed.
     */
    public SessionController(Context context, UserModel user) {
        this.context = context;
        dba = new DBAdapter(context);
        this.u = user;
    }

    /**
     * Returns the user held by this instance, which is not refreshed from the database after
     * construction.
     */
    public UserModel getuser() {
        return this.u;
    }

    /**
     * Saves a locally composed message and then updates or creates the thread for the other user,
     * matched by username. It returns the message as re-read from the database. The message's guid
     * must be set and must find the stored row; if nothing is found, get(0) throws.
     */
    public SessionMessageModel storemessageoffline(SessionMessageModel messageModel, UserModel otheruser) {
        dba.open();
        dba.storesessionmessage(messageModel, false);
        // Re-reading by guid returns the stored form of the message, including any fields the
        // adapter fills in on insert.
        SessionMessageModel sessionMessageModel = dba.getsessionmessages("msgguid="
                + DatabaseUtils.sqlEscapeString(messageModel.guid)).get(0);
        List<SessionThreadModel> threads = dba.getsessionthreads("username="
                + DatabaseUtils.sqlEscapeString(otheruser.username));

        // An existing thread keeps its row and only has its last message, update date, server id
        // and coin cost refreshed.
        if (threads.size() > 0) {
            SessionThreadModel tm = threads.get(0);
            tm.setDateUpdated(messageModel.getDateadded());
            tm.setLastMessage(messageModel.getMsg());
            tm.setServerId(messageModel.getServerid());
            tm.setCoinCost(otheruser.getCoinCost());
            dba.storesessionthread(tm, true);

        } else {
            //threaddoesnotexist yet
            SessionThreadModel threadModel = new SessionThreadModel(0, otheruser.firstname,
                    messageModel.dateadded, messageModel.ismine ? 1 : 0,
                    otheruser.serverid,
                    otheruser.lastname,
                    otheruser.profilepix, otheruser.username, sessionMessageModel.serverid,
                    sessionMessageModel.msg, sessionMessageModel.dateadded, otheruser.getThumbnail(), otheruser.getRolename(),
                    otheruser.getCoinCost(), otheruser.getField(), otheruser.getField()
            );

            dba.storesessionthread(threadModel, false);
        }
        // Closed only after both the message and the thread writes.
        dba.closedb();
        return sessionMessageModel;

    }

    /**
     * Fetches the ICE server list as an object whose "ice_servers" array holds one entry per
     * server. Each entry is mapped by Gson onto IceServer. An empty array gives an empty list,
     * while a network error, a non-object body or a missing key gives null.
     */
    public List<IceServer> getOnlineIceServers() {
        List<IceServer> iceServerModelList = new ArrayList<>();
        String url = context.getString(R.string.api_url) + rooturl + "/ice-servers";
        String iceserverdata = "";
        try {
            iceserverdata = httputils.HttpAction(url, null, "GET", "Basic " + u.authentication);
            JSONObject obj = new JSONObject(iceserverdata);
            JSONArray iceServerArray = obj.getJSONArray("ice_servers");

            for (int i = 0; i < iceServerArray.length(); i++) {
                JSONObject iceServerJsonObject = iceServerArray.getJSONObject(i);
                // Gson maps each entry by its JSON field names onto IceServer, so a renamed server
                // field leaves the matching model field unset instead of failing.
                IceServer iceServerModel = new Gson().fromJson(iceServerJsonObject.toString(), IceServer.class);
                iceServerModelList.add(iceServerModel);
            }
        } catch (Exception e) {
            dba.closedb();
            return null;
        }
        return iceServerModelList;
    }

    /**
     * Fetches a user's profile by id, builds a UserModel from it, and copies the profile fields
     * into the local thread whose user_id equals that same id. The user is returned even when no
     * thread is stored. Any network or parse error returns null.
     */
    public UserModel updateUserThread(int threadid) {
        dba.open();
        String url = context.getString(R.string.api_url) + userurl + "/" + threadid;
        String sessionthreaddata = "";
        try {
            sessionthreaddata = httputils.HttpAction(url, null, "GET", "Basic " + u.authentication);
            // Uses the same id as the request URL to find the local thread; null when none is
            // stored for that user.
            SessionThreadModel sessionthread = getsessionthread(threadid);
            JSONObject sessionthreadobj = new JSONObject(sessionthreaddata);
            // The response's "id" fills two constructor positions, and the remaining arguments (0,
            // -1L, "", 0) are fixed values rather than values read from the response.
            UserModel newuser = new UserModel(sessionthreadobj.getString("firstname"),
                    sessionthreadobj.getString("lastname"), sessionthreadobj.getString("role"),
                    sessionthreadobj.getString("dermpin"), sessionthreadobj.getInt("id"),
                    sessionthreadobj.getString("profilepix"),
                    sessionthreadobj.getString("username"),
                    sessionthreadobj.getString("email"),
                    0, -1L, sessionthreadobj.getInt("id"), "", 0, sessionthreadobj.getString("thumbnail"));
            // A missing "coincost" or "field" key throws JSONException, which makes the whole call
            // return null even though the profile itself was parsed.
            newuser.setCoinCost(sessionthreadobj.getInt("coincost"));
            newuser.setField(sessionthreadobj.getString("field"));
            // Only an existing thread is updated; no thread is created for a user without one.
            if (sessionthread != null) {
                sessionthread.setOtherUserFirstName(newuser.getFirstname());
                sessionthread.setOtherUserLastname(newuser.getLastname());
                sessionthread.setOtherUserUserName(newuser.getUsername());
                sessionthread.setOtherUserProfilePix(newuser.getProfilepix());
                sessionthread.setThumbnail(newuser.getThumbnail());
                sessionthread.setOtherUserRole(newuser.getRolename());
                sessionthread.setCoinCost(newuser.getCoinCost());
                sessionthread.setField(newuser.getField());
                // The field id is given the same string as the field.
                sessionthread.setFieldId(newuser.getField());
                dba.storesessionthread(sessionthread, true);
            }

            dba.closedb();

            return newuser;
        } catch (Exception e) {
            dba.closedb();
            return null;
        }
    }

    /**
     * Sends the current user's consult invoice template to the server and, only on success, stores
     * it as the single local template row. A rejection returns the server's "Message" with false.
     * Any exception, including a non-JSON body or a missing "Status", returns fail_network.
     */
    public ActionResponseModel updateInvoiceTemplate(InvoiceModel model) {
        try {
            dba.open();
            String guid = UUID.randomUUID().toString();

            String url = context.getString(R.string.api_url) + userurl + "/" + u.getServerid() + "/consult-invoice";
            JSONArray consultationInvoiceJsonArray = new JSONArray();
            JSONObject invTemplateObj = new JSONObject();

            // Only description, price, quantity, cost and name are sent for each item; ids and
            // currency stay local. A null item list throws inside the try and ends as
            // fail_network.
            for (InvoiceItemModel item : model.getItems()) {
                JSONObject invoiceItemObj = new JSONObject();
                invoiceItemObj.put("itemdescription", item.getItemdescription());
                invoiceItemObj.put("price", item.getPrice());
                invoiceItemObj.put("qty", item.getQty());
                invoiceItemObj.put("cost", item.getCost());
                invoiceItemObj.put("itemname", item.getItemname());
                consultationInvoiceJsonArray.put(invoiceItemObj);
            }
            invTemplateObj.put("items", consultationInvoiceJsonArray);
            // The terms value is a fixed literal for every template sent.
            invTemplateObj.put("terms", "auto_consult_invoice");

            String invTemplateBody = httputils.HttpAction(url, invTemplateObj, "POST", "Basic " + u.authentication);
            JSONObject invTemplateResult = new JSONObject(invTemplateBody);

            // The model is stored locally as the template only when the server reports success.
            if (!invTemplateResult.getString("Status").equalsIgnoreCase("success")) {
                dba.closedb();
                return new ActionResponseModel(invTemplateResult.getString("Message"), false);
            }
            model.setTemplate(true);

            // Reusing the first existing template's id makes saveinvoice update that row, so
            // repeated saves keep one template instead of adding another each time.
            List<InvoiceModel> templates = dba.getinvoices("is_template = 1");

            if (templates.size() > 0) {
                model.setId(templates.get(0).getId());
                dba.saveinvoice(model, true);
            } else {
                dba.saveinvoice(model, false);
            }

            dba.closedb();
            return new ActionResponseModel(DatabaseConstants.success, true);

        } catch (Exception e) {
            dba.closedb();
            return new ActionResponseModel(DatabaseConstants.fail_network, false);
        }

    }

    /**
     * Reads the first stored template and attaches its items. Templates have no server invoice id
     * lookup here, so items are found by the template's guid, which getOnlineInvoiceTemplate gives
     * to every template item. Returns null when no template is stored.
     */
    public InvoiceModel getOfflineInvoiceTemplate() {
        dba.open();
        List<InvoiceModel> invoiceModels = dba.getinvoices("is_template= 1");
        dba.closedb();
        if (invoiceModels.size() > 0) {
            InvoiceModel model = invoiceModels.get(0);
            // getinvoiceitems(String) opens and closes the adapter itself, after this method has
            // already closed it.
            model.items = getinvoiceitems(model.getGuid());
            return model;
        } else {
            return null;
        }
    }

    /**
     * Downloads the user's consult invoice template, replaces its local items, and upserts the
     * template row by its server invoice id. The row is built with is_template 1, paid 0,
     * completed upload state and progress 100. Returns the built model, or null on any error.
     */
    public InvoiceModel getOnlineInvoiceTemplate() {
        try {
            InvoiceModel invoiceModelFinal = null;
            dba.open();
            String guid = UUID.randomUUID().toString();
            String url = context.getString(R.string.api_url) + userurl + "/" + u.getServerid()
                    + "/consult-invoice";

            // All items saved in this call share one guid, which is also the template guid: the
            // stored template's guid when one exists for this server id, else a new one.
            String invoicedata = httputils.HttpAction(url, null, "GET", "Basic " + u.authentication);

            JSONObject invObject = new JSONObject(invoicedata);

            JSONArray invArray = invObject.getJSONArray("items");
            // The server invoice id "invid" is the key for both the item rows and the invoice row
            // in this method.
            Long serverid = invObject.getLong("invid");
            List<InvoiceModel> inv_list = dba.getinvoices("serverid=" + serverid);
            if (inv_list.size() > 0) {
                guid = inv_list.get(0).getGuid();
            }

            List<InvoiceItemModel> iitems = new ArrayList<>();

            // Deleting every item for this server invoice id first makes the loop a full
            // replacement: a template that had 3 items and now has 2 ends with 2 rows, not 5.
            dba.executerawquery("delete from itemtable where invoiceid = " + serverid);

            for (int i = 0; i < invArray.length(); i++) {
                JSONObject consultationInvoice = invArray.getJSONObject(i);
                int idserv = consultationInvoice.getInt("id");
                String itemdescription = consultationInvoice.getString("itemdescription");
                double price = consultationInvoice.getDouble("price");
                double cost = consultationInvoice.getDouble("cost");
                int qty = consultationInvoice.getInt("qty");
                // The invoice-level currency is copied onto each item.
                String currency = invObject.getString("currency");
                // Each item keeps its server item id, the invoice's server id and the guid shared
                // by the whole template.
                InvoiceItemModel iitem = new InvoiceItemModel(itemdescription, price, cost, qty,
                        idserv, -1, currency, consultationInvoice.getString("itemname"), serverid, guid);
                iitems.add(iitem);
                dba.saveinvoiceitem(iitem, false);
            }

            // Defaults used when the server sends no office details: "N/A" for address and
            // company, and an empty image.
            String fromaddress = "N/A", fromcompanyname = "N/A", fromimg = "";
            // office details owned by the invoice owner, only set when the server sends them
            UserOfficeModel ownerOffice = null;

            // isNull is true both for a missing key and for a JSON null, so either case keeps the
            // defaults.
            if (!invObject.isNull("officedetails")) {

                JSONObject officedetails = invObject.getJSONObject("officedetails");
                fromaddress = officedetails.getString("address");
                fromcompanyname = officedetails.getString("companyname");
                fromimg = officedetails.getString("companyprofilepix");
                // Unlike fromoffice below, this office keeps the owner's username, and it is used
                // only when updating a stored template.
                ownerOffice = new UserOfficeModel(fromaddress, fromcompanyname, null,
                        fromimg, -1, invObject.getString("ownerusername"));

            }
            UserOfficeModel fromoffice = new UserOfficeModel(fromaddress, fromcompanyname, null,
                    fromimg, -1, "");
            double total = invObject.getDouble("total");
            // A template has no receiver, so the receive username is empty and the invoice is
            // marked unpaid.
            String recieveusername = "";
            String ownerusername = invObject.getString("ownerusername");
            String terms = invObject.getString("terms");
            String invtypedisplayvalue = invObject.getJSONObject("invtype").getString("displayvalue");
            String invtypevalue = invObject.getJSONObject("invtype").getString("value");
            int invtypeid = invObject.getJSONObject("invtype").getInt("id");
            int paid = 0;
            // Server date strings are converted by DateUtils.processdate; a ParseException ends in
            // the catch and null is returned.
            Long paydate = DateUtils.processdate(invObject.getString("paydate"));
            Long invoicedate = DateUtils.processdate(invObject.getString("invoicedate"));
            String currency = invObject.getString("currency");
            // Company name, a blank line, then the address; with no office details the result is
            // "N/A", two newlines, "N/A".
            String destinationaddress = fromcompanyname + "\n\n" + fromaddress;
            String destinationimg = fromimg;
            // The "from" username is read from the server's "recieveusername" key.
            String fromusername = invObject.getString("recieveusername");
            Integer progress = -1;
            Double servicefee = invObject.isNull("servicefee") ? null : invObject.getDouble("servicefee");
            String templateGuid = guid;
            int is_successful = 1;
            // The state is stored as its enum ordinal, so reordering
            // InvoiceUploadProgressStateModel would change how existing rows read back.
            int status = InvoiceUploadProgressStateModel.COMPLETED_STATE.ordinal();
            int upload_progress = 100;
            int is_template = 1;
            final InvoiceModel invoiceModel = new InvoiceModel(-1, serverid, fromoffice, iitems, total,
                    recieveusername, ownerusername, terms, invtypedisplayvalue, invtypevalue, invtypeid
                    , paid, paydate, invoicedate, currency, destinationaddress, destinationimg
                    , fromusername, progress, servicefee, templateGuid, 0, is_successful
                    , status, upload_progress, is_template);
            // When the template already exists, its local id, guid, destination and from address
            // are kept. Its office details are replaced only if the server sent new ones.
            if (inv_list.size() > 0) {
                invoiceModelFinal = inv_list.get(0);
                invoiceModel.setDestinationaddress(invoiceModelFinal.getDestinationaddress());
                invoiceModel.setId(invoiceModelFinal.getId());
                invoiceModel.setGuid(invoiceModelFinal.getGuid());
                invoiceModel.setFromaddress(invoiceModelFinal.getFromaddress());
                invoiceModel.setOfficedetails(ownerOffice == null ? invoiceModelFinal.getOfficedetails() : ownerOffice);
                dba.saveinvoice(invoiceModel, true);
            } else {
                dba.saveinvoice(invoiceModel, false);
            }
            dba.closedb();
            return invoiceModel;


        } catch (Exception e) {
            e.printStackTrace();
            dba.closedb();
            return null;
        }

    }

    /**
     * Fetches a user's profile by server id and copies it into the local thread for that user,
     * including the other user's id and metadata. Returns the updated thread. Null is returned
     * both when no thread is stored and on any network or parse error, so callers cannot tell
     * these cases apart.
     */
    public SessionThreadModel updateSessionThread(int userid) {

        dba.open();
        String url = context.getString(R.string.api_url) + userurl + "/" + userid;
        String sessionthreaddata = "";
        try {
            sessionthreaddata = httputils.HttpAction(url, null, "GET", "Basic " + u.authentication);
            SessionThreadModel sessionthread = getsessionthread(userid);
            JSONObject sessionthreadobj = new JSONObject(sessionthreaddata);

            // The shared UserModel factory parses the profile here, unlike the hand-built
            // constructor call in updateUserThread.
            UserModel newuser = UserModel.createUserModelFromJSONObject(sessionthreadobj);

            // Only an existing thread is rewritten; nothing is inserted for an unknown user.
            if (sessionthread != null) {
                sessionthread.setOtherUserFirstName(newuser.getFirstname());
                sessionthread.setOtherUserLastname(newuser.getLastname());
                sessionthread.setOtherUserUserName(newuser.getUsername());
                sessionthread.setOtherUserProfilePix(newuser.getProfilepix());
                sessionthread.setOtherUserRole(newuser.getRolename());
                sessionthread.setOtherUserId(newuser.getServerid());
                sessionthread.setCoinCost(newuser.getCoinCost());
                sessionthread.setThumbnail(newuser.getThumbnail());
                sessionthread.setField(newuser.getField());
                sessionthread.setOtherUserMetadata(newuser.getMetaDataModel());
                dba.storesessionthread(sessionthread, true);
            }

            dba.closedb();

            return sessionthread;
        } catch (Exception e) {
            dba.closedb();
            return null;
        }
    }

    /**
     * Local messages of one conversation, selected by convid, with no network call.
     */
    public List<SessionMessageModel> getmessages(int threadid) {
        dba.open();
        List<SessionMessageModel> models = dba.getsessionmessages("convid=" + threadid);
        dba.closedb();
        return models;
    }

    public List<SessionMessageModel> GetMessagesWithTimeline(Long threadid) {
        dba.open();
        List<SessionMessageModel> models = dba.getsessionmessages("convid=" + threadid);
        dba.closedb();
        List<SessionMessageModel> modelstofilleddays = new ArrayList<>();
        for (int i = 0; i < models.size(); i++) {
            SessionMessageModel m = models.get(i);
        }
        return null;
    }

    /**
     * Reads thread rows from the local table with an empty selection string; no request is made.
     */
    public List<SessionThreadModel> getthreads() {
        List<SessionThreadModel> models = new ArrayList<>();
        dba.open();
        List<SessionThreadModel> threadModels = dba.getsessionthreads("");
        dba.closedb();
        return threadModels;
    }

    /**
     * The role match is on the exact strings 'Doctor' and 'doctor', so a value such as 'DOCTOR'
     * matches only if the column's collation ignores case.
     */
    public List<SessionThreadModel> getDoclist() {
        List<SessionThreadModel> models = new ArrayList<>();
        dba.open();
        List<SessionThreadModel> threadModels = dba.getsessionthreads("role = 'Doctor' or role = 'doctor' ");
        dba.closedb();
        return threadModels;
    }

    /**
     * Downloads the conversation list and upserts each entry's thread and latest message through
     * processMsgThreadObj. Afterwards it marks the user as synced and saves the user. Returns a
     * success or failure model built from string resources.
     */
    public ActionResponseModel updateconversations() {
        dba.open();
        String url = context.getString(R.string.api_url) + rooturl + "/thread";
        String messages = "";
        try {
            messages = httputils.HttpAction(url, null, "GET", "Basic " + u.authentication);

            JSONArray msgthreadarr = new JSONArray(messages);
            // Entries run from the last array element to the first. Because each call upserts,
            // when two entries share an other user, the one at the lower index is written last and
            // decides the stored thread.
            for (int i = msgthreadarr.length() - 1; i >= 0; i--) {
                JSONObject msgthreadobj = msgthreadarr.getJSONObject(i);

                SessionMessageModel messageModel = processMsgThreadObj(dba, msgthreadobj);
            }

            // The synced flag is set only after every entry is processed. A failure part way
            // leaves the earlier entries stored but the flag unchanged.
            u.issynced = true;
            dba.user(u, true);
            dba.closedb();
            return new ActionResponseModel(context.getString(R.string.session_update_success), true);
        } catch (Exception e) {
            dba.closedb();
            e.printStackTrace();
            return new ActionResponseModel(context.getString(R.string.session_update_failure), false);
        }
    }

    /**
     * Reads the in-memory flag of the held user, not the database.
     */
    public boolean isSynced() {
        return u.issynced;
    }

    /**
     * Turns one conversation entry (keys "message", "otheruser", "ismine", "id") into an upserted
     * thread and an upserted message, and returns the message. It opens the given adapter but
     * leaves closing to the caller. JSON and date errors propagate instead of being caught here.
     */
    public SessionMessageModel processMsgThreadObj(DBAdapter dbAdapter, JSONObject msgthreadobj) throws JSONException, ParseException {
        JSONObject msgobj = msgthreadobj.getJSONObject("message");
        SessionMessageModel message = null;

        dbAdapter.open();
        int ismine = msgthreadobj.getBoolean("ismine") ? 1 : 0;
        UserModel otheruser = UserModel.createUserModelFromJSONObject(msgthreadobj.getJSONObject("otheruser"));

        // org.json's getString returns the text "null" for a JSON null, so an unsent date is
        // detected by that string and replaced with the current time. Each replacement reads the
        // clock separately, so the two dates can differ by a millisecond.
        SessionThreadModel threadModel = new SessionThreadModel(0, otheruser,
                msgobj.getString("datesent").equalsIgnoreCase("null") ? Long.valueOf(System.currentTimeMillis())
                        : DateUtils.processdate(msgobj.getString("datesent")),
                ismine,
                msgthreadobj.getLong("id"),
                msgobj.getString("msg"),
                msgobj.getString("datesent").equalsIgnoreCase("null") ? Long.valueOf(System.currentTimeMillis())
                        : DateUtils.processdate(msgobj.getString("datesent"))
        );


        // Threads are matched by the other user's server id in the user_id column.
        List<SessionThreadModel> dbthreadlist = dbAdapter.getsessionthreads("user_id=" + msgthreadobj.getJSONObject("otheruser").getInt("id"));
        if (dbthreadlist.size() == 0) {
            //thread does not exist in db
            dbAdapter.storesessionthread(threadModel, false);
        } else {
            //retain dbid before storing
            SessionThreadModel dbthead = dbthreadlist.get(0);
            // Keeping the stored id makes this an update, and keeping the stored date added stops
            // each sync from resetting when the thread was created.
            threadModel.setId(dbthead.getId());
            threadModel.setDateAdded(dbthead.getDateAdded());
            dbAdapter.storesessionthread(threadModel, true);
        }

        //process messagess
        SessionMessageModel msg = new SessionMessageModel(0, msgobj.getString("msg"),
                msgobj.getLong("msgid"), System.currentTimeMillis(),
                msgobj.getString("datedelivered").equalsIgnoreCase("null") ? null
                        : DateUtils.processdate(msgobj.getString("datedelivered")),
                msgobj.getString("datesent").equalsIgnoreCase("null") ? null
                        : DateUtils.processdate(msgobj.getString("datesent")),
                msgobj.getString("dateread").equalsIgnoreCase("null") ? null
                        : DateUtils.processdate(msgobj.getString("dateread")),
                msgobj.getString("filelink"), UUID.randomUUID().toString(),
                msgobj.isNull("infectionid") ? null : msgobj.getLong("infectionid"),
                msgobj.getString("mediatype"),
                msgobj.isNull("invoiceid") ? null : msgobj.getLong("invoiceid"),
                msgthreadobj.getLong("id"),
                msgobj.isNull("videoid") ? null : msgobj.getLong("videoid"),
                msgobj.isNull("prescriptionid") ? null : msgobj.getLong("prescriptionid"),
                msgobj.getBoolean("isdelivered") ? 1 : 0,
                msgobj.getBoolean("isread") ? 1 : 0,
                msgobj.getJSONObject("type").getInt("id"),
                msgobj.getJSONObject("type").getString("value")
                ,
                msgthreadobj.getJSONObject("otheruser").getLong("id"),
                msgthreadobj.getJSONObject("otheruser").getString("username"), msgthreadobj.getBoolean("ismine") ? 1 : 0,
                msgobj.getJSONObject("type").getString("value").equals("vidcall") ? new VideoCallModel(msgobj.getJSONObject("vidcall").getLong("id"), msgobj.getJSONObject("vidcall").getLong("starttime"),
                        msgobj.getJSONObject("vidcall").getLong("endtime"),
                        msgobj.getJSONObject("vidcall").getString("resp"),
                        msgobj.getJSONObject("vidcall").getString("respval")) : null, 0
        );


        // Messages are deduplicated by server message id. If the same msgid arrives twice, the
        // second call copies the first row's id and updates that row instead of inserting.
        List<SessionMessageModel> msglist = dbAdapter.getsessionmessages("servid=" + msgobj.getLong("msgid"));
        if (msglist.size() == 0) {
            //message dont exist
            dbAdapter.storesessionmessage(msg, false);
            message = msg;
        } else {
            msg.id = msglist.get(0).id;
            dbAdapter.storesessionmessage(msg, true);
            message = msg;
        }

        return message;
    }

    /**
     * Precondition: a message with this server id must be stored locally, or get(0) throws
     * IndexOutOfBoundsException.
     */
    public SessionMessageModel getmessageserverid(long servid) {
        dba.open();
        List<SessionMessageModel> dbmsgs = dba.getsessionmessages("servid=" + servid);
        dba.closedb();
        return dbmsgs.get(0);
    }

    /**
     * Handles the server's reply to a sent message. If a local message has this guid, it is
     * stamped as sent now; for an invoice message, the invoice with the same guid is also marked
     * complete and given the server invoice id. Otherwise the reply is processed as a conversation
     * entry. Returns null on any error.
     */
    public SessionMessageModel confirmdelivery(String guuid, Object response) {

        try {
            dba.open();
            // The reply object is serialized with Gson and re-parsed so org.json can read it like
            // a raw response.
            String data = new Gson().toJson(response);
            JSONObject deliveryresonsedata = new JSONObject(data);
            List<SessionMessageModel> dmsgslist = dba.getsessionmessages("msgguid= " + DatabaseUtils.sqlEscapeString(guuid));
            if (dmsgslist.size() > 0) {
                SessionMessageModel m = dmsgslist.get(0);
                m.setDatesent(System.currentTimeMillis());
                if (m.getType_value().equalsIgnoreCase("invoice")) {
                    // Invoice messages share their guid with the invoice row and its items.
                    final List<InvoiceModel> dbinvlist = dba.getinvoices("guid=" + DatabaseUtils.sqlEscapeString(guuid));
                    if (dbinvlist.size() > 0) {
                        // The reply must carry message.invoiceid; if it does not, a JSONException
                        // returns null and none of the changes below are saved.
                        Long invoiceid = deliveryresonsedata.getJSONObject("message").getLong("invoiceid");
                        InvoiceModel dbinv = dbinvlist.get(0);
                        dbinv.setState(InvoiceUploadProgressStateModel.COMPLETED_STATE);
                        dbinv.setIssuccessful(true);
                        dbinv.setProgress(100);
                        dbinv.setInvid(invoiceid);
                        // Repointing items from the guid to the server invoice id lets later
                        // lookups by invoiceid, such as getofflineinvoice, find them.
                        List<InvoiceItemModel> invitems = dba.getinvoiceitems("guid=" + DatabaseUtils.sqlEscapeString(guuid));
                        m.setInvoiceid(invoiceid);
                        for (InvoiceItemModel item : invitems) {
                            item.setInvoiceid(invoiceid);
                            dba.saveinvoiceitem(item, true);
                        }
                        dba.saveinvoice(dbinv, true);
                    }

                }
                dba.storesessionmessage(m, true);
                dba.closedb();
                return m;
            } else {
                // This branch requires the reply to have the same shape as a conversation-list
                // entry, with message, otheruser, ismine and id.
                SessionMessageModel m = processMsgThreadObj(dba, deliveryresonsedata);
                dba.closedb();
                return m;
            }
        } catch (Exception e) {
            e.printStackTrace();
            dba.closedb();
            return null;
        }
    }

    /**
     * Looks up a thread by user_id, the other user's server id, and returns the first match or
     * null.
     */
    public SessionThreadModel getsessionthread(long id) {
        dba.open();
        List<SessionThreadModel> list = dba.getsessionthreads("user_id =" + id);
        if (list.size() > 0) {
            return list.get(0);
        }
        dba.closedb();
        return null;
    }

    /**
     * Looks up a thread by username; the value is escaped with sqlEscapeString before it is placed
     * in the selection.
     */
    public SessionThreadModel getsessionthread(String username) {

        dba.open();
        List<SessionThreadModel> list = dba.getsessionthreads("username = " + DatabaseUtils.sqlEscapeString(username));
        dba.closedb();
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * The id is concatenated as is, so a null Long produces "invoiceid=null", which matches no
     * rows in SQL.
     */
    public List<InvoiceItemModel> getinvoiceitems(Long invoceid) {
        dba.open();
        List<InvoiceItemModel> models = dba.getinvoiceitems("invoiceid=" + invoceid);
        dba.closedb();
        return models;
    }

    public List<InvoiceItemModel> getinvoiceitems(String guid) {
        dba.open();
        List<InvoiceItemModel> models = dba.getinvoiceitems("guid= " + DatabaseUtils.sqlEscapeString(guid));
        dba.closedb();
        return models;
    }

    /**
     * Compares the held user's role ignoring case; a null role name throws NullPointerException.
     */
    public boolean isdoctor() {
        return u.rolename.equalsIgnoreCase("doctor");
    }

    /**
     * Invoices stored for one conversation id, read from local rows only.
     */
    public List<InvoiceModel> getconversationinvoices(int convid) {
        dba.open();
        List<InvoiceModel> invoiceModels = dba.getinvoices("convid=" + convid);
        dba.closedb();
        return invoiceModels;
    }

    /**
     * The invoice is found by guid, but its items are attached by its server invoice id, so items
     * still keyed only by guid are not included.
     */
    public InvoiceModel getofflineinvoice(String guid) {
        dba.open();
        List<InvoiceModel> inv_list = dba.getinvoices("guid=" + DatabaseUtils.sqlEscapeString(guid));
        dba.closedb();
        if (inv_list.size() > 0) {
            InvoiceModel invm = inv_list.get(0);
            invm.items = getinvoiceitems(invm.invid);
            return invm;
        } else {
            return null;
        }
    }

    /**
     * Finds the invoice by server id and attaches the items stored under that same id.
     */
    public InvoiceModel getofflineinvoice(Long invid) {
        dba.open();
        List<InvoiceModel> inv_list = dba.getinvoices("serverid=" + invid);
        dba.closedb();
        if (inv_list.size() > 0) {
            final InvoiceModel invm = inv_list.get(0);
            invm.items = getinvoiceitems(invm.invid);
            return invm;
        } else {
            return null;
        }
    }

    /**
     * Excludes templates and hidden invoices, leaving the invoices shown as a list.
     */
    public List<InvoiceModel> getofflineinvoices() {
        dba.open();
        List<InvoiceModel> models = dba.getinvoices("is_template = 0 and is_hidden = 0");
        dba.closedb();
        return models;
    }

    /**
     * Downloads every invoice of the user. For each one it replaces the local items, builds the
     * model, links it to a conversation and upserts it by server invoice id. The returned list is
     * sorted newest invoice date first. Null is returned on any error, after earlier invoices may
     * already be stored.
     */
    public List<InvoiceModel> getinvoices() {
        try {
            dba.open();
            String url = context.getString(R.string.api_url) + rooturl + "/invoices?usr=";
            // One guid is generated per call and given to the items and the template guid of every
            // invoice in this response.
            String guid = UUID.randomUUID().toString();
            String invoicedata = httputils.HttpAction(url, null, "GET", "Basic " + u.authentication);
            List<InvoiceModel> models = new ArrayList<>();

            JSONArray invArray = new JSONArray(invoicedata);


            for (int i = 0; i < invArray.length(); i++) {
                JSONObject invObject = invArray.getJSONObject(i);
                JSONArray items = invObject.getJSONArray("items");

                Long serverid = invObject.getLong("invid");

                List<InvoiceItemModel> iitems = new ArrayList<>();

                // Items for this invoice are deleted before re-inserting, so stale items from
                // earlier syncs do not accumulate.
                dba.executerawquery("delete from itemtable where invoiceid = " + serverid);

                for (int io = 0; io < items.length(); io++) {
                    JSONObject newobj = items.getJSONObject(io);
                    int idserv = newobj.getInt("id");
                    String itemdescription = newobj.getString("itemdescription");
                    double price = newobj.getDouble("price");
                    double cost = newobj.getDouble("cost");
                    int qty = newobj.getInt("qty");
                    String currency = invObject.getString("currency");

                    InvoiceItemModel iitem = new InvoiceItemModel(itemdescription, price, cost, qty,
                            idserv, -1, currency, newobj.getString("itemname"), serverid, guid);
                    iitems.add(iitem);
                    dba.saveinvoiceitem(iitem, false);
                }

                String fromaddress = "N/A", fromcompanyname = "N/A", fromimg = "";
                // Records whether the server sent office details, so an update below can keep the
                // stored office when it did not.
                int hasofficedetails = 0;
                if (!invObject.isNull("officedetails")) {
                    hasofficedetails = 1;
                    JSONObject officedetails = invObject.getJSONObject("officedetails");
                    fromaddress = officedetails.getString("address");
                    fromcompanyname = officedetails.getString("companyname");
                    fromimg = officedetails.getString("companyprofilepix");
                }
                UserOfficeModel fromoffice = new UserOfficeModel(fromaddress, fromcompanyname, null,
                        fromimg, -1, "");
                double total = invObject.getDouble("total");
                String recieveusername = invObject.getString("recieveusername");
                String ownerusername = invObject.getString("ownerusername");
                String terms = invObject.getString("terms");
                String invtypedisplayvalue = invObject.getJSONObject("invtype").getString("displayvalue");
                String invtypevalue = invObject.getJSONObject("invtype").getString("value");
                int invtypeid = invObject.getJSONObject("invtype").getInt("id");
                // Unlike the template, the paid flag comes from the server's "ispaid".
                int paid = invObject.getBoolean("ispaid") ? 1 : 0;
                Long paydate = DateUtils.processdate(invObject.getString("paydate"));
                Long invoicedate = DateUtils.processdate(invObject.getString("invoicedate"));
                String currency = invObject.getString("currency");
                String destinationaddress = fromcompanyname + "\n\n" + fromaddress;
                String destinationimg = fromimg;
                String fromusername = invObject.getString("recieveusername");
                Integer progress = -1;
                Double servicefee = invObject.isNull("servicefee") ? null : invObject.getDouble("servicefee");
                String templateGuid = guid;
                int is_successful = 1;
                int status = InvoiceUploadProgressStateModel.COMPLETED_STATE.ordinal();
                int upload_progress = 100;
                int is_template = 0;
                final InvoiceModel invoiceModel = new InvoiceModel(-1, serverid, fromoffice, iitems,
                        total, recieveusername, ownerusername, terms, invtypedisplayvalue,
                        invtypevalue, invtypeid, paid, paydate, invoicedate, currency,
                        destinationaddress, destinationimg, fromusername, progress
                        , servicefee, templateGuid, 0, is_successful, status, upload_progress, is_template);

                // The conversation partner depends on the user's role: a doctor is linked through
                // the invoice's receiver, and anyone else through its owner. For example, a doctor
                // viewing an invoice received by "pat" finds the thread with username "pat" and
                // uses that thread's other-user id.
                List<SessionThreadModel> convs = dba.getsessionthreads("username=" +
                        DatabaseUtils.sqlEscapeString(isdoctor() ? invoiceModel.getRecieveusername() :
                                invoiceModel.getOwnerusername()));
                if (convs.size() > 0) {
                    invoiceModel.setConversationid(convs.get(0).getOtherUserId());
                }
                models.add(invoiceModel);

                // Existing rows keep their local id, guid and destination address. Their office
                // details and from address are kept only when the server sent no office details.
                List<InvoiceModel> inv_list = dba.getinvoices("serverid=" + serverid);
                if (inv_list.size() > 0) {
                    InvoiceModel invm = inv_list.get(0);
                    invoiceModel.setDestinationaddress(invm.getDestinationaddress());
                    invoiceModel.setId(invm.getId());
                    invoiceModel.setGuid(invm.getGuid());
                    if (hasofficedetails == 0) {
                        invoiceModel.setOfficedetails(invm.getOfficedetails());
                        invoiceModel.setFromaddress(invm.getFromaddress());
                    }
                    dba.saveinvoice(invoiceModel, true);
                } else {
                    dba.saveinvoice(invoiceModel, false);
                }

            }
            dba.closedb();
            // Descending order by invoice date, because t1 is compared against the first argument:
            // dates 100 and 200 sort as 200, then 100. A null invoice date throws here and the
            // method returns null.
            Collections.sort(models, new Comparator<InvoiceModel>() {
                @Override
                public int compare(InvoiceModel invoiceModel, InvoiceModel t1) {
                    return t1.getInvoicedate().compareTo(invoiceModel.getInvoicedate());
                }
            });
            return models;
        } catch (Exception e) {
            e.printStackTrace();
            dba.closedb();
            return null;
        }
    }

    /**
     * Downloads one invoice by server id, replaces its items and upserts it. The caller's progress
     * value is stored on the model. Returns null on any error.
     */
    public InvoiceModel getinvoice(Long id, Integer progress) {
        try {
            dba.open();
            String url = context.getString(R.string.api_url) + rooturl + "/invoice/" + id;
            String guid = UUID.randomUUID().toString();
            String invoicedata = httputils.HttpAction(url, null, "GET", "Basic " + u.authentication);

            // The reply's "Entity" object is wrapped in a one-element array and read back at index
            // 0, which yields that same object.
            JSONArray tmpobj = new JSONArray("[" + new JSONObject(invoicedata)
                    .getJSONObject("Entity").toString() + "]");


            JSONObject invObject = tmpobj.getJSONObject(0);
            JSONArray items = invObject.getJSONArray("items");

            Long serverid = invObject.getLong("invid");

            List<InvoiceItemModel> iitems = new ArrayList<>();

            // As in getinvoices, existing items for this server id are cleared before the new set
            // is inserted.
            dba.executerawquery("delete from itemtable where invoiceid = " + serverid);

            for (int i = 0; i < items.length(); i++) {
                JSONObject newobj = items.getJSONObject(i);
                int idserv = newobj.getInt("id");
                String itemdescription = newobj.getString("itemdescription");
                double price = newobj.getDouble("price");
                double cost = newobj.getDouble("cost");
                int qty = newobj.getInt("qty");
                String currency = invObject.getString("currency");

                InvoiceItemModel iitem = new InvoiceItemModel(itemdescription, price, cost, qty,
                        idserv, -1, currency, newobj.getString("itemname"), serverid, guid);
                iitems.add(iitem);
                dba.saveinvoiceitem(iitem, false);
            }

            String fromaddress = "N/A", fromcompanyname = "N/A", fromimg = "";

            if (!invObject.isNull("officedetails")) {

                JSONObject officedetails = invObject.getJSONObject("officedetails");
                fromaddress = officedetails.getString("address");
                fromcompanyname = officedetails.getString("companyname");
                fromimg = officedetails.getString("companyprofilepix");

            }
            UserOfficeModel fromoffice = new UserOfficeModel(fromaddress, fromcompanyname, null,
                    fromimg, -1, "");
            double total = invObject.getDouble("total");
            String recieveusername = invObject.getString("recieveusername");
            String ownerusername = invObject.getString("ownerusername");
            String terms = invObject.getString("terms");
            String invtypedisplayvalue = invObject.getJSONObject("invtype").getString("displayvalue");
            String invtypevalue = invObject.getJSONObject("invtype").getString("value");
            int invtypeid = invObject.getJSONObject("invtype").getInt("id");
            int paid = invObject.getBoolean("ispaid") ? 1 : 0;
            Long paydate = DateUtils.processdate(invObject.getString("paydate"));
            Long invoicedate = DateUtils.processdate(invObject.getString("invoicedate"));
            String currency = invObject.getString("currency");
            String destinationaddress = fromcompanyname + "\n\n" + fromaddress;
            String destinationimg = fromimg;
            String fromusername = invObject.getString("recieveusername");
            Double servicefee = invObject.isNull("servicefee") ? null : invObject.getDouble("servicefee");
            String templateGuid = guid;
            int is_successful = 1;
            int status = InvoiceUploadProgressStateModel.COMPLETED_STATE.ordinal();
            int upload_progress = 100;
            int is_template = 0;
            final InvoiceModel invoiceModel = new InvoiceModel(-1, serverid, fromoffice, iitems, total,
                    recieveusername, ownerusername, terms, invtypedisplayvalue, invtypevalue, invtypeid
                    , paid, paydate, invoicedate, currency, destinationaddress, destinationimg
                    , fromusername, progress, servicefee, templateGuid, 0, is_successful
                    , status, upload_progress, is_template);


            List<InvoiceModel> inv_list = dba.getinvoices("serverid=" + serverid);
            if (inv_list.size() > 0) {
                final InvoiceModel invm = inv_list.get(0);
                // Only the local id is carried over, so an existing row's guid becomes this call's
                // new guid and its destination is rebuilt from the downloaded office details.
                invoiceModel.setId(invm.getId());
                dba.saveinvoice(invoiceModel, true);
            } else {
                dba.saveinvoice(invoiceModel, false);
            }
            dba.closedb();
            return invoiceModel;
        } catch (Exception e) {
            e.printStackTrace();
            dba.closedb();
            return null;
        }
    }

    /**
     * Marks a stored invoice as paid with the current time as the pay date. Precondition: a row
     * with this server id must exist, or get(0) throws IndexOutOfBoundsException.
     */
    public void setinvoicepaid(Long invid) {
        dba.open();
        List<InvoiceModel> iform = dba.getinvoices("serverid=" + invid);
        InvoiceModel invm = iform.get(0);
        invm.setIspaid(true);
        invm.setPaydate(System.currentTimeMillis());
        dba.saveinvoice(invm, true);
        dba.closedb();
    }

    /**
     * Finds a message by its client guid; returns null when none is stored.
     */
    public SessionMessageModel getmessage(String msgid) {
        dba.open();
        List<SessionMessageModel> msglist = dba.getsessionmessages("msgguid = " + DatabaseUtils.sqlEscapeString(msgid));
        dba.closedb();
        return msglist.size() == 0 ? null : msglist.get(0);
    }

    /**
     * Returns a count, not a flag, of incoming unread messages in a conversation: ismine = 0
     * excludes the user's own messages, so 3 unread incoming messages give 3.
     */
    public int hasUnreadMessages(long convid) {
        dba.open();
        List<SessionMessageModel> msglist = dba.getsessionmessages("convid = " + convid + " AND isread = 0 AND ismine = 0");
        dba.closedb();
        return msglist.size();
    }

    /**
     * Finds a message by its local row id; returns null when none is stored.
     */
    public SessionMessageModel getmessagebyid(int id) {
        dba.open();
        List<SessionMessageModel> msglist = dba.getsessionmessages("id = " + id);
        dba.closedb();
        return msglist.size() == 0 ? null : msglist.get(0);
    }

    /**
     * The update flag is passed through unchanged: true updates an existing receipt row, false
     * inserts a new one.
     */
    public void saveReciept(ServerReceiptsModel model, boolean update) {
        dba.open();
        dba.saveServerReciept(model, update);
        dba.closedb();
    }

    /**
     * Stores a message in the local table, with the same update-or-insert flag as saveReciept.
     */
    public void saveMessage(SessionMessageModel model, boolean update) {
        dba.open();
        dba.storesessionmessage(model, update);
        dba.closedb();
    }

    /**
     * Looks up a receipt by guid; returns null when none is stored.
     */
    public ServerReceiptsModel getReceipt(String guid) {
        dba.open();
        List<ServerReceiptsModel> serverReciepts = dba.getServerReciepts("guid = " + DatabaseUtils.sqlEscapeString(guid));
        dba.closedb();
        return serverReciepts.size() == 0 ? null : serverReciepts.get(0);
    }

    /**
     * Looks up a receipt by message id; returns null when none is stored.
     */
    public ServerReceiptsModel getReceipt(Long messageid) {
        dba.open();
        List<ServerReceiptsModel> serverReciepts = dba.getServerReciepts("messageid =" + messageid);
        dba.closedb();
        return serverReciepts.size() == 0 ? null : serverReciepts.get(0);
    }

    /**
     * The auto-response is kept in the single local row with id 1.
     */
    public AutoResponseModel getOfflineResponse() {
        dba.open();
        List<AutoResponseModel> autoReponseMessages = dba.getAutoReponseMessages("id = 1");
        dba.closedb();
        return autoReponseMessages.size() > 0 ? autoReponseMessages.get(0) : null;
    }


    /**
     * Posts the auto-response message and enabled flag. On success it copies the server id and
     * update date from "PayLoad" into the model and upserts local row 1. All results carry an
     * empty message, so callers only see true or false.
     */
    public ActionResponseModel saveAutoResponse(AutoResponseModel model) {
        try {
            dba.open();
            JSONObject bodyobj = new JSONObject();
            bodyobj.put("message", model.getMessage());
            bodyobj.put("isenabled", model.isEnabled());
            String url = context.getString(R.string.api_url) + "api/user/" + u.getServerid() + "/auto-response";
            String quringdata = httputils.HttpAction(url, bodyobj, "POST", "Basic " + u.getAuthentication());
            JSONObject respinsobj = new JSONObject(quringdata);
            if (respinsobj.getString("Status").equalsIgnoreCase("success")) {
                JSONObject payload = respinsobj.getJSONObject("PayLoad");
                model.setServerId(payload.getLong("id"));
                // Sets the single-row id before the lookup below, which may replace it with the
                // stored row's id; by the query, that is also 1.
                model.setId(1);
                model.setDateupdated(DateUtils.processdate(payload.getString("dateupdated")));

                List<AutoResponseModel> autoReponseMessages = dba.getAutoReponseMessages("id = 1");
                if (autoReponseMessages.size() > 0) {
                    model.setId(autoReponseMessages.get(0).getId());
                    dba.saveAutoResponse(model, true);
                } else {
                    dba.saveAutoResponse(model, false);
                }
                dba.closedb();
                return new ActionResponseModel("", true);
            } else {
                dba.closedb();
                return new ActionResponseModel("", false);
            }


        } catch (Exception e) {
            e.printStackTrace();
            dba.closedb();
            return new ActionResponseModel("", false);
        }
    }

    /**
     * Fetches the auto-response. A body of exactly "null" returns null and leaves the local row
     * unchanged. The server copy is stored when no row exists, or when it is strictly newer than
     * the stored one. Returns the server copy either way, with local id 1 and a fresh random guid.
     */
    public AutoResponseModel getOnlineAutoResponse() {
        try {
            AutoResponseModel autoresonse;
            dba.open();
            String url = context.getString(R.string.api_url) + "api/user/" + u.getServerid() + "/auto-response/";
            String jsondata = httputils.HttpAction(url, null, "GET", "Basic " + u.getAuthentication());
            if (jsondata.equalsIgnoreCase("null")) {
                dba.closedb();
                return null;
            }
            JSONObject obj = new JSONObject(jsondata);
            autoresonse = new AutoResponseModel(obj.getString("message"),
                    DateUtils.processdate(obj.getString("dateadded")),
                    DateUtils.processdate(obj.getString("dateupdated")), obj.getBoolean("isenabled") ? 1
                    : 0, 1, UUID.randomUUID().toString(), 1, obj.getLong("id"));
            List<AutoResponseModel> dbresposes = dba.getAutoReponseMessages("id = 1");

            if (dbresposes.size() > 0) {
                //update the response we have stored
                AutoResponseModel dbresponse = dbresposes.get(0);
                // Equal timestamps skip the write: stored 1000 and server 1000 leave the row as
                // is, while server 2000 replaces it.
                if (dbresponse.getDateupdated() < autoresonse.getDateupdated()) {
                    autoresonse.setId(dbresponse.getId());
                    dba.saveAutoResponse(autoresonse, true);
                }
            } else {
                dba.saveAutoResponse(autoresonse, false);
            }
            dba.closedb();
            return autoresonse;
        } catch (Exception e) {
            dba.closedb();
            return null;
        }

    }

    /**
     * Fetches the auto-response through the same endpoint, but reads "msg", "isEnabled" and "guid"
     * instead of the keys used by getOnlineAutoResponse. It only updates an existing local row
     * when the server copy is newer and never inserts one. Returns the parsed model or null on
     * error.
     */
    public AutoResponseModel syncAutoResopnse() {

        try {
            AutoResponseModel autoresponse = null;
            dba.open();
            String url = context.getString(R.string.api_url) + "api/user/" + u.getServerid() + "/auto-response/";
            String jsondata = httputils.HttpAction(url, null, "GET", "Basic " + u.getAuthentication());
            JSONObject obj = new JSONObject(jsondata);
            autoresponse = new AutoResponseModel(obj.getString("msg"),
                    DateUtils.processdate(obj.getString("dateadded")),
                    DateUtils.processdate(obj.getString("dateupdated")), obj.getBoolean("isEnabled") ? 1
                    : 0, 1, obj.getString("guid"), -1, obj.getLong("id"));
            List<AutoResponseModel> dbresposes = dba.getAutoReponseMessages("id = 1");
            if (dbresposes.size() > 0) {
                //update the response we have stored
                AutoResponseModel dbresponse = dbresposes.get(0);
                if (dbresponse.getDateupdated() < autoresponse.getDateupdated()) {
                    autoresponse.setId(dbresponse.getId());
                    dba.saveAutoResponse(autoresponse, true);
                }
            }
            dba.closedb();
            return autoresponse;
        } catch (Exception e) {
            dba.closedb();
            return null;
        }
    }

    /**
     * Finds the message linked to a video call id; returns null when none is stored.
     */
    public SessionMessageModel getMessageVideoById(Long videoid) {
        dba.open();
        List<SessionMessageModel> msglist = dba.getsessionmessages("videoid =" + videoid);
        dba.closedb();
        return msglist.size() == 0 ? null : msglist.get(0);
    }

    /**
     * Looks up one local consultation by server id; returns null when none is stored.
     */
    public ConsultationModel getOfflineConsult(Long serverid) {
        dba.open();
        List<ConsultationModel> consultingRecords = dba.getConsultingRecords("serverid =" + serverid);
        dba.closedb();
        return consultingRecords.size() > 0 ? consultingRecords.get(0) : null;
    }

    /**
     * Reads all locally stored consultations with an empty selection string.
     */
    public List<ConsultationModel> getOfflineConsult() {

        dba.open();
        List<ConsultationModel> consultingRecords = dba.getConsultingRecords("");
        dba.closedb();
        return consultingRecords;
    }

    /**
     * Downloads the user's consultations and upserts each one by server id. It then reports
     * whether any is not cancelled as "has_consulted" to Crashlytics and OneSignal. A body of
     * exactly "null" returns null; an empty array returns an empty list and reports "false".
     */
    public List<ConsultationModel> getOnlineConsultations() {
        try {
            List<ConsultationModel> consultArr = new ArrayList<>();
            dba.open();
            String url = context.getString(R.string.api_url) + "api/user/" + u.getServerid() + "/consult";
            String json = httputils.HttpAction(url, null, "GET", "Basic " + u.getAuthentication());
            if (json.equalsIgnoreCase("null")) {
                dba.closedb();
                return null;
            }
            JSONArray array = new JSONArray(json);
            boolean hasactive = false;
            for (int i = 0; i < array.length(); i++) {
                JSONObject dWorker = array.getJSONObject(i);
                // The paytype value fills two constructor positions, and the optional invoice id
                // becomes null when its key is null or missing.
                ConsultationModel model = new ConsultationModel(-1, dWorker.getLong("fromid")
                        , dWorker.getLong("toid"), dWorker.getBoolean("isaccepted") ? 1 : 0,
                        dWorker.getBoolean("isrespondedto") ? 1 : 0,
                        DateUtils.processdate(dWorker.getString("start_time")),
                        DateUtils.processdate(dWorker.getString("end_time"))
                        , DateUtils.processdate(dWorker.getString("dateadded")),
                        dWorker.getBoolean("isdone") ? 1 : 0, dWorker.getLong("seconds"),
                        dWorker.getInt("cost"), dWorker.getString("guid"), dWorker.getLong("id")
                        , dWorker.getBoolean("iscancelled") ? 1 : 0,
                        DateUtils.processdate(dWorker.getString("datecancelled")), null,
                        dWorker.getString("paytype"), dWorker.getString("paytype"), dWorker.isNull("invoiceid") ? null : dWorker.getLong("invoiceid"));
                // Once an uncancelled consultation is seen the flag stays true: cancelled, active,
                // cancelled gives true.
                if (!hasactive) {
                    hasactive = !model.isIscancelled();
                }
                List<ConsultationModel> consultingRecords = dba.getConsultingRecords("serverid = " + model.getServerId());
                if (consultingRecords.size() > 0) {
                    model.setId(consultingRecords.get(0).getId());
                    dba.saveConsultation(model, true);
                } else {
                    dba.saveConsultation(model, false);
                }
                consultArr.add(model);
            }
            // Both reports run only after every consultation has parsed, so an error part way
            // skips them even though earlier rows are stored.
            FirebaseCrashlytics.getInstance().setCustomKey("has_consulted", hasactive ? "true" : "false");
            OneSignal.getUser().addTag("has_consulted", hasactive ? "true" : "false");
            dba.closedb();
            return consultArr;
        } catch (Exception e) {
            dba.closedb();
            return null;
        }

    }

    /**
     * True when any stored consultation is not cancelled; an exception returns false.
     */
    public boolean hasConsulted() {
        try {
            dba.open();
            List<ConsultationModel> consultingRecords = dba.getConsultingRecords("iscancelled = 0 ");
            dba.closedb();
            return consultingRecords.size() > 0;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Fetches one consultation by id and upserts it by server id. Unlike the list endpoint,
     * "dateadded" is read directly as a long number rather than parsed from a date string.
     */
    public ConsultationModel getOnlineConsult(Long id) {
        try {
            dba.open();
            String url = context.getString(R.string.api_url) + "api/consult/" + id;
            String json = httputils.HttpAction(url, null, "GET", "Basic " + u.getAuthentication());
            if (json.equalsIgnoreCase("null")) {
                dba.closedb();
                return null;
            }
            JSONObject dWorker = new JSONObject(json);
            ConsultationModel model = new ConsultationModel(-1, dWorker.getLong("fromid")
                    , dWorker.getLong("toid"), dWorker.getBoolean("isaccepted") ? 1 : 0,
                    dWorker.getBoolean("isrespondedto") ? 1 : 0, DateUtils.processdate(dWorker.getString("start_time"))
                    , DateUtils.processdate(dWorker.getString("end_time")), dWorker.getLong("dateadded"),
                    dWorker.getBoolean("isdone") ? 1 : 0, dWorker.getLong("seconds"),
                    dWorker.getInt("cost"), dWorker.getString("guid"), dWorker.getLong("id")
                    , dWorker.getBoolean("iscancelled") ? 1 : 0,
                    DateUtils.processdate(dWorker.getString("datecancelled")), null,
                    dWorker.getString("paytype"), dWorker.getString("paytype"), dWorker.isNull("invoiceid") ? null : dWorker.getLong("invoiceid"));

            List<ConsultationModel> consultingRecords = dba.getConsultingRecords("serverid = " + model.getServerId());
            if (consultingRecords.size() > 0) {
                model.setId(consultingRecords.get(0).getId());
                dba.saveConsultation(model, true);
            } else {
                dba.saveConsultation(model, false);
            }

            dba.closedb();
            return model;
        } catch (Exception e) {
            dba.closedb();
            return null;
        }

    }

    /**
     * True when a current consultation with this user exists; otherwise doctors always get true
     * and other users get false.
     */
    public boolean isActiveConsultation(int convserverid) {
        ConsultationModel appointment = getCurrentConsultation(convserverid);
        if (appointment != null) {
            return true;
        } else {
            return isdoctor();
        }

    }

    /**
     * A consultation is current when either party matches, it is not done, and its end time in
     * milliseconds is later than now. The first matching row is returned.
     */
    public ConsultationModel getCurrentConsultation(int convserverid) {
        dba.open();
        List<ConsultationModel> consultingRecords = dba.getConsultingRecords("(toid=" + convserverid
                + "  or fromid=" + convserverid + " ) and isdone = 0 and end_time > " + System.currentTimeMillis());
        dba.closedb();
        return consultingRecords.size() > 0 ? consultingRecords.get(0) : null;
    }

    /**
     * Upserts a consultation by server id; any exception is printed and swallowed, so callers get
     * no failure signal.
     */
    public void updateConsultation(ConsultationModel cm) {
        try {
            dba.open();
            List<ConsultationModel> consultingRecords = dba.getConsultingRecords("serverid = " + cm.getServerId());
            if (consultingRecords.size() > 0) {
                cm.setId(consultingRecords.get(0).getId());
                dba.saveConsultation(cm, true);
            } else {
                dba.saveConsultation(cm, false);
            }
            dba.closedb();
        } catch (Exception e) {
            dba.closedb();
            e.printStackTrace();
        }
    }
}

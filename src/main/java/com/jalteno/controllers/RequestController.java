/*
 * Sends a user's contact requests to the server and reads them back, turning the JSON replies into
 * ActionResponseModel results or lists of RequestModel. Every call builds its URL from the api_url
 * string resource and authorises with "Basic " plus the user's authentication value. That user is
 * either loaded from the local database by the one-argument constructor or passed in by the
 * caller. Each method returns null when any exception is thrown, whether from the network call or
 * from a missing JSON key. Two list readers exist: one maps a bare array by hand, and one reads a
 * paginated envelope through RequestModel's own factory.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.PaginatedListModel;
import com.jalteno.models.RequestModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.DateUtils;
import com.jalteno.utils.httputils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestController {
    /**
     * Appended straight to the api_url resource with no separator, so any slash between the two
     * must come from that resource.
     */
    private String rooturl = "api/request";
    private UserModel u;
    private DBAdapter dba;
    private Context context;

    /**
     * Only getRequestsV2 uses this fixed page size; getRequests sends whatever size the caller
     * passes.
     */
    final int REQUEST_PAGE_SIZE = 10;

    public UserModel getuser(){
        return u;
    }

    /**
     * Opens the adapter, reads the stored user and closes it again, so the controller keeps only
     * the user model and not an open database.
     */
    public RequestController(Context c) {
        context = c;
        dba = new DBAdapter(c);
        dba.open();
        u = dba.getuser();
        dba.closedb();
    }

    /**
     * Does not open the adapter; the caller's user is used as given for every request.
     */
    public RequestController(Context context, UserModel u) {
        this.context = context;
        dba = new DBAdapter(context);
        this.u = u;
    }

    /**
     * Sends a PUT with the request id and the approve flag. When "Status" equals "success" in any
     * letter case, the returned message comes from local string resources chosen by isapproved,
     * not from the server. Otherwise the server's "Message" is returned with a false flag.
     */
    public ActionResponseModel respondtorequest(int requestid, boolean isapproved) {
        try {
            JSONObject reqobj, respobj;
            reqobj = new JSONObject();
            reqobj.put("id", requestid);
            reqobj.put("isapproved", isapproved);
            String actionresult = httputils.HttpAction(context.getString(R.string.api_url) + rooturl, reqobj, "PUT", "Basic " + u.getAuthentication());
            respobj = new JSONObject(actionresult);
            if (respobj.getString("Status").equalsIgnoreCase("success")) {
                String message;

                // For example, isapproved true yields the added-to-list text, and false yields the
                // cancelled-request text.
                message = isapproved ? context.getString(R.string.sucessfully_added_to_list) : context.getString(R.string.sucessfully_canceled_request_list);

                return new ActionResponseModel(message, true);
            }
            return new ActionResponseModel(respobj.getString("Message"), false);
        } catch (Exception ex) {
            ex.printStackTrace();
            dba.closedb();
        }
        return null;
    }

    /**
     * POSTs the lowercased username, the pin under the "dermpin" key and the message. In both
     * branches the server's "Message" is passed back, and only the success flag differs; a reply
     * without "Status" or "Message" throws and yields null.
     */
    public ActionResponseModel sendrequest(String username, String pin, String mymessage) {
        try {
            JSONObject reqobj, respobj;
            reqobj = new JSONObject();
            reqobj.put("username", username.toLowerCase());
            reqobj.put("dermpin", pin);
            reqobj.put("message", mymessage);
            String actionresult = httputils.HttpAction(context.getString(R.string.api_url) + rooturl, reqobj, "POST", "Basic " + u.getAuthentication());
            respobj = new JSONObject(actionresult);
            if (respobj.getString("Status").equalsIgnoreCase("success")) {
                return new ActionResponseModel(respobj.getString("Message"), true);
            }
            return new ActionResponseModel(respobj.getString("Message"), false);
        } catch (Exception ex) {
            ex.printStackTrace();
            dba.closedb();
        }
        return null;
    }

    /**
     * Reads a bare JSON array from api/user/requests with page and size query parameters. An empty
     * array gives an empty list, and any error gives null. Each element's "_fromuser" object
     * becomes the sender's UserModel.
     */
    public List<RequestModel> getRequests(int page, int pagesize){
        try {
            String getlistresult = httputils.HttpAction(context.getString(R.string.api_url) + "api/user/requests?page=" + page + "&size=" + pagesize, null, "GET", "Basic " + u.authentication);

            List<RequestModel> list = new ArrayList<>();
            JSONArray jarr = new JSONArray(getlistresult);
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jobj = jarr.getJSONObject(i);
                JSONObject usermodel = jobj.getJSONObject("_fromuser");
                // The sender's "id" fills two constructor positions; the string slots that the
                // payload does not supply get empty strings, and the numeric ones get 0 or -1L.
                UserModel um = new UserModel(usermodel.getString("firstname"), usermodel.getString("lastname"), usermodel.getString("role"),
                        "", usermodel.getInt("id"), usermodel.getString("profilepix"), usermodel.getString("username"), "", 0, -1L,
                        usermodel.getInt("id"), "", 0, usermodel.getString("thumbnail"));

                // Both dates go through DateUtils.processdate, so a date that fails to parse
                // throws and the whole list comes back null.
                RequestModel request = new RequestModel(um, DateUtils.processdate(jobj.getString("datesent")), DateUtils.processdate(jobj.getString("dateresponded")), jobj.getBoolean("isattendedto")
                        , jobj.getBoolean("isapproved"), jobj.getInt("id"),null);

                list.add(request);
            }
            return list;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Uses a different path (api/user/request) and parameter names than getRequests. For example,
     * page 2 requests "...?pg=2&sz=10". The reply is an object whose "collection" array holds the
     * items.
     */
    public PaginatedListModel<RequestModel> getRequestsV2(int page){
        try {
            String getlistresult = httputils.HttpAction(context.getString(R.string.api_url) + "api/user/request?pg=" + page + "&sz=" + REQUEST_PAGE_SIZE, null, "GET", "Basic " + u.authentication);

            List<RequestModel> list = new ArrayList<>();
            JSONObject paginatedResult = new JSONObject(getlistresult);
            JSONArray jarr = paginatedResult.getJSONArray("collection");
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jobj = jarr.getJSONObject(i);
                RequestModel request = RequestModel.createFromJSONObject(jobj);

                list.add(request);
            }
            // The paging figures are copied from the server's reply, not worked out from the list,
            // so they stay correct even when this page holds fewer than ten items.
            return new PaginatedListModel<>(list, paginatedResult.getInt("TotalCount"), paginatedResult.getInt("TotalPageCount"),
                    paginatedResult.getInt("PageIndex"), paginatedResult.getInt("PageSize"), paginatedResult.getBoolean("HasNextPage"),
                    paginatedResult.getBoolean("HasPreviousPage"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}

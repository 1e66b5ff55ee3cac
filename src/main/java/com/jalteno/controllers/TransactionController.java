/*
 * Keeps card transactions in the local database and brings them up to date from the server.
 * gettransactions reads the server list and upserts each entry, matched by transactionid, through
 * the same storetransaction path used for local saves. The offline reader returns every stored
 * row. The user whose credentials sign requests is either loaded from the database or supplied by
 * the caller.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.TransactionModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.DateUtils;
import com.jalteno.utils.httputils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionController {
    String rooturl = "api/transactions";
    UserModel u;
    Context context;
    DBAdapter dba;

    /**
     * Reads the stored user through the adapter and then closes it; the other constructor takes
     * the user from the caller instead.
     */
    public TransactionController(Context c) {
        context = c;
        dba = new DBAdapter(c);
        u = dba.getuser();
        dba.closedb();
    }

    public TransactionController(Context context, UserModel u) {
        this.context = context;
        dba = new DBAdapter(context);
        this.u = u;
    }

    public UserModel getUser(){
        return u;
    }

    /**
     * A null filter returns all stored transactions.
     */
    public List<TransactionModel> getofflinetransactions() {
        dba.open();
        List<TransactionModel> i = dba.gettransactions(null);
        dba.closedb();
        return i;
    }

    public void storetransaction(TransactionModel trans, boolean isedit) {
        dba.open();
        dba.storetransaction(trans, isedit);
        dba.closedb();
    }

    /**
     * GETs rooturl plus "/card" and expects a bare array. Each entry starts with local id -1. If a
     * stored row has the same transactionid, its id is copied over and the row is updated;
     * otherwise a new row is inserted. The invoice id arrives as text, for example "42" becomes
     * 42L, and a non-numeric value throws, making the whole call return null.
     */
    public List<TransactionModel> gettransactions() {
        try {
            List<TransactionModel> list = new ArrayList<>();
            String result = httputils.HttpAction(context.getString(R.string.api_url) + rooturl + "/card", null, "GET", "Basic " + u.authentication);
            JSONArray jarr = new JSONArray(result);
            dba.open();
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jo = jarr.getJSONObject(i);
                TransactionModel tm = new TransactionModel(-1, jo.getString("notes"), jo.getString("transactionid")
                        , jo.getDouble("amount"), Long.parseLong(jo.getString("invoiceid")), jo.getString("status"),
                        jo.getString("responsemessage"), DateUtils.processdate(jo.getString("dateadded")), jo.getString("currency"), jo.getString("last4digits"));

                list.add(tm);

                // quotes in the server-supplied id are doubled so they stay inside the SQL literal
                List<TransactionModel> dbtrans = dba.gettransactions("transactionid='" + String.valueOf(tm.getTransactionid()).replace("'", "''") + "'");
                if (dbtrans.size() > 0) {
                    tm.setId(dbtrans.get(0).getId());
                    dba.storetransaction(tm, true);
                } else {
                    dba.storetransaction(tm, false);
                }
            }
            dba.closedb();
            // The list keeps the server's order and holds every fetched entry, whether it was
            // inserted or updated.
            return list;
        } catch (Exception ex) {
            ex.printStackTrace();
            dba.closedb();
        }
        return null;
    }
}

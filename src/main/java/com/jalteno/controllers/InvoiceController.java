/*
 * Loads the stored user once at construction, holding the database open only for that read, and
 * exposes it with the invoice API root.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.db.DBAdapter;
import com.jalteno.models.UserModel;

public class InvoiceController {
    private UserModel user;
    private Context context;
    private DBAdapter dba;
    private final String rooturl="api/invoice";

    public InvoiceController(Context context){
        this.context=context;
        dba=new DBAdapter(context);
        dba.open();
        this.user=dba.getuser();
        dba.closedb();
    }

    public UserModel getuser(){
        return this.user;
    }

}

/*
 * Holds the context, database adapter, stored user and API roots for finance requests, but
 * declares no methods beyond the constructor.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.db.DBAdapter;
import com.jalteno.models.UserModel;

public class FinanceController {
    private DBAdapter dba;
    private UserModel user;
    private  Context context;
    private final String rooturl="api/finance";
    private String userurl="api/user";

    public FinanceController(Context context){
        this.context=context;
        dba=new DBAdapter(context);
        this.user=dba.getuser();
        this.dba.closedb();
    }


}

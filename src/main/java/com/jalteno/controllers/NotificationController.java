/*
 * Opens the adapter, loads the stored user into userModel and closes the adapter again at
 * construction.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.db.DBAdapter;
import com.jalteno.models.UserModel;

public class NotificationController {

    final Context context;
    DBAdapter dba;
    private UserModel userModel;

    public NotificationController(Context context) {
        this.context = context;
        dba = new DBAdapter(context);
        dba.open();
        userModel = dba.getuser();
        dba.closedb();
    }
}

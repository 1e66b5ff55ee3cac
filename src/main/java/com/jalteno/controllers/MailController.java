/*
 * Loads the stored user once at construction and tells whether that user's role name is doctor.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.db.DBAdapter;
import com.jalteno.models.UserModel;

public class MailController {


    private Context context;
    DBAdapter dba;
    private UserModel user;
    private String rooturl = "api/mail/";

    public MailController(Context c)
    {
        context = c;
        dba = new DBAdapter(c);
        user = dba.getuser();
        dba.closedb();
    }

    /**
     * Case-insensitive match on the role name; needs a non-null user.
     */
    public boolean isdoctor()
    {
        return user.rolename.equalsIgnoreCase("doctor");
    }

    public void sendmail(String to, String subject, String body)
    {

    }


    public void syncuser()
    {

    }

    public UserModel getUser() {
        return user;
    }
}

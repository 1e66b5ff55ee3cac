/*
 * Base class that gives subclasses the account user, the context and a database adapter. One
 * constructor loads the user from the local database, opening and closing the adapter for that
 * read; the other takes a user and leaves the adapter closed.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.db.DBAdapter;
import com.jalteno.models.UserModel;

public class Controller {

    protected UserModel accountUser;
    protected Context context;
    protected DBAdapter dbAdapter;

    public Controller(Context context){
        this.context=context;
        dbAdapter=new DBAdapter(context);
        dbAdapter.open();
        accountUser =dbAdapter.getuser();
        dbAdapter.closedb();
    }

    public Controller(Context context, UserModel accountUser){
        this.context=context;
        this.accountUser = accountUser;
        dbAdapter=new DBAdapter(context);
    }

    public UserModel getAccountUser() {
        return accountUser;
    }

    public Context getContext() {
        return context;
    }
}

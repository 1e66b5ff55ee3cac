/*
 * Holds the locally stored user and a database adapter for consultation features; the constructor
 * reads the user once, opening and closing the adapter around that read.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.db.DBAdapter;
import com.jalteno.models.UserModel;

public class ConsultController {
	private UserModel u;
	private Context context;
	private final String rootApi = "api/consult/";
	private final String rootUserApi = "api/user/";


	DBAdapter dba;

	public ConsultController(Context context){
		this.context=context;
		dba=new DBAdapter(context);
		dba.open();
		u=dba.getuser();
		dba.closedb();
	}

	public UserModel getU() {
		return u;
	}
}

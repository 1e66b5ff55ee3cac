/*
 * Fetches the android version record from the API and keeps a local copy in the database. The
 * online fetch saves its result, reusing the id of the first stored version when there is one, so
 * getOfflineVersion can return it later. Both methods return null when no version is available.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.UserModel;
import com.jalteno.models.VersionModel;
import com.jalteno.utils.httputils;

import java.util.List;

import org.json.JSONObject;

public class VersionController {

    Context context;
    DBAdapter dba;
    UserModel user;
    String rooturl="api/version/";

    public VersionController(Context context)
    {
        this.context=context;
        this.dba=new DBAdapter(context);
        this.dba.open();
        this.user=dba.getuser();
        this.dba.closedb();
    }

    public VersionController(Context context,UserModel user){
        this.context=context;
        this.dba=new DBAdapter(context);
        this.user=user;
    }


    /**
     * Returns the first stored version, or null when none are stored.
     */
    public VersionModel getOfflineVersion(){

        dba.open();
        List<VersionModel> offline=dba.getversions(null);;
        dba.closedb();

        if(offline.size()>0){
            return offline.get(0);
        }

        return null;
    }

    public VersionModel getOnlineVersionModel(){

        try {

            dba.open();
            // The auth header comes from user, so a user must be loaded or set before this call.
            String response=httputils.HttpAction(this.context.getString(R.string.api_url)+rooturl+"android",null,"GET","Basic "+this.user.getAuthentication());

            if(!(response=="null" || response==null)){
                JSONObject obj=new JSONObject(response);

                VersionModel ver=new VersionModel(-1,obj.getString("latestversion"),obj.getInt("latestversionnumber"),obj.getString("minimumsupportedversion"),obj.getInt("minimumsupportedversionnumber"),obj.getInt("id"));

                VersionModel localversion=getOfflineVersion();

                // Reopened because getOfflineVersion closed the adapter before returning.
                dba.open();

                // With no local copy a new row is saved with false. Otherwise the local id is
                // copied in and the save is passed true.
                if(localversion==null){
                    dba.saveVersion(ver,false);
                }
                else{
                    ver.setId(localversion.getId());
                    dba.saveVersion(ver,true);
                }

                return ver;
            }
        }
        catch (Exception ex){
            dba.closedb();
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces the user whose authentication later requests send.
     */
    public void setUser(UserModel user) {
        this.user = user;
    }
}

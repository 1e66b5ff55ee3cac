/*
 * Fetches a user's transfers from the REST API, mirrors each into the local database, and sends
 * the user's agreement on a transfer back to the server. Both network calls build their URL from
 * the api_url string resource and the user's server id, and send Basic authentication taken from
 * the user. Every method opens the shared DBAdapter itself, so either constructor can be used.
 * gettransfers and getofflinetransfers close the adapter when done. gettransfers and
 * confirmreception return null on any exception.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.TransferModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.DateUtils;
import com.jalteno.utils.httputils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferController {


    private Context context;
    private UserModel user;
    private DBAdapter dba;


    /**
     * Reads the user from the local database, opening the adapter only for that read.
     */
    public TransferController(Context context)
    {
        this.context=context;
        this.dba=new DBAdapter(context);
        dba.open();
        this.user=dba.getuser();
        dba.closedb();
    }

    /**
     * Takes the given user as is; the adapter stays closed until a method opens it.
     */
    public TransferController(Context context,UserModel user)
    {
        this.context=context;
        this.dba=new DBAdapter(context);
        this.user=user;
    }


    public List<TransferModel> gettransfers()
    {
        try
        {
            List<TransferModel> result=new ArrayList<>();

            String url= this.context.getString(R.string.api_url)+"api/user/"+user.getServerid()+"/transfers";

            // A GET with no body; the response must be a JSON array or parsing throws into the
            // catch below.
            String response= httputils.HttpAction(url,null,"GET", "Basic "+user.authentication);

            JSONArray array=new JSONArray(response);

            // Opened only after the network call succeeds, and held open for the whole save loop.
            dba.open();

            for(int i=0;i<array.length();i++)
            {
                JSONObject jobject= array.getJSONObject(i);

                // Local id starts at -1. Server booleans become 1 or 0, a null invoiceid becomes
                // -1, and both dates pass through DateUtils.processdate.
                TransferModel model=new TransferModel(-1,jobject.getString("currency"),jobject.getString("tid"),
                        DateUtils.processdate(jobject.getString("dateadded")),
                        DateUtils.processdate(jobject.getString("dateattendedto")),
                        jobject.getBoolean("isattendedto")?1:0,
                        jobject.getBoolean("isconfirmed")?1:0,
                        jobject.getBoolean("isagreed")?1:0,
                        jobject.getString("notes"),
                        jobject.getDouble("amount"),
                        jobject.isNull("invoiceid")?-1:jobject.getInt("invoiceid"),
                        jobject.getInt("id"),
                        jobject.getString("type"));

                result.add(model);

                // Matches a local row by server id. For example, serverid 42 with a local row of
                // id 7 gives the model id 7 and savetransfer(model,true). With no match it saves
                // with false.
                List<TransferModel> offlinerecords= dba.gettransers("serverid="+model.getServerid());

                if(offlinerecords.size()>0)
                {
                    model.setId(offlinerecords.get(0).getId());
                    dba.savetransfer(model,true);
                }
                else
                {
                    dba.savetransfer(model,false);
                }
            }

            dba.closedb();

            return result;

        }catch (Exception ex)
        {
            // Network, JSON and missing-key errors all land here. Rows saved before the failure
            // stay saved, and the caller gets null instead of a partial list.
            ex.printStackTrace();
            dba.closedb();

        }
        return null;
    }

    public List<TransferModel> getofflinetransfers()
    {
        List<TransferModel> res=new ArrayList<>();
        // Passes no filter string and returns whatever the adapter lists.
        dba.open();

        res=dba.gettransers(null);

        dba.closedb();

        return res;

    }

    /**
     * Sends a PUT whose body holds the transfer's server id and the agreed flag. A Status of
     * success in any letter case gives an empty-message success model. Any other Status gives the
     * server's Message with false.
     */
    public ActionResponseModel confirmreception(int id,boolean isagreed)
    {
        try
        {
            String url=this.context.getString(R.string.api_url)+"api/user/"+user.getServerid()+"/transfers/"+id;

            JSONObject obj=new JSONObject();
            obj.put("id",id);
            obj.put("isagreed",isagreed);

            String response=httputils.HttpAction(url,obj,"PUT","Basic "+user.authentication);

            JSONObject res=new JSONObject(response);

            if(res.getString("Status").equalsIgnoreCase("success"))
            {
                dba.open();
                List<TransferModel> offlineRecord=dba.gettransers("serverid = "+id);

                return  new ActionResponseModel("",true);
            }
            else
            {
                return new ActionResponseModel(res.getString("Message"),false);
            }

        }catch (Exception ex)
        {
            ex.printStackTrace();
            dba.closedb();
        }
        return null;
    }
}

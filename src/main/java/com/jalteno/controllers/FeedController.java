/*
 * Reads feed items from the local database through DBAdapter, either all of them or only those
 * created locally and not yet uploaded. Each read opens the adapter and closes it again.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.db.DBAdapter;
import com.jalteno.models.FeedModel;
import com.jalteno.models.UserModel;

import java.util.List;

public class FeedController {
    DBAdapter dba;
    Context context;
    UserModel user;
    String rooturl="api/feed/";



    public  FeedController(Context context){
        this.context=context;
        dba=new DBAdapter(context);
        dba.open();
        user=dba.getuser();
        dba.closedb();
    }

    public  List<FeedModel> getFeedsOffline(){
        dba.open();
        // A null filter asks the adapter for every stored feed.
        List<FeedModel> feedModel= dba.getfeeds(null);
        dba.closedb();
        return feedModel;
    }
    public  List<FeedModel> getFeedUploads(){
        dba.open();
        // Selects rows created on the device whose upload has not happened yet.
        List<FeedModel> feedModel= dba.getfeeds("islocal=1 and isuploaded=0");
        dba.closedb();
        return feedModel;
    }

    public  List<FeedModel> paginateFeeds(int page,int size){

        return null;
    }

}

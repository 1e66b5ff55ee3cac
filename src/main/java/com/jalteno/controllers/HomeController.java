/*
 * Holds the signed-in user and refreshes it from the server. SyncProfileServer fetches the
 * profile, copies it onto the stored user, saves it locally and publishes the activation state as
 * a OneSignal tag and a Crashlytics key.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.UserModel;
import com.jalteno.utils.httputils;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class HomeController {
    private String rooturl="api/user/";
    private Context context;
    DBAdapter dba;

    private UserModel user;
    public HomeController(Context context){
       this.context=context;
       dba=new DBAdapter(context);
       user=dba.getuser();
       dba.closedb();
    }

    public HomeController(Context context, UserModel user){
        this.context=context;
        dba=new DBAdapter(context);
        this.user=user;
    }

    public boolean isdoctor(){
        // The role name is compared with "doctor", ignoring case.
        return this.user.getRolename().equalsIgnoreCase("doctor");
    }
    public void syncuser(){
    }
    public UserModel getU(){
        return user;
    }
    /**
     * The URL uses the server id of the user held before the sync. The user field is then replaced
     * by a fresh database copy carrying the server's values.
     */
    public UserModel SyncProfileServer(){
        dba.open();
        String url=context.getString(R.string.api_url)+rooturl+user.getServerid();

        try {
            String res=httputils.HttpAction(url,null,"GET","Basic " + this.user.getAuthentication());
            JSONObject jsonObject=new JSONObject(res);
            UserModel profile=UserModel.createUserModelFromJSONObject(jsonObject);
            user=dba.getuser();
            user.setFirstname(profile.getFirstname());
            user.setLastname(profile.getLastname());

            user.setProfilepix(profile.getProfilepix());
            user.setUsername(profile.getUsername());
            user.setServerid(profile.getServerid());
            user.setDermpin(profile.getDermpin());
            user.setRolename(profile.getRolename());
            user.setEmail(profile.getEmail());
            user.setPhonenumber(profile.getPhonenumber());
            user.setPhoneNumberVerfied(profile.isPhoneNumberVerfied());
            user.setActivated(profile.isActivated());
            user.setEmailVerified((profile.isEmailVerified()));
            user.setRating(profile.getRating());
            // Both services receive the same label, "active" or "inactive".
            OneSignal.getUser().addTag("activation",user.isActivated()?"active":"inactive");
            FirebaseCrashlytics.getInstance().setCustomKey("activation",(user.isActivated()?"active":"inactive"));

            dba.user(user,true);
            dba.closedb();
            // Returns the profile as parsed from the server, not the merged copy that was saved.
            return profile;
        }catch (Exception ex){
            dba.closedb();
            return null;
        }

    }

    public void setUser(UserModel user) {
        this.user = user;
    }
}

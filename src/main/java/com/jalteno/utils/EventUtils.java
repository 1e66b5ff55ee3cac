/*
 * Sends one named analytics event to both Facebook App Events and Firebase Analytics, with the
 * same bundle of username and role. The event name is prefixed with "DcA" for doctors, "PtA" for
 * other users, and "NEW_ACC" when there is no user. The first overload finds the user through
 * AccountController; the others take it from the caller.
 */
package com.jalteno.utils;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalteno.controllers.AccountController;
import com.jalteno.models.UserModel;

public class EventUtils {


    public static void logGenericActivity(Context context, String event) {
        AccountController accountController= new AccountController(context);
        // These defaults stay when nobody is logged in, giving event names of the form "NEW_ACC_"
        // plus the event.
        String username = "NEW_ACC";
        String application = "NEW_ACC";
        String role = "NEW_ACC";

        if (accountController.loggedin()) {
            username = accountController.getUser().getUsername();
            role = accountController.getUser().getRolename();
            application = accountController.isdoctor() ? "DcA" : "PtA";
        }
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        bundle.putString("role", role);
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent(application + "_" + event, bundle);
        FirebaseAnalytics.getInstance(context).logEvent(application + "_" + event, bundle);

    }

    public static void logGenericActivity(Context context, String event, UserModel user) {
        logGenericActivity(context,event,user,new Bundle());
    }
    /**
     * The caller's bundle is written into, so any "username" or "role" keys it already has are
     * overwritten. Its other keys travel with the event to both loggers.
     */
    public static void logGenericActivity(Context context, String event, UserModel user, Bundle bundle) {
        String username = "NEW_ACC";
        String application = "NEW_ACC";
        String role = "NEW_ACC";

        if (user != null) {
            username = user.getUsername();
            role = user.getRolename();
            // The role is matched case-insensitively here, whereas the first overload asks
            // AccountController.isdoctor().
            application = role.equalsIgnoreCase("doctor") ? "DcA" : "PtA";
        }
        bundle.putString("username", username);
        bundle.putString("role", role);
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent(application + "_" + event, bundle);
        FirebaseAnalytics.getInstance(context).logEvent(application + "_" + event, bundle);

    }
}

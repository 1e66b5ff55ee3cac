/*
 * Connects the app to OneSignal push notifications, Firebase Crashlytics user keys and a repeating
 * background alarm. OneSignalInitialize reads the stored user and consultation history from
 * DBAdapter, initialises OneSignal, and calls setupNotifications once notification permission is
 * known. setupNotifications installs a click listener that marks the local notification read and
 * passes its JSON payload to OpenNotification, which picks an activity from the "type" field. The
 * static clickListener is the only shared state and is swapped under a lock on each setup.
 * OneSignal.initWithContext runs before any getNotifications or getUser call, in both
 * OneSignalInitialize and logUserOut.
 */
package com.jalteno.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalteno.db.DBAdapter;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.ConsultationModel;
import com.jalteno.models.NotificationModel;
import com.jalteno.models.UserModel;
import com.jalteno.recievers.AlarmReceiverLifeLog;
import com.jalteno.views.web;
import com.jalteno.views2.BankAccount;
import com.jalteno.views2.BuyCoins;
import com.jalteno.views2.Home;
import com.jalteno.views2.Requests;
import com.jalteno.views2.SessionChat;
import com.jalteno.views2.Transfers;
import com.jalteno.views2.ViewInvoice;
import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.notifications.INotificationClickListener;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtils {
    /**
     * This is the app id passed to OneSignal.initWithContext by both OneSignalInitialize and
     * logUserOut.
     */
    public static final String ONESIGNAL_APP_ID = "ONESIGNAL_APP_ID_PLACEHOLDER";

    /**
     * Kept so that the next setupNotifications call can unregister it before adding a new one,
     * which leaves at most one click listener registered.
     */
    private static INotificationClickListener clickListener;

    public static void SetupPersisitentService(Context context) {
        try {
            Intent pendingIntent = new Intent(context, AlarmReceiverLifeLog.class);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this
            // receiver, so the alarm below always gets a freshly made one.
            PendingIntent pending = PendingIntent.getBroadcast(context,
                    0, pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device. The first broadcast comes 15 minutes after this call and then about every 15
            // minutes.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, pending);
        } catch (Exception e) {
            // Any failure here is only printed; the method never throws.
            e.printStackTrace();
        }
    }

    public static void OpenNotification(Context context, String notification, UserModel user) {
        try {
            // A malformed payload throws JSONException here, which the final catch rethrows as
            // RuntimeException.
            JSONObject data = new JSONObject(notification);
            // optString yields "" for a missing type, which matches no branch, so such payloads
            // open nothing.
            String type = data.optString("type", "");

            if (type.equalsIgnoreCase("new_request")) {
                Intent i = new Intent(context, Requests.class);
                // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
                // Activity. REORDER_TO_FRONT brings an existing instance forward instead of adding
                // another copy.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(i);
                return;
            }


            if (type.equalsIgnoreCase("voucher")) {

                // user must be non-null here. Doctors land on Home and everyone else on BuyCoins;
                // both receive the voucher string under DatabaseConstants.notification_voucher.
                Intent intent = new Intent(context, user.isDoctor() ? Home.class : BuyCoins.class);
                // getString throws when "voucher" is absent, which surfaces as a RuntimeException,
                // and no activity starts.
                String voucher = data.getString("voucher");
                intent.putExtra(DatabaseConstants.notification_voucher, voucher);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
                return;
            }

            if (type.equalsIgnoreCase("web_url")) {
                Intent i = new Intent(context, web.class);
                i.putExtra("intent_url", data.getString("url"));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(i);
                return;
            }

            if (type.equalsIgnoreCase("new_message")) {
                // The sender object under "from" is turned into a UserModel whose fields become
                // the SessionChat extras. The consultation_fee_paid branch below builds the same
                // extras.
                JSONObject jsonObject = data.getJSONObject("from");
                Intent intent = new Intent(context, SessionChat.class);
                try {
                    UserModel userModel = UserModel.createUserModelFromJSONObject(jsonObject);
                    intent.putExtra("username", userModel.getUsername());
                    intent.putExtra("firstname", userModel.getFirstname());
                    intent.putExtra("lastname", userModel.getLastname());
                    intent.putExtra("name", userModel.getFirstname() + " " + userModel.getLastname());
                    intent.putExtra("servid", userModel.getServerid());
                    intent.putExtra("rolename", userModel.getRolename());
                    intent.putExtra("profilepix", userModel.getProfilepix());
                    // The e-mail extra is fixed to "N/A" rather than taken from the sender.
                    intent.putExtra("email", "N/A");
                    intent.putExtra("thumbnail", userModel.getThumbnail());
                    intent.putExtra("field", userModel.getField());
                    intent.putExtra("coin_cost", userModel.getCoinCost());
                    // This is false when the sender has no metadata, so a missing metadata block
                    // does not throw.
                    intent.putExtra("livhouse_doctor", userModel.getMetaDataModel() != null && userModel.getMetaDataModel().isLivHouseDoctor());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return;
            }


            if (type.equalsIgnoreCase("pending_transfer_paid")) {

                Intent intent = new Intent(context, Transfers.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);

                return;
            }

            if (type.equalsIgnoreCase("update_bank_account")) {

                Intent intent = new Intent(context, BankAccount.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);

                return;
            }


            if (type.equalsIgnoreCase("video_call")) {
                data.getJSONObject("data");
                return;
            }

            if (type.equalsIgnoreCase("session_invoice_paid")) {

                Intent intent = new Intent(context, ViewInvoice.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // A missing invoiceid becomes 0, so ViewInvoice always receives this extra.
                intent.putExtra("invoiceid", Long.valueOf(data.optLong("invoiceid", 0)));

                context.startActivity(intent);

                return;
            }


            if (type.equalsIgnoreCase("request_response_successfull")) {
                Intent intent;
                if (!user.getRolename().equalsIgnoreCase("doctor")) {
                    intent = new Intent(context, Home.class);
                } else {
                    intent = new Intent(context, Home.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(DatabaseConstants.intent_open_home_view_command, DatabaseConstants.intent_open_patient_doctor_list_command);
                context.startActivity(intent);

                return;
            }


            if (type.equalsIgnoreCase("consultation_fee_paid")) {
                JSONObject jsonObject = data.getJSONObject("from");
                Intent intent = new Intent(context, SessionChat.class);
                try {
                    UserModel userModel = UserModel.createUserModelFromJSONObject(jsonObject);
                    intent.putExtra("username", userModel.getUsername());
                    intent.putExtra("firstname", userModel.getFirstname());
                    intent.putExtra("lastname", userModel.getLastname());
                    intent.putExtra("name", userModel.getFirstname() + " " + userModel.getLastname());
                    intent.putExtra("servid", userModel.getServerid());
                    intent.putExtra("rolename", userModel.getRolename());
                    intent.putExtra("profilepix", userModel.getProfilepix());
                    intent.putExtra("email", "N/A");
                    intent.putExtra("thumbnail", userModel.getThumbnail());
                    intent.putExtra("field", userModel.getField());
                    intent.putExtra("coin_cost", userModel.getCoinCost());
                    intent.putExtra("livhouse_doctor", userModel.getMetaDataModel() != null && userModel.getMetaDataModel().isLivHouseDoctor());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return;
            }


        } catch (JSONException e) {
            // Only JSON errors reach this point. They propagate to the caller, where the click
            // listener's catch prints them.
            throw new RuntimeException(e);
        }
    }

    public static void OneSignalInitialize(Context context) {
        // The stored user is read once and captured by the listener set up below, so clicks are
        // handled for whoever was stored when this ran.
        DBAdapter db = new DBAdapter(context);
        db.open();
        UserModel user = db.getuser();
        db.closedb();
        boolean hasConsulted = false;
        try {
            db.open();
            // Only rows with iscancelled = 0 count, and any database error leaves hasConsulted
            // false.
            List<ConsultationModel> list = db.getConsultingRecords("iscancelled = 0 ");
            db.closedb();
            if (!list.isEmpty()) {
                hasConsulted = true;
            }

        } catch (Exception ignored) {
        }


        // Requiring consent and granting it straight away lets the SDK proceed without a separate
        // consent step.
        OneSignal.setConsentRequired(true);
        OneSignal.setConsentGiven(true);
        // Looper.prepare throws if the thread already has a Looper, hence the check. A thread
        // without one gets one before initWithContext is called.
        if (Looper.myLooper() == null)
            Looper.prepare();
        OneSignal.initWithContext(context, ONESIGNAL_APP_ID);

        // Permission requests need an activity
        if (context instanceof Activity) {
            // Lambdas may only capture effectively final locals, so the flag is copied.
            boolean finalHasConsulted = hasConsulted;
            // The callback runs setupNotifications only on a successful result that carries data.
            // It may repeat the call made below when permission was already held.
            OneSignal.getNotifications().requestPermission(false, Continue.with(r -> {
                if (r.isSuccess()) {
                    if (r.getData() != null) {
                        setupNotifications(user, db, context, finalHasConsulted);
                    }
                }
            }));

            OneSignal.getLocation().requestPermission(Continue.with(response -> {
                    if (response.isSuccess()) {
                        response.getData();
                    }
                }));
        }


        // Runs setup straight away when permission is already held, including for contexts that
        // are not Activities. If the callback above also fires, setupNotifications replaces the
        // earlier listener rather than adding a second one.
        if (OneSignal.getNotifications().getPermission())
            setupNotifications(user, db, context, hasConsulted);

        //region Crashlytics user keys
        if (user != null) {
            // These keys are set only when a user is stored, and the server id also becomes the
            // Crashlytics user id.
            FirebaseCrashlytics.getInstance().setCustomKey("serverid", String.valueOf(user.getServerid()));
            FirebaseCrashlytics.getInstance().setCustomKey("firstname", user.getFirstname());
            FirebaseCrashlytics.getInstance().setCustomKey("username", user.getUsername());
            FirebaseCrashlytics.getInstance().setCustomKey("lastname", user.getLastname());
            FirebaseCrashlytics.getInstance().setCustomKey("email", user.getEmail());
            FirebaseCrashlytics.getInstance().setCustomKey("role", user.getRolename());
            FirebaseCrashlytics.getInstance().setCustomKey("has_consulted", hasConsulted ? "true" : "false");
            FirebaseCrashlytics.getInstance().setCustomKey("activation", user.isActivated() ? "active" : "inactive");
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(user.getServerid()));
        }
        //endregion

    }

    /**
     * The DBAdapter is reopened for each click and closed on both the success and the error path.
     * Each call replaces the previous click listener.
     */
    private static synchronized void setupNotifications(UserModel user, DBAdapter db, Context context, boolean hasConsulted) {

        if (clickListener != null)
            OneSignal.getNotifications().removeClickListener(clickListener);
        // The listener captures user, db and context from this call, so every later click uses
        // those same objects.
        clickListener = (event) -> {
            try {
                db.open();
                JSONObject jsonObject = event.getNotification().getAdditionalData();
                int notid = event.getNotification().getAndroidNotificationId();
                // Payloads without additional data, and clicks while no user is stored, are
                // ignored apart from the database being opened and closed.
                if (jsonObject != null) {

                    if (user != null) {

                        String type = jsonObject.optString("type", "");

                        // The local notification row is matched by the Android notification id.
                        // When it is found, it is marked read with the current time before
                        // routing.
                        List<NotificationModel> notmodel = db.getnotifications("notificationid = " + notid);
                        if (!notmodel.isEmpty()) {
                            NotificationModel modelnot = notmodel.get(0);
                            modelnot.setDateread(System.currentTimeMillis());
                            modelnot.setIsread(true);
                            db.savenotification(modelnot, true);
                        }

                        // The payload is serialised back to text because OpenNotification takes a
                        // JSON string. A RuntimeException from bad JSON is caught below.
                        NotificationUtils.OpenNotification(context, jsonObject.toString(), user);
                    }

                }

                db.closedb();

            } catch (Exception e) {
                e.printStackTrace();
                db.closedb();
            }

        };
        OneSignal.getNotifications().addClickListener(clickListener);

        // Refresh the user's OneSignal tags
        OneSignal.getUser().removeTag("username");
        OneSignal.getUser().removeTag("role");
        OneSignal.getUser().removeTag("status");
        OneSignal.getUser().removeTag("activation");
        OneSignal.getUser().removeTag("has_consulted");
        if (user != null) {
            OneSignal.getUser().addTag("username", user.getUsername());
            OneSignal.getUser().addTag("role", user.getRolename());
            OneSignal.getUser().addTag("activation", user.isActivated() ? "active" : "inactive");
            OneSignal.getUser().addTag("has_consulted", hasConsulted ? "true" : "false");
            // This "loggedin" value is what logUserOut later replaces with "loggedout".
            OneSignal.getUser().addTag("status", "loggedin");
        }
    }

    public static void logUserOut(Context context) {
        if (Looper.myLooper() == null)
            Looper.prepare();
        // Initialising here as well means the OneSignal user is available even if
        // OneSignalInitialize has not run in this process.
        OneSignal.initWithContext(context, ONESIGNAL_APP_ID);
        // Only the status tag changes; username, role and the other tags stay on the OneSignal
        // user.
        OneSignal.getUser().removeTag("status");
        OneSignal.getUser().addTag("status", "loggedout");


    }


}

/*
 * Processes each incoming OneSignal push before it is shown. It sets the small icon, adds a custom
 * sound and vibration for new_message pushes, and queues the dermservice refresh through
 * jobService. When the push carries data, a type other than new_message, and a stored user exists,
 * it saves the notification to the local database. It may then mark a paid invoice or fetch a
 * consultation, and it broadcasts locally so open screens can react. The DBAdapter opened here is
 * closed on each return path, including the exception handler.
 */
package com.jalteno.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.NotificationModel;
import com.jalteno.models.UserModel;
import com.jalteno.tasks.GetConsultation;
import com.onesignal.notifications.IDisplayableMutableNotification;
import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;

import java.util.List;

import org.json.JSONObject;

public class OneSignalNotificationServiceExtension implements INotificationServiceExtension {

    @Override
    public void onNotificationReceived(INotificationReceivedEvent event) {
        IDisplayableMutableNotification notification = event.getNotification();
        JSONObject data = notification.getAdditionalData();

        final Context appContext = event.getContext();

        // The extender runs when the notification is built and captures data and appContext; data
        // may be null, so an empty type matches nothing.
        notification.setExtender(builder -> {
            // Intercept and modify the notificaton.
            // This works the same as NotificationCompat.Builder.extend.

            builder.setSmallIcon(R.drawable.jalteno_logo);
            String type = data != null ? data.optString("type", "") : "";
            if(type.equals("new_message")){
                builder.setSound(Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.newchat));
                // Standard vibrate pattern: start at once, vibrate 400 ms, pause 200 ms, vibrate
                // 400 ms.
                long[] pattern = {0, 400, 200, 400};
                builder.setVibrate(pattern);
            }

            return builder;
        });
        DBAdapter db=new DBAdapter(appContext);
        db.open();
        try {
            UserModel userModel=db.getuser();
            // call job service to refresh notifications
            jobService.enqueueWork(appContext, new Intent(appContext, dermservice.class));

            if(data!=null && userModel!=null){

                // Unlike the extender, a missing type yields null here and ends processing;
                // matching below ignores case, while the sound choice above does not.
                String type = data.optString("type", null);

                if (type == null) {
                    db.closedb();
                    return;
                }

                if (!type.equalsIgnoreCase("new_message")) {
                    // Built from the full payload JSON, body, title, receipt time, type and
                    // Android notification id.
                    NotificationModel notificationModel = new NotificationModel(-1, data.toString(), notification.getBody(), 0, 0, notification.getTitle(), null, System.currentTimeMillis(), type,notification.getAndroidNotificationId());
                    db.savenotification(notificationModel, false);

                    // new_request and pending_transfer_paid pushes are saved and broadcast but
                    // start no further work.
                    if(!type.equalsIgnoreCase("new_request") && !type.equalsIgnoreCase("pending_transfer_paid")){
                        if(type.equalsIgnoreCase("session_invoice_paid")){
                            //fetch invoice and update
                            List<InvoiceModel> invoiceModels=db.getinvoices("serverid ="+data.optLong("invoiceid",0));
                            if(invoiceModels.size()>0) {
                                InvoiceModel invoiceModel = invoiceModels.get(0);
                                invoiceModel.setPaydate(System.currentTimeMillis());
                                invoiceModel.setIspaid(true);
                                db.saveinvoice(invoiceModel, true);
                                Intent intent=new Intent(DatabaseConstants.intent_filter_upload_invoice);
                                intent.putExtra("guid",invoiceModel.getGuid());
                                intent.putExtra("progress",60);
                                intent.putExtra("ispaid", true);
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                            }
                        }else if(!type.equalsIgnoreCase("request_response_successfull") && type.equalsIgnoreCase("consult_session_fee")){
                            Long consultid=data.optLong("consultid",0);
                            new GetConsultation(appContext).execute(consultid);

                        }
                    }
                    Intent intent=new Intent(DatabaseConstants.intent_filter_new_notification);
                    intent.putExtra("notificationid",notification.getAndroidNotificationId());
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                }
            }

            db.closedb();
        }catch (Exception e){
            // Any error is printed and swallowed; the method then returns normally.
            e.printStackTrace();
            db.closedb();
        }

    }
}

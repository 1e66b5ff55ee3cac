/*
 * Shows notifications in a RecyclerView with a background for read or unread, a relative time, and
 * an icon picked by notification type. Clicking a row opens the local database, marks the
 * notification read with the current time, saves it, and closes the database. It then passes the
 * notification's data payload and the stored user to NotificationUtils.OpenNotification.
 * updateItem merges one notification by Android notification id, and updateData replaces the whole
 * list. Binding parses the data field as JSON, and any failure there skips the rest of that row's
 * binding.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.NotificationModel;
import com.jalteno.models.UserModel;
import com.jalteno.tasks.DownloadProfileTask2;
import com.jalteno.utils.DateUtils;
import com.jalteno.utils.NotificationUtils;
import com.jalteno.utils.RoundedImageView;

import java.util.List;

import org.json.JSONObject;

public class notificationsDataAdapter extends RecyclerView.Adapter<notificationsDataAdapter.notificationViewHolder> {

    List<NotificationModel> notificationModels;
    Context context;

    public notificationsDataAdapter(List<NotificationModel> notificationModels, Context context) {
        this.notificationModels = notificationModels;
        this.context = context;
    }

    @NonNull
    @Override
    public notificationsDataAdapter.notificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent,false);
        return new notificationViewHolder(view);
    }

    public class notificationViewHolder extends RecyclerView.ViewHolder {
        private TextView tvBody;
        private TextView tvTitle;
        private TextView tvDate;
        private RoundedImageView ivThumbs;
        private LinearLayout LLBody;
        public notificationViewHolder(View itemView) {
            super(itemView);
            tvBody = (TextView) itemView.findViewById(R.id.tv_notification_body);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_notification_title);
            tvDate = (TextView) itemView.findViewById(R.id.tv_notification_date);
            ivThumbs = (RoundedImageView) itemView.findViewById(R.id.iv_notification_logo);
            LLBody = (LinearLayout) itemView.findViewById(R.id.notification_layout);
        }
    }



    @Override
    public void onBindViewHolder(@NonNull notificationsDataAdapter.notificationViewHolder viewHolder, int i) {
        try {
            final NotificationModel notificationModel = notificationModels.get(i);

            if (notificationModel != null) {

                // Read notifications get the normal background and unread ones the inverse
                // background.
                viewHolder.LLBody.setBackgroundResource(notificationModel.isread() ? R.drawable.general_list_item_background : R.drawable.general_list_item_background_inverse);
                // The old listener is cleared first so that if JSON parsing below throws, a
                // recycled row does not keep a click handler for a different notification.
                viewHolder.LLBody.setOnClickListener(null);
                viewHolder.tvBody.setText(notificationModel.getContent());
                viewHolder.tvTitle.setText(notificationModel.getCaption());
                viewHolder.tvDate.setText(DateUtils.getTimeago(notificationModel.getDateadded()));
                // Parsing happens after the text fields are set. A bad payload still shows title,
                // body and date, but the row gets no click handler and keeps whatever icon it had
                // before.
                JSONObject data = new JSONObject(notificationModel.getData());

                viewHolder.LLBody.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A fresh DBAdapter is opened and closed within each click, so no
                        // connection outlives the handler.
                        DBAdapter dbAdapter = new DBAdapter(context);
                        try {
                            dbAdapter.open();
                            data.optString("type", null);
                            UserModel userModel = dbAdapter.getuser();
                            notificationModel.setDateread(System.currentTimeMillis());
                            notificationModel.setIsread(true);
                            dbAdapter.savenotification(notificationModel, true);
                            // The database is closed and the read state saved before
                            // OpenNotification runs.
                            dbAdapter.closedb();
                            NotificationUtils.OpenNotification(context, notificationModel.getData(), userModel);
                        } catch (Exception e) {
                            e.printStackTrace();
                            dbAdapter.closedb();
                        }
                    }
                });

                // The launcher icon is set first, so types not matched below, and recycled rows,
                // never keep another notification's icon.
                viewHolder.ivThumbs.setImageResource(R.mipmap.ic_launcher_liv);
                // Request types show the avatar placeholder, then DownloadProfileTask2 loads
                // user.profilepix from the payload into the same view. A missing user or
                // profilepix throws JSONException into the outer catch, leaving the placeholder.
                if (notificationModel.getType().equalsIgnoreCase("new_request") || notificationModel.getType().equalsIgnoreCase("request_response_successfull")) {
                    viewHolder.ivThumbs.setImageResource(R.drawable.avatar);
                    DownloadProfileTask2 downloadProfileTask = new DownloadProfileTask2(viewHolder.ivThumbs, data.getJSONObject("user").getString("profilepix"), context);
                    downloadProfileTask.execute();
                } else if (notificationModel.getType().equalsIgnoreCase("session_invoice_paid")) {
                    viewHolder.ivThumbs.setImageResource(R.drawable.invoice);
                } else if(notificationModel.getType().equalsIgnoreCase("voucher")){
                    viewHolder.ivThumbs.setImageResource(R.drawable.coin);
                }
            }

        } catch (Exception e) {
            // A failure anywhere in binding is only logged, so the row stays partly bound.
            e.printStackTrace();
        }
    }

    /**
     * Replaces the notification that has the same android notification id, or adds it if none matches.
     * @param notificationModel notificationModel to update
     * @return true if an existing notification was replaced
     */
    public boolean updateItem(NotificationModel notificationModel){
        // A separate counter supplies the position, since for-each gives none. Ids are compared
        // with ==.
        int index = 0;
        for(NotificationModel notificationModel2 : notificationModels){
            if(notificationModel2.getAndroidnotificationid() == notificationModel.getAndroidnotificationid()){
                notificationModels.set(index, notificationModel);
                notifyItemChanged(index);
                return true;
            }
            index++;
        }
        // A new notification goes after all existing ones, at position size minus one.
        notificationModels.add(notificationModel);
        notifyItemInserted(notificationModels.size() - 1);
        return false;
    }

    /**
     * Swaps the list reference, and notifyDataSetChanged rebinds every visible row.
     */
    public void updateData(List<NotificationModel> notificationModels){
        this.notificationModels = notificationModels;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return notificationModels.size();
    }
}

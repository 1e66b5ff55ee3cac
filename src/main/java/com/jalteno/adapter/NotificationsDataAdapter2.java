/*
 * Lists notifications, each row showing caption, content, a relative time and a read or unread
 * marker. Tapping a row marks it read with the current time, saves it through DBAdapter, redraws
 * that row and hands the raw data string to NotificationUtils to open. For new_request and
 * request_response_successfull notifications a DownloadProfileTask2 is started to load a profile
 * picture into the marker view. updateItem and updateData change the list in place or replace it,
 * each followed by its notify call.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class NotificationsDataAdapter2 extends RecyclerView.Adapter<NotificationsDataAdapter2.NotificationViewHolder> {

    List<NotificationModel> notificationModels;
    Context context;

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        private TextView tvBody, tvTitle, tvDate;
        private ImageView imgReadStatus;
        private LinearLayout LLBody;
        public NotificationViewHolder(View view) {
            super(view);
            tvBody = view.findViewById(R.id.tv_notification_body);
            tvTitle = view.findViewById(R.id.tv_notification_title);
            tvDate = view.findViewById(R.id.tv_notification_date);
            imgReadStatus = view.findViewById(R.id.im_read_status);
            LLBody = view.findViewById(R.id.notification_layout);
        }
    }

    public NotificationsDataAdapter2(List<NotificationModel> notificationModels, Context context) {
        this.notificationModels = notificationModels;
        this.context = context;
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new NotificationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notifaction_item2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {

        // Any failure while binding, such as data that is not JSON or a missing user object, is
        // printed and leaves the row partly bound rather than stopping the list.
        try {
            final NotificationModel notificationModel = notificationModels.get(position);
            if (notificationModel != null) {

                // The background follows isread, so a row redrawn after a tap shows the read
                // drawable.
                holder.imgReadStatus.setBackgroundResource(notificationModel.isread() ? R.drawable.notification_read_el : R.drawable.notification_unread_el);
                holder.tvBody.setText(notificationModel.getContent());
                holder.tvTitle.setText(notificationModel.getCaption());
                holder.tvDate.setText(DateUtils.getTimeago(notificationModel.getDateadded()));
                // Clears the listener a recycled holder may still carry from the row it showed
                // before.
                holder.LLBody.setOnClickListener(null);
                // Parsed after body, title and date are set. Unparseable data therefore leaves
                // the row without a click listener and picture for this bind.
                final JSONObject data = new JSONObject(notificationModel.getData());

                holder.LLBody.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A fresh DBAdapter for each tap; it is opened before any read and closed
                        // on both the success and the exception path.
                        DBAdapter dbAdapter = new DBAdapter(NotificationsDataAdapter2.this.context);
                        try {
                            dbAdapter.open();
                            data.optString("type", null);
                            UserModel userModel = dbAdapter.getuser();
                            // This is the same object the list holds, so the row's data changes
                            // in place and the row is then rebound.
                            NotificationModel model = notificationModel;
                            model.setDateread(System.currentTimeMillis());
                            model.setIsread(true);
                            dbAdapter.savenotification(model, true);
                            // The position is read at tap time, since rows may have moved since
                            // this bind. A holder no longer in the list gets no notify call.
                            int adapterPosition = holder.getAdapterPosition();
                            if (adapterPosition != RecyclerView.NO_POSITION) {
                                notifyItemChanged(adapterPosition);
                            }
                            dbAdapter.closedb();
                            // The notification is opened only after the database is closed, with
                            // the user read earlier in this tap.
                            NotificationUtils.OpenNotification(NotificationsDataAdapter2.this.context, notificationModel.getData(), userModel);
                        } catch (Exception e) {
                            e.printStackTrace();
                            dbAdapter.closedb();
                        }
                    }
                });

                // The type is compared ignoring case; a null type throws and is caught by the
                // outer handler.
                if (notificationModel.getType().equalsIgnoreCase("new_request") ||
                        notificationModel.getType().equalsIgnoreCase("request_response_successfull")) {
                    // The picture goes into imgReadStatus, the same view whose background shows
                    // read state. A data object without user.profilepix throws JSONException
                    // before the task starts.
                    final DownloadProfileTask2 downloadProfileTask = new DownloadProfileTask2(holder.imgReadStatus, data.getJSONObject("user").getString("profilepix"), context);
                    downloadProfileTask.execute();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the entry with the same android notification id, keeping i in step with the iterator.
     * A match is replaced at its index and redrawn, and true is returned; set keeps the list's
     * size, and the immediate return ends the iteration. Without a match the model is appended as
     * the last row and false is returned.
     */
    public boolean updateItem(NotificationModel notificationModel) {
        int i = 0;
        Iterator<NotificationModel> it = notificationModels.iterator();
        while (it.hasNext()) {
            if (it.next().getAndroidnotificationid() == notificationModel.getAndroidnotificationid()) {
                notificationModels.set(i, notificationModel);
                notifyItemChanged(i);
                return true;
            }
            i++;
        }
        notificationModels.add(notificationModel);
        notifyItemInserted(notificationModels.size() - 1);
        return false;
    }

    /**
     * Keeps the given list itself as the adapter's data and redraws every row.
     */
    public void updateData(List<NotificationModel> items) {
        this.notificationModels = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return notificationModels.size();
    }
}

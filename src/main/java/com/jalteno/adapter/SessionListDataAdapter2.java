/*
 * Lists chat session threads, one row per SessionThreadModel, with the other user's name, the time
 * since the last update, the last message and an avatar. On each bind it asks the
 * SessionController for the unread count to style the row, loads the avatar from a cache file
 * named after the last segment of the thumbnail path, and calls back to the listener so the caller
 * can refresh the user and, when the cache file is missing, the picture. Tapping a row opens
 * SessionChat with the thread's details as extras. updatedataitem moves a thread to the top, and
 * update copies user details into the matching thread already in the list.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.controllers.SessionController;
import com.jalteno.interfaces.OnSessionThreadListener;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.utils.DateUtils;
import com.jalteno.views2.SessionChat;

import java.io.File;
import java.util.List;

public class SessionListDataAdapter2 extends RecyclerView.Adapter<SessionListDataAdapter2.SessionListViewHolder> {
    private List<SessionThreadModel> threads;
    private Context context;
    private SessionController controller;
    private OnSessionThreadListener listener;


    /**
     * Appends the thread and redraws the whole list.
     */
    public void addItem(SessionThreadModel threadModel) {
        threads.add(threadModel);
        notifyDataSetChanged();
    }

    public SessionListDataAdapter2(Context context, List<SessionThreadModel> threads, OnSessionThreadListener listener) {
        this.context = context;
        this.threads = threads;
        // Built from the context and queried on every bind for the other user's unread count.
        controller = new SessionController(context);
        this.listener = listener;

    }

    @Override
    public SessionListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_row2, parent, false);
        return new SessionListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SessionListViewHolder holder, int position) {
        SessionThreadModel currentthread = threads.get(position);
        holder.name.setText(String.format("%s %s", currentthread.getOtherUserFirstName(), currentthread.getOtherUserLastname()));
        holder.convdate.setText(DateUtils.getTimeago(currentthread.getDateUpdated()));
        holder.lastmessage.setText(currentthread.getLastMessage());
        int unread_threadcount = controller.hasUnreadMessages(currentthread.getOtherUserId());

        // With unread messages, the date and last message turn bold, all three texts take the dark
        // primary colour, and the count badge fades in with its text; otherwise every style
        // returns to the default and the badge fades out and is hidden. Both branches set every
        // style because holders are reused.
        if (unread_threadcount > 0) {
            holder.convdate.setTypeface(Typeface.DEFAULT_BOLD);
            holder.lastmessage.setTypeface(Typeface.DEFAULT_BOLD);

            holder.name.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
            holder.convdate.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
            holder.lastmessage.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
            holder.unread_count.startAnimation(AnimationUtils.loadAnimation(context, com.onesignal.R.anim.onesignal_fade_in));
            holder.unread_count.setVisibility(View.VISIBLE);
            holder.unread_count.setText(String.format(context.getString(R.string.unread_count), unread_threadcount));
        } else {
            holder.convdate.setTypeface(Typeface.DEFAULT);
            holder.lastmessage.setTypeface(Typeface.DEFAULT);


            holder.name.setTextColor(context.getResources().getColor(R.color.text_color));
            holder.convdate.setTextColor(context.getResources().getColor(R.color.text_color));
            holder.lastmessage.setTextColor(context.getResources().getColor(R.color.text_color));
            holder.unread_count.startAnimation(AnimationUtils.loadAnimation(context, com.onesignal.R.anim.onesignal_fade_out));
            holder.unread_count.setVisibility(View.GONE);
        }

        // The cache file name is the text after the last slash of the thumbnail, so a thumbnail
        // ending in /pics/a1.jpg is looked up as a1.jpg in the app cache directory; a null
        // thumbnail throws here.
        String[] imageparams = currentthread.getThumbnail().split("/");
        String filename = imageparams[imageparams.length - 1];
        File cacheimage = new File(context.getCacheDir(), filename);
        if (cacheimage.exists()) {
            Bitmap decodedBytes = BitmapFactory.decodeFile(cacheimage.getAbsolutePath());
            holder.imageprofile.setImageBitmap(decodedBytes);
        } else {
            holder.imageprofile.setImageResource(R.drawable.avatar);
            listener.updateProfileTask(currentthread, position);
        }

        // Called on every bind, whether or not the image was cached.
        listener.updateUserTask(currentthread, position);
        // The badge shows only when metadata exists and marks the flag.
        if (currentthread.getOtherUserMetadata() != null && currentthread.getOtherUserMetadata().isLivHouseDoctor()) {
            holder.livHouseDoctor.setVisibility(View.VISIBLE);
        } else {
            holder.livHouseDoctor.setVisibility(View.GONE);
        }

        // The listener is set again on each bind; the intent builds the name as last name then
        // first name and fixes the email extra to N/A.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(context, SessionChat.class);
                intent1.putExtra("name", currentthread.getOtherUserLastname() + " " + currentthread.getOtherUserFirstName());
                intent1.putExtra("firstname", currentthread.getOtherUserFirstName());
                intent1.putExtra("lastname", currentthread.getOtherUserLastname());
                intent1.putExtra("servid", currentthread.getOtherUserId());
                intent1.putExtra("username", currentthread.getOtherUserUserName());
                intent1.putExtra("profilepix", currentthread.getOtherUserProfilePix());
                intent1.putExtra("rolename", currentthread.getOtherUserRole());
                intent1.putExtra("email", "N/A");
                intent1.putExtra("thumbnail", currentthread.getThumbnail());
                intent1.putExtra("coin_cost", currentthread.getCoinCost());
                intent1.putExtra("field", currentthread.getField());
                intent1.putExtra("meta_data", currentthread.getOtherUserMetadata());
                intent1.putExtra("livhouse_doctor", (currentthread.getOtherUserMetadata() != null) && currentthread.getOtherUserMetadata().isLivHouseDoctor());
                context.startActivity(intent1);
            }
        });

    }

    @Override
    public int getItemCount() {
        return threads.size();
    }

    /**
     * Replaces the list reference instead of copying into it, so later changes go to the list
     * passed here.
     */
    public void updatedata(List<SessionThreadModel> _threads) {
        this.threads = _threads;
        notifyDataSetChanged();
    }

    /**
     * Matches threads by other user id: a match is removed from its place and the new thread put
     * at the top with a full redraw, while an unmatched thread is inserted at the top. The loop
     * returns right after changing the list, so iteration never resumes over the changed list.
     */
    public void updatedataitem(SessionThreadModel sessionThreadModel) {
        if (sessionThreadModel != null) {

            int pos = 0;
            for (SessionThreadModel threadModel : threads) {
                if (sessionThreadModel.getOtherUserId() == threadModel.getOtherUserId()) {
                    threads.remove(pos);
                    threads.add(0, sessionThreadModel);
                    notifyDataSetChanged();
                    return;
                }
                pos++;
            }
            threads.add(0, sessionThreadModel);
            notifyItemInserted(0);
        }
    }

    /**
     * Copies name, picture, coin cost, thumbnail and metadata into the first thread with the same
     * other user id that is not equal to the given one, then redraws only that row; the existing
     * object stays in the list, and nothing changes when no such thread exists.
     */
    public void update(SessionThreadModel sessionThreadModel) {
        if (sessionThreadModel != null) {

            int pos = 0;
            for (SessionThreadModel threadModel : threads) {
                if ((sessionThreadModel.getOtherUserId() == threadModel.getOtherUserId()) && (!sessionThreadModel.equals(threadModel))) {
                    threadModel.setOtherUserFirstName(sessionThreadModel.getOtherUserFirstName());
                    threadModel.setOtherUserLastname(sessionThreadModel.getOtherUserLastname());
                    threadModel.setOtherUserProfilePix(sessionThreadModel.getOtherUserProfilePix());
                    threadModel.setCoinCost(sessionThreadModel.getCoinCost());
                    threadModel.setThumbnail(sessionThreadModel.getThumbnail());
                    threadModel.setOtherUserMetadata(sessionThreadModel.getOtherUserMetadata());

                    notifyItemChanged(pos);

                    return;
                }
                pos++;
            }
        }
    }

    /**
     * Views of one session row, looked up once when the holder is created.
     */
    public class SessionListViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView lastmessage;
        private TextView convdate;
        private ImageView imageprofile;
        private TextView unread_count;
        private ProgressBar loading;
        private TextView tryagain;
        private RelativeLayout container;
        private ImageView livHouseDoctor;

        public SessionListViewHolder(View itemView) {
            super(itemView);
            this.name = (TextView) itemView.findViewById(R.id.tv_session_list_name);
            this.lastmessage = (TextView) itemView.findViewById(R.id.tv_session_list_lastmsg);
            this.convdate = (TextView) itemView.findViewById(R.id.tv_session_list_conv_date);
            this.imageprofile = (ImageView) itemView.findViewById(R.id.iv_session_list_profile);
            this.loading = (ProgressBar) itemView.findViewById(R.id.prog_session_list_img_load);
            this.tryagain = (TextView) itemView.findViewById(R.id.tv_session_list_tryagain);
            this.unread_count = (TextView) itemView.findViewById(R.id.tv_session_list_unread);
            this.container = (RelativeLayout) itemView.findViewById(R.id.grid_container);
            this.livHouseDoctor = itemView.findViewById(R.id.livhouse_status);
        }
    }
}

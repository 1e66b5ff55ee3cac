/*
 * Shows a list of chat session threads for picking a share target, and reports the tapped thread
 * to an OnShareClickListener. Each row shows the other user's name, the formatted last-update
 * date, the last message and a profile thumbnail read from the app cache directory, with an avatar
 * drawable when no cached file exists. The adapter keeps the caller's list itself, and its add,
 * replace and update methods change that list and then notify the RecyclerView. A nested AsyncTask
 * can refresh a bound row from the server through the SessionController created in the
 * constructor.
 */
package com.jalteno.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.controllers.SessionController;
import com.jalteno.interfaces.OnShareClickListener;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.models.UserModel;
import com.jalteno.tasks.DownloadProfileTask2;
import com.jalteno.utils.DateUtils;
import com.jalteno.views2.SessionChat;

import java.io.File;
import java.util.List;

public class share_listDataAdapter extends RecyclerView.Adapter<share_listDataAdapter.share_listViewHolder> {
    private List<SessionThreadModel> threads;
    private Context context;
    private SessionController controller;
    private OnShareClickListener listener;

    /**
     * Appends to the end of the held list and redraws every row rather than only the new one.
     */
    public void addItem(SessionThreadModel sessionThreadModel) {
        this.threads.add(sessionThreadModel);
        notifyDataSetChanged();
    }

    /**
     * The list is kept by reference, not copied, so later adds and removes here also change the
     * list the caller passed in.
     */
    public share_listDataAdapter(Context context, List<SessionThreadModel> threads, OnShareClickListener listener) {
        this.context = context;
        this.threads = threads;
        this.controller = new SessionController(context);
        this.listener = listener;
    }

    @Override
    public share_listDataAdapter.share_listViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_row, parent, false);
        return new share_listDataAdapter.share_listViewHolder(v);
    }

    @Override
    public void onBindViewHolder(share_listDataAdapter.share_listViewHolder holder, int position) {
        // The thread is read once at bind time and captured by the click handler below.
        SessionThreadModel currentthread = threads.get(position);

        // The row title has the form "Lastname Firstname(username)", with no space before the
        // parenthesis.
        holder.name.setText(String.format("%s %s(%s)", currentthread.getOtherUserLastname(), currentthread.getOtherUserFirstName(), currentthread.getOtherUserUserName()));
        holder.convdate.setText(DateUtils.getformatteddate(currentthread.getDateUpdated()));
        holder.lastmessage.setText(currentthread.getLastMessage());
        // Only the last path segment of the thumbnail is used as the cache file name, so
        // "a/b/pic.jpg" looks for "pic.jpg" in the cache directory; getThumbnail must return a
        // non-null string here.
        String[] tempsplit = currentthread.getThumbnail().split("/");
        String serverimageithumb = tempsplit[tempsplit.length - 1];
        File file = new File(context.getCacheDir(), serverimageithumb);
        // With no cached file the placeholder avatar is shown; when the file is present it is
        // decoded on the UI thread during binding.
        if (!file.exists()) {
            holder.imageprofile.setImageResource(R.drawable.avatar);
        } else {
            holder.imageprofile.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is read when the tap happens, so it reflects moves made after
                // binding, while the model passed along is the one captured at bind time.
                listener.share(holder.getAdapterPosition(), currentthread);
            }
        });
    }


    @Override
    public int getItemCount() {
        return this.threads.size();
    }

    /**
     * Replaces the held list with the given one and redraws all rows; the new list is then the one
     * that later calls change.
     */
    public void updatedata(List<SessionThreadModel> criticlist) {
        this.threads = criticlist;
        notifyDataSetChanged();
    }

    /**
     * Moves a thread whose other-user id is already listed to the top, or appends it. Example: a
     * match at index 3 is removed and reinserted at 0, so old items 0 to 2 each shift down by one,
     * which is why the whole list is refreshed; a new thread only needs the single insert notice
     * at the last index.
     */
    public void updatedataitem(SessionThreadModel userthreadModel) {
        int pos = 0;
        boolean found = false;
        for (SessionThreadModel utm : this.threads) {
            if (userthreadModel.getOtherUserId() == utm.getOtherUserId()) {
                //found
                found = true;
                break;
            }
            pos += 1;

        }
        if (found) {
            this.threads.remove(pos);
            this.threads.add(0, userthreadModel);
            notifyDataSetChanged();
        } else {
            this.threads.add(userthreadModel);
            notifyItemInserted(this.threads.size() - 1);
        }
    }

    /**
     * Copies name, profile picture and thumbnail from the given thread into the stored one with
     * the same other-user id, in place, so its position does not change. When the two models are
     * equal by equals, nothing is copied and the scan continues; pos tracks the index of the entry
     * being checked and drives the single-row refresh.
     */
    public void update(SessionThreadModel threadmodel) {
        int pos = 0;
        for (SessionThreadModel utm : this.threads) {
            if (threadmodel.getOtherUserId() == utm.getOtherUserId()) {
                //found
                if (!threadmodel.equals(utm)) {
                    utm.setOtherUserFirstName(threadmodel.getOtherUserFirstName());
                    utm.setOtherUserLastname(threadmodel.getOtherUserLastname());
                    utm.setOtherUserProfilePix(threadmodel.getOtherUserProfilePix());
                    utm.setThumbnail(threadmodel.getThumbnail());
                    notifyItemChanged(pos);
                    break;
                }
            }
            pos += 1;
        }
    }

    /**
     * Holds the views of one session_row layout, looked up once when the holder is created and
     * reused on every bind.
     */
    public class share_listViewHolder extends RecyclerView.ViewHolder {
        private TextView name, lastmessage, convdate,  tryagain;
        private ImageView imageprofile;
        private ProgressBar loading;
        private GridLayout container;

        public share_listViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_session_list_name);
            lastmessage = itemView.findViewById(R.id.tv_session_list_lastmsg);
            convdate = itemView.findViewById(R.id.tv_session_list_conv_date);
            imageprofile = itemView.findViewById(R.id.iv_session_list_profile);
            loading = itemView.findViewById(R.id.prog_session_list_img_load);
            tryagain = itemView.findViewById(R.id.tv_session_list_tryagain);
            container = itemView.findViewById(R.id.grid_container);
        }
    }

        /**
         * Fetches fresh user data for one row off the UI thread and applies it to the holder it
         * was built with.
         */
        private class UpdateUserTask extends AsyncTask<Integer, Void, UserModel> {
            private share_listDataAdapter.share_listViewHolder holder;

            public UpdateUserTask(share_listDataAdapter.share_listViewHolder holder) {
                this.holder = holder;
            }

            @Override
            protected UserModel doInBackground(Integer... integers) {
                // The first Integer passed to execute is handed to the controller; the result may
                // be null, which onPostExecute checks.
                return controller.updateUserThread(integers[0]);
            }

            @Override
            protected void onPostExecute(UserModel userModel) {
                super.onPostExecute(userModel);
                // Skips all view updates when the owning activity is finishing, since its views
                // are being torn down.
                if (context instanceof Activity) {
                    if (((Activity) context).isFinishing()) { //check if the activity is dead or alive
                        return;
                    }
                }
                if (userModel != null) {
                    //update
                    holder.name.setText(String.format("%s %s(%s)", userModel.getLastname(), userModel.getFirstname(), userModel.getUsername()));
                    // Starts a separate download task that loads the new thumbnail into this row's
                    // image view.
                    DownloadProfileTask2 task2 = new DownloadProfileTask2(holder.imageprofile, userModel.getThumbnail(), context);
                    task2.execute();
                    // Replaces the share click handler on this row with one that opens SessionChat
                    // for the fetched user.
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, SessionChat.class);
                            intent.putExtra("name", userModel.getLastname() + " " + userModel.getFirstname());
                            intent.putExtra("firstname", userModel.getFirstname());
                            intent.putExtra("lastname", userModel.getLastname());
                            intent.putExtra("servid", userModel.getServerid());
                            intent.putExtra("username", userModel.getUsername());
                            intent.putExtra("rolename", userModel.getRolename());
                            intent.putExtra("profilepix", userModel.getProfilepix());
                            // The email extra is always the literal "N/A", not the user's address.
                            intent.putExtra("email", "N/A");
                            context.startActivity(intent);
                        }
                    });



            }
        }
    }
}

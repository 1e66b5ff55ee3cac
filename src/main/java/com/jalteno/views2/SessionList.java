/*
 * Shows the user's chat sessions in a RecyclerView, reading them from local storage first and
 * fetching from the server only when none are stored. A SessionController bound to the account
 * user does all data work. If no user was passed in, the user is loaded on a background thread,
 * then the controller is rebuilt and the list loaded. Each background step runs on a single-thread
 * executor and posts its result back to the main thread, where it is dropped if the fragment is
 * being removed. Broadcasts refresh single rows, and the adapter calls back through
 * OnSessionThreadListener to refresh a thread or cache its thumbnail.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalteno.R;
import com.jalteno.adapter.SessionListDataAdapter2;
import com.jalteno.controllers.AccountController;
import com.jalteno.controllers.SessionController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.OnSessionThreadListener;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.EventUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class SessionList extends BaseViewFragment implements OnSessionThreadListener {

    /**
     * Created only once a non-empty list has been loaded; the broadcast handlers and background
     * tasks call it, so they rely on a list having been shown.
     */
    SessionListDataAdapter2 dataAdapter;
    private RecyclerView recyclerView;
    private SessionController controller;
    private TextView empty;
    Button retryButton;
    /**
     * Either given through the constructor or loaded in loadOfflineAccountUser; onResume reloads
     * only once it is set.
     */
    private UserModel accountUser;
    private ShimmerFrameLayout shimmerFrameLayout;
    private RecyclerView.LayoutManager layoutManager;


    /**
     * Passing the user skips the background account lookup in onCreateView.
     */
    public SessionList(UserModel mUserModel) {
        accountUser = mUserModel;
    }

    /**
     * Leaves accountUser null, which sends onCreateView through loadOfflineAccountUser.
     */
    public SessionList() {

    }

    /**
     * The message-sent branch reads the guid and send time but changes nothing on screen. The
     * new-message branch fetches the thread by convid and refreshes its row via updatedataitem.
     * The session-list branch fetches by user_id and calls update. A thread that is not found is
     * ignored.
     */
    @Override
    protected void onBroadcastReceive(Context ctx, Intent intent) {
        if (intent.getAction().equalsIgnoreCase("safdasfasdf_messagesent")) {

            String uuid_m = intent.getExtras().getString("msgguid");

            long date_sent = intent.getExtras().getLong("datesent");
        } else if (intent.getAction().equalsIgnoreCase("dsafrdad_newmessage")) {

            long servid = intent.getExtras().getLong("servid");
            // convid defaults to 0 when the extra is absent.
            long convid = intent.getExtras().getLong("convid", 0);


            controller.getmessageserverid(servid);

            SessionThreadModel sthr = controller.getsessionthread(convid);
            if (sthr != null) {
                dataAdapter.updatedataitem(sthr);
            }
        } else if (intent.getAction().equalsIgnoreCase(DatabaseConstants.intent_filter_update_session_list)) {
            int user_id = intent.getExtras().getInt("user_id");
            SessionThreadModel subscription = controller.getsessionthread(user_id);
            if (subscription != null) {
                dataAdapter.update(subscription);
            }
        }
    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {
        // Four actions are registered, but onBroadcastReceive has branches for only three of them,
        // so the message-failed action passes through without effect.
        filter.addAction("safdasfasdf_messagesent");
        filter.addAction("sdafsdafsad_messagefailed");
        filter.addAction("dsafrdad_newmessage");
        filter.addAction(DatabaseConstants.intent_filter_update_session_list);
    }

    @Override
    public void onResume() {
        // Reloads without the shimmer so that coming back to the screen refreshes quietly. It is
        // skipped while the user is still loading, because the load started by onCreateView covers
        // that case.
        super.onResume();
        if (accountUser != null) loadOfflineConversations(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_list2, container, false);
        // A controller is built even when accountUser is null; loadOfflineAccountUser replaces it
        // once the user is known.
        controller = new SessionController(getContext(), accountUser);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_session_list);
        empty = (TextView) view.findViewById(R.id.tv_message);
        shimmerFrameLayout = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_result);
        retryButton = (Button) view.findViewById(R.id.button_retry);
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.buttom_nav_chat_session);
        // With a user already known, the list loads with the shimmer shown.
        if (accountUser == null) loadOfflineAccountUser();
        else loadOfflineConversations(true);

        EventUtils.logGenericActivity(getContext(),"Sess_List");

        return view;
    }

    private void loadOfflineAccountUser() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // getContext() is read on the worker thread; fields are assigned only after the
            // isRemoving check on the main thread.
            UserModel user = new AccountController(getContext()).getUser();
            handler.post(() -> {
                if (isRemoving()) return;
                accountUser = user;
                controller = new SessionController(getContext(), accountUser);
                loadOfflineConversations(true);
            });
        });
        executor.shutdown();
    }

    @Override
    public void updateProfileTask(SessionThreadModel la, int position) {

        new UpdateProfileTask(la, position).execute();
    }

    /**
     * Reads stored threads off the main thread. An empty result falls through to a server refresh;
     * otherwise a new adapter and a vertical LinearLayoutManager replace the current ones.
     */
    private void loadOfflineConversations(boolean isShowShimmer) {
        if (isShowShimmer) {
            shimmerFrameLayout.startShimmer();
            shimmerFrameLayout.setVisibility(View.VISIBLE);
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            List<SessionThreadModel> sessionList = controller.getthreads();
            handler.post(() -> {
                // A null context means the fragment is detached, so no views are touched.
                if (isRemoving() || getContext() == null) return;
                // The shimmer keeps running here and updateConversationTask takes over, starting
                // it again and stopping it when the server reply arrives.
                if (sessionList.isEmpty()) {
                    updateConversationTask();
                } else {
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                    dataAdapter = new SessionListDataAdapter2(getContext(), sessionList, this);
                    recyclerView.setAdapter(dataAdapter);
                    layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setHasFixedSize(false);
                }
            });
        });
        executor.shutdown();
    }


    /**
     * Asks the server for conversations through the controller. A null arm means the call failed
     * and a retry button appears. A true status re-reads the local threads and shows either the
     * empty message or the list. A false status only hides the shimmer.
     */
    private void updateConversationTask() {
        shimmerFrameLayout.startShimmer();
        shimmerFrameLayout.setVisibility(View.VISIBLE);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            final ActionResponseModel arm = controller.updateconversations();
            handler.post(() -> {
                if (isRemoving() || getContext() == null) return;
                shimmerFrameLayout.stopShimmer();
                shimmerFrameLayout.setVisibility(View.GONE);
                if (arm != null) {
                    if (arm.isStatus()) {
                        // The threads are re-read from the controller on the main thread here.
                        List<SessionThreadModel> sessionList = controller.getthreads();
                        if (sessionList.size() == 0) {
                            empty.setVisibility(View.VISIBLE);
                            empty.setText(R.string.no_consultation_message);
                        } else {
                            dataAdapter = new SessionListDataAdapter2(getContext(), sessionList, this);
                            recyclerView.setAdapter(dataAdapter);
                            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                            recyclerView.setLayoutManager(layoutManager);
                        }
                    }
                } else {
                    displayToast(getString(R.string.could_not_update_conversations_check_internet));
                    retryButton.setVisibility(View.VISIBLE);
                    // Each failure sets a fresh listener; a retry hides the button and runs the
                    // whole update again, shimmer included.
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            retryButton.setVisibility(View.GONE);
                            updateConversationTask();
                        }
                    });
                }
            });
        });
        executor.shutdown();
    }

    @Override
    public void updateUserTask(SessionThreadModel la, int position) {
        updateThread(la, position);
    }

    /**
     * Refetches the other user's thread by id and touches the adapter only when the result differs
     * from the row's model according to equals, so unchanged rows are not rebound.
     */
    private void updateThread(SessionThreadModel la, int position) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            SessionThreadModel sessionThread = controller.updateSessionThread(la.getOtherUserId());
            handler.post(() -> {
                if (isRemoving()) return;
                if (sessionThread != null) {
                    if (!sessionThread.equals(la)) {
                        dataAdapter.update(sessionThread);
                    }
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Caches a thread's thumbnail in the cache folder under the last path segment of its URL.
     * Returns true when a file was newly written and false when it already existed or the attempt
     * failed.
     */
    private class UpdateProfileTask extends AsyncTask<Void, Void, Boolean> {

        private SessionThreadModel sthr;
        private int position;

        public UpdateProfileTask(SessionThreadModel sthr, int position) {
            this.sthr = sthr;
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String url = sthr.getThumbnail();
                // For a URL ending in /img/u42.png the cache file is u42.png, so two threads whose
                // URLs share the last segment share one file.
                String[] split = url.split("/");
                String filename = split[split.length - 1];
                File destinationFile = new File(getContext().getCacheDir(), filename);
                // An existing file counts as cached and skips the download, so a changed image
                // under the same name is not fetched again.
                if (!destinationFile.exists()) {

                    InputStream is = new URL(url).openStream();
                    try {
                        destinationFile.createNewFile();

                        FileOutputStream fos = new FileOutputStream(destinationFile);
                        try {
                            IOUtils.copy(is, fos);
                        } finally {
                            fos.close();
                        }
                    } catch (Exception e) {
                        // A partial file is deleted before rethrowing, so the exists check does
                        // not treat it as cached next time.
                        destinationFile.delete();
                        throw e;
                    } finally {
                        is.close();
                    }
                    return true;
                } else {
                    return false;
                }
            } catch (FileNotFoundException exception) {
                // Reached when the server reports the image as not found, which openStream raises
                // as FileNotFoundException, or when the file cannot be opened for writing. The
                // bundled avatar is then written as a PNG under the same name, so later checks
                // find a file.
                try {
                    String[] urlSplit = sthr.getThumbnail().split("/");
                    String filename = urlSplit[urlSplit.length - 1];
                    File destinationFile = new File(getContext().getCacheDir(), filename);
                    if (!destinationFile.exists()) {
                        boolean isCreated = destinationFile.createNewFile();
                        if (isCreated) {
                            Bitmap x = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
                            FileOutputStream fos = new FileOutputStream(destinationFile);
                            try {
                                x.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            } finally {
                                fos.close();
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            } catch (Exception e) {
                // Any other failure, such as a network error, returns false and leaves the row as
                // it is.
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isUpdated) {
            super.onPostExecute(isUpdated);
            // Skips the row refresh if the fragment is being removed.
            if (isRemoving()) return;
            if (isUpdated) {
                // The row for sthr is rebound only when a new file was written.
                dataAdapter.update(sthr);
            }

        }
    }
}

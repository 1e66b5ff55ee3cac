/*
 * Shows the account's stored notifications in a list and redraws it once a minute. The list is
 * fetched through AccountController on a worker thread, then doCreate on the main thread binds it
 * to the adapter, shows the no_data image when the list is empty, wires the back button and starts
 * the timer. The timer re-posts itself every 60000 ms until onDestroy removes it from the handler.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.adapter.NotificationsDataAdapter2;
import com.jalteno.controllers.AccountController;
import com.jalteno.models.NotificationModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Notifications extends BaseLivActivity {
    private NotificationsDataAdapter2 dataAdapter;
    private Handler handler;
    /**
     * Filled on the worker thread before doCreate is posted; doCreate then reads it on the main
     * thread.
     */
    private List<NotificationModel> allnotifications;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications2);
        loadOfflineAccountUser();

    }

    private void doCreate(){

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycleView);
        ImageView no_data = (ImageView) findViewById(R.id.no_data);
        // The placeholder is only ever made visible, never hidden again, since the list is not
        // fetched again on this screen.
        if(allnotifications.isEmpty()){
            no_data.setVisibility(View.VISIBLE);
        }
        dataAdapter = new NotificationsDataAdapter2(allnotifications, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(dataAdapter);
        recyclerView.setHasFixedSize(false);

        // This handler takes no looper argument, so it binds to the current thread's looper;
        // doCreate runs on the main thread, so the timer also runs there.
        handler = new Handler();
        handler.postDelayed(runnable, 60000);
        EventUtils.logGenericActivity(this, "Notifications");
        loadMenuCallBacks();
    }

    /**
     * Left empty: this screen takes no action on the service connection, the broadcast filter or
     * incoming broadcasts.
     */
    @Override
    protected void onServiceConnected(dermservice service) {

    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {

    }

    private void loadOfflineAccountUser(){
        ExecutorService executor  = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(  ()  ->  {
            AccountController controller = new AccountController(this);
            allnotifications = controller.getallnotifications();
            handler.post(  ()  -> {
                if (isFinishing()) return;
                doCreate();
            });
        });
        executor.shutdown();
    }
    @Override
    protected void onDestroy() {
        // handler is still null if the activity is destroyed before doCreate runs; otherwise
        // removing runnable keeps the timer from firing on a destroyed screen.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        super.onDestroy();
    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    private void loadMenuCallBacks() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.notifications);
        ImageView btnBack = (ImageView) findViewById(R.id.back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    /**
     * The runnable re-posts itself, so the single postDelayed in doCreate starts a chain that only
     * onDestroy breaks; notifyDataSetChanged redraws the current list without fetching new data.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Refresh the list, then schedule the next refresh in a minute.
            dataAdapter.notifyDataSetChanged();
            handler.postDelayed(this, 60000);
        }
    };
}

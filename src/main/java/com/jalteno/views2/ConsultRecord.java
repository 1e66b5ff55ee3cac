/*
 * Lists the user's consultation records, showing locally stored entries first and replacing them
 * with the online list when it arrives. onCreate binds the views and calls
 * getOfflineConsultRecord. That method builds a SessionController and reads offline data on a
 * background thread, then on the main thread shows it and starts getOnlineConsultationRecords with
 * the same controller. The shimmer placeholder remains until a non-empty offline list or the
 * online response, whichever comes first, and results are dropped if the activity is finishing.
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

import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalteno.R;
import com.jalteno.adapter.ConsultRecordDataAdapter2;
import com.jalteno.controllers.SessionController;
import com.jalteno.services.dermservice;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Consultation Record
 */
public class ConsultRecord extends BaseLivActivity {

    RecyclerView recyclerView;
    ConsultRecordDataAdapter2 recordsDataAdapter2;
    /**
     * Assigned inside the offline background task; the online load reads it, which works because
     * that load is only started from the offline task's posted callback.
     */
    SessionController controller;
    private TextView coinTextView;
    private TextView titleTextView;
    private ShimmerFrameLayout shimmerLayout;

    /**
     * Required by BaseLivActivity; this screen needs no service or broadcast handling, so these
     * hooks are empty.
     */
    @Override
    protected void onServiceConnected(dermservice service) {
        // Don't do anything
    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {
        // Do nothing
    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {
        // Do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_records2);

        recyclerView = findViewById(R.id.table_coin_records);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        coinTextView = findViewById(R.id.txt_coin_count);
        titleTextView = findViewById(R.id.tv_title);
        shimmerLayout = findViewById(R.id.shimmer_content);

        titleTextView.setText(R.string.nav_consult_records);
        ImageView btnBack = findViewById(R.id.back);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        getOfflineConsultRecord();

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }


    /**
     * Puts the list behind a running shimmer before the background read, so no stale or empty
     * table shows while loading.
     */
    private void getOfflineConsultRecord(){
        shimmerLayout.startShimmer();
        shimmerLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        // One executor per load; shutdown lets the single queued task run to completion and then
        // lets the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            controller = new SessionController(this);
            List offlineConsult = controller.getOfflineConsult();

            handler.post(() -> {
                if (isFinishing()) {
                    return;
                }
                if (offlineConsult != null) {
                    // With an empty offline list the shimmer keeps running and the empty adapter
                    // sits hidden until the online call finishes.
                    if (!offlineConsult.isEmpty()){
                        shimmerLayout.stopShimmer();
                        shimmerLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    recordsDataAdapter2 = new ConsultRecordDataAdapter2(offlineConsult, this);
                    recyclerView.setAdapter(recordsDataAdapter2);
                }
                // Called only after the offline result is handled, so controller is guaranteed to
                // be set and the online list replaces the offline one rather than racing it.
                getOnlineConsultationRecords();
            });
        });
        executor.shutdown();

    }


    private void getOnlineConsultationRecords(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            // Reuses the controller built by the offline step instead of creating a new one.
            List onlineConsultations = controller.getOnlineConsultations();

            handler.post(() -> {
                if (isFinishing()) {
                    return;
                }
                // A null response leaves the offline adapter in place; the shimmer is stopped and
                // the list revealed regardless.
                if(onlineConsultations != null){
                    recordsDataAdapter2 = new ConsultRecordDataAdapter2(onlineConsultations, this);
                    recyclerView.setAdapter(recordsDataAdapter2);
                }
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            });
        });
        executor.shutdown();
    }
}

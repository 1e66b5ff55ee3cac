/*
 * Shows the user's transfer list, first from cached records and then from a fresh fetch. onCreate
 * puts up a shimmer placeholder and calls loadOfflineTransfers. That method builds the
 * TransferController and reads cached records on a one-off worker thread, then posts back to the
 * main thread to create the adapter. From that same posted block it starts loadOnlineTransfers,
 * which reuses the controller and adapter and swaps in the fetched records. The order matters: the
 * online step relies on the controller and adapter that the offline step set up.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalteno.R;
import com.jalteno.adapter.TransferDataAdapter;
import com.jalteno.controllers.TransferController;
import com.jalteno.models.PaginatedListModel;
import com.jalteno.models.TransferModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Transfers extends BaseLivActivity {

    TextView noDataMessage;
    RecyclerView recyclerView;
    Button retryButton;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Set to true when a background fetch starts and back to false on the main thread once its
     * result is posted.
     */
    private boolean loading = false;
    /**
     * Assigned on the offline worker thread; loadOnlineTransfers runs only after that assignment,
     * because it is started from the offline result callback.
     */
    private TransferController controller;
    private ImageView mLoading;
    private AnimationDrawable loadingAnimation;
    /**
     * Created once from the cached records; the online result replaces its contents through
     * updateModels rather than making a new adapter.
     */
    TransferDataAdapter recordsDataAdapter2;
    ShimmerFrameLayout shimmerFrameLayout;
    PaginatedListModel<TransferModel> paginatedListModel;
    private TextView titleTextView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfers2);
        shimmerFrameLayout = findViewById(R.id.shimmer_result);
        recyclerView = findViewById(R.id.table_coin_records);
        noDataMessage = findViewById(R.id.no_data);
        mLoading = findViewById(R.id.loading);
        mLoading.setBackgroundResource(R.drawable.loading_infinite);
        // The cast needs the loading_infinite resource to be an animation drawable, since
        // getBackground returns the drawable set just above.
        loadingAnimation = (AnimationDrawable) mLoading.getBackground();
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        retryButton = findViewById(R.id.retry_button);
        titleTextView = findViewById(R.id.tv_title);
        titleTextView.setText(R.string.nav_request);
        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Starts the chain: cached load first, then the online load it triggers.
        loadOfflineTransfers();
        EventUtils.logGenericActivity(this, "About");

    }


    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }


    private void loadOnlineTransfers() {
        loading = true;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Shutting down inside the task stops the executor from taking new work while this
            // task still runs, so the thread ends after one fetch.
            executor.shutdown();
            List<TransferModel> records = controller.gettransfers();
            handler.post(() -> {
                loading = false;
                // Results that arrive after the activity began finishing are dropped, so no views
                // are touched.
                if (isFinishing()) {
                    // The activity is not in a state to receive the response
                    // just return;
                    return;
                }
                if (recordsDataAdapter2 != null) {
                    // An empty online result shows the no-transfers message, but the list is still
                    // updated (to empty) and the shimmer is still removed.
                    if (records.isEmpty()) {
                        noDataMessage.setText(R.string.no_transfers_message);
                        noDataMessage.setVisibility(View.VISIBLE);
                    }
                    recordsDataAdapter2.updateModels(records);
                    shimmerFrameLayout.stopShimmer();
                    recyclerView.setVisibility(View.VISIBLE);
                    shimmerFrameLayout.setVisibility(View.GONE);
                }
            });
        });
    }

    private void loadOfflineTransfers() {
        // Resets the screen to its loading state: shimmer visible and animating, list, retry
        // button and empty message hidden.
        recyclerView.setVisibility(View.GONE);
        shimmerFrameLayout.startShimmer();
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        noDataMessage.setVisibility(View.GONE);
        loading = true;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            executor.shutdown();
            controller = new TransferController(this);
            List<TransferModel> records = controller.getofflinetransfers();
            handler.post(() -> {
                loading = false;
                if (isFinishing()) {
                    // The activity is not in a state to receive the response
                    // just return;
                    return;
                }
                recordsDataAdapter2 = new TransferDataAdapter(records, this);
                recyclerView.setAdapter(recordsDataAdapter2);
                // With cached records the list is shown at once; with none the shimmer keeps
                // running until the online result arrives.
                if (!records.isEmpty()) {
                    shimmerFrameLayout.stopShimmer();
                    recyclerView.setVisibility(View.VISIBLE);
                    shimmerFrameLayout.setVisibility(View.GONE);
                }
                // Started from the main thread after the adapter is assigned, so the online
                // callback finds a non-null adapter to update.
                loadOnlineTransfers();
            });
        });
    }


    @Override
    protected void onServiceConnected(dermservice service) {

    }


}

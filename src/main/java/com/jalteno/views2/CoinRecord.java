/*
 * Shows the user's coin record history and coin balance, first from locally stored records and
 * then from records fetched online. onCreate binds the views and calls getOfflineCoinRecords. That
 * method reads the offline records and balance on a background thread and posts the results to the
 * main thread. Once the offline list is shown, it starts getOnlineCoinRecords, which reuses the
 * same CoinController. A shimmer placeholder covers the list until a non-empty offline list or the
 * online result arrives, and every main-thread update is dropped if the activity is finishing.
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
import com.jalteno.adapter.CoinRecordsDataAdapter2;
import com.jalteno.controllers.CoinController;
import com.jalteno.models.CoinRecordModel;
import com.jalteno.services.dermservice;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Coin Record History
 */
public class CoinRecord extends BaseLivActivity {
    RecyclerView recyclerView;
    CoinRecordsDataAdapter2 recordsDataAdapter2;
    /**
     * Holds the offline list after the first load and is then overwritten by the online result,
     * which may be null.
     */
    private List<CoinRecordModel> coinRecordModels;
    private TextView coinTextView;
    private ShimmerFrameLayout shimmerLayout;
    /**
     * Created on the background thread in getOfflineCoinRecords; getOnlineCoinRecords depends on
     * it being set, which holds because that method is only called from the offline task's posted
     * callback.
     */
    CoinController coinController;


    /**
     * BaseLivActivity requires these three hooks; this screen uses no service or broadcasts, so
     * they stay empty.
     */
    @Override
    protected void onServiceConnected(dermservice service) {
        // Don't do anything
    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {
        // Don't do anything
    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {
        // Don't do anything
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_record2);

        recyclerView = findViewById(R.id.table_coin_records);
        coinTextView = findViewById(R.id.txt_coin_count);
        shimmerLayout = findViewById(R.id.shimmer_result);
        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.nav_coin_record);
        ImageView btnBack = findViewById(R.id.back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        getOfflineCoinRecords();
    }

    /**
     * Hides the list behind a running shimmer, then reads cached records and balance off the main
     * thread and hands the UI work back through a main-looper Handler.
     */
    private void getOfflineCoinRecords(){
        shimmerLayout.startShimmer();
        shimmerLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        // A new single-thread executor per load; calling shutdown right after execute still lets
        // the submitted task finish, then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            coinController = new CoinController(this);
            coinRecordModels = coinController.getOfflineCoinRecords();

            handler.post(() -> {
                if (isFinishing()) {
                    return;
                }
                if (coinRecordModels != null) {
                    // An empty offline list leaves the shimmer running, so the user sees a
                    // placeholder instead of an empty table until the online result hides it.
                    if (!coinRecordModels.isEmpty()){
                        shimmerLayout.stopShimmer();
                        shimmerLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    recordsDataAdapter2 = new CoinRecordsDataAdapter2(coinRecordModels, this);
                    recyclerView.setAdapter(recordsDataAdapter2);
                }
                // Starting the online fetch from this main-thread callback ensures the offline
                // list is displayed first and coinController already exists.
                getOnlineCoinRecords();
            });

            // Runs after the records callback is posted, so the balance text may be set after the
            // list appears.
            int coinBalance = coinController.getCoinBalance();
            handler.post(() -> {
                if (isFinishing()) {
                    return;
                }
                coinTextView.setText(String.format(getString(R.string.coins), coinBalance));
            });
        });
        executor.shutdown();
    }

    private void getOnlineCoinRecords(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            List<CoinRecordModel> onlineCoinRecords = coinController.getOnlineCoinRecords();
            this.coinRecordModels = onlineCoinRecords;
            handler.post(() -> {
                if (isFinishing()) {
                    return;
                }
                // A null online result keeps the adapter from the offline step; the shimmer is
                // hidden and the list shown in either case.
                if(onlineCoinRecords != null){
                    recordsDataAdapter2 = new CoinRecordsDataAdapter2(onlineCoinRecords, this);
                    recyclerView.setAdapter(recordsDataAdapter2);
                }
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            });

            // The balance is read again after the online fetch so the text reflects any change it
            // brought.
            int coinBalance = coinController.getCoinBalance();
            handler.post(() -> {
                if (isFinishing()) {
                    return;
                }
                coinTextView.setText(String.format(getString(R.string.coins), coinBalance));
            });
        });
        executor.shutdown();
    }
}

/*
 * Shows the user's requests as a list that loads page by page. onCreate sets up the views and a
 * scroll listener, then asks for page 1. loadOnlineRequest fetches any page on a worker thread
 * through RequestController and applies it on the main thread. Page 1 swaps the shimmer
 * placeholder for a new adapter, or for an empty or no-connection message with a retry button,
 * while later pages append to that adapter behind a small spinner. The loading flag and the latest
 * paginatedListModel, whose position and hasnext drive the next fetch, are read and written only
 * on the main thread.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalteno.R;
import com.jalteno.adapter.RequestDataAdapter2;
import com.jalteno.controllers.RequestController;
import com.jalteno.models.PaginatedListModel;
import com.jalteno.models.RequestModel;
import com.jalteno.services.dermservice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Requests extends BaseLivActivity {

    /**
     * Holds only the most recently loaded page, not the whole list; its position plus one is the
     * next page to ask for.
     */
    PaginatedListModel<RequestModel> paginatedListModel;
    RecyclerView recyclerView;
    TextView noDataMessage;
    ShimmerFrameLayout shimmerFrameLayout;
    Button retryButton;
    /**
     * True while a fetch is in flight, so repeated scroll events at the bottom do not start
     * overlapping fetches.
     */
    private boolean loading = false;
    RequestController requestController;
    RequestDataAdapter2 recordsDataAdapter2;
    private LinearLayoutManager linearLayoutManager;
    private ImageView mLoading;
    private AnimationDrawable loadingAnimation;

    private TextView titleTextView;

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    @Override
    protected void onServiceConnected(dermservice permservice) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requests2);

        shimmerFrameLayout = findViewById(R.id.shimmer_result);
        recyclerView = findViewById(R.id.records);
        noDataMessage = findViewById(R.id.no_data);

        mLoading = findViewById(R.id.loading);
        mLoading.setBackgroundResource(R.drawable.loading_infinite);
        loadingAnimation = (AnimationDrawable) mLoading.getBackground();

        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        retryButton = findViewById(R.id.retry_button);
        titleTextView = findViewById(R.id.tv_title);
        titleTextView.setText(R.string.nav_request);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    int visibleItemCount = linearLayoutManager.getChildCount();
                    int totalItemCount = linearLayoutManager.getItemCount();
                    int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    // Fires when the last item is on screen. With 10 children visible, the first
                    // at position 40 and 50 items in all, 10 + 40 >= 50.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        // A null model means page 1 has not loaded yet, and hasnext false means
                        // there is nothing more to fetch.
                        if (!loading && paginatedListModel != null && paginatedListModel.isHasnext()) {
                            loadOnlineRequest(paginatedListModel.getPosition() + 1);
                        }
                    }
                }
            }
        });

        loadOnlineRequest(1);

        ImageView back = (ImageView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void showPaginationProgress(boolean show) {
        if(show)
        {
            mLoading.setVisibility(View.VISIBLE);
            loadingAnimation.start();
        } else {
            loadingAnimation.stop();
            mLoading.setVisibility(View.GONE);
        }
    }

    private void loadOnlineRequest(int startingPage)
    {
        if (startingPage == 1) {
            recyclerView.setVisibility(View.GONE);
            shimmerFrameLayout.startShimmer();
            shimmerFrameLayout.setVisibility(View.VISIBLE);

            retryButton.setVisibility(View.GONE);
            noDataMessage.setVisibility(View.GONE);
        } else {
            showPaginationProgress(true);
        }

        // Set on the main thread before the worker starts, and cleared at the top of the result
        // runnable even if the activity is closing.
        loading = true;

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        executorService.execute(()->{

            // A new controller replaces the field on each call; the adapter keeps the instance
            // from the page-1 load.
            requestController = new RequestController(this);
            PaginatedListModel<RequestModel> paginatedListModel = requestController.getRequestsV2(startingPage);

            mainThreadHandler.post(()-> {
                loading = false;

                if (isFinishing()) return;

                shimmerFrameLayout.stopShimmer();

                if (paginatedListModel != null)
                {
                    this.paginatedListModel = paginatedListModel;

                    if (startingPage == 1) {

                        recordsDataAdapter2 = new RequestDataAdapter2(this.paginatedListModel.getCollection(), this, requestController);
                        recyclerView.setAdapter(recordsDataAdapter2);
                        if (this.paginatedListModel.getCollection().isEmpty()) {
                            noDataMessage.setText(R.string.no_requests_message);
                            noDataMessage.setVisibility(View.VISIBLE);
                        }

                        recyclerView.setVisibility(View.VISIBLE);
                        shimmerFrameLayout.setVisibility(View.GONE);

                    } else {
                        // Later pages rely on the adapter created by page 1; addItems appends this
                        // page's collection.
                        recordsDataAdapter2.addItems(this.paginatedListModel.getCollection());

                        showPaginationProgress(false);
                    }
                } else {
                    // A failed page 1 offers a retry that reruns the full page-1 path, which hides
                    // the retry button and message again. A failed later page keeps the list as
                    // is, and paginatedListModel is not replaced. Because loading is already
                    // false, scrolling to the end asks for the same page again.
                    if (startingPage == 1) {
                        noDataMessage.setText(R.string.no_connection);
                        noDataMessage.setVisibility(View.VISIBLE);

                        retryButton.setVisibility(View.VISIBLE);
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadOnlineRequest(startingPage);
                            }
                        });
                    } else {
                        Toast.makeText(this, R.string.could_not_load_old_requests, Toast.LENGTH_LONG).show();
                        this.showPaginationProgress(false);
                    }
                }

            });
        });
        executorService.shutdown();

    }
}

/*
 * Shows the user's invoices in a list, loading them in two passes off the main thread. onCreate
 * binds the views and starts the first pass, which reads the stored user and getofflineinvoices,
 * shows that list if it has entries, then chains straight into the second pass. The second pass
 * calls getinvoices on the same SessionController and replaces the adapter with its result. It
 * shows a no-records message when that result is empty, or a network message with a retry button
 * when it is null. Retry reruns only the second pass.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalteno.R;
import com.jalteno.adapter.InvoiceRecordDataAdapter2;
import com.jalteno.controllers.SessionController;
import com.jalteno.interfaces.OnInvoiceRecordDataAdapter2Listener;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.UserModel;
import com.jalteno.services.dermservice;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InvoiceRecord extends BaseLivActivity implements OnInvoiceRecordDataAdapter2Listener {

    /**
     * Created on the first pass's worker thread and reused by getOnlineInvoices, so the second
     * pass and retry depend on the first pass having finished its background work.
     */
    SessionController sessionController;
    InvoiceRecordDataAdapter2 recordsDataAdapter2;
    RecyclerView recyclerView;
    private UserModel userModel;
    private ShimmerFrameLayout layoutShimmer;
    private TextView tvMessage;
    private Button retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invoice_records2);

        recyclerView = findViewById(R.id.table_coin_records);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        TextView title = findViewById(R.id.tv_title);
        tvMessage = findViewById(R.id.no_data);
        retryButton = findViewById(R.id.retry_button);
        title.setText(R.string.nav_invoices);

        layoutShimmer = findViewById(R.id.shimmer_content);

        ImageView bck = findViewById(R.id.back);
        bck.setOnClickListener(view -> finish());

        // Starts the load chain; getOnlineInvoices is never called directly from here because it
        // needs sessionController, which the first pass creates.
        getOfflineInvoices();
    }

    /**
     * Load and display offline invoices first.
     */
    private void getOfflineInvoices() {

        // The shimmer placeholder stays up until a pass has something to show. If the stored list
        // is empty, it keeps running through the second fetch.
        layoutShimmer.setVisibility(View.VISIBLE);
        layoutShimmer.startShimmer();
        recyclerView.setVisibility(View.GONE);

        // A fresh single-thread executor runs one job, and shutdown lets it finish and release its
        // thread. The Handler on the main looper brings the results back to the UI thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            sessionController = new SessionController(this);
            userModel = sessionController.getuser();

            List<InvoiceModel> onlineInvoices = sessionController.getofflineinvoices();

            handler.post(() -> {
                // Results can arrive after the screen was closed, so views are left alone once the
                // activity is finishing.
                if (isFinishing()) {
                    return;
                }

                if (!onlineInvoices.isEmpty()) {
                    layoutShimmer.setVisibility(View.GONE);
                    layoutShimmer.stopShimmer();
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // The adapter is set even for an empty list, so the RecyclerView always has one
                // before the second pass replaces it.
                recordsDataAdapter2 = new InvoiceRecordDataAdapter2(onlineInvoices, InvoiceRecord.this, userModel, this);
                recyclerView.setAdapter(recordsDataAdapter2);
                recyclerView.setLayoutManager(new LinearLayoutManager(InvoiceRecord.this));

                // Runs only after the first list is on screen, which keeps the two fetches in
                // order.
                getOnlineInvoices();
            });
        });
        executorService.shutdown();
    }

    /**
     * After loading offline invoices, fetch more invoices in the background.
     */
    private void getOnlineInvoices() {
        // Clears the message and retry button left by an earlier failed attempt, so a retry starts
        // from a blank state.
        retryButton.setVisibility(View.GONE);
        tvMessage.setVisibility(View.GONE);

        ExecutorService executorService1 = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService1.execute(() -> {
            List<InvoiceModel> offlineInvoices = sessionController.getinvoices();
            handler.post(() -> {
                if (isFinishing()) {
                    return;
                }

                layoutShimmer.stopShimmer();
                // A null result is treated as a failed fetch, while an empty list is a valid
                // answer that gets its own message.
                if (offlineInvoices != null) {

                    layoutShimmer.setVisibility(View.GONE);
                    recordsDataAdapter2 = new InvoiceRecordDataAdapter2(offlineInvoices, InvoiceRecord.this, userModel, this);
                    recyclerView.setAdapter(recordsDataAdapter2);

                    if (offlineInvoices.isEmpty()) {
                        tvMessage.setVisibility(View.VISIBLE);
                        tvMessage.setText(R.string.no_invoice_record);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                } else {
                    // On failure the first pass's list, if any, stays in place, and the message
                    // and button are shown beside it.
                    tvMessage.setText(R.string.could_not_load_invoice_check_network);
                    tvMessage.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);
                    // Each failure sets a new listener on the same button, replacing the previous
                    // one, so a tap still triggers one retry.
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getOnlineInvoices();
                        }
                    });
                }
            });
        });
        executorService1.shutdown();
    }

    @Override
    protected void onServiceConnected(dermservice service) {

    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {
    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {
    }

    /**
     * Opens the detail screen, passing only the invoice id under the "invoiceid" key.
     */
    @Override
    public void onInvoiceClicked(InvoiceModel invoiceModel) {
        Intent i2 = new Intent(this, ViewInvoice.class);
        i2.putExtra("invoiceid", invoiceModel.getInvid());
        startActivity(i2);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
    }
}

/*
 * Lists prescriptions, first from local storage and then from the server, with a shimmer
 * placeholder while nothing is ready. onCreate starts getOfflinePrescriptionRecords, whose
 * main-thread callback installs an adapter and then chains getOnlinePrescriptionRecords, which
 * replaces the adapter. The chain is required because the offline worker creates the
 * prescriptionController that the online worker uses. Tapping a row opens PrescriptionView for
 * that prescription's server id.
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
import com.jalteno.adapter.PrescriptionRecordDataAdapter;
import com.jalteno.controllers.PrescriptionController;
import com.jalteno.interfaces.OnPrescriptionAdapterListener;
import com.jalteno.models.PrescriptionModel;
import com.jalteno.services.dermservice;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrescriptionRecord extends BaseLivActivity implements OnPrescriptionAdapterListener {

    PrescriptionRecordDataAdapter recordsDataAdapter2;
    PrescriptionController prescriptionController;
    RecyclerView recyclerView;
    /**
     * Latest list, written on worker threads. The main-thread callbacks read it into locals.
     */
    private List<PrescriptionModel> prescriptionRecordModels;
    private ShimmerFrameLayout shimmerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription_records2);
        recyclerView = findViewById(R.id.table);
        shimmerLayout = findViewById(R.id.shimmer_result);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(R.string.nav_prescription_record);
        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        getOfflinePrescriptionRecords();
    }

    /**
     * The shimmer shows and the list hides first. A non-empty local list is revealed at once,
     * while an empty one keeps the shimmer until the server answers. A null local list installs no
     * adapter.
     */
    private void getOfflinePrescriptionRecords() {
        shimmerLayout.startShimmer();
        shimmerLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Background work here
            prescriptionController = new PrescriptionController(this);
            prescriptionRecordModels = prescriptionController.getOfflinePrescriptions();
            handler.post(() -> {
                if (isFinishing()) return;
                List<PrescriptionModel> prescriptionRecordModels_ = prescriptionRecordModels;
                if (prescriptionRecordModels_ != null) {
                    if (!prescriptionRecordModels_.isEmpty()) {
                        shimmerLayout.stopShimmer();
                        shimmerLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    recordsDataAdapter2 = new PrescriptionRecordDataAdapter(prescriptionRecordModels_, this, prescriptionController);
                    recyclerView.setAdapter(recordsDataAdapter2);
                }
                // The server fetch runs whatever the local result was, including null or empty.
                getOnlinePrescriptionRecords();
            });
        });
        executor.shutdown();
    }

    private void getOnlinePrescriptionRecords() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Background work here
            List<PrescriptionModel> prescriptionRecordModels_ = prescriptionRecordModels = prescriptionController.getOnlinePrescriptions();
            handler.post(() -> {
                if (isFinishing()) return;
                // A null server result keeps the local adapter. The shimmer is stopped either way,
                // so the list becomes visible even when it is empty or has no adapter.
                if (prescriptionRecordModels_ != null) {
                    recordsDataAdapter2 = new PrescriptionRecordDataAdapter(prescriptionRecordModels_, this, prescriptionController);
                    recyclerView.setAdapter(recordsDataAdapter2);
                }
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            });
        });
        executor.shutdown();
    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    @Override
    protected void onServiceConnected(dermservice derm) {

    }


    @Override
    public void onPrescriptionSelected(PrescriptionModel prescriptionModel) {
        // The "server_id" key matches the one PrescriptionView reads with getLongExtra.
        Intent intent = new Intent(this, PrescriptionView.class);
        intent.putExtra("server_id", prescriptionModel.getServerId());
        startActivity(intent);
        // The new screen slides up from the bottom.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
    }
}

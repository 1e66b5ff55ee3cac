/*
 * Shows one certification's details and a grid of its files. It first looks up a locally stored
 * copy by guid and then by server id, and draws that copy if it finds one. It then fetches the
 * server copy and redraws with it when the fetch returns one. A shimmer placeholder covers the
 * content until a local copy with files is shown or the online fetch finishes. The controller
 * created during the local load is reused by the online load, so the online load must not start
 * before it.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalteno.R;
import com.jalteno.adapter.CertificationFilesDataAdapter;
import com.jalteno.controllers.CertificationController;
import com.jalteno.models.CertificationModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ViewCertification extends BaseLivActivity {

    private TextView tv_name;
    private TextView tv_details;
    private RecyclerView recyclerView;
    private CertificationFilesDataAdapter adapter;
    private CertificationModel certificationModel;
    private CertificationController controller;
    private ProgressBar progressBar;
    private LinearLayout mainContent;
    /**
     * Placeholder shown in place of mainContent while loading. showLoading swaps the two so only
     * one is visible at a time.
     */
    private ShimmerFrameLayout shimmerContent;

    @Override
    protected void addBroadCastReceiverFilter(final IntentFilter filter) {
        //do nothing
    }

    @Override
    protected void onBroadcastReceive(final Context context, final Intent intent) {
        //do nothing
    }

    @Override
    protected void onServiceConnected(final dermservice service) {
        //do nothing
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_certification2);

        // guid may be null when the extra is absent. The lookup below then falls back to the
        // server id.
        final String guid = getIntent().getStringExtra("guid");
        // Boxed from a primitive getLongExtra result, so this value is never null, and it is 0
        // when the extra is missing.
        final Long serverId = getIntent().getLongExtra("serverid", 0);

        tv_name = findViewById(R.id.name);
        tv_details = findViewById(R.id.details);

        recyclerView = findViewById(R.id.gallery);
        recyclerView.setHasFixedSize(false);

        // Four columns of file thumbnails. Nested scrolling is turned off so the grid moves with
        // its parent layout instead of scrolling on its own.
        final GridLayoutManager viewManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(viewManager);
        recyclerView.setNestedScrollingEnabled(false);

        progressBar = findViewById(R.id.progress);
        mainContent = findViewById(R.id.main_content);
        shimmerContent = findViewById(R.id.shimmer_content);

        loadOfflineCertifications(guid, serverId);

        final ImageView fab = findViewById(R.id.back);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });

        final TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.view_certificate);
    }

    /**
     * true starts the shimmer and hides the content. false stops the shimmer and reveals the
     * content. Calling it with the same state twice just reapplies that state.
     */
    private void showLoading(boolean state){
        if(state){
            shimmerContent.startShimmer();
            shimmerContent.setVisibility(View.VISIBLE);
            mainContent.setVisibility(View.GONE);
        }else {
            shimmerContent.stopShimmer();
            shimmerContent.setVisibility(View.GONE);
            mainContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Local lookup on a worker thread, then drawing and the start of the online fetch on the main
     * thread.
     */
    private void loadOfflineCertifications(final String guid, final Long serverId) {
        showLoading(true);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // This assignment happens before the main-thread post, and loadOnlineCertifications is
            // only called from that post, so the online task always sees a controller.
            controller = new CertificationController(ViewCertification.this);

            certificationModel = controller.getOfflineCertificationGuid(guid);
            // The guid match wins. The server id is tried only when no local copy has that guid.
            if (certificationModel == null) {
                certificationModel = controller.getOfflineCertificationServerId(serverId);
            }

            handler.post(() -> {
                if (isFinishing()) return;

                if (certificationModel != null) {
                    // The adapter is created here, so refreshCertification below takes its
                    // setFiles branch instead of creating a second adapter.
                    adapter = new CertificationFilesDataAdapter(certificationModel.getFiles(), ViewCertification.this);
                    recyclerView.setAdapter(adapter);
                }

                refreshCertification();

                // With no local copy, or a copy with no files, the shimmer stays up until
                // loadOnlineCertifications hides it.
                if (certificationModel != null && !certificationModel.getFiles().isEmpty()) {
                    showLoading(false);
                }

                // This check always passes because serverId is a boxed non-null value, so the
                // online fetch runs every time, with 0 when no id was passed.
                if (serverId != null) {
                    loadOnlineCertifications(serverId);
                }

                if (certificationModel != null) {
                    EventUtils.logGenericActivity(ViewCertification.this, "View_Crt_" + certificationModel.getUser().getUsername());
                }
            });
        });
        executor.shutdown();

    }

    private void loadOnlineCertifications(final Long serverId) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Reuses the controller from the local load. A null result means the server returned
            // nothing for this id.
            CertificationModel certification = controller.getOnlineCertification(serverId);

            handler.post(() -> {
                if (isFinishing()) return;

                // A server copy replaces the local one. If the fetch returns null but a local copy
                // exists, the local copy stays on screen with no alert.
                if (certification != null) {
                    certificationModel = certification;
                    refreshCertification();
                } else if (certificationModel == null) {
                    final AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(ViewCertification.this);
                    // The dialog can't be cancelled, so the OK button, which finishes the
                    // activity, is the only way out.
                    alertDialogBuilderUserInput.setCancelable(false);
                    alertDialogBuilderUserInput.setIcon(R.mipmap.mainlogo);
                    alertDialogBuilderUserInput.setMessage(R.string.certification_may_have_been_deleted);
                    alertDialogBuilderUserInput.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogBox, final int id) {
                            finish();
                        }
                    });
                    alertDialogBuilderUserInput.show();
                }

                // Runs in every branch, so the content is revealed even when only the
                // deleted-certification alert is shown.
                showLoading(false);
            });
        });
        executor.shutdown();

    }

    /**
     * Does nothing when no model is loaded, leaving the screen as it was.
     */
    public void refreshCertification() {
        if (certificationModel != null) {
            setTitle(certificationModel.getName());

            tv_name.setVisibility(View.GONE);


            // The output is the name, then "Issuer: X", then the issued date, the expiry date and
            // the description, each separated by a blank line.
            tv_details.setText(String.format("%s \n\n%s: %s \n\n%s: %s \n\n%s: %s \n\n%s \n\n", certificationModel.getName(),
                    getString(R.string.issuer),
                    certificationModel.getIssuer(),
                    getString(R.string.dateissued),
                    certificationModel.getDateissued(),
                    getString(R.string.expirydate),
                    certificationModel.getExpirydate(),
                    certificationModel.getDescription()));

            // The adapter is created once; later refreshes only swap its file list.
            if (adapter == null) {
                adapter = new CertificationFilesDataAdapter(certificationModel.getFiles(), this);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setFiles(certificationModel.getFiles());
            }

        }
    }
}

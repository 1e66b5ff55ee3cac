/*
 * Shows a user's certifications in a two-column grid, and lets the signed-in user add new ones
 * when the list is their own. onCreate reads the user details from the intent, then a worker
 * thread builds the controller before doCreate runs on the main thread. The cached list is shown
 * first and then replaced by an online fetch, unless an upload is in progress. Upload broadcasts
 * refresh single items from the local store, and retries go through the bound service.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalteno.R;
import com.jalteno.adapter.CertificationsDataAdapter;
import com.jalteno.controllers.CertificationController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.OnCertificationsEventListeners;
import com.jalteno.models.CertificationModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also acts as the adapter's event listener, so the adapter's retry calls come back to this
 * activity.
 */
public class Certifications extends BaseLivActivity implements
        OnCertificationsEventListeners {

    private int userid;
    private Button tryAgain;
    private ProgressBar progress;
    private RecyclerView recyclerView;
    private ShimmerFrameLayout shimmerLayout;

    private ImageView addCerts;

    private String username, fullname, firstname, lastname, email, role, thumbnail;
    private boolean ismine = false;

    private CertificationsDataAdapter adapter;
    private CertificationController controller;

    private TextView titleTextView;



    /**
     * For an upload broadcast, it reloads that certification from the local store by its guid and
     * updates it in the adapter.
     */
    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

        if (DatabaseConstants.intent_filter_upload_certification
                .equalsIgnoreCase(intent.getAction())) {

            // Broadcasts can arrive before doCreate builds the adapter, so those are ignored.
            if (adapter == null) {
                return;
            }

            String guid = intent.getStringExtra("guid");

            CertificationModel qs = controller
                    .getOfflineCertificationGuid(guid);
            adapter.update(qs);


        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certifications2);

        // The value read here is replaced below by the servid extra.
        userid = getIntent().getIntExtra("userid", 0);

        tryAgain = findViewById(R.id.tryagain);
        progress = findViewById(R.id.progress);
        recyclerView = findViewById(R.id.recycleView);
        shimmerLayout = findViewById(R.id.shimmer_content);
        addCerts = findViewById(R.id.add_certification);

        recyclerView.setHasFixedSize(false);
        GridLayoutManager layout = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layout);

        // getExtras() is expected to be non-null; the servid value is the id compared with the
        // signed-in user and used for every fetch.
        userid = getIntent().getExtras().getInt("servid");
        fullname = getIntent().getExtras().getString("name");
        username = getIntent().getExtras().getString("username");
        firstname = getIntent().getExtras().getString("firstname");
        lastname = getIntent().getExtras().getString("lastname");
        thumbnail = getIntent().getExtras().getString("thumbnail");
        email = getIntent().getExtras().getString("email");
        role = getIntent().getExtras().getString("rolename");

        titleTextView = findViewById(R.id.tv_title);
        titleTextView.setText(R.string.add_certification);

        ImageView backImageView = findViewById(R.id.back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The controller is built off the main thread, so everything that uses it waits until
        // doCreate.
        loadOfflineAccountUser();

    }

    private void loadOfflineAccountUser() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // do background task here

            controller = new CertificationController(this);

            handler.post(() -> {
                // update ui here

                if (isFinishing()) {
                    return;
                }

                doCreate();
            });
        });
        executor.shutdown();

    }

    /**
     * Runs on the main thread once the controller exists. It decides ownership, sets the title,
     * loads the list and wires the add button.
     */
    private void doCreate() {



        // Ownership shows the add button and is passed to the adapter; the button's click handler
        // is wired for everyone but it is visible only to the owner.
        if (userid == controller.getU().getServerid()) {
            ismine = true;
            addCerts.setVisibility(View.VISIBLE);
            titleTextView.setText(getString(R.string.nav_certifications));
        } else {
            titleTextView.setText(firstname + " " + lastname + " " + getString(R.string.nav_certifications));
        }


        LoadCertifications();
        EventUtils.logGenericActivity(this, "View_Certifications");

        addCerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Certifications.this,
                        AddCertification.class);
                startActivity(intent);
            }
        });


    }



    /**
     * Shows the shimmer, binds the cached list at once, then starts an online fetch. An empty
     * cache uses the mode with a try-again button on failure, and a non-empty cache uses the
     * refresh mode with a toast.
     */
    private void LoadCertifications() {


        shimmerLayout.startShimmer();
        shimmerLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        List<CertificationModel> data = controller
                .getOfflineCertifications(userid);

        adapter = new CertificationsDataAdapter(this,
                data, ismine, this);

        recyclerView.setAdapter(adapter);


        // With no cached data the shimmer keeps running until the online fetch answers.
        if (data.isEmpty()) {

            shimmerLayout.startShimmer();
            shimmerLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            // No online fetch starts while the controller reports an upload, so the screen keeps
            // showing local data.
            if (!controller.getIsUploading()) {
                // fetch them online;
                loadCertifications(userid, false);
            }


        } else {

            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            if (!controller.getIsUploading()) {
                // fetch to refresh online;
                displayToast(getString(R.string.refreshing));
                loadCertifications(userid, true);

            }
        }

    }

    /**
     * Sends the certification to the bound service for another upload; it needs mdermservice to be
     * set by the service connection.
     */
    @Override
    public void retryUpload(CertificationModel cert, int pos) {
        mdermservice.uploadCertification(cert);
    }



    /**
     * Fetches the list online on a worker thread. A null result means failure, and an empty list
     * means the user has none.
     */
    private void loadCertifications(int userid, boolean refresh) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // do background task here

            List<CertificationModel> data = controller.getOnlineCertifications(userid);

            handler.post(() -> {
                // update ui here

                if (isFinishing()) {
                    return;
                }

                if (data != null) {
                    adapter.setCertificationModelList(data);
                    tryAgain.setVisibility(View.GONE);
                    if (data.isEmpty()) {
                        displayToast(getString(R.string.no_certifications_at_this_time));
                    }
                } else {
                    // A failed refresh leaves the cached list and just shows a message; a failed
                    // first load shows the try-again button.
                    if (refresh) {
                        displayToast(getString(R.string.error_refresh_failed));
                    } else {
                        tryAgain.startAnimation(AnimationUtils
                                .loadAnimation(Certifications.this, R.anim.shake));
                        tryAgain.setVisibility(View.VISIBLE);
                        // The retry calls the same method with the same user and mode, so repeated
                        // failures show the button again.
                        tryAgain.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadCertifications(userid, refresh);

                            }
                        });
                    }
                }

                // The shimmer is hidden after every outcome, so a failed first load shows an empty
                // grid beside the try-again button.
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

            });
        });
        executor.shutdown();



    }

    @Override
    protected void onServiceConnected(dermservice service) {

    }

    /**
     * Adds the upload-certification action so onBroadcastReceive gets upload progress.
     */
    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {
        intentFilter.addAction(DatabaseConstants.intent_filter_upload_certification);
    }
}

/*
 * Fragment listing the signed-in user's patients when that user is a doctor, or their doctors
 * otherwise. If no user was passed to the constructor, onCreateView first loads the stored account
 * on a background thread. doDoctorPatientListCreate then sets the title and builds the
 * DoctorController and an empty adapter, and loadDoctorList fetches the list off the main thread.
 * On the main thread, an empty list adds a message and a button leading to requests or
 * practitioner search, while a null result shows an error with retry. Callbacks stop early once
 * the fragment is being removed.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.jalteno.adapter.DoctorPatientDataAdapter2;
import com.jalteno.controllers.AccountController;
import com.jalteno.controllers.DoctorController;
import com.jalteno.models.UserModel;
import com.jalteno.utils.EventUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DoctorPatientList extends BaseViewFragment {

    private DoctorController controller;
    private DoctorPatientDataAdapter2 doctorPatientAdapter;
    private RecyclerView recyclerView;
    private Button tryagainButton;
    private ShimmerFrameLayout shimmerFrameLayout;
    private TextView tvMessage;
    private TextView titleTextView;
    /**
     * Null when the no-argument constructor is used, until loadOfflineAccountUser assigns it from
     * AccountController; isDoctor on it decides the title, the fetch and the empty-state actions.
     */
    private UserModel accountUser;

    public DoctorPatientList(UserModel accountUser) {
        this.accountUser = accountUser;
    }

    public DoctorPatientList() {
        this.accountUser = null;
    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {
        // NO OP
    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {
        // NO OP
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_doctors_list2, container, false);
        recyclerView = view.findViewById(R.id.recycleView);
        tryagainButton = view.findViewById(R.id.button_retry);
        shimmerFrameLayout = view.findViewById(R.id.shimmer_result);
        tvMessage = view.findViewById(R.id.tv_message);
        titleTextView = view.findViewById(R.id.tv_title);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Made visible before the account lookup so a placeholder shows even while the user is
        // still being loaded.
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        if(accountUser == null){
            // if we have no user let's get one from db
            loadOfflineAccountUser();
        } else {
            doDoctorPatientListCreate();
        }
        EventUtils.logGenericActivity(getContext(), "My_Dc_List");
        return view;
    }

    /**
     * Must run after accountUser is known, since the title, controller and later fetch all depend
     * on it.
     */
    private void doDoctorPatientListCreate(){
        titleTextView.setText(accountUser.isDoctor() ? R.string.buttom_nav_patients : R.string.buttom_nav_doctors);
        controller = new DoctorController(getContext(), accountUser);
        // An empty adapter is attached up front so loadDoctorList can call update on it rather
        // than replacing it.
        doctorPatientAdapter = new DoctorPatientDataAdapter2(new ArrayList<>(), getContext());
        recyclerView.setAdapter(doctorPatientAdapter);
        loadDoctorList();
    }

    /**
     * Get current account
     */
    private void loadOfflineAccountUser(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            AccountController controller = new AccountController(getContext());
            accountUser = controller.getUser();

            handler.post(() -> {
                // Skips building the list if the fragment is already being removed while the
                // account was loading.
                if(isRemoving()) return;
                doDoctorPatientListCreate();
            });
        });
        executor.shutdown();
    }

    private void loadDoctorList() {
        // Resets every state view on each call, so a retry starts from the shimmer again instead
        // of showing the old error.
        shimmerFrameLayout.startShimmer();
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        tryagainButton.setVisibility(View.GONE);
        tvMessage.setVisibility(View.GONE);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // A doctor gets their patients and any other user gets their doctors; the choice is
            // made per call from accountUser.
            List doctorModels = accountUser.isDoctor() ? controller.getmypatients() : controller.getmydoctors();
            handler.post(() -> {
                if (isRemoving()) return;
                shimmerFrameLayout.stopShimmer();
                shimmerFrameLayout.setVisibility(View.GONE);
                if (doctorModels != null) {
                    // Empty is a valid result, so the message and a navigation button are shown
                    // while the empty list is still pushed into the adapter below.
                    if (doctorModels.isEmpty()){
                        tvMessage.setVisibility(View.VISIBLE);
                        tvMessage.setText(accountUser.isDoctor() ? R.string.no_patient_message : R.string.no_doctor_message);
                        tryagainButton.setVisibility(View.VISIBLE);
                        tryagainButton.setText(accountUser.isDoctor() ? R.string.requests : R.string.search_practitioners);
                        tryagainButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A doctor is sent to the requests screen and other users to
                                // practitioner search.
                                Intent intent = new Intent(getContext(), accountUser.isDoctor() ? Requests.class : ExploreSearch.class);
                                intent.putExtra("intent_immediate_search", "");
                                startActivity(intent);
                            }
                        });
                    }
                    // Reached for both empty and non-empty lists; the adapter receives whatever
                    // was fetched.
                    recyclerView.setVisibility(View.VISIBLE);
                    doctorPatientAdapter.update(doctorModels);
                    shimmerFrameLayout.setVisibility(View.GONE);
                } else {
                    // A null result means the fetch failed; the retry button re-runs
                    // loadDoctorList, which resets the views and fetches again.
                    tryagainButton.setVisibility(View.VISIBLE);
                    tvMessage.setVisibility(View.VISIBLE);
                    tvMessage.setText(R.string.could_not_load);
                    tryagainButton.setText(R.string.retry);
                    tryagainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadDoctorList();
                        }
                    });

                }
            });
        });
        executor.shutdown();
    }
}

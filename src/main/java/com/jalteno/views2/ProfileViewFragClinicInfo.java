/*
 * Shows a doctor's clinic name, consultation time and address as one tab of the profile.
 * onCreateView reads "servid" and "username" from the arguments and starts loadClinicInfo.
 * loadClinicInfo shows a shimmer, fetches the clinic info on a background thread and posts back to
 * either fill the three text views or show a message with a retry button. Retry calls
 * loadClinicInfo again, which resets the same loading state. The fragment requires an arguments
 * bundle.
 */
package com.jalteno.views2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalteno.R;
import com.jalteno.controllers.DoctorController;
import com.jalteno.models.ClinicInfoModel;
import com.jalteno.models.UserModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfileViewFragClinicInfo extends Fragment {


    ShimmerFrameLayout loadingShimmer;
    LinearLayout content;

    Button retryButton;
    TextView tvMessage;

    RelativeLayout panelConsultTime, panelClinicName, panelClinicAddress;

    private TextView tvConsultTime, tvClinicAddress, tvClinicName;

    int doctorId;
    String username;
    DoctorController doctorController;


    private UserModel accountUser;

    /**
     * When a user is given, the controller is built with it. The no-argument constructor, which
     * the framework uses when recreating the fragment, leaves accountUser null, so the
     * single-argument controller is used instead.
     */
    public ProfileViewFragClinicInfo(UserModel accountUser){
        this.accountUser = accountUser;
    }

    public ProfileViewFragClinicInfo(){}


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile_clinic_info, container, false);

        loadingShimmer = view.findViewById(R.id.shimmer_result);

        retryButton = view.findViewById(R.id.button_retry);
        tvMessage = view.findViewById(R.id.tv_message);
        content = view.findViewById(R.id.content);

        panelConsultTime = view.findViewById(R.id.panel_availability);
        panelClinicName = view.findViewById(R.id.panel_clinic_name);
        panelClinicAddress = view.findViewById(R.id.panel_clinic_address);

        tvConsultTime = view.findViewById(R.id.tv_consult_time);
        tvClinicAddress = view.findViewById(R.id.tv_clinic_add);
        tvClinicName = view.findViewById(R.id.tv_clinic_name);


        // doctorId is -1 when the "servid" argument is missing.
        doctorId = getArguments().getInt("servid",-1);
        username = getArguments().getString("username");

        loadClinicInfo();

        return view;
    }

    private void loadUIInfo(ClinicInfoModel clinicInfo){
        tvClinicName.setText(clinicInfo.getClinicName());
        tvConsultTime.setText(clinicInfo.getAvailabiltyTime());
        tvClinicAddress.setText(clinicInfo.getClinicAddress());
    }

    /**
     * Every call, including each retry, first hides the content, message and retry button and
     * restarts the shimmer, so only one outcome is shown at a time.
     */
    private void loadClinicInfo() {
        loadingShimmer.startShimmer();
        loadingShimmer.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);
        tvMessage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            if(accountUser != null){

                doctorController = new DoctorController(getContext(),accountUser);

            }else{

                doctorController = new DoctorController(getContext());

            }

            //Background work here
            ClinicInfoModel model = doctorController.getClinicInfo(doctorId);

            handler.post(() -> {
                //UI Thread work here

                if(isRemoving() || getActivity() == null || !isAdded()){

                    return;
                }

                if (model != null) {
                    loadUIInfo(model);

                    loadingShimmer.stopShimmer();
                    loadingShimmer.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                } else {
                    loadingShimmer.stopShimmer();
                    loadingShimmer.setVisibility(View.GONE);
                    tvMessage.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);

                    // The listener is set again after each failure, replacing the previous one,
                    // and it starts a fresh load.
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            loadClinicInfo();
                        }
                    });
                }
            });
        });
        executor.shutdown();


    }
}

/*
 * Shows a doctor's profile details (experience, coin price with any promotion, rating,
 * certifications, education, specialty and biography) and lets the user send that doctor a
 * request. onCreateView binds the views and reads "servid" and "username" from the arguments. It
 * then either builds the controllers from the user given to the constructor, or loads the stored
 * user on a background thread first, and in both cases ends in doCreate. doCreate wires the send
 * button and starts loadDoctorInfo, which fetches the doctor on a worker thread and hands the
 * result to loadUIInfo on the main thread. Each background job uses its own single-thread executor
 * and posts back through a main-looper Handler.
 */
package com.jalteno.views2;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalteno.R;
import com.jalteno.controllers.DoctorController;
import com.jalteno.controllers.RequestController;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.CertificationModel;
import com.jalteno.models.DoctorInfoModel;
import com.jalteno.models.EducationModel;
import com.jalteno.models.UserModel;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfileViewFragDoctorInfo extends Fragment {

    private TextView coinText;
    private TextView promoInfo;
    private TextView prevCoinText;


    ShimmerFrameLayout loadingShimmer;
    int doctorId;
    Button retryButton;
    TextView tvMessage;
    LinearLayout content;


    private TextView tvExperience;
    RelativeLayout sendRequest;
    private RatingBar ratingBar;

    DoctorController doctorController;
    private ImageView progressBar;
    AnimationDrawable loadingAnimation;

    String username;



    RelativeLayout panelCertification;
    RelativeLayout panelBiography;
    RelativeLayout panelEducation;

    RelativeLayout panelSpecialty;

    private TextView tvBiography;
    private TextView tvSpeciality;
    private TextView tvEducation;
    private TextView tvCertificate;


    RequestController requestController;

    private UserModel accountUser;


    /**
     * Given a user, the controllers are built synchronously in onCreateView and loading starts at
     * once.
     */
    public ProfileViewFragDoctorInfo(UserModel userModel) {
        this.accountUser = userModel;
    }
    /**
     * With this constructor accountUser stays null, so onCreateView falls back to
     * loadOfflineAccountUser.
     */
    public ProfileViewFragDoctorInfo() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile_doctor_info, container, false);


        loadingShimmer = view.findViewById(R.id.shimmer_result);
        retryButton = view.findViewById(R.id.button_retry);
        tvMessage = view.findViewById(R.id.tv_message);
        coinText = view.findViewById(R.id.txt_coin_count);
        promoInfo = view.findViewById(R.id.txt_promo_text);
        prevCoinText = view.findViewById(R.id.txt_prev_coin_count);
        content = view.findViewById(R.id.content);
        tvExperience = view.findViewById(R.id.tv_exp);
        sendRequest = view.findViewById(R.id.panel_send_request);
        progressBar = view.findViewById(R.id.loading);

        panelCertification = view.findViewById(R.id.panel_certification);
        panelBiography = view.findViewById(R.id.panel_biography);
        panelEducation = view.findViewById(R.id.panel_education);
        panelSpecialty = view.findViewById(R.id.panel_speciality);
        tvBiography = view.findViewById(R.id.tv_biography);
        tvSpeciality = view.findViewById(R.id.tv_speciality);
        tvEducation = view.findViewById(R.id.tv_education);
        tvCertificate = view.findViewById(R.id.tv_certificate);

        progressBar.setBackgroundResource(R.drawable.loading_infinite);
        // The background is cast to AnimationDrawable, so loading_infinite must be an
        // animation-list drawable; sendRequestLoadingProgress starts it.
        loadingAnimation = (AnimationDrawable) progressBar.getBackground();


        // Falls back to -1 when "servid" is absent, but getArguments() itself must be non-null or
        // this line throws.
        doctorId = getArguments().getInt("servid", -1);

        // This username, not doctorId, is what the send-request button passes to sendrequest.
        username = getArguments().getString("username");

        ratingBar = view.findViewById(R.id.ratingBar);


        if (accountUser != null) {
            requestController = new RequestController(getContext(), accountUser);
            doctorController = new DoctorController(getContext(), accountUser);
            doCreate();
        } else {
            loadOfflineAccountUser();
        }


        return view;
    }

    /**
     * The stored user is read through requestController.getuser() on a worker thread. doCreate is
     * posted back to the main thread because it touches views, and it is skipped if the fragment
     * is already being removed.
     */
    private void loadOfflineAccountUser() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            requestController = new RequestController(getContext());
            doctorController = new DoctorController(getContext(), requestController.getuser());
            accountUser = requestController.getuser();

            handler.post(() -> {
                if (isRemoving()) {
                    return;
                }
                doCreate();
            });
        });
        // shutdown only stops the executor accepting new tasks; the queued task still runs and the
        // thread then ends.
        executorService.shutdown();
    }

    private void doCreate() {

        sendRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends an empty topic with the fixed type "Add Request"; the arguments are
                // reordered inside sendRequestOnline to match sendrequest(name, topic, type).
                sendRequestOnline("", "Add Request", username);
            }
        });


        loadDoctorInfo();

    }


    /**
     * Only calendar years and months are compared, not elapsed time. Joining in November of one
     * year and viewing in February of the next gives a year difference of 1, so "1 Year(s)
     * Liv-Exp" after about three months. Joining and viewing in the same month gives 0 months,
     * clamped to 1.
     */
    private String getExperience(Long joinDate) {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date(System.currentTimeMillis()));

        Calendar regDate = Calendar.getInstance();
        regDate.setTime(new Date(joinDate));


        if (regDate.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            // Calendar.MONTH is zero-based, but the difference of two zero-based months is still
            // the true month count.
            int months = now.get(Calendar.MONTH) - regDate.get(Calendar.MONTH);
            months = Math.max(months, 1);
            return months + " Month(s) Liv-Exp";
        }

        int years = now.get(Calendar.YEAR) - regDate.get(Calendar.YEAR);
        years = Math.max(years, 1);
        return years + " Year(s) Liv-Exp";

    }


    /**
     * The three optional panels are hidden first and re-shown only when they have data, so a retry
     * cannot leave a panel from an earlier state showing. The specialty panel is never hidden.
     */
    private void loadUIInfo(DoctorInfoModel doctorInfo) {

        panelCertification.setVisibility(View.GONE);
        panelEducation.setVisibility(View.GONE);
        panelBiography.setVisibility(View.GONE);

        tvExperience.setText(getExperience(doctorInfo.getUser().getDateAdded()));


        coinText.setText(String.valueOf(doctorInfo.getUser().getCoinCost()));
        ratingBar.setRating((float) doctorInfo.getUser().getRating());


        if (doctorInfo.getUser().isPromoRunning()) {
            prevCoinText.setVisibility(View.VISIBLE);
            prevCoinText.setText(String.valueOf(doctorInfo.getUser().getPreviousCoinCost()));
            // OR-ing keeps the TextView's existing paint flags and adds the strike-through across
            // the old price.
            prevCoinText.setPaintFlags(prevCoinText.getPaintFlags() |
                    Paint.STRIKE_THRU_TEXT_FLAG);
            // The percentage label is only shown when the price actually dropped; an equal old
            // price leaves promoInfo as it was.
            if (doctorInfo.getUser().getPreviousCoinCost() != doctorInfo.getUser().getCoinCost()) {
                promoInfo.setVisibility(View.VISIBLE);

                // Previous cost 50 and current 40 gives (10 * 100.0 / 50) = 20, shown through
                // percent_off. Previous 3 and current 2 gives 33.33, and the int cast truncates it
                // to 33.
                int percent = (int)
                        ((doctorInfo.getUser().getPreviousCoinCost() - doctorInfo.getUser().getCoinCost()) * 100.0 / doctorInfo.getUser().getPreviousCoinCost());

                promoInfo.setText(String.format(getContext().getString(R.string.percent_off), percent));
            }

        } else {
            prevCoinText.setVisibility(View.GONE);
            promoInfo.setVisibility(View.GONE);
        }

        // Runs after the promotion block so a zero price wins. Both prices are hidden and
        // promoInfo is reused to show the "free" text.
        if (doctorInfo.getUser().getCoinCost() == 0) {
            prevCoinText.setVisibility(View.GONE);
            coinText.setVisibility(View.GONE);
            promoInfo.setVisibility(View.VISIBLE);
            promoInfo.setText(R.string.free);
        }

        if (!doctorInfo.getCertificationModels().isEmpty()) {
            panelCertification.setVisibility(View.VISIBLE);

            StringBuilder certifications = new StringBuilder();

            for (CertificationModel certificationModel : doctorInfo.getCertificationModels()) {
                // Each certification becomes one bullet line holding its name and issue date; the
                // text ends with a trailing newline.
                certifications.append("• \t ").append(certificationModel.getName()).append(" \t Iss. ").append(certificationModel.getDateissued()).append(" \n");
            }

            tvCertificate.setText(certifications.toString());
        }

        // The specialty line is set on every load, without an emptiness check.
        tvSpeciality.setText(String.format("• \t %s", doctorInfo.getUser().getField()));

        if (!doctorInfo.getEducationModels().isEmpty()) {
            panelEducation.setVisibility(View.VISIBLE);

            StringBuilder education = new StringBuilder();

            for (EducationModel model : doctorInfo.getEducationModels()) {
                education.append("• \t ").append(model.getUniversity()).append(" \t ").append(model.getGraduationDate()).append(" \n");
            }

            tvEducation.setText(education.toString());
        }

        if (doctorInfo.getUser().getBiography() != null  && !doctorInfo.getUser().getBiography().isEmpty()) {
            // The literal text "null" is treated the same as a missing biography, so the panel
            // stays hidden.
            if (!doctorInfo.getUser().getBiography().equals("null")) {
                panelBiography.setVisibility(View.VISIBLE);

                tvBiography.setText(doctorInfo.getUser().getBiography());
            }

        }


    }

    /**
     * Disables the send button and shows the spinner, then calls sendrequest on a worker thread. A
     * null response is reported with the generic could-not-send message; otherwise the server's
     * message is shown in a popup.
     */
    private void sendRequestOnline(String topic, String type, String doctorName) {
        sendRequestLoadingProgress("", true);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {

            ActionResponseModel actionResponse = requestController.sendrequest(doctorName, topic, type);


            handler.post(() -> {

                // The callback may arrive after the user has left. Views, getString and showAlert
                // are only touched while the fragment is still added to an activity.
                if (!isRemoving() && getActivity() != null && isAdded()) {

                    sendRequestLoadingProgress("", false);

                    if (actionResponse != null) {

                        showAlert(actionResponse.getMessage(), getString(R.string.send_request));
                    } else {
                        showAlert(getString(R.string.couldnot_send_request_at_this_time), getString(R.string.send_request));
                    }
                }
            });
        });
        executorService.shutdown();

    }

    /**
     * Shows the shimmer and hides the content, the message and the retry button before fetching.
     * On success the content replaces the shimmer; a null result leaves the content hidden and
     * shows the message with a retry button.
     */
    private void loadDoctorInfo() {


        loadingShimmer.startShimmer();
        loadingShimmer.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);


        tvMessage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {

            DoctorInfoModel doctorInfoModel = doctorController.getDoctorInfo(doctorId);


            handler.post(() -> {

                if (!isRemoving() && getActivity() != null && isAdded()) {


                    if (doctorInfoModel == null) {
                        tvMessage.setVisibility(View.VISIBLE);

                        retryButton.setVisibility(View.VISIBLE);
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retrying re-enters this method, which hides the message and
                                // button again before the new fetch.
                                loadDoctorInfo();
                            }
                        });
                        return;
                    }


                    // The views are filled before the content is revealed, so stale or empty
                    // fields are never visible.
                    loadUIInfo(doctorInfoModel);


                    loadingShimmer.stopShimmer();
                    loadingShimmer.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);

                }
            });
        });
        executorService.shutdown();


    }

    /**
     * Builds a wrap-content popup holding a title, a message and a close button, centred over the
     * fragment's root view. getView() must be non-null, which the attached-check in
     * sendRequestOnline ensures.
     */
    private void showAlert(String message, String title) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_message_title_close, null);

        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

        Button closethispopup = popupView.findViewById(R.id.button_close);
        TextView titleTV = popupView.findViewById(R.id.tv_title);
        TextView messageTV = popupView.findViewById(R.id.tv_message);


        titleTV.setText(title);
        messageTV.setText(message);

        closethispopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }


    /**
     * Showing disables the send button so a second request cannot start while one is pending. It
     * then fades in the spinner and starts its frame animation; hiding re-enables the button and
     * fades the spinner out.
     */
    private void sendRequestLoadingProgress(String loadingMessage, boolean show) {

        if (show) {
            sendRequest.setEnabled(false);

            progressBar.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            progressBar.setVisibility(View.VISIBLE);
            loadingAnimation.start();

        } else {
            sendRequest.setEnabled(true);
            progressBar.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
            progressBar.setVisibility(View.GONE);

        }
    }

}

/*
 * Shows a panel that, when tapped, sends an "Add Request" to the user whose username comes in the
 * fragment arguments, then reports the outcome in a popup. onCreateView inflates the layout and
 * reads the arguments. It then builds the two controllers in one of two ways: at once from the
 * account user given to the constructor, or on a background thread from the stored user. In both
 * cases doCreate wires the click only after the controllers exist. Sending runs on a one-shot
 * executor and posts back to the main thread, which hides the spinner and shows the message only
 * while the fragment is still attached.
 */
package com.jalteno.views2;

import android.content.Context;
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
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalteno.R;
import com.jalteno.controllers.DoctorController;
import com.jalteno.controllers.RequestController;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.UserModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfileViewFragPatientInfo extends Fragment {
    /**
     * Needed empty constructor
     */
    public ProfileViewFragPatientInfo() {
    }

    /**
     * With a user given here, onCreateView builds the controllers at once on the main thread. When
     * the system re-creates the fragment it uses the empty constructor, so this value is not
     * carried over and the background path runs instead.
     */
    public ProfileViewFragPatientInfo(UserModel accountUser) {
        this.accountUser = accountUser;
    }

    /**
     * Holds -1 when the arguments carry no "servid" entry.
     */
    int patientID;
    private ImageView progressBar;
    RelativeLayout sendRequest;
    /**
     * Set either on the main thread or on a worker thread; the click handler reads it only after
     * doCreate, so it is already assigned by then.
     */
    RequestController requestController;
    DoctorController doctorController;
    private UserModel accountUser;
    String username;
    AnimationDrawable loadingAnimation;
    private RatingBar ratingBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_patient_info, container, false);
        sendRequest = view.findViewById(R.id.panel_send_request);
        progressBar = view.findViewById(R.id.loading);
        // The cast below works only because the background was just set to the loading_infinite
        // frame animation.
        progressBar.setBackgroundResource(R.drawable.loading_infinite);
        loadingAnimation = (AnimationDrawable) progressBar.getBackground();
        // The fragment must be created with an arguments Bundle, since getArguments() is
        // dereferenced here without a check.
        patientID = getArguments().getInt("servid", -1);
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
     * Wires the panel only once the controllers exist. Each tap sends "Add Request" with empty
     * content to the username from the arguments.
     */
    private void doCreate() {
        sendRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequestOnline("", "Add Request", username);
            }

        });
    }

    /**
     * Builds a RequestController from the context alone and passes its stored user to the
     * DoctorController. The fragment may be removed while the worker runs, so the posted step
     * checks that it is still attached before calling doCreate.
     */
    private void loadOfflineAccountUser() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            requestController = new RequestController(getContext());
            doctorController = new DoctorController(getContext(), requestController.getuser());

            handler.post(() -> {
                if (!isRemoving() && getActivity() != null && isAdded()) {
                    doCreate();
                }
            });
        });
        // shutdown lets the task already submitted finish and lets the thread end afterwards; the
        // executor accepts no further tasks.
        executorService.shutdown();
    }

    /**
     * Disables the panel and shows the spinner, calls sendrequest off the main thread, then posts
     * the outcome back to the main thread.
     */
    private void sendRequestOnline(String content, String actiontype, String receiver) {
        sendRequestLoadingProgress("", true);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executorService.execute(() -> {
            ActionResponseModel result = requestController.sendrequest(receiver, content, actiontype);
            handler.post(() -> {
                // If the fragment has left, no UI is touched, including the spinner, since its
                // views are going away.
                if (!isRemoving() && getActivity() != null && isAdded()) {
                    sendRequestLoadingProgress("", false);
                    // A non-null result shows the controller's message whatever its status; only
                    // null falls back to the generic cannot-send text.
                    if (result != null) {
                        showAlert(result.getMessage(), getString(R.string.send_request));
                    } else {
                        showAlert(getString(R.string.couldnot_send_request_at_this_time), getString(R.string.send_request));
                    }
                }
            });
        });
        executorService.shutdown();
    }

    /**
     * Inflates the title-and-message popup and centres it on the fragment's root view. It is
     * called only from the posted callback after the attached check, so getView() has a view to
     * anchor to.
     */
    private void showAlert(String message, String title) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.popup_message_title_close, null);
        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button closeButton = customView.findViewById(R.id.button_close);
        TextView titleText = customView.findViewById(R.id.tv_title);
        TextView messageText = customView.findViewById(R.id.tv_message);
        titleText.setText(title);
        messageText.setText(message);
        //close the popup window on button click
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }

    /**
     * true disables the send panel so repeated taps cannot start parallel sends, then fades in and
     * starts the frame animation; false re-enables the panel and fades the spinner out.
     */
    private void sendRequestLoadingProgress(String text, boolean loading) {
        if (loading) {
            sendRequest.setEnabled(false);
            progressBar.startAnimation(AnimationUtils.loadAnimation(getContext(),
                    android.R.anim.fade_in));
            progressBar.setVisibility(View.VISIBLE);
            loadingAnimation.start();
        } else {
            sendRequest.setEnabled(true);
            progressBar.startAnimation(AnimationUtils.loadAnimation(getContext(),
                    android.R.anim.fade_out));
            progressBar.setVisibility(View.GONE);
        }
    }
}

/*
 * Collects a star rating and a text review for the user whose id arrives in the "user_id" extra,
 * then submits them. Tapping the action button reads the bar and the text and calls rateDoctor.
 * rateDoctor hides the form behind a spinner, runs DoctorController.rateDoctor on a single-use
 * background thread and posts the response to the main thread. On success the activity returns
 * RESULT_OK with review and rating extras and finishes. Any other outcome restores the form and
 * shows a toast, while the close button finishes with RESULT_CANCELED.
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
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.jalteno.R;
import com.jalteno.controllers.DoctorController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.services.dermservice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RateDoctor extends BaseLivActivity {
    /**
     * Created anew on each submission, inside the worker thread.
     */
    private DoctorController controller;
    private Button buttonAction;


    ImageView progressBar;
    LinearLayout innerContent;
    RatingBar ratingBar;
    EditText editTextReview;
    AnimationDrawable loadingAnimation;
    /**
     * Holds -1 when the launching intent has no "user_id" extra; it is passed to the controller
     * unchanged.
     */
    int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_doctor2);

        progressBar = findViewById(R.id.loading);
        buttonAction = findViewById(R.id.button_action);
        innerContent = findViewById(R.id.inner_content);

        ratingBar = findViewById(R.id.rating_bar);
        editTextReview = findViewById(R.id.txt_review);
        userId = getIntent().getIntExtra("user_id", -1);

        // Starts at one star, so an untouched bar submits 1.0.
        ratingBar.setRating(1f);

        Button button_close = findViewById(R.id.btn_close);
        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        progressBar.setBackgroundResource(R.drawable.loading_infinite);
        loadingAnimation = (AnimationDrawable) progressBar.getBackground();

        buttonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float rating = ratingBar.getRating();
                String review = editTextReview.getText().toString();
                rateDoctor(review, rating);
            }
        });
    }

    /**
     * The service and broadcast hooks required by BaseLivActivity do nothing on this screen.
     */
    @Override
    protected void onServiceConnected(dermservice jaltenoService) {

    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    /**
     * Shows the spinner, then runs the controller call off the main thread. The posted step reads
     * results.getResultStatus() directly, so it expects a non-null response from the controller.
     */
    private void rateDoctor(String review, float rating) {
        loadingProgress("", true);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            controller = new DoctorController(RateDoctor.this);
            ActionResponseModel results = controller.rateDoctor(userId, rating, review);
            handler.post(() -> {
                // On success the caller receives the submitted review and rating under the
                // DatabaseConstants keys. The spinner is left running because the activity
                // finishes right away.
                if (results.getResultStatus() == ActionResponseModel.STATUS.SUCCESS) {
                    displayToast(getString(R.string.thank_you_feedback));
                    Intent intent = new Intent();
                    intent.putExtra(DatabaseConstants.review, review);
                    intent.putExtra(DatabaseConstants.rating, rating);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (results.getResultStatus() == ActionResponseModel.STATUS.FAILURE) {
                    loadingProgress("", false);
                    displayToast(results.getMessage());
                } else {
                    loadingProgress("", false);
                    displayToast(getString(R.string.check_connection));
                }
            });
        });
        // Lets the one submitted task run to completion, then frees the thread.
        executorService.shutdown();
    }

    /**
     * Uses INVISIBLE for the form so it keeps its space while the spinner shows; false fades the
     * spinner out and shows the form again.
     */
    private void loadingProgress(String text, boolean loading) {
        if (loading) {
            innerContent.setVisibility(View.INVISIBLE);
            progressBar.startAnimation(AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_in));
            progressBar.setVisibility(View.VISIBLE);
            loadingAnimation.start();
        } else {
            progressBar.startAnimation(AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_out));
            progressBar.setVisibility(View.GONE);
            innerContent.setVisibility(View.VISIBLE);
        }
    }
}

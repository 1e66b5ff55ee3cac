/*
 * Lists reviews of one doctor page by page and lets the user add a review. onCreateView binds the
 * views and reads "servid", then creates a DoctorController from the constructor's user or on a
 * background thread before doCreate. doCreate loads page 1 and installs a scroll listener that
 * asks for the next page when the end of the list comes into view. loadRating fetches on a worker
 * thread and posts to the main thread: page 1 installs a new adapter and later pages append to it.
 * The shared loading flag and paginatedListModel stop a second concurrent fetch and record which
 * page comes next.
 */
package com.jalteno.views2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalteno.R;
import com.jalteno.adapter.ReviewDataAdapter2;
import com.jalteno.controllers.DoctorController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.PaginatedListModel;
import com.jalteno.models.RatingModel;
import com.jalteno.models.UserModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfileViewFragFeedbacks extends Fragment {
    RecyclerView recyclerView;
    ShimmerFrameLayout loadingShimmer;
    /**
     * The last page fetched successfully; its position and hasnext drive the next request. It
     * stays null until the first fetch succeeds, which blocks paging.
     */
    PaginatedListModel<RatingModel> paginatedListModel;
    /**
     * True while a fetch is in flight; it is cleared only in the posted callback when the fragment
     * is still attached.
     */
    boolean loading = false;

    private Bundle bundle;
    int doctorId;

    private ImageView mLoading;
    TextView tvMessage;
    Button actionButton;

    private UserModel accountUser;

    DoctorController controller;
    private ReviewDataAdapter2 adapter;
    private LinearLayoutManager linearLayoutManager;
    private AnimationDrawable loadingAnimation;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. A RESULT_OK from RateDoctor carries the review text and the rating,
     * which defaults to 1 when the extra is absent.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {

                String review = result.getData().getStringExtra(DatabaseConstants.review);
                float ratingValue = result.getData().getFloatExtra(DatabaseConstants.rating, 1f);


                // The new review is built locally from the controller's user, with the current
                // time for both timestamps and null for the fields the result does not carry.
                RatingModel ratingModel = new RatingModel(null, controller.getUser(), null, ratingValue, System.currentTimeMillis(), review, System.currentTimeMillis());

                // The list is no longer empty, so the be-first-to-review message and its button
                // are hidden.
                adapter.addItem(ratingModel);
                tvMessage.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
            }
        }
    });

    public ProfileViewFragFeedbacks(UserModel userModel) {
        this.accountUser = userModel;
    }
    public ProfileViewFragFeedbacks() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_profile_feedbacks,
                container, false);

        loadingShimmer = root.findViewById(R.id.shimmer_result);
        recyclerView = root.findViewById(R.id.recycleView);
        tvMessage = root.findViewById(R.id.tv_message);
        actionButton = root.findViewById(R.id.button_action);
        mLoading = root.findViewById(R.id.loading);
        mLoading.setBackgroundResource(R.drawable.loading_infinite);
        loadingAnimation = (AnimationDrawable) mLoading.getBackground();

        linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);



        // Kept so rateDoctor can later copy the doctor's profile fields into the intent.
        bundle = getArguments();


        doctorId = getArguments().getInt("servid", -1);


        if (accountUser != null) {
            controller = new DoctorController(getContext(), accountUser);
            doCreate();
        } else {
            loadOfflineAccountUser();
        }

        return root;
    }


    private void doCreate() {



        // Pages are numbered from 1; page 1 uses the full shimmer instead of the small spinner.
        loadRating(1);



        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging.
                if(dy>0){
                    int visibleItem = linearLayoutManager.getChildCount();
                    int totalItem = linearLayoutManager.getItemCount();
                    int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    // The end counts as reached when the visible children plus the first visible
                    // position cover the item count. With 5 children visible from position 15 out
                    // of 20 items, 5 + 15 >= 20, so the next page is requested.
                    if(visibleItem+pastVisiblesItems >= totalItem){

                        // The next page is the last received position plus one, and only while no
                        // fetch is running and the server reported more.
                        if (!loading && paginatedListModel != null && paginatedListModel.isHasnext()) {
                            loadRating(paginatedListModel.getPosition() + 1);
                        }

                    }

                }
            }
        });
    }

    /**
     * Same pattern as the other fragments: the stored user is loaded off the main thread, and
     * doCreate is posted back unless the fragment is being removed.
     */
    private void loadOfflineAccountUser() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {

            controller = new DoctorController(getContext());
            accountUser = controller.getUser();

            handler.post(() -> {
                if (isRemoving()) {
                    return;
                }
                doCreate();
            });
        });
        executorService.shutdown();
    }


    /**
     * The spinner appears only for later pages; page 1 uses the shimmer.
     */
    private void showPaginationProgress(boolean show) {
        if (show) {


            mLoading.setVisibility(View.VISIBLE);
            loadingAnimation.start();
        } else {
            loadingAnimation.stop();
            mLoading.setVisibility(View.GONE);

        }
    }



    private void loadRating(int page) {

        if (page == 1) {
            loadingShimmer.startShimmer();
            loadingShimmer.setVisibility(View.VISIBLE);
        } else {
            showPaginationProgress(true);
        }

        // Set before the worker starts, so scroll events during the fetch cannot queue a duplicate
        // page.
        loading = true;
        actionButton.setVisibility(View.GONE);
        tvMessage.setVisibility(View.GONE);

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {

            PaginatedListModel<RatingModel> ratingModels = controller.getOnlineRatings(doctorId, page);

            handler.post(() -> {

                if (!isRemoving() && getActivity() != null && isAdded()) {

                    loading = false;

                    loadingShimmer.stopShimmer();

                    if (ratingModels == null) {
                        // A failed first page shows an error and a retry button that reloads page
                        // 1. A failed later page only shows a toast and keeps the list, and
                        // because paginatedListModel is unchanged the next scroll retries that
                        // same page.
                        if (page == 1) {
                            loadingShimmer.setVisibility(View.GONE);
                            tvMessage.setText(R.string.could_not_load_reviews);
                            tvMessage.setVisibility(View.VISIBLE);
                            actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadRating(page);
                                }
                            });
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.setText(R.string.retry);
                        } else {
                            showPaginationProgress(false);
                            Toast.makeText(getContext(), R.string.could_not_load_old_reviews, Toast.LENGTH_LONG).show();
                        }

                        return;

                    }

                    // Stored only on success, so a failure never advances the page counter.
                    paginatedListModel = ratingModels;

                    if (page == 1) {
                        // Page 1 always creates a fresh adapter, discarding items from any earlier
                        // attempt.
                        adapter = new ReviewDataAdapter2(ratingModels.getCollection());
                        recyclerView.setAdapter(adapter);
                        recyclerView.setVisibility(View.VISIBLE);

                        // An empty first page invites the user to write the first review.
                        if (ratingModels.getCollection().size() == 0) {
                            tvMessage.setText(R.string.be_first_to_review);
                            tvMessage.setVisibility(View.VISIBLE);
                            actionButton.setText(R.string.write_a_review);
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rateDoctor();
                                }
                            });


                        }
                    } else {

                        // Later pages are appended to the existing adapter, which page 1 must
                        // already have created.
                        adapter.addItems(ratingModels.getCollection());

                        showPaginationProgress(false);
                    }

                    loadingShimmer.setVisibility(View.GONE);
                }


            });
        });
        executorService.shutdown();
    }

    /**
     * Copies the doctor's profile from the fragment arguments into the intent under different keys
     * ("servid" becomes "user_id", "rolename" becomes "role", "profilepix" becomes "profile"). A
     * missing "servid" is sent as 0 here, because Bundle.getInt has no fallback in this form.
     */
    private void rateDoctor() {

        Intent mIntent = new Intent(getContext(), RateDoctor.class);
        mIntent.putExtra("user_id", bundle.getInt("servid"));
        mIntent.putExtra("username", bundle.getString("username"));
        mIntent.putExtra("firstname", bundle.getString("firstname"));
        mIntent.putExtra("lastname", bundle.getString("lastname"));
        mIntent.putExtra("role", bundle.getString("rolename"));
        mIntent.putExtra("profile", bundle.getString("profilepix"));
        mIntent.putExtra("thumbnail", bundle.getString("thumbnail"));
        mStartForResult.launch(mIntent);
    }

}

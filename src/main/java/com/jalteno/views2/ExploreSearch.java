/*
 * Shows a searchable, paged list of doctors, started either from a list of explore categories or
 * from a search term passed in the launching intent. The controller is built off the main thread
 * first, and only then does doCreate wire up the views, so every search runs after the controller
 * exists. Each search runs on a background executor and posts its result back to the main thread.
 * Page 1 replaces the adapter and later pages append to it as the user scrolls. A generation
 * counter drops results from searches the user has already replaced, and after each batch a
 * background thread asks the bound service for each listed user's presence, which comes back as
 * broadcasts.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalteno.R;
import com.jalteno.adapter.ExploreDataAdapter2;
import com.jalteno.controllers.DoctorController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.RequestStatusListener;
import com.jalteno.models.PaginatedListModel;
import com.jalteno.models.UserModel;
import com.jalteno.services.dermservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExploreSearch extends BaseLivActivity implements RequestStatusListener {

    DoctorController controller;
    EditText searchEditText;
    TextView searchResultTextView;
    TextView titleTextView;

    ShimmerFrameLayout shimmerFrameLayout;

    /**
     * Doctor types chosen from the explore categories. The list stays empty for a plain text
     * search.
     */
    List<DoctorController.DOCTOR_TYPE> exploreCriteria = new ArrayList<>();

    RecyclerView searchResultView;

    /**
     * Last page that arrived. Infinite scroll reads its position and hasnext flag to decide
     * whether to ask for the next page.
     */
    PaginatedListModel<UserModel> currentSearchResult;
    /**
     * Query reused when loading later pages, so scrolling keeps paging the same search even if the
     * text field has been edited since.
     */
    private String search;

    private ExploreDataAdapter2 adapter;


    /**
     * At most one presence thread is kept. A new batch of results interrupts the previous one.
     */
    private Thread checkPresenceDaemon;

    /**
     * Bumped by every page-1 search. Results are applied only if their captured value still
     * matches, so a slow older search cannot overwrite a newer one.
     */
    private int searchGeneration;

    /**
     * True while a request is in flight. The scroll listener checks it so one scroll gesture does
     * not fire several requests for the same next page.
     */
    private boolean loading = false;
    private AnimationDrawable loadingAnimation;
    private ImageView mLoading;
    private Button retryButton;

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

        // Presence updates go to the adapter. Before the first page arrives the adapter is null
        // and the update is dropped.
        if (intent.getAction().equalsIgnoreCase(DatabaseConstants.intent_filter_online_status)) {
            boolean online = intent.getExtras().getBoolean(DatabaseConstants.status_online);
            long lastseen = intent.getExtras().getLong(DatabaseConstants.status_lastseen);
            int username = intent.getExtras().getInt(DatabaseConstants.status_conversationid);
            if (adapter != null) {
                adapter.updateStatus(online, lastseen, username);
            }
        }
    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {

        filter.addAction(DatabaseConstants.intent_filter_online_status);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore_search2);

        // Views are not touched here. doCreate runs only after the controller has been built on
        // the worker thread.
        loadOfflineAccountUser();
    }

    private void loadOfflineAccountUser() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            controller = new DoctorController(this);
            handler.post(() -> {
                // The activity may have been closed while the controller was being built, and then
                // its views should not be set up.
                if (isFinishing()) {
                    return;
                }
                doCreate();
            });
        });
        executor.shutdown();
    }

    private void doCreate() {
        titleTextView = findViewById(R.id.tv_title);
        searchResultTextView = findViewById(R.id.tv_search_result);
        shimmerFrameLayout = findViewById(R.id.shimmer_result);
        searchEditText = findViewById(R.id.search);
        searchResultView = findViewById(R.id.recycleView);
        shimmerFrameLayout.startShimmer();
        searchResultTextView.setVisibility(View.GONE);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        searchResultView.setLayoutManager(linearLayoutManager);
        retryButton = findViewById(R.id.button_retry);
        mLoading = findViewById(R.id.loading);
        mLoading.setBackgroundResource(R.drawable.loading_infinite);
        loadingAnimation = (AnimationDrawable) mLoading.getBackground();
        ImageView aa = findViewById(R.id.back);
        aa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if (getIntent().hasExtra("intent_explore_search")) {
            ArrayList<String> criterias = getIntent().getStringArrayListExtra("intent_explore_search");

            // The list's toString gives "[a, b]", and dropping the first and last characters
            // leaves "a, b" for the title.
            titleTextView.setText(String.format(getString(R.string.search_criteria), criterias.toString().substring(1, criterias.toString().length() - 1)));
            for (String criteria : criterias) {
                // Criteria are matched against localized resource strings, so they must come from
                // the same string resources. Any value that matches none of them is ignored.
                if (criteria.equals(getString(R.string.general))) {
                    exploreCriteria.add(DoctorController.DOCTOR_TYPE.GENERAL_PRACTITIONER);
                } else if (criteria.equals(getString(R.string.dentist))) {
                    exploreCriteria.add(DoctorController.DOCTOR_TYPE.DENTIST);
                } else if (criteria.equals(getString(R.string.therapist))) {
                    exploreCriteria.add(DoctorController.DOCTOR_TYPE.THERAPIST);
                } else if (criteria.equals(getString(R.string.optometrist))) {
                    exploreCriteria.add(DoctorController.DOCTOR_TYPE.OPTOMETRIST);
                } else if (criteria.equals(getString(R.string.gynecologist))) {
                    exploreCriteria.add(DoctorController.DOCTOR_TYPE.GYNECOLOGIST);
                }
            }
            // An explore search uses an empty query, so results are filtered by doctor type alone.
            search = "";
            searchDoctors(search, 1);

        } else if (getIntent().hasExtra("intent_immediate_search")) {
            titleTextView.setText(R.string.search);
            search = getIntent().getStringExtra("intent_immediate_search");
            searchEditText.setText(search);
            searchDoctors(search, 1);
        }

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                    // An empty query is refused with a toast, while a non-empty one starts a fresh
                    // search from page 1.
                    if (searchEditText.getText().toString().equals("")) {
                        Toast.makeText(ExploreSearch.this, R.string.search_cannot_be_empty, Toast.LENGTH_SHORT).show();
                    } else {
                        search = searchEditText.getText().toString();
                        searchDoctors(search, 1);
                    }
                    return true;
                }
                // Every editor action is reported as handled, not only NEXT and GO.
                return true;
            }
        });

        searchResultView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) { //check for scroll down
                    int visibleItemCount = linearLayoutManager.getChildCount();
                    int totalItemCount = linearLayoutManager.getItemCount();
                    int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    // This fires when the last item is on screen. For example, 5 visible children
                    // starting at position 15 with 20 items gives 20 >= 20, so the next page is
                    // requested.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (!loading && currentSearchResult != null && currentSearchResult.isHasnext()) {
                            searchDoctors(search, currentSearchResult.getPosition() + 1);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onServiceConnected(dermservice mService) {

    }

    /**
     * Sends presence checks one user at a time, pausing 500 ms before each check. Callers pass a
     * copy of the adapter's list so later page appends do not change the list being iterated.
     */
    private void requestOnlineStatuses(List<UserModel> users) {

        if (checkPresenceDaemon != null) {
            checkPresenceDaemon.interrupt();
            checkPresenceDaemon = null;
        }

        checkPresenceDaemon = new Thread("request_presence") {

            @Override
            public void run() {
                super.run();

                for (UserModel userModel : users) {
                    // A user is skipped without waiting when the service is not bound at that
                    // moment.
                    if (isServiceBounded()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            return;
                        }
                        mdermservice.checkpresence(userModel.getUsername());
                    }
                }
            }
        };

        checkPresenceDaemon.start();
    }


    /**
     * Footer spinner used only for later pages. Page 1 uses the shimmer placeholder instead.
     */
    private void showProgress(boolean show) {
        if (show) {
            mLoading.setVisibility(View.VISIBLE);
            loadingAnimation.start();
        } else {
            loadingAnimation.stop();
            mLoading.setVisibility(View.GONE);
        }
    }


    private void searchDoctors(String query, int page) {

        loading = true;
        // Only a new search (page 1) starts a new generation. Later pages share their search's
        // generation, so they are discarded if a new search has started meanwhile.
        if (page == 1) {
            searchGeneration++;
        }
        final int generation = searchGeneration;
        if (page == 1) {
            shimmerFrameLayout.startShimmer();
            shimmerFrameLayout.setVisibility(View.VISIBLE);
        } else {
            showProgress(true);
        }


        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            PaginatedListModel<UserModel> paginatedListModel = controller.searchAllDoctors(exploreCriteria, query, page);
            handler.post(() -> {
                if (isFinishing()) {
                    return;
                }
                // A stale result is dropped. Its footer spinner is still hidden so it does not
                // keep spinning.
                if (generation != searchGeneration) {
                    if (page != 1) {
                        showProgress(false);
                    }
                    return;
                }
                loading = false;
                if (paginatedListModel != null) {
                    currentSearchResult = paginatedListModel;
                    // Page 1 builds a new adapter and replaces any earlier results. Later pages
                    // are appended to the existing adapter.
                    if (page == 1) {
                        shimmerFrameLayout.stopShimmer();
                        shimmerFrameLayout.setVisibility(View.GONE);
                        adapter = new ExploreDataAdapter2(ExploreSearch.this,
                                paginatedListModel.getCollection(), this);

                        searchResultView.setAdapter(adapter);
                        searchResultTextView.setVisibility(View.VISIBLE);
                        // Shows the total count. When it is zero, a hint to refine the criteria is
                        // added.
                        searchResultTextView.setText(String.format(getString(R.string.d_practitioner_s_found_s),
                                paginatedListModel.getTotalCount(),
                                paginatedListModel.getTotalCount() == 0 ? getString(R.string.try_refining_your_search_criteria) : ""));
                    } else {
                        showProgress(false);
                        adapter.addItems(paginatedListModel.getCollection());
                    }
                    // Presence is re-requested for every user in the adapter, not just the new
                    // page.
                    requestOnlineStatuses(new ArrayList<>(adapter.getUserList()));

                } else {
                    // A null result on page 1 stops the shimmer animation and shows a retry button
                    // that reruns the same query from page 1. A failed later page only hides the
                    // spinner, and scrolling can ask for it again.
                    if (page == 1) {
                        shimmerFrameLayout.stopShimmer();
                        retryButton.setVisibility(View.VISIBLE);
                        retryButton.setOnClickListener(v -> {
                            retryButton.setVisibility(View.GONE);
                            searchDoctors(query, 1);
                        });
                    } else {
                        showProgress(false);
                    }
                }
            });
        });
        executor.shutdown();



    }

    @Override
    public void OnRequestStatus(UserModel userModel) {

        if (isServiceBounded()) {
            mdermservice.checkpresence(userModel.getUsername());
        }
    }
}

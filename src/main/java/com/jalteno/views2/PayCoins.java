/*
 * Shows what a consultation with another user costs and the current coin balance, then either pays
 * for it or sends the user to buy coins. onCreate binds the views and the close button, and
 * loadOfflineAccountUser builds the CoinController on a worker thread and posts doCreate back to
 * the main thread, so doCreate and everything after it can rely on the controller. doCreate builds
 * threadModel from the intent extras and starts the balance read, and the balance callback chooses
 * the button's look. A click compares the shared balance field with the cost. A successful
 * purchase returns RESULT_OK with a request tag extra and closes the screen, and the close button
 * returns RESULT_CANCELED.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.jalteno.R;
import com.jalteno.controllers.CoinController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;

import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PayCoins extends BaseLivActivity {
    ImageView progressBar;
    AnimationDrawable loadingAnimation;
    LinearLayout innerContent;
    TextView tvOtherInfo;
    private CoinController controller;
    private Button buttonAction;
    /**
     * Groups thousands in the default locale, so a balance of 12345 shows as 12,345 with that
     * locale's separator.
     */
    DecimalFormat formatter = new DecimalFormat("#,###");

    /**
     * Built in doCreate. The click listener and the balance callback read it, and both can only
     * run after doCreate has assigned it.
     */
    SessionThreadModel threadModel;
    /**
     * Last value read from the controller in getCoinBalanceOfflineTask. It stays 0 until that read
     * finishes, so a click before then with a cost of 50 takes the buy-coins branch, while a cost
     * of 0 passes the check.
     */
    int balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_coins2);
        progressBar = findViewById(R.id.loading);
        buttonAction = findViewById(R.id.button_action);
        innerContent = findViewById(R.id.inner_content);
        tvOtherInfo = findViewById(R.id.tv_other_info);
        Button btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tells the caller the screen was closed without paying.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // The loader drawable is set as the background and then read back as an AnimationDrawable.
        // loadingProgress starts that animation.
        progressBar.setBackgroundResource(R.drawable.loading_infinite);
        loadingAnimation = (AnimationDrawable) progressBar.getBackground();
        loadOfflineAccountUser();
    }

    private void loadOfflineAccountUser() {
        // The controller is created off the main thread. doCreate is only posted once construction
        // is done. shutdown lets the one queued task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            controller = new CoinController(this);
            handler.post(() -> {
                // Skips UI setup if the activity is already closing when the worker finishes.
                if (isFinishing()) return;
                doCreate();
            });
        });
        executor.shutdown();
    }

    private void doCreate() {
        buttonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (balance >= threadModel.getCoinCost()) {
                    buyConsultationCredit(threadModel);
                } else {
                    openBuyCoins();
                }
            }
        });

        int user_id = getIntent().getIntExtra("user_id", 0);
        String firstname = getIntent().getStringExtra("firstname");
        String lastname = getIntent().getStringExtra("lastname");
        String profile = getIntent().getStringExtra("profile");
        String username = getIntent().getStringExtra("username");
        String thumbnail = getIntent().getStringExtra("thumbnail");
        String role = getIntent().getStringExtra("role");
        // A missing coin_cost extra gives 0, which takes the free branch below. user_id is passed
        // twice: once as an int and once boxed as a Long.
        int coin_cost = getIntent().getIntExtra("coin_cost", 0);
        threadModel = new SessionThreadModel(-1, firstname, null, 1, user_id, lastname, profile, username, Long.valueOf(user_id), "", null, thumbnail, role, coin_cost);
        // Starts the asynchronous balance read. Its main-thread callback runs after doCreate
        // returns.
        refreshUIBalance();
        TextView tv_message = findViewById(R.id.tv_message);
        // The balance callback runs after this branch and sets the button again. With a cost of 0
        // it takes its else branch unless the balance is negative, so the button ends up with the
        // buy-consultation label.
        if (threadModel.getCoinCost() == 0) {
            tv_message.setText(String.format(
                    getString(R.string.consulting_s_costs_is_free),
                    threadModel.getOtherUserFirstName(), threadModel.getOtherUserLastname()));
            buttonAction.setBackground(
                    ResourcesCompat.getDrawable(
                            getResources(),
                            R.drawable.button_0_green,
                            getTheme()));
            buttonAction.setText(R.string.start_consultation);
            tvOtherInfo.setVisibility(View.GONE);
            tvOtherInfo.setText("");
        } else {
            tv_message.setText(String.format(
                    getString(R.string.consulting_s_costs_d_coins_click_to_pay),
                    threadModel.getOtherUserFirstName(), threadModel.getOtherUserLastname(), threadModel.getCoinCost()));
        }
        // Logging failures are caught so they cannot stop the screen from finishing setup.
        try {
            EventUtils.logGenericActivity(this, "Pay_Cslt_Fee_" + threadModel.getOtherUserUserName());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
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

    /**
     * On, content is hidden with INVISIBLE so it keeps its layout space while the loader fades in
     * and animates. Off, the loader fades out and the content returns.
     */
    private void loadingProgress(String s, boolean on) {
        if (on) {
            innerContent.setVisibility(View.INVISIBLE);
            progressBar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            progressBar.setVisibility(View.VISIBLE);
            loadingAnimation.start();
        } else {
            progressBar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            progressBar.setVisibility(View.GONE);
            innerContent.setVisibility(View.VISIBLE);
        }
    }

    private void refreshUIBalance() {
        getCoinBalanceOfflineTask();
    }

    /**
     * Shows "--" until the worker reads the balance, then sets the button from balance versus
     * cost. For example, a balance of 30 with a cost of 50 shows the buy-coins style and the
     * warning, and a balance of 50 shows the green consultation button.
     */
    private void getCoinBalanceOfflineTask() {
        TextView txt_coin_count = findViewById(R.id.txt_coin_count);
        txt_coin_count.setText("--");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            balance = controller.getCoinBalance();
            handler.post(() -> {
                if (isFinishing()) return;
                txt_coin_count.setText(
                        String.format(getString(R.string.coins_nav_header_format),
                                formatter.format(balance)));
                if (balance < threadModel.getCoinCost()) {
                    buttonAction.setBackground(
                            ResourcesCompat.getDrawable(
                                    getResources(),
                                    R.drawable.button_0,
                                    getTheme()));
                    buttonAction.setText(R.string.nav_buy_coins);
                    tvOtherInfo.setVisibility(View.VISIBLE);
                    tvOtherInfo.setText(R.string.not_enough_bal_to_start_session);
                } else {
                    buttonAction.setBackground(
                            ResourcesCompat.getDrawable(
                                    getResources(),
                                    R.drawable.button_0_green,
                                    getTheme()));
                    buttonAction.setText(R.string.buy_consultation);
                    tvOtherInfo.setVisibility(View.GONE);
                    tvOtherInfo.setText("");
                }
            });
        });
        executor.shutdown();
    }


    public void openBuyCoins() {
        startActivity(new Intent(this, BuyCoins.class));
    }

    /**
     * Shows the loader while the controller buys on a worker thread. A null response only hides
     * the loader. Success refreshes the balance, shows a toast, returns RESULT_OK with the
     * pay_coins tag and finishes. A failure maps the messages "network" and "insufficient_balance"
     * (matched ignoring case) to toasts. Any other message just hides the loader.
     */
    private void buyConsultationCredit(SessionThreadModel threadModel) {
        loadingProgress("", true);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ActionResponseModel actionResponse = controller.buyConsultation(threadModel);
            handler.post(() -> {
                if (!isFinishing()) {
                    if (actionResponse == null) {
                        loadingProgress("", false);
                        return;
                    }
                    if (actionResponse.isStatus()) {
                        // The balance update this starts has its callback skipped by the
                        // isFinishing check, because finish() runs before that callback is posted.
                        refreshUIBalance();
                        Intent intent = new Intent();
                        intent.putExtra(DatabaseConstants.start_activity_request_tag, DatabaseConstants.pay_coins);
                        Toast.makeText(this, R.string.payment_successful_thank_you, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        if (actionResponse.getMessage().equalsIgnoreCase("network")) {
                            displayToast(getString(R.string.request_failed_tryagain));
                        } else if (actionResponse.getMessage().equalsIgnoreCase("insufficient_balance")) {
                            displayToast(getString(R.string.insufficient_coins));
                        }
                        loadingProgress("", false);
                    }
                }
            });
        });
        executor.shutdown();
    }
}

/*
 * Lets the user turn coins into a cash payout request. onCreate binds views, then
 * loadOfflineAccountUser builds the CoinController on a worker thread and hands over to doCreate
 * on the main thread. doCreate shows the stored balance, installs a live cash preview on the
 * amount field and starts setupPayout to fetch the exchange rate and online balance.
 * requestPayout(View) checks the typed amount against coinBalance, submits it in the background
 * and reports the outcome by alert or Snackbar. coinBalance and exchangeRate are written from
 * worker threads and read by main-thread handlers, and loadingProgress keeps the payout button
 * disabled while a setup or request is in flight.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.jalteno.R;
import com.jalteno.controllers.CoinController;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.CoinPayoutExchangeRate;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;
import com.jalteno.utils.UIUtils;

import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestPayout extends BaseLivActivity {
    /**
     * Always two decimals with thousands grouping. 1234.5 gives "1,234.50", and 0.5 gives "0.50"
     * with a leading zero.
     */
    private static final DecimalFormat dFormart = new DecimalFormat("#,##0.00");
    CoinController coinController;
    private TextView tv_coin_balance;
    private TextView tv_cashout_amount;
    private EditText editText_coin;
    /**
     * Boxed and null until refreshCoins runs; setupPayout may later replace it with the online
     * figure. Every comparison against it unboxes, so a null here throws inside the surrounding
     * try blocks.
     */
    private Integer coinBalance;
    /**
     * Null until setupPayout's fetch returns, or for good if that fetch yields null; both the
     * preview and the payout paths read it.
     */
    private CoinPayoutExchangeRate exchangeRate;
    private Button button_payout; private ImageView mLoading; private AnimationDrawable loadingAnimation; private TextView tv_progress_info;

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    @Override
    protected void onServiceConnected(dermservice permservice) {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_payout2);

        tv_coin_balance = findViewById(R.id.txt_coin_count);
        tv_cashout_amount = findViewById(R.id.tv_cashout_amount);
        editText_coin = findViewById(R.id.txt_amount);
        tv_progress_info = findViewById(R.id.tv_progress_text);
        button_payout = findViewById(R.id.button_payout);
        mLoading = findViewById(R.id.loading);
        mLoading.setBackgroundResource(R.drawable.loading_infinite);
        loadingAnimation = (AnimationDrawable) mLoading.getBackground();

        loadOfflineAccountUser();

    }

    private void loadOfflineAccountUser() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        executorService.execute(()->{
            // Everything in doCreate needs coinController, so doCreate is posted only after
            // construction finishes, and it is skipped if the activity is already closing.
            coinController = new CoinController(this.getApplicationContext());

            mainThreadHandler.post(()->{
                if (isFinishing()) return;

                doCreate();
            });
        });
        executorService.shutdown();
    }


    private void doCreate() {
        refreshCoins();

        editText_coin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try
                {
                    // Empty or non-numeric input throws NumberFormatException, which the catch
                    // below swallows, leaving the preview unchanged; a null coinBalance or
                    // exchangeRate ends the same way.
                    int coin = Integer.parseInt(s.toString());
                    // When the amount is over the balance, a toast is shown and the preview keeps
                    // its previous text.
                    if (coin > coinBalance)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.exceeded_balance), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    DecimalFormat formart = new DecimalFormat("#,##0.00");
                    // For example, if getConversionRate returns 0.02, typing 250 gives 5.0, shown
                    // as "5.00", and typing 100000 gives "2,000.00".
                    String amount = formart.format(coin * exchangeRate.getConversionRate());
                    tv_cashout_amount.setText(String.format(getString(R.string.cash_amount_format), exchangeRate.getCurrencySymbol(), amount));

                } catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // setupPayout runs after refreshCoins, so the local balance is already in place for checks
        // while the online fetch is pending.
        setupPayout();

        //log the payout screen visit
        EventUtils.logGenericActivity(this, "Request_Payout");
        ImageView back = (ImageView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView textView = (TextView)findViewById(R.id.tv_title);
        textView.setText(R.string.nav_request_payout);
    }

    private void refreshCoins()
    {
        // Reads getCoinBalance and shows it. This runs on the main thread, from doCreate and again
        // after a successful payout.
        Integer coin = coinController.getCoinBalance();
        coinBalance = coin;
        tv_coin_balance.setText(String.valueOf(coin));
    }

    public void close(View view) {
        finish();
    }

    /**
     * The View argument is unused. Only the upper bound is checked here, and the parsed value goes
     * to the private overload as is. Empty or non-numeric text, or a null coinBalance, lands in
     * the catch and marks the field invalid.
     */
    public void requestPayout(View view) {
        try
        {
            int coin = Integer.parseInt(editText_coin.getText().toString());
            if (coin > coinBalance)
            {
                Toast.makeText(this, R.string.insufficient_coins, Toast.LENGTH_SHORT).show();
                return;
            }
            requestPayout(coin, exchangeRate);
        } catch (Exception exception)
        {
             editText_coin.setError(getString(R.string.invalid_entry));
        }
    }

    private void requestPayout(int coin, CoinPayoutExchangeRate exchangeRate)
    {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        // Showing progress disables button_payout, so the button cannot start a second request
        // until the posted result re-enables it.
        loadingProgress(this.getString(R.string.requesting_payout_please_wait), true);

        executorService.execute(()->{

            ActionResponseModel actionResponseModel = coinController.requestPayout(coin, exchangeRate);

            mainThreadHandler.post(()->{
                if (isFinishing()) return;

                loadingProgress("", false);

                if (actionResponseModel.isStatus() == true)
                {
                    refreshCoins();
                    UIUtils.showAlert(this, getString(R.string.nav_transfers), getString(R.string.payout_request_sent),
                            UIUtils.OPTION.OPTION_POSITIVE_NEGATIVE, getString(R.string.go_to_transfer), getString(R.string.dismiss),
                            new OnUIUtilsPositiveNegativePopupListener() {
                                @Override
                                public void onPositiveClick(boolean isLeftOnShowDefaultPopup, PopupWindow dialog) {
                                    startActivity(new Intent(RequestPayout.this, Transfers.class));
                                    finish();

                                    dialog.dismiss();
                                }

                                @Override
                                public void onNegativeClick(boolean isLeftOnShowDefaultPopup, PopupWindow dialog) {
                                    dialog.dismiss();
                                }
                            });
                    // Clearing the field fires the TextWatcher with empty text. Its parse fails
                    // and is caught, so the preview is then cleared by the next line.
                    editText_coin.setText("");
                    tv_cashout_amount.setText("");
                } else {
                    // Only the messages network and insufficient_balance, compared ignoring case,
                    // produce a Snackbar; any other failure message shows nothing.
                    if (actionResponseModel.getMessage().equalsIgnoreCase("network"))
                    {
                        displayMessage(getString(R.string.request_failed_tryagain));
                    } else if (actionResponseModel.getMessage().equalsIgnoreCase("insufficient_balance")){
                        displayMessage(getString(R.string.insufficient_coins));
                    }
                }
            });

        });
        executorService.shutdown();

    }

    private void displayMessage(String message)
    {
        Snackbar.make(this.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).setActionTextColor(Color.RED).show();
    }

    private void setupPayout() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        loadingProgress(getString(R.string.setting_up), true);

        executorService.execute(()->{
            // Both fetches run in sequence on this one worker thread. The exchange rate is stored
            // in the field before the first post, so the main-thread runnable reads it from there.
            CoinPayoutExchangeRate coinPayoutExchangeRate = coinController.getPayoutExchangeRate();
            exchangeRate = coinPayoutExchangeRate;

            mainThreadHandler.post(()->{
                if (isFinishing()) return;

                loadingProgress(getString(R.string.refreshing_coin_balance), true);

                if (exchangeRate != null)
                {
                    // The second format argument sets the plural: a coin count of 1 passes an
                    // empty suffix, and any other count passes "s". The rate goes through
                    // dFormart.
                    String exchangeRateLabel = String.format(getString(R.string.exchange_rate), exchangeRate.getCoinCount(),
                            (exchangeRate.getCoinCount() == 1) ? "" : "s", exchangeRate.getCurrencySymbol(),
                            dFormart.format(exchangeRate.getConversionRate()));
                    tv_cashout_amount.setText(exchangeRateLabel);
                }
            });

            Integer coinBalanceOnline = coinController.getCoinBalanceOnline();
            // A null online result keeps the value from refreshCoins. The online value replaces
            // coinBalance only for the checks; tv_coin_balance keeps showing the figure from
            // refreshCoins.
            if (coinBalanceOnline != null) coinBalance = coinBalanceOnline;

            // Posted after the exchange-rate runnable on the same main-thread Handler, so it runs
            // second and ends the loading state started in setupPayout.
            mainThreadHandler.post(()->{
                if (isFinishing()) return;

                loadingProgress("", false);

                if (coinBalanceOnline == null || exchangeRate == null )
                {
                    tv_progress_info.setText(R.string.failed_tryagain);
                    // loadingProgress has just started a fade-out on this view; clearing that
                    // animation and setting VISIBLE keeps the failure text on screen.
                    tv_progress_info.clearAnimation();
                    tv_progress_info.setVisibility(View.VISIBLE);
                }
            });
        });
        executorService.shutdown();
    }

    /**
     * When visible is true, this fades in the spinner and progress text, sets info and disables
     * payout. When false, it stops and hides the spinner, re-enables payout and fades the text
     * out, and info is ignored.
     */
    private void loadingProgress(String info, boolean visible)
    {
        if (visible == true)
        {
            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            mLoading.startAnimation(animation);
            mLoading.setVisibility(View.VISIBLE);
            loadingAnimation.start();

            tv_progress_info.startAnimation(AnimationUtils.loadAnimation(this , android.R.anim.fade_in));
            tv_progress_info.setVisibility(View.VISIBLE);
            tv_progress_info.setText(info);

            button_payout.setEnabled(false);
        } else {

            loadingAnimation.stop(); loadingAnimation.setVisible(false, true); mLoading.setVisibility(View.GONE);

            button_payout.setEnabled(true);

            tv_progress_info.startAnimation(AnimationUtils.loadAnimation(this , android.R.anim.fade_out));
            tv_progress_info.setVisibility(View.GONE);
        }
    }
}

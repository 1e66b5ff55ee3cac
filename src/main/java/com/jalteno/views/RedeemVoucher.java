/*
 * Lets the user type in, or arrive with, a voucher code and redeems it through CoinController off
 * the main thread. It shows the outcome and keeps the displayed coin balance up to date. onCreate
 * shows the balance and pre-fills the code from the launching intent. The public
 * redeemVoucher(View) checks the input, shows the progress state and calls the private
 * redeemVoucher(String), whose result handler credits the local wallet on success, sets the
 * message and hides the progress again. Both background tasks use a one-off single-thread executor
 * and post their results to the main thread, dropping them if the activity is finishing.
 */
package com.jalteno.views;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.jalteno.R;
import com.jalteno.controllers.CoinController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.VoucherModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;
import com.jalteno.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RedeemVoucher extends AppCompatActivity {
    private CoinController controller;
    private EditText txtVoucher;
    private TextView tv_progress_info;
    private ProgressBar progressBar;
    private Button retryButton;
    private dermservice mdermservice;
    /**
     * bound follows the live service connection, while bindRequested follows this activity's own
     * bind request; onPause and onStop read both.
     */
    private boolean bound = false;
    private boolean bindRequested = false;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the online-status action is registered, so the receiver only gets intents that
            // carry it.
            if(intent.getAction().equalsIgnoreCase(DatabaseConstants.intent_filter_online_status)){
                intent.getExtras().getBoolean(DatabaseConstants.status_online);
                intent.getExtras().getLong(DatabaseConstants.status_lastseen);
                intent.getExtras().getInt(DatabaseConstants.status_conversationid);
            }
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    public ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            // The cast holds only when the binder is the service's own LocalBinder, as in a
            // same-process bind.
            dermservice.LocalBinder binder = (dermservice.LocalBinder) service;
            mdermservice = binder.getService();
            bound = true;
            mdermservice.setBounded(bound);
        }
    };
    @Override
    public void onPause(){
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        // Unbind only when a bind was requested, because unbinding a connection that is not bound
        // throws. onPause and onStop both run this, so the flag is reset after the first.
        if(bindRequested) {
            if(bound)
                mdermservice.setBounded(false);
            unbindService(mConnection);
            bound = false;
            bindRequested = false;
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DatabaseConstants.intent_filter_online_status);

        Intent serviceIntent = new Intent(this, dermservice.class);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
        // onStart requests a bind here, and onResume, which follows it, requests another with the
        // same connection.
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;
    }

    @Override
    public void onStop(){
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        if(bindRequested) {
            // mdermservice is set only in onServiceConnected, so the service is told it lost its
            // client only when a connection actually arrived.
            if(bound)
                mdermservice.setBounded(false);
            unbindService(mConnection);
            bound = false;
            bindRequested = false;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        try{
            IntentFilter filter = new IntentFilter();
            filter.addAction(DatabaseConstants.intent_filter_online_status);

            Intent serviceIntent = new Intent(this, dermservice.class);
            // Starting the service as well as binding it keeps it running after the activity
            // unbinds in onPause.
            startService(serviceIntent);

            // Register to receive onLineStatus
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            // The unregister just above drops the registration made in onStart, so each broadcast
            // is delivered once.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            // Any exception from the calls above is caught and dropped, leaving bindRequested
            // unchanged if bindService threw.
            bindRequested = true;
        }catch (Exception e){
        }
    }

    private void displaymessage(String message){
        // The snackbar is anchored to the activity's content root, so it works whichever layout is
        // set.
        View someView = findViewById(android.R.id.content);
        Snackbar.make(someView, message, Snackbar.LENGTH_LONG).setActionTextColor(Color.RED).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so no selection reaches the default handling; only the home
        // item closes the screen.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_redeem_voucher);
        controller = new CoinController(this);

        txtVoucher = findViewById(R.id.txt_voucher);
        tv_progress_info = findViewById(R.id.tv_progress_text);
        progressBar = findViewById(R.id.progress_bar);
        retryButton = findViewById(R.id.retry_button);

        // The balance read starts before the voucher is pre-filled, and its result comes back
        // later on the main thread.
        refreshUIBalance();

        // A code from a notification only fills the field; the user still has to press redeem.
        String voucher = getIntent().getStringExtra(DatabaseConstants.notification_voucher);
        if(voucher != null){
            txtVoucher.setText(voucher);
        }

        //log redeem action
        EventUtils.logGenericActivity(this, "Redeem_Voucher");
    }

    public void close(View v){
        finish();
    }

    public void redeemVoucher(View v){
        String voucher = txtVoucher.getText().toString();

        // Only an empty string is rejected, so a code of spaces alone is still sent.
        if(voucher.isEmpty()){
            //show error of required fields
            displaymessage(getString(R.string.error_all_fields_required));
        }else {
            Utils.hideKeyboard(this);
            // Showing the progress also disables the redeem button, so a second request cannot
            // start until the result handler hides the progress again.
            loadingProgress("", true);
            // The String argument resolves this call to the private overload, not back to this
            // click handler.
            redeemVoucher(voucher);
        }
    }

    /**
     * Fades the progress bar and text in or out and toggles the redeem button. The button is
     * looked up on each call because it is not kept in a field.
     */
    private void loadingProgress(String message, boolean show){
        Button buttonRedeem = findViewById(R.id.button_redeem);
        if(show){
            progressBar.startAnimation(AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_in));
            tv_progress_info.startAnimation(AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_in));
            progressBar.setVisibility(View.VISIBLE);
            tv_progress_info.setVisibility(View.VISIBLE);
            buttonRedeem.setEnabled(false);
        }else{
            progressBar.startAnimation(AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_out));
            tv_progress_info.startAnimation(AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_out));
            progressBar.setVisibility(View.GONE);
            tv_progress_info.setVisibility(View.GONE);
            buttonRedeem.setEnabled(true);
        }
        tv_progress_info.setText(message);
    }

    private void refreshUIBalance(){
        getCoinBalanceOfflineTask();
    }

    /**
     * The count shows a dash placeholder until the background read posts its result.
     */
    private void getCoinBalanceOfflineTask(){
        final TextView textView = findViewById(R.id.txt_coin_count);
        textView.setText("--");

        // A new executor is created on each call. shutdown right after execute still lets the
        // queued task run, and then the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here
            final int balance = controller.getCoinBalance();

            handler.post(() -> {
                //handle balance result before activity closes
                if(isFinishing()){
                    return;
                }

                textView.setText(String.format(getString(R.string.digit_number), balance));
            });
        });
        executor.shutdown();
    }

    /**
     * A null model shows a retry message. Otherwise the response is matched ignoring case against
     * success, invalid and used_by_you; any other response leaves the message text as it was. The
     * progress is hidden in every case except when the activity is finishing.
     */
    private void redeemVoucher(final String voucher){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here
            final VoucherModel model = controller.redeemVoucher(voucher);

            handler.post(() -> {
                //handle launch task result before activity closes
                if(isFinishing()){
                    return;
                }

                //checked result and process
                TextView txtResponse = findViewById(R.id.tv_message);
                if(model != null){
                    if(model.getResponse().equalsIgnoreCase("success")){
                        txtResponse.setText(String.format(getString(R.string.congratulations_you_just_got_credited_d_coin_s), model.getCoinCost()));
                        //credit local wallet
                        controller.credit(model.getCoinCost(), "voucher_purchase");
                        // Clearing the field keeps the same code from being sent again by a second
                        // tap.
                        txtVoucher.setText("");
                        //refresh balance
                        refreshUIBalance();
                    }else if(model.getResponse().equalsIgnoreCase("invalid")){
                        txtResponse.setText(R.string.invalid_voucher);
                    }else if(model.getResponse().equalsIgnoreCase("used_by_you")){
                        txtResponse.setText(R.string.used_by_you_voucher);
                    }
                }else{
                    displaymessage(getString(R.string.request_failed_tryagain));
                }
                //close loading screen
                loadingProgress("", false);
            });

        });
        executor.shutdown();
    }
}

/*
 * A menu screen that lists the tutorials SlideNarrator plays, showing only those that fit the
 * account type. Each open handler starts SlideNarrator with a fixed key in "nasdsrate" and
 * "narrate_inchat" set to false, except openBuyCoins, which opens BuyCoins. The screen binds to
 * dermservice and listens for online-status broadcasts from onStart and onResume, and tears both
 * down in onPause and onStop.
 */
package com.jalteno.views;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;
import com.jalteno.views2.BuyCoins;

public class Tutorial extends AppCompatActivity {

    private dermservice mdermservice;

    /**
     * Set by mConnection. It guards setBounded; bindRequested guards unbindService so a connection
     * is never unbound twice.
     */
    private boolean bound = false;

    /**
     * Set when a bind is requested in onStart or onResume, and cleared after unbindService.
     */
    private boolean bindRequested = false;

    /**
     * Read once in onCreate to decide which menu entries to hide.
     */
    AccountController controller;

    /**
     * Registered only for the online-status action, which it matches case-insensitively.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(DatabaseConstants.intent_filter_online_status)) {
                intent.getExtras().getBoolean(DatabaseConstants.status_online);
                intent.getExtras().getLong(DatabaseConstants.status_lastseen);
                intent.getExtras().getInt(DatabaseConstants.status_conversationid);
            }
        }
    };

    /**
     * Unbinds here and again in onStop. Resetting bindRequested makes the second call a no-op.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (bindRequested) {
            if (bound) {
                // mdermservice is null until onServiceConnected runs, so the bounded flag is
                // cleared only for a live connection.
                mdermservice.setBounded(false);
            }
            unbindService(mConnection);
            bindRequested = false;
            bound = false;
        }
    }

    @Override
    public void onStart() {
        // Registers the receiver and requests the bind. bindRequested is set here because the
        // connection callback comes later.
        super.onStart();
        IntentFilter filters = new IntentFilter();
        filters.addAction(DatabaseConstants.intent_filter_online_status);
        Intent intent = new Intent(this, dermservice.class);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filters);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering an unregistered receiver is ignored, so this is harmless after onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (bindRequested) {
            if (bound) {
                mdermservice.setBounded(false);
            }
            unbindService(mConnection);
            bindRequested = false;
            bound = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any exception here is swallowed, and the steps after the failing one are skipped.
        try {
            IntentFilter filters = new IntentFilter();
            filters.addAction(DatabaseConstants.intent_filter_online_status);
            Intent intent = new Intent(this, dermservice.class);
            startService(intent);
            // Removing the receiver first keeps onStart plus onResume from registering it twice.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filters);
            // Restores the binding when onResume follows onPause without onStart running in
            // between.
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            bindRequested = true;
        } catch (Exception ex) {

        }
    }

    public ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true, so a later pause or stop still unbinds.
            bound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dermservice.LocalBinder lbinder = (dermservice.LocalBinder) service;
            mdermservice = lbinder.getService();
            bound = true;
            mdermservice.setBounded(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        controller = new AccountController(this);
        // Doctors see the create-invoice and request-payout entries. All other accounts see the
        // pay-invoice and pay-coins entries.
        if (controller.isdoctor()){
            findViewById(R.id.pay_invoice_tutorial).setVisibility(View.GONE);
            findViewById(R.id.pay_coins_tutorial).setVisibility(View.GONE);
        }else{
            findViewById(R.id.create_invoice_tutorial).setVisibility(View.GONE);
            findViewById(R.id.request_payout_tutorial).setVisibility(View.GONE);
        }
        EventUtils.logGenericActivity(this,"Tutorial_Menu");
    }

    public void openCreateInvoiceTutorial(View v) {
        Intent i = new Intent(Tutorial.this, SlideNarrator.class);
        // The key must match one of the strings that SlideNarrator.onCreate compares. Any other
        // value selects no tutorial.
        i.putExtra("nasdsrate", "show_create_invoice_tutorial");
        // False hides SlideNarrator's checkbox, so tutorials opened from this menu never change
        // the saved show flags.
        i.putExtra("narrate_inchat", false);
        startActivity(i);
    }

    public void openPayInvoicesTutorial(View v) {
        Intent i = new Intent(Tutorial.this, SlideNarrator.class);
        i.putExtra("nasdsrate", "show_invoice_pay_tutorial");
        i.putExtra("narrate_inchat", false);
        startActivity(i);
    }

    public void openBuyCoins(View v) {
        startActivity(new Intent(Tutorial.this, BuyCoins.class));
    }

    /**
     * Returns true for every item, so no item is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button closes this screen.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    public void openRequestPayoutTutorial(View v) {
        Intent i = new Intent(Tutorial.this, SlideNarrator.class);
        i.putExtra("nasdsrate", "show_request_payout_tutorial");
        i.putExtra("narrate_inchat", false);
        startActivity(i);
    }

    public void openPayCoins(View view) {
        Intent i = new Intent(Tutorial.this, SlideNarrator.class);
        i.putExtra("nasdsrate", "show_coins_pay_tutorial");
        i.putExtra("narrate_inchat", false);
        startActivity(i);
    }
}

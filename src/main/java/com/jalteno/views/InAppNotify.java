/*
 * Shows a restriction message passed in the launching intent with a close button, and keeps the
 * app's background service started and bound while the screen is visible. The lifecycle methods
 * share bound, bindRequested and mdermservice with the ServiceConnection. onStart and onResume
 * register the local receiver and request a bind. onServiceConnected stores the service and marks
 * it bound, and onPause and onStop mark it unbound and release the bind. The receiver listens for
 * online-status broadcasts.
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
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalteno.R;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;

public class InAppNotify extends AppCompatActivity {
    /**
     * Set true in onStart and false in onStop.
     */
    boolean active = false;
    TextView txtMessage;

    private dermservice mdermservice;
    private boolean bound = false;
    /**
     * bound follows the live connection reported by the callbacks, while bindRequested follows
     * this activity's own bindService call, which is made before any connection arrives.
     */
    private boolean bindRequested = false;
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action, so the receiver is only handed intents that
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
        // unregisterReceiver does nothing for a receiver that is not registered, so both onPause
        // and onStop can call it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        // Unbind only when a bind was requested, because unbinding a connection that is not bound throws.
        // Resetting the flag stops onStop from unbinding a second time after onPause.
        if(bound) {
            // The service is told it lost its client only when a connection actually arrived,
            // since mdermservice is set only in onServiceConnected.
            mdermservice.setBounded(false);
        }
        if(bindRequested) {
            unbindService(mConnection);
            bindRequested = false;
        }
        bound = false;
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
        active = true;
    }

    @Override
    public void onStop(){
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        if(bound) {
            mdermservice.setBounded(false);
        }
        if(bindRequested) {
            unbindService(mConnection);
            bindRequested = false;
        }
        bound = false;

        active = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        // An exception from starting the service, registering the receiver or binding is caught
        // and dropped; if bindService throws, bindRequested keeps its earlier value.
        try{
            IntentFilter filter = new IntentFilter();
            filter.addAction(DatabaseConstants.intent_filter_online_status);

            Intent serviceIntent = new Intent(this, dermservice.class);
            // Starting the service as well as binding it keeps it running after the unbind in
            // onPause.
            startService(serviceIntent);

            // Register to receive onLineStatus
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            // The unregister just above drops the registration made in onStart, so the receiver
            // holds one registration and each broadcast reaches it once.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            bindRequested = true;
        }catch (Exception e){
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inapp_notify_restriction);
        txtMessage  = findViewById(R.id.tv_message);

        // Without the extra, the text view keeps whatever text the layout gives it.
        if(getIntent().hasExtra(DatabaseConstants.intent_restrict_message)){
            String message = getIntent().getStringExtra(DatabaseConstants.intent_restrict_message);
            txtMessage.setText(message);
        }

        EventUtils.logGenericActivity(this, "Restrict_Notification");

        Button btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}

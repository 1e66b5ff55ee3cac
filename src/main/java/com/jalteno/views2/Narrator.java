/*
 * Shows a screen with a close button while staying bound to dermservice and listening for its
 * local online-status broadcasts. The receiver registration and the service binding are made in
 * onStart and again in onResume. They are released in onPause and again in onStop, and the bound
 * flag makes each release happen once. On connect, the activity marks the service as bounded, and
 * it clears that mark before each unbind.
 */
package com.jalteno.views2;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalteno.R;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.services.dermservice;

public class Narrator extends AppCompatActivity {

    private dermservice mdermservice;
    private boolean bound = false;

    // Receiver for online status broadcasts sent by DermService
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handles only the online-status action, reading the online flag, last-seen time and
            // conversation id from the extras.
            if (action.equalsIgnoreCase(DatabaseConstants.intent_filter_online_status)) {
                boolean status = intent.getExtras().getBoolean(DatabaseConstants.status_online);
                long last_seen = intent.getExtras().getLong(DatabaseConstants.status_lastseen);
                int conversationid = intent.getExtras().getInt(DatabaseConstants.status_conversationid);

            }
        }


    };

    /**
     * "bound" turns true as soon as a bind request is accepted. It tells the lifecycle methods
     * whether an unbind is owed.
     */
    public ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // After this, onPause and onStop skip both the unbind and the bounded reset.
            bound = false;
        }

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is cast to dermservice.LocalBinder to reach the service instance
            // directly.
            dermservice.LocalBinder mLocalBinder = (dermservice.LocalBinder)service;
            mdermservice = mLocalBinder.getService();
            bound = true;
            mdermservice.setBounded(true);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // The flag check keeps onStop from unbinding a second time after onPause already did.
        if (bound) {
            if (mdermservice != null) mdermservice.setBounded(false);
            unbindService(mConnection);
            bound = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DatabaseConstants.intent_filter_online_status);
        Intent intent = new Intent(this, dermservice.class);

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                intentFilter);
        // bindService returns whether the bind request was accepted, and that value becomes the
        // flag.
        bound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onStop() {
        super.onStop();
        //unbind from service
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (bound) {
            if (mdermservice != null) mdermservice.setBounded(false);
            unbindService(mConnection);
            bound = false;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DatabaseConstants.intent_filter_online_status);
        Intent intent = new Intent(this, dermservice.class);
        // The service is also started, so its life does not depend only on this binding.
        startService(intent);
        // Unregistering first keeps onStart's registration from being doubled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                intentFilter);
        // Binds again, and the flag now reflects only this latest request.
        bound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_narrator2);
        ((Button) findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        close();
    }

    /**
     * Both the close button and a back press end here, which finishes the activity.
     */
    public void close() {
        finish();
    }

}

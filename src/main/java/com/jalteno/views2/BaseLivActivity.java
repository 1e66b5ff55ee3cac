/*
 * Base for activities that bind to the dermservice and listen for local broadcasts while they are
 * visible. onStart and onResume register one receiver for the online-status action plus any
 * actions the subclass adds, and both bind the service. onPause and onStop unregister and unbind.
 * The bound and bindRequested flags track whether an unbind is needed. When the service connects,
 * its binder supplies the service object, which is marked bound and passed to the subclass hook.
 * Subclasses also get a snackbar helper and a close-only alert popup.
 */
package com.jalteno.views2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.jalteno.R;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.services.dermservice;
import com.jalteno.utils.UIUtils;

public abstract class BaseLivActivity extends AppCompatActivity {

    protected dermservice mdermservice;
    /**
     * True only between onServiceConnected and an unbind or a disconnect; it guards calls to
     * mdermservice.
     */
    private boolean bound = false;
    /**
     * Set when a bind is requested, even before it connects, so onStop unbinds any pending bind.
     */
    private boolean bindRequested = false;

    /**
     * Receives every local broadcast matched by the filter and passes it to the subclass.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceive(context, intent);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Unregister since the activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                broadcastReceiver);
        // Unbinds only a connected service. A bind that has not connected yet is left for onStop,
        // because bindRequested stays set.
        if (bound) {
            mdermservice.setBounded(false);
            unbindService(mConnection);
            bound = false;
            bindRequested = false;
        }

    }

    protected boolean isServiceBounded()
    {
        return bound;
    }

    /**
     * Shared by every bind and unbind call; unbindService must get this same object.
     */
    public ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bound = false;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast needs the service to return its LocalBinder, so the binding and the service
            // must run in the same process.
            dermservice.LocalBinder binder = (dermservice.LocalBinder) iBinder;
            mdermservice = binder.getService();
            bound = true;
            mdermservice.setBounded(true);

            // Calls the subclass hook only after mdermservice is set, so a subclass can use it
            // from there.
            BaseLivActivity.this.onServiceConnected(mdermservice);

        }
    };

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DatabaseConstants.intent_filter_online_status);
        // Subclasses add their own actions to the same filter before it is registered.
        addBroadCastReceiverFilter(intentFilter);
        Intent intent = new Intent(this, dermservice.class);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // Tells the service it is unbound only when it had connected, but unbinds for any
        // requested bind.
        if (bindRequested) {
            if (bound) {
                mdermservice.setBounded(false);
            }
            unbindService(mConnection);
            bound = false;
            bindRequested = false;
        }
    }

    /**
     * Starts the service so it keeps running apart from the binding, then registers and binds
     * again. Unregistering first keeps onStart and onResume from registering the receiver twice.
     * Any exception is caught, and the resume carries on.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DatabaseConstants.intent_filter_online_status);
            addBroadCastReceiverFilter(intentFilter);
            Intent intent = new Intent(this, dermservice.class);
            startService(intent);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                    intentFilter);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            bindRequested = true;
        } catch (Exception e) {
        }
    }



    /**
     * Shows a popup with only the close button, which dismisses it; the positive action does
     * nothing.
     */
    protected void showSimpleCustomAlert(String message) {
        UIUtils.showAlert(this, getString(R.string.subscriptions), message, UIUtils.OPTION.OPTION_NEGATIVE, "", getString(R.string.close), new OnUIUtilsPositiveNegativePopupListener() {
            @Override
            public void onNegativeClick(boolean negativeClick, PopupWindow popup) {
                popup.dismiss();
            }

            @Override
            public void onPositiveClick(boolean positiveClick, PopupWindow popup) {
            }
        });
    }

    /**
     * Runs on the main thread once the service connects, with the same object as mdermservice.
     */
    protected abstract void onServiceConnected(dermservice service);

    protected abstract void onBroadcastReceive(Context context, Intent intent);

    protected abstract void addBroadCastReceiverFilter(IntentFilter intentFilter);

    /**
     * Shows the message as a long snackbar on the activity's content view.
     */
    protected void displayToast(String message) {
        View popup = findViewById(android.R.id.content);
        Snackbar.make(popup, message,
                Snackbar.LENGTH_LONG).setActionTextColor(Color.RED)
                .show();
    }
}

/*
 * Fragment version of the service and broadcast lifecycle used by BaseLivActivity, working through
 * the host context from getContext(). It registers the receiver and binds the service in onStart
 * and onResume, and undoes both in onPause and onStop. The bound and bindRequested flags decide
 * when an unbind is due. The connection stores the service and marks it bound, but calls no
 * subclass hook.
 */
package com.jalteno.views2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalteno.db.DatabaseConstants;
import com.jalteno.services.dermservice;

public abstract class BaseViewFragment extends Fragment {

    protected dermservice mdermservice;
    private boolean bound = false;
    private boolean bindRequested = false;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceive(context, intent);
        }
    };

    /**
     * getContext() must be non-null here, which holds while the fragment is attached.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unregister since the fragment is paused.
        Context context = getContext();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        // Only a connected service is unbound here. A bind still pending is handled by onStop
        // through bindRequested.
        if (bound) {
            mdermservice.setBounded(false);
            context.unbindService(mConnection);
            bound = false;
            bindRequested = false;
        }

    }

    /**
     * Keeps the service in mdermservice; subclasses must check for null, since no callback tells
     * them when it arrives.
     */
    public ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bound = false;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            dermservice.LocalBinder binder = (dermservice.LocalBinder) iBinder;
            mdermservice = binder.getService();
            bound = true;
            mdermservice.setBounded(true);

        }
    };

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DatabaseConstants.intent_filter_online_status);
        // Subclass actions are added before the receiver is registered with this filter.
        addBroadCastReceiverFilter(intentFilter);
        Context context = getContext();
        Intent intent = new Intent(context, dermservice.class);
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;

    }

    @Override
    public void onStop() {
        super.onStop();
        Context context = getContext();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        // Unbinds any requested bind, but calls setBounded only when the connection is live.
        if (bindRequested) {
            if (bound) {
                mdermservice.setBounded(false);
            }
            context.unbindService(mConnection);
            bound = false;
            bindRequested = false;
        }
    }

    /**
     * Starts the service, then registers and binds again. Unregistering first keeps the receiver
     * from being registered twice after onStart. Any exception is caught and ignored.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DatabaseConstants.intent_filter_online_status);
            addBroadCastReceiverFilter(intentFilter);

            Context context = getContext();
            Intent intent = new Intent(context, dermservice.class);
            context.startService(intent);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver,
                    intentFilter);
            context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            bindRequested = true;
        } catch (Exception e) {
        }
    }

    /**
     * Receives each local broadcast that matches the online-status action or an action added by
     * the subclass.
     */
    protected abstract void onBroadcastReceive(Context context, Intent intent);

    protected abstract void addBroadCastReceiverFilter(IntentFilter intentFilter);

    protected void displayToast(String message) {
    }
}

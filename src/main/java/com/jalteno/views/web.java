/*
 * In-app browser screen that loads the URL passed in the "intent_url" extra into a WebView with
 * JavaScript enabled. JaltenoWebClient keeps every link inside the same view and shows the
 * progress bar from page start to page finish. While the screen is visible it starts and binds the
 * service and registers the online-status receiver, using the same bound and bindRequested
 * handshake as the notes screen. The close button finishes the activity.
 */
package com.jalteno.views;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalteno.R;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;

public class web extends AppCompatActivity {

    private WebView mailweb;

    private ProgressBar progress;

    private dermservice mdermservice;
    /**
     * True only while connected, so teardown calls setBounded(false) only on a live instance.
     */
    private boolean bound = false;
    /**
     * Marks a bind call not yet undone, so onPause and onStop unbind once between them.
     */
    private boolean bindRequested = false;

    /**
     * Same receiver and binding teardown as onStop, guarded by bindRequested so unbind runs once.
     */
    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                broadcastReceiver);

        if (bindRequested) {
            if (bound)
                mdermservice.setBounded(false);
            unbindService(mConnection);
            bound = false;
            bindRequested = false;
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

        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Set right after bindService so the matching teardown unbinds even if the connection
        // never arrives.
        bindRequested = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                broadcastReceiver);

        if (bindRequested) {
            if (bound)
                mdermservice.setBounded(false);
            unbindService(mConnection);
            bound = false;
            bindRequested = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the service, re-registers the receiver after unregistering it so it is not held
        // twice, and binds again. Exceptions are swallowed.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DatabaseConstants.intent_filter_online_status);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inapp_browser);

        // Remote inspection of web content is switched on only when the app is built debuggable.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mailweb = (WebView) findViewById(R.id.webView);
        progress = (ProgressBar) findViewById(R.id.progress);

        mailweb.setWebViewClient(new JaltenoWebClient());

        // Overview mode zooms out so the page first fits the screen width.
        mailweb.getSettings().setLoadWithOverviewMode(true);
        mailweb.getSettings().setJavaScriptEnabled(true);
        mailweb.getSettings().setLoadsImagesAutomatically(true);

        //close button click event
        ((ImageView) findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //close
                finish();

            }
        });

        //load the url
        String url = getIntent().getStringExtra("intent_url");
        // The first load goes straight to the WebView; later navigation passes through
        // JaltenoWebClient.
        mailweb.loadUrl(url);

        //log the screen view
        EventUtils.logGenericActivity(this, "InApp_WebView");
    }


    //broadcast receiver and communication with dermservice
    //event broadcast for this screen
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reacts only to the online-status action and reads its three extras.
            if (action.equalsIgnoreCase(DatabaseConstants.intent_filter_online_status)) {
                boolean online = intent.getExtras().getBoolean(DatabaseConstants.status_online);
                long lastseen = intent.getExtras().getLong(DatabaseConstants.status_lastseen);
                int sessionid = intent.getExtras().getInt(DatabaseConstants.status_conversationid);
            }
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    public ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so a later onPause or onStop does not call setBounded on a lost service.
            bound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // cast the IBinder and get the dermservice instance
            dermservice.LocalBinder binder = (dermservice.LocalBinder) service;
            // The LocalBinder cast yields the service object directly.
            mdermservice = binder.getService();
            bound = true;

            //update state
            mdermservice.setBounded(true);
        }
    };

    /**
     * Drives the progress bar from WebView callbacks and keeps navigation inside this WebView.
     */
    public class JaltenoWebClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            //start the progress
            progress.setVisibility(View.VISIBLE);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every link in this view instead of
            // handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            //hide the progress
            progress.setVisibility(View.GONE);
        }
    }

}

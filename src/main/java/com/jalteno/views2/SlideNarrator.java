/*
 * Shows a swipeable tutorial chosen by an intent extra, one page per string in a resource array.
 * While it is started it registers a local receiver for online-status broadcasts and binds to
 * dermservice, telling the service through setBounded. onPause and onStop undo both. The account
 * controller is built on a worker thread, and doCreate runs on the main thread afterwards.
 * doCreate picks the tutorial, ties the "don't show again" checkbox to the matching controller
 * update, and attaches the pager. Back moves to the previous page before leaving the screen.
 */
package com.jalteno.views2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;
import com.jalteno.utils.ScreenSlidePageFragment;
import com.jalteno.utils.ZoomOutPageTransformer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SlideNarrator extends FragmentActivity {
    private ViewPager mPager;
    private PagerAdapter pagerAdapter;
    private String narate;
    private AccountController controller;
    private List<String> tutorialPages;
    private TextView tvNarrateNotes;

    /**
     * Replaced by the chosen array's size in doCreate. The adapter's getCount returns this value.
     */
    private int numPages = 5;
    private dermservice mdermservice;
    /**
     * True while an unbindService call is owed. It is set by bindService's return value and by
     * onServiceConnected.
     */
    private boolean bound = false;

    /**
     * Compares the action without regard to case against the online-status action and reads the
     * status, last-seen and conversation extras.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(DatabaseConstants.intent_filter_online_status)) {
                boolean status = intent.getExtras().getBoolean(DatabaseConstants.status_online);
                long lastseen = intent.getExtras().getLong(DatabaseConstants.status_lastseen);
                int conversationId = intent.getExtras().getInt(DatabaseConstants.status_conversationid);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The receiver and the binding are released as soon as the screen pauses. onStop repeats
        // the same steps behind the bound check.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (bound) {
            // bound can be true before onServiceConnected has delivered the service, so
            // mdermservice may still be null here.
            if (mdermservice != null) mdermservice.setBounded(false);
            unbindService(mConnection);
            bound = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to LocalService
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(DatabaseConstants.intent_filter_online_status);
        Intent intent = new Intent(this, dermservice.class);

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, broadcastFilter);
        // bindService returns true when the bind request is accepted. The result is stored so the
        // later unbind is paired with it.
        bound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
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
        try {

            IntentFilter broadcastFilter = new IntentFilter();
            broadcastFilter.addAction(DatabaseConstants.intent_filter_online_status);

            Intent serviceInt = new Intent(this, dermservice.class);
            // Starting the service as well as binding keeps it running after this activity
            // unbinds, until it is stopped.
            startService(serviceInt);
            // Unregistering first keeps the receiver that onStart added from being registered
            // twice, which would deliver each broadcast twice.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, broadcastFilter);
            bound = bindService(serviceInt, mConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {

        }
    }

    /**
     * bound turns true as soon as a bind request is accepted, so onPause and onStop unbind even
     * before the connection arrives. A disconnect clears bound without calling setBounded.
     */
    public ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast holds because the binder comes from dermservice's in-process LocalBinder.
            dermservice.LocalBinder binder = (dermservice.LocalBinder) service;
            mdermservice = binder.getService();
            bound = true;
            // Called only after mdermservice is assigned, which is when the service becomes
            // reachable.
            mdermservice.setBounded(true);

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_narrator2);
        loadOfflineAccountUser();
    }
    /**
     * Works the same way as SignIn's loader: build the controller off the main thread, then run
     * doCreate unless the activity is finishing.
     */
    private void loadOfflineAccountUser(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute( () -> {
            controller = new AccountController(this);
            handler.post( () -> {
                if(isFinishing()){
                    return;
                }
                doCreate();
            });
        });
        executor.shutdown();
    }
    private void doCreate(){
        mPager = (ViewPager) findViewById(R.id.pager);

        tvNarrateNotes = (TextView) findViewById(R.id.tv_narrate);

        CheckBox ctvDontShowMore = (CheckBox) findViewById(R.id.ctv_dontshowagain);

        // The value under the extra key "nasdsrate" selects which tutorial array to load.
        narate = getIntent().getStringExtra("nasdsrate");

        // The checkbox appears only when narrate_inchat is true. A missing extra counts as false.
        boolean showdontshowagain = getIntent().getBooleanExtra("narrate_inchat", false);

        ctvDontShowMore.setVisibility( showdontshowagain?View.VISIBLE:View.GONE );

        // Four values are recognised. The pay-invoice, request-payout and coins tutorials set the
        // notes text, while the create-invoice tutorial leaves the layout's text. Only the coins
        // tutorial has no checkbox listener.
        if( narate.equals("show_invoice_pay_tutorial") ) {

            tutorialPages = Arrays.asList(getResources().getStringArray(R.array.tutorial_pay_invoice));
            numPages = tutorialPages.size();

            ctvDontShowMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton my_checkbox, boolean isChecked) {
                    // The flag is inverted: ticking "don't show again" calls
                    // updatePayInvoiceTutorial(false), and unticking it passes true.
                    controller.updatePayInvoiceTutorial(!isChecked);
                }
            });
            tvNarrateNotes.setText(R.string.pay_invoice_instructions);

        } else if(narate.equals("show_create_invoice_tutorial")) {

            tutorialPages = Arrays.asList(getResources().getStringArray(R.array.tutorial_consult_invoice));
            numPages = tutorialPages.size();

            ctvDontShowMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton my_checkbox, boolean isChecked) {
                    controller.updateCreateInvoiceTutorial(!isChecked);
                }
            });

        } else if(narate.equals("show_request_payout_tutorial")) {
            tutorialPages = Arrays.asList(getResources().getStringArray(R.array.tutorial_request_payout));
            numPages = tutorialPages.size();

            ctvDontShowMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton my_checkbox, boolean isChecked) {
                    controller.updateRequestPayoutTutorial(!isChecked);
                }
            });

            tvNarrateNotes.setText(R.string.swipe_request_payout);

        } else if(narate.equals("show_coins_pay_tutorial")) {
            tutorialPages = Arrays.asList(getResources().getStringArray(R.array.tutorial_pay_coins));
            numPages = tutorialPages.size();

            tvNarrateNotes.setText(R.string.pay_invoice_instructions);
        }

        // The adapter is created only after tutorialPages and numPages are chosen, because getItem
        // and getCount read them.
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);
        // true makes the pager draw its pages in reverse order while the zoom-out transformer
        // animates them.
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());

        EventUtils.logGenericActivity(this, "Tutorial_narrate");

        Button btnClose = (Button) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // mPager is still null if the back press comes before doCreate has run, and then the
        // default back handling applies.
        if (mPager == null || mPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /**
     * Public and taking one View, the form a layout onClick attribute calls. It finishes the
     * activity just as the close button does.
     */
    public void close(View v){
        finish();
    }

    /**
     * A simple pager adapter that shows one ScreenSlidePageFragment per tutorial page, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new fragment from the page's string. FragmentStatePagerAdapter can drop
            // pages that are off screen and call this again for them later.
            return new ScreenSlidePageFragment(tutorialPages.get(position));
        }

        @Override
        public int getCount() {
            // getItem indexes tutorialPages with each position below this count, so the count must
            // not exceed the list's size.
            return numPages;
        }
    }
}

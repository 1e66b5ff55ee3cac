/*
 * Shows a swipeable run of tutorial pages picked by the "nasdsrate" extra, and keeps the screen
 * bound to dermservice while it is visible. onCreate loads the matching string array into
 * tutorialPages, sets numPages to its length and links the "don't show again" checkbox to the
 * matching AccountController setting. The pager adapter then builds one page fragment per entry.
 * onStart and onResume register the online-status receiver and request a bind. onPause and onStop
 * undo both steps, and they share bound and bindRequested with mConnection so the second of them
 * skips the service teardown.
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

public class SlideNarrator extends FragmentActivity {
    /**
     * The number of tutorial pages to show.
     */
    private int numPages = 5;

    /**
     * Value of the "nasdsrate" extra, compared in onCreate against four fixed keys to choose the
     * page set, the checkbox action and the note text.
     */
    private String narrate;

    /**
     * Used only by the checkbox listeners to store the per-tutorial show flag.
     */
    private AccountController controller;

    private TextView tvNarrateNotes;
    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next tutorial pages.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter pagerAdapter;

    /**
     * Assigned in onServiceConnected, so it is null until the first connection. Code here reads it
     * only while bound is true.
     */
    private dermservice mdermservice;

    /**
     * Filled in onCreate from one string array resource. Pager position i shows entry i.
     */
    private List<String> tutorialPages;

    /**
     * True only between onServiceConnected and the next unbind or disconnect. It guards setBounded.
     */
    private boolean bound = false;

    /**
     * True from bindService until the matching unbindService. It guards unbindService, because
     * unbinding a connection that is not bound throws IllegalArgumentException.
     */
    private boolean bindRequested = false;

    /**
     * Registered only for the online-status action. The action is matched case-insensitively.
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
     * Both onPause and onStop unbind. Clearing bound and bindRequested here makes the later onStop
     * skip a second setBounded and unbindService.
     */
    @Override
    public void onPause() {
        super.onPause();
        // LocalBroadcastManager ignores a receiver that is not registered, so repeating this in
        // onStop does no harm.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (bound) {
            // Clears the service's bounded flag while the connection is still open, before
            // unbindService releases it.
            mdermservice.setBounded(false);
            bound = false;
        }
        if (bindRequested) {
            unbindService(mConnection);
            bindRequested = false;
        }
    }

    @Override
    public void onStart() {
        // Registers the receiver and then binds. BIND_AUTO_CREATE creates the service if it is not
        // running. bindRequested is set at once because onServiceConnected arrives later and
        // asynchronously.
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
        // When onPause has already run, both flags are false, so only this unregister repeats.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (bound) {
            mdermservice.setBounded(false);
            bound = false;
        }
        if (bindRequested) {
            unbindService(mConnection);
            bindRequested = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any exception in this block is swallowed. The steps after the failing one are skipped
        // and bindRequested keeps its earlier value.
        try {
            IntentFilter filters = new IntentFilter();
            filters.addAction(DatabaseConstants.intent_filter_online_status);
            Intent intent = new Intent(this, dermservice.class);
            // Starting the service as well as binding it lets the service outlive this screen's
            // binding.
            startService(intent);
            // Unregistering first keeps the receiver from being added a second time after onStart.
            // LocalBroadcastManager would otherwise deliver each broadcast to it twice.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filters);
            // When the screen goes from onPause back to onResume without onStop, onStart is not
            // called, so this bind is what restores the connection.
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            bindRequested = true;
        } catch (Exception ex) {

        }
    }

    public ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only bound is cleared. bindRequested stays true, so a later onPause or onStop still
            // unbinds.
            bound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is dermservice's in-process LocalBinder.
            dermservice.LocalBinder lbinder = (dermservice.LocalBinder) service;
            mdermservice = lbinder.getService();
            bound = true;
            mdermservice.setBounded(true);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_narrator);
        controller = new AccountController(this);
        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        tvNarrateNotes = (TextView) findViewById(R.id.tv_narrate);
        CheckBox checkBox = (CheckBox) findViewById(R.id.ctv_dontshowagain);
        // The extra chooses one of the branches below. A value matching none of the keys leaves
        // tutorialPages unset and numPages at 5.
        narrate = getIntent().getStringExtra("nasdsrate");
        boolean incoming = getIntent().getBooleanExtra("narrate_inchat", false);
        // The checkbox appears only when "narrate_inchat" is true. Every launch from Tutorial
        // passes false.
        if (!incoming){
            checkBox.setVisibility(View.GONE);
        }else{
            checkBox.setVisibility(View.VISIBLE);
        }
        if (narrate.equals("show_invoice_pay_tutorial")) {
            tutorialPages = Arrays.asList(getResources().getStringArray(R.array.tutorial_pay_invoice));
            // numPages is replaced by the array length. For example, a 3-entry array makes
            // getCount return 3 instead of the default 5.
            numPages = tutorialPages.size();
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The flag is stored inverted. Ticking "don't show again" saves false and
                    // unticking it saves true.
                    controller.updatePayInvoiceTutorial(!isChecked);
                }
            });
            tvNarrateNotes.setText(R.string.pay_invoice_instructions);
        } else if (narrate.equals("show_create_invoice_tutorial")) {
            // This branch leaves tvNarrateNotes with its layout text.
            tutorialPages = Arrays.asList(getResources().getStringArray(R.array.tutorial_consult_invoice));
            numPages = tutorialPages.size();
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    controller.updateCreateInvoiceTutorial(!isChecked);
                }
            });
        } else if (narrate.equals("show_request_payout_tutorial")) {
            tutorialPages = Arrays.asList(getResources().getStringArray(R.array.tutorial_request_payout));
            numPages = tutorialPages.size();
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    controller.updateRequestPayoutTutorial(!isChecked);
                }
            });
            tvNarrateNotes.setText(R.string.swipe_request_payout);

        }else if (narrate.equals("show_coins_pay_tutorial")) {
            // This branch attaches no checkbox listener, so toggling the box here stores nothing.
            tutorialPages = Arrays.asList(getResources().getStringArray(R.array.tutorial_pay_coins));
            numPages = tutorialPages.size();
            tvNarrateNotes.setText(R.string.pay_invoice_instructions);
        }
        // The adapter is created after tutorialPages and numPages are set, because getItem and
        // getCount read them.
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);
        // Passing true draws the pages in reverse order, which the zoom-out transform uses when
        // pages overlap.
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        EventUtils.logGenericActivity(this, "Tutorial_narrate");
    }

    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    public void close(View view) {
        // Finishes on any page, unlike Back, which steps back one page at a time.
        finish();
    }


    /**
     * A pager adapter that shows one ScreenSlidePageFragment per tutorial page, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new fragment from the page text at this index. Positions run from 0 to
            // numPages - 1.
            return new ScreenSlidePageFragment(tutorialPages.get(position));
        }

        @Override
        public int getCount() {
            // Must not exceed tutorialPages.size(), or getItem would index past the list.
            return numPages;
        }
    }
}

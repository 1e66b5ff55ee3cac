/*
 * Lists the medical notes kept for the other user of a session thread in a grid, and opens the add
 * or edit screen for them. onCreate loads that session from the "user_id" extra, and every later
 * step reads it: refreshmednotes, the item listeners, addnote and the dialogs. A long press offers
 * share or delete. Both run the controller call on a one-off background thread and post the result
 * back to the main looper, where a Toast reports it. While the screen is visible it starts and
 * binds the service and registers the online-status receiver; onPause and onStop undo both.
 */
package com.jalteno.views;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.adapter.medinote_listDataAdapter;
import com.jalteno.adapter.share_listDataAdapter;
import com.jalteno.controllers.MednotesController;
import com.jalteno.controllers.SessionController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.OnShareClickListener;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.MedicalNote;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;
import com.jalteno.utils.SimpleDividerItemDecoration;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screen state lives in fields set in onCreate, so the list and dialogs rely on onCreate having
 * run first.
 */
public class medical_notes extends AppCompatActivity {

    private SessionController sessioncontroller;
    private MednotesController mednotescontroller;
    private ProgressDialog progress;
    private GridView gridView;
    /**
     * Loaded once in onCreate. Its other-user id keys the note query and is passed on as "user_id"
     * to med_notes_add.
     */
    private SessionThreadModel conversation;
    private TextView empty;

    private dermservice mdermservice;
    /**
     * True only between onServiceConnected and teardown or disconnect, so setBounded(false) is
     * called only on a connected instance.
     */
    private boolean bound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so teardown still
     * unbinds a pending bind.
     */
    private boolean bindRequested = false;

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        // The bindRequested flag makes the unbind run once when onStop follows onPause.
        if (bindRequested) {
            if (bound)
                mdermservice.setBounded(false);
            // Runs whenever a bind was requested, even if onServiceConnected never fired, because
            // the pending bind must still be released.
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

        // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later
        // through mConnection.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        if (bindRequested) {
            if (bound)
                mdermservice.setBounded(false);
            unbindService(mConnection);
            bound = false;
            bindRequested = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the shared progress dialog before the window goes away; deleteNote and
        // shareNote only hide it.
        progress.dismiss();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the service so it keeps running apart from the binding, then binds again and sets
        // bindRequested. The receiver is unregistered before it is registered, so the registration
        // from onStart is not duplicated. Any exception here is swallowed, and the note list is
        // still refreshed afterwards.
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

        //refresh med notes
        refreshmednotes();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_medical_notes);
        sessioncontroller = new SessionController(this);
        mednotescontroller = new MednotesController(this);

        progress = new ProgressDialog(this);
        progress.setCancelable(false);

        gridView = (GridView) findViewById(R.id.grid_notes);
        empty = (TextView) findViewById(R.id.empty);

        //get the user id
        int user_id = getIntent().getIntExtra("user_id", 0);

        //get the session
        conversation = sessioncontroller.getsessionthread(user_id);

        // Builds the title from last name, a space, first name, then an apostrophe and the notes
        // label string.
        setTitle(conversation.getOtherUserLastname() + " " + conversation.getOtherUserFirstName() + "' " + getString(R.string.med_notes));

        // Fills the grid once on creation; onResume refreshes it again, so notes changed in
        // med_notes_add show up on return.
        refreshmednotes();

        //log the screen view
        EventUtils.logGenericActivity(this, "Md_Nts_Gallery");

    }

    private void refreshmednotes() {

        // Reads notes locally on the calling thread, keyed by the other user's id widened to long.
        // The list is captured final, so each listener's position indexes the same list the
        // adapter shows.
        final List<MedicalNote> notes = mednotescontroller.getnotesffline((long) conversation.getOtherUserId());

        // An empty list only shows the empty label; the grid still gets an adapter, which has no
        // items.
        if (notes.size() == 0) {
            //show empty message
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }

        // A new adapter is built on each refresh and replaces the previous one.
        medinote_listDataAdapter medinote_adapter = new medinote_listDataAdapter(this, android.R.layout.simple_list_item_1, notes);

        gridView.setAdapter(medinote_adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {

                MedicalNote note = notes.get(i);

                Intent intent = new Intent(medical_notes.this, med_notes_add.class);
                // The edit flag plus the note id tell med_notes_add to open an existing note;
                // addnote sends false and no id.
                intent.putExtra(DatabaseConstants.med_note_isedit, true);
                intent.putExtra("id", note.getId());
                intent.putExtra("user_id", conversation.getOtherUserId());
                startActivity(intent);

            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long id) {

                AlertDialog.Builder builder = new AlertDialog.Builder(medical_notes.this);
                final MedicalNote note = notes.get(i);

                builder.setTitle(R.string.options);
                // The order fixes the indexes tested below: 0 shares, 1 deletes.
                final CharSequence[] options = {getString(R.string.share), getString(R.string.delete)};
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int pos) {
                        if (pos == 0) {
                            //share the note
                            AlertDialog.Builder alert = new AlertDialog.Builder(medical_notes.this);
                            alert.setTitle(getString(R.string.share_note_with));
                            LayoutInflater inflater = medical_notes.this.getLayoutInflater();
                            View dialoglayout = inflater.inflate(R.layout.fragment_sharelist, null);
                            // Each row lists a session from the doc list. Tapping a row calls
                            // shareNote with that session and the long-pressed note.
                            List<SessionThreadModel> docs = sessioncontroller.getDoclist();
                            RecyclerView rv_sharelist = (RecyclerView) dialoglayout.findViewById(R.id.rv_share_list);
                            share_listDataAdapter share_adapter = new share_listDataAdapter(medical_notes.this, docs, new OnShareClickListener() {
                                @Override
                                public void share(int i, SessionThreadModel session) {
                                    shareNote(session, note, alert);
                                }
                            });
                            rv_sharelist.setAdapter(share_adapter);

                            RecyclerView.LayoutManager layoutManager_docs = new LinearLayoutManager(medical_notes.this, RecyclerView.VERTICAL, false);
                            rv_sharelist.setLayoutManager(layoutManager_docs);
                            rv_sharelist.setHasFixedSize(false);

                            //add the divider
                            rv_sharelist.addItemDecoration(new SimpleDividerItemDecoration(getResources()));

                            alert.setView(dialoglayout);
                            // The button only closes the dialog; sharing starts from a row tap,
                            // not from this button.
                            alert.setPositiveButton(R.string.action_close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    
                                }
                            });
                            alert.setIcon(R.mipmap.mainlogo);
                            alert.show();
                        } else if (pos == 1) {
                            //delete the note
                            AlertDialog.Builder deletebuilder = new AlertDialog.Builder(medical_notes.this);
                            deletebuilder.setIcon(R.mipmap.mainlogo);
                            deletebuilder.setTitle(getString(R.string.action_confirm_action));
                            deletebuilder.setMessage(getString(R.string.prompt_confirm_delete));
                            // Deletion runs only after this confirmation; Cancel does nothing.
                            deletebuilder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteNote(note);
                                }
                            });
                            deletebuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int whichButton) {
                                    
                                }
                            });
                            deletebuilder.show();
                        }
                    }
                });
                builder.show();


                // Returning true consumes the long press, so the click listener does not also open
                // the note.
                return true;
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add_med_note) {

        } else if (id == android.R.id.home) {
            //back pressed
            finish();
        }


        return super.onOptionsItemSelected(item);
    }

    private void deleteNote(MedicalNote note) {
        // A single-thread executor is created per call. The shutdown after execute lets the queued
        // task finish and then ends the thread.
        ExecutorService executors = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // The message is set before show because the one progress dialog is reused for both delete
        // and share.
        progress.setMessage(getString(R.string.deleting_please_wait));
        progress.show();

        executors.execute(() -> {
            //delete note
            ActionResponseModel response = mednotescontroller.deletenote(note);

            // Views and Toasts must be touched on the main thread, so the result is handed to a
            // main-looper Handler.
            handler.post(() -> {

                //UI Thread work here
                if (isFinishing()) {
                    return;
                }

                // Hidden rather than dismissed, so the same dialog can be shown again; onDestroy
                // dismisses it.
                progress.hide();

                // The list is reloaded after the Toast whether or not the delete succeeded.
                Toast.makeText(this, response.isStatus() ? R.string.delete_successful : R.string.delete_failed, Toast.LENGTH_LONG).show();

                //referesh
                refreshmednotes();
            });

        });
        executors.shutdown();

    }

    private void shareNote(SessionThreadModel session, MedicalNote note, AlertDialog.Builder alert) {

        // Same threading pattern as deleteNote, but nothing changes locally, so no refresh
        // follows.
        ExecutorService executors = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // The message reads: sharing label, first name, last name, then the wait label, joined by
        // spaces.
        progress.setMessage(getString(R.string.sharing_note_with) + " " + session.getOtherUserFirstName() + " " + session.getOtherUserLastname() + " " + getString(R.string.please_wait));
        progress.show();

        executors.execute(() -> {
            //share note
            ActionResponseModel response = mednotescontroller.shareNote(session, note);

            handler.post(() -> {

                //UI Thread work here
                if (isFinishing()) {
                    return;
                }

                progress.hide();

                Toast.makeText(this, response.isStatus() ? R.string.share_successful : R.string.share_failed, Toast.LENGTH_LONG).show();

            });

        });
        executors.shutdown();

    }


    /**
     * The public signature that takes a View suits an onClick handler. It opens med_notes_add in
     * add mode for the same other user.
     */
    public void addnote(View v) {

        //add a new med note
        Intent intent = new Intent(this, med_notes_add.class);
        intent.putExtra(DatabaseConstants.med_note_isedit, false);
        intent.putExtra("user_id", conversation.getOtherUserId());
        startActivity(intent);

    }

    //broadcast receiver and communication with dermservice
    //event broadcast for this screen
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Reacts only to the online-status action and reads its online, last-seen and
        // conversation-id extras.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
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
            // Clearing the flag makes onPause and onStop skip setBounded after the service is lost.
            bound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // cast the IBinder and get the dermservice instance
            dermservice.LocalBinder binder = (dermservice.LocalBinder) service;
            // The binder is the service's LocalBinder, so the cast hands back the service object
            // itself.
            mdermservice = binder.getService();
            // Set before setBounded(true) so teardown knows to call setBounded(false).
            bound = true;

            //update state
            mdermservice.setBounded(true);
        }
    };

}

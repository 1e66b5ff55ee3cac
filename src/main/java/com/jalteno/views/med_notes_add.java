/*
 * A form that creates or edits a medical note linked to a conversation. onCreate reads the launch
 * extras. "user_id" selects the conversation, and when the edit flag is set, "id" loads the
 * existing note and prefills the title and content fields. SaveUpdate checks that both fields are
 * filled, then builds a new note or updates the loaded one. saveUpdateNotes saves the note on a
 * background thread and shows the result in a dialog whose only button closes the screen. The
 * screen binds to dermservice and registers the online-status receiver in onStart and onResume,
 * and releases both in onPause and onStop.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalteno.R;
import com.jalteno.controllers.MednotesController;
import com.jalteno.controllers.SessionController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.MedicalNote;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.models.UserModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class med_notes_add extends AppCompatActivity {

    /**
     * Its label changes to the update text in edit mode.
     */
    private Button addNoteToDB;
    private EditText titleEditText, contentEditText;
    /**
     * Comes from the "id" extra and is 0 when the extra is absent. Used only to load the note in
     * edit mode.
     */
    private int noteId = 0;
    private MednotesController controller;
    private SessionController sessioncontroller;
    private String editTitle;

    /**
     * Created in onCreate, shown while a save runs and dismissed in onDestroy.
     */
    private ProgressDialog progress;

    /**
     * Supplies the other user's name and id when a new note is built.
     */
    private SessionThreadModel conversation;

    /**
     * In edit mode it is loaded in onCreate and then changed in place by SaveUpdate. In create
     * mode SaveUpdate builds it.
     */
    private MedicalNote note;


    /**
     * Chooses both how SaveUpdate builds the note and which progress and result strings are shown.
     */
    private boolean isEdit;

    private dermservice mdermservice;

    private boolean bound = false;

    private boolean bindRequested = false;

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

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (bindRequested) {
            // setBounded is called only while a connection is live, because mdermservice is null
            // before onServiceConnected.
            if (bound)
                mdermservice.setBounded(false);
            unbindService(mConnection);
            // Both flags are reset, so whichever of onPause and onStop runs second only
            // unregisters the receiver.
            bound = false;
            bindRequested = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filters = new IntentFilter();
        filters.addAction(DatabaseConstants.intent_filter_online_status);
        Intent intent = new Intent(this, dermservice.class);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filters);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Set right away because the connection callback arrives asynchronously.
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
        // Dismissing the dialog before the activity is destroyed keeps its window from staying
        // attached to a dead activity.
        progress.dismiss();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Exceptions are swallowed, and any step after the failing one is skipped.
        try {
            IntentFilter filters = new IntentFilter();
            filters.addAction(DatabaseConstants.intent_filter_online_status);
            Intent intent = new Intent(this, dermservice.class);
            startService(intent);
            // Unregistering first stops the receiver from being registered twice after onStart.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filters);
            // Rebinds when onResume follows onPause without a call to onStart.
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            bindRequested = true;
        } catch (Exception ex) {

        }
    }

    public ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bindRequested is left set, so pause or stop still calls unbindService.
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


    public void SaveUpdate(View v) {
        String title = this.titleEditText.getText().toString();
        String content = this.contentEditText.getText().toString();
        // Only exactly empty fields are rejected. Text made only of spaces passes because it is
        // not trimmed.
        if (!title.equals("") && !content.equals("")) {
            if (!isEdit) {
                UserModel user = controller.getUser();
                // For a new note, the first argument is -1, it gets a random UUID and both
                // timestamps come from System.currentTimeMillis(). The other user's name and id
                // come from conversation, and the author fields come from the current user.
                note = new MedicalNote(-1, UUID.randomUUID().toString(), content, System.currentTimeMillis(),
                        null, conversation.getOtherUserUserName(), System.currentTimeMillis(), (long) conversation.getOtherUserId(),
                        title, user.getServerid(), user.getFirstname(), user.getLastname(), user.getUsername());
            } else {
                // In edit mode only the update time, caption and text change. All other fields
                // keep the values loaded in onCreate.
                note.setDateupdated(System.currentTimeMillis());
                note.setCaption(title);
                note.setNotes(content);
            }
            saveUpdateNotes(note);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.validation),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void saveUpdateNotes(MedicalNote note) {
        // The progress text depends on isEdit, the same flag that later chooses the result
        // message.
        progress.setMessage(getString(isEdit ? R.string.updating_note_please_wait : R.string.saving_note));
        progress.show();
        // Each save gets its own single-thread executor, so saveMedicalNote runs off the main
        // thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Posting to the main looper lets the callback touch the dialogs and views.
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ActionResponseModel resp = controller.saveMedicalNote(note);
            handler.post(() -> {
                // If the activity is already finishing, the result is dropped and no dialog is
                // built.
                if (isFinishing())
                    return;
                progress.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(med_notes_add.this);
                // Not cancelable, so the dialog can be closed only with its button, which finishes
                // the activity.
                builder.setCancelable(false);
                builder.setIcon(R.mipmap.mainlogo);
                // Chooses one of four messages. For example, isEdit false with a true status shows
                // save_successful, and isEdit true with a false status shows update_failed.
                builder.setMessage(isEdit ? (resp.isStatus() ? R.string.update_successful : R.string.update_failed) :
                        (resp.isStatus() ? R.string.save_successful : R.string.save_failed));
                builder.setPositiveButton(R.string.action_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.show();
            });
        });
        // shutdown lets the queued save finish and then ends the thread, since no more tasks are
        // accepted.
        executor.shutdown();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_med_notes_add);

        addNoteToDB = (Button) findViewById(R.id.addNoteToDB);
        titleEditText = (EditText) findViewById(R.id.TitleEditText);
        contentEditText = (EditText) findViewById(R.id.ContentEditText);
        controller = new MednotesController(this);
        sessioncontroller = new SessionController(this);
        // Created here so that saveUpdateNotes and onDestroy always find a dialog.
        progress = new ProgressDialog(this);
        Intent launchingIntent = getIntent();
        editTitle = launchingIntent.getStringExtra("title");
        noteId = launchingIntent.getIntExtra("id", 0);
        // Defaults to 0 when the extra is absent. The value goes straight to getsessionthread.
        int user_id = launchingIntent.getIntExtra("user_id", 0);
        conversation = sessioncontroller.getsessionthread(user_id);
        // When false, note stays null until SaveUpdate builds it.
        isEdit = launchingIntent.getBooleanExtra(DatabaseConstants.med_note_isedit, false);
        if (isEdit) {
            note = controller.getnote(noteId);
            // The title shows the loaded note's own id rather than the noteId extra.
            setTitle(getString(R.string.editNote) + " #" + note.getId());
            titleEditText.setText(note.getCaption());
            contentEditText.setText(note.getNotes());
            addNoteToDB.setText(getResources().getString(R.string.updateNoteButton));
        }
        EventUtils.logGenericActivity(this,"Add_Md_Nts");
    }
}

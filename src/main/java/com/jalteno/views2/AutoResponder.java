/*
 * Lets the user view and save the automatic reply message and its on/off state. onCreate wires the
 * views and calls loadAutoResponse. That method creates the controller on a worker thread, then
 * posts the offline reply and the online reply back to the main thread. show writes each non-null
 * reply into the form and into autoResponse. save reads autoResponse and the form, then posts the
 * controller's result back the same way. save depends on loadAutoResponse having finished, because
 * only the final post re-enables the save button.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalteno.R;
import com.jalteno.controllers.SessionController;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.AutoResponseModel;
import com.jalteno.services.dermservice;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lets a doctor edit the automatic reply and turn it on or off. The stored reply shows first,
 * then the server's copy replaces it; saving posts it to the server, which also stores it locally.
 */
public class AutoResponder extends BaseLivActivity {

    /**
     * Assigned on the loader's worker thread. save only reads it after the button is re-enabled,
     * and that happens after this assignment.
     */
    private SessionController controller;
    /**
     * The reply last shown or last saved successfully. It stays null until a non-null reply
     * arrives or a save succeeds, and save reuses its ids.
     */
    private AutoResponseModel autoResponse;
    private EditText messageText;
    private CompoundButton enabledSwitch;
    private ProgressBar progress;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_responder2);

        messageText = findViewById(R.id.txtauto_response);
        enabledSwitch = findViewById(R.id.auto_responder_enabled);
        progress = findViewById(R.id.progress);
        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loadAutoResponse();
    }

    /**
     * Saving stays disabled until the server has answered, so a late answer cannot overwrite a
     * saved edit. A null reply from either source leaves the form as it is.
     */
    private void loadAutoResponse() {
        saveButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        // Each load gets its own single-thread executor. shutdown still lets the queued task
        // finish and then ends the thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            controller = new SessionController(AutoResponder.this);
            AutoResponseModel offline = controller.getOfflineResponse();
            handler.post(() -> {
                // A posted runnable can run after the activity has begun closing, so it skips
                // touching the views.
                if (isFinishing()) return;
                show(offline);
            });
            // This runs on the same worker thread after the offline post is queued, so the
            // server's copy is always shown after the stored one.
            AutoResponseModel online = controller.getOnlineAutoResponse();
            handler.post(() -> {
                if (isFinishing()) return;
                show(online);
                // Progress is hidden and saving re-enabled even when the server returned null,
                // leaving the stored reply in the form.
                progress.setVisibility(View.GONE);
                saveButton.setEnabled(true);
            });
        });
        executorService.shutdown();
    }

    private void show(AutoResponseModel model) {
        if (model == null) return;
        // The last non-null reply wins, so save keeps the ids of the server copy when it arrived.
        autoResponse = model;
        messageText.setText(model.getMessage());
        enabledSwitch.setChecked(model.isEnabled());
    }

    /**
     * An empty message is refused. The stored reply's guid, server id and date
     * added are kept; a first reply gets new ones. The controller stores the reply, marked synced,
     * only when the server accepts it.
     */
    private void save() {
        // Trimming makes a whitespace-only message count as empty.
        String message = messageText.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            messageText.setError(getString(R.string.response_cannot_be_empty));
            messageText.requestFocus();
            return;
        }
        long now = System.currentTimeMillis();
        // The fourth argument is 1 when the switch is on, else 0. An existing reply keeps its date
        // added and gets now as its second date. A first reply uses now for both dates.
        AutoResponseModel model = autoResponse != null
                ? new AutoResponseModel(message, autoResponse.getDateadded(), now, enabledSwitch.isChecked() ? 1 : 0,
                1, autoResponse.getGuid(), 1, autoResponse.getServerId())
                : new AutoResponseModel(message, now, now, enabledSwitch.isChecked() ? 1 : 0,
                1, UUID.randomUUID().toString(), 1, null);

        // Disabled while the request runs, so a second tap cannot start a concurrent save.
        saveButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            ActionResponseModel result = controller.saveAutoResponse(model);
            handler.post(() -> {
                if (isFinishing()) return;
                saveButton.setEnabled(true);
                progress.setVisibility(View.GONE);
                // On success the saved model becomes the base for the next save. A first reply's
                // new UUID is then reused instead of a fresh one being made.
                if (result.isStatus()) {
                    autoResponse = model;
                    displayToast(getString(R.string.save_success));
                } else {
                    displayToast(getString(R.string.save_failure));
                }
            });
        });
        executorService.shutdown();
    }

    /**
     * The base activity's service and broadcast hooks; this screen reacts to none of them.
     */
    @Override
    protected void onServiceConnected(dermservice service) {

    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }
}

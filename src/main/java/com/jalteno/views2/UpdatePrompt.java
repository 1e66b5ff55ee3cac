/*
 * Asks the user to update the app and sends them to a store. onCreate loads the cached version
 * record on a worker thread. The main-thread callback then fills the notes text with the latest
 * version number. The update handler chooses a destination from the package that installed the
 * app. Each destination opens a view intent and then closes this screen.
 */
package com.jalteno.views2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.jalteno.R;
import com.jalteno.controllers.VersionController;
import com.jalteno.models.VersionModel;
import com.jalteno.utils.EventUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdatePrompt extends AppCompatActivity {
    /**
     * Created on the worker thread; versionModel is read from it there and used later by doCreate
     * on the main thread.
     */
    private VersionController controller;
    private VersionModel versionModel;
    private TextView tv_notes;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_prompt2);
        // View text is filled only after versionModel has loaded, because doCreate dereferences
        // it.
        loadOfflineAccountUser();
    }


    private void doCreate() {
        tv_notes = findViewById(R.id.tv_notes);
        // The latest version string is substituted into the update_prompt resource's format
        // placeholder.
        tv_notes.setText(String.format(getString(R.string.update_prompt), versionModel.getLatestversion()));
        EventUtils.logGenericActivity(this, "Update_App");
    }

    public void update(View v) {
        goToStore();
    }

    public void cancel(View v) {
    }

    /**
     * Despite its name, this loads the cached version record, then hands off to doCreate unless
     * the activity is already finishing.
     */
    private void loadOfflineAccountUser() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Background work
            controller = new VersionController(this);
            versionModel = controller.getOfflineVersion();
            handler.post(() -> {
                if (isFinishing()) {
                    // The activity is not in a state to receive the response
                    // just return;
                    return;
                }
                doCreate();
            });
        });
        // Shutdown after execute still lets the submitted task run to completion; it only refuses
        // further tasks.
        executor.shutdown();
    }

    /**
     * Routes by installer: a name starting with com.amazon opens the Amazon Appstore,
     * com.android.vending opens Google Play, and any other installer, or a null result when the
     * installer is unknown, opens the web install page.
     */
    private void goToStore() {
        String ourAppPackageName = this.getPackageName();
        PackageManager packageManager = getPackageManager();
        String appGotInstalledByStore = packageManager.getInstallerPackageName(ourAppPackageName);
        if (appGotInstalledByStore != null) {
            if (appGotInstalledByStore.startsWith("com.amazon")) {
                // on Amazon Appstore
                goToAmazonStore();
            } else if ("com.android.vending".equals(appGotInstalledByStore)) {
                // on play store
                goToPlayStore();
            } else {
                goToJaltenoStore();
            }
        } else {
            goToJaltenoStore();
        }
    }

    private void goToJaltenoStore() {
        String packagename = getPackageName();
        // The app's package name is passed as the p query parameter; finish closes the prompt once
        // the browser is launched.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://appvendor.example/install-android?p=" + packagename));
        startActivity(intent);
        finish();
    }

    public void goToAmazonStore() {
        String packagename = getPackageName();
        // Uses the amzn scheme with the package as p, so it needs an app that handles that scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packagename));
        startActivity(intent);
        finish();
    }

    public void goToPlayStore() {
        String packagename = getPackageName();
        // The market scheme with id set to the package opens the app's store listing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename));
        startActivity(intent);
        finish();
    }


}

/*
 * Lets a user set a new password using a reset code carried in the launching intent. onCreate
 * builds an AccountController on a worker thread, then doCreate on the main thread binds the
 * views, reads the code and has the controller check it while a full-screen spinner hides the
 * form. A missing or rejected code sends the user to SignIn and closes this screen. Submitting a
 * password longer than four characters calls the controller again with the same code, after a
 * confirm popup when an account is logged in, and the success popup leads back to SignIn. Each
 * background call follows one pattern: a single-thread executor does the work, a main-looper
 * Handler posts the result back, and the posted task does nothing if the activity is finishing.
 */
package com.jalteno.views2;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.UIUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewPassword extends AppCompatActivity {

    // UI references.
    private EditText mPasswordView;
    private ImageView mLoading;
    /**
     * Tracks whether the password field shows plain text; it starts false to match the masked
     * field and is flipped by the show_password icon.
     */
    private boolean showPassword;
    RelativeLayout passwordPanel;
    RelativeLayout btnPanel;
    private ImageView mLoadingAll;
    private TextView tvMessage;
    AnimationDrawable loadingAnimation;
    AnimationDrawable loadingAnimationAll;

    /**
     * Set once in doCreate and read again by changePassword, so the password change uses the same
     * code that was checked on arrival.
     */
    private String code;
    /**
     * Assigned on a worker thread in loadOfflineAccountUser before doCreate is posted, so code
     * reached from doCreate sees it set.
     */
    AccountController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password2);

        loadOfflineAccountUser();

    }
    private void loadOfflineAccountUser(){
        // The controller is built off the main thread; doCreate is posted back to the main looper
        // so that view work stays on the UI thread, and it is skipped if the activity is already
        // finishing.
        ExecutorService executor  = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(  ()  ->  {
            this.controller = new AccountController(this);
            handler.post(  ()  -> {
                if (isFinishing()) return;
                doCreate();
            });
        });
        // shutdown lets the queued task run to completion but accepts no new ones, so the thread
        // ends once the task is done.
        executor.shutdown();
    }

    private void doCreate(){
        // Set up the password form.
        mPasswordView = (EditText) findViewById(R.id.txt_password);
        ImageView showpass = findViewById(R.id.show_password);
        mLoading =  findViewById(R.id.loading);
        mLoadingAll =  findViewById(R.id.loading_all);
        tvMessage =  findViewById(R.id.txt_message);
        btnPanel =  findViewById(R.id.panel_reset);
        passwordPanel =  findViewById(R.id.panel_choose_password);
        mLoading.setBackgroundResource(R.drawable.loading_infinite);
        mLoadingAll.setBackgroundResource(R.drawable.loading_infinite);
        // These casts need loading_infinite to be an animation-list drawable; the two progress
        // helpers below start and stop the animations.
        loadingAnimation = (AnimationDrawable) mLoading.getBackground();
        loadingAnimationAll = (AnimationDrawable) mLoadingAll.getBackground();
        code = getIntent().getStringExtra(DatabaseConstants.intent_change_password_c);
        // With no code there is nothing to verify, so the user goes back to SignIn; the listeners
        // below are still attached even though the activity is finishing.
        if(code != null){
            verifyPasswordResetCode(code);
        } else {
            Toast.makeText(this, R.string.validating_url_failed, Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, SignIn.class));
            finish();
        }

        showpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        // Switches between masked and plain text; alpha 0.5 marks the icon as off
                        // and 1 marks it as on.
                        if(showPassword){
                            mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            view.setAlpha(  0.5f );
                            showPassword = false;
                        } else {
                            mPasswordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            view.setAlpha(  1f );
                            showPassword = true; //show password
                        }
            }
        });

        btnPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptChangePassword();
            }
        });
    }

    /**
     * Used while a password change runs: true disables the button and the field and starts the
     * small loader; false undoes each of these steps so the user can retry.
     */
    private void showProgressInButtonPanel(boolean showProgress) {
        if(showProgress){
            btnPanel.setClickable(false);
            btnPanel.setBackgroundResource(R.drawable.button_0_disabled);

            mPasswordView.setEnabled(false);
            mLoading.setVisibility(View.VISIBLE);
            loadingAnimation.start();
        } else {

            btnPanel.setClickable(true);
            btnPanel.setBackgroundResource(R.drawable.button_0);

            mLoading.setVisibility(View.GONE);
            loadingAnimation.stop();
            mPasswordView.setEnabled(true);
        }
    }


    /**
     * Used while the reset code is checked: true hides both the form and the button and shows the
     * message with the large loader; false restores the form, and the message argument is then
     * ignored.
     */
    private void showProgressInAllPanel(boolean show, String message) {
        if(show){
            tvMessage.setVisibility(View.VISIBLE);
            btnPanel.setVisibility(View.GONE);
            passwordPanel.setVisibility(View.GONE);
            mLoadingAll.setVisibility(View.VISIBLE);
            loadingAnimationAll.start();
            tvMessage.setText(message);
        } else {
            tvMessage.setVisibility(View.GONE);
            btnPanel.setVisibility(View.VISIBLE);
            loadingAnimationAll.stop();
            mLoadingAll.setVisibility(View.GONE);
            passwordPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The form stays hidden until the controller answers; a null UserModel means the code was not
     * accepted, and the user is sent to SignIn.
     */
    private void verifyPasswordResetCode(String code) {

        // Show a progress spinner, and verify the reset code in the background.
        showProgressInAllPanel(true, getString(R.string.validating_url));

        ExecutorService executor  = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(  ()  ->  {
                // Runs on the worker thread; model is captured and read only inside the posted
                // main-thread task.
                UserModel model =  controller.verifyPasswordResetCode(code);
                handler.post(  ()  -> {
                    if (isFinishing()) return;
                    showProgressInAllPanel(false, "");
                    if(model != null){
                        Toast.makeText(this, R.string.validating_url_success, Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(this, R.string.validating_url_failed, Toast.LENGTH_LONG).show();
                        startActivity(new Intent(this, SignIn.class));
                        finish();
                    }
                    return;
                });
        });
        executor.shutdown();
    }
    /**
     * Validation happens locally before any controller call: an empty or short password puts an
     * error on the field and focuses it. For example, "abcd" has length 4 and fails, while "abcde"
     * has length 5 and passes.
     */
    private void attemptChangePassword() {

        boolean cancel = false;
        View focusView = null;

        final String password = mPasswordView.getText().toString();

        // Check for a valid, non-empty password.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the change and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // When an account is already logged in, the user must confirm with the continue button
            // before changePassword runs; close only dismisses the popup and leaves the form as it
            // was.
            if(controller.loggedin()){
                UIUtils.showAlert(this, getString(R.string.change_password), getString(R.string.change_password_warning), UIUtils.OPTION.OPTION_POSITIVE_NEGATIVE, getString(R.string.continue_message),  getString(R.string.action_close), new OnUIUtilsPositiveNegativePopupListener() {
                    @Override
                    public void onPositiveClick(boolean checked, PopupWindow popupWindow) {
                        changePassword(password);
                    }

                    @Override
                    public void onNegativeClick(boolean checked, PopupWindow popupWindow) {
                        popupWindow.dismiss();
                        return;
                    }
                });
            } else {
                changePassword(password);
            }
        }
    }

    /**
     * Only the length is checked, and it must be more than four, so five characters is the
     * minimum; TextUtils.isEmpty in the caller covers the empty case first.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    /**
     * The button panel shows progress until the result arrives; on failure it is re-enabled and
     * the controller's message is shown, and on success it stays disabled behind the popup.
     */
    private void changePassword(String password) {

        // Show a progress spinner, and change the password in the background.
        showProgressInButtonPanel(true);

        ExecutorService executor  = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(  ()  ->  {
                // The same reset code that was verified earlier is sent with the new password.
                ActionResponseModel model =  controller.changePassword(code, password);
                handler.post(  ()  -> {
                    if (isFinishing()) return;
                    // The popup is built with OPTION_NEGATIVE and the continue label as its
                    // negative text, so the move to SignIn lives in onNegativeClick.
                    if(model.isStatus()){
                        UIUtils.showAlert(this, getString(R.string.change_password), getString(R.string.successfuly_updated_password), UIUtils.OPTION.OPTION_NEGATIVE,"",  getString(R.string.continue_message), new OnUIUtilsPositiveNegativePopupListener() {
                            @Override
                            public void onPositiveClick(boolean checked, PopupWindow popupWindow) {

                            }

                            @Override
                            public void onNegativeClick(boolean checked, PopupWindow popupWindow) {
                                popupWindow.dismiss();
                                startActivity(new Intent(NewPassword.this, SignIn.class));
                                finish();
                            }
                        });
                    } else {
                        showProgressInButtonPanel(false);
                        Toast.makeText(this, model.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    return;

                });
        });
        executor.shutdown();
    }

    /**
     * Back always leads to SignIn rather than the previous screen, and this activity is finished.
     */
    @Override
    public void onBackPressed() {
        goToLogin(null);
    }

    /**
     * Takes a View so it can serve as a layout click handler; onBackPressed passes null, which the
     * method never reads.
     */
    public void goToLogin(View view){
        startActivity(new Intent(this, SignIn.class));
        finish();
    }
    /**
     * This layout click handler runs the same validation and confirmation path as the reset button
     * panel.
     */
    public void changePasswordView(View view) {
        attemptChangePassword();
    }
    /**
     * Logged-in users are logged out first and reach SignIn only if the logout succeeds; everyone
     * else goes straight to SignIn.
     */
    public void login(View view){
        if(controller.loggedin()){
            logOut();
        } else {
            startActivity(new Intent(this, SignIn.class));
            finish();
        }
    }

    /**
     * A null result and a false status both leave the user on this screen with the same snackbar
     * message.
     */
    private void logOut(){
        ExecutorService executor  = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(  ()  ->  {
                ActionResponseModel model =  controller.logout();
                handler.post(  ()  -> {
                    if (isFinishing()) return;
                    if(model != null){
                        if(model.isStatus()){
                            startActivity(new Intent(this, SignIn.class));
                            finish();
                        } else {
                            displaymessage(getString(R.string.could_not_logout_atm));
                        }
                    } else {
                        displaymessage(getString(R.string.could_not_logout_atm));
                    }
                    return;
                });
        });
        executor.shutdown();
    }

    /**
     * Anchors a long snackbar to the activity's root content view.
     */
    private void displaymessage(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setActionTextColor(Color.RED)
                .show();
    }
}

/*
 * Asks for an email address and requests a password reset for it. onCreate binds the views and the
 * loading animation, builds an AccountController off the main thread, and only then has doCreate
 * attach the panel's click listener. A tap validates the email, locks the form with showProgress,
 * calls passwordReset on a worker, and posts the outcome back to the main looper. A successful
 * status shows a popup whose continue button closes the screen. Any other status shows a popup
 * that leaves the screen open, and a null response shows a snackbar.
 */
package com.jalteno.views2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.utils.EventUtils;
import com.jalteno.utils.UIUtils;
import com.jalteno.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PasswordReset extends AppCompatActivity
{

    private EditText editTextEmail;

    /**
     * Image view whose background is the looping loading drawable.
     */
    private ImageView mLoading;
    private AccountController controller;
    /**
     * Obtained from mLoading's background in onCreate; showProgress starts and stops it.
     */
    AnimationDrawable loadingAnimation;
    /**
     * Panel that serves as the submit button. showProgress disables it and swaps its background
     * while a request runs.
     */
    RelativeLayout btnPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset2);

        editTextEmail = (EditText)findViewById(R.id.email);

        btnPanel = (RelativeLayout) findViewById(R.id.panel_reset);
        mLoading = (ImageView) findViewById(R.id.loading);

        TextView backToSignIn = (TextView)findViewById(R.id.txt_signin);
        backToSignIn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PasswordReset.this.finish();
            }
        });

        // The background must be set before getBackground is cast, and the cast holds only if this
        // drawable resource is an AnimationDrawable.
        mLoading.setBackgroundResource(R.drawable.loading_infinite);
        loadingAnimation = (AnimationDrawable) mLoading.getBackground();

        loadOfflineAccountUser();
    }

    private void doCreate()
    {
        btnPanel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                attemptPasswordReset();
            }
        });

        EventUtils.logGenericActivity(PasswordReset.this, "Password_Reset");
    }

    /**
     * Same pattern as other screens: build the controller on a worker, then post doCreate to the
     * main thread unless the activity is finishing.
     */
    private void loadOfflineAccountUser()
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() ->
        {
            controller = new AccountController(PasswordReset.this);

            handler.post(() ->
            {
                if(isFinishing()) return;
                doCreate();
            });
        });
        executor.shutdown();
    }

    /**
     * Both checks always run. When both fail, the second setError replaces the first message on
     * the field.
     */
    private void attemptPasswordReset()
    {
        // Store values at the time of the reset attempt.
        String email = this.editTextEmail.getText().toString();

        boolean cancel = false;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email))
        {
            this.editTextEmail.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if (!Utils.isEmailValid(email))
        {
            this.editTextEmail.setError(getString(R.string.error_invalid_email));
            cancel = true;
        }

        if (!cancel)
        {
            // Show a progress spinner and request the password reset in the background.
            resetPassword(email);
        }
    }


    /**
     * Runs on the main thread. true disables the panel and email field, switches to the disabled
     * background, fades the spinner in and starts its frames; false reverses each step.
     */
    private void showProgress(final boolean show) {

        if(show)
        {
            btnPanel.setClickable(false);
            btnPanel.setBackgroundResource(R.drawable.button_0_disabled);
            editTextEmail.setEnabled(false);

            mLoading.setVisibility(View.VISIBLE);

            Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            mLoading.startAnimation(fadeIn);
            loadingAnimation.start();
        }
        else
        {
            btnPanel.setClickable(true);
            btnPanel.setBackgroundResource(R.drawable.button_0);

            mLoading.setVisibility(View.GONE);
            loadingAnimation.stop();

            editTextEmail.setEnabled(true);
        }
    }

    /**
     * Long snackbar attached to the activity's content view, used when no response came back.
     */
    private void displaymessage(String msg)
    {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).setActionTextColor(Color.RED);
        snackbar.show();
    }

    /**
     * The form is locked before the worker starts and unlocked in the posted callback. If the
     * activity is finishing, that callback returns early and the form stays locked.
     */
    private void resetPassword(String email)
    {
        showProgress(true);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() ->
        {
            final ActionResponseModel rModel = controller.passwordReset(email);

            handler.post(() ->
            {
                if(isFinishing()) return;

                if(rModel != null)
                {
                    if (rModel.isStatus())
                    {
                        UIUtils.showAlert(PasswordReset.this, getString(R.string.action_password_reset), getString(R.string.successful_password_reset), UIUtils.OPTION.OPTION_NEGATIVE, "",
                                getString(R.string.continue_), new OnUIUtilsPositiveNegativePopupListener()
                                {
                                    @Override
                                    public void onPositiveClick(boolean isChecked, PopupWindow popup) {}

                                    @Override
                                    public void onNegativeClick(boolean isChecked, PopupWindow popup)
                                    {
                                        popup.dismiss();
                                        // Dismiss the popup before finishing so it is not left
                                        // attached to a closing window.
                                        PasswordReset.this.finish();
                                    }
                        });
                    }
                    else
                    {
                        UIUtils.showAlert(PasswordReset.this, getString(R.string.action_password_reset), getString(R.string.no_account_exist_for_email), UIUtils.OPTION.OPTION_NEGATIVE, "",
                                getString(R.string.continue_), new OnUIUtilsPositiveNegativePopupListener()
                                {
                                    @Override
                                    public void onPositiveClick(boolean isChecked, PopupWindow popup) {}

                                    @Override
                                    public void onNegativeClick(boolean isChecked, PopupWindow popup)
                                    {
                                        popup.dismiss();
                                    }
                                });
                    }
                }
                else
                {
                    displaymessage(getString(R.string.derm_api_connect_failed));
                }

                showProgress(false);
            });
        });
        executor.shutdown();
    }

    /**
     * Builds a standalone popup with a title, a left-aligned message and a continue button. The
     * button dismisses the popup, and it also finishes the activity when closepopupwindow is true.
     */
    protected void showAlert(final String message, final String titlepop, final boolean closepopupwindow)
    {
        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View alertView = inflater.inflate(R.layout.popup_message_title_close, null, false);
        // Inflating with a null root drops the layout params of the popup layout's root, so the
        // size comes from the WRAP_CONTENT values given to PopupWindow.
        final PopupWindow popupWindow = new PopupWindow(alertView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final Button cont = (Button) alertView.findViewById(R.id.button_close);
        final TextView title = (TextView) alertView.findViewById(R.id.tv_title);
        final TextView tv_message = (TextView) alertView.findViewById(R.id.tv_message);

        tv_message.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        title.setText(titlepop);
        tv_message.setText(message);

        cont.setText(R.string.continue_);
        cont.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow.dismiss();

                if (closepopupwindow)
                    PasswordReset.this.finish();
            }
        });

        // Centres the popup over the content view with no offset.
        popupWindow.showAtLocation(getWindow().getDecorView().<View>findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }
}

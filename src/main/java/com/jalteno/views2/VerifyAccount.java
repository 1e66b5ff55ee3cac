/*
 * Runs a one-time-code check for an account's email or phone number, taken from the intent extras.
 * The AccountController is built on a worker thread before doCreate wires up the views, because
 * every handler calls it. Setup sends the first code at once. A resend sends another and locks the
 * resend link behind a countdown that grows with each press. Submit joins the four input boxes
 * through OTPTextWatcher and checks the code. Success leads to Home or SignIn. The back button and
 * the login link both start a logout. Each network call uses a single-use executor, and its result
 * is posted to the main thread and dropped if the activity is finishing.
 */
package com.jalteno.views2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.utils.DateUtils;
import com.jalteno.utils.EventUtils;
import com.jalteno.utils.OTPTextWatcher;
import com.jalteno.utils.UIUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VerifyAccount extends AppCompatActivity {


    private ProgressDialog progressDialog;
    Button btnSubmit;
    private EditText editTextOTP4;
    private OTPTextWatcher watcher;
    private TextView resend;
    private String type;
    private String provider;
    /**
     * Milliseconds added to the resend wait on each press.
     */
    private final int MULTIPLE = 15000;
    /**
     * Running total of the wait: the first resend waits 15000 ms, the second 30000 ms, the third
     * 45000 ms.
     */
    private int countDownMultiple = 0;

    /**
     * A daemon Timer made in doCreate; every countdown task is scheduled on this one Timer.
     */
    private Timer consultCountDownTimer;
    private AccountController controller;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_account2);
        // sendOTP and verifyOTP call type.equals, so this extra is expected to be present;
        // provider is shown to the user and sent with each request.
        this.type = getIntent().getStringExtra("intent_verify_account_type");
        this.provider = getIntent().getStringExtra("intent_verify_account_provider");
        // Controller creation runs first; doCreate and every handler depend on it.
        loadOfflineAccountUser();
    }


    private void doCreate() {
        progressDialog = new ProgressDialog(this);
        EditText editTextOTP1 = findViewById(R.id.edit_text_otp1);
        EditText editTextOTP2 = findViewById(R.id.edit_text_otp2);
        EditText editTextOTP3 = findViewById(R.id.edit_text_otp3);
        editTextOTP4 = findViewById(R.id.edit_text_otp4);
        // One watcher is shared by all four boxes, and its getString later supplies the combined
        // code for submission.
        watcher = new OTPTextWatcher(editTextOTP1, editTextOTP2, editTextOTP3, editTextOTP4);
        editTextOTP1.addTextChangedListener(watcher);
        editTextOTP2.addTextChangedListener(watcher);
        editTextOTP3.addTextChangedListener(watcher);
        editTextOTP4.addTextChangedListener(watcher);
        resend = findViewById(R.id.txt_resend_otp);
        btnSubmit = findViewById(R.id.btn_submit);
        TextView goTologin = findViewById(R.id.tv_gotologin);
        goTologin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogout();
            }
        });
        TextView tvMessage = findViewById(R.id.tv_message);
        tvMessage.setText(String.format(getString(R.string.sent_otp), provider));
        // A daemon timer thread does not keep the process alive on its own.
        consultCountDownTimer = new Timer(true);
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds to the cumulative wait before computing the end time, so each resend locks
                // the link longer than the last.
                countDownMultiple += MULTIPLE;
                startCountDown(System.currentTimeMillis() + countDownMultiple);
                sendOTP();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptOTPVerify();
            }
        });
        // The first code goes out automatically once the screen is set up.
        sendOTP();
        EventUtils.logGenericActivity(this, "Verify_Account_" + type);
    }


    private void loadOfflineAccountUser() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // Only the controller is built in the background; the main-thread callback then runs the
        // view setup.
        executor.execute(() -> {
            // Background work
            controller = new AccountController(this);
            handler.post(() -> {
                if (isFinishing()) {
                    // The activity is not in a state to receive the response
                    // just return;
                    return;
                }
                doCreate();
            });
        });
        executor.shutdown();
    }

    private void sendOTP() {
        // Phone number is the default channel; email is used only when type equals the email
        // constant, and verifyOTP maps type the same way.
        AccountController.VERIFY_ACCOUNT_TYPE verify_account_type = AccountController.VERIFY_ACCOUNT_TYPE.PHONENUMBER;
        if (type.equals(DatabaseConstants.intent_verify_account_type_email)) {
            verify_account_type = AccountController.VERIFY_ACCOUNT_TYPE.EMAIL;
        }
        AccountController.VERIFY_ACCOUNT_TYPE finalVerify_account_type = verify_account_type;
        displaymessage(getString(R.string.sending_otp));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ActionResponseModel model = controller.sendOTP(provider, finalVerify_account_type);
            executor.shutdown();
            handler.post(() -> {
                if (isFinishing()) {
                    // The activity is not in a state to receive the response
                    // just return;
                    return;
                }
                // A false status shows the failure message; either way the submit button is
                // enabled afterwards.
                if (!model.isStatus()) {
                    displaymessage(getString(R.string.could_not_send_otp_at_this_time));
                } else {
                    displaymessage(getString(R.string.sent_otp2));
                }
                btnSubmit.setEnabled(true);
            });
        });

    }

    private void attemptOTPVerify() {
        String otp = watcher.getString();
        // Only a completely empty code is caught here, and the error appears on the last box.
        if (TextUtils.isEmpty(otp)) {
            editTextOTP4.setError(getString(R.string.error_field_required));
            return;
        }
        verifyOTP(otp);
    }

    private void displaymessage(String message) {
        Snackbar snackbar = Snackbar
                .make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.RED);
        snackbar.show();
    }


    /**
     * Ticks every 1000 ms starting now. Each tick computes the remaining time on the timer thread
     * and updates the link on the UI thread. For example, an end time 15000 ms ahead first shows
     * 15000 ms formatted by DateUtils.formatInterval. Once the remaining time is zero or less, the
     * link is re-enabled and cancel() stops this TimerTask only, leaving the Timer usable.
     */
    private void startCountDown(final Long endTime) {
        resend.setEnabled(false);
        consultCountDownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                final Long spentTime = endTime - System.currentTimeMillis();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (spentTime > 0) {
                            resend.setText(String.format(getString(R.string.didnt_recieve_otp_retry_in), DateUtils.formatInterval(spentTime)));
                        } else {
                            resend.setEnabled(true);
                            resend.setText(getString(R.string.didnt_recieve_otp));
                            cancel();
                        }

                    }
                });
            }
        }, 0, 1000);
    }

    private void stopCountDown() {
        // Cancelling the Timer discards all its tasks, and a cancelled Timer cannot schedule
        // again, so startCountDown would fail after this.
        consultCountDownTimer.cancel();
    }

    private void verifyOTP(String otp) {
        // A non-cancelable dialog blocks input until the check result is posted back.
        progressDialog.setMessage(getString(R.string.verifying_otp_please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
        AccountController.VERIFY_ACCOUNT_TYPE verify_account_type = AccountController.VERIFY_ACCOUNT_TYPE.PHONENUMBER;
        if (type.equals(DatabaseConstants.intent_verify_account_type_email)) {
            verify_account_type = AccountController.VERIFY_ACCOUNT_TYPE.EMAIL;
        }
        AccountController.VERIFY_ACCOUNT_TYPE finalVerify_account_type = verify_account_type;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ActionResponseModel model = controller.checkOTP(provider, finalVerify_account_type, otp);
            executor.shutdown();
            handler.post(() -> {
                if (isFinishing()) {
                    // The activity is not in a state to receive the response
                    // just return;
                    return;
                }
                // Dismissed before either outcome is shown, including the failure Snackbar.
                progressDialog.dismiss();
                if (!model.isStatus()) {
                    displaymessage(getString(R.string.could_not_verify_otp));
                } else {
                    // The alert offers only the negative button, labelled continue_; its title
                    // names email or phone according to the verified channel.
                    UIUtils.showAlert(this, getString(finalVerify_account_type == AccountController.VERIFY_ACCOUNT_TYPE.EMAIL ? R.string.verify_email : R.string.verify_phonenumber), getString(R.string.successful_verification), UIUtils.OPTION.OPTION_NEGATIVE, "", getString(R.string.continue_), new OnUIUtilsPositiveNegativePopupListener() {
                        @Override
                        public void onNegativeClick(boolean checkboxstate, PopupWindow popupWindow) {
                            popupWindow.dismiss();
                            //determine if there was a redirect
                            if (getIntent().hasExtra(DatabaseConstants.intent_verify_account_return)) {
                                getIntent().getStringExtra(DatabaseConstants.intent_verify_account_return);
                                Intent intent = new Intent(VerifyAccount.this, Home.class);
                                intent.putExtra(DatabaseConstants.intent_open_home_view_command, DatabaseConstants.intent_open_normal_command);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(VerifyAccount.this, SignIn.class);
                                intent.putExtra(DatabaseConstants.intent_incoming_activity, "Verify_Account");
                                startActivity(intent);
                            }
                            // Closes this screen in both branches so it is not left behind the
                            // next one.
                            finish();


                        }

                        @Override
                        public void onPositiveClick(boolean checkboxstate, PopupWindow popupWindow) {

                        }
                    });
                }
            });
        });
    }

    /**
     * Back never simply closes the screen; it goes through the same logout path as the login link.
     */
    @Override
    public void onBackPressed() {
        //consider this as an attempt to logout
        attemptLogout();
    }

    public void attemptLogout() {
        // Uses controller and progressDialog, both set once the background setup and doCreate have
        // run. An account that is not logged in goes straight to SignIn.
        if (controller.loggedin()) {
            //start the logout process
            progressDialog.setMessage(getString(R.string.loging_out_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            logOut();
        } else {
            startActivity(new Intent(this, SignIn.class));
            finish();
        }
    }

    private void logOut() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ActionResponseModel model = controller.logout();
            executor.shutdown();
            handler.post(() -> {
                if (isFinishing()) {
                    // The activity is not in a state to receive the response
                    // just return;
                    return;
                }
                // A null response is handled like a failed one. hide keeps the dialog for reuse,
                // while dismiss runs only on the success path that finishes the activity.
                if (model != null) {
                    if (model.isStatus()) {
                        progressDialog.dismiss();
                        //redirect to login page
                        Intent intent = new Intent(this, SignIn.class);
                        startActivity(intent);
                        finish();
                    } else {
                        progressDialog.hide();
                        displaymessage(getString(R.string.could_not_logout_atm));
                    }
                } else {
                    progressDialog.hide();
                    displaymessage(getString(R.string.could_not_logout_atm));
                }
            });
        });
    }
}

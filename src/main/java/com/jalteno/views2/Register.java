/*
 * Signs up a new account. onCreate binds the form, formats date-of-birth input with
 * DateFormatTextWatcher and toggles password visibility. attemptRegisteration reads every field,
 * plus the role and optional field extras set by RegisterOption, and validates them. If all checks
 * pass, it swaps the form for a spinner and calls registerNewUser, which runs
 * AccountController.createaccount on a background thread and posts the result back. Success opens
 * VerifyAccount for the email; a rejection shows an alert with the server message; a null result
 * shows a snackbar. Both failure paths restore the form, and back navigation goes to SignIn.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.utils.DateFormatTextWatcher;
import com.jalteno.utils.DateUtils;
import com.jalteno.utils.UIUtils;
import com.jalteno.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Register extends AppCompatActivity {
    private EditText mFirstname;
    private EditText mLastname;
    private EditText mUsername;
    private Spinner dialCodeDropDown;
    private EditText mPhoneNumber;
    private EditText mDOB;
    private CheckBox agreeToTerms;
    private EditText mPasswordView;
    private Spinner genderDropDown;
    private EditText mEmail;
    private ImageView mLoading;
    private AnimationDrawable loadingAnimation;
    ImageView showHidePassword;
    /**
     * false matches the masked state the password field starts in; the eye icon's alpha shows the
     * current state, 0.5 when masked and 1 when shown.
     */
    private boolean showPassword = false;
    ScrollView signUpPanel;
    AccountController accountController;
    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register3);
        accountController = new AccountController(this);
        showHidePassword = findViewById(R.id.show_password);
        mFirstname = findViewById(R.id.txt_firstname);
        mLastname = findViewById(R.id.txt_lastname);
        mUsername = findViewById(R.id.txt_username);
        mEmail = findViewById(R.id.txt_email_address);
        mPasswordView = findViewById(R.id.txt_password);
        dialCodeDropDown = findViewById(R.id.drop_down_dial_code);
        mPhoneNumber = findViewById(R.id.txt_phone_number);
        signUpPanel = findViewById(R.id.register_panel);
        genderDropDown = findViewById(R.id.drop_down_gender);
        mDOB = findViewById(R.id.dob);
        mLoading = findViewById(R.id.loading);
        agreeToTerms = findViewById(R.id.check_agree_to_terms);


        button = findViewById(R.id.btn_register);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegisteration();
            }
        });
        mDOB.addTextChangedListener(new DateFormatTextWatcher(mDOB));
        mLoading.setBackgroundResource(R.drawable.loading_infinite);
        loadingAnimation = (AnimationDrawable) mLoading.getBackground();
        showHidePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // HideReturnsTransformationMethod shows the plain text, while
                // PasswordTransformationMethod masks it again.
                if (showPassword) {
                    mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    view.setAlpha(0.5f);
                    showPassword = false;
                } else {
                    mPasswordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    view.setAlpha(1f);
                    showPassword = true;
                }
            }
        });
    }


    /**
     * Requires more than four characters, so "abcd" fails and "abcde" passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }


    /**
     * true starts the frame animation from its first frame (the restart flag of setVisible) and
     * fades the form out to GONE; false stops the animation and brings the form back.
     */
    public void toggleLoading(boolean show) {
        if (show) {
            loadingAnimation.setVisible(true, true);
            loadingAnimation.start();
            mLoading.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.fade_in));
            mLoading.setVisibility(View.VISIBLE);
            signUpPanel.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.fade_out));
            signUpPanel.setVisibility(View.GONE);
        } else {
            loadingAnimation.setVisible(false, true);
            loadingAnimation.stop();
            mLoading.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.fade_out));
            signUpPanel.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.fade_in));
            mLoading.setVisibility(View.GONE);
            signUpPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every check runs, so all invalid fields get their error at once. Each failing check
     * overwrites focusView, so focus lands on the last failing field in this order. For example,
     * if both password and email are invalid, the email field gets focus.
     */
    private void attemptRegisteration() {
        // Reset errors.
        mEmail.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the registration attempt.
        String email = mEmail.getText().toString();
        String firstname = mFirstname.getText().toString();
        String lastname = mLastname.getText().toString();
        String username = mUsername.getText().toString();
        String dob = mDOB.getText().toString();
        String password = mPasswordView.getText().toString();
        // Both spinners must have a selected item, or getSelectedItem() returns null and
        // toString() throws.
        String gender = genderDropDown.getSelectedItem().toString();
        // RegisterOption sets this extra to either the user or the doctor constant.
        String role = getIntent().getStringExtra(DatabaseConstants.registration_option_type);
        String phoneNumber = mPhoneNumber.getText().toString().trim();
        // Keeps only the text before the first space of the chosen dial-code entry; an item such
        // as "+44 UK" yields "+44".
        String dialCode = dialCodeDropDown.getSelectedItem().toString().split(" ")[0].trim();
        String fullPhoneNumber = dialCode + phoneNumber;
        String field = "";
        // Only doctors forward the chosen field id; patients send an empty string.
        if (getIntent().hasExtra(DatabaseConstants.registration_option_field) && role.equals(DatabaseConstants.doctor)) {
            field = getIntent().getStringExtra(DatabaseConstants.registration_option_field);
        }
        boolean cancel = false;
        View focusView = null;
        if (!agreeToTerms.isChecked()) {
            agreeToTerms.setError(getString(R.string.must_agree_to_terms));
            focusView = agreeToTerms;
            cancel = true;
        }

        // An empty number first gets the required error, but the length check below then replaces
        // it with the invalid-number error, since 0 is not 10.
        if (phoneNumber.isEmpty()) {
            mPhoneNumber.setError(getString(R.string.error_field_required));
            focusView = mPhoneNumber;
            cancel = true;
        }

        // A number longer than ten characters loses its first character, and the full number is
        // rebuilt from it. For example, "07123456789" (11) becomes "7123456789" and passes, while
        // a 12-character entry drops to 11 and still fails.
        if (phoneNumber.length() > 10) {
            phoneNumber = phoneNumber.substring(1, phoneNumber.length());
            fullPhoneNumber = dialCode + phoneNumber;
        }

        if (phoneNumber.length() != 10) {
            mPhoneNumber.setError(getString(R.string.invalid_phone_number));
            focusView = mPhoneNumber;
            cancel = true;
        }

        // Check for a valid password.
        if (!isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(firstname)) {
            mFirstname.setError(getString(R.string.error_field_required));
            focusView = mFirstname;
            cancel = true;
        }
        if (TextUtils.isEmpty(lastname)) {
            mLastname.setError(getString(R.string.error_field_required));
            focusView = mLastname;
            cancel = true;
        }
        // A date that is present but fails DateUtils.validateDate gets the same required-field
        // message as an empty one.
        if (TextUtils.isEmpty(dob) || !DateUtils.validateDate(dob)) {
            mDOB.setError(getString(R.string.error_field_required));
            focusView = mDOB;
            cancel = true;
        }
        if (TextUtils.isEmpty(username)) {
            mUsername.setError(getString(R.string.error_field_required));
            focusView = mUsername;
            cancel = true;
        } else if (!Utils.isUsernameValid(username)) {
            mUsername.setError(getString(R.string.erroc_cannot_contain_special_symbols));
            focusView = mUsername;
            cancel = true;
        }
        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmail.setError(getString(R.string.error_field_required));
            focusView = mEmail;
            cancel = true;
        } else if (!Utils.isEmailValid(email)) {
            mEmail.setError(getString(R.string.error_invalid_email));
            focusView = mEmail;
            cancel = true;
        }
        // Every assignment of cancel also sets focusView, so focusView is non-null here.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The spinner shows before the background call starts, and the keyboard is then hidden
            // using the email field's window token.
            toggleLoading(true);
            registerNewUser(email, password, firstname, lastname, username, dob, gender, role, field, fullPhoneNumber);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
        }
    }

    /**
     * phoneNumber here is the full number with the dial code in front. The posted step first
     * checks isFinishing, so a result arriving after the user has left is dropped.
     */
    private void registerNewUser(String email, String password, String firstname,
                                 String lastname, String username, String dob, String gender, String role, String field, String phoneNumber) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            ActionResponseModel result = accountController.createaccount(firstname, lastname, username, password, email, gender, dob, role, field, phoneNumber);
            handler.post(() -> {
                if (isFinishing()) {
                    return;
                }
                // A null result is treated as a failure to reach the API and is shown as a
                // snackbar, unlike a rejection, which gets a popup.
                if (result == null) {
                    displaymessage(getString(R.string.derm_api_connect_failed));
                    toggleLoading(false);
                } else if (result.isStatus()) {
                    // Opens email verification with the registered address as the provider, then
                    // finishes so back navigation does not return to the filled form.
                    Intent intent = new Intent(this, VerifyAccount.class);
                    intent.putExtra("intent_verify_account_type", DatabaseConstants.intent_verify_account_type_email);
                    intent.putExtra("intent_verify_account_provider", email);
                    startActivity(intent);
                    finish();
                } else {
                    // The alert offers only the negative option, labelled continue, which
                    // dismisses it; the positive handler does nothing.
                    UIUtils.showAlert(this, getString(R.string.action_create_account), result.getMessage(), UIUtils.OPTION.OPTION_NEGATIVE, "", getString(R.string.continue_), new OnUIUtilsPositiveNegativePopupListener() {
                        @Override
                        public void onNegativeClick(boolean isChecked, PopupWindow alertDialog) {
                            alertDialog.dismiss();
                        }

                        @Override
                        public void onPositiveClick(boolean isChecked, PopupWindow alertDialog) {

                        }
                    });
                    toggleLoading(false);
                }
            });
        });
        executorService.shutdown();
    }

    /**
     * Shows the title-and-message popup with its message aligned to the start, and relabels the
     * close button as continue. The popup is centred over the activity's content view.
     */
    protected void showAlert(String message, String title) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.popup_message_title_close, null);
        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button closeButton = customView.findViewById(R.id.button_close);
        TextView titleText = customView.findViewById(R.id.tv_title);
        TextView messageText = customView.findViewById(R.id.tv_message);
        messageText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        titleText.setText(title);
        messageText.setText(message);
        closeButton.setText(R.string.continue_);
        //close the popup window on button click
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(getWindow().getDecorView().<View>findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }

    /**
     * Shows the message in a long-duration snackbar over the content view.
     */
    private void displaymessage(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).setActionTextColor(Color.RED).show();
    }

    /**
     * Back goes to SignIn instead of the previous screen, and this activity finishes.
     */
    @Override
    public void onBackPressed() {
        goToLogin(null);
    }

    /**
     * The View parameter fits an android:onClick binding; its value is never read, so null is
     * accepted.
     */
    public void goToLogin(View view) {
        Intent intent = new Intent(this, SignIn.class);
        startActivity(intent);
        finish();
    }

}

/*
 * The sign-in screen. On creation it starts the persistent notification service, works through
 * storage permissions to create the app folders, and starts push notifications. It then builds the
 * account controller on a worker thread. Back on the main thread, a user who is already logged in
 * is sent to Home, and the form is wired up. Each login runs the controller's login on a worker
 * thread and posts the result back to the main thread. On success it opens Home and logs whether
 * this was a new or a returning user. On failure it shows a message and restores the form.
 */
package com.jalteno.views2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.ActionResponsePayloadModel;
import com.jalteno.utils.EventUtils;
import com.jalteno.utils.NotificationUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SignIn extends AppCompatActivity {

    /**
     * Set on a worker thread in loadOfflineAccountUser. It is read only from callbacks posted
     * after that work ends, so the listeners that reach attemptLogin exist only once it holds a
     * controller.
     */
    private AccountController accountcontroller;

    private static final int REQUEST_READ_CONTACTS = 0;

    /**
     * The request codes are matched in onRequestPermissionsResult, where the read and write codes
     * share one branch.
     */
    private final static int MY_PERMISSIONS_REQUEST_INTERNET = 11;
    private final static int MY_PERMISSIONS_REQUEST_READ_FILE = 12;
    private final static int MY_PERMISSIONS_REQUEST_WRITE_FILE = 16;

    private EditText mEmailView;
    private EditText mPasswordView;
    private Button mEmailSignInButton;
    private TextView mSignUp;
    private TextView mForgotPassword;
    private ImageView mLoading;
    AnimationDrawable loadingAnimation;

    /**
     * Asks for one permission per call: read storage first, then write storage. Only when both are
     * held does it create folders and check internet. Each call makes at most one request and
     * returns. onRequestPermissionsResult calls it again after a grant, so the chain moves one
     * step per grant. When the system says a rationale should be shown, no request is made and the
     * chain stops for that call.
     */
    private void prepareFolders(){
        if (ContextCompat.checkSelfPermission(SignIn.this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(SignIn.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
            } else {
                ActivityCompat.requestPermissions(SignIn.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                        },
                        MY_PERMISSIONS_REQUEST_READ_FILE);
            }
        } else {

            if (ContextCompat.checkSelfPermission(SignIn.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(SignIn.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                } else {
                    ActivityCompat.requestPermissions(SignIn.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            MY_PERMISSIONS_REQUEST_WRITE_FILE);
                }
            } else {

                // The top folder path is the external storage root plus "/Jalteno". The three
                // subfolders below are built from the same root.
                File folder = new File(Environment.getExternalStorageDirectory() + "/Jalteno");

                // Subfolders are created only together with a new top folder. An existing Jalteno
                // folder is left as it is.
                if (!folder.exists()) {
                    // mkdir creates a single level only, so the top folder has to exist before the
                    // subfolders can be made under it.
                    folder.mkdir();
                    new File(Environment.getExternalStorageDirectory() + "/Jalteno/Jalteno Images").mkdir();
                    new File(Environment.getExternalStorageDirectory() + "/Jalteno/Jalteno Thumbnails").mkdir();
                    new File(Environment.getExternalStorageDirectory() + "/Jalteno/Database").mkdir();
                }

                // Reached only when both storage permissions are already held.
                if (ContextCompat.checkSelfPermission(SignIn.this,
                        Manifest.permission.INTERNET)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(SignIn.this,
                            Manifest.permission.INTERNET)) {
                    } else {
                        ActivityCompat.requestPermissions(SignIn.this,
                                new String[]{Manifest.permission.INTERNET
                                },
                                MY_PERMISSIONS_REQUEST_INTERNET);
                    }
                }
            }
        }
    }
    /**
     * Shows a snackbar only when the launching intent's action is the open-promo action, with the
     * promo description extra appended to the fixed text. A plain launch with a null action shows
     * nothing.
     */
    private void processAction() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if(action!=null) {
            if (action.equals(DatabaseConstants.intent_action_open_promo)) {
                String promomessage = getIntent().getStringExtra(DatabaseConstants.promo_description);
                displaymessage("Register/Login Now!!, Promo: " + promomessage);
            }
        }
    }
    private void initOneSignalPushNotifications(){
        NotificationUtils.OneSignalInitialize(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        // Form wiring is not done here. It waits for loadOfflineAccountUser to build the
        // controller and then runs doCreate on the main thread.
        NotificationUtils.SetupPersisitentService(this);
        prepareFolders();
        initOneSignalPushNotifications();
        loadOfflineAccountUser();

    }
    /**
     * Uses a fresh single-thread executor and calls shutdown right after submitting. The queued
     * task still runs, but the executor takes no more work, and its thread ends when the task is
     * done.
     */
    private void loadOfflineAccountUser(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute( () -> {
            accountcontroller = new AccountController(this);
            handler.post( () -> {
                // The controller can take a while to build. If the activity is already finishing
                // by then, the form is not set up.
                if(isFinishing()){
                    return;
                }
                doCreate();
            });
        });
        executor.shutdown();
    }
    private void doCreate(){
        // A stored login skips the form: Home opens with the normal-view command and this activity
        // is finished.
        if(accountcontroller.loggedin()){
            //Launch home page just as the splash screen IF logged in already
            Intent nexthome = new Intent( SignIn.this, Home.class);
            // This is the same command pair that userLogin sends to Home after a successful login.
            nexthome.putExtra(DatabaseConstants.intent_open_home_view_command, DatabaseConstants.intent_open_normal_command);
            startActivity(nexthome);
            finish();
        }
        // Set up the login form.
        mEmailView = (EditText) findViewById(R.id.txt_username);
        mPasswordView = (EditText) findViewById(R.id.txt_password);
        mSignUp = findViewById(R.id.txt_signup);
        mForgotPassword = findViewById(R.id.txt_forgot_password);
        mLoading = findViewById(R.id.loading);
        // getBackground returns the drawable set on the line above, so the cast to
        // AnimationDrawable depends on loading_infinite being an animation list. showProgress
        // starts and stops it.
        mLoading.setBackgroundResource(R.drawable.loading_infinite);
        loadingAnimation = (AnimationDrawable) mLoading.getBackground();

        mForgotPassword.setOnClickListener( new TextView.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent newactivity = new Intent(SignIn.this, PasswordReset.class);
                startActivity(newactivity);
            }
        } );

        mSignUp.setOnClickListener( new TextView.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent newactivity = new Intent(SignIn.this, RegisterOption.class);
                startActivity(newactivity);
            }
        } );

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The id is either the custom login action from the layout or IME_NULL, which the
                // Enter key produces. Returning true consumes the event, so the keyboard does
                // nothing further with it.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mEmailSignInButton = (Button) findViewById(R.id.btn_login);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Runs after the form is built, so any promo snackbar appears over the finished layout.
        processAction();

    }
    /**
     * Public, returning void and taking one View: the form a layout onClick attribute calls.
     */
    public void Register(View v){
        Intent nexthome = new Intent( SignIn.this, RegisterOption.class);
        startActivity(nexthome);
    }


    //Prepare App folders
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A grant for read or write storage reruns prepareFolders, so the next request, folder
        // creation and the internet check can proceed. The grant is checked at index 0 only
        // because each request asks for a single permission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Read and write grants share one branch. Execution then falls into the internet case,
        // which only breaks, so internet results and unknown codes do nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_FILE:
            case MY_PERMISSIONS_REQUEST_WRITE_FILE:

                // An empty result array, which the platform sends when a request is interrupted,
                // fails the length test and ends the permission chain.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prepareFolders();
                }

            case MY_PERMISSIONS_REQUEST_INTERNET:
                break;
            default:
                break;
        }
    }
    /**
     * A long snackbar on the activity's root content view, used for the promo text and for the
     * connection-failure message.
     */
    private void displaymessage(String message){
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setActionTextColor(Color.RED)
                .show();
    }

    /**
     * Validates the fields, then either focuses the field in error or hides the form and starts
     * the login. The email field is only checked for being non-empty.
     */
    private void attemptLogin() {

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // An empty password passes the length check. For example, "abcd" is rejected as too short,
        // while "abcde" is accepted.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // The email check runs after the password check, so when both fail, focusView ends on the
        // email field.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            // Returns at once. The result comes back later through a callback posted to the main
            // thread.
            userLogin(email, password);

            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Closes the soft keyboard using the email field's window token.
            imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);
        }
    }

    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // The length must be strictly greater than 4.
        return password.length() > 4;
    }

    /**
     * Swaps the form for the loading animation. true hides the five form views and starts the
     * animation, and false reverses this. The views are found in doCreate, so this must not run
     * before it.
     */
    private void showProgress(final boolean show) {
        if (show) {
            mSignUp.setVisibility(View.GONE);
            mForgotPassword.setVisibility(View.GONE);
            mEmailView.setVisibility(View.GONE);
            mPasswordView.setVisibility(View.GONE);
            mEmailSignInButton.setVisibility(View.GONE);
            loadingAnimation.start();
            mLoading.setVisibility(View.VISIBLE);
        } else {
            mLoading.setVisibility(View.GONE);
            loadingAnimation.stop();
            mPasswordView.setVisibility(View.VISIBLE);
            mEmailView.setVisibility(View.VISIBLE);
            mForgotPassword.setVisibility(View.VISIBLE);
            mSignUp.setVisibility(View.VISIBLE);
            mEmailSignInButton.setVisibility(View.VISIBLE);
        }
    }

    public void resetPassword(View v){
        startActivity(new Intent(this, PasswordReset.class));
    }
    /**
     * A null payload counts as no server response and shows the connection-failure text. A payload
     * whose status is false shows the server's own message. In both cases the form comes back so
     * the user can retry.
     */
    private void userLogin(String username, String password){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute( () -> {
            ActionResponsePayloadModel apayload = accountcontroller.login(username,password);
            handler.post( () -> {
                // The same guard as in loadOfflineAccountUser: no navigation or UI change once the
                // activity is finishing.
                if(isFinishing()){
                    return;
                }
                if(apayload!=null){
                    boolean status = apayload.getResponseModel().isStatus();
                    if(status){
                        //Launch home page just as the splash screen
                        Intent nexthome = new Intent( SignIn.this, Home.class);
                        nexthome.putExtra(DatabaseConstants.intent_open_home_view_command, DatabaseConstants.intent_open_normal_command);
                        // The label defaults to a returning user. Only an incoming-activity extra
                        // equal to "Verify_Account" switches it to a new user, and any other value
                        // keeps the default.
                        String cameFrom = "Return_User_Login";
                        if(getIntent().hasExtra(DatabaseConstants.intent_incoming_activity)){
                            String incomingActivity = getIntent().getStringExtra(DatabaseConstants.intent_incoming_activity);
                            if(incomingActivity.equals("Verify_Account")){
                                cameFrom = "New_User_Login";
                            }else{
                                cameFrom = "Return_User_Login";
                            }
                        }
                        // Inside a lambda, this still refers to the SignIn instance, so the event
                        // is logged with the activity as its context.
                        EventUtils.logGenericActivity(this,cameFrom);
                        startActivity(nexthome);
                        // Finishing removes sign-in from the back stack, so going back from Home
                        // does not return here.
                        finish();
                    }else {
                        // The form is restored before the message appears, so the fields are
                        // visible again when the user reads it.
                        showProgress(false);
                        String serverMessage = apayload.getResponseModel().getMessage();
                        Snackbar.make(findViewById(android.R.id.content), serverMessage, Snackbar.LENGTH_LONG)
                                .setActionTextColor(Color.RED)
                                .show();
                    }
                }else{
                    //Server gave no response
                    displaymessage(getString(R.string.derm_api_connect_failed));
                    // Brings the form back after the connection-failure message so the login can
                    // be tried again.
                    showProgress(false);
                }
            });
        });
        executor.shutdown();
    }

}

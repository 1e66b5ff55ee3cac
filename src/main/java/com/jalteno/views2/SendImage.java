/*
 * Lets the user attach one photo, from the camera or the gallery, plus a required text message,
 * and hands both to mdermservice.sendinfection for a conversation partner. onCreate inflates the
 * layout and builds the IssuesController on a background thread. Only after that finishes does
 * doCreate resolve the recipient from the intent extras and wire the click listeners. A pick goes
 * through addimage, a permission check, then the camera or the gallery picker. onActivityResult
 * decodes the returned image, re-encodes it as a JPEG in the cache folder and stores that path in
 * mCurrentPhotoPath, which attemptupload sends together with the message before closing the
 * screen.
 */
package com.jalteno.views2;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.jalteno.R;
import com.jalteno.controllers.IssuesController;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SendImage extends BaseLivActivity {


    static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * Serves both as the permission request code for CAMERA and as the request code of the capture
     * intent, so onRequestPermissionsResult and onActivityResult each tell it apart only by which
     * callback receives it.
     */
    public static final int REQUEST_CAMERA = 12;
    /**
     * Request code for the gallery picker; under this code onActivityResult reads the image Uri
     * from the returned intent.
     */
    public static final int SELECT_FILE = 13;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_FILE = 44;

    /**
     * Permission request code for READ_EXTERNAL_STORAGE; a grant resumes the gallery pick in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_FILE = 45;


    private TextView titleTextView;

    private IssuesController controller;

    private EditText tvMessage;
    ImageView pixfeed;


    NotificationManager nm;

    boolean alreadyShown=false;
    boolean FromFile = false;


    /**
     * Username of the recipient passed to sendinfection; it stays empty in auto mode and is null
     * if the fallback username extra is absent.
     */
    private String doctor;

    /**
     * Read from the user_id extra and used to look up the stored conversation; 0 when the extra is
     * missing.
     */
    private int conv_id = 0;
    private SessionThreadModel conversation;

    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                }});

    /**
     * True when the launching intent sets isauto; then no recipient is resolved and doctor stays
     * empty.
     */
    private boolean isauto;

    /**
     * Gives doctor the empty-string value that auto mode keeps.
     */
    public SendImage() {
        doctor = "";
    }



    /**
     * The broadcast and service hooks inherited from BaseLivActivity are given empty bodies, so
     * this screen reacts to no broadcasts and does nothing extra when the service connects.
     */
    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    @Override
    protected void onServiceConnected(dermservice service) {

    }



    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_image);
        pixfeed = findViewById(R.id.picturefeed);
        tvMessage = (EditText) findViewById(R.id.editText_issue_message);

        // The rest of the setup waits for the controller. Until doCreate runs there are no click
        // listeners and titleTextView is still null.
        loadOfflineAccountUser();

    }

    private void loadOfflineAccountUser() {
        // A fresh single-thread executor is used per call; calling shutdown right after execute
        // lets the queued task finish, after which the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The controller is constructed on the worker thread, so any work its constructor does
            // stays off the UI thread.
            controller = new IssuesController(this);
            handler.post(() -> {
                // Skips setup if the activity is already closing by the time the controller is
                // ready, so views of a finishing screen are not touched.
                if (isFinishing()) return;
                doCreate();
            });
        });
        executor.shutdown();
    }

    private void doCreate() {
        titleTextView = findViewById(R.id.tv_title);

        // getExtras() is dereferenced directly, so the activity must be started with an extras
        // bundle.
        isauto = getIntent().getExtras().getBoolean("isauto",false);

        if (isauto) {
            doctor = "";
        }else{
            conv_id = getIntent().getExtras().getInt("user_id",0);
            // Looks up the stored thread for this id; a null result falls back to the username and
            // names passed in the intent.
            conversation= controller.getconversation(conv_id);
            if (conversation != null)
            {


                doctor = conversation.getOtherUserUserName();

                String title_m = (conversation.getOtherUserRole().equalsIgnoreCase("doctor")?"Dr. ":"")+conversation.getOtherUserLastname()+" "+conversation.getOtherUserFirstName();

                setTitle(conversation.getOtherUserFirstName()+" "+conversation.getOtherUserLastname());
            }else{
                doctor = getIntent().getStringExtra("username");
                setTitle(getIntent().getStringExtra("firstname")+" "+getIntent().getStringExtra("lastname"));
            }
        }


            // Both the select icon and the preview image open the same camera-or-gallery chooser.
            ImageView send_image = (ImageView) findViewById(R.id.img_select_action);
            send_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addimage();
                }
            });

            pixfeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addimage();
                }
            });

            ImageView backBtn = (ImageView)findViewById(R.id.back);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });


            ImageView send_btn = (ImageView)findViewById(R.id.button_send);
            send_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    attemptupload();
                }
            });
            EventUtils.logGenericActivity(this,"Upload_Image");


    }


    /**
     * Writes to the header view found in doCreate; calling it before doCreate would hit a null
     * field.
     */
    private void setTitle(String s) {
        titleTextView.setText(s);
    }

    /**
     * cancel starts true and either missing input sets it false, so both error hints can show at
     * once and sending happens only when neither check fired.
     */
    private void attemptupload()
    {
        boolean cancel = true;


        // Stays empty until onActivityResult has saved a picked image into the cache.
        if (mCurrentPhotoPath.equals("")){
            displaymessage("No Image Chosen..");
            cancel = false;
        }

        String msg = tvMessage.getText().toString();

        if(msg.equals("")){
            tvMessage.setError(getString(R.string.error_field_required));
            cancel = false;
        }



        if(cancel){
            // The single cached JPEG path goes in a one-element array, followed by the recipient
            // username and the message text.
            mdermservice.sendinfection(
                    new String[]{mCurrentPhotoPath},
                    doctor ,
                    msg);

            finish();
        }
    }

    /**
     * Continues the pick that asked for a permission. A single granted result for REQUEST_CAMERA
     * opens the camera, and one for MY_PERMISSIONS_REQUEST_READ_FILE opens the gallery; a denial
     * or an empty result from a cancelled request does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // If request is cancelled, the result arrays are empty.
            if (requestCode == REQUEST_CAMERA) {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    launchCamera();
                }
            }else if (requestCode == MY_PERMISSIONS_REQUEST_READ_FILE) {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    readImageGallery();
                }
            }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.upload_issue_menu, menu);
        return true;
    }

    public void addimage() {

        String[] items = {getString(R.string.TakePicture), getString(R.string.OpenGallery)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle("Select");
        builder.setItems((CharSequence[]) items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {



                // Item positions follow the items array: 0 is the camera entry, 1 the gallery
                // entry.
                if (item ==0){

                    dispatchTakePictureIntent();
                }else if (item == 1){
                    dispatchImageSelectIntent();
                }

            }
        });
        builder.show();
    }

    private void dispatchImageSelectIntent() {

        // If the permission is missing and the system says a rationale should be shown, the method
        // returns without asking or explaining. Otherwise it requests the permission and
        // onRequestPermissionsResult continues the flow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_FILE);
            return;
        }
        readImageGallery();
    }

    private void readImageGallery() {

        // Opens the system picker over external image media; the chosen Uri arrives in
        // onActivityResult under SELECT_FILE.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, SELECT_FILE);

    }

    private void dispatchTakePictureIntent() {

        // Same pattern as the gallery path, for the CAMERA permission and REQUEST_CAMERA.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        launchCamera();
    }

    /**
     * Path of the re-encoded JPEG in the cache images folder, which is the file actually sent;
     * empty means nothing has been chosen yet.
     */
    String mCurrentPhotoPath="";

    /**
     * File the camera app writes the photo into.
     */
    String mCameraPhotoPath="";

    /**
     * Creates an empty temp file in the app's external Pictures folder, named JPEG_ plus a
     * yyyyMMdd_HHmmss stamp, an underscore, a random part from createTempFile and .jpg. It hands a
     * FileProvider Uri for that file to the camera app so the capture is written there.
     */
    private void launchCamera()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


        File photoFile = null;
        // If the temp file cannot be created, the IOException is swallowed and the camera is not
        // started.
        try {

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            photoFile = File.createTempFile(
                    imageFileName,
                    ".jpg",
                    storageDir
            );




            // Remembered before launching because the result callback reads the photo from this
            // path, not from the returned intent.
            mCameraPhotoPath = photoFile.getAbsolutePath();

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this,
                            "com.jalteno.fileprovider",
                            photoFile));
            startActivityForResult(takePictureIntent, REQUEST_CAMERA);

        } catch (IOException ex) {
            // Error occurred while creating the File
        }
    }

    /**
     * Only RESULT_OK is handled. Both sources end in a Bitmap that is written out as a new JPEG,
     * so the sent file sits in the app's cache whatever its source.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == AppCompatActivity.RESULT_OK) {

            Bitmap bm = null;

            if (requestCode == REQUEST_CAMERA){
                FromFile = false;

                // Decodes the full-size image the camera wrote into the temp file; that temp file
                // itself is not what gets sent.
                bm = BitmapFactory.decodeFile(mCameraPhotoPath);




            } else if (requestCode == SELECT_FILE)
            {

                Uri photoUri = data.getData();
                InputStream imageStream=null;
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
// Get the cursor
                Cursor cursor = getContentResolver().query(photoUri,
                        filePathColumn, null, null, null);

// Move to first row
                cursor.moveToFirst();

                cursor.getColumnIndex(filePathColumn[0]);
                cursor.close();


                try {
                    // Decoding straight from the content stream works for any Uri the resolver can
                    // open; a failure leaves bm null.
                    imageStream = getContentResolver().openInputStream(photoUri);
                    bm = BitmapFactory.decodeStream(imageStream);
                    if (imageStream != null) {
                        imageStream.close();
                    }
                } catch (Exception e) {

                }

            }

            // The images subfolder of the cache holds each re-encoded pick; mkdir creates it on
            // first use.
            File folder = new File(getCacheDir(),"images");

            if (!folder.exists()) {
                folder.mkdir();
            }
            try {


                // Named by the current time in milliseconds plus .jpg, so each pick gets a new
                // file.
                File file = new File(folder,System.currentTimeMillis()+".jpg");

                // try-with-resources closes the stream even if compress throws. A null bm from a
                // failed decode throws here and lands in the catch, which shows the generic error
                // and keeps the previous path and preview.
                try (FileOutputStream fOut = new FileOutputStream(file)) {
                    bm.compress(Bitmap.CompressFormat.JPEG, 80, fOut);            // saving the Bitmap to a file as a JPEG with quality 80
                }
                // Path and preview change only after the file has been written.
                mCurrentPhotoPath = file.getAbsolutePath();
                pixfeed.setImageBitmap(bm);
            } catch (Exception e) {
                e.printStackTrace();
                displaymessage(getString(R.string.something_went_wrong));
            }
        }
    }


    private void displaymessage(String s) {


        // Shows a long Snackbar anchored on the activity's root content view.
        Snackbar.make(findViewById(android.R.id.content), s, Snackbar.LENGTH_LONG).setActionTextColor(Color.RED).show();
    }
}

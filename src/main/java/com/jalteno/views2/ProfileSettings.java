/*
 * Shows the signed-in user's profile for editing, and lets them change their photo, save changes
 * and log out. onCreate binds the views, then a worker thread builds the account and subscription
 * controllers and posts doCreate back to the main thread, which fills the fields and wires the
 * listeners. A new photo comes from the camera or the gallery (asking for permission first),
 * passes through ImageCropper, is re-encoded as a JPEG in the cache and is uploaded. Saving,
 * uploading and logout each run the controller call on a one-shot single-thread executor and post
 * the result to the main looper. controller, dialog and ImageFilePath are shared across these
 * steps.
 */
package com.jalteno.views2;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.controllers.SubscriptionController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.SubscriptionPlanModel;
import com.jalteno.models.UserModel;
import com.jalteno.services.dermservice;
import com.jalteno.tasks.DownloadProfileTask2;
import com.jalteno.utils.EventUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfileSettings extends BaseLivActivity {
    /**
     * SELECT_FILE and REQUEST_CAMERA are the codes passed to startActivityForResult and matched in
     * onActivityResult; cropping goes through mCropStartForResult instead.
     */
    private final int SELECT_FILE = 11;
    private final int REQUEST_CAMERA = 15;
    private final int REQUEST_CROP = 16;
    private ImageView profile_pix;
    private EditText firstname,lastname,phonenumber,email,username;
    private ProgressDialog dialog;
    /**
     * Absolute path of the image being processed: set by attemptCameraRequest before the camera
     * starts, or read from the gallery row. An empty value makes the camera branch of
     * onActivityResult skip cropping.
     */
    private String ImageFilePath="";
    private ProgressBar prog_upload;
    private Spinner dialCodeSpinner;
    private CardView profilePixOutline;
    private final int MY_PERMISSIONS_REQUEST_WRITE_FILE = 22;
    /**
     * These two codes are the ones matched in onRequestPermissionsResult to resume the camera or
     * gallery flow.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 23;
    private final int MY_PERMISSIONS_REQUEST_READ_FILE = 24;
    /**
     * Set to true before cropping a gallery image and false before cropping a camera photo.
     */
    boolean isfile=false;
    private final int hot_number=0;
    /**
     * Created on the worker thread in loadOfflineAccountUser and null until then, so everything
     * that reads it runs from doCreate or later.
     */
    private AccountController controller;
    /**
     * Stays null until loadOfflineActiveSubs posts a non-null list.
     */
    private List<SubscriptionPlanModel> activeSubscriptions;
    private SubscriptionController subscriptionController;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings2);

        firstname=findViewById(R.id.txt_firstname);
        lastname=findViewById(R.id.txt_lastname);
        phonenumber=findViewById(R.id.txt_phone_number);
        email=findViewById(R.id.txt_email_address);
        username=findViewById(R.id.txt_username);
        dialCodeSpinner = findViewById(R.id.drop_down_dial_code);
        profilePixOutline = findViewById(R.id.profile_image_outer_container);

        // Only view lookups happen synchronously; everything that needs the stored user waits for
        // the controllers built by this call.
        loadOfflineAccountUser();
    }

    /**
     * Builds AccountController first because SubscriptionController needs its user. The
     * main-thread post is skipped if the activity is already finishing, so doCreate never touches
     * a closing screen.
     */
    private void loadOfflineAccountUser(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            //Background work here
            controller = new AccountController(ProfileSettings.this);
            subscriptionController = new SubscriptionController(ProfileSettings.this,controller.getUser());
            handler.post(() -> {
                //UI Thread work here
                if(isFinishing())return;
                doCreate();
            });
        });
        // shutdown only stops new submissions; the queued task still runs to completion and the
        // thread then ends.
        executor.shutdown();
    }


    /**
     * Runs on the main thread once both controllers exist, and fills the UI from the offline user.
     */
    private void doCreate(){
        loadOfflineActiveSubs();
        loadMenuCallBacks();

        // The dialog exists only from here on, which is why the logout menu item checks it for
        // null before using it.
        dialog= new ProgressDialog(this);
        prog_upload=findViewById(R.id.prog_profile_logo);
        profile_pix=findViewById(R.id.img_profile_logo);

        profile_pix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangeProfilePix();
            }
        });

        Button btn_save=findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveChanges();
            }
        });

        // Loads the stored profile picture URL into profile_pix.
        DownloadProfileTask2 dlt=new DownloadProfileTask2(profile_pix,controller.getUser().getProfilepix(),this);
        dlt.execute();

        firstname.setText(controller.getUser().firstname);
        lastname.setText(controller.getUser().lastname);
        email.setText(controller.getUser().email);
        String phoneNumber;
        // A literal "null" string is treated like a missing number, and both show as "N/A".
        if(controller.getUser().getPhonenumber()!=null && !controller.getUser().getPhonenumber().equals("null")){
            phoneNumber = controller.getUser().getPhonenumber();
        }else{
            phoneNumber = "N/A";
        }

        // Split a stored number into its dial code and the local part
        if(!phoneNumber.equals("N/A")){
            String[] dialCodes = getResources().getStringArray(R.array.dial_codes);
            // Each dial_codes entry is split on spaces and its first token is the code. For an
            // entry such as "+44 UK", a stored "+447700900123" selects that row and leaves
            // "7700900123" in the field. The first matching entry wins, and if none matches, the
            // spinner keeps its default and the full number is shown.
            for(int a=0;a<dialCodes.length;a++){
                String dialCode = dialCodes[a].split(" ")[0].trim();
                if(phoneNumber.startsWith(dialCode)){
                    dialCodeSpinner.setSelection(a);
                    phoneNumber=phoneNumber.substring(dialCode.length());
                    break;
                }
            }

        }
        // saveChanges reverses this split by putting the selected dial code back in front of
        // whatever this field holds, unless it still shows "N/A".
        phonenumber.setText(phoneNumber);
        username.setText(controller.getUser().username);

        // Records that the profile settings screen was opened.
        EventUtils.logGenericActivity(ProfileSettings.this, "Profile_Settings");
    }

    /**
     * Reads offline subscription plans on a worker thread. Any active plan colours the photo
     * outline with the premium colour and an empty list makes it grey; a null list leaves both the
     * outline and activeSubscriptions unchanged.
     */
    private void loadOfflineActiveSubs(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            //Background work here
            List<SubscriptionPlanModel> subs = subscriptionController.getOfflineActiveSubscriptionPlan();
            handler.post(() -> {
                //UI Thread work here
                if(isFinishing() || subs ==null) return;
                activeSubscriptions = subs;
                if(!activeSubscriptions.isEmpty()){
                    profilePixOutline.setCardBackgroundColor(getResources().getColor(R.color.premium_subscription));
                }else{
                    profilePixOutline.setCardBackgroundColor(getResources().getColor(R.color.grey_500));
                }
            });
        });
        executor.shutdown();
    }


    /**
     * Sets the toolbar title and makes the back arrow close the activity.
     */
    private void loadMenuCallBacks() {
        TextView title = findViewById(R.id.tv_title);
        title.setText(R.string.profile_setting);

        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so items not matched here are still reported as handled.
        // Logout shows a non-cancelable dialog and marks mdermservice unbound before the logout
        // request starts.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_logout && dialog != null) {
            dialog.setMessage(getString(R.string.loging_out_please_wait));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            mdermservice.setBounded(false);
            logOut();
        }
        return true;
    }

    /**
     * Queries the content provider for the URI and returns the DATA column of its first row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        try {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(idx);
        } finally {
            cursor.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled camera or gallery activity does nothing.
        if (resultCode == RESULT_OK) {
            try {

                if(requestCode == REQUEST_CAMERA){
                    // The camera wrote straight into the file prepared in attemptCameraRequest
                    // through EXTRA_OUTPUT, so the result intent is not read here;
                    // Uri.fromFile(...).getPath() turns that file back into its path for the
                    // cropper.
                    if(!ImageFilePath.isEmpty()){
                        isfile=false;
                        Intent intent=new Intent(this, ImageCropper.class);
                        intent.putExtra(DatabaseConstants.crop_image_uri, Uri.fromFile(new File(ImageFilePath)).getPath());
                        mCropStartForResult.launch(intent);
                    }
                }else if (requestCode == SELECT_FILE) {
                    // Resolves the picked content URI to a file path through the DATA column, then
                    // hands that plain path to the cropper.
                    Uri selectedImageUri = data.getData();
                    String[] projection = { MediaStore.MediaColumns.DATA };
                    Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null,null);
                    try {
                        cursor.moveToFirst();

                        int column_index = cursor.getColumnIndex(projection[0]);
                        ImageFilePath = cursor.getString(column_index);
                    } finally {
                        cursor.close();
                    }

                    isfile=true;
                    Intent intent=new Intent(this, ImageCropper.class);
                    intent.putExtra(DatabaseConstants.crop_image_uri, ImageFilePath);
                    mCropStartForResult.launch(intent);
                }

            } catch (Exception e) {
                e.printStackTrace();
                displaytoast(getString(R.string.something_went_wrong));
            }

        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity is started. The
     * cropped image URI is decoded and re-encoded as JPEG at quality 80 into
     * cache/images/<currentTimeMillis>.jpg, and that file is uploaded. If decoding yields no
     * bitmap, the compress call throws and the catch shows the generic error toast.
     */
    ActivityResultLauncher<Intent> mCropStartForResult=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Uri imageUri=result.getData().getData();
                File mydir = new File(getCacheDir(), "images");
                // mkdir creates only this last directory level, which is enough because the cache
                // directory already exists.
                if (!mydir.exists()) mydir.mkdir();
                try {
                    File destination = new File(mydir, System.currentTimeMillis() + ".jpg");
                    // Try-with-resources closes both streams before the upload reads the file.
                    try (InputStream in = getContentResolver().openInputStream(imageUri);
                         FileOutputStream out = new FileOutputStream(destination)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    }
                    displaytoast(getString(R.string.settings_upload_uploading));
                    uploadProfilePhoto(destination.getAbsolutePath());
                }catch (Exception e){
                    e.printStackTrace();
                    displaytoast(getString(R.string.something_went_wrong));
                }
            }else{
                displayToast(getString(R.string.could_not_crop_image));
            }
        }
    });

    /**
     * Shows the progress bar on the main thread before the worker starts. uploadProfilePix returns
     * the new image URL or null, and a URL reloads profile_pix from it. The bar is hidden after
     * either outcome unless the activity is finishing.
     */
    private void uploadProfilePhoto(String imagePath){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        prog_upload.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            //Background work here
            String imageUrl = controller.uploadProfilePix(imagePath);
            handler.post(() -> {
                //UI Thread work here
                if(isFinishing()) return;
                if(imageUrl != null){
                    displaytoast(getString(R.string.settings_upload_successful));
                    DownloadProfileTask2 dlt=new DownloadProfileTask2(profile_pix,imageUrl,this);
                    dlt.execute();
                }else{
                    displaytoast(getString(R.string.settings_upload_failed));
                }
                prog_upload.setVisibility(View.GONE);
            });
        });
        executor.shutdown();
    }



    public void ChangeProfilePix(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogCustom);
        builder.setTitle(getString(R.string.settings_update_profile));
        // Item index 0 is the camera and 1 is the gallery, matching the order of this array.
        builder.setItems(new CharSequence[]{getString(R.string.TakePicture),getString(R.string.OpenGallery)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) { attemptCameraRequest();
                } else if (i == 1) { attemptGalleryRequest(false);}
            }
        });
        builder.show();
    }

    /**
     * Without the camera permission it requests it, and onRequestPermissionsResult calls back here
     * once the permission is granted. With the permission it creates a temp file in the
     * app-specific Pictures directory and shares it through the FileProvider authority so the
     * camera can write the full-size photo. ImageFilePath must be set before the camera starts,
     * because onActivityResult reads it.
     */
    private void attemptCameraRequest() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Rationale case: nothing is requested
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                return;

            }
        }else{
            try {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Create an image file name
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";
                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                File photoFile = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        storageDir      /* directory */
                );
                ImageFilePath=photoFile.getAbsolutePath();

                Uri photoURI = FileProvider.getUriForFile(ProfileSettings.this, "com.jalteno.fileprovider", photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, REQUEST_CAMERA);

            } catch (IOException e) {

            }
        }
    }

    /**
     * Shows the saving dialog, copies the first and last names into the user model and rebuilds
     * the phone number; the email and username fields are not copied. The spinner position indexes
     * the same dial_codes array that doCreate matched against. For example, code "+44" and field
     * "7700900123" give "+447700900123", while a field still showing "N/A" leaves the stored
     * number unchanged.
     */
    public void saveChanges(){
        dialog.setMessage(getString(R.string.saving_changes_please_wait));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        UserModel user=controller.getUser();
        user.setFirstname(firstname.getText().toString());
        user.setLastname(lastname.getText().toString());


        String dialCode = getResources().getStringArray(R.array.dial_codes)[dialCodeSpinner.getSelectedItemPosition()].split(" ")[0].trim();
        String phone_number = dialCode+phonenumber.getText().toString();
        if(!phonenumber.getText().toString().equals("N/A")) user.setPhonenumber(phone_number);

        updateProfile(user);
    }

    /**
     * Sends the edited user on a worker thread. A true status shows the success toast and a null
     * response shows the failure toast; a false status shows no toast. The dialog is hidden in
     * every case.
     */
    private void updateProfile(UserModel user){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            //Background work here
            ActionResponseModel updateRes = controller.updatepersonalprofile(user);
            handler.post(() -> {
                //UI Thread work here
                if(updateRes != null){
                    if(updateRes.isStatus()){
                        displaytoast(getString(R.string.sucessful_update_changes));
                    }
                }else{
                    displaytoast(getString(R.string.could_not_update_changes));
                }
                dialog.hide();
            });
        });
        executor.shutdown();

    }

    /**
     * recur is true only when the permission callback has just granted access, which skips the
     * check. Otherwise the picker opens only when READ_EXTERNAL_STORAGE is already granted, and a
     * rationale state requests nothing.
     */
    private void attemptGalleryRequest(boolean recur) {
        if(recur || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, SELECT_FILE);

        }else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Rationale case: nothing is requested
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_FILE);
        }
    }

    /**
     * A flow resumes only when exactly one result came back and it is a grant; a cancelled request
     * gives an empty array and does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        if(requestCode == MY_PERMISSIONS_REQUEST_READ_FILE){
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                attemptGalleryRequest(true);
            }

        }else if(requestCode == MY_PERMISSIONS_REQUEST_CAMERA){
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                attemptCameraRequest();
            }

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_settings_menu, menu);
        return true;
    }

    private void deleteData(){

    }

    /**
     * On a true status it dismisses the dialog, starts SignIn with CLEAR_TASK and NEW_TASK so the
     * old back stack is dropped, disconnects mdermservice and finishes. A false status or a null
     * response hides the dialog and shows the logout-failed toast.
     */
    private void logOut(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            //Background work here
            ActionResponseModel ars = controller.logout();
            handler.post(() -> {
                //UI Thread work here
                if(ars != null){
                    if(ars.isStatus()){
                        dialog.dismiss();
                        Intent mintent = new Intent(this,SignIn.class);
                        mintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(mintent);
                        mdermservice.disconnect();
                        finish();
                    }else{
                        dialog.hide();
                        displaytoast(getString(R.string.could_not_logout_atm));
                    }
                }else{
                    dialog.hide();
                    displaytoast(getString(R.string.could_not_logout_atm));
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Shows a short toast with the given text.
     */
    public void displaytoast(String message){
        Toast.makeText(this,message, Toast.LENGTH_SHORT).show();
    }

    /**
     * These base-activity hooks are left empty, so this screen adds no broadcast filters and
     * ignores broadcasts and service connections.
     */
    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }
    @Override
    protected void onServiceConnected(dermservice mService) {

    }
}

/*
 * Lets the user edit their office's name, address and coin charge, and replace the office logo.
 * onCreate builds an AccountController on a worker thread, then on the main thread doCreate binds
 * the views and loads the stored office into the shared office field, which saveChanges later
 * changes and sends. A logo change goes from camera or gallery through onActivityResult to
 * ImageCropper via mCropStartForResult. The cropped image is re-encoded as JPEG in the cache
 * directory and passed to uploadProfilePhoto, which loads the uploaded image back into the logo
 * view. Each background step uses a one-shot single-thread executor and posts its result to the
 * main looper, skipping UI work once the activity is finishing.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.jalteno.models.UserOfficeModel;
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

public class OfficeSettings extends BaseLivActivity
{
    private EditText affiliation, address, coinCharge;
    private Spinner dialCodeSpinner;
    private ProgressBar prog_upload;

    /**
     * Progress dialog that saveChanges shows. It is hidden by the updateOffice callback or by the
     * coin-parse failure path.
     */
    private ProgressDialog dialog;
    /**
     * Assigned on a worker thread before doCreate is posted, so code reached from the listeners
     * wired in doCreate sees it set.
     */
    private AccountController controller;
    private SubscriptionController subscriptionController;

    /**
     * Stays null until the worker in loadSettingsOffline fills it. saveChanges changes this same
     * instance in place before sending it.
     */
    private UserOfficeModel office;
    private ImageView profile_pix;
    private CardView profilePixOutline;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult: gallery pick
     * here, camera capture on the next line.
     */
    private final int SELECT_FILE = 11;
    private final int REQUEST_CAMERA = 15;
    private final int REQUEST_CROP = 16;
    private List<SubscriptionPlanModel> activeSubscriptions;

    /**
     * Holds either the camera temp file path, set before the capture is launched, or the gallery
     * path read from MediaStore. The camera branch of onActivityResult runs only when it is
     * non-empty.
     */
    private String ImageFilePath = "";

    private final int MY_PERMISSIONS_REQUEST_WRITE_FILE = 22;
    /**
     * Camera and read-storage codes are matched in onRequestPermissionsResult to retry the
     * matching attempt method.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 23;
    private final int MY_PERMISSIONS_REQUEST_READ_FILE = 24;

    private final int hot_number = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_office_settings2);
        // Views are not wired here; doCreate runs only after the controller exists.
        loadOfflineAccountUser();
    }

    /**
     * Runs on the main thread once the controller exists. Views are looked up before
     * loadSettingsOffline is called, because its posted callback writes into affiliation, address,
     * coinCharge and profile_pix.
     */
    private void doCreate()
    {
        affiliation = (EditText)findViewById(R.id.txt_affiliation);
        address = (EditText)findViewById(R.id.txt_address);
        coinCharge = (EditText)findViewById(R.id.txt_coin_charge);

        dialog = new ProgressDialog(this);

        prog_upload = (ProgressBar) findViewById(R.id.prog_office_logo);
        profile_pix = (ImageView)findViewById(R.id.img_office_logo);

        TextView tvTitle = (TextView)findViewById(R.id.tv_title);
        tvTitle.setText(R.string.nav_office);

        Button btnsave = (Button)findViewById(R.id.btn_save);
        btnsave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                saveChanges();
            }
        });

        loadSettingsOffline();

        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        EventUtils.logGenericActivity(OfficeSettings.this, "VOffice");
    }

    /**
     * Builds AccountController off the main thread, then posts doCreate back to the main looper.
     * The isFinishing check stops view wiring for a screen already being closed.
     */
    private void loadOfflineAccountUser()
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() ->
        {
            controller = new AccountController(OfficeSettings.this);

            handler.post(() ->
            {
                if(isFinishing()) return;
                doCreate();
            });
        });
        // shutdown does not cancel the task already submitted; it only refuses new ones, so the
        // thread ends after that task finishes.
        executor.shutdown();
    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent)
    {}

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter)
    {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results from either source are ignored without feedback.
        if(resultCode == Activity.RESULT_OK)
        {
            try
            {
                if (requestCode == REQUEST_CAMERA && !ImageFilePath.isEmpty())
                {
                    // isfile records the image source: false for the camera, true for the gallery.
                    isfile = false;
                    final File file = new File(ImageFilePath);
                    // Uri.fromFile followed by getPath gives back the absolute file path, so the
                    // cropper receives a plain path string in both branches.
                    Uri imageUri = Uri.fromFile(file);

                    Intent intent = new Intent(this, ImageCropper.class);

                    intent.putExtra(DatabaseConstants.crop_image_uri, imageUri.getPath());

                    mCropStartForResult.launch(intent);
                }
                else if (requestCode == SELECT_FILE)
                {
                    Uri selectedImageUri = data.getData();

                    // The MediaStore DATA column holds the picked image's file path, which the
                    // cropper takes as a path.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                    try
                    {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        ImageFilePath = cursor.getString(columnIndex);
                    }
                    finally
                    {
                        cursor.close();
                    }
                    isfile = true;

                    Intent intent = new Intent(this, ImageCropper.class);

                    intent.putExtra(DatabaseConstants.crop_image_uri, ImageFilePath);

                    mCropStartForResult.launch(intent);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * registerForActivityResult requires. On success the cropper's result Intent carries a Uri.
     * The image is decoded, re-encoded as JPEG and uploaded; any other result code shows a
     * could-not-crop toast.
     */
    ActivityResultLauncher<Intent> mCropStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    if (result.getResultCode() == Activity.RESULT_OK)
                    {
                        Uri imageUri = result.getData().getData();

                        File images = new File(getCacheDir(), "images");
                        // mkdir creates only the images folder; the app cache directory itself
                        // already exists.
                        if (!images.exists())
                            images.mkdir();

                        try
                        {
                            // A millisecond timestamp name gives each upload a separate file in
                            // cache/images.
                            File image = new File(images, System.currentTimeMillis() + ".jpg");
                            Bitmap compressedBitmap;
                            try (InputStream in = getContentResolver().openInputStream(imageUri))
                            {
                                // BitmapFactory.decodeStream returns null for data it cannot
                                // decode. The compress call then throws, which the catch below
                                // turns into the generic error toast.
                                compressedBitmap = BitmapFactory.decodeStream(in);
                            }
                            try (FileOutputStream out = new FileOutputStream(image))
                            {
                                // JPEG quality 80 on the 0 to 100 scale, which re-encodes the
                                // cropped image at reduced quality before upload.
                                compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            }

                            displayToast(getString(R.string.settings_upload_uploading));
                            uploadProfilePhoto(image.getAbsolutePath());
                        }
                        catch (Exception ex)
                        {
                            displayToast(getString(R.string.something_went_wrong));
                        }
                    }
                    else
                        displayToast(getString(R.string.could_not_crop_image));
                }
            });

    /**
     * Shows the logo progress bar, then uploads the file on a worker. The controller returns the
     * stored image path, or null on failure. On success, DownloadProfileTask2 loads that path into
     * profile_pix. The bar is hidden on both outcomes unless the activity is finishing.
     */
    private void uploadProfilePhoto(String absolutePath)
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        prog_upload.setVisibility(View.VISIBLE);

        executor.execute(() ->
        {
            final String path = controller.uploadOfficeProfile(absolutePath);

            handler.post(() ->
            {
                if(OfficeSettings.this.isFinishing()) return;

                if(path != null)
                {
                    displayToast(getString(R.string.settings_upload_successful));
                    new DownloadProfileTask2(profile_pix, path, this).execute();
                }
                else
                    displayToast(getString(R.string.settings_upload_failed));

                prog_upload.setVisibility(View.GONE);
            });
        });
        executor.shutdown();

    }

    /**
     * Has the public void (View) signature that a layout onClick attribute needs. Dialog item 0
     * starts the camera flow and item 1 the gallery flow.
     */
    public void ChangeProfilePix(View v)
    {
        CharSequence[] items = {getString(R.string.TakePicture), getString(R.string.OpenGallery)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle(getString(R.string.settings_update_profile));

        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                if(item == 0)
                    attemptCameraRequest();
                else if (item == 1)
                    attemptGalleryRequest();
            }
        });
        builder.show();
    }

    /**
     * Without camera permission, this only requests it; onRequestPermissionsResult calls this
     * method again once it is granted. With permission, it creates an empty temp JPEG in the app's
     * external Pictures directory. It exposes that file through FileProvider as EXTRA_OUTPUT so
     * the camera app writes the full image there, and it stores the path for onActivityResult.
     */
    private void attemptCameraRequest()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
            {

            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        }
        else
        {
            try
            {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                // createTempFile appends random digits and the .jpg suffix to this timestamped
                // prefix, so repeated captures do not collide.
                String imageFileName = "JPEG_" + timeStamp + "_";

                File photoFile = File.createTempFile(imageFileName,".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                ImageFilePath = photoFile.getAbsolutePath();

                // The authority string must match a FileProvider declared in the app manifest,
                // otherwise getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, "com.jalteno.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
            }
            catch (IOException e)
            {
                displayToast(getString(R.string.something_went_wrong));
            }
        }
    }

    /**
     * Attempts to save changes made to the settings page
     */
    public void saveChanges()
    {
        boolean cancel = false;
        View focusView = null;

        if (coinCharge.getText().toString().isEmpty())
        {
            coinCharge.setError(getString(R.string.coin_cost));
            focusView = coinCharge;
            cancel = true;
        }

        if (address.getText().toString().isEmpty())
        {
            address.setError(getString(R.string.address_required));
            focusView = address;
            cancel = true;
        }

        if(affiliation.getText().toString().isEmpty())
        {
            affiliation.setError(getString(R.string.office_required));
            focusView = affiliation;
            cancel = true;
        }

        if (cancel)
        {
            // There was an error; don't save and focus a form field with an error.
            focusView.requestFocus();
        }
        else
        {
            // The dialog is shown before the coin value is parsed, so the parse failure path below
            // has to hide it again.
            dialog.setMessage(getString(R.string.saving_changes_please_wait));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // These setters change the shared office before the parse. If the parse then fails,
            // the in-memory name and address are already updated but nothing is sent.
            office.setAddress(address.getText().toString());
            office.setCompanyname(affiliation.getText().toString());
            try
            {
                // Non-numeric text such as "12a", or a value beyond int range such as
                // "99999999999", throws NumberFormatException. Empty text cannot reach here,
                // because the check above already rejected it.
                office.setCoinCost(Integer.parseInt(coinCharge.getText().toString()));
            }
            catch (NumberFormatException e)
            {
                dialog.hide();
                coinCharge.setError(getString(R.string.coin_cost));
                coinCharge.requestFocus();
                return;
            }

            updateOffice(office);
        }
    }

    /**
     * Sends the changed office on a worker thread. A null response shows the failure toast, and a
     * response with status true shows the success toast. A response with status false shows
     * neither. The progress dialog is hidden in every case unless the activity is finishing.
     */
    private void updateOffice(UserOfficeModel office)
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() ->
        {
            ActionResponseModel rModel = controller.updateofficeprofile(office);
            handler.post(() ->
            {
                if(isFinishing()) return;

                if(rModel != null)
                {
                    if (rModel.isStatus())
                    {
                        displayToast(getString(R.string.sucessful_update_changes));
                    }
                }
                else
                    displayToast(getString(R.string.could_not_update_changes));

                dialog.hide();
            });
        });
        executor.shutdown();
    }

    /**
     * Mirrors attemptCameraRequest for READ_EXTERNAL_STORAGE. When granted, it opens a picker over
     * external images, and the result returns to onActivityResult under SELECT_FILE.
     */
    private void attemptGalleryRequest()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
            {
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_FILE);
        }
        else
        {
            //to go / open into gallery
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_FILE);
        }
    }

    boolean isfile = false;

    /**
     * Retries the camera or gallery flow only when exactly one result came back and it was
     * granted. A denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_PERMISSIONS_REQUEST_READ_FILE)
        {
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                attemptGalleryRequest();
            }
        }
        else if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA)
        {
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                attemptCameraRequest();
            }
        }
    }

    @Override
    protected void onServiceConnected(dermservice derm_service)
    {}

    /**
     * Reads the stored office on a worker thread. If none exists, it builds a default office from
     * fixed values and the current user's username, so saveChanges always has an instance to
     * change. On the main thread it starts the logo download only for a non-empty picture path,
     * then fills the three fields.
     */
    private void loadSettingsOffline()
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() ->
        {
            office = controller.getUserOffice();
            if(office == null)
                office = new UserOfficeModel("", "", null, "", -1, controller.getUser().getUsername(), 1, 10);

            handler.post(() ->
            {
                if(isFinishing()) return;

                if (office.getCompanyprofilepix() != null && !office.getCompanyprofilepix().isEmpty())
                    new DownloadProfileTask2(profile_pix, office.getCompanyprofilepix(), this).execute();

                affiliation.setText(office.getCompanyname());
                address.setText(office.getAddress());
                // Coin cost is an int, converted to text for the field; saveChanges parses it
                // back.
                coinCharge.setText(String.valueOf(office.getCoinCost()));
            });
        });
        executor.shutdown();
    }

}

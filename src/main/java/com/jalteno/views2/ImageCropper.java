/*
 * Lets the user crop an image file, passed in as a URI string extra, to a square. It then returns
 * the crop to the caller as a FileProvider content URI in the activity result. If the extra is
 * missing or the file does not exist, the activity shows a toast and closes.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.jalteno.R;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.services.dermservice;
import com.naver.android.helloyako.imagecrop.view.ImageCropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCropper extends BaseLivActivity {

    ImageCropView cropView;

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter filter) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropper2);

        String uri = getIntent().getStringExtra(DatabaseConstants.crop_image_uri);
        // A missing extra means there is nothing to crop, so the activity closes before the layout
        // is wired up.
        if (uri == null) {
            displayToast(getString(R.string.no_image_to_crop));
            finish();
            return;
        }

        Uri cropImageUri = Uri.parse(uri);
        // Only the URI's path is used, so the URI must point to a file on the local file system.
        File imageFile = new File(cropImageUri.getPath());
        if (!imageFile.exists()) {
            displayToast(getString(R.string.something_went_wrong));
            finish();
            return;
        }
        cropView = findViewById(R.id.img_cropper);
        cropView.setImageFilePath(cropImageUri.getPath());
        // A 1:1 ratio forces a square crop.
        cropView.setAspectRatio(1, 1);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.crop_image);
        TextView rightActionTv = findViewById(R.id.tv_action);
        rightActionTv.setText(R.string.crop);
        rightActionTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImage();
            }
        });
    }

    /**
     * Compresses the crop on a worker thread into a new cache file, then converts it to a content
     * URI on the main thread. On an IOException the stack trace is printed, no result is set, and
     * the activity stays open.
     */
    private void cropImage() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                // A random UUID name keeps each crop in its own file, so earlier results are not
                // overwritten.
                File tempImageFile = new File(getCacheDir(), UUID.randomUUID().toString() + ".jpg");
                try (FileOutputStream fileOutputStream = new FileOutputStream(tempImageFile)) {
                    // JPEG at quality 90.
                    cropView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
                handler.post(() -> {
                    Uri croppedImage = null;
                    // The authority string must match the provider declared for this app, or
                    // getUriForFile rejects the file.
                    croppedImage = FileProvider.getUriForFile(
                            this,
                            "com.jalteno.fileprovider",
                            tempImageFile);

                    Intent intent = new Intent();
                    intent.setData(croppedImage);
                    setResult(RESULT_OK, intent);
                    finish();
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        executor.shutdown();
    }

    @Override
    protected void onServiceConnected(dermservice mService) {

    }
}

/*
 * Shows a caption, a title and a zoomable image decoded from a local file path, all taken from
 * intent extras, with a back button that closes the screen.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.jalteno.R;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.services.dermservice;
import com.jalteno.utils.EventUtils;

import java.io.File;

public class PhotoViewer extends BaseLivActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer2);
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        PhotoView photoView = findViewById(R.id.photo_view);
        TextView textView = findViewById(R.id.tv_photo_view);
        String photoviewer_details = getIntent().getStringExtra(DatabaseConstants.photoviewer_details);
        String photoviewer_local_file = getIntent().getStringExtra(DatabaseConstants.photoviewer_local_file);
        String photoviewer_title = getIntent().getStringExtra(DatabaseConstants.photoviewer_title);

        textView.setText(photoviewer_details);
        setTitle(photoviewer_title);
        // The image is only decoded when a non-empty path is given. Otherwise the PhotoView keeps
        // whatever the layout sets. BitmapFactory.decodeFile returns null for a missing or
        // undecodable file, which leaves the view without a bitmap.
        if (photoviewer_local_file != null && !photoviewer_local_file.isEmpty()) {
            File imgFile = new File(photoviewer_local_file);
            String imgPath = imgFile.getAbsolutePath();
            Bitmap imageBitmap = BitmapFactory.decodeFile(imgPath);
            photoView.setImageBitmap(imageBitmap);
        }
        // Records that the viewer was opened, under a fixed event name.
        EventUtils.logGenericActivity(this, "Photo_Viewer");
    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    @Override
    protected void onServiceConnected(dermservice derm) {

    }

}

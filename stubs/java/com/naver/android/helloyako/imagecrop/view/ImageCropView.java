package com.naver.android.helloyako.imagecrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for naver's android-imagecropview ImageCropView
 * (com.naver.android.helloyako.imagecrop.view), which the registry does not serve: an ImageView
 * that holds its image and an aspect ratio. The crop is the largest centred part of the image at
 * that ratio.
 */
public class ImageCropView extends ImageView {
    private Bitmap bitmap;
    private int aspectX = 1;
    private int aspectY = 1;

    public ImageCropView(Context context) {
        this(context, null);
    }

    public ImageCropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setImageFilePath(String path) {
        setImageBitmap(BitmapFactory.decodeFile(path));
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    public void setAspectRatio(int aspectRatioWidth, int aspectRatioHeight) {
        aspectX = aspectRatioWidth;
        aspectY = aspectRatioHeight;
    }

    /** The whole image the view holds. */
    public Bitmap getViewBitmap() {
        return bitmap;
    }

    /** The largest centred part of the image at the set aspect ratio. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = Math.min(width, (int) ((long) height * aspectX / aspectY));
        int cropHeight = Math.min(height, (int) ((long) cropWidth * aspectY / aspectX));
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }
}

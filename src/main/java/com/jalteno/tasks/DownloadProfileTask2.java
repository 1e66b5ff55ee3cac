/*
 * Fetches an image through the same cache-or-download flow, without any progress UI. The
 * constructor shows an already cached copy right away, doInBackground copies the URL stream into
 * the cache file when that file is missing, and onPostExecute sets the decoded bitmap on the view.
 * A cached file that fails to decode is deleted, so the next run fetches it again.
 */
package com.jalteno.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class DownloadProfileTask2 extends AsyncTask<Void, Void, Bitmap> {
    private ImageView imageView;
    private String url = null;
    private Context context;
    public DownloadProfileTask2(ImageView imageView, String url, Context context) {
        this.imageView = imageView;
        this.url = url;
        this.context = context;

        if (this.url != null){
            // The cache file is named by the last path segment of the URL, the same rule the other
            // download tasks use.
            String[] urls = this.url.split("/");
            String localfile = urls[urls.length - 1];
            File fileResult = new File(context.getCacheDir(), localfile);
            if (fileResult.exists() && imageView != null){
                imageView.setImageBitmap(BitmapFactory.decodeFile(fileResult.getAbsolutePath()));
            }
        }
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        try {
            String[] urls = this.url.split("/");
            String localfile = urls[urls.length - 1];

            File fileResult = new File(context.getCacheDir(), localfile);

            if (!fileResult.exists()){
                // openStream reads the URL directly with no status check, so an HTTP error
                // surfaces as an exception that the outer catch turns into null.
                InputStream in = new URL(this.url).openStream();
                FileOutputStream fos = null;
                boolean complete = false;
                try {
                    fileResult.createNewFile();
                    fos = new FileOutputStream(fileResult);

                    // IOUtils.copy streams all remaining bytes into the file, and complete is set
                    // only after it returns.
                    IOUtils.copy(in, fos);
                    complete = true;
                } finally {
                    // The nested finally still closes the output stream and deletes a partial file
                    // even if closing the input throws.
                    try {
                        in.close();
                    } finally {
                        if (fos != null) fos.close();
                        if (!complete) fileResult.delete();
                    }
                }
            }

            // This decode runs for both freshly downloaded and previously cached files.
            Bitmap bitmap = BitmapFactory.decodeFile(fileResult.getAbsolutePath());
            // Dropping an undecodable file stops it from being served from the cache on later
            // runs.
            if (bitmap == null) fileResult.delete();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // The view is not updated if the activity is finishing.
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;

        if (result != null && this.imageView != null){
            try {
                this.imageView.setImageBitmap(result);
            } catch (Exception ex){

            }
        }
    }
}

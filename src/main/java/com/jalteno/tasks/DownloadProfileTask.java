/*
 * Loads an image from a URL into an ImageView and caches it in the app cache directory, using the
 * last path segment of the URL as the file name. The constructor shows the progress bar and, if a
 * cached copy exists, decodes it straight into the view. doInBackground then either decodes that
 * cached file or downloads it over HTTP, writing it to the cache and updating progress as it goes.
 * onPostExecute sets the resulting bitmap and hides the progress bar. The constructor and the
 * background step both build the cache file name, so they must derive it the same way.
 */
package com.jalteno.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadProfileTask extends AsyncTask<Void, Void, Bitmap> {
    ImageView imageView;
    TextView taptoretry;
    ProgressBar progressBar;
    Context context;
    /**
     * The source URL. When it is null, the constructor skips the cache lookup.
     */
    String url = null;

    public DownloadProfileTask(ImageView imageView, TextView taptoretry, ProgressBar progressBar, Context context, String url) {
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.taptoretry = taptoretry;
        progressBar.setVisibility(View.VISIBLE);
        this.context = context;
        this.url = url;

        if (this.url != null){
            String[] urls = this.url.split("/");
            String localfile = urls[urls.length - 1];
            File fileResult = new File(context.getCacheDir(), localfile);
            // Showing the cached copy here, on the calling thread, puts an image on screen before
            // the background work starts.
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

            // An existing cache file is treated as complete, and only a missing file triggers a
            // network fetch.
            if (!fileResult.exists()) {
                URL imageUrl = new URL(this.url);
                HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();

                conn.connect();
                int response = conn.getResponseCode();

                // Any status other than 200 yields a null bitmap, so onPostExecute leaves the view
                // unchanged.
                if (response != HttpURLConnection.HTTP_OK) {
                    return null;
                } else {
                    fileResult.createNewFile();
                    // getContentLength returns -1 when the server sends no length, and the
                    // progress update below is then skipped.
                    int lenghtOfFile = conn.getContentLength();
                    InputStream input = conn.getInputStream();

                    FileOutputStream fos = new FileOutputStream(fileResult);
                    boolean complete = false;
                    try {
                        byte[] buffer = new byte[4096];
                        int read;
                        long total = 0;

                        while ((read = input.read(buffer)) != -1) {
                            // A cancelled task returns null, and the finally block then deletes
                            // the partial file because complete is still false.
                            if (isCancelled()) {
                                input.close();
                                return null;
                            }

                            total += read;
                            if (lenghtOfFile > 0){
                                // Widening to long before multiplying avoids int overflow, so 2048
                                // of 8192 bytes gives 100*2048/8192 = 25.
                                int progress_temp = (int)(100L * total / lenghtOfFile);
                                this.progressBar.setProgress(progress_temp);
                            }
                            fos.write(buffer, 0, read);
                        }

                        // This reads back the bytes just written; a null result means the data was
                        // not a decodable image, yet the file stays in the cache.
                        Bitmap bitmap = BitmapFactory.decodeFile(fileResult.getAbsolutePath());
                        input.close();
                        fos.close();
                        complete = true;
                        return bitmap;
                    } finally {
                        fos.close();
                        // Removing incomplete files stops the exists() check above from treating a
                        // truncated download as a cached image on a later run.
                        if (!complete) fileResult.delete();
                    }
                }
            }
            else {
                return BitmapFactory.decodeFile(fileResult.getAbsolutePath());
            }

        } catch (Exception e) {
            // Any exception, such as a malformed URL or an I/O failure, is printed and reported as
            // a null result.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // Views are not touched while the host activity is closing.
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;

        if (result != null && this.imageView != null) {
            try {
                this.imageView.setImageBitmap(result);
            } catch (Exception ex) {

            }
        }
        // The progress bar is hidden whether or not a bitmap arrived.
        progressBar.setVisibility(View.GONE);
    }
}

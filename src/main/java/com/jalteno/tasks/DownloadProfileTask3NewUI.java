/*
 * Loads a profile image into an ImageView with progress, retry and full-screen viewing. The
 * constructor shows the progress bar and stores the cache path in localurl. If the file is already
 * cached, it displays it and makes a tap open PhotoViewer with that path and the given name.
 * doInBackground downloads over HTTP into that path when the file is missing, reporting percentage
 * progress. onPostExecute either shows the bitmap with the same viewer click handler, or reveals
 * the retry text and makes a tap start a fresh task with the same arguments.
 */
package com.jalteno.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalteno.db.DatabaseConstants;
import com.jalteno.views2.PhotoViewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadProfileTask3NewUI extends AsyncTask<Void, Void, Bitmap> {
    private ImageView imageView;
    private String url = null;
    private Context context;
    private TextView tapToRetry;
    private ProgressBar progressBar;
    /**
     * This name is passed to PhotoViewer as both the title and the details text.
     */
    private String name;
    /**
     * The absolute path of the cache file. It is set in the constructor and again in
     * doInBackground, and read when a click handler fires.
     */
    private String localurl;

    public DownloadProfileTask3NewUI(ImageView imageView, TextView tapToRetry, ProgressBar progressBar, Context context, String url, String name) {
        this.imageView = imageView;
        this.url = url;
        this.name = name;
        this.tapToRetry = tapToRetry;
        this.progressBar = progressBar;
        progressBar.setVisibility(View.VISIBLE);
        this.context = context;

        if (this.url != null){
            String[] urls = this.url.split("/");
            // The last path segment of the URL names the cache file, so ".../u/77.png" gives
            // "77.png".
            String localfile = urls[urls.length - 1];
            File fileResult = new File(context.getCacheDir(), localfile);
            localurl = fileResult.getAbsolutePath();
            if (fileResult.exists()) {
                if (imageView != null) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(fileResult.getAbsolutePath()));
                    // Tapping the cached image opens it full screen; the server-file extra is
                    // empty, so the viewer gets only the local copy.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, PhotoViewer.class);
                            intent.putExtra(DatabaseConstants.photoviewer_local_file, localurl);
                            intent.putExtra(DatabaseConstants.photoviewer_server_file, "");
                            intent.putExtra(DatabaseConstants.photoviewer_details, name);
                            intent.putExtra(DatabaseConstants.photoviewer_title, name);
                            context.startActivity(intent);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        try {
            String[] urls = this.url.split("/");
            String localfile = urls[urls.length - 1];
            File fileResult = new File(context.getCacheDir(), localfile);
            localurl = fileResult.getAbsolutePath();
            // An existing cache file is trusted as complete and decoded without a network call.
            if (!fileResult.exists()) {
                URL imageUrl = new URL(this.url);
                HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();

                conn.connect();
                int response = conn.getResponseCode();

                if (response != HttpURLConnection.HTTP_OK) {
                    // A non-200 response releases the connection and yields null, which sends
                    // onPostExecute into the retry branch.
                    conn.disconnect();
                    return null;
                } else {
                    fileResult.createNewFile();
                    boolean complete = false;
                    // The stream starts as null so the finally block closes it only if it was
                    // opened.
                    FileOutputStream fos = null;
                    try {
                        int lenghtOfFile = conn.getContentLength();
                        InputStream input = conn.getInputStream();

                        fos = new FileOutputStream(fileResult);
                        byte[] buffer = new byte[4096];
                        int read;
                        long total = 0;

                        while ((read = input.read(buffer)) != -1) {
                            // Cancelling returns null, and because complete is false, the finally
                            // block deletes the partial file.
                            if (isCancelled()) {
                                input.close();
                                return null;
                            }

                            total += read;
                            // Servers that send no length report -1, and progress is then left
                            // untouched.
                            if (lenghtOfFile > 0){
                                // Long arithmetic avoids overflow, so 3000 of 12000 bytes gives
                                // 25.
                                int progress_temp = (int)(100L * total / lenghtOfFile);
                                this.progressBar.setProgress(progress_temp);
                            }
                            fos.write(buffer, 0, read);
                        }

                        // The decode returns null if the bytes are not a decodable image, yet the
                        // file is still kept in the cache.
                        Bitmap bitmap = BitmapFactory.decodeFile(fileResult.getAbsolutePath());
                        input.close();
                        fos.close();
                        complete = true;
                        return bitmap;
                    } finally {
                        if (fos != null) fos.close();
                        // Deleting unfinished files stops the exists() check from serving a
                        // truncated download later.
                        if (!complete) fileResult.delete();
                        // The connection is released on every exit from the download branch.
                        conn.disconnect();
                    }
                }
            }
            else {
                return BitmapFactory.decodeFile(fileResult.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;

        if (result != null && this.imageView != null){
            try {
                this.imageView.setImageBitmap(result);
                // A successful load hides any retry prompt left by an earlier failed attempt.
                tapToRetry.setVisibility(View.GONE);
                this.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, PhotoViewer.class);
                        intent.putExtra(DatabaseConstants.photoviewer_local_file, localurl);
                        intent.putExtra(DatabaseConstants.photoviewer_server_file, "");
                        intent.putExtra(DatabaseConstants.photoviewer_details, name);
                        intent.putExtra(DatabaseConstants.photoviewer_title, name);
                        context.startActivity(intent);
                    }
                });
            } catch (Exception ex){

            }
        }
        else{
            // A null result covers HTTP errors, exceptions and cancellation alike.
            tapToRetry.setVisibility(View.VISIBLE);
            this.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new task is built because an AsyncTask instance can be executed only once;
                    // its constructor shows the progress bar again before the retry.
                    new DownloadProfileTask3NewUI(imageView, tapToRetry, progressBar, context, url, name).execute();
                }
            });
        }
        // The progress bar is hidden on both the success and the failure paths.
        progressBar.setVisibility(View.GONE);
    }
}

/*
 * Shows an infection photo in an ImageView, decoding a cached copy when one exists or downloading
 * it with the user's Basic authorization header. A file whose localfile is empty is first given a
 * timestamped cache path, saved to the database before the download. Download progress drives the
 * progress bar, and a partial file is deleted on failure. A null result shows a retry label that
 * starts a new task with the same file, user and views.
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

import com.jalteno.db.DBAdapter;
import com.jalteno.models.InfectionFileModel;
import com.jalteno.models.UserModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadInfectionFileTask extends AsyncTask<Void,Void,Bitmap> {
    private InfectionFileModel file;
    private ImageView imageView;
    private TextView taptoretry;
    private Context context;
    private ProgressBar progress;
    private UserModel userModel;

    public DownloadInfectionFileTask(InfectionFileModel file, UserModel userModel, ImageView imageView, TextView taptoretry, Context context, ProgressBar progress) {
        this.file = file;
        this.imageView = imageView;
        this.taptoretry = taptoretry;
        this.context = context;
        this.progress=progress;
        this.userModel = userModel;
        this.progress.setVisibility(View.VISIBLE);
        this.taptoretry.setVisibility(View.GONE);
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        DBAdapter db=new DBAdapter(context);
        db.open();
        Bitmap mIcon11 = null;
        try {
            File file = null;
            // localfile must not be null; an empty string marks a file with no cache path yet.
            if(!this.file.localfile.equalsIgnoreCase("")) {
                file=new File(this.file.localfile);
            }else{
                String fileName="infX"+System.currentTimeMillis()+".JPG";
                file=new File(context.getCacheDir(),fileName);
                this.file.localfile = file.getAbsolutePath();
                // Saving the path first means a failed download is retried into the same file.
                db.storeinfectionfile(this.file, true);
                db.closedb();
            }

            if(!file.exists()) {
                HttpURLConnection c = null;

                c = (HttpURLConnection) new URL(this.file.getServerfile()).openConnection();
                // userModel must be non-null; its getAuthentication value follows "Basic "
                // unchanged.
                c.setRequestProperty("AUTHORIZATION", "Basic " + userModel.getAuthentication());
                c.connect();
                // A non-200 reply returns before the file is created, so no empty file is left.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    db.closedb();
                    return null;
                } else {
                    FileOutputStream fos = null;
                    boolean complete = false;
                    try {
                        file.createNewFile();
                        int lenghtOfFile = c.getContentLength();
                        InputStream is = c.getInputStream();
                        fos = new FileOutputStream(file);

                        byte[] buffer = new byte[1024 * 4];
                        int data = -1;
                        long total = 0;
                        while ((data = is.read(buffer)) != -1) {
                            // Returning here still runs the finally block, which deletes the
                            // partial file.
                            if (isCancelled()) {
                                is.close();
                                db.closedb();
                                return null;
                            }
                            total += data;
                            // Percent of the declared length, e.g. 1024 of 4096 bytes gives 25;
                            // skipped when no length is sent.
                            if (lenghtOfFile > 0)
                                progress.setProgress((int) (total * 100 / lenghtOfFile));
                            fos.write(buffer, 0, data);
                        }

                        is.close();
                        complete = true;
                    } finally {
                        if (fos != null) fos.close();
                        // Deleting incomplete files keeps exists() on later runs from picking up a
                        // partial image.
                        if (!complete) file.delete();
                    }
                    // Decoded only after the stream is closed in the finally block.
                    mIcon11 = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
            }else{
                mIcon11=BitmapFactory.decodeFile(file.getAbsolutePath());
            }

        }catch (Exception e){
            db.closedb();
            e.printStackTrace();
        }
        db.closedb();

        return mIcon11;
    }

    @Override
    protected void onPostExecute(Bitmap bmImage) {
        super.onPostExecute(bmImage);
        // Skips all view updates once the hosting activity is finishing.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if(bmImage!=null) {
            imageView.setImageBitmap(bmImage);
        }else{
            taptoretry.setVisibility(View.VISIBLE);
            taptoretry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The retry reuses the same file model, so a path saved earlier is kept.
                    new DownloadInfectionFileTask(file, userModel,imageView,taptoretry,context,progress).execute();
                }
            });
        }

        progress.setVisibility(View.GONE);

    }
}

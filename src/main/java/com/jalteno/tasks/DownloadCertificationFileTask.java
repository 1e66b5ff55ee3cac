/*
 * Loads a certification image and its thumbnail into the app cache on a background thread, reusing
 * files already on disk, and shows the thumbnail in an ImageView. A file with no local thumbnail
 * path first gets timestamped cache paths, which are saved to the database before any download so
 * later runs reuse them. On success, tapping the image opens PhotoViewer titled with the
 * certification name; on failure, a retry label starts a fresh task with the same views. Construct
 * on the UI thread, since the constructor changes view visibility.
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

import com.jalteno.controllers.CertificationController;
import com.jalteno.db.DBAdapter;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.CertificationFileModel;
import com.jalteno.models.CertificationModel;
import com.jalteno.views2.PhotoViewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class DownloadCertificationFileTask extends AsyncTask<Void,Void,Bitmap> {
    private CertificationFileModel file;
    private ImageView imageView;
    private TextView taptoretry;
    private Context context;
    private ProgressBar progress;

    public DownloadCertificationFileTask(CertificationFileModel file, ImageView imageView, TextView taptoretry, Context context, ProgressBar progress) {
        this.file = file;
        this.imageView = imageView;
        this.taptoretry = taptoretry;
        this.context = context;
        this.progress=progress;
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
            File thumbfile = null;
            // Only the thumbnail path is checked; when it is set, the local file path is expected
            // to be set as well.
            if(this.file.getLocalthumbnail()!=null) {
                file=new File(this.file.getLocalfile());
                thumbfile=new File(this.file.getLocalthumbnail());
            }else{
                String fileName="certi_"+System.currentTimeMillis()+".JPG";
                // The distinct prefixes keep the two names apart even when both timestamps are
                // equal.
                String thumbnail="thumb_certi"+System.currentTimeMillis()+".JPG";
                file=new File(context.getCacheDir(),fileName);
                thumbfile=new File(context.getCacheDir(),thumbnail);
                this.file.setLocalfile(file.getAbsolutePath());
                this.file.setLocalthumbnail(thumbfile.getAbsolutePath());
                // Paths are stored before downloading, so if a download fails the next run retries
                // into the same files.
                db.storecertificationfile(this.file, true);
                db.closedb();
            }

            // A failed copy deletes the partial file and rethrows to the outer catch, which leaves
            // the result null.
            if(!file.exists()) {
                InputStream in = new java.net.URL(this.file.getServerfile()).openStream();
                FileOutputStream out = null;
                try {
                    file.createNewFile();
                    out = new FileOutputStream(file);
                    IOUtils.copy(in, out);
                } catch (Exception e) {
                    file.delete();
                    throw e;
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
            }

            //download thumbnail
            if(thumbfile.exists()){
                // decodeFile returns null for an unreadable file, which also leads to the retry
                // label.
                mIcon11 = BitmapFactory.decodeFile(thumbfile.getAbsolutePath());
            }else{
                // The thumbnail comes from its own server URL and uses the same delete-and-rethrow
                // handling.
                InputStream in = new java.net.URL(this.file.getServerthumbnail()).openStream();
                FileOutputStream out = null;
                try {
                    thumbfile.createNewFile();
                    out = new FileOutputStream(thumbfile);
                    IOUtils.copy(in, out);
                } catch (Exception e) {
                    thumbfile.delete();
                    throw e;
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
                mIcon11 = BitmapFactory.decodeFile(thumbfile.getAbsolutePath());
            }

            if(!file.exists()) {
                InputStream in = new java.net.URL(this.file.getServerfile()).openStream();
                file.createNewFile();
                FileOutputStream out = new FileOutputStream(file);
                IOUtils.copy(in, out);
                in.close();
                out.close();
            }

        }catch (Exception e){
            db.closedb();
            e.printStackTrace();
        }
        db.closedb();

        // Null when any download failed or the thumbnail could not be decoded.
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
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CertificationController certificationController=new CertificationController(context);
                    // The certification is looked up by the file's certificationid at tap time;
                    // its name serves as both details and title.
                    CertificationModel certificationModel=certificationController.getOfflineCertificationServerId(file.getCertificationid());
                    Intent intent = new Intent(context, PhotoViewer.class);
                    intent.putExtra(DatabaseConstants.photoviewer_local_file,file.getLocalfile());
                    intent.putExtra(DatabaseConstants.photoviewer_server_file, file.getServerfile());
                    intent.putExtra(DatabaseConstants.photoviewer_details,  certificationModel.getName());
                    intent.putExtra(DatabaseConstants.photoviewer_title,  certificationModel.getName());
                    context.startActivity(intent);
                }
            });
        }else{
            taptoretry.setVisibility(View.VISIBLE);
            taptoretry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new task is built because an AsyncTask instance can run only once.
                    new DownloadCertificationFileTask(file,imageView,taptoretry,context,progress).execute();
                }
            });
        }

        // Hidden in both outcomes.
        progress.setVisibility(View.GONE);

    }
}

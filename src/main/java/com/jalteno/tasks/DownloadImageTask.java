/*
 * Shows an image from a cache file, downloading it first when absent, with a progress bar during
 * the download and a retry path on failure. The URL and cache name come from the constructor;
 * arguments passed to execute are ignored.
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

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	ImageView bmImage;
	ProgressBar p;
	TextView taptoretry;
	Context ctx;
	String imagecache="";
	String urldisplay;


	public DownloadImageTask(ImageView bmImage, TextView t, ProgressBar p, Context ctx, String urldisplay, String imagecache) {
		this.bmImage = bmImage;
		this.p=p;
		this.p.setMax(100);
		this.taptoretry=t;
		this.p.setVisibility(View.VISIBLE);
		this.taptoretry.setVisibility(View.GONE);
        this.ctx = ctx;
		this.urldisplay=urldisplay;
		this.imagecache=imagecache;
	}

	protected Bitmap doInBackground(String... urls) {
		Bitmap mIcon11 = null;
		try {
			// For example, imagecache "abc" maps to abc.png in the app cache directory.
			File file = new File(ctx.getCacheDir(),imagecache+".png");
			if(file.exists()){
				mIcon11 = BitmapFactory.decodeFile(file.getAbsolutePath());
			}else {
				HttpURLConnection c = null;

				c = (HttpURLConnection) new URL(urldisplay).openConnection();
				c.connect();
				// Any other status leaves the result null and creates no file.
				if(c.getResponseCode()==HttpURLConnection.HTTP_OK) {
					file.createNewFile();
					FileOutputStream fos = null;
					boolean complete = false;
					try {
						int lenghtOfFile = c.getContentLength();
						InputStream is = c.getInputStream();
						fos = new FileOutputStream(file);

						byte[] buffer = new byte[1024 * 4];
						int data = -1;
						long total = 0;
						while ((data = is.read(buffer)) != -1) {
							// Returning here still runs the finally block, which deletes the
							// partial file because complete is false.
							if (isCancelled()) {
								is.close();
								return null;
							}
							total += data;
							// Percent of the declared length, e.g. 2048 of 8192 bytes gives 25;
							// skipped when the server sends no length.
							if (lenghtOfFile > 0)
								p.setProgress((int) (total * 100 / lenghtOfFile));
							fos.write(buffer, 0, data);
						}
						complete = true;

						mIcon11 = BitmapFactory.decodeFile(file.getAbsolutePath());
						is.close();
						fos.close();
					} finally {
						if (fos != null)
							fos.close();
						if (!complete)
							file.delete();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return mIcon11;
	}
	

	protected void onPostExecute(Bitmap result) {
		// No view is touched once the hosting activity is finishing.
		if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
			return;
		}

		if(result!=null) {
			bmImage.setImageBitmap(result);
		}else{
			taptoretry.setVisibility(View.VISIBLE);
			// The retry listener goes on the image itself, not on the retry label.
			bmImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new DownloadImageTask(bmImage, taptoretry,p,ctx,urldisplay,imagecache).execute();
				}
			});
		}
		p.setVisibility(View.GONE);
	}

}

/*
 * Groups static helpers for starting shared tasks; downloadImageTask takes the same view, retry
 * text, progress bar, context, URL and name that the profile image tasks use.
 */
package com.jalteno.tasks;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.Executors;

public class SharedTaskFactory {
    public static void downloadImageTask(ImageView imageView, TextView taptoretry, ProgressBar progressBar, Context context, String url, String name){
        Executors.newSingleThreadExecutor();
    }
}

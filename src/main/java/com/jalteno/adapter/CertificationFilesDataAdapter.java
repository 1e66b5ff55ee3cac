/*
 * Shows the files attached to a certification in a recycler list, one preview row per file.
 * Binding a row starts a download task that fills the row's image, retry label and progress
 * spinner. The adapter itself holds only the file list and a context, and setFiles swaps the list
 * and redraws every row.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.models.CertificationFileModel;
import com.jalteno.tasks.DownloadCertificationFileTask;

import java.util.List;

public class CertificationFilesDataAdapter extends RecyclerView.Adapter<CertificationFilesDataAdapter.ViewHolder> {

    private List<CertificationFileModel> files;
    private Context context;

    public CertificationFilesDataAdapter(List<CertificationFileModel> certificationFileModels, Context context) {
        this.files = certificationFileModels;
        this.context = context;
    }

    /**
     * Takes the caller's list as is; the full data-set notification makes every visible row
     * rebind, which starts a fresh download task for each.
     */
    public void setFiles(List<CertificationFileModel> files) {
        this.files = files;
        this.notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView img_profilepix;
        private ImageView img_delete;
        private TextView tv_details;
        private ProgressBar prog_imageloader;
        private TextView Taptoretry;
        private LinearLayout container;

        public ViewHolder(View itemview) {
            super(itemview);
            tv_details = itemview.findViewById(R.id.tv_details);
            img_profilepix = itemview.findViewById(R.id.img_profile);
            img_delete = itemview.findViewById(R.id.button_delete);
            prog_imageloader = itemview.findViewById(R.id.prog_explore_img_load);
            Taptoretry = itemview.findViewById(R.id.tv_tryag);
            container = itemview.findViewById(R.id.container);
            // The delete button from the shared preview layout is always hidden here, so these
            // rows offer no removal.
            img_delete.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_upload_preview_item, parent, false);
        ViewHolder vh = new ViewHolder(listItem);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // A new task runs on every bind, including when a recycled holder is rebound while
        // scrolling, and the task is handed this holder's views directly.
        new DownloadCertificationFileTask(files.get(position), holder.img_profilepix, holder.Taptoretry, context, holder.prog_imageloader).execute();
    }


    @Override
    public int getItemCount() {
        return files.size();
    }
}

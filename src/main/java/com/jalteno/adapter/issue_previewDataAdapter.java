/*
 * Backs a gallery of infection files through an ArrayAdapter. Each call to getView reuses or
 * inflates a gallery item row, then starts a DownloadInfectionFileTask that gets the file, the
 * user model, and the row's image, retry text and progress views. Looked-up views are cached in a
 * ViewHolder stored as the row's tag, so recycled rows skip the findViewById calls.
 */
package com.jalteno.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalteno.R;
import com.jalteno.models.InfectionFileModel;
import com.jalteno.models.UserModel;
import com.jalteno.tasks.DownloadInfectionFileTask;

import java.util.List;

public class issue_previewDataAdapter extends ArrayAdapter {
    private Context context;
    private int layoutResourceId;
    private List<InfectionFileModel> files;
    /**
     * Handed to every download task started from getView.
     */
    private UserModel userModel;

    public issue_previewDataAdapter(Context context, int layoutResourceId, List<InfectionFileModel> files, UserModel userModel) {
        super(context, layoutResourceId, files);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.files = files;
        this.userModel = userModel;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        InfectionFileModel file = files.get(position);

        if (row == null) {
            // The context is cast to Activity to get its inflater, so constructing the adapter
            // with a non-Activity context makes this line throw ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(R.layout.issue_gallery_item, parent, false);
            holder = new ViewHolder();
            holder.imageTitle = (TextView) row.findViewById(R.id.text);
            holder.image = (ImageView) row.findViewById(R.id.img_issue);
            holder.taptoretry = (TextView) row.findViewById(R.id.tv_tryag_issue);
            holder.progress = (ProgressBar) row.findViewById(R.id.prog_issue_img_load);
            row.setTag(holder);
        } else {
            // A recycled row carries the holder that was attached as its tag when it was first
            // inflated.
            holder = (ViewHolder) row.getTag();
        }



        // A new task is created and executed on every getView call, including repeated calls for
        // the same position and calls that reuse a row. The task writes to that row's views
        // directly.
        DownloadInfectionFileTask downloadInfectionFileTask = new DownloadInfectionFileTask(file,userModel,holder.image, holder.taptoretry, context, holder.progress);

        downloadInfectionFileTask.execute();

        return row;
    }

    static class ViewHolder {
        TextView imageTitle;
        ImageView image;
        TextView taptoretry;
        ProgressBar progress;
    }


}

/*
 * Shows previews of certification files from a caller-owned list by decoding each item's local
 * thumbnail file into its row. Tapping a row reports that file and its index to the
 * OnImagePreviewEventListeners callback. Tapping delete first reports a neighbouring file as the
 * new selection and then removes the tapped file. The list is held by reference and changed in
 * place by addItem and removeItem.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.interfaces.OnImagePreviewEventListeners;
import com.jalteno.models.CertificationFileModel;

import java.util.List;

public class ImagePreviewDataAdapter extends RecyclerView.Adapter<ImagePreviewDataAdapter.ViewHolder> {

    private List<CertificationFileModel> files;
    private Context context;
    private OnImagePreviewEventListeners listeners;

    public List<CertificationFileModel> getFiles() {
        return files;
    }

    public ImagePreviewDataAdapter(List<CertificationFileModel> files, Context context, OnImagePreviewEventListeners listeners) {
        this.files = files;
        this.context = context;
        this.listeners = listeners;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_upload_preview_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Decoded synchronously on every bind. BitmapFactory.decodeFile returns null for a missing
        // or undecodable file, and that case falls back to the avatar drawable.
        Bitmap bitmap = BitmapFactory.decodeFile(files.get(position).getLocalthumbnail());

        if (bitmap != null) {
            holder.img_profilepix.setImageBitmap(bitmap);
        } else {
            holder.img_profilepix.setImageResource(R.drawable.avatar);
        }
    }


    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Appends at the end, so the inserted position is the new size minus one.
     */
    public void addItem(CertificationFileModel convo){
        files.add(convo);
        notifyItemInserted(files.size()-1);
    }

    /**
     * Later rows shift up, so the range from position to the end is redrawn as well.
     */
    public void removeItem(int position){
        files.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, files.size());
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_details;
        private ImageView img_profilepix;
        private ImageView img_delete;
        private ProgressBar prog_imageloader;
        private TextView Taptoretry;
        private LinearLayout container;

        public ViewHolder(View itemView) {

            super(itemView);
            tv_details = itemView.findViewById(R.id.tv_details);
            img_profilepix = itemView.findViewById(R.id.img_profile);
            img_delete = itemView.findViewById(R.id.button_delete);
            prog_imageloader = itemView.findViewById(R.id.prog_explore_img_load);
            Taptoretry = itemView.findViewById(R.id.tv_tryag);
            container = itemView.findViewById(R.id.container);

            img_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Chooses the item to select before removing the tapped one. Deleting index 0
                    // selects the item at index 1, or reports null with index 1 when it is the
                    // only file. Deleting any other index selects the item just before it. The
                    // indexes reported are those from before the removal.
                    int position = getLayoutPosition();
                    if(position == 0){
                        CertificationFileModel newItem = files.size() > 1 ? files.get(position + 1) : null;
                        listeners.OnImageSelectListener(newItem, position + 1);
                    }else{
                        listeners.OnImageSelectListener(files.get(position - 1), position - 1);
                    }
                    // The removal comes after the callback so that the neighbour can still be read
                    // from files.
                    removeItem(position);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getLayoutPosition is read at click time, so the reported index is the row's
                    // current place rather than its place when the holder was created.
                    listeners.OnImageSelectListener(files.get(getLayoutPosition()), getLayoutPosition());
                }
            });
        }
    }
}

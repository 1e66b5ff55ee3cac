/*
 * Lists certifications in a recycler view and handles the actions a row offers. Rows split three
 * ways: another user's items can only be opened; the owner's server-side items can be opened or
 * deleted; the owner's local items show a thumbnail from disk and follow an upload state that
 * shows progress, enables retry through the listener, or unlocks open and delete once complete.
 * Deleting goes through an options list and a confirmation dialog, then an async task calls the
 * certification controller off the main thread and removes the row on success. The one progress
 * dialog created in the constructor is shared by every delete task.
 */
package com.jalteno.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.controllers.CertificationController;
import com.jalteno.interfaces.OnCertificationsEventListeners;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.CertificationModel;
import com.jalteno.tasks.DownloadProfileTask;
import com.jalteno.views2.ViewCertification;

import java.util.List;

public class CertificationsDataAdapter extends RecyclerView.Adapter<CertificationsDataAdapter.ViewHolder> {

    /**
     * Held by reference; update, addItem and removeItem change this same list in place, so the
     * caller's list changes too.
     */
    List<CertificationModel> certificationModelList;
    /**
     * When true, rows get the owner actions, which are delete and the local upload states; when
     * false, rows can only be opened.
     */
    boolean ismine;
    Context context;
    /**
     * One dialog reused by every delete task; each task sets its message and shows it in its own
     * constructor, so the dialog appears as soon as the task is created, before execute.
     */
    ProgressDialog progress;
    /**
     * Receives retry requests for local items whose upload failed.
     */
    OnCertificationsEventListeners listeners;

    public CertificationsDataAdapter(Context context, List<CertificationModel> certificationModelList, boolean ismine, OnCertificationsEventListeners listeners) {
        this.context = context;
        progress = new ProgressDialog(this.context);
        this.certificationModelList = certificationModelList;
        this.ismine = ismine;
        this.listeners = listeners;
    }

    /**
     * Swaps the whole list and redraws every row; later calls to update or removeItem act on this
     * new list.
     */
    public void setCertificationModelList(List<CertificationModel> certificationModelList) {
        this.certificationModelList = certificationModelList;
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the matching item (by server id or guid) or appends it.
     *
     * @return true if the item was added, false if an existing one was replaced
     */
    public boolean update(CertificationModel certificationModel) {
        // Walks the list with its own index so a match can be replaced in place. The first item
        // with the same server id or a case-insensitively equal guid wins; for example, a local
        // item with guid "a1" is replaced by an incoming item with guid "A1" even when their
        // server ids differ.
        int index = 0;
        for (CertificationModel certmodel : certificationModelList) {
            if (certmodel.getServerid() == certificationModel.getServerid() || certmodel.getGuid().equalsIgnoreCase(certificationModel.getGuid())) {
                certificationModelList.set(index, certificationModel);
                notifyItemChanged(index);
                return false;
            }
            index++;
        }
        // No match means the item is new, so it goes to the end and only that row is announced as
        // inserted.
        addItem(certificationModel);
        return true;
    }

    /**
     * Appends and notifies only the new last position; with 4 items before the call, the new item
     * lands at index 4.
     */
    private void addItem(CertificationModel certificationModel) {
        certificationModelList.add(certificationModel);
        notifyItemInserted(certificationModelList.size() - 1);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView img_thumbnail;
        private TextView tv_details;
        private ProgressBar prog_imageloader, prog_upload;
        private TextView Taptoretry;
        private LinearLayout container;

        public ViewHolder(View itemview) {
            super(itemview);
            tv_details = itemview.findViewById(R.id.tv_details);
            img_thumbnail = itemview.findViewById(R.id.img_thumbnail);
            prog_imageloader = itemview.findViewById(R.id.prog);
            prog_upload = itemview.findViewById(R.id.progress_upload);
            Taptoretry = itemview.findViewById(R.id.tv_tryag);
            container = itemview.findViewById(R.id.container);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.certification_list_item, parent, false);
        ViewHolder vh = new ViewHolder(listItem);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Reads the item by the holder's current adapter position rather than the position
        // argument; a null entry returns early and leaves the row showing whatever it was bound to
        // before.
        final CertificationModel certificationModel = certificationModelList.get(holder.getAdapterPosition());
        if (certificationModel == null)
            return;

        holder.tv_details.setText(certificationModel.getName());
        if (ismine) {
            if (!certificationModel.islocal()) {
                // Server-side items load their thumbnail in the background from the thumbnail
                // address, using this row's retry label and spinner.
                new DownloadProfileTask(holder.img_thumbnail, holder.Taptoretry, holder.prog_imageloader, context, certificationModel.getThumbnail()).execute();
                // Long press opens an options list with a single delete entry; choosing it asks
                // for confirmation before any request is sent.
                holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.options);
                        CharSequence[] options = {context.getString(R.string.delete)};
                        builder.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Index 0 is the only option, the delete entry built above.
                                switch (i) {
                                    case 0:
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setIcon(R.mipmap.mainlogo);
                                        builder.setTitle(context.getString(R.string.action_confirm_action));
                                        builder.setMessage(context.getString(R.string.prompt_confirm_delete));
                                        builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // The position is read from the holder when the user
                                                // confirms, so it reflects any moves since the row
                                                // was bound.
                                                new deleteCertTask(certificationModel.getServerid(), holder.getAdapterPosition()).execute();
                                            }
                                        });
                                        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        });
                                        builder.show();
                                        break;
                                }
                            }
                        });
                        builder.show();
                        return true;
                    }
                });
                // Opening passes both server id and guid to the detail screen; the item is looked
                // up again by the position this row was bound at.
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CertificationModel certificationModel = certificationModelList.get(position);
                        Intent i = new Intent(context, ViewCertification.class);
                        i.putExtra("serverid", certificationModel.getServerid());
                        i.putExtra("guid", certificationModel.getGuid());
                        context.startActivity(i);
                    }
                });
            } else {
                // Local items decode their thumbnail straight from a file path during binding.
                holder.img_thumbnail.setImageBitmap(BitmapFactory.decodeFile(certificationModel.getLocalthumbnail()));
                // The upload state decides which progress views show and which touch actions are
                // active; each listed state sets or clears both listeners, since a recycled holder
                // may still carry listeners from another row.
                switch (certificationModel.getUploadProgressState()) {
                    // A finished upload fades out the progress bar and retry label and gives the
                    // row the same open and delete actions as a server-side item.
                    case COMPLETED_STATE:
                        holder.prog_upload.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                        holder.prog_upload.setVisibility(View.GONE);
                        holder.Taptoretry.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                        holder.Taptoretry.setVisibility(View.GONE);
                        final CertificationModel finalCertificationModel = certificationModel;
                        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.options);
                                CharSequence[] options = {context.getString(R.string.delete)};
                                builder.setItems(options, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        switch (i) {
                                            case 0:
                                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                builder.setIcon(R.mipmap.mainlogo);
                                                builder.setTitle(context.getString(R.string.action_confirm_action));
                                                builder.setMessage(context.getString(R.string.prompt_confirm_delete));
                                                builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Unlike the server-side branch, this delete uses
                                                        // the position the row was bound at.
                                                        new deleteCertTask(finalCertificationModel.getServerid(), position).execute();
                                                    }
                                                });
                                                builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {

                                                    }
                                                });
                                                builder.show();
                                                break;
                                        }
                                    }
                                });
                                builder.show();
                                return true;
                            }
                        });
                        holder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CertificationModel certificationModel = certificationModelList.get(position);
                                Intent i = new Intent(context, ViewCertification.class);
                                i.putExtra("serverid", certificationModel.getServerid());
                                i.putExtra("guid", certificationModel.getGuid());
                                context.startActivity(i);
                            }
                        });
                        break;
                    // While uploading, the bar shows the item's current progress and the row
                    // ignores taps and long presses, so a half-uploaded item cannot be opened or
                    // deleted.
                    case UPLOADING_PROGRESS_STATE:
                        holder.prog_upload.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                        holder.prog_upload.setVisibility(View.VISIBLE);
                        holder.prog_upload.setProgress(certificationModel.getProgress());
                        holder.Taptoretry.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                        holder.Taptoretry.setVisibility(View.GONE);
                        holder.container.setOnClickListener(null);
                        holder.container.setOnLongClickListener(null);
                        break;
                    // A failed upload shows the retry label and turns a tap into a retry request
                    // to the listener with the item and its bound position; long press stays off.
                    case FAILED_UPLOAD_PROGRESS_STATE:
                        holder.prog_upload.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                        holder.prog_upload.setVisibility(View.GONE);
                        holder.Taptoretry.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                        holder.Taptoretry.setVisibility(View.VISIBLE);
                        holder.container.setOnLongClickListener(null);
                        holder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listeners.retryUpload(certificationModel, position);
                            }
                        });
                        break;
                }
            }
        } else {
            // Other users' certifications can only be viewed, never deleted.
            new DownloadProfileTask(holder.img_thumbnail, holder.Taptoretry, holder.prog_imageloader, context, certificationModel.getThumbnail()).execute();
            // A tap opens the detail screen with the same extras as the owner rows.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CertificationModel certificationModel = certificationModelList.get(position);
                    Intent i = new Intent(context, ViewCertification.class);
                    i.putExtra("serverid", certificationModel.getServerid());
                    i.putExtra("guid", certificationModel.getGuid());
                    context.startActivity(i);
                }
            });
        }
    }

    /**
     * Removes by index, then marks everything from that index onward as changed so the rows below
     * rebind and get listeners with their new positions. Example: removing index 1 from 5 items
     * notifies removal at 1 and a change of 4 items starting at 1.
     */
    public void removeItem(int position) {
        certificationModelList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, certificationModelList.size());
    }

    @Override
    public int getItemCount() {
        return certificationModelList.size();
    }

    /**
     * Deletes one certification on the server: the dialog shows on creation, the request runs in
     * the background, and the result decides the toast and whether the row is removed.
     */
    private class deleteCertTask extends AsyncTask<Void, Void, ActionResponseModel> {

        private Long certificationid;
        private int position;

        public deleteCertTask(Long certificationid, int position) {
            this.position = position;
            this.certificationid = certificationid;
            progress.setMessage(context.getString(R.string.deleting_please_wait));
            progress.show();
        }

        @Override
        protected ActionResponseModel doInBackground(Void... voids) {
            // A fresh controller is built for each request with the adapter's context.
            return new CertificationController(context).deleteCertification(certificationid);
        }

        @Override
        protected void onPostExecute(ActionResponseModel model) {
            super.onPostExecute(model);
            // If the hosting activity is finishing, the task dismisses the dialog and stops before
            // touching the toast or the list.
            if (context instanceof Activity)
                if (((Activity) context).isFinishing()) {
                    progress.dismiss();
                    return;
                }
            // Hiding rather than dismissing keeps the shared dialog for the next delete task.
            progress.hide();
            // A single status flag picks both the toast text and whether the row goes.
            Toast.makeText(context, model.isStatus() ? R.string.delete_successful : R.string.delete_failed, Toast.LENGTH_LONG).show();
            // Only a successful delete removes the row, at the position captured when the task was
            // created.
            if (model.isStatus())
                removeItem(this.position);
        }
    }
}

/*
 * Shows one row per issue upload, each reporting its upload state with a message, a progress bar
 * and a retry button. Callers push changes in through updateprogress and updatedata.
 * updateprogress replaces the row whose infectionguid matches, ignoring case, or appends a new row
 * through addissue. updatedata swaps the whole list. Each change is followed by the matching
 * RecyclerView notify call, so the list handed to the adapter is its live data and is modified in
 * place.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.InfectionModel;
import com.jalteno.models.IssueUploadProgressStateModel;
import com.jalteno.utils.RoundedImageView;

import java.util.List;

public class IssueListDataAdapter extends RecyclerView.Adapter<IssueListDataAdapter.issue_list_itemViewHolder> {

    private List<InfectionModel> issuesList;
    private Context context;


    /**
     * Each row's id is the issue's id field, read from the current list at that position.
     */
    @Override
    public long getItemId(int position) {
        return  issuesList.get(position).id;
    }

    /**
     * Holds the five views of one upload_item row, looked up once when the row is inflated so
     * binding does not search the layout again.
     */
    public class issue_list_itemViewHolder extends RecyclerView.ViewHolder {

        public TextView getTvMessage() {
            return tvMessage;
        }

        public ProgressBar getPrbUploadItem() {
            return prbUploadItem;
        }

        public RoundedImageView getIvThumbs() {
            return ivThumbs;
        }

        public Button getBtnRetry() {
            return btnRetry;
        }

        public Button getBtnCancelUpload() {
            return btnCancelUpload;
        }

        private TextView tvMessage;
        private ProgressBar prbUploadItem;
        private RoundedImageView ivThumbs;
        private Button btnRetry;
        private Button btnCancelUpload;

        public issue_list_itemViewHolder(View view) {
            super(view);
             tvMessage =  view.findViewById(R.id.tv_upload_item_message);
             prbUploadItem = view.findViewById(R.id.prog_upload_item);
             ivThumbs = view.findViewById(R.id.iv_upload_item_image_thumb);
             btnRetry =  view.findViewById(R.id.btn_upload_item_refresh_button);
             btnCancelUpload =  view.findViewById(R.id.btn_upload_item_cancel_upload);
        }
    }

    public IssueListDataAdapter(List<InfectionModel> albumdata, Context context) {
        this.issuesList = albumdata;
        this.context = context;
    }

    /**
     * Linear scan keeping num equal to the index of the current issue. On a guid match the old
     * entry is swapped for the new model at the same index and only that row is redrawn. Returning
     * right away keeps the for-each loop from going on over a list it has just changed. With no
     * match, for example a first progress report, the model is appended.
     */
    public void updateprogress(InfectionModel model) {
        int num = 0;
        for (InfectionModel issue : issuesList) {
            if (issue.infectionguid.equalsIgnoreCase(model.infectionguid)) {
                issuesList.remove(num);
                issuesList.add(num, model);
                notifyItemChanged(num);
                return;
            }
            num++;
        }
        addissue(model);
    }

    /**
     * The new model is always last, so its index is size minus one after the add.
     */
    public void addissue(InfectionModel model) {
        issuesList.add(model);
        notifyItemInserted(issuesList.size() - 1);
    }

    @NonNull
    @Override
    public issue_list_itemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new issue_list_itemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.upload_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final issue_list_itemViewHolder holder, final int position) {

        final InfectionModel issue = issuesList.get(position);
        if (issue != null) {


            // The switch has no default, so a state outside these five cases leaves the row
            // showing whatever the recycled holder last showed. A null state throws when the
            // switch is entered.
            IssueUploadProgressStateModel uploadState = issue.getstate();


            switch (uploadState) {
                // Only this state shows the progress bar, filled from the issue's progress value.
                case UPLOADING_PROGRESS_STATE:
                    holder.getBtnRetry().setVisibility(View.GONE);
                    holder.getTvMessage().setText(context.getString(R.string.message_uploading_issue));
                    holder.getPrbUploadItem().setVisibility(View.VISIBLE);

                    holder.getPrbUploadItem().setProgress(issue.progress);
                    break;
                    case COMPLETED_STATE:
                        holder.getBtnRetry().setVisibility(View.GONE);
                    holder.getTvMessage().setText(context.getString(R.string.message_sent));
                    holder.getPrbUploadItem().setVisibility(View.GONE);
                    break;

                case UPLOADED_PROGRESS_STATE:
                    holder.getBtnRetry().setVisibility(View.GONE);
                    holder.getTvMessage().setText(context.getString(R.string.message_allocating_issue));
                    holder.getPrbUploadItem().setVisibility(View.GONE);

                    holder.getPrbUploadItem().setProgress(issue.progress);
                    break;

                // Both failure states fade the retry button in and hide the progress bar; they
                // differ only in the message.
                case FAILED_UPLOAD_PROGRESS_STATE:
                    holder.getBtnRetry().startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                    holder.getBtnRetry().setVisibility(View.VISIBLE);
                    holder.getTvMessage().setText(context.getString(R.string.message_upload_failed));
                    holder.getPrbUploadItem().setVisibility(View.GONE);

                    break;
                case FAILED_ALLOCATION_PROGRESS_STATE:
                    holder.getBtnRetry().startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                    holder.getBtnRetry().setVisibility(View.VISIBLE);
                    holder.getTvMessage().setText(context.getString(R.string.message_allocation_failed));
                    holder.getPrbUploadItem().setVisibility(View.GONE);

                    break;
            }

        }
    }


    @Override
    public int getItemCount() {

        return issuesList.size();
    }

    /**
     * Keeps the given list reference itself, so later updateprogress and addissue calls change the
     * caller's new list.
     */
    public void updatedata(List<InfectionModel> items) {
        this.issuesList = items;
        notifyDataSetChanged();
    }

    public void actioncomplete(int position, ActionResponseModel issue) {
    }

    /**
     * Returning the position gives each row its own view type, so RecyclerView only hands a
     * recycled holder back to a row at the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}

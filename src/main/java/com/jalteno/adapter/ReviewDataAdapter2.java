/*
 * Shows ratings in a RecyclerView, one row per RatingModel, with the rater's first and last name,
 * the star value, the review text and the update date as day/month/year. The list passed to the
 * constructor is kept and changed in place by addItems and addItem, and each sends a matching
 * insert notification.
 */
package com.jalteno.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.models.RatingModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class ReviewDataAdapter2 extends RecyclerView.Adapter<ReviewDataAdapter2.VewHolder> {
    List<RatingModel> ratingModels;
    /**
     * One formatter is built per adapter and reused on every bind.
     */
    private DateFormat dateFormat;

    public ReviewDataAdapter2(List<RatingModel> ratingModels) {
        this.ratingModels = ratingModels;
        dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    }

    @NonNull
    @Override
    public VewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feedback_rating_item, parent, false);
        return new VewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VewHolder holder, int position) {
        RatingModel ratingModel = ratingModels.get(position);

        holder.tvName.setText(String.format("%s %s", new Object[]{ratingModel.getFromUser().getFirstname(), ratingModel.getFromUser().getLastname()}));
        holder.ratingBar.setRating((float) ratingModel.getValue());
        holder.tvReview.setText(ratingModel.getReview());

        holder.tvDate.setText(dateFormat.format(ratingModel.getDateUpdated()));
    }

    @Override
    public int getItemCount() {
        return ratingModels.size();
    }

    /**
     * The new rows start at the old size; the parameter shadows the field, so the
     * ratingModels.size() in the notification is the page size, e.g. 10 existing and 5 new ratings
     * give notifyItemRangeInserted(10, 5).
     */
    public void addItems(List<RatingModel> ratingModels){
        int start = this.ratingModels.size();
        this.ratingModels.addAll(ratingModels);
        notifyItemRangeInserted(start, ratingModels.size());
    }

    public void addItem(RatingModel ratingModel){
        ratingModels.add(ratingModel);
        // The rating is appended, so its position is the last index.
        notifyItemInserted(ratingModels.size() - 1);
    }
    public class VewHolder extends RecyclerView.ViewHolder {
        TextView tvDate;
        TextView tvReview;
        TextView tvName;
        RatingBar ratingBar;

        public VewHolder(@NonNull View itemView) {
            super(itemView);

            tvDate = itemView.findViewById(R.id.tv_date);
            tvReview = itemView.findViewById(R.id.tv_review);
            tvName = itemView.findViewById(R.id.tv_name);
            ratingBar = itemView.findViewById(R.id.rating_bar);
        }
    }
}

/*
 * Lists subscription plans in a RecyclerView as one card each, with a button whose clicks go to a
 * SubscriptionOfferListener along with the plan and its position at click time. onBindViewHolder
 * derives the button style, the notes text and the price from the plan's subscribed, cancelled,
 * expiry and cost fields. addUpdateSubscriptionPlan merges a plan by server id and keeps only
 * newer versions. reflectSubscription moves a plan to the top. The list given to the constructor
 * is stored by reference and mutated in place, so the caller and the adapter share it.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.models.SubscriptionPlanModel;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class SubscriptionOfferDataAdapter2 extends RecyclerView.Adapter<SubscriptionOfferDataAdapter2.ViewHolder> {

    /**
     * Shared by every bind to format costs with grouping and exactly two decimals.
     */
    final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");
    SubscriptionOfferListener listener;
    List<SubscriptionPlanModel> subscriptionPlanModels;
    Context context;

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SubscriptionPlanModel planModel = subscriptionPlanModels.get(holder.getAdapterPosition());
        // Notes are hidden at the start of each bind because a recycled holder may still show a
        // previous plan's note. The branches below reveal them only when there is text to show.
        holder.tvNotes.setVisibility(View.GONE);
        // Subscribed plans get the disabled-looking background but keep a click listener that
        // routes to onUnsubscribeClick.
        if(planModel.isSubscribed()){
            holder.subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens rather than at bind time, so
                    // after reflectSubscription moves rows the listener still gets the row's
                    // current index.
                    listener.onUnsubscribeClick(planModel, holder.getAdapterPosition());
                }
            });
            holder.subscribeButton.setBackgroundResource(R.drawable.button_0_disabled);

            if(planModel.getExpiryDate()!=null){
                holder.tvNotes.setVisibility(View.VISIBLE);
                // The expiry value is wrapped in a Date, read as epoch milliseconds, and rendered
                // with Date.toString in the default time zone.
                holder.tvNotes.setText(String.format(context.getString(R.string.plan_renews_by_s), new Date(planModel.getExpiryDate()).toString()));
            }
            holder.subscribeButton.setText(R.string.cancel_subscription);
        } else {
            holder.subscribeButton.setBackgroundResource(R.drawable.button_0);
            holder.subscribeButton.setText(R.string.subscribe);
            holder.subscribeButton.setEnabled(true);

            holder.subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSubscribeClick(planModel, holder.getAdapterPosition());
                }
            });
        }

        // The cancelled check runs after the subscribed branch and can overwrite its note. A
        // present or future expiry shows the still-available text with the date, and a null expiry
        // uses the literal "Expiry Date". A past expiry leaves the note as the earlier branch set
        // it.
        if(planModel.isCancelled()){
            if(planModel.getExpiryDate()!=null && planModel.getExpiryDate() >= System.currentTimeMillis()){
                holder.tvNotes.setVisibility(View.VISIBLE);
                holder.tvNotes.setText(String.format(context.getString(R.string.sub_canclled_but_still_avail),(planModel.getExpiryDate()!=null ? new Date(planModel.getExpiryDate()).toString() : "Expiry Date")));
            } else if(planModel.getExpiryDate()==null){
                holder.tvNotes.setVisibility(View.VISIBLE);
                holder.tvNotes.setText(String.format(context.getString(R.string.sub_canclled_but_still_avail),"Expiry Date"));
            }
        }

        // A cost of exactly 0 shows the localized free label. Otherwise "#,##0.00" gives 1234.5 ->
        // "1,234.50" and 0.5 -> "0.50", followed by the currency code.
        if(planModel.getCost() == 0) holder.tvAmount.setText(R.string.free);
        else {
            holder.tvAmount.setText(String.format("%s %s", moneyFormat.format(planModel.getCost()), planModel.getCurrencyCode()));
        }
        holder.tvName.setText(planModel.getName());
    }

    @Override
    public int getItemCount() {
        return subscriptionPlanModels.size();
    }

    public void addUpdateSubscriptionPlan(SubscriptionPlanModel subscriptionPlanModel){
        for(int i=0; i<subscriptionPlanModels.size(); i++){
            SubscriptionPlanModel curSubscriptionPlanModel = subscriptionPlanModels.get(i);
            // Plans match by server id. The incoming copy replaces the stored one only if its
            // dateUpdated is strictly greater, so stored 100 and incoming 100 leave the row
            // untouched. Either way the search returns, so a known id is never appended twice.
            if(curSubscriptionPlanModel.getServerId() == subscriptionPlanModel.getServerId()){
                if(subscriptionPlanModel.getDateUpdated()>curSubscriptionPlanModel.getDateUpdated()){
                    subscriptionPlanModels.set(i, subscriptionPlanModel);
                    notifyItemChanged(i);
                }
                return;
            }
        }
        // A server id not yet in the list is appended at the end.
        subscriptionPlanModels.add(subscriptionPlanModel);
        notifyItemInserted(subscriptionPlanModels.size()-1);
    }

    /**
     * The context is kept only to resolve formatted strings during binding.
     */
    public SubscriptionOfferDataAdapter2(SubscriptionOfferListener listener, List<SubscriptionPlanModel> subscriptionPlanModels, Context context) {
        this.listener = listener;
        this.subscriptionPlanModels = subscriptionPlanModels;
        this.context = context;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Button subscribeButton;
        private final TextView tvAmount;
        private final TextView tvName;
        private final TextView tvNotes;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            subscribeButton = itemView.findViewById(R.id.button_subscribe);
            tvAmount = itemView.findViewById(R.id.tv_amount);
            tvName = itemView.findViewById(R.id.tv_name);
            tvNotes = itemView.findViewById(R.id.tv_notes);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_subscription_option,parent, false);
        return new ViewHolder(view);
    }

    /**
     * Brings the plan at position to the top. A plan already at 0 is just rebound. Otherwise it is
     * removed and reinserted at 0, so from position 3 the plan moves to index 0 and rows 0 to 2
     * become 1 to 3. notifyItemMoved reports this as a single move.
     */
    public void reflectSubscription(int position) {
        if (position == 0) {
            notifyItemChanged(position);
        } else {
            SubscriptionPlanModel planModel = subscriptionPlanModels.get(position);
            subscriptionPlanModels.remove(position);
            subscriptionPlanModels.add(0, planModel);
            notifyItemMoved(position, 0);
        }
    }


    /**
     * Receives button clicks with the plan and the row's adapter position at the moment of the
     * click.
     */
    public interface SubscriptionOfferListener{
        void onSubscribeClick(SubscriptionPlanModel subscriptionPlanModel, int position);
        void onUnsubscribeClick(SubscriptionPlanModel subscriptionPlanModel, int position);
    }
}

/*
 * Shows a two-column comparison table of subscription benefits in a RecyclerView, with one header
 * row followed by one body row per benefit. The constructor wraps each benefit in a
 * BenefitViewModel tagged HEADER or BODY. getItemViewType returns that tag's ordinal,
 * onCreateViewHolder uses it to pick the header or item layout, and onBindViewHolder fills only
 * body rows. After construction, addOrUpdateBenefit keeps the rows keyed by server id, replacing a
 * matching body row in place or appending a new one.
 */
package com.jalteno.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.models.SubscriptionBenefitModel;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionBenefitsTableDataAdapter2 extends RecyclerView.Adapter<SubscriptionBenefitsTableDataAdapter2.ViewHolder> {
    /**
     * Index 0 holds the header row. Body rows follow in constructor order, then any rows appended
     * by addOrUpdateBenefit.
     */
    List<BenefitViewModel> benefitViewModelList;

    public SubscriptionBenefitsTableDataAdapter2(List<SubscriptionBenefitModel> subscriptionBenefitModels){
        benefitViewModelList = new ArrayList<>();
        // The header is added first so it sits at index 0. Its benefit model is null, which is why
        // bind and lookup check the type before calling getBenefitModel. With three benefits the
        // list holds four entries.
        benefitViewModelList.add(new BenefitViewModel(VIEW_TYPE.HEADER, "Free", "Premium", null));
        for(SubscriptionBenefitModel subscriptionBenefitModel: subscriptionBenefitModels){
            benefitViewModelList.add(new BenefitViewModel(VIEW_TYPE.BODY, "Free", "Premium", subscriptionBenefitModel));
        }
    }


    @NonNull
    @Override
    public SubscriptionBenefitsTableDataAdapter2.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the ordinal from getItemViewType, and any value other than BODY's ordinal
        // inflates the header layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == VIEW_TYPE.BODY.ordinal() ? R.layout.subscription_manager_package_item : R.layout.subscription_manager_package_header, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BenefitViewModel benefitViewModel = benefitViewModelList.get(holder.getAdapterPosition());
        // Header rows get no binding and show only what their layout holds. Every body row shows
        // the close icon in the first column and the checkmark in the second, whatever the
        // benefit.
        if(benefitViewModel.type == VIEW_TYPE.BODY){
            holder.itemDescription.setText(benefitViewModel.getBenefitModel().getName());
            holder.img1BenefitStatus.setImageResource(R.drawable.close2);
            holder.img2BenefitStatus.setImageResource(R.drawable.checkmark);
        }
    }


    public void addOrUpdateBenefit(SubscriptionBenefitModel subscriptionBenefitModel){
        for(int i=0; i<benefitViewModelList.size(); i++){
            BenefitViewModel benefitViewModel = benefitViewModelList.get(i);
            // The type check runs first so the header's null model is never dereferenced. Server
            // ids are compared with ==, and the first match stops the search.
            if(benefitViewModel.type == VIEW_TYPE.BODY && benefitViewModel.getBenefitModel().getServerId() == subscriptionBenefitModel.getServerId()){
                benefitViewModel.setBenefitModel(subscriptionBenefitModel);
                notifyItemChanged(i);
                return;
            }
        }
        // With no matching server id the benefit goes after all existing rows, and only that new
        // last position is notified.
        benefitViewModelList.add(new BenefitViewModel(VIEW_TYPE.BODY, "Free", "Premium", subscriptionBenefitModel));
        notifyItemInserted(benefitViewModelList.size()-1);
    }

    @Override
    public int getItemCount() {
        return benefitViewModelList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // View type ids follow enum declaration order (HEADER 0, BODY 1), the same values
        // onCreateViewHolder compares against.
        return benefitViewModelList.get(position).getType().ordinal();
    }

    private enum VIEW_TYPE{
        HEADER, BODY
    }

    /**
     * Row wrapper whose type is fixed at creation while its benefit model can be replaced. That
     * lets addOrUpdateBenefit update a row without shifting positions.
     */
    private static class BenefitViewModel{
        private final VIEW_TYPE type;
        private SubscriptionBenefitModel benefitModel;
        private final String name1;
        private final String name2;

        public BenefitViewModel(VIEW_TYPE type, String name1, String name2, SubscriptionBenefitModel benefitModel) {
            this.type = type;
            this.name1 = name1;
            this.name2 = name2;
            this.benefitModel = benefitModel;
        }

        public VIEW_TYPE getType() {
            return type;
        }

        public String getName1() {
            return name1;
        }

        public String getName2() {
            return name2;
        }

        public void setBenefitModel(SubscriptionBenefitModel benefitModel) {
            this.benefitModel = benefitModel;
        }

        public SubscriptionBenefitModel getBenefitModel() {
            return benefitModel;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView itemDescription;
        private final ImageView img1BenefitStatus;
        private final ImageView img2BenefitStatus;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemDescription = itemView.findViewById(R.id.tv_item_name);
            img1BenefitStatus = itemView.findViewById(R.id.tv_item1);
            img2BenefitStatus = itemView.findViewById(R.id.tv_item2);
        }
    }
}

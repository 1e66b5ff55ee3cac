/*
 * Shows money transfers in a RecyclerView, one row each with a localized type note, the amount
 * with its currency, a localized status and the date added. The list is held by reference and can
 * be replaced wholesale through updateModels, which redraws every row. The context is used only to
 * look up strings during binding.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.models.TransferModel;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TransferDataAdapter extends RecyclerView.Adapter<TransferDataAdapter.ViewHolder> {
    List<TransferModel> transferModels;
    /**
     * Grouping with two decimals, so 1500 becomes "1,500.00" and 0.5 becomes "0.50".
     */
    final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");
    Context context;

    public TransferDataAdapter(List<TransferModel> transferModels, Context context) {
        this.transferModels = transferModels;
        this.context = context;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        private final TextView tvStatus;
        private final TextView tvAmount;
        private final TextView tvDate;
        private final TextView tvNotes;
        public ViewHolder(View itemView){
            super(itemView);
            tvStatus = (TextView) itemView.findViewById(R.id.tv_status);
            tvAmount  = (TextView) itemView.findViewById(R.id.tv_amount);
            tvDate = (TextView) itemView.findViewById(R.id.tv_date);
            tvNotes = (TextView) itemView.findViewById(R.id.tv_notes);
        }
    }


    @NonNull
    @Override
    public TransferDataAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transfer_item2, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }


    /**
     * Swaps the list reference and calls notifyDataSetChanged without diffing, so every visible
     * row is rebound.
     */
    public void updateModels(List<TransferModel> transferModels){
        this.transferModels = transferModels;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TransferDataAdapter.ViewHolder viewHolder, int i) {
        TransferModel transferModel = ((TransferModel)transferModels.get(viewHolder.getAdapterPosition()));
        // Any type other than exactly "payout_request" is labelled a session invoice.
        viewHolder.tvNotes.setText(transferModel.getType().equals("payout_request") ? context.getString(R.string.payout_request) : context.getString(R.string.session_invoice));
        viewHolder.tvAmount.setText(String.format("%s %s", moneyFormat.format(transferModel.getAmount()), transferModel.getCurrency()));
        // Status is matched case-insensitively against three known values. Any other status yields
        // an empty string, which still clears text left on a recycled row.
        String statusString = transferModel.getStatus().equalsIgnoreCase("pending")? context.getString(R.string.pending) : transferModel.getStatus().equalsIgnoreCase("fundtransferconfirmed")? context.getString(R.string.fundtransferconfirmed) : transferModel.getStatus().equalsIgnoreCase("fundtransfernotconfirmed")? context.getString(R.string.fundtransfernotconfirmed) : "";
        viewHolder.tvStatus.setText(statusString);

        // getDateadded is read as epoch milliseconds and shown as year/month/day with zero-padded
        // month and day, in the default time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        viewHolder.tvDate.setText(dateFormat.format(new Date(transferModel.getDateadded())));
    }


    @Override
    public int getItemCount() {
        return transferModels.size();
    }

}

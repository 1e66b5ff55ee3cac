/*
 * Lists QR browser entries in a RecyclerView. Each row shows the entry's device details and a
 * browser logo picked from keywords in that text, plus a remove button that sends the entry and
 * its bind-time position to an OnQrBrowserEventListener. removeItem deletes a row and notifies the
 * rows after it as changed, so they rebind with their new positions.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.interfaces.OnQrBrowserEventListener;
import com.jalteno.models.QRModel;

import java.util.List;

public class qrBrowserDataAdapter extends RecyclerView.Adapter<qrBrowserDataAdapter.qrBrowserViewHolder> {

    private List<QRModel> qrModelList;
    private Context context;
    private OnQrBrowserEventListener listener;

    @NonNull
    @Override
    public qrBrowserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.qr_browser_item, parent, false);
        return new qrBrowserViewHolder(view);
    }

    public qrBrowserDataAdapter(List<QRModel> qrModelList, Context context, OnQrBrowserEventListener listener) {
        this.qrModelList = qrModelList;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull qrBrowserViewHolder qrHolder, int i) {
        QRModel qrModel = qrModelList.get(i);

        qrHolder.button_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index i is captured at bind time. It keeps matching the row only because
                // removeItem notifies the following rows as changed, which rebinds them with their
                // shifted positions.
                listener.deleteQRBrowser(qrModel, i);
            }
        });

        // Lowercasing makes the keyword match case-insensitive. Checks run in order firefox,
        // safari, chrome, explorer or edge, then opera, and the first hit wins, so text containing
        // both "chrome" and "safari" gets the Safari logo. No hit falls back to the generic
        // browser icon.
        String devicedetails = qrModel.getDevicedetails().toLowerCase();
        qrHolder.iv_logo.setImageResource(devicedetails.contains("firefox") ? R.drawable.firefox : devicedetails.contains("safari")? R.drawable.safari : devicedetails.contains("chrome")? R.drawable.chrome : devicedetails.contains("explorer") || devicedetails.contains("edge") ? R.drawable.iexplorer : devicedetails.contains("opera") ? R.drawable.opera : R.drawable.browser);
        qrHolder.tv_device_details.setText(qrModel.getDevicedetails());
    }

    @Override
    public int getItemCount() {
        return qrModelList.size();
    }

    /**
     * The item is removed from the list before notifying, so the count RecyclerView sees matches
     * the data. The range notification from position onward rebinds the shifted rows so their
     * remove buttons report the new indices.
     */
    public void removeItem(int position){
        qrModelList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, qrModelList.size());
    }

    public class qrBrowserViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv_logo;
        private TextView tv_device_details;
        private Button button_remove;
        public qrBrowserViewHolder(View itemView){
            super(itemView);

            iv_logo = (ImageView) itemView.findViewById(R.id.iv_browserimage);
            tv_device_details = (TextView) itemView.findViewById(R.id.tv_device_details);
            button_remove = (Button) itemView.findViewById(R.id.button_remove_browser);

        }
    }
}

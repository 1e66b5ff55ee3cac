/*
 * Turns a list of prescriptions into RecyclerView rows, adding month header rows so records are
 * grouped by month. processRecords wraps each prescription as a record row and puts one header for
 * the first prescription's month at the top. updateTimeline then walks the list backwards and
 * inserts a further header wherever two neighbouring records fall in different months.
 * getItemViewType tells the two row kinds apart, and one holder class serves both layouts. A
 * record row shows its medicine count, date, a doctor or patient name and its server id, and a tap
 * reports the prescription to the listener.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.controllers.PrescriptionController;
import com.jalteno.interfaces.OnPrescriptionAdapterListener;
import com.jalteno.models.PrescriptionModel;
import com.jalteno.models.RecordViewModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PrescriptionRecordDataAdapter extends RecyclerView.Adapter<PrescriptionRecordDataAdapter.PrescriptionRecordViewHolder> {


    /**
     * View type codes: getItemViewType returns TIMELINE_VIEW for header rows and
     * PRESCRIPTION_RECORD_VIEW for record rows.
     */
    private static final int TIMELINE_VIEW = 1;
    private static final int PRESCRIPTION_RECORD_VIEW = 2;
    OnPrescriptionAdapterListener listener;
    PrescriptionController controller;
    List<RecordViewModel<PrescriptionModel>> modelList;
    Context context;

    public PrescriptionRecordDataAdapter(List<PrescriptionModel> list, OnPrescriptionAdapterListener listener, PrescriptionController controller) {
        this.listener = listener;
        this.controller = controller;
        // The context comes from the controller, so the controller must be ready before
        // construction; it is later used for string resources.
        context = controller.getContext();
        processRecords(list);
    }

    /**
     * The first header's label is the first prescription's month, formatted as full month name and
     * year. An empty list yields an empty modelList, and updateTimeline then does nothing.
     */
    private void processRecords(List<PrescriptionModel> list) {
        modelList = new ArrayList<>();
        if (!list.isEmpty()) {
            String timelineCity = new SimpleDateFormat("MMMM yyyy").format(new Date(list.get(0).getDateAdded()));
            PrescriptionRecordModel prescriptionRecordModel = new PrescriptionRecordModel(null, true, timelineCity);
            modelList.add(prescriptionRecordModel);
        }

        for (PrescriptionModel model : list) {
            PrescriptionRecordModel prescriptionRecordModel = new PrescriptionRecordModel(model, false, "");
            modelList.add(prescriptionRecordModel);
        }

        updateTimeline(false);
    }

    /**
     * Walks from the last row towards the top, comparing each record with the row just above it.
     * When DateUtils.isSameMonth reports different months, a header for the lower record's month
     * is inserted at its index. The walk returns on the first header it meets. Example: March,
     * March, February give [H March, r0, r1, r2]. At i = 3, r2 differs from r1, so a February
     * header goes in at 3. Then r1 matches r0, and the walk stops at r0 because row 0 is a header.
     * Only neighbours are compared, so the input order decides the groups.
     */
    private void updateTimeline(boolean scrollAdapter) {
        int totalRecords = modelList.size() - 1;

        for (int i = totalRecords; i >= 0; i--) {

            RecordViewModel<PrescriptionModel> currentRecord = modelList.get(i);
            if (currentRecord.isTimeLine())
                return;

            Long currentRecordDate = currentRecord.getRecordModel().getDateAdded();
            RecordViewModel<PrescriptionModel> nextRecord;

            Long prevRecordDate;

            if ((i - 1) >= 0) {
                nextRecord = modelList.get(i - 1);
                if (nextRecord.isTimeLine())
                    return;
                prevRecordDate = nextRecord.getRecordModel().getDateAdded();
            } else {
                prevRecordDate = System.currentTimeMillis();
                nextRecord = modelList.get(0);
            }

            if (!DateUtils.isSameMonth(prevRecordDate, currentRecordDate) && (!nextRecord.isTimeLine())) {

                Date date = new Date(currentRecordDate);
                SimpleDateFormat formatCity = new SimpleDateFormat("MMMM yyyy");

                //Now add the timeline
                Calendar startOfTheDay = Calendar.getInstance();
                startOfTheDay.setTime(date);
                startOfTheDay.get(Calendar.DAY_OF_YEAR);

                Calendar startOfToday = Calendar.getInstance();
                startOfToday.setTime(new Date(System.currentTimeMillis()));
                String timelineCity = formatCity.format(date);

                RecordViewModel<PrescriptionModel> timelineModel = new RecordViewModel<>(null, true, timelineCity);
                // Inserting at i moves the current record to i + 1, so the next pass, at i - 1,
                // still looks at the record that was above it.
                modelList.add(i, timelineModel);
                notifyItemInserted(i);


            }

        }


    }

    /**
     * Row model for both kinds of row; header rows carry a null prescription, so getOrder is only
     * usable on record rows.
     */
    public static class PrescriptionRecordModel extends RecordViewModel<PrescriptionModel> {


        public PrescriptionRecordModel(PrescriptionModel prescriptionModel, boolean isTimeLine, String timeline) {
            super(prescriptionModel, isTimeLine, timeline);
        }


        @Override
        public Long getOrder() {
            return getRecordModel().getDateAdded();
        }

        @Override
        public boolean isSameCategory() {
            return true;
        }
    }

    @Override
    public int getItemViewType(int position) {

        return modelList.get(position).isTimeLine() ? TIMELINE_VIEW : PRESCRIPTION_RECORD_VIEW;

    }

    @NonNull
    @Override
    public PrescriptionRecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;


        // One holder class backs both layouts. findViewById gives null for ids missing from the
        // inflated layout, so header rows are bound only through tvTimeline and record rows
        // through the other fields.
        if (viewType == TIMELINE_VIEW) {
            view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.month_barrier, parent, false);
        } else if (viewType == PRESCRIPTION_RECORD_VIEW) {
            view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.prescription_item2, parent, false);
        }


        return new PrescriptionRecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PrescriptionRecordViewHolder holder, int position) {
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
            return;

        // Header rows only need their label, so binding ends there.
        RecordViewModel<PrescriptionModel> transactionModel = modelList.get(holder.getAdapterPosition());
        if (transactionModel.isTimeLine()) {
            holder.getTvTimeline().setText(transactionModel.getTimeline());
            return;
        }

        Date dateAdded = new Date(transactionModel.getRecordModel().getDateAdded());

        PrescriptionModel prescriptionModel = (PrescriptionModel) transactionModel.getRecordModel();
        dateAdded = new Date(prescriptionModel.getDateAdded());
        // Counts the medicines in this prescription; the suffix is s unless the count is exactly
        // 1, so 1 gives no suffix and 3 gives s.
        int recordCount = ((PrescriptionModel) transactionModel.getRecordModel()).getMedicines().size();
        holder.getTvInfo().setText(String.format(context.getString(R.string.d_medicine_s), recordCount, recordCount != 1 ? "s" : ""));
        // Day and full month name, then a 12-hour time with an AM/PM marker, joined by "at".
        holder.getTvDate().setText(String.format("%s at %s", new SimpleDateFormat("d MMMM").format(dateAdded), new SimpleDateFormat("hh:mm aaa").format(dateAdded)));
        // Shows the doctor when the prescription's userId equals the account user's server id,
        // otherwise the patient. A null userId throws on intValue.
        final UserModel user = ((PrescriptionModel) transactionModel.getRecordModel()).userId.intValue() == controller.getAccountUser().getServerid() ? ((PrescriptionModel) transactionModel.getRecordModel()).getDoctor() : ((PrescriptionModel) transactionModel.getRecordModel()).getPatient();
        holder.getTvName().setText(user.getFormattedName());
        holder.getTvPrescriptionId().setText(String.format(context.getString(R.string.d), prescriptionModel.getServerId()));

        // The listener receives this row's PrescriptionModel.
        holder.getRelContainer().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                listener.onPrescriptionSelected(transactionModel.getRecordModel());
            }
        });
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }


    public class PrescriptionRecordViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvTimeline;
        private final TextView tvPrescriptionId;
        private final TextView tvName;
        private final TextView tvInfo;
        private final RelativeLayout relContainer;

        public TextView getTvPrescriptionId() {
            return tvPrescriptionId;
        }

        public TextView getTvName() {
            return tvName;
        }

        public TextView getTvInfo() {
            return tvInfo;
        }

        private final TextView tvDate;

        public TextView getTvTimeline() {
            return tvTimeline;
        }

        public TextView getTvDate() {
            return tvDate;
        }

        public RelativeLayout getRelContainer() {
            return relContainer;
        }

        public PrescriptionRecordViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTimeline = itemView.findViewById(R.id.tv_txt);
            tvPrescriptionId = itemView.findViewById(R.id.tv_prescription_id);
            tvName = itemView.findViewById(R.id.tv_name);
            tvInfo = itemView.findViewById(R.id.tv_info);
            relContainer = itemView.findViewById(R.id.content);
            tvDate = itemView.findViewById(R.id.tv_date);
        }
    }
}

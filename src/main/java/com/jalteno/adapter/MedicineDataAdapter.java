/*
 * Shows each medicine of a prescription as a row with its name, a dose schedule spinner, a meal
 * timing spinner, a period field and a remarks field. The two spinner adapters are built once in
 * the constructor from resource string arrays and shared by every row. Each bind selects the
 * spinner entries matching the medicine's stored schedule and meal text. The isEditable flag given
 * at construction decides whether the row's inputs can be changed.
 */
package com.jalteno.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.controllers.PrescriptionController;
import com.jalteno.models.PrescriptionModel;

import java.util.List;

public class MedicineDataAdapter  extends RecyclerView.Adapter<MedicineDataAdapter.MedicineItemViewHolder>{
    private PrescriptionController controller;
    private Listener listener;
    private boolean isEditable;
    /**
     * Shared by every row's spinners; filled from R.array.med_dose_patterns and
     * R.array.med_meal_timings using the controller's context.
     */
    ArrayAdapter<CharSequence> medDosePatternsArrayAdapter,medMealsArrayAdapter;
    private List<PrescriptionModel.Medicine> medicines;
    public interface Listener{
        void onRemoveMedicine(PrescriptionModel.Medicine medicine);
    }




    /**
     * The controller must already have a context, since both spinner adapters are created from it
     * here.
     */
    public MedicineDataAdapter(List<PrescriptionModel.Medicine> medicines, PrescriptionController controller, Listener listener, boolean isEditable) {
        this.medicines = medicines;
        this.controller = controller;
        this.listener = listener;
        this.isEditable = isEditable;
        medDosePatternsArrayAdapter = ArrayAdapter.createFromResource(controller.getContext(), R.array.med_dose_patterns, android.R.layout.simple_spinner_item);
        medMealsArrayAdapter = ArrayAdapter.createFromResource(controller.getContext(), R.array.med_meal_timings, android.R.layout.simple_spinner_item);
    }


    @NonNull
    @Override
    public MedicineItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new MedicineItemViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.medicine_item2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MedicineItemViewHolder holder, int position) {

        // A holder not yet or no longer tied to a list position is skipped. Otherwise the medicine
        // is read by the holder's adapter position rather than by the position argument.
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
            return;
        PrescriptionModel.Medicine medicineModel = medicines.get(holder.getAdapterPosition());

        // Schedule spinner
        holder.scheduleSpinner.setAdapter(medDosePatternsArrayAdapter);
        String schedule = medicineModel.getSchedual().getSc();
        // getPosition returns -1 when the stored text matches no entry, for example an empty
        // schedule. The row then falls back to the first entry instead of passing -1 to
        // setSelection.
        int spinnerPosition = medDosePatternsArrayAdapter.getPosition(schedule);
        if (spinnerPosition < 0) {
            spinnerPosition = 0;
        }
        holder.scheduleSpinner.setSelection(spinnerPosition);
        // Timing spinner
        holder.timingSpinner.setAdapter(medMealsArrayAdapter);
        String timing = medicineModel.getSchedual().getMeal();
        // Same lookup and fallback for the meal timing, reusing spinnerPosition.
        spinnerPosition = medMealsArrayAdapter.getPosition(timing);
        if (spinnerPosition < 0) {
            spinnerPosition = 0;
        }
        holder.timingSpinner.setSelection(spinnerPosition);

        // The name is placed into the bullet_point format string from resources.
        holder.getMedicineName().setText(String.format(controller.getContext().getString(R.string.bullet_point), medicineModel.getName()));
        holder.getPeriodEditText().setText(medicineModel.getPeriod());
        holder.getRemarksEditText().setText(medicineModel.getRemark());

        // Set on every bind because holders are recycled between rows that need the same editable
        // state applied.
        holder.getPeriodEditText().setEnabled(isEditable);
        holder.getRemarksEditText().setEnabled(isEditable);
        holder.getTimingSpinner().setEnabled(isEditable);
        holder.getScheduleSpinner().setEnabled(isEditable);

    }

    @Override
    public int getItemCount() {
        return medicines.size();
    }

    /**
     * Holds the views of one medicine_item2 row, found once at inflation.
     */
    public class MedicineItemViewHolder extends RecyclerView.ViewHolder {


        public TextView getMedicineName() {
            return medicineName;
        }

        public Spinner getScheduleSpinner() {
            return scheduleSpinner;
        }

        public Spinner getTimingSpinner() {
            return timingSpinner;
        }

        public EditText getRemarksEditText() {
            return remarksEditText;
        }

        public TextView getTakeForLabel() {
            return takeForLabel;
        }

        public EditText getPeriodEditText() {
            return periodEditText;
        }



        private final TextView medicineName;
        private final Spinner scheduleSpinner;
        private final Spinner timingSpinner;
        private final EditText remarksEditText;
        private final TextView takeForLabel;
        private final EditText periodEditText;

        public MedicineItemViewHolder(@NonNull View itemView) {
            super(itemView);
            medicineName = itemView.findViewById(R.id.medicineName);
            scheduleSpinner = itemView.findViewById(R.id.scheduleSpinner);
            timingSpinner = itemView.findViewById(R.id.timingSpinner);
            remarksEditText = itemView.findViewById(R.id.remarksEditText);
            takeForLabel = itemView.findViewById(R.id.takeForLabel);
            periodEditText = itemView.findViewById(R.id.periodEditText);
        }
    }
}

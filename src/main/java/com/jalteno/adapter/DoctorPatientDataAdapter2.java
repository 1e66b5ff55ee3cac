/*
 * Lists UserDoctorModel entries, each row showing the linked user's formatted name and thumbnail.
 * Tapping a row opens ProfileView with the user's fields passed as intent extras. The delete
 * button asks for confirmation, removes the row locally at once, and then runs deleteTask in the
 * background. That task calls deletePatient or deleteDoctor on DoctorController, depending on
 * whether controller.getUser() is a doctor. The list is the caller's own object, so addItem and
 * removeItem change it directly, while update swaps in a new list and redraws everything.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.controllers.DoctorController;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.UserDoctorModel;
import com.jalteno.models.UserModel;
import com.jalteno.tasks.DownloadProfileTask2;
import com.jalteno.utils.UIUtils;
import com.jalteno.views2.ProfileView;

import java.util.List;

public class DoctorPatientDataAdapter2 extends RecyclerView.Adapter<DoctorPatientDataAdapter2.doctorlist_ViewAdapter> {
    private List<UserDoctorModel> list;
    private Context context;
    private DoctorController controller;

    public DoctorPatientDataAdapter2(List<UserDoctorModel> list, Context context) {
        this.list = list;
        this.context = context;
        this.controller = new DoctorController(context);
    }

    @NonNull
    @Override
    public doctorlist_ViewAdapter onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_doctor_row2, parent, false);
        return new doctorlist_ViewAdapter(v);
    }

    @Override
    public void onBindViewHolder(@NonNull doctorlist_ViewAdapter holder, int position) {
        UserDoctorModel current = list.get(position);
        // The listener captures the model bound at this position. Each bind replaces it, so a
        // recycled holder never opens a previous item's profile.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserModel user = current.getUser();
                Intent i = new Intent(context, ProfileView.class);
                i.putExtra("name", user.getFirstname() + " " + user.getLastname());
                i.putExtra("servid", user.getServerid());
                i.putExtra("username", user.getUsername());
                i.putExtra("profilepix", user.getProfilepix());
                i.putExtra("email", user.getEmail());
                i.putExtra("firstname", user.getFirstname());
                i.putExtra("lastname", user.getLastname());
                i.putExtra("rolename", user.getRolename());
                i.putExtra("phonenumber", user.getPhonenumber());
                i.putExtra("thumbnail", user.getThumbnail());
                i.putExtra("coin_cost", user.getCoinCost());
                i.putExtra("field", user.getField());
                // This flag is false when the user has no metadata model; otherwise it is whatever
                // isLivHouseDoctor returns.
                i.putExtra("livhouse_doctor", user.getMetaDataModel() != null && user.getMetaDataModel().isLivHouseDoctor());
                context.startActivity(i);
            }
        });
        // Every bind starts a new DownloadProfileTask2 aimed at this holder's image view, using
        // the bound user's thumbnail.
        DownloadProfileTask2 task = new DownloadProfileTask2(holder.imageprofile, current.user.getThumbnail(), context);
        task.execute();
        holder.name.setText(current.getUser().getFormattedName());
        holder.button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showAlert(context, context.getString
                                (R.string.action_confirm_action),
                        context.getString(R.string.
                                prompt_confirm_delete), UIUtils.OPTION.
                                        OPTION_POSITIVE_NEGATIVE, context.
                                getString(R.string.action_delete),
                        context.getString(R.string.cancel),
                        new OnUIUtilsPositiveNegativePopupListener() {
                            @Override
                            //take action on delete
                            public void onPositiveClick(boolean ischecked, PopupWindow window) {
                                window.dismiss();
                                //there may have been a refresh in which case, it would have been ignored already.
                                if (holder.getAdapterPosition() != -1) {
                                    // The row disappears before the server call. deleteTask does
                                    // not inspect its result, so the row stays removed whatever
                                    // the server answers.
                                    removeItem(holder.getAdapterPosition());
                                    deleteTask task = new deleteTask(current.relid);
                                    task.execute();
                                }
                            }

                            @Override
                            public void onNegativeClick(boolean ischecked, PopupWindow window) {
                                window.dismiss();
                            }
                        });
            }
        });
    }

    private void deletedoctor() {

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class doctorlist_ViewAdapter extends RecyclerView.ViewHolder {
        private ImageView button_delete;
        private TextView name;
        private ImageView imageprofile;
        private ProgressBar loading;
        private TextView tryagain;


        private GridLayout container;
        private View content;


        public doctorlist_ViewAdapter(@NonNull View itemView) {
            super(itemView);
            button_delete = itemView.findViewById(R.id.button_delete_doctor);
            name = itemView.findViewById(R.id.tv_doctor_list_name);
            imageprofile = itemView.findViewById(R.id.iv_doctor_list_profile);
            loading = itemView.findViewById(R.id.prog_doctor_list_img_load);
            tryagain = itemView.findViewById(R.id.tv_doctor_list_tryagain);
            container = itemView.findViewById(R.id.grid_container_doc_patient_list);
            content = itemView.findViewById(android.R.id.content);
        }
    }

    /**
     * Appends to the shared list and announces only the new last position.
     */
    public void addItem(UserDoctorModel u) {
        list.add(u);
        notifyItemInserted(list.size() - 1);
    }

    /**
     * After removal, the rows from index onward are told to rebind so they show their new
     * positions. index must lie inside the list, or remove throws.
     */
    public void removeItem(int index) {
        list.remove(index);
        notifyItemRemoved(index);
        notifyItemRangeChanged(index, list.size());
    }

    /**
     * Takes the new list by reference and redraws every row, because no per-item change
     * information is available.
     */
    public void update(List<UserDoctorModel> nList) {
        list = nList;
        notifyDataSetChanged();
    }

    /**
     * Runs the delete off the UI thread for the relid captured at bind time. If the controller's
     * user is a doctor, deletePatient is called; otherwise deleteDoctor is called.
     */
    public class deleteTask extends AsyncTask<Void, Void, ActionResponseModel> {
        private int relid;

        public deleteTask(int r) {
            relid = r;
        }


        @Override
        protected ActionResponseModel doInBackground(Void... voids) {
            return controller.getUser().isDoctor() ? controller.deletePatient(relid) : controller.deleteDoctor(relid);
        }

        @Override
        protected void onPostExecute(ActionResponseModel result) {
            super.onPostExecute(result);
        }

    }
}

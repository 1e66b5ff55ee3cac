/*
 * Shows a consultation history in a RecyclerView as one flat list of month header rows and
 * consultation rows. A header for the first item's start time goes on top. updateTimeline then
 * walks back from the end and inserts a header wherever neighbouring consultations' dateadded
 * values fall in different months. setModelList merges later results by server id, replacing
 * matched entries and appending new ones. On bind, a consultation row shows a cancelled or
 * completed icon, its start time, and a description naming the other participant. That participant
 * is resolved through the SessionController built in the constructor, using the user it reports
 * and the session thread stored for the other id.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.controllers.SessionController;
import com.jalteno.models.ConsultationModel;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ConsultRecordDataAdapter2 extends RecyclerView.Adapter<ConsultRecordDataAdapter2.ConsultRecordViewHolder> {
    private static final int TIMELINE_VIEW = 1;
    private static final int CONSULT_RECORD_VIEW = 2;
    private Context context;
    /**
     * Each consultation bind queries this controller, both for its user's server id and for a
     * session thread lookup.
     */
    SessionController controller;
    /**
     * Each entry is either a header (null consultation, month label) or a consultation. Positions
     * map directly onto this list, so every insertion is followed by a notify call at the same
     * index.
     */
    private List<ConsultRecordViewModel> modelList;

    private HashMap<Long, ConsultRecordViewModel> dataMap;

    /**
     * Walks from the end toward the front and stops at the first header met, whether as the
     * current entry or its predecessor. Each consultation's dateadded is compared with its
     * predecessor's, and a header labelled with the lower item's month is inserted when
     * DateUtils.isSameMonth returns false. Inserting at i leaves i-1 unchanged, so the walk
     * continues with the correct pair.
     */
    private void updateTimeline(boolean addNow) {
        for (int i = modelList.size() - 1; i >= 0; i--) {
            ConsultRecordViewModel model = modelList.get(i);
            if (model.isTimeLine()) {
                break;
            }

            Long batchDate = model.getConsultationModel().getDateadded();
            //A barrier has not been added. Add one.
            Long lastDate;
            ConsultRecordViewModel lastModel;
            // At index 0 there is no predecessor, so the current time is the comparison point and
            // lastModel is that same consultation.
            if ((i - 1) >= 0) {
                lastModel = modelList.get(i - 1);
                if (lastModel.isTimeLine()) {
                    //if the last one is a timeline, then we cant add another
                    break;
                }

                lastDate = lastModel.getConsultationModel().getDateadded();
            } else {
                lastDate = System.currentTimeMillis();
                lastModel = modelList.get(0);
            }

            // Example: [header, X June, Y May]. At i=2, Y and X differ, so the list becomes
            // [header, X, header May, Y]. At i=1, the predecessor is the top header and the walk
            // ends.
            if (!DateUtils.isSameMonth(lastDate, batchDate)) {
                if (!lastModel.isTimeLine()) {
                    Date date = new Date(batchDate);
                    SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy");

                    Calendar came = Calendar.getInstance();
                    came.setTime(date);
                    int batchdateofyear = came.get(Calendar.DAY_OF_YEAR);
                    Calendar current = Calendar.getInstance();
                    current.setTime(new Date(System.currentTimeMillis()));


                    String timeline = format.format(date);
                    ConsultRecordViewModel timeLineModel = new ConsultRecordViewModel(null, true, timeline);
                    modelList.add(i, timeLineModel);
                    notifyItemInserted(i);
                }
            }
        }
    }


    public ConsultRecordDataAdapter2(List<ConsultationModel> data, Context context) {
        this.context = context;
        controller = new SessionController(context);
        processConsultRecords(data);
    }

    /**
     * The top header's month comes from start_time of the first item, while updateTimeline
     * compares dateadded. The top label and later boundaries can therefore rest on different
     * timestamps. Empty input yields an empty list.
     */
    private void processConsultRecords(List<ConsultationModel> data) {
        modelList = new ArrayList<>();
        if (!data.isEmpty()) {
            ConsultRecordViewModel model = new ConsultRecordViewModel(null, true, new SimpleDateFormat("MMMM yyyy")
                    .format(new Date(data.get(0).getStart_time())));
            modelList.add(model);
        }
        for (ConsultationModel consultationModel : data) {
            ConsultRecordViewModel model1 = new ConsultRecordViewModel(consultationModel, false, "");
            modelList.add(model1);
        }
        updateTimeline(false);
    }

    /**
     * Server ids are compared with equals, so by value. A matched entry is replaced by a fresh
     * view model, and notifyItemChanged passes it as a payload. The payload-taking bind is not
     * overridden, so RecyclerView's default falls through to the full onBindViewHolder. Unmatched
     * items are appended at the end with no header. A repeated id later in the same list replaces
     * the earlier appended entry.
     */
    public void setModelList(List<ConsultationModel> list) {
        //find all related items and set it to updated.
        for (ConsultationModel newConsultationModel : list) {
            //check if it exists already.
            boolean found = false;
            ConsultRecordViewModel newViewModel = new ConsultRecordViewModel(newConsultationModel,
                    false, "");
            for (int i = 0; i < modelList.size(); i++) {
                ConsultRecordViewModel current = modelList.get(i);
                ConsultationModel currentRecordModel = current.getConsultationModel();
                // Header entries hold no consultation and are skipped here.
                if (currentRecordModel != null) {
                    if (currentRecordModel.getServerId().equals(newConsultationModel.getServerId())) {
                        modelList.set(i, newViewModel);
                        notifyItemChanged(i, newViewModel);
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                modelList.add(new ConsultRecordViewModel(newConsultationModel, false, ""));
                notifyItemInserted(modelList.size() - 1);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (modelList.get(position).isTimeLine()) {
            return TIMELINE_VIEW;
        } else {
            return CONSULT_RECORD_VIEW;
        }
    }

    @Override
    public ConsultRecordViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View view = null;
        // Both layouts use the same holder. Fields whose ids the inflated layout lacks stay null
        // and are not read for that view type.
        switch (viewType) {
            case TIMELINE_VIEW:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.month_barrier, parent, false);
                break;
            case CONSULT_RECORD_VIEW:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.consult_record_item, parent, false);
                break;
        }

        return new ConsultRecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ConsultRecordViewHolder holder, int position) {
        ConsultRecordViewModel currentModel = modelList.get(position);
        if (currentModel.isTimeLine()) {
            holder.getTvTimeline().setText(currentModel.getTimeline());
        } else {
            //in this calc, we want to use the context for the view i.e a.k.a the user's phone time zone
            Date now = new Date(currentModel.getConsultationModel().getDateadded());
            ConsultationModel consultationModel = currentModel.getConsultationModel();
            // The shown time uses start_time, not dateadded. It is written as the unpadded day and
            // full month, then "at", then 12-hour hh:mm with an AM/PM marker, in the default
            // locale and time zone.
            Date consultDate = new Date(consultationModel.getStart_time());
            // isIscancelled picks the close icon; every other consultation gets the success icon.
            holder.getConsultStatus().setImageResource(currentModel.getConsultationModel().isIscancelled()
                    ? R.drawable.close_btn : R.drawable.consult_successful);
            holder.getTvConsultTime().setText(String.format("%s at %s",
                    new SimpleDateFormat("d MMMM").format(consultDate), new SimpleDateFormat("hh:mm aaa").format(consultDate)));
            // The other participant is whichever of fromid and toid is not the controller user's
            // server id. If fromid matches, toid is used; otherwise fromid is used, so a record
            // where neither matches names the sender.
            long otherId = consultationModel.getFromid().longValue() == controller.getuser().getServerid() ? consultationModel.getToid()
                    : consultationModel.getFromid();
            // When no session thread exists for that id, the row falls back to the n_a string.
            // Otherwise the name is built with the doctor or plain full-name template, chosen by
            // isdoctor, and placed into appointment_with_placeholder.
            SessionThreadModel model = controller.getsessionthread(otherId);
            if (model != null) {
                holder.getTvDescription().setText(String.format(context.getResources().getString(R.string.appointment_with_placeholder),
                        model.isdoctor() ? String.format(context.getString(R.string.doctor_full_name), model.getOtherUserFirstName(), model.getOtherUserLastname()) :
                                String.format(context.getString(R.string.full_name), model.getOtherUserFirstName(), model.getOtherUserLastname())));
            } else {
                holder.getTvDescription().setText(context.getString(R.string.n_a));
            }
        }
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    /**
     * Pairs a consultation with its header flag and label. Readers check isTimeLine or null before
     * touching the consultation.
     */
    private class ConsultRecordViewModel {
        ConsultationModel consultationModel;
        boolean isTimeLine;
        String timeline;

        public ConsultRecordViewModel(ConsultationModel consultationModel, boolean isTimeLine, String timeline) {
            this.consultationModel = consultationModel;
            this.isTimeLine = isTimeLine;
            this.timeline = timeline;
        }


        public ConsultationModel getConsultationModel() {
            return consultationModel;
        }

        public boolean isTimeLine() {
            return isTimeLine;
        }

        public String getTimeline() {
            return timeline;
        }

    }

    /**
     * Static, unlike the view model, so a holder keeps no reference to the adapter.
     */
    public static class ConsultRecordViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTimeline, tvDescription,tvConsultTime;
        private final ImageView consultStatus;


        public ConsultRecordViewHolder(View itemView) {
            super(itemView);
            tvTimeline = itemView.findViewById(R.id.tv_txt);
            tvDescription = itemView.findViewById(R.id.txt_details);
            tvConsultTime = itemView.findViewById(R.id.txt_consult_time);
            consultStatus = itemView.findViewById(R.id.iv_status);
        }

        public TextView getTvTimeline() {
            return tvTimeline;
        }


        public TextView getTvDescription() {
            return tvDescription;
        }


        public TextView getTvConsultTime() {
            return tvConsultTime;
        }

        public ImageView getConsultStatus() {
            return consultStatus;
        }
    }
}

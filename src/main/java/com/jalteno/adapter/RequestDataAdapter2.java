/*
 * Shows requests in a RecyclerView, with month header rows placed among the request rows. Each
 * incoming RequestModel is wrapped as a RequestViewModel row in modelList, and appendTimeline
 * inserts header rows where the month of the sent date changes between neighbouring rows, both at
 * construction and on each addItems page. onBindViewHolder draws headers and request rows, and for
 * a pending request received by the current user it wires the accept and reject buttons to
 * respondToRequest. That method calls the controller on a background thread and posts the result
 * to the main thread, where it updates the model, finds the request's current row with positionOf
 * and rebinds it.
 */
package com.jalteno.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.jalteno.R;
import com.jalteno.controllers.RequestController;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.RequestModel;
import com.jalteno.utils.DateUtils;
import com.jalteno.utils.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestDataAdapter2 extends RecyclerView.Adapter<RequestDataAdapter2.RequestViewHolder> {
    /**
     * Holds request rows and header rows in display order and is shared by every method; all
     * adapter positions index into it, and appendTimeline inserts headers into it in place.
     */
    private List<RequestViewModel> modelList;
    private Context context;
    private static final int TIMELINE_VIEW = 1;
    private static final int REQUEST_RECORD_VIEW = 2;
    private HashMap<Long, RequestViewModel> dataMap;
    /**
     * Supplies the current user, which decides whether a row is drawn for the sender or the
     * receiver, and sends accept or reject responses.
     */
    RequestController controller;

    /**
     * modelList is assigned before appendTimeline runs because the top header reads the first
     * request's date from modelList, not from the list argument; no notification is sent while the
     * adapter is still being built.
     */
    public RequestDataAdapter2(List<RequestModel> modelList, Context context, RequestController controller) {
        this.context = context;
        this.controller = controller;
        this.modelList = convertToViewModel(modelList);
        appendTimeline(this.modelList, true, false);

    }

    /**
     * appendTimeline runs without a top header and without notifications, so one range
     * notification from the old size covers the new rows and any headers placed among them. For
     * example, with 5 rows and 3 new ones where the first new one starts a new month, a header
     * lands at index 5 and notifyItemRangeInserted(5, 4) is sent.
     */
    public void addItems(List<RequestModel> requestModels) {
        int start = modelList.size();
        List<RequestViewModel> viewModels = convertToViewModel(requestModels);
        modelList.addAll(viewModels);
        appendTimeline(modelList, false, false);
        notifyItemRangeInserted(start, modelList.size() - start);
    }

    /**
     * Each request becomes a non-header row with empty header text.
     */
    private List<RequestViewModel> convertToViewModel(List<RequestModel> requestModels) {
        List<RequestViewModel> viewModels = new ArrayList<>();
        for (RequestModel model : requestModels) {
            viewModels.add(new RequestViewModel(model, false, ""));
        }
        return viewModels;
    }

    /**
     * Walks from the end of the list toward the start, compares each request's month with the row
     * above it, and inserts a header just above the request wherever the months differ. The walk
     * stops at the first header it meets, whether as the current row or as the row above, so rows
     * above an earlier header are not scanned again by a later call.
     */
    private void appendTimeline(List<RequestViewModel> list, boolean addTopItem, boolean notify) {

        // The top header uses the first request's month; on an empty list nothing is added here,
        // so a later addItems depends on the loop below for any header at index 0.
        if (addTopItem) {
            if (list.size() > 0) {
                list.add(0, new RequestViewModel(null, true, new SimpleDateFormat("MMMM yyyy").format(new Date(modelList.get(0).getRequestModel().getDatesent()))));

            }
        }


        RequestViewModel currentItem;
        for (int i = list.size() - 1; i >= 0; i--) {

            currentItem = list.get(i);
            if (currentItem.isTimeLine()) {

                break;
            }

            Long datenow = currentItem.getRequestModel().getDatesent();
            Long datenext;
            RequestViewModel nextItem;

            // When no row is above (index 0), the current time is compared instead and nextItem is
            // the row itself. For example, with no top header and a single request sent in March
            // while today is in May, the months differ and a March header goes to index 0; a
            // request from the current month gets no header there.
            if ((i - 1) >= 0) {
                nextItem = list.get(i - 1);
                if (nextItem.isTimeLine()) {
                    return;
                }
                datenext = nextItem.getRequestModel().getDatesent();
            } else {
                datenext = System.currentTimeMillis();
                nextItem = list.get(0);
            }


            if (!DateUtils.isSameMonth(datenext, datenow) && !nextItem.isTimeLine()) {

                Date datesent = new Date(datenow);
                SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy");

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(datesent);
                int currentdayofyear = calendar.get(Calendar.DAY_OF_YEAR);

                Calendar todaycalendar = Calendar.getInstance();
                todaycalendar.setTime(new Date(System.currentTimeMillis()));
                String dist = formatter.format(datesent);
                // Inserting at i moves the current request to i + 1, so the header sits directly
                // above it, and the next pass at i - 1 continues with the row that was above.
                list.add(i, new RequestViewModel(null, true, dist));
                // The constructor and addItems pass false here and send their own notifications.
                if (notify) {
                    notifyItemInserted(i);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        RequestViewModel currentLocal = modelList.get(position);

        // Header rows and request rows use separate layouts, chosen here and in
        // onCreateViewHolder.
        if (currentLocal.isTimeLine()) {
            return TIMELINE_VIEW;
        } else {
            return REQUEST_RECORD_VIEW;
        }
    }

    @NonNull
    @Override
    public RequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == REQUEST_RECORD_VIEW) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.request_item2, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.month_barrier, parent, false);
        }
        return new RequestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RequestViewHolder holder, int position) {
        RequestViewModel viewModel = modelList.get(position);
        if (viewModel.isTimeLine()) {
            holder.getTvMonthBarrier().setText(viewModel.getTimeline());
            return;
        }
        RequestModel model = viewModel.getRequestModel();
        Date datesent = new Date(viewModel.getRequestModel().getDatesent());

        final RequestModel requestModel = model;
        datesent = new Date(requestModel.getDatesent());

        // The current user is the initiator when their username matches the sender's, ignoring
        // case; friendlyName is then the other party, which is the receiver for an initiator and
        // the sender otherwise.
        boolean isInitiator = controller.getuser().getUsername().equalsIgnoreCase(model.getFromUser().getUsername());
        String friendlyName = isInitiator ? model.getToUser().getFormattedName() : requestModel.getFromUser().getFormattedName();
        // For an answered request, the buttons and status text are cleared, the header states who
        // accepted or rejected, and the details show the start-consulting text if the request was
        // approved or the other party's field if it was rejected.
        if (model.isattendedto()) {
            holder.getTxtStatus().setText("");
            holder.getRespondPanel().setVisibility(View.GONE);

            String text;
            if (!isInitiator) {
                text = String.format("You %s %s's request", requestModel.isapproved() ? context.getString(R.string.accepted) : context.getString(R.string.rejected), friendlyName);
            } else {
                text = String.format("%s %s", friendlyName, requestModel.isapproved() ? context.getString(R.string.accepted_your_request) : context.getString(R.string.rejected_your_request));
            }

            holder.getTxtHeader().setText(text);

            String txt = requestModel.isapproved() ? context.getString(R.string.start_consulting) : isInitiator ? requestModel.getToUser().getField() : requestModel.getFromUser().getField();

            holder.getTxtDetails().setText(txt);
        } else {
            // For a pending request, only the receiver gets the accept and reject buttons.
            if (isInitiator) {
                holder.getRespondPanel().setVisibility(View.GONE);
            } else {
                if (requestModel.isattendedto()) {
                    holder.getRespondPanel().setVisibility(View.GONE);
                } else {
                    holder.getRespondPanel().setVisibility(View.VISIBLE);
                }
                // Whichever branch ran above, the panel ends up visible for every pending request
                // the current user received.
                holder.getRespondPanel().setVisibility(View.VISIBLE);

                // Listeners are set on every bind because holders are reused across rows; each
                // listener captures this row's request and holder.
                holder.getAcceptRequest().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        respondToRequest(true, requestModel, holder);
                    }
                });

                holder.getRejectRequest().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        respondToRequest(false, requestModel, holder);
                    }
                });

                holder.getTxtStatus().setVisibility(View.GONE);
            }
            holder.getTxtHeader().setText(friendlyName);

            holder.getTxtStatus().setText(context.getString(R.string.pending));

            String txtfields = isInitiator ? requestModel.getToUser().getField() : requestModel.getFromUser().getField();

            holder.getTxtDetails().setText(txtfields);
        }
    }

    /**
     * Hiding the buttons and showing a loading status at once keeps a second answer from being
     * sent while the call runs.
     */
    private void respondToRequest(boolean accept, RequestModel requestModel, RequestViewHolder holder) {
        holder.getRespondPanel().setVisibility(View.GONE);
        holder.getTxtStatus().setText(R.string.loading);
        holder.getTxtStatus().setVisibility(View.VISIBLE);
        ExecutorService service = Executors.newSingleThreadExecutor();

        Handler handler = new Handler(Looper.getMainLooper());

        service.execute(() -> {
            // Runs off the main thread; a null result is treated as a failure below.
            ActionResponseModel res = controller.respondtorequest(requestModel.getId(), accept);

            handler.post(() -> {
                if (context instanceof Activity) {
                    // Results are dropped if the screen is closing or the request is no longer
                    // in the list. Nothing is shown when the context is not an Activity.
                    int position = positionOf(requestModel);
                    if (!((Activity) context).isFinishing() && position != RecyclerView.NO_POSITION) {
                        if (res == null) {
                            // Rebinding the unchanged request brings the accept and reject buttons
                            // back so the user can try again.
                            notifyItemChanged(position);
                            Snackbar.make(((Activity) context).findViewById(android.R.id.content), context.getString(R.string.something_went_wrong), Snackbar.LENGTH_LONG).setActionTextColor(Color.RED).show();
                            return;
                        } else {
                            // On success the model is marked as answered, with the chosen outcome
                            // and the current time, so the rebind draws the answered layout; on
                            // failure the rebind restores the buttons. In both cases the server
                            // message then appears in an alert whose buttons only dismiss it.
                            if (res.isStatus()) {
                                requestModel.setDateresponded(System.currentTimeMillis());
                                requestModel.setIsapproved(accept);
                                requestModel.setIsattendedto(true);
                                notifyItemChanged(position);
                            } else {
                                notifyItemChanged(position);
                            }

                            UIUtils.showAlert(context, context.getString(R.string.requests), res.getMessage(), UIUtils.OPTION.OPTION_NEGATIVE, "", context.getString(R.string.close), new OnUIUtilsPositiveNegativePopupListener() {
                                @Override
                                public void onPositiveClick(boolean ischecked, PopupWindow container) {
                                    container.dismiss();
                                }

                                @Override
                                public void onNegativeClick(boolean ischecked, PopupWindow container) {
                                    container.dismiss();

                                }
                            });

                        }
                    }
                }
            });
        });
        // shutdown still lets the task submitted above run to completion, and afterwards the
        // executor's thread ends instead of staying idle.
        service.shutdown();
    }

    /**
     * Matches rows by reference, not by equals, and scans the whole list; header rows hold no
     * request and never match. Returns NO_POSITION once the request is no longer listed.
     */
    private int positionOf(RequestModel requestModel) {
        for (int i = 0; i < modelList.size(); i++) {
            if (modelList.get(i).getRequestModel() == requestModel) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    /**
     * One holder type serves both layouts; a lookup whose id is absent from the inflated layout
     * gives null, so onBindViewHolder touches only the views that belong to the row's type.
     */
    public static class RequestViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtHeader;
        private final TextView txtDetails;
        private final TextView txtStatus;
        private final TextView tvMonthBarrier;
        private final LinearLayout respondPanel;
        private final ImageView acceptRequest;
        private final ImageView rejectRequest;

        public RequestViewHolder(@NonNull View itemView) {
            super(itemView);
            txtHeader = itemView.findViewById(R.id.txt_header);
            txtDetails = itemView.findViewById(R.id.txt_details);
            txtStatus = itemView.findViewById(R.id.txt_status);
            tvMonthBarrier = itemView.findViewById(R.id.tv_txt);
            respondPanel = itemView.findViewById(R.id.action_buttons);
            acceptRequest = itemView.findViewById(R.id.button_accept_request);
            rejectRequest = itemView.findViewById(R.id.button_reject_request);
        }

        public TextView getTxtHeader() {
            return txtHeader;
        }

        public TextView getTxtDetails() {
            return txtDetails;
        }

        public TextView getTxtStatus() {
            return txtStatus;
        }

        public TextView getTvMonthBarrier() {
            return tvMonthBarrier;
        }

        public LinearLayout getRespondPanel() {
            return respondPanel;
        }

        public ImageView getAcceptRequest() {
            return acceptRequest;
        }

        public ImageView getRejectRequest() {
            return rejectRequest;
        }
    }

    /**
     * A row is either a request (requestModel set, isTimeLine false, timeline empty) or a month
     * header (requestModel null, isTimeLine true, timeline holding the header text).
     */
    private static class RequestViewModel {
        RequestModel requestModel;
        boolean isTimeLine;
        String timeline;

        public RequestViewModel(RequestModel requestModel, boolean isTimeLine, String timeline) {
            this.requestModel = requestModel;
            this.isTimeLine = isTimeLine;
            this.timeline = timeline;
        }

        public RequestModel getRequestModel() {
            return requestModel;
        }

        public boolean isTimeLine() {
            return isTimeLine;
        }

        public String getTimeline() {
            return timeline;
        }
    }
}

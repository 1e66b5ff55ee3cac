/*
 * A RecyclerView adapter that shows one chat conversation, choosing a row layout for each message
 * by whether the current user sent it and by its type string, then filling the row from offline
 * copies held by the issues, session and prescription controllers. When no offline copy exists,
 * the row is filled by a background load whose result is posted back to the main thread and
 * dropped if the hosting Activity is finishing. The adapter shares its message list with the
 * caller and adds day separator entries to it through updateTimeline, which runs on construction,
 * on addItem and on updatedata. Clicks, read receipts and upload retries are passed to the
 * OnSessionChatEventsHandler.
 */
package com.jalteno.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.controllers.IssuesController;
import com.jalteno.controllers.PrescriptionController;
import com.jalteno.controllers.SessionController;
import com.jalteno.interfaces.OnSessionChatEventsHandler;
import com.jalteno.interfaces.OnUIUtilsPositiveNegativePopupListener;
import com.jalteno.models.InfectionModel;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.IssueUploadProgressStateModel;
import com.jalteno.models.PrescriptionModel;
import com.jalteno.models.SessionMessageModel;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.DateUtils;
import com.jalteno.utils.UIUtils;
import com.jalteno.views2.ImagePreview;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SessionChatDataAdapter2 extends RecyclerView.Adapter<SessionChatDataAdapter2.chatViewHolder> {
    /**
     * The constructor and updatedata store the caller's list itself, not a copy, so the day
     * separators that updateTimeline inserts also appear in the caller's list, and every adapter
     * position counts those separators.
     */
    private List<SessionMessageModel> sessionmessages;
    private Context context;
    private IssuesController issuescontroller;
    private final int MY_CHAT = 0, OTHER_CHAT = 1;
    /**
     * The three controllers are built in the constructor from the same context and current user,
     * and are then used from both the main thread and background threads.
     */
    private SessionController sessionController;
    private PrescriptionController prescriptionController;
    /**
     * Receives invoice and prescription clicks, upload retries and read receipts, and is called
     * without a null check, so a listener must be supplied.
     */
    private OnSessionChatEventsHandler sessionEventsListener;

    public SessionChatDataAdapter2(Context context, List<SessionMessageModel> sessionmessages, OnSessionChatEventsHandler sessionEventsListener, UserModel currentuser) {
        this.context = context;
        this.sessionmessages = sessionmessages;
        // Separators are added before the adapter has any observers, so updateTimeline is told not
        // to send insert notifications here.
        updateTimeline(false);
        issuescontroller = new IssuesController(context, currentuser);
        sessionController = new SessionController(context, currentuser);
        this.prescriptionController = new PrescriptionController(context, currentuser);
        this.sessionEventsListener = sessionEventsListener;
    }


    /**
     * Appends the message, then lets updateTimeline(true) add a separator in front of it when its
     * day differs from the day of the message before it. For example, if the last item is from
     * yesterday and the new one is from today, a today separator goes in at the new item's index
     * and the new item moves down one place.
     */
    public void addItem(SessionMessageModel item) {
        sessionmessages.add(item);
        notifyItemInserted(sessionmessages.size() - 1);
        updateTimeline(true);
    }

    /**
     * Returns false when the message is already listed, matched by id or by a case-insensitive
     * guid, and only refreshes that row, so the existing list object stays in place and the
     * argument is not stored. Returns true after appending an unknown message through addItem. The
     * index counts separators, so it equals the adapter position.
     */
    public boolean updatemessage(SessionMessageModel item) {
        int index = 0;
        for (SessionMessageModel msg : sessionmessages) {
            if (msg.getId() == item.getId() || msg.getGuid().equalsIgnoreCase(item.getGuid())) {
                notifyItemChanged(index);
                return false;
            }
            index++;
        }
        addItem(item);
        return true;
    }

    /**
     * Used to mark a message as sent: the matching item gets the new datesent, and its row rebinds
     * with the sent icon because onBindViewHolder checks for a non-null, non-zero datesent. Items
     * with a null guid are skipped, and if nothing matches, nothing changes.
     */
    public void updateitem(String guid, long datesent) {
        int index = 0;
        for (SessionMessageModel item : sessionmessages) {
            if (item.getGuid() != null && item.getGuid().equalsIgnoreCase(guid)) {
                item.datesent = datesent;
                notifyItemChanged(index);
                return;
            }
            index++;
        }
    }

    /**
     * Rows after the removed one are refreshed as well, because their positions and therefore
     * their view types have shifted. Separators around the removed message stay in the list.
     */
    public void removeItem(int position) {
        sessionmessages.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, sessionmessages.size());
    }

    /**
     * The second argument is the view type, and getItemViewType returns the position as the type,
     * so this reads the message at that index to choose the layout.
     */
    @Override
    public chatViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        SessionMessageModel chatmessage = sessionmessages.get(position);
        View view;
        // Layout rule for own messages: infection, invoice and prescription each have a row of
        // their own; vidcall and timeline use the layouts shared with other messages; every other
        // type, including normal, uses the plain own-message row. Matching ignores case.
        if (chatmessage.ismine) {
            view = chatmessage.type_value.equalsIgnoreCase("infection") ?
                    LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_chat_issue_row, viewGroup, false)
                    : chatmessage.type_value.equalsIgnoreCase("invoice") ?
                    LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_chat_invoice_row, viewGroup, false)
                    : chatmessage.type_value.equalsIgnoreCase("prescription") ?
                    LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_chat_prescription_row2, viewGroup, false)
                    : (chatmessage.type_value.equalsIgnoreCase("vidcall") ? LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vid_call_chat, viewGroup, false) :
                    (chatmessage.getType_value().equalsIgnoreCase("timeline") ? LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.time_line_indicator, viewGroup, false)
                            : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_chat_row, viewGroup, false)));
        } else {
            // Other people's messages follow the same rule, with one more type: sysmsg gets the
            // system message layout, while an own sysmsg falls through to the plain row.
            view = chatmessage.type_value.equalsIgnoreCase("infection") ?
                    LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.other_chat_issue_row, viewGroup, false)
                    : (chatmessage.type_value.equalsIgnoreCase("invoice") ? LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.other_chat_invoice_row, viewGroup, false) :
                    (chatmessage.type_value.equalsIgnoreCase("prescription") ? LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.other_chat_prescription_row2, viewGroup, false) :
                            (chatmessage.type_value.equalsIgnoreCase("vidcall") ? LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vid_call_chat, viewGroup, false) :
                                    (chatmessage.type_value.equalsIgnoreCase("sysmsg") ? LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.system_message_inchat, viewGroup, false) :
                                            (chatmessage.getType_value().equalsIgnoreCase("timeline") ? LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.time_line_indicator, viewGroup, false)
                                                    : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.other_chat_row, viewGroup, false))))));
        }
        // The holder looks up every known id in every layout, so fields for views the chosen
        // layout lacks stay null. The bind code must touch only the views that belong to the
        // message type.
        return new chatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(chatViewHolder holder, int position) {
        try {
            // The message is read at the holder's current adapter position rather than at the
            // position argument.
            SessionMessageModel messageModel = sessionmessages.get(holder.getAdapterPosition());
            // A separator row shows only its label, and the early return keeps the status icon and
            // date stamp logic away from it.
            if (messageModel.getType_value().equalsIgnoreCase("timeline")) {
                holder.tv_timeline_indicator.setText(messageModel.getMsg());
                return;
            }

            if (messageModel.ismine) {
                if (messageModel.type_value.equalsIgnoreCase("invoice")) {
                    // The invoice is looked up by server id first and then by the message guid. A
                    // remote fetch happens only when both offline lookups fail.
                    InvoiceModel invoice = sessionController.getofflineinvoice(messageModel.invoiceid);
                    if (invoice == null) {
                        invoice = sessionController.getofflineinvoice(messageModel.getGuid());
                    }
                    if (invoice != null) {
                        invoice.getInvid();
                        // Builds a two-line label, for example currency USD and total 1234.5 give
                        // "Total: USD 1,234.50", then a terms line. The terms value
                        // auto_consult_invoice is replaced by the localized consult invoice
                        // string, and other terms are shown as they are. Own invoices show the
                        // total without any service fee.
                        String title = String.format("Total: %s %s\nTerms: %s", invoice.currency, (new DecimalFormat("#,##0.00")).format(invoice.getTotal()), invoice.terms != null && invoice.terms.equals("auto_consult_invoice") ? context.getString(R.string.consult_invoice) : invoice.terms);
                        holder.tv_my_invoice_text.setText(title);
                        if (invoice.ispaid) {
                            holder.tv_my_invoice_paystatus.setText(context.getString(R.string.invoice_paid));
                            holder.tv_my_invoice_paystatus.setTextColor(Color.GREEN);
                        } else {
                            holder.tv_my_invoice_paystatus.setText(context.getString(R.string.invoice_not_paid));
                            holder.tv_my_invoice_paystatus.setTextColor(Color.RED);
                        }

                        // An invoice created locally that has not finished uploading shows its
                        // upload progress out of 100 and gets no click listener, so it cannot be
                        // opened until a later bind finds it uploaded.
                        if (invoice.getislocal() && !invoice.getissuccessful()) {
                            holder.progress_uploading_my_invoice.setVisibility(View.VISIBLE);
                            holder.progress_uploading_my_invoice.setMax(100);
                            holder.progress_uploading_my_invoice.setProgress(invoice.getProgress());
                        } else {
                            holder.progressBar_my_invoice.setVisibility(View.GONE);
                            holder.progress_uploading_my_invoice.setVisibility(View.GONE);
                            // An effectively final copy is needed because the anonymous listener
                            // cannot capture the reassigned invoice variable.
                            InvoiceModel finalInvoice = invoice;
                            holder.my_chat_invoice_panel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The position is read when the click happens, not when the
                                    // row was bound.
                                    sessionEventsListener.onInvoiceItemClicked(finalInvoice, holder.getAdapterPosition());
                                }
                            });
                        }
                    } else {
                        // No offline invoice exists, so it is fetched in the background. conv_uid
                        // is converted through its string form, so a non-numeric value throws
                        // NumberFormatException, which the catch at the end of this method
                        // absorbs, leaving the row unfilled.
                        loadInvoice(
                                context, holder.tv_my_invoice_text, holder.progressBar_my_invoice
                                , messageModel.invoiceid, Integer.parseInt(messageModel.conv_uid.toString()), holder.my_chat_invoice_panel
                                , holder.tv_my_invoice_paystatus, holder.getAdapterPosition()
                        );
                    }
                }

                // Prescription to be loaded
                else if (messageModel.type_value.equalsIgnoreCase("prescription")) {
                    // Without a prescription id nothing can be loaded, so a tap only opens an
                    // alert with a single close option, and either callback dismisses the popup.
                    if (messageModel.getPrescriptionId() == null) {
                        holder.chatPrescriptionPanel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UIUtils.showAlert(context, context.getString(R.string.important_info), context.getString(R.string.we_cant_retrieve_prescription), UIUtils.OPTION.OPTION_NEGATIVE, "", context.getString(R.string.close),
                                        new OnUIUtilsPositiveNegativePopupListener() {
                                            @Override
                                            public void onPositiveClick(boolean dontShowAlert, PopupWindow popupWindow) {
                                                popupWindow.dismiss();
                                            }

                                            @Override
                                            public void onNegativeClick(boolean dontShowAlert, PopupWindow popupWindow) {
                                                popupWindow.dismiss();
                                            }
                                        }
                                );
                            }
                        });
                    } else {
                        loadPrescription(messageModel.getPrescriptionId(), holder);
                    }
                } else if (messageModel.type_value.equalsIgnoreCase("infection")) {
                    // The infection is looked up by infection id first and then by message guid.
                    InfectionModel issue = issuescontroller.getofflineinfection(messageModel.getInfectionid());
                    if (issue == null) {
                        issue = issuescontroller.getofflineinfection(messageModel.getGuid());
                    }
                    if (issue != null) {
                        // Only a locally created, unfinished, non-auto issue goes through the
                        // upload state display. Failed shows a shaking retry button, uploaded
                        // hides the progress views, and any other state shows the upload progress.
                        if (messageModel.getIslocal() && !issue.isSuccessfull() && !issue.isauto()) {
                            if (issue.getstate() == IssueUploadProgressStateModel.FAILED_UPLOAD_PROGRESS_STATE) {
                                holder.button_retry.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
                                holder.button_retry.setVisibility(View.VISIBLE);
                                holder.progress_uploading_my_issue_message.setVisibility(View.GONE);
                                SessionMessageModel msg = messageModel;
                                // Retry hides the button and hands the message to the listener. It
                                // then shows the progress bar at 10 of 100 so the row shows
                                // activity before the next progress update arrives.
                                holder.button_retry.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        holder.button_retry.setVisibility(View.GONE);
                                        sessionEventsListener.retryupload(msg);
                                        holder.progress_uploading_my_issue_message.setVisibility(View.VISIBLE);
                                        holder.progress_uploading_my_issue_message.setProgress(10);
                                        holder.progress_uploading_my_issue_message.setMax(100);
                                    }
                                });
                            } else if (issue.getstate() == IssueUploadProgressStateModel.UPLOADED_PROGRESS_STATE) {
                                holder.progress_loading_my_issue_message.setVisibility(View.GONE);
                                holder.progress_uploading_my_issue_message.setVisibility(View.GONE);
                                // An uploaded issue opens the preview only after the message has a
                                // sent date; until then the panel gets no click listener in this
                                // branch.
                                if (messageModel.getDatesent() != null) {
                                    InfectionModel i = issue;
                                    SessionMessageModel msg = messageModel;
                                    holder.my_chat_issue_panel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(context, ImagePreview.class);
                                            intent.putExtra("id", i.getInfectionid());
                                            intent.putExtra("user_id", msg.getConv_uid());
                                            intent.putExtra("ismine", msg.ismine);
                                            context.startActivity(intent);
                                        }
                                    });
                                }
                            } else {
                                // While an upload is in progress, the retry button fades out and
                                // the progress bar fades in, showing the issue's current progress
                                // out of 100.
                                holder.button_retry.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                                holder.button_retry.setVisibility(View.GONE);
                                holder.progress_uploading_my_issue_message.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                                holder.progress_uploading_my_issue_message.setVisibility(View.VISIBLE);
                                holder.progress_uploading_my_issue_message.setProgress(issue.getProgress());
                                holder.progress_uploading_my_issue_message.setMax(100);
                            }
                        } else {
                            // Covers issues that uploaded successfully, were not created locally,
                            // or are auto issues. All progress views and the retry button are
                            // hidden, and a tap opens ImagePreview with the infection id, the
                            // conversation user id and the ismine flag.
                            holder.button_retry.setVisibility(View.GONE);
                            holder.progress_loading_my_issue_message.setVisibility(View.GONE);
                            holder.progress_uploading_my_issue_message.setVisibility(View.GONE);
                            InfectionModel i = issue;
                            SessionMessageModel msg = messageModel;
                            holder.my_chat_issue_panel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, ImagePreview.class);
                                    intent.putExtra("id", i.getInfectionid());
                                    intent.putExtra("user_id", msg.getConv_uid());
                                    intent.putExtra("ismine", msg.ismine);
                                    context.startActivity(intent);
                                }
                            });
                        }
                        holder.tv_my_issue_message.setText(issue.getMessage());
                    } else {
                        // With no offline copy, the loading spinner is shown and
                        // issue_downloadTask fills the text and click handler once the server
                        // returns the issue.
                        holder.progress_loading_my_issue_message.setVisibility(View.VISIBLE);
                        new issue_downloadTask(messageModel, holder.issue_my_gallery_chat_preview, holder.tv_my_issue_message, holder.progress_loading_my_issue_message, holder.my_chat_issue_panel).execute();
                    }
                } else if (messageModel.type_value.equalsIgnoreCase("vidcall")) {
                    // The video call row reuses the tv_timeline_indicator id. Its text is the
                    // outgoing format filled with the formatted date (datesent, or dateadded when
                    // that is null) and the call response, or an empty string when there is no
                    // response.
                    holder.tv_timeline_indicator.setText(String.format(context.getString(R.string.videocall_message_outgoing_format), String.format(context.getString(R.string.date_format), DateUtils.getTimeStampFormatDate(messageModel.getDatesent() != null ? messageModel.getDatesent() : messageModel.getDateadded())), messageModel.getVidcall().getResp() != null ? messageModel.getVidcall().getResp() : ""));
                } else if (messageModel.type_value.equalsIgnoreCase("normal")) {
                    holder.tv_my_chat.setText(messageModel.msg);
                }
                // The status icon shows sent only when datesent is set and non-zero, so a zero
                // value from a pending message still shows the sending icon. Video call rows have
                // no status icon to update.
                if (!messageModel.type_value.equalsIgnoreCase("vidcall")) {
                    if (messageModel.datesent != null && messageModel.datesent != 0) {
                        holder.img_msg_status.setImageResource(R.drawable.icon_sent);
                    } else {
                        holder.img_msg_status.setImageResource(R.drawable.ic_sending);
                    }
                }
                // tv_date_stamp exists only in some layouts, hence the null check. The time shown
                // is datesent when present, otherwise dateadded.
                if (holder.tv_date_stamp != null) {
                    holder.tv_date_stamp.setText(String.format(context.getString(R.string.date_format), DateUtils.getTimeStampFormatDate(messageModel.getDatesent() != null ? messageModel.getDatesent() : messageModel.getDateadded())));
                }
            }

            else {
                // The read receipt request is made on every bind while isread() is false, so rows
                // that scroll back into view call the listener again unless the message's read
                // flag is updated.
                if (!messageModel.isread()) {
                    sessionEventsListener.sendReadReciept(messageModel);
                }
                if (messageModel.type_value.equalsIgnoreCase("invoice")) {
                    // Incoming invoices are looked up only by invoice id, with no guid fallback.
                    InvoiceModel invoice = sessionController.getofflineinvoice(messageModel.invoiceid);
                    if (invoice != null) {
                        // For patients, the service fee is added to the total: a total of 100 with
                        // a fee of 5 shows as 105.00, while a doctor, or an invoice with no fee,
                        // shows 100.00.
                        String title = String.format("Total: %s %s\nTerms: %s", invoice.currency, (new DecimalFormat("#,##0.00")).format(invoice.getTotal() + (invoice.getServicefee() != null
                                && !sessionController.isdoctor() ? invoice.getServicefee().doubleValue() : 0)), invoice.terms != null && invoice.terms.equals("auto_consult_invoice") ? context.getString(R.string.consult_invoice) : invoice.terms);
                        holder.tv_other_invoice_text.setText(title);
                        if (invoice.ispaid) {
                            holder.tv_other_invoice_paystatus.setText(context.getString(R.string.invoice_paid));
                            holder.tv_other_invoice_paystatus.setTextColor(Color.GREEN);
                        } else {
                            holder.tv_other_invoice_paystatus.setText(context.getString(R.string.invoice_not_paid));
                            holder.tv_other_invoice_paystatus.setTextColor(Color.RED);
                        }
                        holder.progressBar_other_invoice.setVisibility(View.GONE);
                        holder.other_chat_invoice_panel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sessionEventsListener.onInvoiceItemClicked(invoice, holder.getAdapterPosition());
                            }
                        });
                    } else {
                        loadInvoice(
                                context, holder.tv_other_invoice_text, holder.progressBar_other_invoice
                                , messageModel.invoiceid, Integer.parseInt(messageModel.conv_uid.toString()), holder.other_chat_invoice_panel
                                , holder.tv_other_invoice_paystatus, holder.getAdapterPosition()
                        );
                    }
                } else if (messageModel.type_value.equalsIgnoreCase("infection")) {
                    // Incoming issues are looked up only by infection id. A miss starts
                    // issue_downloadTask, which leaves the spinner at its layout default.
                    InfectionModel i = issuescontroller.getofflineinfection(messageModel.infectionid);
                    if (i != null) {

                        holder.progress_loading_other_issue_message.setVisibility(View.GONE);
                        holder.tv_other_issue_message.setText(i.message);
                        SessionMessageModel msg = messageModel;
                        holder.other_chat_issue_panel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ImagePreview.class);
                                intent.putExtra("id", i.infectionid);
                                intent.putExtra("user_id", msg.conv_uid);
                                intent.putExtra("ismine", msg.ismine);
                                context.startActivity(intent);
                            }
                        });
                    } else {
                        new issue_downloadTask(messageModel, holder.issue_other_gallery_chat_preview, holder.tv_other_issue_message, holder.progress_loading_other_issue_message, holder.other_chat_issue_panel).execute();
                    }
                } else if (messageModel.type_value.equalsIgnoreCase("vidcall")) {
                    holder.tv_timeline_indicator.setText(String.format(context.getString(R.string.videocall_message_incoming_format), String.format(context.getString(R.string.date_format), DateUtils.getTimeStampFormatDate(messageModel.getDatesent() != null ? messageModel.getDatesent() : messageModel.getDateadded())), messageModel.getVidcall().getResp() != null ? messageModel.getVidcall().getResp() : ""));
                } else if (messageModel.type_value.equalsIgnoreCase("prescription")) {
                    if (messageModel.getPrescriptionId() == null) {
                        holder.chatPrescriptionPanel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UIUtils.showAlert(context, context.getString(R.string.important_info), context.getString(R.string.we_cant_retrieve_prescription), UIUtils.OPTION.OPTION_NEGATIVE, "", context.getString(R.string.close),
                                        new OnUIUtilsPositiveNegativePopupListener() {
                                            @Override
                                            public void onPositiveClick(boolean dontShowAlert, PopupWindow popupWindow) {
                                                popupWindow.dismiss();
                                            }

                                            @Override
                                            public void onNegativeClick(boolean dontShowAlert, PopupWindow popupWindow) {
                                                popupWindow.dismiss();
                                            }
                                        }
                                );
                            }
                        });
                    } else {
                        loadPrescription(messageModel.getPrescriptionId(), holder);
                    }
                } else if (messageModel.type_value.equalsIgnoreCase("sysmsg")) {
                    // System messages carry a key in their text. The two known keys become
                    // localized sentences built from the other participant's name, with "Dr. "
                    // placed before the name on suspension notices when the thread reports a
                    // doctor. Any other text is shown as it is.
                    SessionThreadModel thread = sessionController.getsessionthread(messageModel.getConv_uid());
                    if (messageModel.getMsg().equalsIgnoreCase("consultation_fee_paid")) {
                        holder.tv_system_message.setText(String.format(context.getString(sessionController.isdoctor() ? R.string.consult_fee_paid_doctor : R.string.consult_fee_paid_patient), thread.getOtherUserFirstName(), thread.getOtherUserLastname()));
                    } else if (messageModel.getMsg().equalsIgnoreCase("account_suspended")) {
                        holder.tv_system_message.setText(String.format(context.getString(R.string.this_account_is_currently_suspended), thread.isdoctor() ? "Dr. " : "", thread.getOtherUserFirstName(), thread.getOtherUserLastname()));
                    } else {
                        holder.tv_system_message.setText(messageModel.getMsg());
                    }
                } else if (messageModel.type_value.equalsIgnoreCase("normal")) {
                    holder.tv_other_chat.setText(messageModel.msg);
                }
                if (holder.tv_date_stamp != null) {
                    holder.tv_date_stamp.setText(String.format(context.getString(R.string.date_format), DateUtils.getTimeStampFormatDate(messageModel.getDatesent() != null ? messageModel.getDatesent() : messageModel.getDateadded())));
                }
            }
        } catch (Exception ex) {
            // Any exception while binding, such as a missing view for the type or a null thread,
            // is printed, and the row stays partly bound instead of crashing the list.
            ex.printStackTrace();
        }
    }

    // Shows the locally stored prescription first, then refreshes it from the server
    private void loadPrescription(Long prescriptionId, chatViewHolder holder) {
        // The spinner is shown at once; each load below runs on its own single-thread executor,
        // and shutdown() after execute still lets the submitted task finish.
        holder.loadPrescription.setVisibility(View.VISIBLE);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            PrescriptionModel prescriptionModel = prescriptionController.getOfflinePrescription(prescriptionId);
            handler.post(() -> {
                // Results arrive on the main looper, and they are dropped when the hosting
                // Activity is finishing, so no listener is attached to views that are about to go
                // away.
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                if (prescriptionModel != null) {
                    holder.loadPrescription.setVisibility(View.GONE);
                    holder.chatPrescriptionPanel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sessionEventsListener.onPrescriptionOpened(prescriptionModel);
                        }
                    });
                }
                // call online fetch
                loadPrescriptionOnline(prescriptionId, holder, (prescriptionModel != null));
            });
        });
        executorService.shutdown();
    }

    // Fetches the prescription from the server; offers a retry when no offline copy was found
    private void loadPrescriptionOnline(Long prescriptionId, chatViewHolder holder, boolean isOfflineFound) {
        // The spinner is shown again only when there is no offline copy, so a row already showing
        // the offline prescription does not flash a spinner.
        if (!isOfflineFound) {
            holder.loadPrescription.setVisibility(View.VISIBLE);
        }
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            PrescriptionModel prescriptionModel = prescriptionController.getOnlinePrescription(prescriptionId);
            handler.post(() -> {
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                holder.loadPrescription.setVisibility(View.GONE);
                if (prescriptionModel != null) {
                    holder.loadPrescription.setVisibility(View.GONE);
                    // A successful online fetch replaces the click handler, so later taps open the
                    // fresh server copy instead of the offline one.
                    holder.chatPrescriptionPanel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sessionEventsListener.onPrescriptionOpened(prescriptionModel);
                        }
                    });
                } else {
                    // failed to load from online
                    if (!isOfflineFound) {
                        // After a failed fetch with no offline copy, the row shows tap to retry,
                        // and a tap calls this method again with the same id and holder.
                        holder.loadMessage.setText(R.string.tap_to_retry);
                        holder.chatPrescriptionPanel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadPrescriptionOnline(prescriptionId, holder, false);
                            }
                        });
                    }
                }
            });
        });
        executorService.shutdown();
    }

    /**
     * The context parameter hides the field of the same name, and position is the adapter position
     * captured at bind time and passed to the listener as it is. All results are written into the
     * views passed in.
     */
    private void loadInvoice(Context context, TextView description, ProgressBar progressBar, Long invoiceid, int conversationid, RelativeLayout panel, TextView pay_status, int position) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            // Runs off the main thread and asks the session controller for the invoice by id and
            // conversation id. A null result counts as a failed download.
            InvoiceModel invoice = sessionController.getinvoice(invoiceid, conversationid);
            handler.post(() -> {
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                if (invoice != null) {
                    // Uses the same label and service fee rule as incoming invoices, so an own
                    // invoice fetched here also includes the fee for a patient, unlike an own
                    // invoice found offline.
                    String title = String.format("Total: %s %s\nTerms: %s", invoice.currency, (new DecimalFormat("#,##0.00"))
                            .format((invoice.getTotal() + (invoice.getServicefee() != null && !sessionController.isdoctor() ? invoice.getServicefee().doubleValue() : 0))),
                            invoice.terms != null && invoice.terms.equals("auto_consult_invoice") ? context.getString(R.string.consult_invoice) : invoice.terms);
                    description.setText(title);
                    if (invoice.ispaid) {
                        pay_status.setText(context.getString(R.string.invoice_paid));
                        pay_status.setTextColor(Color.GREEN);
                    } else {
                        pay_status.setText(context.getString(R.string.invoice_not_paid));
                        pay_status.setTextColor(Color.RED);
                    }
                    progressBar.setVisibility(View.GONE);
                    panel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sessionEventsListener.onInvoiceItemClicked(invoice, position);
                        }
                    });
                } else {
                    // On failure the label shows the download failed prompt, and a tap repeats the
                    // whole load with the same arguments.
                    description.setText(context.getString(R.string.prompt_invoice_download_failed));
                    panel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadInvoice(
                                    context, description, progressBar,
                                    invoiceid, conversationid, panel, pay_status, position);
                        }
                    });
                    progressBar.setVisibility(View.GONE);
                }
            });
        });
        executorService.shutdown();
    }

    // Inserts day separator items between messages sent on different days
    private void updateTimeline(boolean onlyAdd) {
        // Scans from the newest item backwards and stops at the first separator found, so only
        // messages after the last separator are checked. This makes repeat calls from addItem
        // cheap and keeps them from adding duplicate separators.
        for (int i = sessionmessages.size() - 1; i >= 0; i--) {
            SessionMessageModel messageModel = sessionmessages.get(i);
            // A message is dated by datesent, or by dateadded when datesent is null. The separator
            // label below uses the later message's date, so each separator heads the day of the
            // messages that follow it.
            Long timestamp = (messageModel.getDatesent() != null ? messageModel.getDatesent() : messageModel.getDateadded());
            if (messageModel.getType_value().equalsIgnoreCase("timeline")) {
                break;
            }
            SessionMessageModel previous;
            Long previousstamp;

            // For the first item there is no earlier message, so it is compared with the current
            // time. The top message gets a separator only when it is not from today, and previous
            // then points at that message itself.
            if ((i - 1) >= 0) {
                previous = sessionmessages.get((i - 1));
                previousstamp = (previous.getDatesent() != null ? previous.getDatesent() : previous.getDateadded());
            } else {
                previousstamp = System.currentTimeMillis();
                previous = sessionmessages.get(0);
            }

            // Example: with items [A1, A2, B1] from day A, day A and day B, index 2 gets a B
            // separator, giving [A1, A2, sepB, B1]. Index 1 matches A1's day, and index 0 gets an
            // A separator when A is not today, giving [sepA, A1, A2, sepB, B1].
            if (!DateUtils.isSameDay(previousstamp, timestamp)) {
                // A separator is not added when one already sits just before the message.
                if (!previous.getType_value().equalsIgnoreCase("timeline")) {

                    Date date = new Date(timestamp);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.get(Calendar.DAY_OF_YEAR);
                    String displaytimeline;

                    Calendar today = Calendar.getInstance();
                    today.setTime(new Date(System.currentTimeMillis()));
                    Calendar yesterday = (Calendar) today.clone();
                    yesterday.add(Calendar.DAY_OF_YEAR, -1);

                    // The label compares the year and day-of-year fields. Today's date gives today,
                    // the day before gives yesterday, and anything else is formatted as a date.
                    if (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                        displaytimeline = context.getString(R.string.today);
                    } else if (yesterday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                        displaytimeline = context.getString(R.string.yesterday);
                    } else {
                        // Older days use the default locale and time zone, with a four-digit year,
                        // a month without padding and a two-digit day.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-dd");
                        displaytimeline = format.format(date);
                    }

                    // The separator is a message object whose text is the label and whose type is
                    // timeline. That type is what onCreateViewHolder, onBindViewHolder and the
                    // stop check above look for. It gets a fresh random UUID so the guid matching
                    // in updatemessage and updateitem does not confuse it with a real message.
                    SessionMessageModel indicator = new SessionMessageModel(
                            -1,
                            displaytimeline,
                            null,
                            System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            null,
                            UUID.randomUUID().toString(),
                            null,
                            "timeline",
                            null,
                            messageModel.getThreadid(),
                            null, null, 0, 0, 5, "timeline",
                            messageModel.getConv_uid(),
                            messageModel.getConv_username(),
                            1,
                            null,
                            1
                    );
                    // The separator goes in at index i, in front of the message being checked. The
                    // earlier message stays at i - 1, so the backward scan continues unchanged.
                    sessionmessages.add(i, indicator);
                    if (onlyAdd) {
                        // Only addItem asks for a notification here. The constructor has no
                        // observers yet, and updatedata notifies the whole data set afterwards.
                        notifyItemInserted(i);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count includes separator entries, since they are stored in the same list as real
        // messages.
        return sessionmessages.size();
    }

    /**
     * Takes the new list as it is and adds separators to it without notifying each insert. The
     * single data-set change afterwards covers both the new list and those inserts.
     */
    public void updatedata(List<SessionMessageModel> newmessages) {
        this.sessionmessages = newmessages;
        updateTimeline(false);
        notifyDataSetChanged();
    }

    // Every position is its own view type so onCreateViewHolder can pick the layout from the message at that position
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Fetches an incoming or own issue from the server through the issues controller on a
     * background thread. It then fills the given text view and panel on the main thread, unless
     * the hosting Activity is finishing.
     */
    public class issue_downloadTask extends AsyncTask<Void, Void, InfectionModel> {

        private SessionMessageModel msg;
        private ImageView imageView;
        private TextView tv_message;
        private ProgressBar progressBar;
        private RelativeLayout panel;

        public issue_downloadTask(SessionMessageModel msg, ImageView imageView, TextView tv_message, ProgressBar progressBar, RelativeLayout panel) {
            this.msg = msg;
            this.imageView = imageView;
            this.tv_message = tv_message;
            this.progressBar = progressBar;
            this.panel = panel;
        }

        @Override
        protected InfectionModel doInBackground(Void... voids) {
            // The fetch uses only the message's infection id and never its guid.
            return issuescontroller.getinfection(msg.infectionid);
        }

        @Override
        protected void onPostExecute(InfectionModel issue) {
            if ((context instanceof Activity && (((Activity) context).isFinishing()))) {
                return;
            }
            // A null result changes nothing, so the loading spinner stays visible and the panel
            // has no click handler.
            if (issue != null) {
                progressBar.setVisibility(View.GONE);
                tv_message.setText(issue.getMessage());
                panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ImagePreview.class);
                        // The preview intent carries the ids from the message, not from the
                        // downloaded issue, under the same extra keys as the other preview
                        // launches.
                        intent.putExtra("id", msg.infectionid);
                        intent.putExtra("user_id", msg.conv_uid);
                        intent.putExtra("ismine", msg.ismine);
                        context.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * One holder type serves every layout: the constructor looks up all known ids, and
     * findViewById returns null for any the inflated layout does not contain.
     */
    public class chatViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_my_chat, tv_other_chat, tv_other_issue_message, tv_my_issue_message, tv_my_invoice_text, tv_other_invoice_text, tv_my_invoice_paystatus, tv_other_invoice_paystatus, tv_date_stamp, tv_timeline_indicator, button_retry, loadMessage, tv_system_message;
        private ImageView img_msg_status, issue_other_gallery_chat_preview, issue_my_gallery_chat_preview;
        private ProgressBar progress_loading_other_issue_message, progress_loading_my_issue_message,
                progressBar_my_invoice, progress_uploading_my_issue_message, progress_uploading_my_invoice, progressBar_other_invoice,
                loadPrescription;
        private RelativeLayout my_chat_issue_panel, other_chat_issue_panel, my_chat_invoice_panel, other_chat_invoice_panel, chatPrescriptionPanel;

        public chatViewHolder(View view) {
            super(view);
            tv_my_chat = view.findViewById(R.id.tv_my_message);
            img_msg_status = view.findViewById(R.id.img_my_status);
            tv_other_chat = view.findViewById(R.id.tv_other_message);
            // Both gallery preview fields use the same image id, so in any layout that has it they
            // point to the same view.
            issue_other_gallery_chat_preview = view.findViewById(R.id.image);
            tv_other_issue_message = view.findViewById(R.id.tv_other_issue_message);
            progress_loading_other_issue_message = view.findViewById(R.id.progress_loading_other_issue_inchat);
            my_chat_issue_panel = view.findViewById(R.id.my_chat_issue_panel);
            other_chat_issue_panel = view.findViewById(R.id.other_chat_issue_panel);
            issue_my_gallery_chat_preview = view.findViewById(R.id.image);
            tv_my_issue_message = view.findViewById(R.id.tv_my_issue_message);
            // The retry view is a Button, which is a subclass of TextView and so fits the field's
            // type.
            button_retry = (Button) view.findViewById(R.id.button_retry);
            progress_loading_my_issue_message = view.findViewById(R.id.progress_loading_my_issue_inchat);
            progress_uploading_my_issue_message = view.findViewById(R.id.progress_upload);
            tv_my_invoice_text = view.findViewById(R.id.tv_my_chat_invoice_details);
            progressBar_my_invoice = view.findViewById(R.id.progress_loading_my_invoice_inchat);
            my_chat_invoice_panel = view.findViewById(R.id.my_chat_invoice_panel);
            tv_my_invoice_paystatus = view.findViewById(R.id.tv_my_invoice_paystatus);
            // The own-invoice upload bar and the issue upload bar share the progress_upload id, so
            // both fields refer to the same view in whichever layout defines it.
            progress_uploading_my_invoice = view.findViewById(R.id.progress_upload);
            tv_other_invoice_text = view.findViewById(R.id.tv_other_chat_invoice_details);
            tv_other_invoice_paystatus = view.findViewById(R.id.tv_other_invoice_paystatus);
            progressBar_other_invoice = view.findViewById(R.id.progress_loading_other_invoice_inchat);
            other_chat_invoice_panel = view.findViewById(R.id.other_chat_invoice_panel);
            tv_date_stamp = view.findViewById(R.id.tv_date_stamp);
            tv_timeline_indicator = view.findViewById(R.id.tv_timeline_indicator);
            chatPrescriptionPanel = view.findViewById(R.id.chat_prescription_panel);
            loadPrescription = view.findViewById(R.id.progress_load_prescription);
            loadMessage = view.findViewById(R.id.load_message);
            tv_system_message = view.findViewById(R.id.tv_system_message);
        }
    }
}

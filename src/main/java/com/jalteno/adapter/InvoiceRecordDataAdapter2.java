/*
 * Lists invoices grouped under month headers by flattening InvoiceModel records into view models,
 * each of which is either a header with text or an invoice. The constructor puts a header for the
 * first invoice's month at the top, then calls updateTimeline to insert headers wherever adjacent
 * invoices fall in different months. setModelList later merges invoices by id, appending unknown
 * ones and re-running updateTimeline. Binding chooses the month layout or the invoice card by the
 * header flag; for invoices it resolves the other party's name through SessionController and
 * formats the date, id, amount and paid state, and a click reports the invoice to the listener.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.controllers.SessionController;
import com.jalteno.interfaces.OnInvoiceRecordDataAdapter2Listener;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.DateUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InvoiceRecordDataAdapter2 extends RecyclerView.Adapter<InvoiceRecordDataAdapter2.InvoiceRecordViewHolder> {

    private Context context;
    private final UserModel currentUser;

    /**
     * Header and invoice entries in display order; indexes here are RecyclerView positions.
     */
    private List<InvoiceRecordViewModel> modelList;
    /**
     * Created from the adapter's context in the constructor and queried on each invoice bind for
     * the other party's session thread.
     */
    SessionController controller;
    /**
     * 1234.5 gives "1,234.50" and 0.5 gives "0.50". One instance is shared by all rows.
     */
    private static final DecimalFormat dFormart = new DecimalFormat("#,##0.00");

    private OnInvoiceRecordDataAdapter2Listener listener;

    /**
     * Values returned by getItemViewType and matched in onCreateViewHolder.
     */
    private static final int TIMELINE_VIEW = 1;
    private static final int INVOICE_RECORD_VIEW = 2;

    /**
     * A header has a null invoice, isTimeLine true and the month text. An invoice row has
     * isTimeLine false and empty text, so code that reads getInvoiceModel must check the flag
     * first.
     */
    private static class InvoiceRecordViewModel{
        InvoiceModel invoiceModel;
        boolean isTimeLine;
        String timeline;

        public InvoiceRecordViewModel(InvoiceModel invoiceModel, boolean isTimeLine, String timeline) {
            this.invoiceModel = invoiceModel;
            this.isTimeLine = isTimeLine;
            this.timeline = timeline;
        }

        public InvoiceModel getInvoiceModel() {
            return invoiceModel;
        }

        public boolean isTimeLine() {
            return isTimeLine;
        }

        public String getTimeline() {
            return timeline;
        }
    }

    /**
     * One holder type serves both layouts. findViewById returns null for views absent from the
     * inflated layout, so only the fields that belong to the matching layout can be used.
     */
    public static class InvoiceRecordViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTimeline;
        private final TextView tvDescription;
        private final TextView tvID;
        private final TextView tvStatus;
        private final TextView tvDate;
        private final TextView tvAmount;

        private final CardView container;

        public InvoiceRecordViewHolder(View itemView) {
            super(itemView);
            tvTimeline = itemView.findViewById(R.id.tv_txt);
            tvDescription = itemView.findViewById(R.id.txt_details);
            tvID = itemView.findViewById(R.id.txt_invoice_id);
            tvStatus = itemView.findViewById(R.id.txt_status);
            tvDate = itemView.findViewById(R.id.txt_date);
            tvAmount = itemView.findViewById(R.id.txt_amount);
            container = itemView.findViewById(R.id.cardContainer);
        }

        public CardView getContainer() {
            return container;
        }

        public TextView getTvTimeline() {
            return tvTimeline;
        }

        public TextView getTvDescription() {
            return tvDescription;
        }

        public TextView getTvID() {
            return tvID;
        }

        public TextView getTvStatus() {
            return tvStatus;
        }

        public TextView getTvDate() {
            return tvDate;
        }

        public TextView getTvAmount() {
            return tvAmount;
        }
    }

    // Walks back from the end and inserts a month header between invoices of different months,
    // stopping at the first existing header.
    private void updateTimeline(boolean isNewItem) {
        // Trace with two months A and B: from [header A, invoice A, invoice B], i = 2 differs in
        // month from i = 1, so a B header is inserted at 2; i then drops to 1, whose predecessor
        // is the top header, and the method returns.
        for (int i = modelList.size() - 1; i >= 0; i--) {
            InvoiceRecordViewModel currentViewModel = modelList.get(i);
            if (currentViewModel.isTimeLine()) {
                break;
            }
            Long currentDate = currentViewModel.getInvoiceModel().getInvoicedate();
            int previousIndex = i - 1;
            InvoiceRecordViewModel previousViewModel;
            Long previousDate;
            // Index 0 is reached here only when it is not a header; its date is then compared with
            // the current time.
            if (previousIndex >= 0) {
                previousViewModel = modelList.get(previousIndex);
                if (previousViewModel.isTimeLine()) {
                    // A header just above means this run of invoices is already grouped, so the
                    // whole walk ends, not just this step.
                    return;
                }
                previousDate = previousViewModel.getInvoiceModel().getInvoicedate();
            } else {
                previousDate = System.currentTimeMillis();
                previousViewModel = modelList.get(0);
            }

            if (!DateUtils.isSameMonth(previousDate, currentDate) && !previousViewModel.isTimeLine()) {
                Date invoiceDate = new Date(currentDate);
                // Full month name and four-digit year in the default locale, the same pattern
                // processList uses for the top header.
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
                Calendar cal = Calendar.getInstance();
                cal.setTime(invoiceDate);
                cal.get(Calendar.DAY_OF_YEAR);
                Calendar.getInstance().setTime(new Date(System.currentTimeMillis()));
                String timelineText = sdf.format(invoiceDate);

                InvoiceRecordViewModel dateHeaderModel = new InvoiceRecordViewModel(null, true, timelineText);
                // Inserting at i puts the header above the current invoice, and the walk continues
                // at i - 1, which still holds the previous invoice.
                modelList.add(i, dateHeaderModel);
                notifyItemInserted(i);
            }
        }
    }

    public InvoiceRecordDataAdapter2(List<InvoiceModel> modelList, Context context,
                                     UserModel currentUser, OnInvoiceRecordDataAdapter2Listener listener) {
        this.context = context;
        this.currentUser = currentUser;
        controller = new SessionController(context);
        this.listener = listener;
        processList(modelList);
    }

    /**
     * An empty input gives an empty list with no header, and updateTimeline then does nothing.
     * Otherwise the first invoice's month heads the list, and further headers go only where
     * adjacent invoices change month, so the input order decides the grouping.
     */
    private void processList(List<InvoiceModel> modelList) {

        // Replaced without a notification, since this runs from the constructor before any rows
        // exist.
        this.modelList = new ArrayList<>();
        String timelineText = "";

        if(modelList.size() > 0){
            Date invoiceDate;
            invoiceDate = new Date(modelList.get(0).getInvoicedate());
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
            timelineText = sdf.format(invoiceDate);

            InvoiceRecordViewModel dateHeaderModel = new InvoiceRecordViewModel(null, true, timelineText);
            this.modelList.add(dateHeaderModel);
        }

        for(InvoiceModel model : modelList){
            InvoiceRecordViewModel viewModel = new InvoiceRecordViewModel(model, false, "");
            this.modelList.add(viewModel);
        }

        updateTimeline(false);
    }

    /**
     * Merges rather than replaces. Each incoming invoice whose id matches an existing invoice row
     * overwrites that row and is passed as the change payload; an unmatched invoice is appended
     * and the headers are recomputed. Header rows are skipped by the null check. If the same id
     * appears twice in the input, the first copy is appended and the second overwrites it.
     */
    public void setModelList(List<InvoiceModel> modelList) {
        for(InvoiceModel newInvoice : modelList){
            InvoiceRecordViewModel newInvoiceViewModel = new InvoiceRecordViewModel(newInvoice, false, "");
            boolean exists = false;
            for(int i = 0; i < this.modelList.size(); i++){
                InvoiceRecordViewModel oldInvoiceViewModel = this.modelList.get(i);
                InvoiceModel oldInvoice = oldInvoiceViewModel.getInvoiceModel();
                // Ids are compared with equals, so an existing invoice's id must not be null.
                if(oldInvoice != null && oldInvoice.getInvid().equals(newInvoice.getInvid())){
                    this.modelList.set(i, newInvoiceViewModel);
                    notifyItemChanged(i, newInvoiceViewModel);
                    exists = true;
                    break;
                }
            }

            if(!exists){
                this.modelList.add(newInvoiceViewModel);
                notifyItemInserted(this.modelList.size() - 1);
                updateTimeline(true);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(modelList.get(position).isTimeLine){
            return TIMELINE_VIEW;
        }else{
            return INVOICE_RECORD_VIEW;
        }
    }

    @Override
    public InvoiceRecordViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = null;
        if (viewType == TIMELINE_VIEW) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.month_barrier, viewGroup, false);
        }else if (viewType == INVOICE_RECORD_VIEW) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.invoice_item2, viewGroup, false);
        }

        // itemView stays null for any other view type.
        return new InvoiceRecordViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(InvoiceRecordViewHolder viewHolder, final int position) {
        final InvoiceRecordViewModel viewModel = modelList.get(position);

        if(viewModel.isTimeLine()){
            viewHolder.getTvTimeline().setText(viewModel.getTimeline());
        }else{
            final InvoiceModel model = viewModel.getInvoiceModel();
            // Day, month and four-digit year, separated by slashes.
            Date  invoiceDate = new Date(model.getInvoicedate());
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String date = sdf.format(invoiceDate);
            // "#" followed by the invoice id in decimal, so id 42 gives "#42".
            String invID = String.format("#%d", model.getInvid());

            // True when the logged-in user is the invoice's receiver. The other party is then the
            // owner and the prefix is the invoice_from string; otherwise the other party is the
            // receiver and the prefix is invoice_to.
            boolean sentByLoggedInUser = currentUser.getUsername().equals(model.getRecieveusername());
            String otherPartyName;
            String prepender = context.getString(sentByLoggedInUser ? R.string.invoice_from : R.string.invoice_to);

            String otherUserName = sentByLoggedInUser ? model.getOwnerusername() : model.getRecieveusername();
            SessionThreadModel otherUser = controller.getsessionthread(otherUserName);
            // A known session thread gives the other user's name, with "Dr." directly before the
            // first name for the doctor role. Without one, system invoices show the
            // company_inline_address string and other invoices show their from-address.
            if(otherUser != null){
                otherPartyName = prepender +  (otherUser.getOtherUserRole().equalsIgnoreCase("doctor")? "Dr." : "") + otherUser.getOtherUserFirstName() + " " + otherUser.getOtherUserLastname();
            }else{
                if(model.getInvoicetype_Value().equalsIgnoreCase("systeminvoice")){
                    otherPartyName = prepender + context.getString(R.string.company_inline_address);
                }else{
                    otherPartyName = prepender + model.getFromaddress();
                }
            }

            double amount = model.getTotal();

            // The receiver sees the total plus any service fee: a total of 1000 with a fee of 25
            // shows the currency followed by "1,025.00". A null fee leaves the total unchanged.
            if (sentByLoggedInUser && model.getServicefee() != null) {
                amount = model.getTotal() + model.getServicefee();
            }

            String amountText = model.getCurrency() + " " + dFormart.format(amount);

            viewHolder.getTvDescription().setText(otherPartyName);
            viewHolder.getTvAmount().setText(amountText);
            // Text and colour are both set in each branch because holders are reused across paid
            // and unpaid invoices.
            if(model.getispaid()){
                viewHolder.getTvStatus().setText(context.getString(R.string.invoice_paid));
                viewHolder.getTvStatus().setTextColor(context.getResources().getColor(R.color.paid_color));
            }else{
                viewHolder.getTvStatus().setText(context.getString(R.string.unpaid));
                viewHolder.getTvStatus().setTextColor(context.getResources().getColor(R.color.unpaid_color));
            }
            viewHolder.getTvDate().setText(date);
            viewHolder.getTvID().setText(invID);

            // A new listener is attached on each bind and captures this row's invoice.
            viewHolder.getContainer().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onInvoiceClicked(model);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }
}

/*
 * Shows a coin-transaction history in a RecyclerView as one flat list of CoinRecordViewModel
 * entries, mixing month header rows with record rows. The constructor wraps the given records and
 * puts a header for the first record's month on top. updateTimeline then walks backward and
 * inserts a header wherever two neighbouring records fall in different months, so headers only
 * group correctly if the input is already ordered by date. setModelList later merges records by
 * server id: it updates matches in place and appends the rest with no new headers. getItemViewType
 * picks one of two layouts per entry, and onBindViewHolder fills either the header label or the
 * record's day, month, signed amount, colour and notes.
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
import com.jalteno.models.CoinRecordModel;
import com.jalteno.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CoinRecordsDataAdapter2 extends RecyclerView.Adapter<CoinRecordsDataAdapter2.CoinRecordViewHolder> {
    /**
     * These are the only two values getItemViewType returns, and onCreateViewHolder switches on
     * them to choose month_barrier or coin_record_item.
     */
    private static final int TIMELINE_VIEW = 1;
    private static final int COIN_RECORD_VIEW = 2;
    private Context context;
    /**
     * Adapter positions index straight into this list, so each insertion here is paired with a
     * notify call at the same index to keep an attached RecyclerView in step.
     */
    private List<CoinRecordViewModel> modelList;

    private HashMap<Long, CoinRecordViewModel> dataMap;

    /**
     * Walks from the last entry toward the front, comparing each record with the entry just before
     * it. The walk stops at the first header met, either as the current entry or as its
     * predecessor, so on a freshly built list it covers every record down to index 1, just below
     * the top header. Inserting a header at i pushes the record to i+1 but leaves i-1 untouched,
     * so the next iteration still compares the right pair.
     */
    private void updateTimeline(boolean addNow) {
        for (int i = modelList.size() - 1; i >= 0; i--) {
            CoinRecordViewModel model = modelList.get(i);
            if (model.isTimeLine()) {
                break;
            }

            Long batchDate = model.getCoinRecordModel().getDateadded();
            //A barrier has not been added. Add one.
            Long lastDate;
            CoinRecordViewModel lastModel;
            // With a predecessor, its date is the comparison point. At index 0 the record is
            // compared with the current time instead, and lastModel falls back to entry 0, which
            // is the record itself because the header check above already passed.
            if ((i - 1) >= 0) {
                lastModel = modelList.get(i - 1);
                if (lastModel.isTimeLine()) {
                    //if the last one is a timeline, then we cant add another
                    break;
                }

                lastDate = lastModel.getCoinRecordModel().getDateadded();
            } else {
                lastDate = System.currentTimeMillis();
                lastModel = modelList.get(0);
            }


            // Example: [header, A March, B March, C February]. At i=3, C and B differ, so a
            // February header goes in at 3, giving [header, A, B, header, C]. At i=2, B and A
            // match. At i=1, the predecessor is the top header and the walk ends.
            if (!DateUtils.isSameMonth(lastDate, batchDate)) {
                if (!lastModel.isTimeLine()) {
                    Date date = new Date(batchDate);
                    SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy");

                    Calendar came = Calendar.getInstance();
                    came.setTime(date);
                    int batchdateofyear = came.get(Calendar.DAY_OF_YEAR);
                    Calendar current = Calendar.getInstance();
                    current.setTime(new Date(System.currentTimeMillis()));


                    // The label is the full month name and year of the record below it, formatted
                    // in the default locale and time zone.
                    String timeline = format.format(date);
                    CoinRecordViewModel model1 = new CoinRecordViewModel(null, true, timeline);
                    modelList.add(i, model1);
                    notifyItemInserted(i);
                }
            }
        }
    }


    public CoinRecordsDataAdapter2(List<CoinRecordModel> data, Context context) {
        this.context = context;
        processCoinRecords(data);
    }

    /**
     * Rebuilds modelList from scratch, so any earlier entries are dropped. The top header takes
     * the month of data's first element. Empty input leaves an empty list, and updateTimeline then
     * has nothing to walk.
     */
    private void processCoinRecords(List<CoinRecordModel> data) {
        modelList = new ArrayList<>();
        if (data.size() > 0) {
            CoinRecordViewModel model = new CoinRecordViewModel(null, true, new SimpleDateFormat("MMMM yyyy")
                    .format(new Date(data.get(0).getDateadded())));
            modelList.add(model);
        }
        for (CoinRecordModel coinRecordModel : data) {
            CoinRecordViewModel model1 = new CoinRecordViewModel(coinRecordModel, false, "");
            modelList.add(model1);
        }
        updateTimeline(false);
    }

    /**
     * Merges incoming records by server id with a linear scan of the display list; headers are
     * skipped because their record is null. On a match, every field is copied onto the existing
     * record object and that row is rebound. A changed date does not move the row. With no match,
     * the record is appended at the very end without a header, even if its month differs from the
     * last row's. Appended entries join modelList at once, so a repeated server id later in the
     * same list updates that appended entry instead of adding a second one.
     */
    public void setModelList(List<CoinRecordModel> list) {
        //find all related items and set it to updated.
        for (CoinRecordModel newCoinRecordModel : list) {
            //check if it exists already.
            boolean found = false;
            for (int i = 0; i < modelList.size(); i++) {
                CoinRecordViewModel current = modelList.get(i);
                CoinRecordModel currentRecordModel = current.getCoinRecordModel();
                if (currentRecordModel != null) {
                    if (currentRecordModel.getServerid() == newCoinRecordModel.getServerid()) {
                        currentRecordModel.setConsultId(newCoinRecordModel.getConsultId());
                        currentRecordModel.setCredit(newCoinRecordModel.getCredit());
                        currentRecordModel.setDebit(newCoinRecordModel.getDebit());
                        currentRecordModel.setId(newCoinRecordModel.getId());
                        currentRecordModel.setNotes(newCoinRecordModel.getNotes());
                        //note: we are not dealing with timeline.
                        currentRecordModel.setDateadded(newCoinRecordModel.getDateadded());
                        currentRecordModel.setServerid(newCoinRecordModel.getServerid());
                        notifyItemChanged(i);
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                modelList.add(new CoinRecordViewModel(newCoinRecordModel, false, ""));
                notifyItemInserted(modelList.size() - 1);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (modelList.get(position).isTimeLine()) {
            return TIMELINE_VIEW;
        } else {
            return COIN_RECORD_VIEW;
        }
    }

    /**
     * Both layouts share one holder class. A holder wrapping one layout gets null from
     * findViewById for ids that exist only in the other, so only the getters matching the view
     * type are used during binding.
     */
    @Override
    public CoinRecordViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        View view = null;
        switch (viewType) {
            case TIMELINE_VIEW:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.month_barrier, parent, false);
                break;
            case COIN_RECORD_VIEW:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.coin_record_item, parent, false);
                break;
        }

        return new CoinRecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CoinRecordViewHolder holder, int position) {
        CoinRecordViewModel currentModel = modelList.get(position);
        if (currentModel.isTimeLine()) {
            holder.getTvTimeline().setText(currentModel.getTimeline());
        } else {
            //in this calc, we want to use the context for the view i.e a.k.a the user's phone time zone
            Date now = new Date(currentModel.getCoinRecordModel().getDateadded());
            // The day and month come from dateadded in the device's default time zone and locale;
            // "dd" pads the day to two digits, and "MMMM" gives the full month name.
            String day = new SimpleDateFormat("dd").format(now);
            String month = new SimpleDateFormat("MMMM").format(now);
            // A record counts as a debit whenever debit is above zero, whatever credit holds. A
            // debit gets the debit colour and a minus sign with the debit amount; otherwise the
            // credit colour and a plus sign with the credit amount are used. For example, debit 5
            // shows "-5coin(s)", while debit 0 with credit 10 shows "+10coin(s)".
            boolean debit = currentModel.getCoinRecordModel().getDebit() > 0;
            holder.getImgType().setBackgroundColor(context.getResources()
                    .getColor(debit ? R.color.debit_color : R.color.credit_color));
            holder.getTvAmount().setTextColor(context.getResources().getColor(debit
                    ? R.color.debit_color : R.color.credit_color));
            holder.getTvDay().setText(day);
            holder.getTvMonth().setText(month);
            String amount = String.format("%scoin(s)", debit ? "-" + currentModel.
                    getCoinRecordModel().getDebit() : "+" +
                    currentModel.getCoinRecordModel().getCredit());
            holder.getTvAmount().setText(amount);

            // notes must be non-null here, since equals is called on it. Known keys are replaced
            // by localized strings, and any other text is shown unchanged.
            String notes = currentModel.getCoinRecordModel().getNotes();
            /**formulate a better notes representation for these.*/
            if (notes.equals("consult_fee")) {
                notes = context.getString(R.string.consult_fee);
            } else if (notes.equals("consult_fee_refund")) {
                notes = context.getString(R.string.consult_fee_refund);
            } else if (notes.equals("GPay INAPP")) {
                notes = context.getString(R.string.inapp_purchase);
            } else if (notes.equals("voucher_purchase")) {
                notes = context.getString(R.string.redeemed_voucher);
            } else if (notes.equals("payout")) {
                notes = context.getString(R.string.payout_request);
            }
            if (currentModel.getCoinRecordModel().isPending()) {
                // The marker is appended directly, with no separating space, to whichever text was
                // chosen above.
                notes += "(pending)";
            }
            holder.getTvDescription().setText(notes);
        }
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    /**
     * One display entry. A header carries a null record and its month label; a record carries its
     * model and an empty label. Code that reads getCoinRecordModel checks isTimeLine or null
     * first.
     */
    private class CoinRecordViewModel {
        CoinRecordModel coinRecordModel;
        boolean isTimeLine;
        String timeline;

        public CoinRecordViewModel(CoinRecordModel coinRecordModel, boolean isTimeLine, String timeline) {
            this.coinRecordModel = coinRecordModel;
            this.isTimeLine = isTimeLine;
            this.timeline = timeline;
        }


        public CoinRecordModel getCoinRecordModel() {
            return coinRecordModel;
        }

        public boolean isTimeLine() {
            return isTimeLine;
        }

        public String getTimeline() {
            return timeline;
        }

    }

    /**
     * Resolves the ids of both layouts at construction, keeping one reference per view so binding
     * needs no repeated lookups.
     */
    public class CoinRecordViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvDay,tvMonth,tvTimeline,tvDescription,tvAmount;
        private final ImageView imgType;


        public CoinRecordViewHolder(View itemView) {
            super(itemView);

            tvDay = itemView.findViewById(R.id.tv_day);
            tvMonth = itemView.findViewById(R.id.tv_month);
            tvTimeline = itemView.findViewById(R.id.tv_txt);


            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvAmount =itemView.findViewById(R.id.tv_amount);
            imgType =itemView.findViewById(R.id.image_trans_type);
        }

        public TextView getTvDay() {
            return tvDay;
        }

        public TextView getTvMonth() {
            return tvMonth;
        }

        public TextView getTvTimeline() {
            return tvTimeline;
        }


        public TextView getTvDescription() {
            return tvDescription;
        }

        public TextView getTvAmount() {
            return tvAmount;
        }

        public ImageView getImgType() {
            return imgType;
        }
    }
}

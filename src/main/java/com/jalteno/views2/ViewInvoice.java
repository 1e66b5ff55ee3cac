/*
 * Shows one invoice with its parties, line items, service fee and totals, and lets the user pay it
 * or close the screen. The locally stored invoice is loaded on a worker thread by id. doCreate
 * then draws it, wires the buttons and fetches the server copy, which redraws the screen through
 * showInvoiceInfo. Every later resume refetches and redraws. invoiceModel and controller are
 * shared by all these steps, so the local load must finish before any online load or redraw.
 */
package com.jalteno.views2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.jalteno.R;
import com.jalteno.controllers.SessionController;
import com.jalteno.db.DatabaseConstants;
import com.jalteno.models.InvoiceItemModel;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.SessionThreadModel;
import com.jalteno.services.dermservice;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ViewInvoice extends BaseLivActivity {

    private final int LAUNCH_MAKE_PAYMENT = 1;
    private SessionController controller;
    private TextView tvInvoiceId;
    private TextView tvPaidDate;
    private TextView tvInvoiceDate;
    private TextView tvTotal;
    private TextView tvSubTotal;
    private TextView tvFromInfo;
    private TextView tvServiceFee;
    private LinearLayout items;
    private Button btnClose;
    private Button btnPay;

    /**
     * Taken from the "invoiceid" extra, and -1 when it is missing. The same id is passed to
     * MakePayment and compared against payment results.
     */
    private Long invoiceId;
    private InvoiceModel invoiceModel;

    /**
     * With this pattern, 1234.5 formats as "1,234.50" and 0 formats as "0.00", because '0' keeps
     * the leading zero.
     */
    private static final DecimalFormat dFormart = new DecimalFormat("#,##0.00");

    @Override
    protected void addBroadCastReceiverFilter(final IntentFilter filter) {
        /* do nothing */
    }

    @Override
    protected void onBroadcastReceive(final Context context, final Intent intent) {
        /* do nothing */
    }

    @Override
    protected void onServiceConnected(final dermservice service) {
        /* do nothing */
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invoice_view2);

        tvInvoiceId = findViewById(R.id.txt_invoice_id);
        tvInvoiceDate = findViewById(R.id.txt_date);
        tvSubTotal = findViewById(R.id.txt_subtotal);
        tvTotal = findViewById(R.id.txt_total);
        tvFromInfo = findViewById(R.id.txt_name);
        tvServiceFee = findViewById(R.id.txt_service_fee);

        items = findViewById(R.id.itemList);
        btnClose = findViewById(R.id.btn_close);
        btnPay = findViewById(R.id.btn_paynow);

        invoiceId = getIntent().getLongExtra("invoiceid", -1);

        loadOfflineAccountUser();
    }

    /**
     * Runs on the main thread after the local load and assumes invoiceModel was found, since
     * showInvoiceInfo dereferences it right away.
     */
    private void doCreate() {
        showInvoiceInfo();

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The paid state is read at click time, so a payment picked up by a later refresh
                // still sends the result. The caller gets back the same item position it supplied,
                // or -1 if it supplied none.
                if (invoiceModel.getispaid()) {
                    final Intent intent = new Intent();
                    intent.putExtra(DatabaseConstants.start_activity_request_tag, DatabaseConstants.pay_invoice);
                    intent.putExtra(DatabaseConstants.item_position, getIntent().getIntExtra(DatabaseConstants.item_position, -1));
                    ViewInvoice.this.setResult(Activity.RESULT_OK, intent);
                }

                finish();
            }
        });

        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Started with plain startActivity, so the updated paid state is picked up by the
                // reload in onResume when this screen comes back.
                final Intent Pay = new Intent(ViewInvoice.this, MakePayment.class);
                Pay.putExtra("invoiceid", invoiceId);
                startActivity(Pay);
            }
        });

        loadOnlineInvoiceInfo();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reloads on every resume, including the return from MakePayment, so the paid state is
        // refreshed. The first resume comes before the local invoice is loaded; doCreate loads it then.
        if (invoiceModel != null) loadOnlineInvoiceInfo();
    }

    /**
     * Creates the controller that every later load and redraw uses, then continues into doCreate
     * on the main thread unless the activity is finishing.
     */
    private void loadOfflineAccountUser() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            controller = new SessionController(ViewInvoice.this);
            invoiceModel = controller.getofflineinvoice(invoiceId);

            handler.post(() -> {
                if (isFinishing()) return;

                doCreate();
            });
        });
        executor.shutdown();

    }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches the started state.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        long paidInvoiceId = result.getData().getLongExtra("invoiceid", -1);
                        // When the id in the result matches, the screen is marked paid at once,
                        // before the server refetch below confirms it.
                        if(paidInvoiceId == invoiceId.longValue()){
                            btnPay.setVisibility(View.GONE);
                            tvTotal.setTextColor(getResources().getColor(R.color.paid_color));
                            invoiceModel.setIspaid(true);
                        }

                        // Refetches on any OK result, even when the returned id is for a different
                        // invoice.
                        loadOnlineInvoiceInfo();
                    }
                }
            });

    boolean paid = false;

    /**
     * Needs both controller and a non-null invoiceModel, whose conversation id is sent with the
     * request. The fetched invoice replaces invoiceModel before the redraw.
     */
    private void loadOnlineInvoiceInfo() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            invoiceModel = controller.getinvoice(invoiceId, invoiceModel.getConversationid());
            handler.post(() -> {
                if (isFinishing()) return;

                showInvoiceInfo();
            });
        });
        executor.shutdown();

    }

    private void showInvoiceInfo() {
        // The pattern gives a two-digit day, the full month name in the default locale, and a
        // four-digit year.
        tvInvoiceDate.setText(new SimpleDateFormat("dd MMMM yyyy").format(invoiceModel.getInvoicedate()));
        tvInvoiceId.setText(String.format("#%d", invoiceModel.getInvid()));

        // The invoice is incoming when the signed-in user is its receiver. Incoming invoices show
        // "from" the owner and add the service fee; outgoing ones show "to" the receiver.
        final boolean incoming = controller.getuser().getUsername().equals(invoiceModel.getRecieveusername());
        final String prepend = getString(incoming ? R.string.invoice_from : R.string.invoice_to);
        final SessionThreadModel sessionThreadModel = controller.getsessionthread(incoming ? invoiceModel.getOwnerusername() : invoiceModel.getRecieveusername());

        // A known session thread gives the other party's name, prefixed with "Dr." for the doctor
        // role. Without a thread, system invoices show the company address and all others show the
        // invoice's from-address.
        String fromInfo = (sessionThreadModel != null)
                ? prepend
                + (sessionThreadModel.getOtherUserRole().equalsIgnoreCase("doctor") ? "Dr." : "")
                + sessionThreadModel.getOtherUserFirstName() + " " + sessionThreadModel.getOtherUserLastname()
                : ((invoiceModel.getInvoicetype_Value().equalsIgnoreCase("systeminvoice"))
                ? prepend + getString(R.string.company_inline_address)
                : prepend + invoiceModel.getFromaddress());

        tvFromInfo.setText(fromInfo);

        // With a total of 100 and a service fee of 5 in USD, an incoming invoice shows a total of
        // "USD 105.00", a fee of "USD 5.00" and a subtotal of "USD 100.00". An outgoing one shows
        // "USD 100.00" and "USD 0.00". A null fee counts as 0.
        String total = invoiceModel.getCurrency() + " " + dFormart.format(invoiceModel.getTotal() + (incoming && invoiceModel.getServicefee() != null ? invoiceModel.getServicefee() : 0));
        String servicefee = invoiceModel.getCurrency() + " " + dFormart.format((incoming && invoiceModel.getServicefee() != null ? invoiceModel.getServicefee() : 0));
        String subTotal = invoiceModel.getCurrency() + " " + dFormart.format(invoiceModel.getTotal());

        // Both branches set the button and the color, so a redraw after payment hides the Pay
        // button even though it was visible before.
        if (invoiceModel.getispaid()) {
            btnPay.setVisibility(View.GONE);
            tvTotal.setTextColor(getResources().getColor(R.color.paid_color));
        } else {
            btnPay.setVisibility(View.VISIBLE);
            tvTotal.setTextColor(getResources().getColor(R.color.unpaid_color));
        }

        tvTotal.setText(total);
        tvSubTotal.setText(subTotal);
        tvServiceFee.setText(servicefee);

        // Cleared first because this method runs again on every online refresh, and without it the
        // item rows would be duplicated.
        items.removeAllViews();
        for (final InvoiceItemModel m : invoiceModel.getItems()) {
            final View vI = getLayoutInflater().inflate(R.layout.invoice_view_item_list2, null, false);
            final TextView tN = vI.findViewById(R.id.txt_item_description);
            final TextView tP = vI.findViewById(R.id.txt_count_and_price);
            final TextView tT = vI.findViewById(R.id.txt_subtotal);

            final String total2 = invoiceModel.getCurrency() + " " + dFormart.format(m.getPrice());
            // The quantity-and-unit-cost line has no currency prefix, while the row total above it
            // does.
            final String cAp = m.getQty() + " x " + dFormart.format(m.getCost());

            tN.setText(m.getItemname());
            tP.setText(cAp);
            tT.setText(total2);

            items.addView(vI);
        }
    }
}

/*
 * Builds an invoice from rows the doctor adds and sends it to the user named in the launching
 * intent. onCreate loads a template on a worker thread and posts its items to addItem on the main
 * thread. The options menu adds more items through a dialog or calls send. items, currency and
 * controller are shared between the loader, addItem and send. send needs both the loaded
 * controller and a bound service, and it ends the activity once the invoice is handed off.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.jalteno.R;
import com.jalteno.controllers.SessionController;
import com.jalteno.models.InvoiceItemModel;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.InvoiceUploadProgressStateModel;
import com.jalteno.services.dermservice;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A doctor's invoice to the user of a chat, started by SessionChat's create-invoice menu item. The
 * items start from the doctor's consultation invoice template; sending saves them as the template
 * and hands the invoice to dermservice.sendinvoice, which puts it in the chat.
 */
public class CreateInvoice extends BaseLivActivity {
    /**
     * Null until the loader thread assigns it; send refuses to run before then.
     */
    private SessionController controller;
    /**
     * Holds one entry per row in panel_invoice, in the same order; total sums their prices.
     */
    private final List<InvoiceItemModel> items = new ArrayList<>();
    /**
     * Empty until a template is loaded. addItem copies the current value into each item, so an
     * item added before the template arrives keeps the empty currency.
     */
    private String currency = "";
    /**
     * The recipient's name, taken from the launching intent; it goes in the header and the
     * invoice.
     */
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_invoice);
        username = getIntent().getStringExtra("username");
        ((TextView) findViewById(R.id.tv_invoice_recipientdetails)).setText(getString(R.string.invoice_to) + username);
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService loader = Executors.newSingleThreadExecutor();
        loader.execute(() -> {
            controller = new SessionController(this);
            InvoiceModel template = controller.getOnlineInvoiceTemplate();
            // The stored template is used only when the server returns null. If both are null, the
            // invoice starts with no rows.
            InvoiceModel saved = template != null ? template : controller.getOfflineInvoiceTemplate();
            // Posted to the main thread because addItem changes views.
            handler.post(() -> {
                if (saved != null) {
                    currency = saved.getCurrency();
                    for (InvoiceItemModel item : saved.getItems()) {
                        // Rebuilt through addItem, so each price is recomputed as cost times
                        // quantity.
                        addItem(item.getItemname(), item.getItemdescription(), item.getCost(), item.getQty());
                    }
                }
            });
        });
        loader.shutdown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_create_invoice_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_invoice_item) {
            View form = LayoutInflater.from(this).inflate(R.layout.dialog_add_invoice_item, null);
            new AlertDialog.Builder(this).setTitle(R.string.table_header_invoice_item).setView(form)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // An empty or non-numeric price or quantity throws here, so nothing is
                        // added and a toast appears. Name and description may be empty.
                        try {
                            addItem(text(form, R.id.editTextadd_invoice_name), text(form, R.id.editTextadd_invoice_description),
                                    Double.parseDouble(text(form, R.id.editTextadd_invoice_price)),
                                    Integer.parseInt(text(form, R.id.editTextadd_invoice_qty)));
                        } catch (NumberFormatException e) {
                            Toast.makeText(this, R.string.an_invoice_item_required, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        } else if (item.getItemId() == R.id.action_send) {
            send();
        }
        // Both handled items still fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private static String text(View form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString().trim();
    }

    private void addItem(String name, String description, double cost, int qty) {
        // The item's price is cost times quantity. For example, cost 25.00 and quantity 3 give a
        // price of 75.00, and the header total rises by 75.00.
        InvoiceItemModel item = new InvoiceItemModel(description, cost * qty, cost, qty, 0, -1, currency, name, null, null);
        items.add(item);
        View row = LayoutInflater.from(this).inflate(R.layout.create_invoice_item, null);
        ((TextView) row.findViewById(R.id.tv_item_description)).setText(name + ": " + description);
        ((TextView) row.findViewById(R.id.tv_item_qty)).setText(String.valueOf(qty));
        ((TextView) row.findViewById(R.id.tv_item_price)).setText(new DecimalFormat("#,##0.00").format(item.getPrice()));
        ((TextView) row.findViewById(R.id.tv_item_cost)).setText(new DecimalFormat("#,##0.00").format(cost));
        ((LinearLayout) findViewById(R.id.panel_invoice)).addView(row);
        ((TextView) findViewById(R.id.tv_invoice_amt)).setText(currency + " " + new DecimalFormat("#,##0.00").format(total()));
    }

    private double total() {
        // Returns 0 when there are no items.
        double total = 0;
        for (InvoiceItemModel item : items) total += item.getPrice();
        return total;
    }

    private void send() {
        // One toast covers three cases: no items, the controller not loaded, or the service field
        // still null.
        if (items.isEmpty() || controller == null || mdermservice == null) {
            Toast.makeText(this, R.string.an_invoice_item_required, Toast.LENGTH_SHORT).show();
            return;
        }
        String guid = UUID.randomUUID().toString();
        // A fresh guid, the sender from the controller's user, the user_id extra (0 if absent) and
        // the uploading state; the service takes the upload from here.
        InvoiceModel invoice = new InvoiceModel(-1, null, null, items, total(), username, controller.getuser().getUsername(), "",
                "Invoice", "invoice", 1, 0, null, System.currentTimeMillis(), currency, "", "", "",
                getIntent().getIntExtra("user_id", 0), null, guid, 1, 0,
                InvoiceUploadProgressStateModel.UPLOADING_PROGRESS_STATE.ordinal(), 0, 0);
        // A template copy tagged auto_consult_invoice, with no recipient, its own UUID and the
        // completed state. It shares the same items list, so a later open of this screen starts
        // from these rows.
        InvoiceModel template = new InvoiceModel(-1, null, null, items, total(), "", controller.getuser().getUsername(),
                "auto_consult_invoice", "Invoice", "invoice", 1, 0, null, System.currentTimeMillis(), currency, "", "", "",
                null, null, UUID.randomUUID().toString(), 1, 1, InvoiceUploadProgressStateModel.COMPLETED_STATE.ordinal(), 100, 1);
        ExecutorService saver = Executors.newSingleThreadExecutor();
        // The template save runs in the background. Sending and finishing do not wait for it.
        saver.execute(() -> controller.updateInvoiceTemplate(template));
        saver.shutdown();
        mdermservice.sendinvoice(invoice);
        finish();
    }

    @Override
    protected void onServiceConnected(dermservice service) {
    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {
    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {
    }
}

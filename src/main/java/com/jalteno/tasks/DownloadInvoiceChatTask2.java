/*
 * Fetches one invoice through SessionController off the UI thread and fills a chat panel with its
 * total, terms and a paid or unpaid label. Tapping a loaded panel starts ViewInvoice; after a
 * failed fetch the panel shows a prompt, and tapping it starts a new task with the same arguments.
 * The constructor shows the progress bar, so it must run on the UI thread, and both outcomes hide
 * it.
 */
package com.jalteno.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalteno.R;
import com.jalteno.controllers.SessionController;
import com.jalteno.models.InvoiceModel;
import com.jalteno.views2.ViewInvoice;

import java.text.DecimalFormat;

public class DownloadInvoiceChatTask2 extends AsyncTask<Void,Void,InvoiceModel> {
    private Context context;
    private TextView description;
    private ProgressBar progressBar;
    private Long invoiceid;
    private int conversationid;
    private SessionController sessionController;
    RelativeLayout panel;
    private TextView pay_status;

    public DownloadInvoiceChatTask2(Context context, TextView description, ProgressBar progressBar, Long invoiceid,int conversationid, RelativeLayout panel, TextView pay_status) {
        this.context = context;
        this.description = description;
        this.progressBar = progressBar;
        this.invoiceid = invoiceid;
        // The controller is used on the worker thread for getinvoice and on the UI thread for
        // isdoctor.
        this.sessionController =new SessionController(context);
        this.conversationid=conversationid;
        this.panel=panel;
        this.progressBar.setVisibility(View.VISIBLE);
        this.pay_status=pay_status;
    }

    @Override
    protected InvoiceModel doInBackground(Void... voids) {
        // A null result takes the failure branch in onPostExecute.
        return sessionController.getinvoice(invoiceid,conversationid);
    }

    @Override
    protected void onPostExecute(final InvoiceModel invoice) {
        // No view is touched once the hosting activity is finishing.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if(invoice!=null){
            // Non-doctors see the total plus the service fee and doctors see the total only; e.g.
            // total 100 and fee 5 show "105.00". The pattern gives "1,234.50" and turns 0.5 into
            // "0.50". Terms "auto_consult_invoice" are shown as the localized consult string.
            description.setText(
                    String.format("Total: %s %s\nTerms: %s"
                    ,invoice.currency
                    ,new DecimalFormat("#,##0.00").format(invoice.getTotal()+(invoice.getServicefee()!=null && !sessionController.isdoctor()?invoice.getServicefee().doubleValue():0d))
                    ,(invoice.terms!=null && invoice.terms.equals("auto_consult_invoice")?context.getString(R.string.consult_invoice):invoice.terms)
            ));
            // The paid label is green and the unpaid label red, both from string resources.
            if(invoice.ispaid){
                pay_status.setText(context.getString(R.string.invoice_paid));
                pay_status.setTextColor(Color.GREEN);
            }else{
                pay_status.setText(context.getString(R.string.invoice_not_paid));
                pay_status.setTextColor(Color.RED);
            }
            progressBar.setVisibility(View.GONE);
            panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(context, ViewInvoice.class);
                    // Sends the loaded invoice's getInvid value, not the invoiceid this task was
                    // built with.
                    intent.putExtra("invoiceid",invoice.getInvid());
                    context.startActivity(intent);
                }
            });
        }else{
            // pay_status is left unchanged on failure, so it keeps whatever it showed before.
            description.setText(context.getString(R.string.prompt_invoice_download_failed));
            panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new task is built because an AsyncTask instance can run only once.
                    new DownloadInvoiceChatTask2(context,description,progressBar,invoiceid,conversationid,panel,pay_status).execute();
                }
            });
            progressBar.setVisibility(View.GONE);
        }
    }
}

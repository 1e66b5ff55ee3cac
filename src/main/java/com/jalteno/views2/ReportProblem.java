/*
 * Collects a free-text problem report and sends it through AccountController. onCreate wires the
 * back arrow to finish() and the submit button to submit(), which rejects an empty field and
 * passes the text to sendFeedback. sendFeedback shows a modal progress dialog, runs the feedback
 * call on a one-off background thread and posts the result back to the main thread. There, success
 * closes the screen and failure leaves the text in place for another try. The broadcast and
 * service hooks required by BaseLivActivity do nothing here.
 */
package com.jalteno.views2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.services.dermservice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReportProblem extends BaseLivActivity
{
    private AccountController accountController;
    ProgressDialog progressDialog;

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    @Override
    protected void onServiceConnected(dermservice permservice) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_problem2);

        TextView textView = (TextView)findViewById(R.id.tv_title);
        textView.setText(getString(R.string.nav_report));
        progressDialog = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user. It goes away only when the result callback
        // dismisses it.
        progressDialog.setCancelable(false);


        ImageView back = (ImageView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button button = (Button) findViewById(R.id.btn_submit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    public void submit()
    {
        EditText editText_report = (EditText)findViewById(R.id.txt_report);
        // Only a zero-length string is rejected; text made only of spaces passes and is sent.
        if (editText_report.getText().toString().isEmpty())
        {
            Toast.makeText(this, R.string.report_cannot_be_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        sendFeedback(editText_report.getText().toString());
    }

    private void sendFeedback(String report)
    {
        progressDialog.setMessage(getString(R.string.reporting_problem_please_wait));
        progressDialog.show();

        // A new single-thread executor is made for each submission. Calling shutdown right after
        // execute still lets the queued task run, and then lets the thread end.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        executorService.execute(()->{
            // The controller is built and feedback is called on the worker thread. The result is
            // used only inside the posted runnable, because views may only be touched on the main
            // thread.
            accountController = new AccountController(this);
            ActionResponseModel actionResponseModel = accountController.feedback(report);

            mainThreadHandler.post(()->{
                // The dialog is dismissed only while the activity is not finishing. The Toast and
                // finish() below run either way.
                if (!isFinishing()) progressDialog.dismiss();

                if (actionResponseModel.isStatus())
                {
                    Toast.makeText(this, R.string.thank_you_feedback_we_would_send_an_email, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(this, R.string.failed_tryagain, Toast.LENGTH_LONG).show();
                }

            });
        });
        executorService.shutdown();
    }
}

/*
 * Sends the user's feedback text in the background through AccountController. It then shows a long
 * toast with either a thank-you or a try-again message, depending on the returned status.
 */
package com.jalteno.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.jalteno.R;
import com.jalteno.controllers.AccountController;
import com.jalteno.models.ActionResponseModel;

public class SendFeedBackTask extends AsyncTask<String, Void, ActionResponseModel> {
    private Context context;

    public SendFeedBackTask(Context context) {
        this.context = context;
    }

    @Override
    protected ActionResponseModel doInBackground(String... strings) {
        AccountController accountController = new AccountController(context);
        // Only the first string passed to execute is sent as feedback.
        return accountController.feedback(strings[0]);
    }

    @Override
    protected void onPostExecute(ActionResponseModel result) {
        // No toast is shown while the activity is finishing.
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;

        // Any status other than true shows the failure message.
        if (result.isStatus() == true){
            Toast toast = Toast.makeText(context, R.string.thank_you_feedback, Toast.LENGTH_LONG);
            toast.show();
        }
        else {
            Toast toast = Toast.makeText(context, R.string.failed_tryagain, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}

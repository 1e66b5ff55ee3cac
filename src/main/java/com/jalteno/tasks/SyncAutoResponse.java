/*
 * Runs SessionController's auto-response synchronisation on a background thread. It keeps only the
 * Context needed to build the controller, returns no result and does nothing once it completes.
 */
package com.jalteno.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalteno.controllers.SessionController;

public class SyncAutoResponse extends AsyncTask<Void, Void, Void> {
    private Context context;

    public SyncAutoResponse(Context context){
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SessionController sessionController = new SessionController(context);
        sessionController.syncAutoResopnse();

        // Null is the only value a Void result type can return.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

    }
}

/*
 * Fetches a consultation by id in the background. It first refreshes the online coin records
 * through CoinController, then asks SessionController for the consultation matching the first Long
 * argument.
 */
package com.jalteno.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalteno.controllers.CoinController;
import com.jalteno.controllers.SessionController;
import com.jalteno.models.ConsultationModel;

public class GetConsultation extends AsyncTask<Long, Void, ConsultationModel> {
    private Context context;

    public GetConsultation(Context context) {
        this.context = context;
    }

    @Override
    protected ConsultationModel doInBackground(Long... longs) {
        CoinController coinController = new CoinController(context);
        coinController.getOnlineCoinRecords();

        SessionController sessionController = new SessionController(context);
        // Only the first id is used, so execute must be given at least one id.
        return sessionController.getOnlineConsult(longs[0]);
    }
}

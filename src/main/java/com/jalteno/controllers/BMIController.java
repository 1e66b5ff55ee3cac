/*
 * Stores BMI readings locally, classifies BMI values and pushes unsynced readings to the server
 * for the current user. Readings are first saved unsynced; syncOfflineBMIs later posts all of them
 * in one request and then marks each as synced. Database reads and writes in both paths sit in
 * blocks synchronized on the controller instance.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.BMIModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.httputils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BMIController {
    String rooturl = "api/bmi/";
    String userRoot = "api/user";
    Context context;
    DBAdapter dba;
    UserModel u;

    public void setUser(UserModel u) {
        this.u = u;
    }

    public BMIController(Context context) {
        this.context = context;
        dba = new DBAdapter(context);

        dba.open();
        u = dba.getuser();
        dba.closedb();
    }

    /**
     * Uses the given user instead of reading one from the database; the database is not opened
     * here.
     */
    public BMIController(Context context, UserModel u) {
        this.context = context;
        dba = new DBAdapter(context);
        this.u = u;
    }

    /**
     * Only writes the reading locally; nothing is sent until syncOfflineBMIs runs. Any exception
     * from the database becomes a failed response.
     */
    public ActionResponseModel addBMI(BMIModel reading) {
        //add the data to the local database
        try {
            synchronized (this) {
                dba.open();
                dba.saveBMIModel(reading, false);
                dba.closedb();
            }
            return new ActionResponseModel("success", true);
        } catch (Exception e) {
            return new ActionResponseModel("failed", false);
        }
    }



    /**
     * Boundaries: 18.5 is UNDER_WEIGHT, 24.9 is HEALTHY, 25 through 29.9 is OVERWEIGHT and 30 or
     * more is OBESE. Values in the gaps, such as 24.95 or 29.95, and NaN fall through to UNKNOWN.
     */
    public BMI_CATEGORY getCategory(double bmi) {
        if (bmi <= 18.5) {
            return BMI_CATEGORY.UNDER_WEIGHT;
        } else if (bmi > 18.5 && bmi <= 24.9) {
            return BMI_CATEGORY.HEALTHY;
        } else if (bmi >= 25 && bmi <= 29.9) {
            return BMI_CATEGORY.OVERWEIGHT;
        } else if (bmi >= 30) {
            return BMI_CATEGORY.OBESE;
        }
        return BMI_CATEGORY.UNKNOWN;
    }

    public ActionResponseModel syncOfflineBMIs() {
        try {
            dba.open();
            List<BMIModel> bmiModelsToSync;
            synchronized (this) {
                // Selects every reading not yet synced, whichever user it belongs to.
                bmiModelsToSync = dba.getBMI("is_synced = 0 ");
            }
            //build bmi json array
            JSONArray bmisToPost = new JSONArray();
            for (BMIModel br : bmiModelsToSync) {
                JSONObject bmiTemp = new JSONObject();
                // Only the BMI value of each reading is sent, as an array of objects like
                // {"value": 22.4}.
                bmiTemp.put("value", br.getBmiValue());
                bmisToPost.put(bmiTemp);
            }
            String url = context.getString(R.string.api_url) + userRoot + "/" + u.getServerid() + "/bmi";
                // The reply is not inspected: the records below are marked synced whenever this
                // call returns without throwing. An empty selection still posts "[]".
                httputils.HttpAction2(url, bmisToPost.toString(), "POST", "Basic " + u.getAuthentication());
                //if successful update on dba
                synchronized (this) {
                    for (BMIModel record : bmiModelsToSync) {
                        //update on dba
                        record.setSynced(1);
                        dba.saveBMIModel(record, true);
                    }
                }
            dba.closedb();
            return new ActionResponseModel("success", true);
        } catch (Exception e) {
            // Closes the database on any failure; when the post throws, the readings stay unsynced
            // and are picked up again on the next sync.
            dba.closedb();
            return new ActionResponseModel("failed", false);
        }
    }

    public enum BMI_CATEGORY {
        UNDER_WEIGHT, HEALTHY, OVERWEIGHT, OBESE, UNKNOWN
    }
}

/*
 * Fetches monthly analytics for the locally stored user from the server and turns the JSON reply
 * into an AnalyticsModel. The constructor reads that user from the local database once;
 * geAnalytics then sends an authenticated GET and copies four stat arrays into lists of label and
 * data items. Any failure yields null.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.AnalyticsItemModel;
import com.jalteno.models.AnalyticsModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.httputils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsController {
    String rooturl = "api/analytics";
    private Context context;
    DBAdapter dba;
    private UserModel u;

    public UserModel getU() {
        return u;
    }

    /**
     * Opens the database only long enough to read the stored user, whose username and
     * authentication every request below needs.
     */
    public AnalyticsController(Context context) {
        this.context = context;
        dba = new DBAdapter(context);

        dba.open();
        u = dba.getuser();
        dba.closedb();
    }

    /**
     * Builds the query from the URL-encoded start date, end date and username plus a fixed
     * type=month, sends it with a Basic authorization header, and maps the reply. Each entry of
     * patientstats, ratingstats, allocationstats and financialstats becomes one item holding its
     * string label and its raw data value, whatever JSON type that value has.
     */
    public AnalyticsModel geAnalytics(String startDate, String enddate) {
        try {
            String url = context.getString(R.string.api_url) + rooturl + "?startdate=" +
                    URLEncoder.encode(startDate, "UTF-8") + "&" +
                    "enddate=" + URLEncoder.encode(enddate, "UTF-8") + "&" +
                    "username=" + URLEncoder.encode(u.username, "UTF-8") + "&" +
                    "type=month";

            String httpResponse = httputils.HttpAction(url, null, "GET", "Basic " + u.authentication);
            //process the response
            JSONObject jaObj = new JSONObject(httpResponse);
            JSONArray patients = jaObj.getJSONArray("patientstats");
            JSONArray rating = jaObj.getJSONArray("ratingstats");
            JSONArray allocation = jaObj.getJSONArray("allocationstats");
            JSONArray financial = jaObj.getJSONArray("financialstats");

            List<AnalyticsItemModel> patientsData = new ArrayList<>();
            List<AnalyticsItemModel> ratingData = new ArrayList<>();
            List<AnalyticsItemModel> allocationData = new ArrayList<>();
            List<AnalyticsItemModel> financialData = new ArrayList<>();

            for (int i = 0; i < patients.length(); i++) {
                patientsData.add(new AnalyticsItemModel(patients.getJSONObject(i).getString("label"), patients.getJSONObject(i).get("data")));
            }


            for (int i = 0; i < rating.length(); i++) {
                ratingData.add(new AnalyticsItemModel(rating.getJSONObject(i).getString("label"), rating.getJSONObject(i).get("data")));
            }

            for (int i = 0; i < financial.length(); i++) {
                financialData.add(new AnalyticsItemModel(financial.getJSONObject(i).getString("label"), financial.getJSONObject(i).get("data")));
            }
            for (int i = 0; i < allocation.length(); i++) {
                allocationData.add(new AnalyticsItemModel(allocation.getJSONObject(i).getString("label"), allocation.getJSONObject(i).get("data")));
            }
            // The type stored in the model comes from the reply, not from the month value sent in
            // the request.
            String type = jaObj.getString("type");
            return new AnalyticsModel(startDate, enddate, type, patientsData, ratingData, allocationData, financialData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

/*
 * Serves prescriptions for the account user, from the local database or from the server, and
 * stores each server result locally. It uses the context, dbAdapter and accountUser fields of the
 * Controller superclass. Server lookups are matched to stored rows by server id, and a stored
 * match's local id is copied onto the fresh model before it is stored again. Lists are returned
 * newest first by dateAdded. A downloaded file's path is recorded on the stored prescription.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.R;
import com.jalteno.models.PrescriptionModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.httputils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrescriptionController extends Controller {
    public PrescriptionController(Context context) {
        super(context);
    }

    public PrescriptionController(Context context, UserModel accountUser) {
        super(context, accountUser);
    }


    /**
     * Opens and closes the adapter itself and returns the first row with this server id, or null
     * when there is none.
     */
    public PrescriptionModel getOfflinePrescription(long serverId)
    {
        dbAdapter.open();
        List<PrescriptionModel> list = dbAdapter.getPrescriptions("server_id = " + serverId);
        dbAdapter.closedb();
        return (list.isEmpty())? null: list.get(0);
    }

    public List<PrescriptionModel> getOfflinePrescriptions()
    {
        dbAdapter.open();
        List<PrescriptionModel> list = dbAdapter.getPrescriptions(null);
        dbAdapter.closedb();
        // Compares o2 to o1, so dates run newest first; dates 5 and 9 come back as 9 then 5.
        list.sort(new Comparator<PrescriptionModel>() {
            @Override
            public int compare(PrescriptionModel o1, PrescriptionModel o2) {
                return o2.getDateAdded().compareTo(o1.getDateAdded());
            }
        });
        return list;
    }

    /**
     * Returns null when the request, the parsing or the store throws.
     */
    public  PrescriptionModel getOnlinePrescription(long serverId) {
        //api/prescription/2
        try {
            String rootUrl = "api/prescription/" + serverId;
            String url = context.getString(R.string.api_url) + rootUrl;
            String output = httputils.HttpAction(url, null, "GET", "Basic " + accountUser.getAuthentication());
            JSONObject object = new JSONObject(output);

            dbAdapter.open();
            PrescriptionModel prescriptionModel = PrescriptionModel.convertFromJsonObject(object);
            // The flag passed to storePrescription is true when a row with the same server id
            // already exists; the model then carries that row's local id.
            PrescriptionModel storedPrescriptionModel = getOfflinePrescription(prescriptionModel.getServerId());
            boolean isExisting = false;
            if (storedPrescriptionModel != null)
            {
                isExisting = true;
                prescriptionModel.setId(storedPrescriptionModel.getId());
            }

            dbAdapter.storePrescription(prescriptionModel, isExisting);
            dbAdapter.closedb();
            return prescriptionModel;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every prescription in the array gets the same existing-row check as a single fetch, is
     * stored and is collected; the list is then sorted newest first, or null is returned if
     * anything throws.
     */
    public List<PrescriptionModel> getOnlinePrescriptions() //get prescriptions from api/user/{id}/prescription
    {
        try {
            List<PrescriptionModel> list = new ArrayList<>();
            String rootUrl = "api/user/" + accountUser.getServerid() + "/prescription";
            String url = context.getString(R.string.api_url) + rootUrl;
            String output = httputils.HttpAction(url, null, "GET","Basic " + accountUser.getAuthentication());
            JSONArray array = new JSONArray(output);
            dbAdapter.open();
            for (int i = 0; i < array.length(); i++)
            {
                PrescriptionModel prescriptionModel = PrescriptionModel.convertFromJsonObject(array.getJSONObject(i));

                PrescriptionModel storedPrescriptionModel = getOfflinePrescription(prescriptionModel.getServerId());
                boolean isExisting = false;
                if (storedPrescriptionModel != null)
                {
                    isExisting = true;
                    prescriptionModel.setId(storedPrescriptionModel.getId());
                }
                dbAdapter.storePrescription(prescriptionModel, isExisting);
                list.add(prescriptionModel);
            }
            dbAdapter.closedb();
            list.sort(new Comparator<PrescriptionModel>() {
                @Override
                public int compare(PrescriptionModel o1, PrescriptionModel o2) {
                    return o2.getDateAdded().compareTo(o1.getDateAdded());
                }
            });
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String downloadPrescriptionFile(Long serverId)
    {
        try
        {
            List<PrescriptionModel> list = new ArrayList<>();
            String rootUrl = "api/prescription/" + serverId + "/download-file";
            String url = context.getString(R.string.api_url) + rootUrl;

            // A random UUID plus ".pdf" names the download, so repeated downloads do not share a
            // file name.
            String filename = UUID.randomUUID().toString() + ".pdf";
            String downloadedFilePath = httputils.downloadFile(context, url,filename, "Basic " + accountUser.getAuthentication());

            dbAdapter.open();
            PrescriptionModel prescriptionModel = getOfflinePrescription(serverId);
            // The path is saved only on a prescription already stored under this server id, but it
            // is returned either way; null means the download or the lookup threw.
            if (prescriptionModel!= null)
            {
                prescriptionModel.localFile = downloadedFilePath;
                dbAdapter.storePrescription(prescriptionModel, true);
            }

            return downloadedFilePath;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}

/*
 * Keeps subscription plans in step between the server and the local database and orders them for
 * display. Network reads from the plan catalog or from the user's own subscriptions pass through
 * getSubscriptionPlanModels, which merges each plan into its cached row by server id.
 * sortSubscriptions then orders the plans by cost, with the subscribed plan first. Preparing a
 * subscription stores the returned invoice locally, and cancelling one marks the cached plan as
 * cancelled. A boolean flag in the content cache records whether a subscribe prompt may be shown.
 * The adapter is opened before and closed after each group of database calls.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.ActionResponsePayloadModel;
import com.jalteno.models.ContentCacheModel;
import com.jalteno.models.InvoiceItemModel;
import com.jalteno.models.InvoiceModel;
import com.jalteno.models.SubscriptionPlanModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.httputils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionController {

    /**
     * rooturl reaches the whole plan catalog; userurl is the base for per-user paths built with
     * the user's server id.
     */
    private String rooturl = "api/subscription", userurl = "api/user";
    private UserModel u;
    private final Context context;
    private DBAdapter dba;

    public SubscriptionController(Context c) {
        this.context = c;
        dba = new DBAdapter(c);
        u = dba.getuser();
        dba.closedb();
    }

    public SubscriptionController(Context c, UserModel u) {
        this.context = c;
        dba = new DBAdapter(c);
        this.u = u;
    }

    /**
     * With no cached row the prompt defaults to allowed. Otherwise the stored text is parsed, and
     * Boolean.parseBoolean gives true only for "true" in any case; "yes" or an empty value gives
     * false.
     */
    public boolean canShowLivHouseProfilePrompt(){
        List<ContentCacheModel> cache = dba.getContentCache("key = '"+ ContentCacheModel.SHOULD_SHOW_SUBSCRIBE_PROMPT_ON_LIVHOUSE_DOCTOR+"'");
        if (cache.isEmpty()){
            return true;
        }
        else {
            return Boolean.parseBoolean(cache.get(0).getValue());
        }
    }

    /**
     * Upserts the flag under the same key that canShowLivHouseProfilePrompt reads. A new row gets
     * a random UUID and equal created and updated times, while an existing row keeps its id and
     * gets only a new value and update time. isUpdate tells saveContentCache which of the two to
     * do.
     */
    public void setCanShowLivHouseProfilePrompt(boolean canShow){
        List<ContentCacheModel> cache = dba.getContentCache("key = '"+ ContentCacheModel.SHOULD_SHOW_SUBSCRIBE_PROMPT_ON_LIVHOUSE_DOCTOR+"'");
        ContentCacheModel model;
        boolean isUpdate = false;
        if (cache.size() == 0){
            model = new ContentCacheModel(UUID.randomUUID().toString(), ContentCacheModel.SHOULD_SHOW_SUBSCRIBE_PROMPT_ON_LIVHOUSE_DOCTOR,
                    Boolean.toString(canShow), System.currentTimeMillis(), System.currentTimeMillis());
        }
        else {
            model = cache.get(0);
            model.setValue(Boolean.toString(canShow));
            model.setDateUpdated(System.currentTimeMillis());
            isUpdate = true;
        }
        dba.saveContentCache(model, isUpdate);

    }

    /**
     * POSTs to api/user/{serverid}/subscription/{planid}/prepare. A FAILURE status is returned
     * with no payload. On success the "PayLoad" invoice is saved, followed by each of its items.
     * Any exception, including a parse error, is reported as a no-network response.
     */
    public ActionResponsePayloadModel<InvoiceModel> prepareSubscription(int planid) {
        try {
            String json = httputils.HttpAction(context.getString(R.string.api_url) + userurl + "/" + u.getServerid() + "/subscription/" + planid + "/prepare",
                    null, "POST", "Basic " + u.authentication);

            JSONObject resp = new JSONObject(json);
            ActionResponseModel actionResponse = ActionResponseModel.createFromJSONObject(resp);
            if (actionResponse.getResultStatus() == ActionResponseModel.STATUS.FAILURE) {
                return new ActionResponsePayloadModel<>(null, actionResponse);
            }

            InvoiceModel invoiceModel = InvoiceModel.createFromJSON(resp.getJSONObject("PayLoad"));

            dba.open();

            // Set before saving, so the stored invoice row carries the hidden flag.
            invoiceModel.setHidden(true);
            dba.saveinvoice(invoiceModel, false);
            for (InvoiceItemModel item: invoiceModel.getItems()){
                dba.saveinvoiceitem(item, false);
            }
            dba.closedb();

            return new ActionResponsePayloadModel<>(invoiceModel, actionResponse);
        } catch (Exception ne) {
            return new ActionResponsePayloadModel<>(null, ActionResponseModel.createNoNetworkResponse());
        }
    }

    /**
     * On FAILURE the server's response is returned and nothing local changes. On success, a cached
     * plan with this server id is marked unsubscribed and cancelled, with both times set to now;
     * with no cached row only the server response comes back. Exceptions give null.
     */
    public ActionResponseModel cancelSubscription(int planid) {
        try {
            String json = httputils.HttpAction(context.getString(R.string.api_url) + userurl + "/" + u.getServerid() + "/subscription/" + planid + "/cancel",
                    null, "POST", "Basic " + u.authentication);

            JSONObject o = new JSONObject(json);
            ActionResponseModel actionResponseModel = ActionResponseModel.createFromJSONObject(o);
            if (actionResponseModel.getResultStatus() == ActionResponseModel.STATUS.FAILURE) {
                return actionResponseModel;
            }

            dba.open();
            List<SubscriptionPlanModel> models = dba.getSubscriptions("server_id = " + planid);
            if (models.size() > 0) {
                SubscriptionPlanModel spm = models.get(0);
                spm.setDateUpdated(System.currentTimeMillis());
                spm.setSubscribed(false);
                spm.setCancelled(true);
                spm.setDateCancelled(System.currentTimeMillis());

                dba.saveSubscription(spm, true);
            }
            dba.closedb();
            return actionResponseModel;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Selects the rows whose expiry_date is at or after the current time in milliseconds. If
     * sorting throws after the read succeeded, the unsorted rows are returned; if the read throws,
     * an empty list is returned.
     */
    public List<SubscriptionPlanModel> getOfflineActiveSubscriptionPlan() {
        List<SubscriptionPlanModel> offlineSubs = new ArrayList<>();
        try {
            dba.open();
            offlineSubs = dba.getSubscriptions("expiry_date >= " + System.currentTimeMillis());
            dba.closedb();

            return sortSubscriptions(offlineSubs);
        } catch (Exception e) {
            e.printStackTrace();
            dba.closedb();

            return offlineSubs;
        }
    }

    public List<SubscriptionPlanModel> getAllOfflineAvailableSubscriptions() {
        List<SubscriptionPlanModel> offlineSubs = new ArrayList<>();
        try {
            dba.open();
            // A null filter reads every cached plan.
            offlineSubs = dba.getSubscriptions(null);
            dba.closedb();
            return sortSubscriptions(offlineSubs);
        } catch (Exception e) {
            e.printStackTrace();
            dba.closedb();
            return offlineSubs;
        }
    }

    public List<SubscriptionPlanModel> getAllAvailableSubscriptionOptions() {
        try {
            String json = httputils.HttpAction(context.getString(R.string.api_url) + rooturl, null, "GET", "Basic " + u.authentication);

            // false keeps the locally known subscription state, because the catalog endpoint is
            // not trusted to describe this user's subscriptions.
            return getSubscriptionPlanModels(json, false);
        } catch (Exception e) {
            return null;
        }
    }

    public List<SubscriptionPlanModel> getOnlineActiveSubscriptionPlans() {
        try {
            String json = httputils.HttpAction(context.getString(R.string.api_url) + userurl + "/" + u.getServerid() + "/subscription", null, "GET", "Basic " + u.authentication);

            // true lets this user-specific endpoint's subscription fields replace the cached ones.
            return getSubscriptionPlanModels(json, true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For each plan, a cached row with the same server id lends its local id, so the save updates
     * that row instead of inserting a duplicate. For catalog reads it also copies the subscribed,
     * cancelled, date and expiry fields, so the fetch does not overwrite what is stored locally.
     * JSON and date errors are thrown on to the public callers, which turn them into null.
     */
    private List<SubscriptionPlanModel> getSubscriptionPlanModels(String json, boolean isFromClientSubscriptionEndPoint) throws JSONException, ParseException {
        List<SubscriptionPlanModel> subscriptionPlans = new ArrayList<>();
        JSONArray jarr = new JSONArray(json);
        dba.open();
        for (int i = 0; i < jarr.length(); i++) {
            JSONObject jo = jarr.getJSONObject(i);
            SubscriptionPlanModel spm = SubscriptionPlanModel.createFromJSON(jo);
            List<SubscriptionPlanModel> cachedSubs = dba.getSubscriptions("server_id = " + spm.getServerId());
            if (cachedSubs.size() > 0) {
                SubscriptionPlanModel cs = cachedSubs.get(0);
                spm.setId(cs.getId());
                if (!isFromClientSubscriptionEndPoint) {
                    spm.setSubscribed(cs.isSubscribed());
                    spm.setDateSubscribed(cs.getDateSubscribed());
                    spm.setDateCancelled(cs.getDateCancelled());
                    spm.setCancelled(cs.isCancelled());
                    spm.setExpiryDate(cs.getExpiryDate());
                    spm.setDateUpdated(cs.getDateUpdated());
                }
                dba.saveSubscription(spm, true);
            } else {
                dba.saveSubscription(spm, false);
            }
            subscriptionPlans.add(spm);
        }
        dba.closedb();
        return sortSubscriptions(subscriptionPlans);
    }

    public void setUser(UserModel user){
        this.u = user;
    }

    /**
     * Sorts a copy by ascending cost and then moves the subscribed plan to the front. If several
     * are subscribed, the last one in cost order wins and the others keep their places. For
     * example, costs 5 (subscribed), 10, 20 (subscribed) become 20, 5, 10.
     */
    private List<SubscriptionPlanModel> sortSubscriptions(List<SubscriptionPlanModel> offlineSubs) {
        List<SubscriptionPlanModel> sortedList = new ArrayList<>(offlineSubs);
        Collections.sort(sortedList, new SortByCost());

        SubscriptionPlanModel activeSubscription = null;
        int activeSubIndex = -1;
        int index = 0;
        for (SubscriptionPlanModel model: sortedList){
            if (model.isSubscribed()){
                activeSubscription = model;
                activeSubIndex = index;
            }
            index++;
        }

        if (activeSubscription != null){
            sortedList.remove(activeSubIndex);
            sortedList.add(0, activeSubscription);
        }
        return sortedList;
    }

    static class SortByCost implements Comparator<SubscriptionPlanModel> {
        @Override
        public int compare(SubscriptionPlanModel model, SubscriptionPlanModel t1) {
            // The sign of the cost difference decides the order, giving ascending cost.
            return (int)(model.getCost() - t1.getCost());
        }
    }

    /**
     * Deletes the invoice's item rows first and then the invoice row whose serverid matches the
     * same value. Any failure is swallowed, which can leave the adapter open.
     */
    public void deleteLocalInvoiceItem(long invoiceId) {
        try {
            dba.open();
            dba.executerawquery("delete from itemtable where invoiceid = " + invoiceId);
            dba.executerawquery("delete from invoice where serverid = " + invoiceId);

            dba.closedb();
        } catch (Exception ignored) { }
    }

    public UserModel getUser() {
        return u;
    }
}

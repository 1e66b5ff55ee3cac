/*
 * Fetches the symptom-checker question sets for two kinds, general and pregnancy, and sends
 * answered symptoms to the server for evaluation. Each public method is a thin wrapper that picks
 * the query type and the content-cache key. An online fetch saves the raw JSON array under that
 * key, and the offline readers parse it back, so they return an empty list until a fetch has
 * stored something. Evaluation posts the answers as a JSON array and maps the "PayLoad" reply into
 * DiseaseProbabilityModel items.
 */
package com.jalteno.controllers;

import android.content.Context;

import com.jalteno.R;
import com.jalteno.db.DBAdapter;
import com.jalteno.models.ActionResponseModel;
import com.jalteno.models.ActionResponsePayloadModel;
import com.jalteno.models.ContentCacheModel;
import com.jalteno.models.DiseaseProbabilityModel;
import com.jalteno.models.SymptomModel;
import com.jalteno.models.UserModel;
import com.jalteno.utils.httputils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SymptomCheckerController {
    /**
     * The trailing slash lets "features?type=" and "?type=" be appended directly.
     */
    String rooturl = "api/symptom-checker/";
    UserModel u;
    DBAdapter dba;
    Context context;
    /**
     * The server-type strings go in the type query parameter, and the two cache constants name the
     * content-cache rows that hold each set.
     */
    static final String GENERAL_SERVER_TYPE = "general";
    static final String PREGNANCY_SERVER_TYPE = "pregnancy";
    static final String PREGNANCY_SYMPTOM_QUIZ_CACHE = "pregnancy_symptom_quiz_cache";
    static final String GENERAL_SYMPTOM_QUIZ_CACHE = "general_symptom_quiz_cache";

    public UserModel getUser(){
        return u;
    }

    /**
     * Opens the adapter only long enough to load the stored user whose credentials sign every
     * request.
     */
    public SymptomCheckerController(Context context){
        this.context = context;
        dba = new DBAdapter(context);
        dba.open();
        u = dba.getuser();
        dba.closedb();
    }

    public List<SymptomModel> getOfflinePregnancySymptomQuiz(){
        return getOfflineSymptomQuiz(PREGNANCY_SYMPTOM_QUIZ_CACHE);
    }

    public List<SymptomModel> getOfflineGeneralSymptomQuz(){
        return getOfflineSymptomQuiz(GENERAL_SYMPTOM_QUIZ_CACHE);
    }

    /**
     * An absent cache row gives an empty list. Any exception while parsing is swallowed, so a
     * damaged cache value yields the items parsed before the error rather than null.
     */
    private List<SymptomModel> getOfflineSymptomQuiz(String genericSymptomQuizCache){
        List<SymptomModel> list = new ArrayList<>();
        try {
            List<ContentCacheModel> cache = dba.getContentCache("key = '"+ genericSymptomQuizCache +"'");
            if (cache.size() == 0){
                return list;
            }
            ContentCacheModel ncm = cache.get(0);
            JSONArray jsonArray = new JSONArray(ncm.getValue());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                SymptomModel prob = SymptomModel.createFromJSONObject(jo);
                list.add(prob);
            }
        }
        catch (Exception e){

        }
        return list;
    }

    public List<SymptomModel> getOnlinePregnancySymptomQuiz(){
        return getOnlineSymptomQuiz(PREGNANCY_SERVER_TYPE, PREGNANCY_SYMPTOM_QUIZ_CACHE);
    }

    public List<SymptomModel> getOnlineGeneralSymptomQuiz(){
        return getOnlineSymptomQuiz(GENERAL_SERVER_TYPE, GENERAL_SYMPTOM_QUIZ_CACHE);
    }

    public ActionResponsePayloadModel<List<DiseaseProbabilityModel>> evaluatePregnancyQuiz(List<SymptomModel> results){
        return evaluateSymptomsQuiz(results, PREGNANCY_SERVER_TYPE);
    }

    public ActionResponsePayloadModel<List<DiseaseProbabilityModel>> evaluateGeneralQuiz(List<SymptomModel> results){
        return evaluateSymptomsQuiz(results, GENERAL_SERVER_TYPE);
    }

    /**
     * Each symptom is serialised by its toJSONObject into one array and sent as a string body
     * through HttpAction2. For pregnancy the URL ends "api/symptom-checker/?type=pregnancy". A
     * FAILURE status comes back without a list, and any exception is reported as a no-network
     * response.
     */
    private ActionResponsePayloadModel<List<DiseaseProbabilityModel>> evaluateSymptomsQuiz(List<SymptomModel> results, String serverType){
        try {
            String url = context.getString(R.string.api_url) + rooturl + "?type="+ serverType;

            JSONArray jsonArray = new JSONArray();
            for (SymptomModel symptomModel: results){
                jsonArray.put(symptomModel.toJSONObject());
            }

            String json = httputils.HttpAction2(url, jsonArray.toString(), "POST", "Basic " + u.getAuthentication());

            JSONObject jsonObject = new JSONObject(json);
            ActionResponseModel actionResponse = ActionResponseModel.createFromJSONObject(jsonObject);
            if (actionResponse.getResultStatus() == ActionResponseModel.STATUS.FAILURE){
                return new ActionResponsePayloadModel<>(null, actionResponse);
            }

            JSONArray respJson = jsonObject.getJSONArray("PayLoad");
            List<DiseaseProbabilityModel> jsonList = new ArrayList<>();
            for (int i = 0; i < respJson.length(); i++) {
                JSONObject jo = respJson.getJSONObject(i);
                DiseaseProbabilityModel prob = DiseaseProbabilityModel.createFromJSONObject(jo);
                jsonList.add(prob);
            }

            return new ActionResponsePayloadModel<>(jsonList, actionResponse);
        } catch (Exception e) {
            return new ActionResponsePayloadModel<>(null, ActionResponseModel.createNoNetworkResponse());
        }
    }

    /**
     * This retrieves the symptom checker features
     * It also saves this fetched features in our local cache.
     * The key used in saving to local cache is stored in {@link com.jalteno.controllers.SymptomCheckerController#GENERAL_SYMPTOM_QUIZ_CACHE} or
     * {@link com.jalteno.controllers.SymptomCheckerController#PREGNANCY_SYMPTOM_QUIZ_CACHE}
     * @param type the back end type {@link com.jalteno.controllers.SymptomCheckerController#GENERAL_SERVER_TYPE} or
     * {@link com.jalteno.controllers.SymptomCheckerController#PREGNANCY_SERVER_TYPE}
     * @param cacheKey The local cache all these features should be saved under
     * @return List of queried features
     */
    private List<SymptomModel> getOnlineSymptomQuiz(String type, String cacheKey){
        try {
            List<SymptomModel> list = new ArrayList<>();
            // The raw response is kept in result so that the same text can be cached.
            String result = httputils.HttpAction(context.getString(R.string.api_url) + rooturl + "features?type="+type, null, "GET", "Basic " + u.getAuthentication());

            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                SymptomModel prob = SymptomModel.createFromJSONObject(jo);
                list.add(prob);
            }

            // The cache is written only after every element has parsed, so a malformed reply
            // leaves the earlier cached set in place. The raw text is stored, in the same format
            // that getOfflineSymptomQuiz parses.
            List<ContentCacheModel> cache = dba.getContentCache("key = '"+ cacheKey +"'");
            if (cache.size() > 0){
                ContentCacheModel ncm = cache.get(0);
                ncm.setValue(result);
                ncm.setDateUpdated(System.currentTimeMillis());
                dba.saveContentCache(ncm, true);
            }
            else {
                ContentCacheModel ncm = new ContentCacheModel(UUID.randomUUID().toString(), cacheKey, result, System.currentTimeMillis(),
                        System.currentTimeMillis());
                dba.saveContentCache(ncm, false);
            }
            return list;
        }
        catch (Exception e){

        }

        // Unlike the offline readers, which fall back to an empty list, a failed fetch returns
        // null.
        return null;
    }
}

/*
 * Bundles a user with lists of certification and education entries. createFromJSON builds both
 * lists from optional JSON arrays, parses the required "user" object and hands all three to the
 * constructor. The constructor and setters store the references as given, without copying or null
 * checks.
 */
package com.jalteno.models;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorInfoModel {

    private UserModel user;
    private List<CertificationModel> certificationModels;
    private List<EducationModel> educationModels;

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }

    public List<CertificationModel> getCertificationModels() {
        return certificationModels;
    }

    public void setCertificationModels(List<CertificationModel> certificationModels) {
        this.certificationModels = certificationModels;
    }

    public List<EducationModel> getEducationModels() {
        return educationModels;
    }

    public void setEducationModels(List<EducationModel> educationModels) {
        this.educationModels = educationModels;
    }

    public DoctorInfoModel(UserModel user, List<CertificationModel> certificationModels, List<EducationModel> educationModels) {
        this.user = user;
        this.certificationModels = certificationModels;
        this.educationModels = educationModels;
    }

    /**
     * Both lists are always non-null here: a missing or JSON-null array leaves its list empty, and
     * entries keep the array's order. An exception from a nested factory, or a missing "user" key,
     * propagates and abandons the whole parse.
     */
    public static DoctorInfoModel createFromJSON(JSONObject o) throws JSONException, ParseException {
        List<EducationModel> educationModels = new ArrayList<>();
        List<CertificationModel> certificationModels = new ArrayList<>();
        if (!o.isNull("certifications")) {
            JSONArray list = o.getJSONArray("certifications");
            for (int i = 0; i < list.length(); i++) {
                certificationModels.add(CertificationModel.createFromJSONObject(list.getJSONObject(i)));
            }
        }
        if (!o.isNull("education")) {
            JSONArray list = o.getJSONArray("education");
            for (int i = 0; i < list.length(); i++) {
                educationModels.add(EducationModel.createFromJsonObject(list.getJSONObject(i)));
            }
        }
        // The user is parsed after both arrays, so array errors surface first.
        UserModel userModel = UserModel.createUserModelFromJSONObject(o.getJSONObject("user"));
        return new DoctorInfoModel(userModel, certificationModels, educationModels);
    }


}

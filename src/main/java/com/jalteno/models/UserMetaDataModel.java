/*
 * Carries one user metadata flag, isLivHouseDoctor, fixed at construction, and converts it to and
 * from JSON under the key is_livhouse_doctor. Each of the three writers builds a fresh JSONObject
 * on every call, swallows any exception and then returns null.
 */
package com.jalteno.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMetaDataModel implements Serializable {
    public boolean isLivHouseDoctor() {
        return isLivHouseDoctor;
    }

    private final boolean isLivHouseDoctor;


    public UserMetaDataModel(boolean isLivHouseDoctor) {
        this.isLivHouseDoctor = isLivHouseDoctor;
    }

    public static UserMetaDataModel createFromJSON(JSONObject jsonObject) throws JSONException {
        // getBoolean throws JSONException when the key is missing or is not a boolean, so no
        // default is applied here, unlike getDefaultJSON.
        return new UserMetaDataModel(jsonObject.getBoolean("is_livhouse_doctor"));
    }

    public static String getDefaultJSON() {
        try {
            JSONObject defaultObject = new JSONObject();
            defaultObject.put("is_livhouse_doctor", false);
            return defaultObject.toString();
        } catch (Exception e) {

        }
        return null;
    }

    public String toJSONString() {
        try {
            JSONObject defaultObject = new JSONObject();
            defaultObject.put("is_livhouse_doctor", isLivHouseDoctor);
            return defaultObject.toString();
        } catch (Exception e) {

        }
        return null;
    }

    public JSONObject toJson() {
        try {
            JSONObject defaultObject = new JSONObject();
            defaultObject.put("is_livhouse_doctor", isLivHouseDoctor);
            return defaultObject;
        } catch (Exception e) {

        }
        return null;
    }
}

package com.jalteno.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One benefit of a subscription plan. Benefits have no table of their own: a plan row keeps them
 * as a JSON array built from toJSONString, and createFromJsonObject reads both that array and the
 * server's, so the two use the same keys, "id" and "name".
 */
public class SubscriptionBenefitModel {

    private int serverId;
    private String name;

    public SubscriptionBenefitModel(int serverId, String name) {
        this.serverId = serverId;
        this.name = name;
    }

    public int getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public String toJSONString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", serverId);
        jsonObject.put("name", name);
        return jsonObject.toString();
    }

    public static SubscriptionBenefitModel createFromJsonObject(JSONObject jsonObject) throws JSONException {
        return new SubscriptionBenefitModel(jsonObject.getInt("id"), jsonObject.getString("name"));
    }
}

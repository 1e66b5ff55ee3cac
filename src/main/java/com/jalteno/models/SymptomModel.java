package com.jalteno.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One question of the symptom or pregnancy quiz: the feature's server id, its name, the answers
 * it offers and the answer chosen, which is null until one is picked.
 */
public class SymptomModel {

    private int serverId;
    private String name;
    private List<String> options;
    private String value;

    public SymptomModel(int serverId, String name, List<String> options, String value) {
        this.serverId = serverId;
        this.name = name;
        this.options = options;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public List<String> getOptions() {
        return options;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Reads {id, name, options[], value}. value may be absent or null, as it is in the feature
     * list the server sends. Missing id, name or options throw JSONException.
     */
    public static SymptomModel createFromJSONObject(JSONObject jsonObject) throws JSONException {
        List<String> options = new ArrayList<>();
        JSONArray optionArray = jsonObject.getJSONArray("options");
        for (int i = 0; i < optionArray.length(); i++) {
            options.add(optionArray.getString(i));
        }
        return new SymptomModel(jsonObject.getInt("id"), jsonObject.getString("name"), options,
                jsonObject.isNull("value") ? null : jsonObject.getString("value"));
    }

    /**
     * The answer sent for evaluation: {id, name, value}, with value null when unanswered.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", serverId);
        jsonObject.put("name", name);
        jsonObject.put("value", value == null ? JSONObject.NULL : value);
        return jsonObject;
    }
}

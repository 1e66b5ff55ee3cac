package com.jalteno.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One condition from a quiz evaluation and its probability, a fraction from 0 to 1.
 */
public class DiseaseProbabilityModel {

    private String name;
    private double probability;

    public DiseaseProbabilityModel(String name, double probability) {
        this.name = name;
        this.probability = probability;
    }

    public String getName() {
        return name;
    }

    public double getProbability() {
        return probability;
    }

    /**
     * Reads {name, probability}; either key missing throws JSONException.
     */
    public static DiseaseProbabilityModel createFromJSONObject(JSONObject jsonObject) throws JSONException {
        return new DiseaseProbabilityModel(jsonObject.getString("name"), jsonObject.getDouble("probability"));
    }
}

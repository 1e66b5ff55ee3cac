package com.jalteno.models;

/**
 * One point of an analytics series: its label and the raw JSON value the server sent for it,
 * which may be a number, a string or an object.
 */
public class AnalyticsItemModel {

    private final String label;
    private final Object data;

    public AnalyticsItemModel(String label, Object data) {
        this.label = label;
        this.data = data;
    }
}

/*
 * Holds one BMI reading with its local id, the time it was added and a synced flag.
 */
package com.jalteno.models;

public class BMIModel {

    public BMIModel(double bmiValue, int id, int isSynced, Long dateAdded) {
        this.bmiValue = bmiValue;
        this.id = id;
        // Only 1 means synced; any other integer gives false.
        this.isSynced = isSynced == 1;
        this.dateAdded = dateAdded;
    }

    private double bmiValue;
    private int id;
    private boolean isSynced;
    private Long dateAdded;

    public double getBmiValue() {
        return bmiValue;
    }

    public void setBmiValue(double bmiValue) {
        this.bmiValue = bmiValue;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isSynced() {
        return isSynced;
    }

    /**
     * Takes an int like the constructor rather than a boolean, and applies the same rule: 1 means
     * synced, anything else means not synced.
     */
    public void setSynced(int synced) {
        isSynced = synced == 1;
    }

    public Long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Long dateAdded) {
        this.dateAdded = dateAdded;
    }
}

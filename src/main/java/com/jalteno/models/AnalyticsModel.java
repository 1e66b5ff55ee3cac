/*
 * Holds one analytics result: a start date, an end date and a type, all as strings, plus four
 * lists of AnalyticsItemModel for patient, rating, allocation and financial statistics. The
 * constructor stores each list reference as given and the getters return those same references.
 * Changes made to a returned list therefore show up in the model.
 */
package com.jalteno.models;

import java.util.List;

public class AnalyticsModel {

    private String startdate;
    /**
     * The field is spelled endate, and its accessors are getEndate and setEndate.
     */
    private String endate;
    private String type;

    private List<AnalyticsItemModel> patientstats;
    private List<AnalyticsItemModel> ratingstats;
    private List<AnalyticsItemModel> allocationstats;
    private List<AnalyticsItemModel> financialstats;

    /**
     * startDate and endDate go to the fields startdate and endate. The four lists must be passed
     * in patient, rating, allocation, financial order; they share one type, so a swap would still
     * compile.
     */
    public AnalyticsModel(String startDate,String endDate,String type
            ,List<AnalyticsItemModel> patientstats
            ,List<AnalyticsItemModel> ratingstats,List<AnalyticsItemModel> allocationstats
            ,List<AnalyticsItemModel> financialstats){

        this.startdate = startDate;
        this.endate = endDate;
        this.type = type;

        this.patientstats = patientstats;
        this.ratingstats = ratingstats;
        this.allocationstats = allocationstats;
        this.financialstats = financialstats;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public String getEndate() {
        return endate;
    }

    public void setEndate(String endate) {
        this.endate = endate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<AnalyticsItemModel> getPatientstats() {
        return patientstats;
    }

    public void setPatientstats(List<AnalyticsItemModel> patientstats) {
        this.patientstats = patientstats;
    }

    public List<AnalyticsItemModel> getRatingstats() {
        return ratingstats;
    }

    public void setRatingstats(List<AnalyticsItemModel> ratingstats) {
        this.ratingstats = ratingstats;
    }

    public List<AnalyticsItemModel> getAllocationstats() {
        return allocationstats;
    }

    public void setAllocationstats(List<AnalyticsItemModel> allocationstats) {
        this.allocationstats = allocationstats;
    }

    public List<AnalyticsItemModel> getFinancialstats() {
        return financialstats;
    }

    public void setFinancialstats(List<AnalyticsItemModel> financialstats) {
        this.financialstats = financialstats;
    }
}

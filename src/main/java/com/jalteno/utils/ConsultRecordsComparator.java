/*
 * Supplies four comparators over consultation records, ordering by from id, pay type, start time
 * or end time. Each getter returns a new instance of a private stateless nested class. The two
 * time comparators place records with a null time ahead of all others and compare the rest with
 * the time's own compareTo. The id and pay-type comparators call compareTo directly, so a null
 * value on the first record there throws NullPointerException.
 */
package com.jalteno.utils;

import com.jalteno.models.ConsultationModel;

import java.util.Comparator;

public class ConsultRecordsComparator {

    public static Comparator<ConsultationModel> getNameComparator(){
        return new ConsultNameComparator();
    }

    public static Comparator<ConsultationModel> getCostComparator(){
        return new ConsultCostComparator();
    }

    public static Comparator<ConsultationModel> getStartDateComparator(){
        return new ConsultStartComparator();
    }

    public static Comparator<ConsultationModel> getEndDateComparator(){
        return new ConsultEndComparator();
    }

    private static class ConsultNameComparator implements Comparator<ConsultationModel>{
        @Override
        public int compare(ConsultationModel consultationModel1, ConsultationModel consultationModel2) {
            // Orders by getFromid, not by any display name, so the result follows whatever order
            // that id type's compareTo defines.
            return consultationModel1.getFromid().compareTo(consultationModel2.getFromid());
        }
    }

    private static class ConsultCostComparator implements Comparator<ConsultationModel>{
        @Override
        public int compare(ConsultationModel consultationModel1, ConsultationModel consultationModel2) {
            // Despite the getter's name, this orders by pay type through its compareTo, not by a
            // numeric cost.
            return consultationModel1.getPayType().compareTo(consultationModel2.getPayType());
        }
    }

    // Records without a start time sort first
    private static class ConsultStartComparator implements Comparator<ConsultationModel>{
        @Override
        public int compare(ConsultationModel consultationModel1, ConsultationModel consultationModel2) {
            // Both values are checked for null first so that two missing times count as equal. For
            // example, null against a set time returns -1 and a set time against null returns 1,
            // which keeps the order consistent in both directions.
            if(consultationModel1.getStart_time() == null && consultationModel2.getStart_time() == null)
                return 0;
            if(consultationModel1.getStart_time() == null)
                return -1;
            if(consultationModel2.getStart_time() == null)
                return 1;
            return consultationModel1.getStart_time().compareTo(consultationModel2.getStart_time());
        }
    }
    // Records without an end time sort first
    private static class ConsultEndComparator implements Comparator<ConsultationModel>{
        @Override
        public int compare(ConsultationModel consultationModel1, ConsultationModel consultationModel2) {
            // Mirrors the start-time checks. The both-null test has to come first, because testing
            // one side alone would return -1 for two nulls in either order and break symmetry.
            if(consultationModel1.getEnd_time() == null && consultationModel2.getEnd_time() == null)
                return 0;
            if(consultationModel1.getEnd_time() == null)
                return -1;
            if(consultationModel2.getEnd_time() == null)
                return 1;
            return consultationModel1.getEnd_time().compareTo(consultationModel2.getEnd_time());
        }
    }
}

/*
 * Wraps a record of any type so that records and timeline entries can share one list, and orders
 * records by getOrder.
 */
package com.jalteno.models;

public class RecordViewModel<T> implements Comparable<RecordViewModel<T>> {

    boolean isTimeLine;
    String timeline;
    T recordModel;

    public RecordViewModel(T model,boolean isTimeLine,String timeline){
        this.recordModel = model;

        this.isTimeLine = isTimeLine;
        this.timeline   = timeline;
    }

    public T getRecordModel() {
        return recordModel;
    }

    public boolean isTimeLine() {
        return isTimeLine;
    }

    public String getTimeline() {
        return timeline;
    }

    /**
     * Returns 0 here, so unless a subclass overrides it every two records compare equal.
     */
    public Long getOrder(){
        return 0l;
    }

    @Override
    public int compareTo(RecordViewModel<T> otherRecord) {
        // A timeline entry on either side makes the result 0, so it is treated as equal to every
        // record.
        if (otherRecord.isTimeLine() || this.isTimeLine) return 0;
        return getOrder().compareTo(otherRecord.getOrder());
    }

    public boolean isSameCategory(){
        return true;
    }
}

/*
 * Holds a thread id and three timestamps (start, end and added) as nullable Long values, with no
 * checks between them, so dateEnd is not forced to follow dateStart. The constructor copies them
 * as given, and each has a plain getter and setter.
 */
package com.jalteno.models;

public class DisappearingMessageRecordModel {
    private Long dateStart;
    private Long dateEnd;
    private Long threadID;
    private Long dateAdded;

    public DisappearingMessageRecordModel(Long dateStart, Long dateEnd, Long threadID, Long dateAdded) {
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.threadID = threadID;
        this.dateAdded = dateAdded;
    }

    public Long getDateStart() {
        return dateStart;
    }

    public void setDateStart(Long dateStart) {
        this.dateStart = dateStart;
    }

    public Long getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Long dateEnd) {
        this.dateEnd = dateEnd;
    }

    public Long getThreadID() {
        return threadID;
    }

    public void setThreadID(Long threadID) {
        this.threadID = threadID;
    }

    public Long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Long dateAdded) {
        this.dateAdded = dateAdded;
    }
}

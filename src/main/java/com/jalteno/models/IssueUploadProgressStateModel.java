/*
 * Lists the issue upload states, each with an int value equal to its declaration position, so the
 * value and the ordinal give the same number.
 */
package com.jalteno.models;

public enum IssueUploadProgressStateModel {

    UPLOADED_PROGRESS_STATE(0),
    FAILED_ALLOCATION_PROGRESS_STATE(1),
    COMPLETED_STATE(2),
    FAILED_UPLOAD_PROGRESS_STATE(3),
    UPLOADING_PROGRESS_STATE(4);

    int value;

    IssueUploadProgressStateModel(int val) { // constructor
        this.value = val;
    }

    int getValue() {
        return value;
    }

    IssueUploadProgressStateModel() {
        this.value = ordinal();
    }
}

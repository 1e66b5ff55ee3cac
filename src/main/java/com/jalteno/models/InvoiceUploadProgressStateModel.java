/*
 * Lists the invoice upload and send states, each carrying an int equal to its ordinal, which
 * InvoiceModel stores and maps back through values().
 */
package com.jalteno.models;

public enum InvoiceUploadProgressStateModel {

    UPLOADED_PROGRESS_STATE(0),
    SENDING_FAILED_PROGRESS_STATE(1),
    COMPLETED_STATE(2),
    FAILED_UPLOAD_PROGRESS_STATE(3),
    UPLOADING_PROGRESS_STATE(4),
    SENDING_PROGRESS_STATE(5);

    int value;

    InvoiceUploadProgressStateModel(int val) { // constructor
        this.value = val;
    }

    int getValue() {
        return value;
    }

    InvoiceUploadProgressStateModel() {
        this.value = ordinal();
    }

}

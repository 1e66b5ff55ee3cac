package com.jalteno.models;

//enum to help keep track of progress of submitting certification and files

public enum CertificationUploadProgressState {
    /**
     * Each value equals its position. CertificationModel relies on this when it reads a stored
     * value back by ordinal.
     */
    UPLOADED_PROGRESS_STATE(0),
    SENDING_FAILED_PROGRESS_STATE(1),
    COMPLETED_STATE(2),
    FAILED_UPLOAD_PROGRESS_STATE(3),
    UPLOADING_PROGRESS_STATE(4);

    int value;
    CertificationUploadProgressState(int value) {
        this.value = value;
    }

    int getValue(){
        return this.value;
    }

    CertificationUploadProgressState() {
        this.value = ordinal();
    }

}

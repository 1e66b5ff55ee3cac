/*
 * Pairs two int identifiers, resId and stringId, fixed by the constructor and readable through
 * getters, with no setters.
 */
package com.jalteno.models;

public class MedicalViewOptionModel {
    private boolean isLocalRes;
    private String serverImageURL;
    private int resId;
    private int stringId;

    public MedicalViewOptionModel(int resId, int stringId) {
        this.resId = resId;
        this.stringId = stringId;
    }

    public int getResId() {
        return resId;
    }

    public int getStringId() {
        return stringId;
    }
}

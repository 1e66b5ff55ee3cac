package com.jalteno.models;

/**
 * A cached piece of content or a flag, stored by key in content_cache. Rows are keyed by uid, a
 * random UUID, and dates are epoch milliseconds.
 */
public class ContentCacheModel {

    /**
     * Key of the flag that tells whether the subscribe prompt may show on a LivHouse doctor's
     * profile.
     */
    public static final String SHOULD_SHOW_SUBSCRIBE_PROMPT_ON_LIVHOUSE_DOCTOR = "should_show_subscribe_prompt_on_livhouse_doctor";

    private String uid;
    private String key;
    private String value;
    private long dateAdded;
    private long dateUpdated;

    public ContentCacheModel(String uid, String key, String value, long dateAdded, long dateUpdated) {
        this.uid = uid;
        this.key = key;
        this.value = value;
        this.dateAdded = dateAdded;
        this.dateUpdated = dateUpdated;
    }

    public String getUid() {
        return uid;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public long getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(long dateUpdated) {
        this.dateUpdated = dateUpdated;
    }
}

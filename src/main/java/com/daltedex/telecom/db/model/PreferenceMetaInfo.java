package com.daltedex.telecom.db.model;

/**
 * One row of the SDK's preference table: a key and its value as text.
 */
public class PreferenceMetaInfo {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

/*
 * Holds the version data that Gson parses from the data field of the update response. A field
 * missing from the JSON stays 0 or null, since there are no setters or defaults.
 */
package com.ixvoro.android.appupdate;

import com.google.gson.annotations.SerializedName;

/**
 * 更新接口返回的版本信息
 */
public class AppInfo {
    @SerializedName("versionCode")
    private long versionCode;
    @SerializedName("versionName")
    private String versionName;
    @SerializedName("description")
    private String description;
    /**
     * May be relative; AppUpdate resolves it against the API url before downloading.
     */
    @SerializedName("url")
    private String url;
    /**
     * Null or empty turns off checksum verification.
     */
    @SerializedName("md5")
    private String md5;
    /**
     * Used as the progress total only when the server sends no content length.
     */
    @SerializedName("size")
    private long size;

    public long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public long getSize() {
        return size;
    }
}

/*
 * Holds one log entry: a time in seconds since the epoch, which defaults to the moment of
 * creation, and key/value content. A LinkedHashMap keeps the keys in insertion order, and putting
 * an existing key replaces its value.
 */
package com.ixvoro.android.aliyun.sls.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一条日志: 时间 (秒) 与键值内容
 */
public class Log {
    private int mLogTime = (int) (System.currentTimeMillis() / 1000L);
    private final Map<String, String> mContent = new LinkedHashMap<>();

    public Log() {
    }

    public void PutTime(int logTime) {
        mLogTime = logTime;
    }

    public void PutContent(String key, String value) {
        mContent.put(key, value);
    }

    public int GetTime() {
        return mLogTime;
    }

    /**
     * Returns the live map, so changes made by the caller alter this entry.
     */
    public Map<String, String> GetContent() {
        return mContent;
    }
}

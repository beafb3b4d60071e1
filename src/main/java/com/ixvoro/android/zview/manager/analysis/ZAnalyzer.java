/*
 * Collects decode statistics in a single process-wide instance, keyed by the pair of event name
 * and decoder id. Every public method holds the instance lock while it creates or updates the
 * matching Statistics, and readers get copies.
 */
package com.ixvoro.android.zview.manager.analysis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 解码统计, 按 (事件, 解码器) 汇总; 线程安全
 */
public final class ZAnalyzer {

    private static final ZAnalyzer INSTANCE = new ZAnalyzer();

    /**
     * LinkedHashMap keeps insertion order, so getStatistics lists pairs in the order they were
     * first seen. The map itself is unsynchronised and relies on the synchronized methods.
     */
    private final Map<String, Statistics> mStatistics = new LinkedHashMap<>();

    private ZAnalyzer() {
    }

    public static ZAnalyzer getInstance() {
        return INSTANCE;
    }

    /**
     * The two ids are joined with a newline to form one key, and a missing entry is created on
     * first use; callers must already hold the lock.
     */
    private Statistics statisticsOf(Event event) {
        String key = event.getEventName() + "\n" + event.getDecoderId();
        Statistics s = mStatistics.get(key);
        if (s == null) {
            s = new Statistics(event.getEventName(), event.getDecoderId());
            mStatistics.put(key, s);
        }
        return s;
    }

    public synchronized void recordNewResultEvent(Event event) {
        statisticsOf(event).record(event);
    }

    public synchronized void recordErrorResultEvent(Event event) {
        statisticsOf(event).recordError();
    }

    /**
     * The copies keep returned objects stable while later events keep updating the live ones.
     */
    public synchronized List<Statistics> getStatistics() {
        List<Statistics> list = new ArrayList<>();
        for (Statistics s : mStatistics.values()) {
            list.add(s.copy());
        }
        return list;
    }

    /**
     * Clearing drops every pair, so later events start new Statistics from zero.
     */
    public synchronized void resetStatistics() {
        mStatistics.clear();
    }
}

/*
 * Accumulates counts and timings for one pair of event name and decoder id. It is created and
 * updated only through ZAnalyzer, whose lock guards these unsynchronised counters.
 */
package com.ixvoro.android.zview.manager.analysis;

/**
 * 某事件下某解码器的统计
 */
public final class Statistics {
    private final String eventName;
    private final String decoderId;
    private long totalCount;
    private long decodedCount;
    private long correctedCount;
    private long totalMillis;
    private long decodedMillis;

    /**
     * The constructor is package-private, so only the analysis package creates instances.
     */
    Statistics(String eventName, String decoderId) {
        this.eventName = eventName;
        this.decoderId = decoderId;
    }

    /**
     * The snapshot copy lets callers read counts without holding the analyzer's lock.
     */
    Statistics copy() {
        Statistics s = new Statistics(eventName, decoderId);
        s.totalCount = totalCount;
        s.decodedCount = decodedCount;
        s.correctedCount = correctedCount;
        s.totalMillis = totalMillis;
        s.decodedMillis = decodedMillis;
        return s;
    }

    /**
     * Every event adds to the totals, and decoded events also add to the decoded counters, so
     * decodedCount never exceeds totalCount.
     */
    void record(Event event) {
        totalCount++;
        totalMillis += event.getCostMillis();
        if (event.isDecoded()) {
            decodedCount++;
            decodedMillis += event.getCostMillis();
        }
    }

    /**
     * This counts user reports of wrong results, kept apart from attempts; it does not change
     * totalCount or decodedCount.
     */
    void recordError() {
        correctedCount++;
    }

    public String getEventName() {
        return eventName;
    }

    public String getDecoderId() {
        return decoderId;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public long getDecodedCount() {
        return decodedCount;
    }

    /** Decoded results the user reported as wrong. */
    public long getCorrectedCount() {
        return correctedCount;
    }

    /**
     * Integer division truncates, so 3 events totalling 10 ms average 3 ms; with no events the
     * result is 0, avoiding a division by zero.
     */
    public long getAverageMillis() {
        return totalCount == 0 ? 0 : totalMillis / totalCount;
    }

    public long getAverageDecodedMillis() {
        return decodedCount == 0 ? 0 : decodedMillis / decodedCount;
    }
}

/*
 * Records one decode attempt under an event name: which decoder ran, whether it succeeded and how
 * long it took. ZAnalyzer aggregates these into Statistics.
 */
package com.ixvoro.android.zview.manager.analysis;

import com.ixvoro.android.zview.decoder.DecodeResult;

/**
 * 一次解码事件: 事件名、解码器、是否成功、耗时
 */
public final class Event {
    private final String eventName;
    private final String decoderId;
    private final boolean decoded;
    /**
     * costMillis is the only mutable field, so that setCostMillis can replace the timing after
     * creation.
     */
    private long costMillis;

    public Event(String eventName, String decoderId, boolean decoded, long costMillis) {
        this.eventName = eventName;
        this.decoderId = decoderId;
        this.decoded = decoded;
        this.costMillis = costMillis;
    }

    public static Event createFromResult(String eventName, DecodeResult result) {
        // A result without a decoder is counted under the id "unknown" rather than failing.
        String decoderId = result.getDecoder() == null ? "unknown" : result.getDecoder().getId();
        return new Event(eventName, decoderId, result.isDecoded(), (long) result.getCostMillis());
    }

    public String getEventName() {
        return eventName;
    }

    public String getDecoderId() {
        return decoderId;
    }

    public boolean isDecoded() {
        return decoded;
    }

    public long getCostMillis() {
        return costMillis;
    }

    public void setCostMillis(long costMillis) {
        this.costMillis = costMillis;
    }
}

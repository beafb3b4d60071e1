/*
 * Holds a call's media counters as a map from counter name to long, with a postkid address string
 * alongside. Samples are filled with set, merged with add, which sums counters by name and keeps
 * the newest non-empty address, and emptied with reset. Every getter reads one named counter
 * through get, so a counter never set reads 0, and so does a name spelled differently in set than
 * in its getter. qulity derives a receive ratio from RxTol and RxLoss.
 */
package com.daltedex.telecom.voip;

import java.util.HashMap;
import java.util.Map;

/**
 * The media quality counters of a call (RTP, jitter buffer, FEC), as the engine collects them from
 * the stream statistics. Counters are named after their getters without "get" (e.g. "RxTol").
 */
public class VoipCallQuality {
    /**
     * get treats missing names as 0 without storing them, so the map holds only counters that some
     * sample set or added.
     */
    private final Map<String, Long> mCounters = new HashMap<>();
    /**
     * Starts as the empty string and is reset to it, so the getter returns "" rather than null
     * unless setFinalPostKidAddr is passed null.
     */
    private String mFinalPostKidAddr = "";

    public void set(String counter, long value) {
        // Overwrites any earlier value for the name; summing across samples is left to add.
        mCounters.put(counter, value);
    }

    private long get(String counter) {
        Long v = mCounters.get(counter);
        // Unboxes to 0 for an absent counter, which lets add and every getter treat unknown names
        // as zero.
        return v == null ? 0 : v;
    }

    /** Adds another sample's counters to these. */
    public void add(VoipCallQuality other) {
        if (other == null) {
            return;
        }
        // Each of other's counters is added to this one's, an absent one counting as 0, and
        // counters only this object has stay unchanged. For example, RxTol 100 here plus RxTol 50
        // and RxLoss 5 in other gives RxTol 150 and RxLoss 5. A sum past Long.MAX_VALUE wraps
        // negative.
        for (Map.Entry<String, Long> e : other.mCounters.entrySet()) {
            mCounters.put(e.getKey(), get(e.getKey()) + e.getValue());
        }
        // Only a non-empty address replaces the current one, so merging a sample with no address
        // keeps the last known one.
        if (other.mFinalPostKidAddr != null && !other.mFinalPostKidAddr.isEmpty()) {
            mFinalPostKidAddr = other.mFinalPostKidAddr;
        }
    }

    public void reset() {
        // After reset every getter reads 0 and qulity returns 1.
        mCounters.clear();
        mFinalPostKidAddr = "";
    }

    /** The share of expected packets that arrived, 0..1 (1 with nothing received yet). */
    public float qulity() {
        long got = get("RxTol");
        long lost = get("RxLoss");
        // With RxTol 90 and RxLoss 10 this gives 90 / 100 = 0.9; with both at 0 it returns 1
        // rather than dividing by zero. The sum is taken in long before the float division.
        return got + lost == 0 ? 1f : (float) got / (got + lost);
    }

    public String getFinalPostKidAddr() {
        return mFinalPostKidAddr;
    }

    public void setFinalPostKidAddr(String addr) {
        mFinalPostKidAddr = addr;
    }

    /**
     * Each getter below returns its named counter, summed over add calls, or 0 when no sample
     * carried it.
     */
    public long getFecListEmptyCnt() {
        return get("FecListEmptyCnt");
    }

    public long getFecListPrefetchCnt() {
        return get("FecListPrefetchCnt");
    }

    public long getFecLossPkt() {
        return get("FecLossPkt");
    }

    public long getFecLowRecvRateCnt() {
        return get("FecLowRecvRateCnt");
    }

    public long getFecPutDecoderCnt() {
        return get("FecPutDecoderCnt");
    }

    public long getFecPutFakeCnt() {
        return get("FecPutFakeCnt");
    }

    public long getFecPutSrcCnt() {
        return get("FecPutSrcCnt");
    }

    public long getFecRepairPkt() {
        return get("FecRepairPkt");
    }

    public long getFecRxTol() {
        return get("FecRxTol");
    }

    public long getFecSeqJumpCnt() {
        return get("FecSeqJumpCnt");
    }

    public long getFecSsrcJumpCnt() {
        return get("FecSsrcJumpCnt");
    }

    /**
     * CallWrapper.collectCallStat sets none of the Jbuf counters, so they stay 0 unless set is
     * called with these exact names.
     */
    public long getJbufAvgBurst() {
        return get("JbufAvgBurst");
    }

    public long getJbufBurst() {
        return get("JbufBurst");
    }

    public long getJbufDiscard() {
        return get("JbufDiscard");
    }

    public long getJbufEmpty() {
        return get("JbufEmpty");
    }

    public long getJbufEmptyOccurredCnt() {
        return get("JbufEmptyOccurredCnt");
    }

    public long getJbufLost() {
        return get("JbufLost");
    }

    public long getJbufMaxEmptyFrame() {
        return get("JbufMaxEmptyFrame");
    }

    public long getJbufMissFrame() {
        return get("JbufMissFrame");
    }

    public long getJbufNormalFrame() {
        return get("JbufNormalFrame");
    }

    public long getJbufSize() {
        return get("JbufSize");
    }

    public long getJbufZeroFrame() {
        return get("JbufZeroFrame");
    }

    public long getJbufZeroPrefetchFrame() {
        return get("JbufZeroPrefetchFrame");
    }

    public long getPostkidDouble2SingleCnt() {
        return get("PostkidDouble2SingleCnt");
    }

    public long getPostkidSingle2DoubleCnt() {
        return get("PostkidSingle2DoubleCnt");
    }

    public long getRepairedCnt() {
        return get("RepairedCnt");
    }

    /**
     * Of the Rtp counters, only RtpRecvSrcCnt is filled by collectCallStat, and it gets the same
     * receive packet count as RxTol.
     */
    public long getRtpCycleCnt() {
        return get("RtpCycleCnt");
    }

    public long getRtpFec2jbCnt() {
        return get("RtpFec2jbCnt");
    }

    /**
     * add sums these like any other counter, so a merged object holds the total of the samples'
     * values here too.
     */
    public long getRtpFirstSeq() {
        return get("RtpFirstSeq");
    }

    public long getRtpJumpLostCnt() {
        return get("RtpJumpLostCnt");
    }

    public long getRtpLastSeq() {
        return get("RtpLastSeq");
    }

    public long getRtpLostCnt() {
        return get("RtpLostCnt");
    }

    public long getRtpPutDecoderCnt() {
        return get("RtpPutDecoderCnt");
    }

    public long getRtpPutSrcPktCnt() {
        return get("RtpPutSrcPktCnt");
    }

    public long getRtpRecv1stfecCnt() {
        return get("RtpRecv1stfecCnt");
    }

    public long getRtpRecv2ndfecCnt() {
        return get("RtpRecv2ndfecCnt");
    }

    public long getRtpRecvResendCnt() {
        return get("RtpRecvResendCnt");
    }

    public long getRtpRecvSrcCnt() {
        return get("RtpRecvSrcCnt");
    }

    public long getRtpRecvSrcTheoryCnt() {
        return get("RtpRecvSrcTheoryCnt");
    }

    public long getRtpRemainInBufferCnt() {
        return get("RtpRemainInBufferCnt");
    }

    public long getRtpResendCnt() {
        return get("RtpResendCnt");
    }

    public long getRtpRxResendCnt() {
        return get("RtpRxResendCnt");
    }

    public long getRtpSeqDelCnt() {
        return get("RtpSeqDelCnt");
    }

    /**
     * collectCallStat fills RxTol, RxLoss and RxDis from the RTCP receive statistics; RxDup and
     * RxReorder are not set there.
     */
    public long getRxDis() {
        return get("RxDis");
    }

    public long getRxDup() {
        return get("RxDup");
    }

    public long getRxLoss() {
        return get("RxLoss");
    }

    public long getRxReorder() {
        return get("RxReorder");
    }

    public long getRxTol() {
        return get("RxTol");
    }

    /**
     * collectCallStat gives SendSrcCnt the same transmit packet count as TxTol; the two fec send
     * counters are not set there.
     */
    public long getSend1stFecCnt() {
        return get("Send1stFecCnt");
    }

    public long getSend2ndFecCnt() {
        return get("Send2ndFecCnt");
    }

    public long getSendSrcCnt() {
        return get("SendSrcCnt");
    }

    /**
     * TxTol, TxLoss and TxDis come from the RTCP transmit statistics; TxDup and TxReorder are not
     * set by collectCallStat.
     */
    public long getTxDis() {
        return get("TxDis");
    }

    public long getTxDup() {
        return get("TxDup");
    }

    public long getTxLoss() {
        return get("TxLoss");
    }

    public long getTxReorder() {
        return get("TxReorder");
    }

    public long getTxTol() {
        return get("TxTol");
    }

    /**
     * The Continuous1 to Continuous10 families are ten separately named counters each; nothing
     * here combines them, and qulity ignores them.
     */
    public long getMissingFrameContinuous1Cnt() {
        return get("MissingFrameContinuous1Cnt");
    }

    public long getMissingFrameContinuous2Cnt() {
        return get("MissingFrameContinuous2Cnt");
    }

    public long getMissingFrameContinuous3Cnt() {
        return get("MissingFrameContinuous3Cnt");
    }

    public long getMissingFrameContinuous4Cnt() {
        return get("MissingFrameContinuous4Cnt");
    }

    public long getMissingFrameContinuous5Cnt() {
        return get("MissingFrameContinuous5Cnt");
    }

    public long getMissingFrameContinuous6Cnt() {
        return get("MissingFrameContinuous6Cnt");
    }

    public long getMissingFrameContinuous7Cnt() {
        return get("MissingFrameContinuous7Cnt");
    }

    public long getMissingFrameContinuous8Cnt() {
        return get("MissingFrameContinuous8Cnt");
    }

    public long getMissingFrameContinuous9Cnt() {
        return get("MissingFrameContinuous9Cnt");
    }

    public long getMissingFrameContinuous10Cnt() {
        return get("MissingFrameContinuous10Cnt");
    }

    public long getZeroEmptyFrameContinuous1Cnt() {
        return get("ZeroEmptyFrameContinuous1Cnt");
    }

    public long getZeroEmptyFrameContinuous2Cnt() {
        return get("ZeroEmptyFrameContinuous2Cnt");
    }

    public long getZeroEmptyFrameContinuous3Cnt() {
        return get("ZeroEmptyFrameContinuous3Cnt");
    }

    public long getZeroEmptyFrameContinuous4Cnt() {
        return get("ZeroEmptyFrameContinuous4Cnt");
    }

    public long getZeroEmptyFrameContinuous5Cnt() {
        return get("ZeroEmptyFrameContinuous5Cnt");
    }

    public long getZeroEmptyFrameContinuous6Cnt() {
        return get("ZeroEmptyFrameContinuous6Cnt");
    }

    public long getZeroEmptyFrameContinuous7Cnt() {
        return get("ZeroEmptyFrameContinuous7Cnt");
    }

    public long getZeroEmptyFrameContinuous8Cnt() {
        return get("ZeroEmptyFrameContinuous8Cnt");
    }

    public long getZeroEmptyFrameContinuous9Cnt() {
        return get("ZeroEmptyFrameContinuous9Cnt");
    }

    public long getZeroEmptyFrameContinuous10Cnt() {
        return get("ZeroEmptyFrameContinuous10Cnt");
    }

    public long getZeroPrefetchFrameContinuous1Cnt() {
        return get("ZeroPrefetchFrameContinuous1Cnt");
    }

    public long getZeroPrefetchFrameContinuous2Cnt() {
        return get("ZeroPrefetchFrameContinuous2Cnt");
    }

    public long getZeroPrefetchFrameContinuous3Cnt() {
        return get("ZeroPrefetchFrameContinuous3Cnt");
    }

    public long getZeroPrefetchFrameContinuous4Cnt() {
        return get("ZeroPrefetchFrameContinuous4Cnt");
    }

    public long getZeroPrefetchFrameContinuous5Cnt() {
        return get("ZeroPrefetchFrameContinuous5Cnt");
    }

    public long getZeroPrefetchFrameContinuous6Cnt() {
        return get("ZeroPrefetchFrameContinuous6Cnt");
    }

    public long getZeroPrefetchFrameContinuous7Cnt() {
        return get("ZeroPrefetchFrameContinuous7Cnt");
    }

    public long getZeroPrefetchFrameContinuous8Cnt() {
        return get("ZeroPrefetchFrameContinuous8Cnt");
    }

    public long getZeroPrefetchFrameContinuous9Cnt() {
        return get("ZeroPrefetchFrameContinuous9Cnt");
    }

    public long getZeroPrefetchFrameContinuous10Cnt() {
        return get("ZeroPrefetchFrameContinuous10Cnt");
    }
}

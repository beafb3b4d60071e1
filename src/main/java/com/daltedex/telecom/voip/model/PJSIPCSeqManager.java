/*
 * Gives out CSeq numbers from one process-wide counter that starts at 1. getAndIncrement is
 * atomic, so no two threads get the same number until resetCSeq sets it back to 1.
 */
package com.daltedex.telecom.voip.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The CSeq numbers of the SDK's out-of-dialog requests.
 */
public class PJSIPCSeqManager {
    private static final PJSIPCSeqManager sInst = new PJSIPCSeqManager();
    private final AtomicLong mCSeq = new AtomicLong(1);

    public static PJSIPCSeqManager getInst() {
        return sInst;
    }

    public long nextCSeq() {
        // Returns the value before the increment, so the first calls give 1, then 2.
        return mCSeq.getAndIncrement();
    }

    public void resetCSeq() {
        mCSeq.set(1);
    }
}

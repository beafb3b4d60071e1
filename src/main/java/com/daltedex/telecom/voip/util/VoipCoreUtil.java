package com.daltedex.telecom.voip.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Call ids (cid) the SDK hands to the app: unique and positive within the process.
 */
public class VoipCoreUtil {
    private static final AtomicInteger sNext = new AtomicInteger((int) (System.currentTimeMillis() % 100000) + 1);

    public static int generateCallId() {
        return sNext.getAndIncrement();
    }
}

package com.daltedex.telecom.voip.engine.facility;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids of group operations (create, join, requests), unique within the process.
 */
public class OperationIdGenerator {
    private static final AtomicInteger sNext = new AtomicInteger(1);

    public static int generateOperationId() {
        return sNext.getAndIncrement();
    }
}

package com.daltedex.looop;

import android.content.Context;

/**
 * The Looop layer: the SDK's optional proxy/tunnel for its connections. This build connects
 * directly (no proxy), so the layer only keeps its state and notifies its host.
 */
public class LooopLA {
    private static boolean sInitialized;
    private static LooopAssist sAssist;

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }

    public static synchronized void init(LooopAssist assist, Context context) {
        sAssist = assist;
        sInitialized = true;
    }

    /** A push message arrived: the proxy is resumed if it had stopped. */
    public static synchronized void cloudMessageReceived() {
        if (sAssist != null) {
            sAssist.resumeProxy();
        }
    }

    public static synchronized void accountUpdated() {
        if (sAssist != null && sInitialized) {
            sAssist.onLooopReady();
        }
    }
}

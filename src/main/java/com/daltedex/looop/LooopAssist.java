package com.daltedex.looop;

/**
 * What the Looop layer asks of its host (the SDK's hub).
 */
public interface LooopAssist {
    void resumeProxy();

    void onLooopReady();
}

package com.daltedex.baker;

/**
 * Told when the synced records change.
 */
public interface IBakerRecordCallback {
    void onRecordChanged(String path);
}

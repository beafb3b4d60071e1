package com.daltedex.telecom.actionmanager.playback;

/**
 * Told when a local playback ends.
 */
public interface PlaybackProgressChangeListener {
    void onComplete();
}

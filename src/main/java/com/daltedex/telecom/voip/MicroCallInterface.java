package com.daltedex.telecom.voip;

/**
 * A micro (group talk) call as the SDK sees it.
 */
public interface MicroCallInterface {
    void playLocalAudio(byte[] audio);
}

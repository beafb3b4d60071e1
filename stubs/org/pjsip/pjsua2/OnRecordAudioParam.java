/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a call record event.
 */
package org.pjsip.pjsua2;

public class OnRecordAudioParam {
    private byte[] audioBuf;
    private int duration;

    public byte[] getAudioBuf() {
        return audioBuf;
    }

    public void setAudioBuf(byte[] v) {
        audioBuf = v;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int v) {
        duration = v;
    }

    public void delete() {
    }
}

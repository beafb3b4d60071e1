/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: raw audio handed to the engine.
 */
package org.pjsip.pjsua2;

public class AudioRawDataParam {
    private int audioSampleRate;
    private int audioBufLen;
    private byte[] audioBuf;

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int v) {
        audioSampleRate = v;
    }

    public int getAudioBufLen() {
        return audioBufLen;
    }

    public void setAudioBufLen(int v) {
        audioBufLen = v;
    }

    public byte[] getAudioBuf() {
        return audioBuf;
    }

    public void setAudioBuf(byte[] v) {
        audioBuf = v;
    }

    public void delete() {
    }
}

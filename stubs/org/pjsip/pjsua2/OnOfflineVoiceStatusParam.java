/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: an offline voice recording event.
 */
package org.pjsip.pjsua2;

public class OnOfflineVoiceStatusParam {
    private int status;
    private String userData;
    private int duration;
    private byte[] audioBuf;

    public int getStatus() {
        return status;
    }

    public void setStatus(int v) {
        status = v;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String v) {
        userData = v;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int v) {
        duration = v;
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

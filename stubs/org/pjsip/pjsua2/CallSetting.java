/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: call settings.
 */
package org.pjsip.pjsua2;

public class CallSetting {
    private long audioCount;
    private long videoCount;
    private long flag;

    public long getAudioCount() {
        return audioCount;
    }

    public void setAudioCount(long v) {
        audioCount = v;
    }

    public long getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(long v) {
        videoCount = v;
    }

    public long getFlag() {
        return flag;
    }

    public void setFlag(long v) {
        flag = v;
    }

    /**
     * audioCount starts at 1 here; pjsua2 gives 0 unless useDefault is true.
     */
    public CallSetting() {
        audioCount = 1;
    }

    public CallSetting(boolean useDefault) {
        this();
    }

    public void delete() {
    }
}

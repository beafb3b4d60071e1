/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: one media entry of a call.
 */
package org.pjsip.pjsua2;

public class CallMediaInfo {
    private long index;
    private pjmedia_type type;
    private pjsua_call_media_status status;
    private int audioConfSlot;

    public long getIndex() {
        return index;
    }

    public void setIndex(long v) {
        index = v;
    }

    public pjmedia_type getType() {
        return type;
    }

    public void setType(pjmedia_type v) {
        type = v;
    }

    public pjsua_call_media_status getStatus() {
        return status;
    }

    public void setStatus(pjsua_call_media_status v) {
        status = v;
    }

    public int getAudioConfSlot() {
        return audioConfSlot;
    }

    public void setAudioConfSlot(int v) {
        audioConfSlot = v;
    }

    public void delete() {
    }
}

/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a codec description for group calls.
 */
package org.pjsip.pjsua2;

public class PjMediaCodecInfo {
    private pjmedia_type type;
    private int channelCnt;
    private int clockRate;
    private String encodingName;
    private int pt;

    public pjmedia_type getType() {
        return type;
    }

    public void setType(pjmedia_type v) {
        type = v;
    }

    public int getChannelCnt() {
        return channelCnt;
    }

    public void setChannelCnt(int v) {
        channelCnt = v;
    }

    public int getClockRate() {
        return clockRate;
    }

    public void setClockRate(int v) {
        clockRate = v;
    }

    public String getEncodingName() {
        return encodingName;
    }

    public void setEncodingName(String v) {
        encodingName = v;
    }

    public int getPt() {
        return pt;
    }

    public void setPt(int v) {
        pt = v;
    }

    public void delete() {
    }
}
